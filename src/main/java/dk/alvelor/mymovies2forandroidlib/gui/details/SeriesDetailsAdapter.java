/*
 * Builds the detail rows for a series on top of ItemDetailsLoader. createRows loads the series
 * from the database or the server first, then calls the section builders in a fixed order. Each
 * builder appends DetailRow objects whose anonymous RowDataSource reads its values from the item
 * when the row is drawn, not when it is built. Clicks go back through the shared listener: a
 * personal row marks itself clickable, asks for a redraw and reports its ChangeType. executeAction
 * later reloads the series and clears that flag, and fillRows clears it on every row. The
 * detailsLoaded flag makes sure the editable personal rows are added only once per adapter.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.movies.model.MediaItem;
import app.movies.model.SeriesItem;
import app.movies.model.SortOption;
import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps.CoverType;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.GroupIcons;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DataSource;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DiscType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Language;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.SeriesStatus;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.ChangeType;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.details.ItemDetailsLoader.DetailRow.IntValueSource;
import dk.alvelor.mymovies2forandroidlib.gui.details.ItemDetailsLoader.DetailRow.RowDataSource;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Builds the detail rows for a series: connected items, settings, personal data (only for items in
 * the collection), details, description, cast and a report button, in that order.
 */
public class SeriesDetailsAdapter extends ItemDetailsLoader {
	/**
	 * Set once the editable personal rows have been added, so rebuilding the personal section
	 * never adds them a second time.
	 */
	private boolean detailsLoaded = false;
	
	/**
	 * Everything is handed to ItemDetailsLoader. Every builder below casts the item to SeriesItem,
	 * so the adapter is only usable with series items.
	 */
	public SeriesDetailsAdapter(Context context,
						SeriesItem item, DetailsListener listener, LoadParams params) {
		super(context, item, listener, params);
	}
	
	/**
	 * Empty for series, so nothing is written to the item or to errorMessage here. Loading happens
	 * in createRows and fillRows instead.
	 */
	@Override
	protected void fillInfo(MediaItem item, StringBuffer errorMessage) {
	}
	
	/**
	 * Reloads the series from the item's own source, then clears the clickable flag that row click
	 * listeners set while an action was pending.
	 */
	@Override
	protected void fillRows(MediaItem item, ArrayList<DetailRow> rows) {
		// The cast relies on the adapter only receiving series items; any other MediaItem would
		// throw ClassCastException here.
		SeriesItem movie = (SeriesItem)item;
		// This buffer is local, so messages from the server load stay inside this method and are
		// not passed to the caller.
		StringBuffer errorMessage = new StringBuffer();

		// The item's own type picks where it is reloaded from. Types other than DB and SERVER fall
		// through, and no reload happens.
		switch (item.getType()) {
		case DB : 
			DataLoader.loadSeries(movie);
			break;
		case SERVER :
			// The server load uses the title and subtitle from the load parameters, not values
			// read from the item.
			DataLoader.loadSeriesFromServer(movie, 
					params.title, params.subtitle, errorMessage);
			break;
		}
		
		// Clearing the flag on every row ends the busy state that itemClickListener and the season
		// row set just before starting their action.
		for (DetailRow row : rows) {
			row.clickable = false;
		}
	}
	
	/**
	 * The series is loaded before any row is built because several section checks read its fields
	 * directly, such as cast, description, status and genres. Row order follows the call order
	 * below.
	 */
	@Override
	protected ArrayList<DetailRow> createRows(Context context, MediaItem item, DataSource dataSource, StringBuffer errorMessage) {
		// A new list is made on each call, so the rows returned replace any earlier list rather
		// than adding to it.
		ArrayList<DetailRow> list = new ArrayList<>();

		SeriesItem movie = (SeriesItem)item;
		
		// Unlike fillRows, the caller chooses the source here, and errorMessage is the caller's
		// buffer, so server load errors reach the caller.
		switch (dataSource) {
		case DB : 
			DataLoader.loadSeries(movie);
			break;
		case SERVER :
			DataLoader.loadSeriesFromServer(movie, 
					params.title, params.subtitle, errorMessage);
			break;
		}
		
		addConnectedItems(movie, list);
		
		addSettingsItems(movie, list);
		// When isLoaded is false, the settings section is followed directly by the details
		// section, and no editable rows or show more link appear.
		if (item.isLoaded()) {
			addPersonalItems(movie, list);
		}

		addDetailItems(movie, list);
		
		// This call adds no rows, so the details section is followed directly by the description.
		addExtraItems(movie, list);
		
		addDescriptionItems(movie, list);
		
		addCastItems(movie, list);
		
		addReportItems(movie, list);
		
		return list;
	}
	

