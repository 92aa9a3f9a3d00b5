/*
 * Binds one media item's detail page: a list adapter whose rows come from an ItemDetailsLoader
 * picked by the item's kind, plus header widgets (title, rating bars, covers, backdrop, play and
 * episode buttons) looked up under the root view or, for some ids, the separate header view. The
 * loader drives the page by calling back through the DetailsListener methods here. Header data,
 * cover thumbnails, the backdrop, row changes and edit requests arrive that way and are either
 * bound to views or forwarded to the ItemDetailsListener given to setListener. The front cover's
 * tag carries state between methods: a blurred cover bitmap stored by applyCovers for
 * applyBackdrop, or a Boolean set while the cover flip animation runs. releaseCovers drops the
 * listener and hands the shown bitmaps to CoverBitmaps when the page goes away.
 */
package dk.alvelor.mymovies2forandroidlib.gui.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AnimationFactory;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DataSource;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Language;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.TrailerStatus;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps.CoverType;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.ChangeType;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.details.ItemDetailsLoader;
import dk.alvelor.mymovies2forandroidlib.gui.details.ItemDetailsLoader.DetailsListener;
import dk.alvelor.mymovies2forandroidlib.gui.details.ItemDetailsLoader.LoadParams;
import dk.alvelor.mymovies2forandroidlib.gui.details.ItemDetailsLoader.RowAnimation;
import dk.alvelor.mymovies2forandroidlib.gui.details.EpisodeDetails;
import dk.alvelor.mymovies2forandroidlib.gui.details.DiscDetailsAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.details.MovieDetailsAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.details.SeriesDetailsAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.details.SourceDetails;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymoviesforandroidfree.R;

import app.movies.model.DiscItem;
import app.movies.model.MediaItem;
import app.movies.model.MovieItem;
import app.movies.model.SeriesItem;
import app.movies.model.Trailer;
import app.movies.model.TvEpisode;

import app.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class ItemDetailsAdapter extends BaseAdapter implements DetailsListener {

	/**
	 * Activity context; later code casts it to Activity and MainBaseActivity, so any other kind of
	 * Context makes those casts throw ClassCastException. Several public entry points return early
	 * when it is null.
	 */
	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Fallback container searched when ids such as the play button, its clicker, the backdrop or
	 * its placeholders are not found under rootView.
	 */
	private View headerView = null;
	/**
	 * Root of the details page; header widgets, covers and episode buttons are looked up here by
	 * id on every bind rather than cached in fields.
	 */
	private View rootView = null;
	/**
	 * Loader that supplies row count, rows and the current item; built once in the constructor for
	 * the item's kind and never replaced afterwards.
	 */
	private ItemDetailsLoader dataSource = null;
	/**
	 * Receiver of forwarded events; it may be null at any time, so every forward checks it first,
	 * and releaseCovers sets it back to null.
	 */
	private ItemDetailsListener listener = null;
	/**
	 * True while the back cover is showing. flipCover toggles it only after animateFlip has
	 * started, so animateFlip still sees the value from before the flip.
	 */
	private boolean coverFlipped = false;

	/**
	 * Callbacks through which the hosting screen reacts to selections, edits, navigation between
	 * episodes, opening links and play requests raised from this page.
	 */
	public interface ItemDetailsListener {

		void itemSelected(MediaItem item);

		void discSelected(DiscItem disc);

		void itemLongClicked(MediaItem item);

		void coverLongClicked(MediaItem item);

		void itemChanged(MediaItem item);

		void showCountrySelection(MediaItem item);

		void itemUpdated(MediaItem item);

		void itemDeleted(MediaItem item);

		void openUri(Uri uri);

		void openPreviousEpisode(TvEpisode currentEpisode);

		void openNextEpisode(TvEpisode currentEpisode);

		/**
		 * Queried by updateEpisodeButtons together with hasPreviousEpisode to decide whether each
		 * navigation button is visible.
		 */
		boolean hasNextEpisode(TvEpisode currentEpisode);

		boolean hasPreviousEpisode(TvEpisode currentEpisode);

		void refreshRequested();

		void movieLanguageSelected(MovieItem movie, Language selectedLanguage);

		void movieCountrySelected(MovieItem movie, Country selectedCountry);

		void seriesLanguageSelected(SeriesItem series, Language selectedLanguage);

		void seriesCountrySelected(SeriesItem series, Country selectedCountry);

		/**
		 * Fired both by the play button and by its separate clicker view when the header layout
		 * has one.
		 */
		void playRequested(final MediaItem item);

	}

	/**
	 * Stores the context and views before createDataSource runs, because building the load
	 * parameters reads dimensions from the context's resources. The adapter passes itself to the
	 * loader as its DetailsListener. The inflater is fetched last and is used only by getView.
	 */
	public ItemDetailsAdapter(Context context, MediaItem selectedItem, DataSource selectedSource, HashMap<String, String> filterParameters, boolean showSimilarResults, String similarResultsTitle, String similarResultsSubtitle, View parentView, View headerView, String productNumber) {
		this.context = context;
		rootView = parentView;
		this.headerView = headerView;
		dataSource = createDataSource(selectedItem, selectedSource, filterParameters, showSimilarResults, similarResultsTitle, similarResultsSubtitle, productNumber);
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Runs for a tap on the front cover on phones, and for a long press while the back is showing.
	 * The first time, a non-cancelable dialog explains the long-click action; the preference flag
	 * is written only when OK is pressed, so the dialog keeps appearing until it is acknowledged.
	 * The cover action below runs at once and does not wait for the dialog.
	 */
	private void showCoverInfo(final MediaItem item) {
		final SharedPreferences preferences = AppSettings.getInstance().getPreferences();
		if (!preferences.getBoolean("CoverLongClickInformationShown", false)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.longclick_information).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					preferences.edit().putBoolean("CoverLongClickInformationShown", true).apply();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		// Discs flip between front and back cover; trailers open their cover image full size in an
		// external viewer. Other kinds only get the dialog.
		if (item.getCategoryType() == ItemKind.DISC) {
			flipCover(item);
		} else if (item.getCategoryType() == ItemKind.TRAILER) { //showing cover
			showTrailerCover();
		}
	}

	/**
	 * Starts the two-stage flip between the front and back cover of a disc; all other kinds return
	 * at once.
	 */
	private void flipCover(MediaItem item) {
		if (item.getCategoryType() != ItemKind.DISC) {
			return;
		}

		// applyCovers sets the back cover to GONE when no back cover bitmap arrived, so in that
		// case there is nothing to flip to.
		if (rootView.findViewById(R.id.back_cover).getVisibility() == View.GONE) {
			return;
		}

		final ImageView frontCover = (ImageView) rootView.findViewById(R.id.front_cover);
		final ImageView backCover = (ImageView) rootView.findViewById(R.id.back_cover);

		// The first half turns the face currently shown edge-on: the front goes from 0 to -90
		// degrees, the back from 0 to 90. CoverFlipRunnable then turns the other face from 90 or
		// -90 back to flat.
		if (!coverFlipped) {
			animateFlip(0.0f, -90.0f, frontCover, backCover);
		} else {
			animateFlip(0.0f, 90.0f, frontCover, backCover);
		}
		// Toggled only after animateFlip has read the old value, which chooses the face to animate
		// and the direction handed to CoverFlipListener.
		coverFlipped = !coverFlipped;
	}

	/**
	 * Shows or hides the play button for the item and wires its clicks to playRequested. The
	 * button is searched under rootView first; when it is absent there it comes from headerView,
	 * together with a separate clicker view that gets the same handler.
	 */
	private void updatePlayButton(final MediaItem item) {

		if (rootView == null) return;
		View imageButton = rootView.findViewById(R.id.play_button);
		View playButtonClicker = null;
		if (imageButton == null) {
			imageButton = headerView.findViewById(R.id.play_button);
			playButtonClicker = headerView.findViewById(R.id.play_button_clicker);
		}
		if (imageButton != null) {
			// A movie with a trailer id, or a disc whose trailer status is anything but
			// NO_TRAILER_EXISTS, always shows the button; series and unlisted kinds never do; the
			// remaining cases show it only when the item has at least one play option. INVISIBLE
			// keeps the button's space in the layout.
			switch (item.getCategoryType()) {
				case MOVIE:
					if (!TextUtils.isEmpty(((MovieItem) item).getYoutubeTrailerId())) {
						imageButton.setVisibility(View.VISIBLE);
					} else {
						imageButton.setVisibility((item.getPlayOptions().size() > 0) ? View.VISIBLE : View.INVISIBLE);
					}
					break;
				case TV_SERIES:
					imageButton.setVisibility(View.INVISIBLE);
					break;
				case DISC:
					if (((DiscItem) item).getTrailerStatus() == TrailerStatus.NO_TRAILER_EXISTS) {
						imageButton.setVisibility((item.getPlayOptions().size() > 0) ? View.VISIBLE : View.INVISIBLE);
					} else {
						imageButton.setVisibility(View.VISIBLE);
					}
					break;
				case TV_SERIES_EPISODE:
					imageButton.setVisibility((item.getPlayOptions().size() > 0) ? View.VISIBLE : View.INVISIBLE);
					break;
				case TRAILER:
					imageButton.setVisibility((item.getPlayOptions().size() > 0) ? View.VISIBLE : View.INVISIBLE);
					break;
				default:
					imageButton.setVisibility(View.INVISIBLE);
					break;
			}
			// The listener field is read at click time, not at bind time, so a listener set later,
			// or cleared by releaseCovers, is the one that counts.
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) listener.playRequested(item);
				}
			});
			if (playButtonClicker != null) {
				playButtonClicker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) listener.playRequested(item);
					}
				});
			}
		}

	}

	/**
	 * Offers to open a web page about episode data through an ACTION_VIEW intent; both answers
	 * close the dialog, and it cannot be dismissed any other way.
	 */
	@Override
	public void onEpisodesUnavailableClicked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.my_movies).setMessage(R.string.unknown_tv_series_structure_dalog_message).setCancelable(false).setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.filmshelf.example/products/android/support/pro-1033/disc-titles-with-tv-series-episode-data.aspx"));
				context.startActivity(intent);
				dialog.cancel();
			}
		}).setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Row count comes straight from the loader, which can change it as rows are added or removed
	 * by animations.
	 */
	public int getCount() {
		return dataSource.getCount();
	}

	public Object getItem(int position) {
		return dataSource.getRow(position);
	}

	/**
	 * Positions double as ids, so an id does not follow its row when rows are inserted or removed
	 * above it.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the view the list offers when there is one; bindRow then resets every sub-view, so
	 * nothing from the row previously shown in that view leaks through.
	 */
	public View getView(int position, View reusableView, final ViewGroup parent) {
		View rowView = reusableView;
		if (rowView == null) rowView = inflater.inflate(R.layout.item_details_data_row, parent, false);
		bindRow(dataSource.getRow(position), rowView);
		return rowView;
	}

	/**
	 * Fills the header: main title, secondary details line, general and personal rating bars,
	 * rating text and the lent marker. Runs when the loader reports the item and again after a
	 * rating edit. The rating container opens the rating editor seeded with the item's current
	 * personal value.
	 */
	public void bindHeader(final MediaItem item) {
		if (context == null) return;

		TextView title = (TextView) rootView.findViewById(com.facebook.R.id.title);
		final TextView detailsTitle = (TextView) rootView.findViewById(R.id.title_details);
		final View ratingContainer = rootView.findViewById(R.id.rating_container);
		RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar);
		RatingBar personalRatingBar = (RatingBar) rootView.findViewById(R.id.personal_rating_bar);
		TextView ratingText = (TextView) rootView.findViewById(R.id.rating_text);
		View titlePlaceholderView = rootView.findViewById(R.id.title_and_rating_placeholder);
		final View outMarkView = rootView.findViewById(R.id.out_mark);

		// Hides the loading placeholder for title and rating once real data is bound.
		if (titlePlaceholderView != null) {
			titlePlaceholderView.setVisibility(View.GONE);
		}

		// The original title wins when present; the disc and movie cases below can still replace
		// it with a personal title.
		title.setText(TextUtils.isEmpty(item.getOriginalTitle()) ? item.getTitle() : item.getOriginalTitle());

		if (ratingContainer != null) {
			ratingContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PersonalDataManager.getInstance().startEditRating((Activity) context, item.getCategoryType(), item.getBaseName(), item.getRatingValue());
				}
			});
		}

		// With a personal bar in the layout, an item with multiple parts shows its personal value,
		// otherwise the general rating when it has one, otherwise no bar. Both values are halved
		// for the bars: a personal value of 7 becomes 3.5 stars and a rating of 8.4 becomes 4.2.
		if (personalRatingBar != null) {
			if (item.hasMultipleParts()) {
				personalRatingBar.setRating(item.getRatingValue() / 2.0f);
				ratingBar.setVisibility(View.GONE);
				personalRatingBar.setVisibility(View.VISIBLE);
			} else if (item.hasRating()) {
				ratingBar.setRating((float) (item.getRating() / 2));
				ratingBar.setVisibility(View.VISIBLE);
				personalRatingBar.setVisibility(View.GONE);
			} else {
				ratingBar.setVisibility(View.GONE);
				personalRatingBar.setVisibility(View.GONE);
			}
		} else {
			// Layouts without a personal bar only ever show the general rating bar.
			if (item.hasRating()) {
				ratingBar.setRating((float) (item.getRating() / 2));
				ratingBar.setVisibility(View.VISIBLE);
			} else {
				ratingBar.setVisibility(View.GONE);
			}
		}

		// Text mirrors the bars: personal value and rating together read like 7.0 (8.4), personal
		// value alone 7.0, rating alone 8.4, with the decimal separator of the default locale.
		// With neither, the text keeps whatever it held before.
		if (item.hasMultipleParts() && item.hasRating()) {
			ratingText.setText(String.format(Locale.getDefault(), "%1$d.0 (%2$.1f)", item.getRatingValue(), item.getRating()));
		} else if (item.hasMultipleParts()) {
			ratingText.setText(String.format(Locale.getDefault(), "%1$d.0", item.getRatingValue()));
		} else if (item.hasRating()) {
			ratingText.setText(String.format(Locale.getDefault(), "%1$.1f", item.getRating()));
		}

		// Details line and lent marker start hidden; each kind's case below turns on what applies
		// to it, and a series shows neither.
		detailsTitle.setVisibility(View.GONE);
		if (outMarkView != null) {
			outMarkView.setVisibility(View.GONE);
		}

		switch (item.getCategoryType()) {
			case DISC:
				// Disc details read as the media status label, then 3D when set, then the year
				// when valid, so a 3D disc from 2012 reads as its status label followed by 3D,
				// 2012.
				DiscItem disc = (DiscItem) item;
				if (!TextUtils.isEmpty(disc.getPersonalTitle())) title.setText(disc.getPersonalTitle());

				detailsTitle.setText(disc.getMediaStatus().getLabel() + (disc.is3D() ? " 3D" : "") + (disc.hasValidYear() ? ", " + disc.getProductionYear() : ""));
				detailsTitle.setVisibility(View.VISIBLE);

				if (outMarkView != null) outMarkView.setVisibility(disc.isLent() ? View.VISIBLE : View.GONE);
				break;
			case MOVIE:
				MovieItem movie = (MovieItem) item;
				// A personal title overrides everything; otherwise, only if the title view is
				// still empty, the movie title and then the codec string are tried in turn.
				if (!TextUtils.isEmpty(movie.getPersonalTitle())) {
					title.setText(movie.getPersonalTitle());
				} else if (TextUtils.isEmpty(title.getText().toString())) {
					if (!TextUtils.isEmpty(movie.getTitle())) {
						title.setText(movie.getTitle());
					} else if (!TextUtils.isEmpty(movie.getCodec())) {
						title.setText(movie.getCodec());
					}
				}

				// The year is shown only when positive, so zero or less means no year line.
				if (movie.getProductionYear() > 0) {
					detailsTitle.setText(String.valueOf(movie.getProductionYear()));
					detailsTitle.setVisibility(View.VISIBLE);
				}

				if (outMarkView != null) outMarkView.setVisibility(movie.isLent() ? View.VISIBLE : View.GONE);
				break;
			case TRAILER:
				Trailer trailer = (Trailer) item;
				// The trailer's details line shows its language field passed through
				// AppUtils.formatIsoDate.
				detailsTitle.setText(AppUtils.formatIsoDate(trailer.language));
				detailsTitle.setVisibility(View.VISIBLE);
				break;
			case TV_SERIES:
				break;
			case TV_SERIES_EPISODE:
				TvEpisode episode = (TvEpisode) item;
				// Built from the localized season and episode words with their numbers, for
				// example Season 2, Episode 5.
				detailsTitle.setText(context.getString(R.string.season) + " " + String.valueOf(episode.seasonNumber) + ", " + context.getString(R.string.episode) + " " + String.valueOf(episode.episodeNumber));
				detailsTitle.setVisibility(View.VISIBLE);
				break;
		}

	}

	/**
	 * Forwards the change to the host; silently dropped before setListener or after releaseCovers.
	 */
	@Override
	public void onItemChanged(MediaItem item) {
		if (listener != null) listener.itemChanged(item);
	}

	@Override
	public void onRefreshRequested() {
		if (listener != null) listener.refreshRequested();
	}

	/**
	 * Refreshes the rows first and then reports the loader's current item as selected, so the host
	 * hears of the item with the list already updated.
	 */
	@Override
	public void onContentReady() {
		notifyChanged();
		if (listener != null && dataSource != null) {
			listener.itemSelected(dataSource.getItem());
		}
	}

	/**
	 * New item info can change whether a trailer id, trailer status or play options exist, so the
	 * play button visibility is recomputed.
	 */
	@Override
	public void onInfoLoaded(MediaItem item) {
		updatePlayButton(item);
	}

	@Override
	public void onItemRated(final MediaItem item) {
		// Rebinds the header so the bars and rating text show the new value; runOnUiThread puts
		// the work on the UI thread whichever thread delivers the callback.
		if (context == null) return;
		((MainBaseActivity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bindHeader(item);
				if (listener != null) listener.itemSelected(item);
			}
		});
	}

	/**
	 * Asks the loader to refresh its data; does nothing when there is no context.
	 */
	public void reloadData() {
		if (context == null) return;
		dataSource.refresh();
	}

	/**
	 * Called when the page goes away. The listener is cleared first so later loader callbacks stop
	 * reaching the host, then the back cover, front cover and backdrop views are handed to
	 * CoverBitmaps.recycleViewBitmap.
	 */
	public void releaseCovers() {
		listener = null;
		CoverBitmaps.recycleViewBitmap((ImageView) rootView.findViewById(R.id.back_cover));
		CoverBitmaps.recycleViewBitmap((ImageView) rootView.findViewById(R.id.front_cover));
		CoverBitmaps.recycleViewBitmap((ImageView) rootView.findViewById(R.id.backdrop));
	}

	/**
	 * Opens the current trailer's cover in an external image viewer. A file already at the fixed
	 * temp path is opened at once; otherwise a background thread named DownloadCover fetches it
	 * while the wait dialog shows, opens it and hides the dialog.
	 */
	private void showTrailerCover() {
		final MediaItem item = dataSource.getItem();
		if (item.getCategoryType() != ItemKind.TRAILER) return;

		// Same path the download thread builds below, so a later call finds the file downloaded
		// earlier.
		final String coverFilePath = AppSettings.getInstance().getTempPath() + File.separator + "trailer.jpg";
		if (new File(coverFilePath).exists()) {
			openImage(coverFilePath);
		} else {
			((MainBaseActivity) context).showWaitDialog();
			(new Thread(null, new Runnable() {

				// Re-reads the item on the worker thread and checks it is still a Trailer before
				// downloading; the dialog is hidden either way.
				public void run() {
					final MediaItem item = dataSource.getItem();
					if (item instanceof Trailer) {
						final String coverPath = AppSettings.getInstance().getTempPath() + File.separator + "trailer.jpg";
						// Falls back to the thumbnail URL when no medium cover URL is set.
						final String coverUrl = !TextUtils.isEmpty(item.getMediaInfo().medium) ? item.getMediaInfo().medium : item.getMediaInfo().thumb;
						// openImage returns without doing anything when the download left no file,
						// so a failed fetch only ends with the wait dialog closing.
						CoverBitmaps.downloadFile(coverUrl, coverPath);
						openImage(coverPath);
					}
					((MainBaseActivity) context).hideProgressDialog();
				}
			}, "DownloadCover")).start();
		}

	}

	@Override
	public void onItemUpdated(MediaItem item) {
		if (listener != null) listener.itemUpdated(item);
	}

	/**
	 * Binds the header for every kind; episodes also get the theme gradient, tablet cover sizing
	 * and the previous and next buttons from bindEpisode.
	 */
	@Override
	public void onItemLoaded(MediaItem item) {
		bindHeader(item);
		if (item.getCategoryType() == ItemKind.TV_SERIES_EPISODE) {
			bindEpisode((TvEpisode) item);
		}
	}

	/**
	 * Backdrop binding also consumes the blurred cover that applyCovers may have stored, so only
	 * when covers arrive first can the blurred one serve as a fallback backdrop.
	 */
	@Override
	public void onImageLoaded(final Bitmap image) {
		applyBackdrop(image);
	}

	/**
	 * Forwards the item as selected once the loader has built its rows.
	 */
	@Override
	public void onRowsCreated(MediaItem item) {
		if (listener != null) listener.itemSelected(item);
	}

	/**
	 * Screen changes are delegated to the hosting activity; the cast requires the context to be a
	 * MainBaseActivity.
	 */
	@Override
	public void onOpenScreen(ScreenType type, Bundle args) {
		if (context == null) return;
		((MainBaseActivity) context).showScreen(type, args);
	}

	@Override
	public void onItemDeleted(MediaItem item) {
		if (listener != null) listener.itemDeleted(item);
	}

	@Override
	public void onOpenScreenWithTag(ScreenType type, String tag, Bundle args) {
		if (context == null) return;
		((MainBaseActivity) context).showScreenWithTag(type, tag, args);
	}

	/**
	 * Maps CoverType to bitmaps for the front, blurred front and back covers; any of the three may
	 * be missing from the map.
	 */
	@Override
	public void onThumbnailsLoaded(final HashMap<CoverType, Bitmap> covers) {
		applyCovers(covers);
	}

	/**
	 * Puts cover bitmaps into the header, installs cover click handlers and, on tablets,
	 * rearranges the title block around the back cover. A bitmap whose target view does not exist
	 * in this layout is recycled at once, since no view will hold it.
	 */
	private void applyCovers(HashMap<CoverType, Bitmap> covers) {
		if (rootView == null) return;

		final ImageView frontCover = (ImageView) rootView.findViewById(R.id.front_cover);

		if (frontCover != null) {
			// Tap: phones run showCoverInfo. Long press: while the back is showing it reports a
			// cover long click and, on phones, repeats showCoverInfo, which for a disc flips back;
			// on the front it reports an item long click. Returning true consumes the long press
			// so no tap follows.
			frontCover.setLongClickable(true);

			frontCover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (!context.getResources().getBoolean(R.bool.isTablet)) {
						showCoverInfo(dataSource.getItem());
					}
				}
			});

			frontCover.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (coverFlipped) {
						if (listener != null) listener.coverLongClicked(dataSource.getItem());
						if (!context.getResources().getBoolean(R.bool.isTablet)) {
							showCoverInfo(dataSource.getItem());
						}
					} else {
						if (listener != null) listener.itemLongClicked(dataSource.getItem());
					}

					return true;
				}
			});

			if (covers.containsKey(CoverBitmaps.CoverType.FRONT_COVER)) {
				frontCover.setImageBitmap(covers.get(CoverType.FRONT_COVER));
				// The blurred cover is parked in the view's tag for applyBackdrop, which either
				// shows it as the backdrop or recycles it.
				if (covers.containsKey(CoverType.BLURRED_FRONT_COVER)) frontCover.setTag(covers.get(CoverType.BLURRED_FRONT_COVER));

				View placeholder = rootView.findViewById(R.id.cover_placeholder);
				if (placeholder != null) placeholder.setVisibility(View.GONE);

				View text_or_progress = rootView.findViewById(R.id.cover_placeholder_progress);

				if (text_or_progress != null) text_or_progress.setVisibility(View.GONE);

			} else {
				// Without a front cover the placeholder stays in place, but its progress indicator
				// is hidden to show loading has ended.
				View text_or_progress = rootView.findViewById(R.id.cover_placeholder_progress);
				if (text_or_progress != null) text_or_progress.setVisibility(View.GONE);
			}

			// Fades in over 500 ms whether or not a bitmap was set.
			frontCover.startAnimation(AnimationFactory.fadeIn(500));
		} else {
			if (covers.containsKey(CoverType.FRONT_COVER)) {
				Bitmap image = covers.get(CoverType.FRONT_COVER);
				if (image != null && !image.isRecycled()) {
					image.recycle();
				}
			}

			if (covers.containsKey(CoverType.BLURRED_FRONT_COVER)) {
				Bitmap image = covers.get(CoverType.BLURRED_FRONT_COVER);
				if (image != null && !image.isRecycled()) {
					image.recycle();
				}
			}
		}

		final ImageView backCover = (ImageView) rootView.findViewById(R.id.back_cover);

		if (backCover != null) {
			if (covers.containsKey(CoverBitmaps.CoverType.BACK_COVER)) {
				backCover.setImageBitmap(covers.get(CoverType.BACK_COVER));
				// On tablets the back cover gets its own long press handler; on phones it is
				// reached only by flipping, where the front cover's handler applies.
				if (context.getResources().getBoolean(R.bool.isTablet)) {
					backCover.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(final View v) {
							if (listener != null) listener.coverLongClicked(dataSource.getItem());
							return true;
						}
					});
				}
			} else {
				// A missing back cover hides its view; flipCover checks for GONE and then refuses
				// to flip.
				backCover.setVisibility(View.GONE);
			}

			View placeholder = rootView.findViewById(R.id.backcover_placeholder);

			if (placeholder != null) placeholder.setVisibility(View.GONE);

			backCover.startAnimation(AnimationFactory.fadeIn(500));
		} else {
			if (covers.containsKey(CoverType.BACK_COVER)) {
				Bitmap image = covers.get(CoverType.BACK_COVER);
				if (image != null && !image.isRecycled()) {
					image.recycle();
				}
			}
		}

		// Tablet header layout for every kind but episodes: first stack the details line below the
		// title and the rating block below the details line, both left-aligned with the title;
		// then, if the back cover is shown and one of them overlaps it, move that block beside the
		// back cover container. An anchor of 0 clears that RelativeLayout rule.
		if (context.getResources().getBoolean(R.bool.isTablet) && dataSource.getItem().getCategoryType() != ItemKind.TV_SERIES_EPISODE) {
			final View ratingContainer = rootView.findViewById(R.id.rating_container);
			final View detailsTitle = rootView.findViewById(R.id.title_details);

			RelativeLayout.LayoutParams detailsTitleLayoutParams = (RelativeLayout.LayoutParams) detailsTitle.getLayoutParams();
			detailsTitleLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
			detailsTitleLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
			detailsTitleLayoutParams.addRule(RelativeLayout.BELOW, com.facebook.R.id.title);
			detailsTitleLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, com.facebook.R.id.title);
			detailsTitleLayoutParams.leftMargin = 0;
			detailsTitle.setLayoutParams(detailsTitleLayoutParams);

			RelativeLayout.LayoutParams ratingContainerLayoutParams = (RelativeLayout.LayoutParams) ratingContainer.getLayoutParams();
			ratingContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
			ratingContainerLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
			ratingContainerLayoutParams.addRule(RelativeLayout.BELOW, R.id.title_details);
			ratingContainerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, com.facebook.R.id.title);
			ratingContainerLayoutParams.topMargin = (int) context.getResources().getDimension(R.dimen.content_vertical_margin);
			ratingContainerLayoutParams.leftMargin = 0;
			ratingContainer.setLayoutParams(ratingContainerLayoutParams);

			// Details line is clear of the back cover, or no back cover is shown: only the rating
			// block may still need moving beside the cover.
			if (backCover == null || backCover.getVisibility() != View.VISIBLE || !AppUtils.viewsOverlap(detailsTitle, backCover)) {
				if (backCover != null && backCover.getVisibility() == View.VISIBLE && AppUtils.viewsOverlap(ratingContainer, backCover)) {
					ratingContainerLayoutParams = (RelativeLayout.LayoutParams) ratingContainer.getLayoutParams();
					ratingContainerLayoutParams.addRule(RelativeLayout.BELOW, 0);
					ratingContainerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
					ratingContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.back_cover_container);
					ratingContainerLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.back_cover_container);
					ratingContainerLayoutParams.topMargin = 0;
					ratingContainerLayoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.content_horizontal_margin);
					ratingContainer.setLayoutParams(ratingContainerLayoutParams);
				}
			} else {
				// Details line overlaps the back cover: when the rating block overlaps too, move
				// the details line beside the cover's container and keep the rating block stacked
				// under it; otherwise the stacked layout from above stays.
				if (AppUtils.viewsOverlap(ratingContainer, backCover)) {
					detailsTitleLayoutParams = (RelativeLayout.LayoutParams) detailsTitle.getLayoutParams();
					detailsTitleLayoutParams.addRule(RelativeLayout.BELOW, 0);
					detailsTitleLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
					detailsTitleLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.back_cover_container);
					detailsTitleLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.back_cover_container);
					detailsTitleLayoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.content_horizontal_margin);
					detailsTitle.setLayoutParams(detailsTitleLayoutParams);

					ratingContainerLayoutParams = (RelativeLayout.LayoutParams) ratingContainer.getLayoutParams();
					ratingContainerLayoutParams.addRule(RelativeLayout.BELOW, R.id.title_details);
					ratingContainerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.title_details);
					ratingContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
					ratingContainerLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
					ratingContainerLayoutParams.topMargin = (int) context.getResources().getDimension(R.dimen.content_vertical_margin);
					ratingContainerLayoutParams.leftMargin = 0;
					ratingContainer.setLayoutParams(ratingContainerLayoutParams);
				}
			}

			if (backCover != null && backCover.getVisibility() == View.VISIBLE) {
				//Put 'out mark' right of the back cover
				final View outMark = rootView.findViewById(R.id.out_mark);
				((RelativeLayout.LayoutParams) outMark.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				((RelativeLayout.LayoutParams) outMark.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.back_cover_container);
				((RelativeLayout.LayoutParams) outMark.getLayoutParams()).setMargins((int) context.getResources().getDimension(R.dimen.content_horizontal_margin), 0, 0, 0);
			} else {
				//Align 'out mark' with the parent's left edge
				final View outMark = rootView.findViewById(R.id.out_mark);
				((RelativeLayout.LayoutParams) outMark.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				((RelativeLayout.LayoutParams) outMark.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 0);
				((RelativeLayout.LayoutParams) outMark.getLayoutParams()).setMargins(0, 0, 0, 0);
			}

		}
	}

	/**
	 * Opens the PersonalDataManager editor matching the change type, passing the activity, the
	 * item's kind and base name and, where the editor takes one, a starting value read from the
	 * concrete item class. Casts follow the kind checks, so each cast matches the item's class.
	 * Kinds not listed under a case open nothing.
	 */
	@Override
	public void onActionPerformed(final ChangeType changeType, final MediaItem item) {
		PersonalDataManager editManager = PersonalDataManager.getInstance();
		switch (changeType) {
			case WATCHED_STATUS:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditWatched((Activity) context, item.getCategoryType(), item.getBaseName(), String.valueOf(item.getServerId()), ((DiscItem) item).hasWatchedEvents());
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditWatched((Activity) context, item.getCategoryType(), item.getBaseName(), String.valueOf(item.getServerId()), ((MovieItem) item).hasWatchedEvents());
				} else if (item.getCategoryType() == ItemKind.TV_SERIES_EPISODE) {
					editManager.startEditWatched((Activity) context, item.getCategoryType(), item.getBaseName(), String.valueOf(item.getServerId()), ((TvEpisode) item).hasVersions());
				}
				break;
			case CATEGORIES:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditCategories((Activity) context, item.getCategoryType(), item.getBaseName(), ((DiscItem) item).getCategories());
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditCategories((Activity) context, item.getCategoryType(), item.getBaseName(), ((MovieItem) item).getCategories());
				} else if (item.getCategoryType() == ItemKind.TV_SERIES) {
					editManager.startEditCategories((Activity) context, item.getCategoryType(), item.getBaseName(), ((SeriesItem) item).getTags());
				}
				break;
			case COLLECTION_NUMBER:
				// A collection number of 0 or less is passed as an empty string so the editor
				// starts blank.
				editManager.startEditCollectionNumber((Activity) context, item.getCategoryType(), item.getBaseName(), item.getCollectionNumber() > 0 ? String.valueOf((item.getCollectionNumber())) : "");
				break;
			case CONDITION:
				if (item.getCategoryType() == ItemKind.DISC) {
					// Empty or null strings are turned into an empty string before the editor
					// opens; location and type below follow the same rule.
					editManager.startEditCondition((Activity) context, item.getCategoryType(), item.getBaseName(), !TextUtils.isEmpty(((DiscItem) item).getCondition()) ? ((DiscItem) item).getCondition() : "");
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditCondition((Activity) context, item.getCategoryType(), item.getBaseName(), !TextUtils.isEmpty(((MovieItem) item).getCondition()) ? ((MovieItem) item).getCondition() : "");
				}
				break;
			case EST_VALUE:
				editManager.startEditEstValue((Activity) context, item.getCategoryType(), item.getBaseName());
				break;
			case EXCLUDE_ONLINE_COLLECTION:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditExcludeOnline((Activity) context, item.getCategoryType(), item.getBaseName(), ((DiscItem) item).isRated());
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditExcludeOnline((Activity) context, item.getCategoryType(), item.getBaseName(), ((MovieItem) item).isExcludedFromOnline());
				} else if (item.getCategoryType() == ItemKind.TV_SERIES) {
					editManager.startEditExcludeOnline((Activity) context, item.getCategoryType(), item.getBaseName(), ((SeriesItem) item).excludedFromOnline);
				}
				break;
			case GROUP:
				editManager.startEditGroup((Activity) context, item.getCategoryType(), item.getBaseName(), item.getGroupName());
				break;
			case INVISIBLE_TO_FRIENDS:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditInvisibleToFriends((Activity) context, item.getCategoryType(), item.getBaseName(), ((DiscItem) item).isInvisibleToFriends());
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditInvisibleToFriends((Activity) context, item.getCategoryType(), item.getBaseName(), ((MovieItem) item).isInvisibleToFriends());
				} else if (item.getCategoryType() == ItemKind.TV_SERIES) {
					editManager.startEditInvisibleToFriends((Activity) context, item.getCategoryType(), item.getBaseName(), ((SeriesItem) item).invisibleToFriends);
				}
				break;
			case LENT:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditLent((Activity) context, item.getCategoryType(), item.getBaseName(), ((DiscItem) item).getLentTo());
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditLent((Activity) context, item.getCategoryType(), item.getBaseName(), ((MovieItem) item).getLentTo());
				}
				break;
			case LOCATION:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditLocation((Activity) context, item.getCategoryType(), item.getBaseName(), !TextUtils.isEmpty(((DiscItem) item).getLocation()) ? (((DiscItem) item).getLocation()) : "");
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditLocation((Activity) context, item.getCategoryType(), item.getBaseName(), !TextUtils.isEmpty(((MovieItem) item).getCountry()) ? ((MovieItem) item).getCountry() : "");
				}
				break;
			case NOTES:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditNotes((Activity) context, item.getCategoryType(), item.getBaseName(), ((DiscItem) item).getNotes());
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditNotes((Activity) context, item.getCategoryType(), item.getBaseName(), ((MovieItem) item).getStudio());
				} else if (item.getCategoryType() == ItemKind.TV_SERIES) {
					editManager.startEditNotes((Activity) context, item.getCategoryType(), item.getBaseName(), ((SeriesItem) item).notes);
				}
				break;
			case PURCHASED:
				editManager.startEditPurchased((Activity) context, item.getCategoryType(), item.getBaseName());
				break;
			case RATING:
				editManager.startEditRating((Activity) context, item.getCategoryType(), item.getBaseName(), item.getRatingValue());
				break;
			case SORT_TITLE:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditSortTitle((Activity) context, item.getCategoryType(), item.getBaseName(), item.getTagline(), ((DiscItem) item).getPersonalSortTitle());
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditSortTitle((Activity) context, item.getCategoryType(), item.getBaseName(), item.getTagline(), ((MovieItem) item).getNotes());
				} else if (item.getCategoryType() == ItemKind.TV_SERIES) {
					editManager.startEditSortTitle((Activity) context, item.getCategoryType(), item.getBaseName(), item.getTagline(), ((SeriesItem) item).personalSortTitle);
				}
				break;
			case TAGS:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditTags((Activity) context, item.getCategoryType(), item.getBaseName(), ((DiscItem) item).getTagsText());
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditTags((Activity) context, item.getCategoryType(), item.getBaseName(), ((MovieItem) item).getTags());
				} else if (item.getCategoryType() == ItemKind.TV_SERIES) {
					editManager.startEditTags((Activity) context, item.getCategoryType(), item.getBaseName(), ((SeriesItem) item).personalTags);
				}
				break;
			case TITLE:
				if (item.getCategoryType() == ItemKind.DISC) {
					editManager.startEditTitle((Activity) context, item.getCategoryType(), item.getBaseName(), item.getOriginalTitle(), ((DiscItem) item).getPersonalTitle());
				} else if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditTitle((Activity) context, item.getCategoryType(), item.getBaseName(), item.getOriginalTitle(), ((MovieItem) item).getPersonalTitle());
				} else if (item.getCategoryType() == ItemKind.TV_SERIES) {
					editManager.startEditTitle((Activity) context, item.getCategoryType(), item.getBaseName(), item.getOriginalTitle(), ((SeriesItem) item).personalTitle);
				}
				break;
			case TYPE:
				if (item.getCategoryType() == ItemKind.MOVIE) {
					editManager.startEditType((Activity) context, item.getCategoryType(), item.getBaseName(), !TextUtils.isEmpty(((MovieItem) item).type) ? ((MovieItem) item).type : "");
				} else if (item.getCategoryType() == ItemKind.TV_SERIES) {
					editManager.startEditType((Activity) context, item.getCategoryType(), item.getBaseName(), !TextUtils.isEmpty(((SeriesItem) item).personalType) ? ((SeriesItem) item).personalType : "");
				}
				break;
			// Change types without a case open nothing.
			default:
				break;
		}
	}

	/**
	 * Opens the person details screen for the given name. Clicks on collection items are turned off
	 * there.
	 */
	@Override
	public void onPersonSelected(String name) {
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putBoolean("ALLOW_CLICK_ON_COLLECTION_ITEM", false);
		((MainBaseActivity) context).showScreen(ScreenType.PERSON_DETAILS, args);
	}

	@Override
	public void onMovieCountrySelected(MovieItem movie, Country country) {
		if (listener != null) listener.movieCountrySelected(movie, country);
	}

	@Override
	public void onMovieLanguageSelected(MovieItem movie, Language language) {
		if (listener != null) listener.movieLanguageSelected(movie, language);
	}

	@Override
	public void onSeriesCountrySelected(SeriesItem series, Country country) {
		if (listener != null) listener.seriesCountrySelected(series, country);
	}

	@Override
	public void onSeriesLanguageSelected(SeriesItem series, Language language) {
		if (listener != null) listener.seriesLanguageSelected(series, language);
	}

	@Override
	public void onOpenUri(Uri uri) {
		if (listener != null) listener.openUri(uri);
	}

	/**
	 * A request to add missing disc data is turned into the host's country selection for that
	 * disc.
	 */
	@Override
	public void onAddMissingDataRequested(DiscItem disc) {
		if (listener != null) listener.showCountrySelection(disc);
	}

	/**
	 * Choosing another member of a disc group is reported to the host as a disc selection.
	 */
	@Override
	public void onGroupSelected(DiscItem selectedMember) {
		if (listener != null) listener.discSelected(selectedMember);
	}

	/**
	 * Can be set after construction; events forwarded before then are dropped, not queued.
	 */
	public void setListener(ItemDetailsListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the loaded backdrop, or the blurred front cover taken from the cover's tag when the
	 * backdrop is null. Every bitmap that ends up unused is recycled: the blurred cover once a
	 * real backdrop is shown, and both when the layout has no backdrop view.
	 */
	private void applyBackdrop(Bitmap image) {
		if (rootView == null) return;

		final ImageView cover = (ImageView) rootView.findViewById(R.id.front_cover);
		Bitmap blurredImage = null;
		// Only a Bitmap tag is taken, since the flip animation stores Booleans in the same tag.
		// Clearing the tag means the blurred cover is consumed once.
		if (cover != null && cover.getTag() != null && cover.getTag() instanceof Bitmap) {
			blurredImage = (Bitmap) cover.getTag();
			cover.setTag(null);
		}

		// Backdrop and placeholders live under rootView in some layouts and under headerView in
		// others; for the progress view the header variant uses a container id.
		ImageView backdrop = (ImageView) rootView.findViewById(R.id.backdrop);
		if (backdrop == null) {
			backdrop = (ImageView) headerView.findViewById(R.id.backdrop);
		}
		View placeholder = rootView.findViewById(R.id.backdrop_placeholder);
		if (placeholder == null) {
			placeholder = headerView.findViewById(R.id.backdrop_placeholder);
		} //Find detailed progress or plain one otherwise
		View text_or_progress = rootView.findViewById(R.id.backdrop_placeholder_progress);
		if (text_or_progress == null) {
			text_or_progress = headerView.findViewById(R.id.backdrop_placeholder_progress_container);
		}
		if (backdrop != null) {
			// No backdrop and no blurred cover: the placeholder stays visible and only its
			// progress indicator is hidden.
			if (image == null) {
				if (blurredImage != null) {
					backdrop.setImageBitmap(blurredImage);
					if (placeholder != null) placeholder.setVisibility(View.GONE);
					if (text_or_progress != null) text_or_progress.setVisibility(View.GONE);
					backdrop.startAnimation(AnimationFactory.fadeIn(1000));
				} else {
					if (text_or_progress != null) { //Just hide progress bar
						text_or_progress.setVisibility(View.GONE);
					}
				}
			} else {
				backdrop.setImageBitmap(image);
				if (placeholder != null) placeholder.setVisibility(View.GONE);
				if (text_or_progress != null) text_or_progress.setVisibility(View.GONE);
				backdrop.startAnimation(AnimationFactory.fadeIn(1000));
				if (blurredImage != null) {
					if (!blurredImage.isRecycled()) { //Recycle unused blurred image
						blurredImage.recycle();
					}
				}
			}

		} else {
			if (image != null && !image.isRecycled()) image.recycle();
			if (blurredImage != null && !blurredImage.isRecycled()) blurredImage.recycle();
		}
	}

	/**
	 * Guarded like the other entry points, so no list refresh runs without a context.
	 */
	public void notifyChanged() {
		if (context == null) return;
		notifyDataSetChanged();
	}

	/**
	 * Hands the edit request to the loader together with the context.
	 */
	public void showFieldEditor(ChangeType type) {
		if (context == null) return;
		dataSource.performAction(context, type);
	}

	/**
	 * Builds the loader for the item's kind. Thumbnail and backdrop sizes come from dimension
	 * resources and the display width in pixels; the similar-results switch, filter map, titles
	 * and product number travel in the same LoadParams. An item of any unlisted kind yields null.
	 */
	private ItemDetailsLoader createDataSource(MediaItem item, DataSource selectedSource, HashMap<String, String> filterParameters, boolean showSimilarResults, String similarResultsTitle, String similarResultsSubtitle, String productNumber) {
		LoadParams params = new LoadParams();
		params.type = selectedSource;
		params.thumbWidth = (int) context.getResources().getDimension(R.dimen.item_details_header_rotatable_cover_height);
		params.thumbHeight = (int) context.getResources().getDimension(R.dimen.item_details_header_cover_width);
		params.imageHeight = context.getResources().getDisplayMetrics().widthPixels;
		params.imageWidth = (int) context.getResources().getDimension(R.dimen.item_details_backdrop_height);

		params.enabled = showSimilarResults;
		params.options = filterParameters;
		params.title = similarResultsTitle;
		params.subtitle = similarResultsSubtitle;
		params.label = productNumber;
		switch (item.getCategoryType()) {
			case DISC:
				return new DiscDetailsAdapter(context, (DiscItem) item, this, params);
			case MOVIE:
				return new MovieDetailsAdapter(context, (MovieItem) item, this, params);
			case TV_SERIES:
				return new SeriesDetailsAdapter(context, (SeriesItem) item, this, params);
			case TV_SERIES_EPISODE:
				return new EpisodeDetails(context, (TvEpisode) item, this, params);
			case TRAILER:
				return new SourceDetails(context, (Trailer) item, this, params);
		}
		return null;
	}

	/**
	 * Ends the first half of a flip: when the edge-on rotation finishes, the second half is posted
	 * to the front view's message queue rather than started inside the animation callback.
	 * fromFront is captured by animateFlip before coverFlipped is toggled.
	 */
	private class CoverFlipListener implements Animation.AnimationListener {
		private boolean fromFront;
		private ImageView front;
		private ImageView back;

		CoverFlipListener(boolean fromFront, ImageView front, ImageView back) {
			this.fromFront = fromFront;
			this.front = front;
			this.back = back;
		}

		public void onAnimationEnd(Animation animation) {
			front.post(new CoverFlipRunnable(fromFront, front, back));
		}

		public void onAnimationRepeat(Animation animation) {
		}

		/**
		 * The front cover's tag is false while a flip runs and true once it completes; setting it
		 * replaces any blurred cover bitmap still parked there.
		 */
		public void onAnimationStart(Animation animation) {
			front.setTag(false);
		}

		/**
		 * Second half of the flip, run from the front view's queue after the first rotation ends.
		 */
		private class CoverFlipRunnable implements Runnable {
			private boolean fromFront;
			private ImageView front;
			private ImageView back;

			CoverFlipRunnable(boolean fromFront, ImageView front, ImageView back) {
				this.fromFront = fromFront;
				this.front = front;
				this.back = back;
			}

			public void run() {
				// Pivot is the centre of the front view, shared by both faces.
				final float centerX = front.getWidth() / 2.0f;
				final float centerY = front.getHeight() / 2.0f;
				AnimationFactory.FlipAnimation rotation;

				// Swaps which face is visible while edge-on, then rotates the newly shown face
				// from 90 or -90 degrees back to flat.
				if (fromFront) {
					front.setVisibility(View.INVISIBLE);
					back.setVisibility(View.VISIBLE);
					back.requestFocus();
					rotation = new AnimationFactory.FlipAnimation(90, 0, centerX, centerY);
				} else {
					back.setVisibility(View.INVISIBLE);
					front.setVisibility(View.VISIBLE);
					front.requestFocus();
					rotation = new AnimationFactory.FlipAnimation(-90, 0, centerX, centerY);
				}

				// Same 200 ms as the first half, decelerating where the first half accelerates, so
				// a full flip takes about 400 ms. Fill-after keeps the face flat when done.
				rotation.setDuration(200);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());

				rotation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						front.setTag(true);
					}

					public void onAnimationRepeat(Animation arg0) {

					}

					public void onAnimationStart(Animation arg0) {

					}

				});

				if (fromFront) {
					back.startAnimation(rotation);
				} else {
					front.startAnimation(rotation);
				}
			}
		}
	}

	/**
	 * First half of the flip, rotating about the front view's centre: the front when coverFlipped
	 * is false, the back otherwise. CoverFlipListener receives !coverFlipped as its fromFront
	 * value.
	 */
	private void animateFlip(float fromDegrees, float toDegrees, final ImageView front, final ImageView back) {
		final float centerX = front.getWidth() / 2.0f;
		final float centerY = front.getHeight() / 2.0f;
		AnimationFactory.FlipAnimation rotation = new AnimationFactory.FlipAnimation(fromDegrees, toDegrees, centerX, centerY);
		rotation.setDuration(200);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new CoverFlipListener(!coverFlipped, front, back));

		if (!coverFlipped) {
			front.startAnimation(rotation);
		} else {
			back.startAnimation(rotation);
		}
	}

	/**
	 * Sets the previous and next buttons to INVISIBLE unless the listener reports a neighbour
	 * episode; with no listener both are hidden.
	 */
	private void updateEpisodeButtons(final TvEpisode episode) {
		View prevEpisode = rootView.findViewById(R.id.previous_episode_button);
		View nextEpisode = rootView.findViewById(R.id.next_episode_button);

		if (listener != null) {
			prevEpisode.setVisibility(listener.hasPreviousEpisode(episode) ? View.VISIBLE : View.INVISIBLE);
			nextEpisode.setVisibility(listener.hasNextEpisode(episode) ? View.VISIBLE : View.INVISIBLE);
		} else {
			prevEpisode.setVisibility(View.INVISIBLE);
			nextEpisode.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Binds one detail row into a possibly recycled view; the row's type decides which sub-layout
	 * is shown and how its data source is read against the loader's current item.
	 */
	private void bindRow(final ItemDetailsLoader.DetailRow row, final View rowView) {
		// Tag cleared first so the view never keeps pointing at the row bound to it before.
		rowView.setTag(null);
		rowView.setClickable(true);

		// Every variant is hidden first because list rows are recycled; each case below shows only
		// its own parts.
		rowView.findViewById(R.id.placeholder_row).setVisibility(View.GONE);
		rowView.findViewById(R.id.title_row).setVisibility(View.GONE);
		rowView.findViewById(R.id.key_value_row).setVisibility(View.GONE);
		rowView.findViewById(R.id.value_icon).setVisibility(View.GONE);
		rowView.findViewById(R.id.value_text).setVisibility(View.GONE);
		rowView.findViewById(R.id.value_changing_progress).setVisibility(View.GONE);
		rowView.findViewById(R.id.text_row).setVisibility(View.GONE);
		rowView.findViewById(R.id.detailed_text_row).setVisibility(View.GONE);
		rowView.findViewById(R.id.button_row).setVisibility(View.GONE);
		rowView.findViewById(R.id.value_underline).setVisibility(View.GONE);
		rowView.findViewById(R.id.detailed_underline).setVisibility(View.GONE);
		rowView.findViewById(R.id.detailed_text_icon).setVisibility(View.GONE);
		rowView.findViewById(R.id.link_row).setVisibility(View.GONE);
		rowView.findViewById(R.id.value_rating_bar).setVisibility(View.GONE);
		rowView.findViewById(R.id.value_icons_container).setVisibility(View.GONE);
		rowView.findViewById(R.id.info_hint_row).setVisibility(View.GONE);
		rowView.findViewById(R.id.info_hint_button).setVisibility(View.GONE);

		// A null row is drawn as a placeholder while data is still loading.
		if (row == null) {
			rowView.findViewById(R.id.placeholder_row).setVisibility(View.VISIBLE);
		} else {
			switch (row.rowType) {
				case TITLE:
					rowView.findViewById(R.id.title_row).setVisibility(View.VISIBLE);
					((TextView) rowView.findViewById(R.id.title_row)).setText(row.dataSource.getSubtitle(context, dataSource.getItem()));
					break;
				case KEY_VALUE:
					rowView.findViewById(R.id.key_value_row).setVisibility(View.VISIBLE);
					((TextView) rowView.findViewById(R.id.key_text)).setText(row.dataSource.getSubtitle(context, dataSource.getItem()));

					// For key-value rows the clickable flag shows a progress indicator in place of
					// the value.
					if (row.clickable) {
						rowView.findViewById(R.id.value_changing_progress).setVisibility(View.VISIBLE);
					} else {
						String value = row.dataSource.getTitle(context, dataSource.getItem());
						// Empty value: rows with a ChangeType other than UNDEFINED show tap to add
						// in the muted theme color; UNDEFINED rows show no value at all.
						if (TextUtils.isEmpty(value)) {
							if (row.type != ChangeType.UNDEFINED) {
								((TextView) rowView.findViewById(R.id.value_text)).setText(context.getString(R.string.tap_to_add));
								((TextView) rowView.findViewById(R.id.value_text)).setTextColor(ThemeAttributes.getThemeColor(context, R.attr.text_3Color));
								rowView.findViewById(R.id.value_text).setVisibility(View.VISIBLE);
							}
						} else {
							((TextView) rowView.findViewById(R.id.value_text)).setText(value);
							((TextView) rowView.findViewById(R.id.value_text)).setTextColor(ThemeAttributes.getThemeColor(context, R.attr.detailspage_textColor));
							rowView.findViewById(R.id.value_text).setVisibility(View.VISIBLE);
						}

						// getNumber is used as a drawable resource id; 0 or less means no icon.
						if (row.dataSource.getNumber(context, dataSource.getItem()) > 0) {
							((ImageView) rowView.findViewById(R.id.value_icon)).setImageResource(row.dataSource.getNumber(context, dataSource.getItem()));
							rowView.findViewById(R.id.value_icon).setVisibility(View.VISIBLE);
						}

						// The icon list is rebuilt from scratch on every bind, since the container
						// may carry icons from another row.
						if (row.dataSource.getNumbers(context, dataSource.getItem()) != null) {
							LinearLayout iconsContainer = (LinearLayout) rowView.findViewById(R.id.value_icons_container);
							iconsContainer.removeAllViews();
							for (Integer icon : row.dataSource.getNumbers(context, dataSource.getItem())) {
								iconsContainer.addView(createIcon(icon));
							}
							iconsContainer.setVisibility(View.VISIBLE);
						}

						// A row with a click listener is made non-clickable so the list's own item
						// click handling receives the tap, and gets an underline as a cue; rows
						// without one stay clickable and absorb taps.
						if (row.clickListener != null) {
							rowView.setClickable(false);
							rowView.findViewById(R.id.value_underline).setVisibility(View.VISIBLE);
						}

						// valueSource supplies a color int that overrides the theme color set
						// above.
						if (row.valueSource != null) {
							((TextView) rowView.findViewById(R.id.value_text)).setTextColor(row.valueSource.getIntValue(context, dataSource.getItem()));
						}

					}

					break;
				case TEXT:
					rowView.findViewById(R.id.text_row).setVisibility(View.VISIBLE);
					String text = row.dataSource.getSubtitle(context, dataSource.getItem());
					// Null text becomes empty so the length check below cannot fail on null.
					if (text == null) text = "";

					String shortenedText;
					// Non-highlighted text over 250 characters is cut to its first 250 plus the
					// three-dots string, so a 400-character text shows 250 characters and the
					// dots; highlighted rows always show the full text.
					if (!row.highlighted) {
						if (text.length() > 250) {
							shortenedText = text.substring(0, 250) + context.getString(R.string.three_dots);
						} else {
							shortenedText = text;
						}
					} else {
						shortenedText = text;
					}

					((TextView) rowView.findViewById(R.id.text_row)).setText(shortenedText);

					if (row.clickListener != null) {
						rowView.setClickable(false);
					}

					if (row.valueSource != null) {
						((TextView) rowView.findViewById(R.id.text_row)).setTextColor(row.valueSource.getIntValue(context, dataSource.getItem()));
					}

					break;
				case DETAILED_TEXT:
					rowView.findViewById(R.id.detailed_text_row).setVisibility(View.VISIBLE);
					((TextView) rowView.findViewById(R.id.detailed_text)).setText(row.dataSource.getSubtitle(context, dataSource.getItem()));
					// Subtext shows only when the title source returns non-empty text.
					if (TextUtils.isEmpty(row.dataSource.getTitle(context, dataSource.getItem()))) {
						rowView.findViewById(R.id.detailed_subtext).setVisibility(View.GONE);
					} else {
						rowView.findViewById(R.id.detailed_subtext).setVisibility(View.VISIBLE);
						((TextView) rowView.findViewById(R.id.detailed_subtext)).setText(row.dataSource.getTitle(context, dataSource.getItem()));
					}

					if (row.dataSource.getNumber(context, dataSource.getItem()) > 0) {
						((ImageView) rowView.findViewById(R.id.detailed_text_icon)).setImageResource(row.dataSource.getNumber(context, dataSource.getItem()));
						rowView.findViewById(R.id.detailed_text_icon).setVisibility(View.VISIBLE);
					}

					if (row.clickListener != null) {
						rowView.setClickable(false);
						rowView.findViewById(R.id.detailed_underline).setVisibility(View.VISIBLE);
					}

					break;
				case BUTTON:
					rowView.findViewById(R.id.button_row).setVisibility(View.VISIBLE);
					((TextView) rowView.findViewById(R.id.button_row)).setText(row.dataSource.getSubtitle(context, dataSource.getItem()));
					if (row.clickListener != null) {
						rowView.setClickable(false);
					}
					break;
				case LINK:
					rowView.findViewById(R.id.link_row).setVisibility(View.VISIBLE);
					((TextView) rowView.findViewById(R.id.link_row)).setText(row.dataSource.getSubtitle(context, dataSource.getItem()));
					if (row.clickListener != null) {
						rowView.setClickable(false);
					}
					break;
				case RATING:
					rowView.findViewById(R.id.key_value_row).setVisibility(View.VISIBLE);
					((TextView) rowView.findViewById(R.id.key_text)).setText(row.dataSource.getSubtitle(context, dataSource.getItem()));

					// Rating rows reuse the key-value layout. A non-empty value must parse as a
					// float, such as 3.5, which fills the rating bar; anything else makes
					// Float.parseFloat throw NumberFormatException.
					if (row.clickable) {
						rowView.findViewById(R.id.value_changing_progress).setVisibility(View.VISIBLE);
					} else {
						String value = row.dataSource.getTitle(context, dataSource.getItem());
						if (TextUtils.isEmpty(value)) {
							((TextView) rowView.findViewById(R.id.value_text)).setText(context.getString(R.string.tap_to_add));
							((TextView) rowView.findViewById(R.id.value_text)).setTextColor(ThemeAttributes.getThemeColor(context, R.attr.text_3Color));
							rowView.findViewById(R.id.value_text).setVisibility(View.VISIBLE);
						} else {
							((RatingBar) rowView.findViewById(R.id.value_rating_bar)).setRating(Float.parseFloat(value));
							rowView.findViewById(R.id.value_rating_bar).setVisibility(View.VISIBLE);
						}
						if (row.clickListener != null) {
							rowView.setClickable(false);
							rowView.findViewById(R.id.value_underline).setVisibility(View.VISIBLE);
						}
					}

					break;
				case INFO_HINT:
					// The hint shows until the preference is set to false; its default is true.
					// Its button gets the row's listener directly instead of relying on row
					// clicks.
					if (!AppSettings.getInstance().getPreferences().getBoolean("NEED_TO_SHOW_ADD_MISSING_DATA_HINT", true)) {
						rowView.findViewById(R.id.info_hint_row).setVisibility(View.GONE);
					} else {
						rowView.findViewById(R.id.info_hint_row).setVisibility(View.VISIBLE);
						((TextView) rowView.findViewById(R.id.info_hint_text)).setText(row.dataSource.getSubtitle(context, dataSource.getItem()));
						if (row.clickListener != null) {
							rowView.findViewById(R.id.info_hint_button).setVisibility(View.VISIBLE);
							rowView.findViewById(R.id.info_hint_button).setOnClickListener(row.clickListener);
						}
					}
					break;
			}

			// The row is stored on the view so code holding the view can find the row it shows.
			rowView.setTag(row);

			// Height reset because the collapse and expand animations below leave their own height
			// on the view, and a recycled view could keep it.
			rowView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
			rowView.requestLayout();

			final String key = row.key;
			Animation animation;

			// A collapse runs to the end before the loader drops the row by key; an expand hides
			// the view as it starts. Both set row.animation to NONE when finished, so rebinding
			// the same row does not replay the animation.
			switch (row.animation) {
				case ANIMATE_COLLAPSE_AND_REMOVE:
					animation = new AnimationFactory.CollapseAnimation(rowView);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							// Uses the key captured at bind time, so removal targets the row that
							// started the collapse.
							dataSource.removeRowByKey(key);
							row.animation = RowAnimation.NONE;
							rowView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
							rowView.requestLayout();
						}
					});
					rowView.startAnimation(animation);
					break;
				case ANIMATE_EXPAND_AND_ADD:
					animation = new AnimationFactory.ExpandAnimation(rowView);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
							rowView.setVisibility(View.INVISIBLE);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							row.animation = RowAnimation.NONE;
							rowView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
							rowView.requestLayout();
						}
					});
					rowView.startAnimation(animation);
					break;
			}

		}
	}

	/**
	 * Opens a local JPEG in another app through a FileProvider content URI and grants the viewer
	 * temporary read access; a missing file makes it return without doing anything. The authority
	 * string must match a provider declared for the app, or getUriForFile throws.
	 */
	private void openImage(final String imagePath) {
		if (!new File(imagePath).exists()) return;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(context, "dk.alvelor.mymoviesforandroidfree.fileprovider", new File(imagePath)), "image/jpeg");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	private ImageView createIcon(final int drawable) {
		final ImageView icon = new ImageView(context);
		// Right padding of 5 dp converted to pixels, so on a density-2.0 screen the icons sit 10
		// px apart.
		final int padding = (int) (5 * context.getResources().getDisplayMetrics().density);
		icon.setImageResource(drawable);
		icon.setPadding(0, 0, padding, 0);
		return icon;
	}

	/**
	 * Episode-specific header work: a theme gradient over the cover, tablet cover sizing, and
	 * previous and next navigation.
	 */
	private void bindEpisode(final TvEpisode episode) {

		final View gradientOvercover = rootView.findViewById(R.id.gradient_overcover);
		final SharedPreferences preferences = AppSettings.getInstance().getPreferences();
		// The theme defaults to Black; only the exact value White gets the light gradient.
		final String theme = preferences.getString("ApplicationTheme", "Black");

		if (theme.equals("White")) {
			// Light theme fades from transparent white at the bottom to opaque white at the top;
			// other themes fade from half-transparent black at the bottom to transparent.
			gradientOvercover.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x00ffffff, 0xffffffff}));
		} else {
			gradientOvercover.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x80000000, 0x00000000}));
		}

		// On tablets the episode image spans the screen width minus padding on both sides and
		// keeps the ratio of the episode cover dimensions. With a 1200 px width, 40 px padding and
		// a 320 by 180 ratio, the width is 1120 and the height 1120 * 180 / 320 = 630; the
		// multiplication comes first, so only the final division truncates.
		if (context.getResources().getBoolean(R.bool.isTablet)) {
			View frontCover = rootView.findViewById(R.id.front_cover);
			View coverContainer = rootView.findViewById(R.id.cover_container);

			int screenWidth;
			// The width across the screen depends on orientation: the short side in portrait, the
			// long side in landscape.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				screenWidth = MyMoviesApp.screenShortSide;
			} else {
				screenWidth = MyMoviesApp.screenLongSide;
			}

			int horizontalPadding = (int) context.getResources().getDimension(R.dimen.episode_item_details_content_horizontal_padding_plus_one);
			int coverWidth = (int) context.getResources().getDimension(R.dimen.item_details_episode_header_cover_width);
			int coverHeight = (int) context.getResources().getDimension(R.dimen.item_details_episode_header_cover_height);

			int episodeCoverWidth = screenWidth - horizontalPadding * 2;
			int episodeCoverHeight = episodeCoverWidth * coverHeight / coverWidth;

			ViewGroup.LayoutParams layoutParams = frontCover.getLayoutParams();
			layoutParams.width = episodeCoverWidth;
			layoutParams.height = episodeCoverHeight;
			frontCover.setLayoutParams(layoutParams);

			// Cover container and gradient take the same height as the cover so the gradient
			// covers it exactly.
			layoutParams = coverContainer.getLayoutParams();
			layoutParams.height = episodeCoverHeight;
			coverContainer.setLayoutParams(layoutParams);

			layoutParams = gradientOvercover.getLayoutParams();
			layoutParams.height = episodeCoverHeight;
			gradientOvercover.setLayoutParams(layoutParams);

		}

		// Both handlers capture this episode; the host decides which episodes are the previous and
		// next ones.
		rootView.findViewById(R.id.next_episode_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (listener != null) listener.openNextEpisode(episode);
			}
		});
		rootView.findViewById(R.id.previous_episode_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (listener != null) listener.openPreviousEpisode(episode);
			}
		});

		// Visibility is set after the handlers; hidden buttons stay INVISIBLE rather than GONE, so
		// the header layout does not shift.
		updateEpisodeButtons(episode);

	}

}