	/**
	 * The header image is the series backdrop, looked up by base name at the requested size.
	 */
	@Override
	protected Bitmap createImage(Context context, MediaItem item, DataSource dataSource, int width, int height, StringBuffer errorMessage) {
		// The series base name is the key for the backdrop, and any loader messages go into the
		// caller's errorMessage buffer.
		Bitmap image = DataLoader.loadBackdrop(item.getBaseName(), width, height, errorMessage, true);
		return image;
	}
	
	/**
	 * Adds the personal data header, collection number, group and rating rows, then the editable
	 * rows, either expanded at once or behind a "show more" link depending on the collapsed
	 * setting.
	 */
	private void addPersonalItems(final SeriesItem s, ArrayList<DetailRow> rows) {
		// A section header is a TITLE row with an empty title and the localized heading as its
		// subtitle. Every header in this class follows the same pattern.
		DetailRow subtitle = new DetailRow(RowType.TITLE);
		
		subtitle.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				return "";
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.personal_data);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}

		};
		rows.add(subtitle);
		
		// Each personal row stores a ChangeType in its type field. itemClickListener passes that
		// value to onActionPerformed, so one listener can tell which value the user wants to
		// change.
		DetailRow collectionRow = new DetailRow(RowType.KEY_VALUE);
		collectionRow.type = ChangeType.COLLECTION_NUMBER;
		collectionRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				// A disc number of zero or less shows as blank.
				if (item.getCollectionNumber() > 0)
					return String.valueOf(item.getCollectionNumber());
				return "";
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.details_columns);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		// All personal rows share the single itemClickListener, which finds the tapped row through
		// the view tag rather than through a captured variable.
		collectionRow.clickListener = itemClickListener;
		rows.add(collectionRow);
		
		DetailRow groupRow = new DetailRow(RowType.KEY_VALUE);
		groupRow.type = ChangeType.GROUP;
		groupRow.dataSource = new RowDataSource() {
			// The group name is used as the name of a string resource. A missing name makes
			// getString throw, which is caught here, so the row then shows blank.
			public String getTitle(Context context, MediaItem item) {
				try {
					int resId = context.getResources().getIdentifier(item.getGroupName(), "string", context.getPackageName());
					return context.getString(resId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "";
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.details_group);
			}
			
			// -1 marks an item with no group, so no icon is looked up.
			public int getNumber(Context context, MediaItem item) {
				// The group icon id goes out through getNumber, the same slot the country and IMDb
				// rows use for their flag or logo.
				return (TextUtils.isEmpty(item.getGroupName())) ? -1 : 
					GroupIcons.getGroupIcon(item.getGroupName());
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		groupRow.clickListener = itemClickListener;
		rows.add(groupRow);
		
		// The RATING row shows its value from getTitle. A stored rating of zero or less shows
		// blank.
		DetailRow ratingRow = new DetailRow(RowType.RATING);
		ratingRow.type = ChangeType.RATING;
		ratingRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				// The stored value counts half steps, so a part count of 7 shows as "3.5".
				if (item.getRatingValue() > 0)
					return String.valueOf(s.getRatingValue() / 2.0F);
				return "";
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.rating);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		ratingRow.clickListener = itemClickListener;
		rows.add(ratingRow);
		
		// Only the first build adds the editable rows or the link, because they stay in the row
		// list after being added.
		if (!detailsLoaded) {
			// When the collapsed setting is off, null is passed, so addEditableItems appends the
			// rows after the rating row and skips the redraw, since the list is still being built.
			if (!AppSettings.getInstance().isPersonalDetailsCollapsed()) {
				detailsLoaded = true;
				addEditableItems(rows, null);
			}
			else {
				// In the collapsed case only this LINK row is added. detailsLoaded stays false
				// until the link is tapped, so every rebuild before then adds the link again
				// instead of the editable rows.
				DetailRow moreRow = new DetailRow(RowType.LINK);
				moreRow.dataSource = new RowDataSource() {
					public String getTitle(Context context, MediaItem item) {
						return "";
					}
					
					public String getSubtitle(Context context, MediaItem item) {
						return context.getString(R.string.show_more);
					}
					
					@Override
					public int getNumber(Context context, MediaItem item) {
						return 0;
					}
					@Override
					public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
						return null;
					}
				};
				// A fixed key identifies the link row; no other row built in this class sets a
				// key.
				moreRow.key = "show_more_link";
				moreRow.clickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tag on the clicked view is the link row itself, so the editable rows
						// are inserted right after it and the link is animated away.
						DetailRow clickedRow = (DetailRow)v.getTag();
						// The rows list captured here is the list from the build that created the
						// link, so the editable rows are inserted into that same list.
						addEditableItems(rows, clickedRow);
					}
				};
				rows.add(moreRow);
			}
		}
	}
	
	/**
	 * Adds nothing when the cast list is null or empty. Each actor gets a row, and the row is
	 * clickable only when cast links are enabled.
	 */
	private void addCastItems(final SeriesItem s, ArrayList<DetailRow> rows) {
		// Each SortOption holds the actor name in its label and the role in its sort key; the
		// label is also what is passed on when the actor is tapped.
		ArrayList<SortOption> cast = s.getActors();
		if (cast != null && cast.size() > 0) {
			DetailRow subtitle = new DetailRow(RowType.TITLE);
			
			subtitle.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					return "";
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.details_cast);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			rows.add(subtitle);
			
			// Each actor is captured as final, so every row's data source and click handler keep
			// their own entry from the loop.
			for (final SortOption actor : cast) {
				DetailRow actorRow = new DetailRow(RowType.DETAILED_TEXT);
				actorRow.dataSource = new RowDataSource() {
					public String getTitle(Context context, MediaItem item) {
						// The sort key is shown as the role, prefixed by the "as" string. With no
						// role the title is blank.
						if (TextUtils.isEmpty(actor.getSortKey()))
							return "";
						return context.getString(R.string.as) + " " + actor.getSortKey();
					}
					
					public String getSubtitle(Context context, MediaItem item) {
						return actor.getLabel();
					}
					
					public int getNumber(Context context, MediaItem item) {
						return 0;
					}
					@Override
					public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
						return null;
					}
				};
				// params.enabled is read when the rows are built, so rows already in the list keep
				// or lack their click handler until the next build.
				if (params.enabled) {
					actorRow.clickListener = new View.OnClickListener() {
						public void onClick(View v) {
							// The listener is checked for null before the actor label is passed as
							// the person to open.
							if (listener != null)
								listener.onPersonSelected(actor.getLabel());
						}
					};
				}
				rows.add(actorRow);
			}
		}
	}
	
	/**
	 * Adds the settings header, the release country row and the language row. The country row is
	 * clickable only when a country is selected; with none it shows "-".
	 */
	private void addSettingsItems(final SeriesItem item, ArrayList<DetailRow> rows) {
		DetailRow subtitle = new DetailRow(RowType.TITLE);
		
		subtitle.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				return "";
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.settings);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		rows.add(subtitle);
		
		// Which country row is built is decided once, from the selected country at build time. The
		// clickable row then reads the country again each time it is drawn.
		if (TextUtils.isEmpty(item.getSelectedCountry())) {
			DetailRow countryRow = new DetailRow(RowType.KEY_VALUE);
			countryRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					// A dash marks that no country is selected. This variant has no click
					// listener, so the country picker cannot be opened from it.
					return "-";
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.release_country_short);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			rows.add(countryRow);
		}
		else {
			DetailRow countryRow = new DetailRow(RowType.KEY_VALUE);
			countryRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					// Name and flag are both looked up from the selected country on every draw, so
					// a newly picked country shows after the next redraw without rebuilding the
					// row.
					return context.getString(MovieDatabase.Country.fromName(((SeriesItem)item).getSelectedCountry()).nameResId);
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.details_country);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return MovieDatabase.Country.fromName(((SeriesItem)item).getSelectedCountry()).flagResId;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			// Tapping opens the country picker preset to the series' current selection.
			countryRow.clickListener = new SeriesCountryClickListener(this, item);
			rows.add(countryRow);
		}
		
		DetailRow languageRow = new DetailRow(RowType.KEY_VALUE);
		languageRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				// With no stored language, the app default language is shown, and the language
				// dialog uses the same default.
				Language code = TextUtils.isEmpty( s.getLanguageName() ) ? AppSettings.defaultLanguage : MovieDatabase.Language.fromCode(s.getLanguageName());
				// getDisplayName turns the resolved Language, stored or default, into the text
				// shown in the row.
				return MovieDatabase.Language.getDisplayName(context, code);
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.language);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		// The language row always gets a click listener, unlike the country row, which has none
		// when no country is selected.
		languageRow.clickListener = new SeriesLanguageClickListener(this, item);
		rows.add(languageRow);
	}
	
	/**
	 * The description section is added only when the description is non-empty. Tapping the text
	 * toggles its highlighted flag and asks for a redraw.
	 */
	private void addDescriptionItems(final SeriesItem item, ArrayList<DetailRow> rows) {
		// A null or empty description adds neither the header nor the text row.
		if (!TextUtils.isEmpty(item.getDescription())) {
			DetailRow subtitle = new DetailRow(RowType.TITLE);
			
			subtitle.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					return "";
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.details_description);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			rows.add(subtitle);
			
			DetailRow descriptionRow = new DetailRow(RowType.TEXT);
			descriptionRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					return "";
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					// The text is read from the item on every draw, so it follows later reloads of
					// the series.
					SeriesItem serieItem = (SeriesItem)item;
					return serieItem.getDescription();
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			descriptionRow.clickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The view tag holds the tapped row, so the toggle changes only that row. The
					// redraw lets the list show the new highlighted state.
					DetailRow row = (DetailRow)v.getTag();
					row.highlighted = !row.highlighted;
					listener.onContentReady();
				}
			};
			// valueSource gives the row's text colour as an int, resolved from the current theme
			// each time it is asked.
			descriptionRow.valueSource = new IntValueSource() {
				
				@Override
				public int getIntValue(Context context, MediaItem item) {
					// Description text is shown in a different theme colour when the item took
					// "description" from the English part.
					return ThemeAttributes.getThemeColor(context, 
							((SeriesItem)item).isFromEnglishPart("description") ? R.attr.text_2Color : R.attr.detailspage_textColor);
				} 
			};
			rows.add(descriptionRow);
		}
	}
	
	/**
	 * Adds one BUTTON row at the end of the page. Tapping it reports the series through
	 * onItemChanged.
	 */
	private void addReportItems(final SeriesItem item, ArrayList<DetailRow> rows) {
		DetailRow reportRow = new DetailRow(RowType.BUTTON);
		reportRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				return "";
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.report_incorrect_data);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		reportRow.clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// item is the series passed to addReportItems, captured when the row was built.
				listener.onItemChanged(item);
			}
		};
		rows.add(reportRow);
	}

	/**
	 * Adds the connected items header and the season and episode counts row. A disc row is added
	 * only when the database holds discs for this series.
	 */
	private void addConnectedItems(final SeriesItem s, ArrayList<DetailRow> rows) {
		DetailRow subtitle = new DetailRow(RowType.TITLE);
		
		subtitle.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				return "";
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.connected_items);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		rows.add(subtitle);
		
		DetailRow seriesRow = new DetailRow(RowType.KEY_VALUE);
		seriesRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				// Each count pair uses the number_of_number format. For example, 2 of 5 seasons
				// and 10 of 60 episodes gives "2 of 5 seasons, 10 of 60 episodes", if that string
				// is "%d of %d".
				return String.format(context.getString(R.string.number_of_number), 
							s.getCollectedSeasonCount(), s.getTotalSeasonCount()) + " " + 
						context.getString(R.string.seasons) + ", " + 
						String.format(context.getString(R.string.number_of_number), 
							s.getCollectedEpisodeCount(), s.getTotalEpisodeCount()) + " " + 
						context.getString(R.string.episodes);
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.in_collection);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		// The row is marked clickable and redrawn before the new screen opens. fillRows clears
		// this state on its next pass.
		seriesRow.clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((DetailRow)v.getTag()).clickable = true;
				listener.onContentReady();

				// All three branches put the base name, selected country and language under the
				// same keys; only the target screen and the extra entries differ.
				Bundle bundle = new Bundle();
				// When episode info is already loaded, it is handed over, and the toolbar menu is
				// hidden for series that the database doesn't know as a series.
				if (s.episodeRows != null) {
					bundle.putString("serie_item_id", s.getBaseName());
					bundle.putString("episodes_country", s.getSelectedCountry());
					bundle.putString("episodes_language", s.getLanguageName());
					bundle.putSerializable("episodes_info", s.episodeRows);
					bundle.putBoolean("HIDE_TOOLBAR_MENU", 
							!MovieDatabase.getInstance().isSerie(s.getBaseName()));
					listener.onOpenScreen(ScreenType.MOVIE_DETAILS_SEASONS_LIST, bundle);
				}
				// series with more than 150 episodes open the seasons list instead of the episodes list
				else if (s.getTotalEpisodeCount() > 150) {
					bundle.putString("serie_item_id", s.getBaseName());
					bundle.putString("episodes_country", s.getSelectedCountry());
					bundle.putString("episodes_language", s.getLanguageName());
					listener.onOpenScreen(ScreenType.MOVIE_DETAILS_SEASONS_LIST, bundle);
				}
				else {
					bundle.putString("serie_item_id", s.getBaseName());
					bundle.putString("episodes_country", s.getSelectedCountry());
					bundle.putString("episodes_language", s.getLanguageName());
					listener.onOpenScreen(ScreenType.MOVIE_DETAILS_EPISODES_LIST, bundle);
				}
			}
		};
		rows.add(seriesRow);

		// The disc count is queried again when the title is drawn, so the label reflects the
		// database at display time.
		if (MovieDatabase.getInstance().countDiscsForSerie(s.getBaseName()) > 0) {
			DetailRow discsRow = new DetailRow(RowType.KEY_VALUE);
			discsRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					SeriesItem s = (SeriesItem)item;
					// A count of one gives the singular label, such as "1" plus disc_title, and
					// two or more use disc_titles. A count that drops to zero by draw time also
					// picks the singular.
					int discCount = MovieDatabase.getInstance().countDiscsForSerie(s.getBaseName());
					return discCount + " " + 
						context.getString((discCount > 1) ? R.string.disc_titles : R.string.disc_title);
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return "";
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			// params.visible decides at build time whether the disc row can open the connected
			// items screen; without it the row only displays the count.
			if (params.visible) {
				discsRow.clickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// The connected items screen receives the series under TV_SERIES_ITEM_ID,
						// a different key from the one the season and episode screens use.
						bundle.putString("TV_SERIES_ITEM_ID", s.getBaseName());
						listener.onOpenScreen(ScreenType.MOVIE_DETAILS_CONNECTED_ITEMS, bundle);
					}
				};
			}
			rows.add(discsRow);
		}

	}

	/**
	 * Adds the details header, then rows for status, release country, network, genres, running
	 * time, first aired, air time and IMDb. Every row except release country is skipped when its
	 * value is empty or not positive.
	 */
	private void addDetailItems(final SeriesItem s, ArrayList<DetailRow> rows) {
		DetailRow detailsTitle = new DetailRow(RowType.TITLE);
		detailsTitle.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				return "";
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.details);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		rows.add(detailsTitle);
		
		// The status row is added only when the series has a non-empty status.
		if (!TextUtils.isEmpty(s.getStatus())) {
			DetailRow statusRow = new DetailRow(RowType.KEY_VALUE);
			statusRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					// fromLabel maps the stored label to a SeriesStatus, and labels it cannot
					// match come back as UNDEFINED.
					SeriesStatus status = MovieDatabase.SeriesStatus.fromLabel(((SeriesItem)item).getStatus());
					// A status label that doesn't match a known status is shown as it is stored.
					return (status == SeriesStatus.UNDEFINED) ? 
								((SeriesItem)item).getStatus() :
								context.getString(status.getNameResId());
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.status);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			rows.add(statusRow);
		}
		
		// The release country row is added whether or not a country is set, unlike the other
		// detail rows; with no country it shows a dash.
		DetailRow countryRow = new DetailRow(RowType.KEY_VALUE);
		countryRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				Country code = MovieDatabase.Country.fromName(s.getCountryName());
				// An empty country name shows "-" and no flag.
				return (TextUtils.isEmpty(s.getCountryName())) ? 
						"-" : 
						context.getString(code.nameResId);
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.release_country_short);
			}
			
			public int getNumber(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				if (TextUtils.isEmpty(s.getCountryName())) {
					return 0;
				}
				else {
					Country code = MovieDatabase.Country.fromName(s.getCountryName());
					// Any exception while reading the flag is printed, and the method then returns
					// 0, the same no-flag value used for an empty country name.
					try {
						return code.flagResId;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				}
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		rows.add(countryRow);
		
		if (!TextUtils.isEmpty(s.getNetwork())) {
			DetailRow networkRow = new DetailRow(RowType.KEY_VALUE);
			networkRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					return ((SeriesItem)item).getNetwork();
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.network);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			rows.add(networkRow);
		}
		
		// The genre row needs a non-null, non-empty list. The names are translated for the current
		// context each time the row is drawn.
		if (s.getGenres() != null && s.getGenres().size() > 0) {
			DetailRow genreRow = new DetailRow(RowType.KEY_VALUE);
			genreRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					SeriesItem s = (SeriesItem)item;
					return MovieDatabase.getInstance().translateGenres(context, s.getGenres());
				}

				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.details_genres);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			rows.add(genreRow);
		}
		
		// The row is added when either running time is positive, and getTitle then shows only the
		// parts that are positive.
		if (s.getRunningTime() > 0 || s.getDiscRunningTime() > 0) {
			DetailRow runningRow = new DetailRow(RowType.KEY_VALUE);
			runningRow.dataSource = new RowDataSource() {
				// formats the running times as "h:mm", the disc running time in parentheses when both are set
				public String getTitle(Context context, MediaItem item) {
					SeriesItem s = (SeriesItem)item;
					try {
						// Both values are read as whole minutes, and each is split into hours and
						// remaining minutes below.
						long minutes = s.getRunningTime();
						long onDisc = s.getDiscRunningTime();
						StringBuilder sb = new StringBuilder();
						// The value is split as hours and minutes, so 125 gives "2:05". The
						// variables named seconds actually hold the leftover minutes.
						if (minutes > 0) {
							long seconds = minutes % 60;
							String sec = String.valueOf(seconds);
							// One-digit remainders get a leading zero, so 65 gives "1:05" instead
							// of "1:5".
							if (seconds >= 0 && seconds <= 9) {
								sec = "0" + sec;
							}
							String min = (minutes / 60) + ":" + sec;
							sb.append(min);
						}
						if (onDisc > 0) {
							long seconds = onDisc % 60;
							String sec = String.valueOf(seconds);
							if (seconds >= 0 && seconds <= 9) {
								sec = "0" + sec;
							}
							String min = (onDisc / 60) + ":" + sec + " " + 
									context.getString(R.string.on_disc);
							// When both times are set, the disc time follows in parentheses. For
							// example, 90 and 95 give "1:30 (1:35 on disc)" if on_disc is "on
							// disc".
							if (sb.length() > 0) {
								min = " (" + min + ")";
							}
							sb.append(min);
						}
						if (sb.length() > 0) {
							return sb.toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A dash is returned when formatting throws, or when neither time is positive
					// at draw time.
					return "-";
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.details_running_time);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			rows.add(runningRow);
		}
		
		// The row is added only when the formatted date is non-empty, and the same formatting is
		// used for the shown value.
		if (!TextUtils.isEmpty(AppUtils.formatDate(s.getFirstAired()))) {
			DetailRow firstAiredRow = new DetailRow(RowType.KEY_VALUE);
			firstAiredRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					return AppUtils.formatDate(((SeriesItem)item).getFirstAired());
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.first_aired);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			rows.add(firstAiredRow);
		}
		
		// Only a positive air time adds a row; zero or negative values are skipped.
		if (s.getAirTime() > 0) {
			DetailRow runningRow = new DetailRow(RowType.KEY_VALUE);
			runningRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					SeriesItem s = (SeriesItem)item;
					// The air time is read as epoch milliseconds and formatted in the device time
					// zone with US AM/PM markers.
					return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(s.getAirTime()));
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.air_time);
				}
				
				public int getNumber(Context context, MediaItem item) {
					return 0;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			rows.add(runningRow);
		}
		
		if (!TextUtils.isEmpty(s.getImdbId())) {
			// The id is copied when the row is built, so the link keeps that id even if the series
			// is reloaded later.
			final String imdbId = s.getImdbId();
			DetailRow imdbRow = new DetailRow(RowType.KEY_VALUE);
			imdbRow.dataSource = new RowDataSource() {
				public String getTitle(Context context, MediaItem item) {
					return "";
				}
				
				public String getSubtitle(Context context, MediaItem item) {
					return context.getString(R.string.details_IMDB);
				}
				
				public int getNumber(Context context, MediaItem item) {
					// getNumber returns the IMDb drawable, which serves as the row's icon in place
					// of a title.
					return R.drawable.imdb;
				}
				@Override
				public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
					return null;
				}
			};
			imdbRow.clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null)
						listener.onOpenUri(Uri.parse("https://www.imdb.com/title/" + imdbId));
				}
			};
			rows.add(imdbRow);
		}
	}

	/**
	 * Adds no rows.
	 */
	private void addExtraItems(final SeriesItem s, ArrayList<DetailRow> rows) {
	}


	/**
	 * Reloads the series after a personal data change and clears the pending clickable state on
	 * the row. Only a rating change is reported on as a rating.
	 */
	@Override
	public void executeAction(Context context, MediaItem item,
			ChangeType type, DetailRow row) {
		// The series is reloaded from the database whatever its source, so the rows show the saved
		// personal values on their next draw.
		SeriesItem movie = (SeriesItem)item;
		DataLoader.loadSeries(movie);
		// A null row is allowed; it only skips clearing the busy flag.
		if (row != null) {
			row.clickable = false;
		}
		if (type == ChangeType.RATING) {
			// this.item is the loader's own item, not the argument, and the listener hears of it
			// only for rating changes.
			listener.onItemRated(this.item);
		}
	}

	// Inserts the editable personal rows right after moreRow, or appends them when moreRow is null.
	private void addEditableItems(final ArrayList<DetailRow> rows, DetailRow moreRow) {
		// Rows are inserted one after another starting right after the link, so they keep this
		// order: categories, type, title, sort title, tags, notes, invisible, exclude. When
		// moreRow is null, they are appended in the same order.
		int position = (moreRow != null) ? rows.indexOf(moreRow) + 1 : 0;
		
		// The link is only marked to collapse and be removed; this method never takes it out of
		// the rows list.
		if (moreRow != null) {
			moreRow.animation = RowAnimation.ANIMATE_COLLAPSE_AND_REMOVE;
		}
		
		DetailRow categoriesRow = new DetailRow(RowType.KEY_VALUE);
		categoriesRow.type = ChangeType.CATEGORIES;
		categoriesRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				String categories = "";
				// Each category from getTags is followed by ", ", and the trailing separator is
				// dropped below.
				for (String cat : ((SeriesItem)item).getTags()) {
					categories += cat + ", ";
				}
				// Drops the trailing ", " so that "a, b, " becomes "a, b". No categories gives an
				// empty string.
				return !TextUtils.isEmpty(categories) ? 
							categories.substring(0, categories.length() - 2) : 
							categories;
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.categories);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		categoriesRow.clickListener = itemClickListener;
		// Rows inserted after a link are marked to animate in. Rows appended during the first
		// build get no animation.
		if (moreRow != null) {
			categoriesRow.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
			rows.add(position++, categoriesRow);
		}
		else {
			rows.add(categoriesRow);
		}
		
		DetailRow typeRow = new DetailRow(RowType.KEY_VALUE);
		typeRow.type = ChangeType.TYPE;
		typeRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				// Personal type, title, sort title, tags and notes all show blank when they are
				// null or empty.
				return (TextUtils.isEmpty(s.personalType)) ? "" : s.personalType;
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.type);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		typeRow.clickListener = itemClickListener;
		if (moreRow != null) {
			typeRow.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
			rows.add(position++, typeRow);
		}
		else {
			rows.add(typeRow);
		}
		
		DetailRow titleRow = new DetailRow(RowType.KEY_VALUE);
		titleRow.type = ChangeType.TITLE;
		titleRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				return (TextUtils.isEmpty(s.personalTitle)) ? "" : s.personalTitle;
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.title);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		titleRow.clickListener = itemClickListener;
		if (moreRow != null) {
			titleRow.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
			rows.add(position++, titleRow);
		}
		else {
			rows.add(titleRow);
		}
		
		DetailRow sortTitleRow = new DetailRow(RowType.KEY_VALUE);
		sortTitleRow.type = ChangeType.SORT_TITLE;
		sortTitleRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				return (TextUtils.isEmpty(s.personalSortTitle)) ? "" : s.personalSortTitle;
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.sort_title);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		sortTitleRow.clickListener = itemClickListener;
		if (moreRow != null) {
			sortTitleRow.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
			rows.add(position++, sortTitleRow);
		}
		else {
			rows.add(sortTitleRow);
		}
		
		DetailRow tagsRow = new DetailRow(RowType.KEY_VALUE);
		tagsRow.type = ChangeType.TAGS;
		tagsRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				return (TextUtils.isEmpty(s.personalTags)) ? "" : s.personalTags;
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.tags);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		tagsRow.clickListener = itemClickListener;
		if (moreRow != null) {
			tagsRow.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
			rows.add(position++, tagsRow);
		}
		else {
			rows.add(tagsRow);
		}
		
		DetailRow notesRow = new DetailRow(RowType.KEY_VALUE);
		notesRow.type = ChangeType.NOTES;
		notesRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				return (TextUtils.isEmpty(s.notes)) ? "" : s.notes;
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.notes);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		notesRow.clickListener = itemClickListener;
		if (moreRow != null) {
			notesRow.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
			rows.add(position++, notesRow);
		}
		else {
			rows.add(notesRow);
		}
		
		DetailRow invisibleRow = new DetailRow(RowType.KEY_VALUE);
		invisibleRow.type = ChangeType.INVISIBLE_TO_FRIENDS;
		invisibleRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				// On/off settings show the enabled or disabled string instead of a raw boolean.
				SeriesItem s = (SeriesItem)item;
				return context.getString((s.invisibleToFriends) ? R.string.enabled : 
					R.string.disabled);
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.details_invisible_to_friends);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		invisibleRow.clickListener = itemClickListener;
		if (moreRow != null) {
			invisibleRow.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
			rows.add(position++, invisibleRow);
		}
		else {
			rows.add(invisibleRow);
		}
		
		DetailRow excludeRow = new DetailRow(RowType.KEY_VALUE);
		excludeRow.type = ChangeType.EXCLUDE_ONLINE_COLLECTION;
		excludeRow.dataSource = new RowDataSource() {
			public String getTitle(Context context, MediaItem item) {
				SeriesItem s = (SeriesItem)item;
				return context.getString((s.excludedFromOnline) ? R.string.enabled : 
					R.string.disabled);
			}
			
			public String getSubtitle(Context context, MediaItem item) {
				return context.getString(R.string.details_exclude_online_collection);
			}
			
			public int getNumber(Context context, MediaItem item) {
				return 0;
			}
			
			@Override
			public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
				return null;
			}
		};
		excludeRow.clickListener = itemClickListener;
		if (moreRow != null) {
			excludeRow.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
			// This is the last insert, so position is not advanced.
			rows.add(position, excludeRow);
		}
		else {
			rows.add(excludeRow);
		}
				
		// A redraw is requested only when the rows were expanded from the link. On the initial
		// build the caller shows the rows.
		detailsLoaded = true;
		if (moreRow != null)
			listener.onContentReady();
	}
	
	
	/**
	 * Shared by all editable personal rows. It marks the row as busy, redraws, and then reports
	 * the row's change type so that an editor can be opened.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The view tag holds the tapped row, and its type field tells the listener which
			// personal value to change.
			DetailRow row = (DetailRow)v.getTag();
			// clickable set to true marks the row busy until fillRows or executeAction clears it.
			row.clickable = true;
			listener.onContentReady();
			// item here is the loader's own item field, not a method argument.
			listener.onActionPerformed(row.type, item);
		}
	};
	
	
	@Override
	protected HashMap<CoverType, Bitmap> createThumbnails(Context context, MediaItem item, DataSource source, int width, int height, StringBuffer errorMessage) {
		// Sources other than the database and the server give an empty map rather than null.
		HashMap<CoverType, Bitmap> thumbnails = null;
		
		switch (source) {
		case DB : 
			// The database path loads covers scaled to the requested size, keyed by base name,
			// with DiscType.UNDEFINED passed as the disc type.
			thumbnails = CoverBitmaps.loadCoverBitmaps(context, item.getBaseName(), DiscType.UNDEFINED, width, height);
			break;
		case SERVER :
			// Server covers are built from the item's media info, and the requested width and
			// height are not used.
			thumbnails = CoverBitmaps.createCoverMap(item.getMediaInfo(), DiscType.UNDEFINED);
			break;
		default:
			thumbnails = new HashMap<CoverType, Bitmap>();
		}
		
		return thumbnails;
	}
}
