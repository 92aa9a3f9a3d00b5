/*
 * Builds the rows of a movie details screen, after loading the movie either from the local
 * database or from the server, depending on the requested data source. createRows drives the work:
 * it loads the data and then appends sections in a fixed order, which are the missing-data hint,
 * settings, personal data, general details, release info, description, cast, production countries,
 * spoken languages and two buttons. Each row pairs a RowType with an anonymous RowDataSource whose
 * methods are called later with a Context and item to produce the visible text, icon resource or
 * list. Click listeners forward user actions to the inherited listener. The editable personal rows
 * can start hidden behind a link whose click inserts them in place, and the extrasAdded flag
 * records that they have been added.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import app.movies.model.MediaItem;
import app.movies.model.MovieItem;
import app.movies.model.SortOption;
import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.GroupIcons;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Every MediaItem that reaches the overrides below is cast to MovieItem, and so is the inherited
 * item field in addMissingDataHint and executeAction, so any other MediaItem subtype fails here
 * with a ClassCastException.
 */
public class MovieDetailsAdapter extends ItemDetailsLoader {

    /**
     * Set once the editable personal rows are in a row list, whether they were added directly or
     * through the show-more link. Nothing in this class resets it, so once it is true, later calls
     * to addPersonalDataItems on this instance skip the whole collapsed/expanded block. Java runs
     * this initializer only after the ItemDetailsLoader constructor has returned.
     */
    private boolean extrasAdded = false;

    public MovieDetailsAdapter(Context context, MovieItem item, DetailsListener listener, LoadParams params) {
        super(context, item, listener, params);
    }

    @Override
    protected void fillInfo(MediaItem item, StringBuffer errors) {

    }

    /**
     * Picks the cover source from the data source type. Database items are read by base name at
     * the requested size, while server items are built from the media info already attached to the
     * item.
     */
    @Override
    protected HashMap<CoverBitmaps.CoverType, Bitmap> createThumbnails(Context context, MediaItem item, MovieDatabase.DataSource type, int width, int height, StringBuffer errors) {
        switch (type) {
            case DB:
                // The disc type is always UNDEFINED for movies here, and width and height are
                // passed through so the stored covers come back scaled to the caller's size.
                return CoverBitmaps.loadCoverBitmaps(context, item.getBaseName(), MovieDatabase.DiscType.UNDEFINED, width, height);
            case SERVER:
                // Width and height are not passed on this path, so the map holds whatever sizes
                // createCoverMap produces from the media info.
                return CoverBitmaps.createCoverMap(item.getMediaInfo(), MovieDatabase.DiscType.UNDEFINED);
        }
        // Reached only when type matches neither case. Returning an empty map rather than null
        // lets callers iterate the result without a null check.
        return new HashMap<CoverBitmaps.CoverType, Bitmap>();
    }

    @Override
    protected void fillRows(MediaItem item, ArrayList<DetailRow> rows) {

    }

    /**
     * Runs after a personal-data change: the movie is reloaded from the database so the row data
     * sources read the stored values on their next call. The row flag that itemClickListener set
     * to true is cleared again.
     */
    @Override
    public void executeAction(Context context, MediaItem item, PersonalDataManager.ChangeType change, DetailRow row) {
        // Reloads the item passed in, which must be a MovieItem, before any listener call, so a
        // listener that redraws sees fresh values.
        DataLoader.loadMovie((MovieItem) item);
        // row may be null, for example when the change did not start from a row click, so the flag
        // is only reset when a row is given.
        if (row != null)
            row.clickable = false;
        // Only rating and lending changes produce onItemRated, and it receives the inherited item
        // field rather than the item argument. Every other change type only reloads.
        if (change == PersonalDataManager.ChangeType.RATING || change == PersonalDataManager.ChangeType.LENT)
            listener.onItemRated(this.item);
    }

    /**
     * Loads the movie through the source given by type, then appends each section in a fixed
     * order, so the returned list order is the on-screen order. Whether a row is added is decided
     * now from the loaded values, while the text inside each row is read again from the item each
     * time its data source is queried.
     */
    @Override
    protected ArrayList<DetailRow> createRows(Context context, MediaItem item, MovieDatabase.DataSource type, StringBuffer errors) {
        ArrayList<DetailRow> rows = new ArrayList<DetailRow>();
        MovieItem movie = (MovieItem)item;

        // load movie data from the given source
        switch (type) {
            // Database source: fills the movie fields from local storage before any row is built.
            case DB:
                DataLoader.loadMovie(movie);
                break;
            // Server source: the title, subtitle and hint from the load params guide the request,
            // and problems are appended to errors instead of being thrown. If type matches neither
            // case, nothing is loaded and the rows reflect the item's current fields.
            case SERVER:
                DataLoader.loadMovieFromServer(movie, params.title, params.subtitle, errors, params.hint);
                break;
        }

        // Added first so the hint, when present, sits at the very top of the list above the
        // settings header.
        addMissingDataHint(rows);
        // Settings come before the personal section, so the country, language, poster and backdrop
        // rows are always near the top.
        addSettingsItems(movie, rows);

        // Personal rows appear only when the item is not only on disc and is loaded. Both checks
        // must pass.
        if (!MovieDatabase.getInstance().isOnlyOnDisc(item.getBaseName())) {
            if (item.isLoaded()) {
                addPersonalDataItems(movie, rows);
            }
        }

        // Public movie information follows the personal section. These helpers skip rows whose
        // data is empty, zero or otherwise unset.
        addGeneralItems(context, movie, rows);
        addInfoItems(movie, rows);
        addDescriptionItems(movie, rows);
        addCastItems(movie, rows);
        addProductionCountryItems(movie, rows);
        addSpokenLanguageItems(movie, rows);
        // Both buttons close the list. The report button is always added, while the missing-data
        // button depends on the movie being known to the database.
        addReportDataButton(movie, rows);
        addMissingDataButton(movie, rows);

        return rows;
    }

    /**
     * Adds a one-off hint row at the top when the movie is known to the database, still has
     * missing fields and the user has not dismissed the hint. Tapping the hint dismisses it for
     * good.
     */
    private void addMissingDataHint(ArrayList<DetailRow> rows) {
        // check for missing data
        ArrayList<DataLoader.MissingField> missingFields = DataLoader.missingMovieFields((MovieItem) item);
        // A complete movie needs no hint, so the list starts directly with settings.
        if (missingFields.size() == 0) {
            // film has no missing fields
            return;
        }
        // Unknown movies get neither this hint nor the add-missing-data button, because
        // addMissingDataButton applies the same isKnown test.
        if (!MovieDatabase.getInstance().isKnown(item.getBaseName())) {
            return;
        }

        // The preference defaults to true, so the hint appears until the user taps it once, and
        // the choice then holds across sessions.
        boolean showHint = AppSettings.getInstance().getPreferences().getBoolean("NEED_TO_SHOW_ADD_MISSING_DATA_HINT", true);
        if (showHint) {
            // add hint
            DetailRow missingDataHint = new DetailRow(RowType.INFO_HINT);
            // The hint has no title and shows only its subtitle text.
            missingDataHint.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    String content = context.getString(R.string.add_missing_data_disclaimer);
                    // The disclaimer string is treated as a format with one placeholder, filled
                    // with the same add-missing-data label that addMissingDataButton puts on its
                    // button, so the text names the button the user should look for.
                    return String.format(content, context.getString(R.string.addmissingdata));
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
            missingDataHint.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // commit writes synchronously, so the preference already reads false when the
                    // refresh below rebuilds the rows and the hint is left out.
                    AppSettings.getInstance().getPreferences().edit().putBoolean("NEED_TO_SHOW_ADD_MISSING_DATA_HINT", false).commit();
                    // Asks the listener for a rebuild, because the row list itself is not changed
                    // here.
                    listener.onRefreshRequested();
                }
            };

            rows.add(missingDataHint);
        }
    }

    /**
     * Loads the backdrop by IMDb id whatever the data source type is. Failures are reported
     * through errors, and the result is returned as is, so it may be whatever loadBackdrop gives
     * when nothing could be loaded.
     */
    @Override
    protected Bitmap createImage(Context context, MediaItem item, MovieDatabase.DataSource type, int width, int height, StringBuffer errors) {
        Bitmap newBitmap = DataLoader.loadBackdrop(item.getImdbId(), width, height, errors, false);
        return newBitmap;
    }

    /**
     * Adds the personal-data header, the watched, collection number and group rows, then either
     * all editable rows or a show-more link, depending on the collapse setting. rows is final
     * because the link's click listener later inserts into this same list object.
     */
    private void addPersonalDataItems(final MovieItem movie, final ArrayList<DetailRow> rows) {
        // The section header has only a subtitle, with an empty title and no icon.
        DetailRow titleRow = new DetailRow(RowType.TITLE);
        titleRow.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                return "";
            }

            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.personal_data);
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
        rows.add(titleRow);

        // Setting type ties the row to a PersonalDataManager change, which itemClickListener
        // passes on to onActionPerformed when the row is tapped.
        DetailRow watchedRow = new DetailRow(RowType.KEY_VALUE);
        watchedRow.type = PersonalDataManager.ChangeType.WATCHED_STATUS;
        watchedRow.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                // Watched is yes as soon as the movie has any watched event, and no otherwise.
                return context.getString(movie.hasWatchedEvents() ? R.string.yes : R.string.no);
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.watched);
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
        watchedRow.clickListener = itemClickListener;
        rows.add(watchedRow);

        DetailRow discNumberRow = new DetailRow(RowType.KEY_VALUE);
        discNumberRow.type = PersonalDataManager.ChangeType.COLLECTION_NUMBER;
        discNumberRow.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                // A collection number of zero or less counts as unset and shows as an empty value
                // instead of "0".
                return item.getCollectionNumber() > 0 ? String.valueOf(item.getCollectionNumber()) : "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_columns);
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
        discNumberRow.clickListener = itemClickListener;
        rows.add(discNumberRow);

        DetailRow groupRow = new DetailRow(RowType.KEY_VALUE);
        groupRow.type = PersonalDataManager.ChangeType.GROUP;
        groupRow.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                // The raw group name is used directly as a string resource name, with no mapping
                // in this class.
                String coverPath = item.getGroupName();
                try {
                    // The group name is used as a string resource name. An unknown name makes
                    // getIdentifier return 0, getString then throws, and the row shows blank.
                    return context.getString(context.getResources().getIdentifier(coverPath, "string", context.getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_group);
            }
            @Override
            public int getNumber(Context context, MediaItem item) {
                String coverPath = item.getGroupName();
                // An empty group name yields -1 instead of calling GroupIcons, so the row can tell
                // no group apart from a group icon resource.
                return TextUtils.isEmpty(coverPath) ? -1 : GroupIcons.getGroupIcon(coverPath);
            }

            @Override
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                return null;
            }
        };
        groupRow.clickListener = itemClickListener;
        rows.add(groupRow);

        // When extrasAdded is already true on this instance, neither the editable rows nor the
        // link are added again.
        if (!extrasAdded) {
            // If personal details are not collapsed, the editable rows are added immediately.
            // Otherwise only a show-more link row is added, and its click inserts them.
            if (!AppSettings.getInstance().isPersonalDetailsCollapsed()) {
                extrasAdded = true;
                // A null link makes addEditableItems append at the end of rows with no animation
                // and no redraw request.
                addEditableItems(rows, null);
            } else {
                DetailRow showMoreRow = new DetailRow(RowType.LINK);
                showMoreRow.dataSource = new DetailRow.RowDataSource() {
                    @Override
                    public String getTitle(Context context, MediaItem item) {
                        return "";
                    }
                    @Override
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
                // The fixed key gives the link row a stable identity among rows that otherwise
                // carry no key.
                showMoreRow.key = "show_more_link";
                showMoreRow.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped view's tag must be the link row object itself, because
                        // addEditableItems finds the insertion point with rows.indexOf on that
                        // object.
                        DetailRow row = (DetailRow)view.getTag();
                        addEditableItems(rows, row);
                    }
                };
                rows.add(showMoreRow);
            }
        }
    }

    /**
     * Builds the editable personal rows in a fixed order, which is lent, purchased, estimated
     * value, condition, location, type, rating, categories, title, sort title, tags, invisible to
     * friends and exclude from online collection. Each row gets itemClickListener and a change
     * type. With a link, the rows are inserted right after it and animated; without one, they are
     * appended.
     */
    private void addEditableItems(ArrayList<DetailRow> rows, DetailRow link) {
        int index = 0;
        if (link != null) {
            // If the link is not in rows, indexOf returns -1, the index becomes 0, and the new
            // rows go in at the front of the list.
            index = rows.indexOf(link);
            index ++;
            // The link row is marked to collapse and be removed, while the rows inserted after it
            // expand in, so the link is swapped for the content it was hiding.
            link.animation = RowAnimation.ANIMATE_COLLAPSE_AND_REMOVE;
        }

        DetailRow lent = new DetailRow(RowType.KEY_VALUE);
        lent.type = PersonalDataManager.ChangeType.LENT;
        lent.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                if (TextUtils.isEmpty(movie.getLentTo())) {
                    return "";
                }
                // Empty borrower text gives an empty value. Otherwise the lent_to_due format
                // receives the borrower first and the formatted due date second.
                return String.format(context.getString(R.string.lent_to_due), movie.getLentTo(), AppUtils.formatDate(movie.getLentDue()));
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.lent);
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
        lent.clickListener = itemClickListener;
        // Each row is inserted at index and index then advances by one, so the rows keep their
        // order. With the link at position 4, lent goes to 5, purchased to 6, and so on.
        if (link != null) {
            lent.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, lent);
            index ++;
        } else {
            rows.add(lent);
        }

        DetailRow purchased = new DetailRow(RowType.KEY_VALUE);
        purchased.type = PersonalDataManager.ChangeType.PURCHASED;
        purchased.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                StringBuilder stringBuilder = new StringBuilder();

                // Zero and -1 both mean no price, and a purchase date of 0 means no date. Either
                // part is left out on its own.
                double price = movie.getPurchasePrice();
                long purchaseDateMillis = movie.getPurchaseDate();
                if (purchaseDateMillis != 0)
                    stringBuilder.append(AppUtils.formatDate(purchaseDateMillis));
                // The "for" joiner is only added when a date is already in the builder, so a price
                // alone starts the text directly.
                if (price != 0 && price != -1) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(" ");
                        stringBuilder.append(context.getString(R.string.for_));
                        stringBuilder.append(" ");
                    }
                    // Locale.ENGLISH fixes the decimal separator to a dot and two decimals
                    // whatever the device locale is. A date, a price of 12.5, currency EUR and
                    // place Shop give "<date> <for> 12.50 EUR <in> Shop".
                    stringBuilder.append(String.format(Locale.ENGLISH, "%.2f", price));
                    stringBuilder.append(" ");
                    // The purchase currency follows the amount.
                    stringBuilder.append(movie.getPurchaseCurrency());
                }
                // The place is added after a space whenever anything precedes it, and the "in"
                // word is always put before it.
                String location = movie.getPurchasePlace();
                if (!TextUtils.isEmpty(location)) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(" ");
                    }
                    stringBuilder.append(context.getString(R.string.in));
                    stringBuilder.append(" ");
                    stringBuilder.append(location);
                }
                String purchaseDate = stringBuilder.toString();
                if (!TextUtils.isEmpty(purchaseDate)) {
                    return purchaseDate;
                }
                return "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.purchased);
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
        purchased.clickListener = itemClickListener;
        if (link != null) {
            purchased.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, purchased);
            index ++;
        } else {
            rows.add(purchased);
        }

        DetailRow estValue = new DetailRow(RowType.KEY_VALUE);
        estValue.type = PersonalDataManager.ChangeType.EST_VALUE;
        estValue.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                StringBuilder stringBuilder = new StringBuilder();

                // Built the same way as the purchase text, but joined with the "is" string. A
                // value of 0 or -1 drops the amount, and a date of 0 drops the date.
                long estValueDateMillis = movie.getValueDate();
                if (estValueDateMillis != 0)
                    stringBuilder.append(AppUtils.formatDate(estValueDateMillis));
                double value = movie.getValuePrice();
                if (value != 0 && value != -1) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(" ");
                        stringBuilder.append(context.getString(R.string.is));
                        stringBuilder.append(" ");
                    }
                    // Two decimals in the English locale again, so a value of 7 shows as "7.00"
                    // followed by the value currency.
                    stringBuilder.append(String.format(Locale.ENGLISH, "%.2f", value));
                    stringBuilder.append(" ");
                    stringBuilder.append(movie.getValueCurrency());
                }
                String description = stringBuilder.toString();
                if (!TextUtils.isEmpty(description))
                    return description;
                return "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.est_value);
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
        estValue.clickListener = itemClickListener;
        if (link != null) {
            estValue.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, estValue);
            index ++;
        } else {
            rows.add(estValue);
        }

        DetailRow condition = new DetailRow(RowType.KEY_VALUE);
        condition.type = PersonalDataManager.ChangeType.CONDITION;
        condition.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                // Condition, like location, type, title, sort title, tags and notes below, shows
                // its stored text directly, or an empty string when the text is empty.
                String casting = movie.getCondition();
                if (!TextUtils.isEmpty(casting)) {
                    return casting;
                }
                return "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.condition);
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
        condition.clickListener = itemClickListener;
        if (link != null) {
            condition.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, condition);
            index ++;
        } else {
            rows.add(condition);
        }

        DetailRow location = new DetailRow(RowType.KEY_VALUE);
        location.type = PersonalDataManager.ChangeType.LOCATION;
        location.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                String country = movie.getLocation();
                if (!TextUtils.isEmpty(country)) {
                    return country;
                }
                return "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.location);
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
        location.clickListener = itemClickListener;
        if (link != null) {
            location.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, location);
            index ++;
        } else {
            rows.add(location);
        }

        DetailRow itemType = new DetailRow(RowType.KEY_VALUE);
        itemType.type = PersonalDataManager.ChangeType.TYPE;
        itemType.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                // Reads the public type field of the movie, which is text here. It is not
                // getType(), which the poster and backdrop listeners compare against a DataSource
                // value.
                String originalTitle = movie.type;
                if (!TextUtils.isEmpty(originalTitle)) {
                    return originalTitle;
                }
                return "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.type);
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
        itemType.clickListener = itemClickListener;
        if (link != null) {
            itemType.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, itemType);
            index ++;
        } else {
            rows.add(itemType);
        }

        // A RATING row. After the change is applied, executeAction calls onItemRated for this
        // change type.
        DetailRow myRating = new DetailRow(RowType.RATING);
        myRating.type = PersonalDataManager.ChangeType.RATING;
        myRating.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                // The stored value is halved for display, so 7 shows as "3.5" and 8 as "4.0". Zero
                // or less means unrated and shows empty.
                return movie.getRatingValue() > 0 ? String.valueOf(movie.getRatingValue() / 2.f) : "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.rating);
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
        myRating.clickListener = itemClickListener;
        if (link != null) {
            myRating.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, myRating);
            index ++;
        } else {
            rows.add(myRating);
        }

        DetailRow categoriesRow = new DetailRow(RowType.KEY_VALUE);
        categoriesRow.type = PersonalDataManager.ChangeType.CATEGORIES;
        categoriesRow.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                // Each category is followed by ", " and the last two characters are cut off, so
                // ["Drama", "Action"] gives "Drama, Action". An empty list stays "" and skips the
                // substring.
                ArrayList<String> genres = movie.getCategories();
                String results = "";
                Iterator<String> iterator = genres.iterator();
                while (iterator.hasNext()) {
                    String genre = iterator.next();
                    results += genre + ", ";
                }
                if (!TextUtils.isEmpty(results)) {
                    return results.substring(0, results.length() - 2); // remove last comma
                }
                return results;
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.categories);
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
        categoriesRow.clickListener = itemClickListener;
        if (link != null) {
            categoriesRow.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, categoriesRow);
            index ++;
        } else {
            rows.add(categoriesRow);
        }

        DetailRow originalTitle = new DetailRow(RowType.KEY_VALUE);
        // Shows and edits the personal title (ChangeType.TITLE), which is separate from the
        // original title row in the general section.
        originalTitle.type = PersonalDataManager.ChangeType.TITLE;
        originalTitle.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                String originalTitle = movie.getPersonalTitle();
                if (!TextUtils.isEmpty(originalTitle)) {
                    return originalTitle;
                }
                return "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.title);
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
        originalTitle.clickListener = itemClickListener;
        if (link != null) {
            originalTitle.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, originalTitle);
            index ++;
        } else {
            rows.add(originalTitle);
        }

        DetailRow sortTitle = new DetailRow(RowType.KEY_VALUE);
        sortTitle.type = PersonalDataManager.ChangeType.SORT_TITLE;
        sortTitle.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                String title = movie.getPersonalSortTitle();
                if (!TextUtils.isEmpty(title)) {
                    return title;
                }
                return "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.sort_title);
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
        sortTitle.clickListener = itemClickListener;
        if (link != null) {
            sortTitle.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, sortTitle);
            index ++;
        } else {
            rows.add(sortTitle);
        }

        DetailRow originalLanguage = new DetailRow(RowType.KEY_VALUE);
        // Despite the variable name, this row shows and edits the movie's tags through
        // ChangeType.TAGS.
        originalLanguage.type = PersonalDataManager.ChangeType.TAGS;
        originalLanguage.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                String overwiev = movie.getTags();
                if (!TextUtils.isEmpty(overwiev)) {
                    return overwiev;
                }
                return "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.tags);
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
        originalLanguage.clickListener = itemClickListener;
        if (link != null) {
            originalLanguage.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, originalLanguage);
            index ++;
        } else {
            rows.add(originalLanguage);
        }

        DetailRow notes = new DetailRow(RowType.KEY_VALUE);
        notes.type = PersonalDataManager.ChangeType.NOTES;
        notes.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                String notes = movie.getNotes();
                if (!TextUtils.isEmpty(notes)) {
                    return notes;
                }
                return "";
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.notes);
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
        notes.clickListener = itemClickListener;
        if (link != null) {
            notes.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, notes);
            index ++;
        } else {
            rows.add(notes);
        }

        DetailRow invisibleToFriends = new DetailRow(RowType.KEY_VALUE);
        invisibleToFriends.type = PersonalDataManager.ChangeType.INVISIBLE_TO_FRIENDS;
        invisibleToFriends.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                // The flag is shown with the enabled or disabled strings rather than yes or no.
                return context.getString(movie.isInvisibleToFriends() ? R.string.enabled : R.string.disabled);
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_invisible_to_friends);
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
        invisibleToFriends.clickListener = itemClickListener;
        if (link != null) {
            invisibleToFriends.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            rows.add(index, invisibleToFriends);
            index ++;
        } else {
            rows.add(invisibleToFriends);
        }

        DetailRow excludeOnline = new DetailRow(RowType.KEY_VALUE);
        excludeOnline.type = PersonalDataManager.ChangeType.EXCLUDE_ONLINE_COLLECTION;
        excludeOnline.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem)item;
                return context.getString(movie.isExcludedFromOnline() ? R.string.enabled : R.string.disabled);
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_exclude_online_collection);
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
        excludeOnline.clickListener = itemClickListener;
        if (link != null) {
            excludeOnline.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            // The last inserted row leaves index as it is, because nothing else is inserted after
            // it.
            rows.add(index, excludeOnline);
        } else {
            rows.add(excludeOnline);
        }

        // Set after all rows are in place, so later calls to addPersonalDataItems on this instance
        // add neither these rows nor the show-more link.
        extrasAdded = true;

        // Only the link path asks for a redraw, because the rows were inserted into a list that is
        // already shown. On the direct path, createRows is still building the list.
        if (link != null) {
            listener.onContentReady();
        }
    }

    /**
     * Shared by every editable personal row. It reads the tapped row from the view tag and marks
     * it clickable before notifying the listener, and executeAction clears that flag again once
     * the change has been applied.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DetailRow row = (DetailRow)view.getTag();
            row.clickable = true;
            // The content-ready call comes first so the row's new state is drawn before the
            // listener starts the action for this row's change type.
            listener.onContentReady();
            // row.type says which personal field to edit, and the inherited item field, not the
            // row's own item, is passed along.
            listener.onActionPerformed(row.type, item);
        }
    };

    /**
     * Adds the details header and then only the general facts that have data, ending with one row
     * per director. The checks run against the values loaded at build time.
     */
    private void addGeneralItems(Context context, final MovieItem movie, final ArrayList<DetailRow> ret) {
        DetailRow titleRow = new DetailRow(RowType.TITLE);
        titleRow.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                return "";
            }

            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details);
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
        ret.add(titleRow);

        // Rows with no value are never added, so the section shrinks to just its header for a
        // movie with no details.
        if (!TextUtils.isEmpty(movie.getOriginalTitle())) {
            DetailRow originalTitle = new DetailRow(RowType.KEY_VALUE);
            originalTitle.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return ((MovieItem)item).getOriginalTitle();
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_original_title);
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
            ret.add(originalTitle);
        }
        if (!TextUtils.isEmpty(movie.getStatus())) {
            DetailRow status = new DetailRow(RowType.KEY_VALUE);
            status.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem)item;
                    // A status that matches a known production status is shown by its localized
                    // name. Any unmatched label is shown as stored.
                    MovieDatabase.ProductionStatus status = MovieDatabase.ProductionStatus.fromLabel(movie.getStatus());
                    return status == MovieDatabase.ProductionStatus.UNDEFINED ? movie.getStatus()
                            : context.getResources().getString(status.getNameResId());
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.status);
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
            ret.add(status);
        }
        // Genres are translated once here to test for an empty result and again on each getTitle
        // call, so the row only exists when the translation yields text.
        if (!TextUtils.isEmpty(MovieDatabase.getInstance().translateGenres(context, movie.getGenres()))) {
            DetailRow genres = new DetailRow(RowType.KEY_VALUE);
            genres.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem)item;
                    return MovieDatabase.getInstance().translateGenres(context, movie.getGenres());
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_genres);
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
            ret.add(genres);
        }
        // Only a positive runtime gets a row, so zero or unset never shows as "0:00".
        if (movie.getRuntime() > 0) {
            DetailRow duration = new DetailRow(RowType.KEY_VALUE);
            duration.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem)item;
                    // The remainder by 60 is zero-padded to two digits and the quotient goes
                    // before the colon, so 125 shows as "2:05" and 60 shows as "1:00".
                    long seconds = movie.getRuntime() % 60;
                    String secondsString = String.valueOf(seconds);
                    if (seconds >= 0 && seconds <= 9) {
                        secondsString = "0" + secondsString;
                    }
                    return (movie.getRuntime() / 60) + ":" + secondsString;
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_running_time);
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
            ret.add(duration);
        }

        // The check uses the list at build time, while getTitle fetches it from the item again
        // when the row is drawn.
        ArrayList<String> directors = movie.getProductionCompanies();
        if (directors != null && directors.size() > 0) {
            DetailRow productionCompanies = new DetailRow(RowType.KEY_VALUE);
            productionCompanies.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem)item;
                    // List.toString gives "[A, B]", and the regex then strips every square
                    // bracket, giving "A, B", including any bracket inside a company name.
                    return movie.getProductionCompanies().toString().replaceAll("[\\[\\]]", "");
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_production_companies);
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
            ret.add(productionCompanies);
        }
        // Budget and revenue rows only appear for positive values.
        if (movie.getBudget() > 0) {
            DetailRow budget = new DetailRow(RowType.KEY_VALUE);
            budget.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem)item;
                    // The amount is grouped by the default locale behind a fixed dollar sign, so
                    // 1500000 shows as "$1,500,000" in an English locale and "$1.500.000" in a
                    // German one.
                    return "$" + ((DecimalFormat) NumberFormat.getInstance(Locale.getDefault())).format(movie.getBudget());
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_budget);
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
            ret.add(budget);
        }
        if (movie.getRevenue() > 0) {
            DetailRow revenue = new DetailRow(RowType.KEY_VALUE);
            revenue.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem)item;
                    return "$" + ((DecimalFormat) NumberFormat.getInstance(Locale.getDefault())).format(movie.getRevenue());
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_revenue);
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
            ret.add(revenue);
        }
        if (!TextUtils.isEmpty(movie.getTagline())) {
            DetailRow tagline = new DetailRow(RowType.KEY_VALUE);
            tagline.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return ((MovieItem)item).getTagline();
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_tagline);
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
            // The value source returns a theme color: text_2Color when the movie's hasLanguage
            // check passes for the tagline, and the normal details text color otherwise. The
            // description uses the same choice.
            tagline.valueSource = new DetailRow.IntValueSource() {
                @Override
                public int getIntValue(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem)item;
                    return ThemeAttributes.getThemeColor(context, movie.hasLanguage(movie.getTagline()) ? R.attr.text_2Color : R.attr.detailspage_textColor);
                }
            };
            ret.add(tagline);
        }
        if (!TextUtils.isEmpty(movie.getImdbId())) {
            // The id is captured now, so the link opens the IMDb title page for the id the movie
            // had when the rows were built.
            final String imdbId = movie.getImdbId();
            DetailRow homepage = new DetailRow(RowType.KEY_VALUE);
            homepage.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_IMDB);
                }
                @Override
                public int getNumber(Context context, MediaItem item) {
                    // For this row the number is a drawable id, the IMDb logo, shown instead of a
                    // text value, which is why the title is empty.
                    return R.drawable.imdb;
                }

                @Override
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                    return null;
                }
            };
            homepage.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onOpenUri(Uri.parse("https://www.imdb.com/title/" + imdbId));
                    }
                }
            };
            ret.add(homepage);
        }

        // One row per director, each with the director label as its value.
        for (final SortOption director: movie.getDirectors()) {
            DetailRow directorRow = new DetailRow(RowType.KEY_VALUE);
            directorRow.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return director.getLabel();
                }
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_director);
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
            // Person rows are only tappable when the load params enable it. Otherwise the row has
            // no click listener at all.
            if (params.enabled) {
                directorRow.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPersonSelected(director.getLabel());
                        }
                    }
                };
            }
            ret.add(directorRow);
        }
    }

    /**
     * Adds a cast header and one two-line row per actor, but only when the actor list is non-null
     * and non-empty.
     */
    private void addCastItems(final MovieItem item, final ArrayList<DetailRow> ret) {
        // add actors
        ArrayList<SortOption> actors = item.getActors();
        if (actors != null && actors.size() > 0) {
            DetailRow castTitle = new DetailRow(RowType.TITLE);
            castTitle.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_cast);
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
            ret.add(castTitle);

            for (final SortOption actor: actors) {
                DetailRow actorRow = new DetailRow(RowType.DETAILED_TEXT);
                actorRow.dataSource = new DetailRow.RowDataSource() {
                    @Override
                    public String getTitle(Context context, MediaItem item) {
                        // The actor's sort key is shown after the localized "as" word, and the
                        // actor's label is the subtitle and the name used for person selection.
                        return context.getString(R.string.as) + " " + actor.getSortKey();
                    }
                    @Override
                    public String getSubtitle(Context context, MediaItem item) {
                        return actor.getLabel();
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
                // As with directors, a tap only opens the person when params.enabled is set.
                if (params.enabled) {
                    actorRow.clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onPersonSelected(actor.getLabel());
                            }
                        }
                    };
                }
                ret.add(actorRow);
            }
        }
    }

    /**
     * Builds the production-country section from the movie's getWriters() list. Each entry is
     * treated as a country name and resolved through Country.fromName for both the label and the
     * flag.
     */
    private void addProductionCountryItems(final MovieItem item, final ArrayList<DetailRow> ret) {
        if (item.getWriters() != null && item.getWriters().size() > 0) {
            DetailRow productionTitle = new DetailRow(RowType.TITLE);
            productionTitle.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_production_countries);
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
            ret.add(productionTitle);

            for (final String countryCode: item.getWriters()) {
                DetailRow productionCountry = new DetailRow(RowType.DETAILED_TEXT);
                productionCountry.dataSource = new DetailRow.RowDataSource() {
                    @Override
                    public String getTitle(Context context, MediaItem item) {
                        return context.getString(R.string.details_production_countries);
                    }
                    @Override
                    public String getSubtitle(Context context, MediaItem item) {
                        // The country name resource comes from the enum that fromName returns, and
                        // getNumber resolves the same entry again for the flag icon.
                        return context.getString(MovieDatabase.Country.fromName(countryCode).nameResId);
                    }
                    @Override
                    public int getNumber(Context context, MediaItem item) {
                        MovieDatabase.Country country = MovieDatabase.Country.fromName(countryCode);
                        return country.flagResId;
                    }

                    @Override
                    public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                        return null;
                    }
                };
                ret.add(productionCountry);
            }
        }
    }

    /**
     * Builds the spoken-language section from the movie's getCast() list. Each entry is treated as
     * a language name for the display text and for the flag lookup.
     */
    private void addSpokenLanguageItems(final MovieItem item, final ArrayList<DetailRow> ret) {
        if (item.getCast() != null && item.getCast().size() > 0) {
            DetailRow languageTitle = new DetailRow(RowType.TITLE);
            languageTitle.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_spoken_languages);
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
            ret.add(languageTitle);

            for (final String language: item.getCast()) {
                DetailRow languageRow = new DetailRow(RowType.DETAILED_TEXT);
                languageRow.dataSource = new DetailRow.RowDataSource() {
                    @Override
                    public String getTitle(Context context, MediaItem item) {
                        return context.getString(R.string.details_spoken_languages);
                    }
                    @Override
                    public String getSubtitle(Context context, MediaItem item) {
                        return MovieDatabase.Language.getDisplayName(context, MovieDatabase.Language.fromName(language));
                    }
                    @Override
                    public int getNumber(Context context, MediaItem item) {
                        // The lower-cased language string is looked up as a drawable name.
                        // getIdentifier returns 0 when there is no such drawable, and the row then
                        // falls back to the generic other icon.
                        int flagResId = context.getResources().getIdentifier(language.toLowerCase(), "drawable", context.getPackageName());
                        return flagResId == 0 ? R.drawable.other : flagResId;
                    }

                    @Override
                    public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                        return null;
                    }
                };
                ret.add(languageRow);
            }
        }
    }

    /**
     * Always added. Tapping it hands the captured movie to onItemChanged.
     */
    private void addReportDataButton(final MovieItem movie, ArrayList<DetailRow> rows) {
        DetailRow reportRow = new DetailRow(RowType.BUTTON);
        reportRow.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.report_incorrect_data);
            }

            @Override
            public int getNumber(Context context, MediaItem item) {
                return 0;
            }

            @Override
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                return null;
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                return "";
            }
        };
        reportRow.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemChanged(movie);
            }
        };
        rows.add(reportRow);
    }

    /**
     * Adds a header that names the selected release country, then the release date, parental
     * rating and website rows when each has usable data.
     */
    private void addInfoItems(MovieItem movie, ArrayList<DetailRow> rows) {
        DetailRow titleRow = new DetailRow(RowType.TITLE);
        titleRow.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                return "";
            }

            @Override
            public String getSubtitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem) item;
                // The header reads "<details> (<country name>)", with the country resolved from
                // the item's selected country each time the header is drawn.
                MovieDatabase.Country country = MovieDatabase.Country.fromName(movie.getSelectedCountry());
                return context.getString(R.string.details) + " (" + context.getString(country.nameResId) + ")";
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
        rows.add(titleRow);

        // -1 marks a missing release date and skips the row without formatting it.
        if (movie.getReleaseDate() != -1) {
            // Formats with the device's default locale and time zone only to test the year text,
            // while the shown value comes from AppUtils.formatDate.
            String initialDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(movie.getReleaseDate()));
            if (!initialDate.contains("1753")) {  // check for unset date
                DetailRow movieRelease = new DetailRow(RowType.KEY_VALUE);
                movieRelease.dataSource = new DetailRow.RowDataSource() {
                    @Override
                    public String getTitle(Context context, MediaItem item) {
                        return AppUtils.formatDate(((MovieItem) item).getReleaseDate());
                    }

                    @Override
                    public String getSubtitle(Context context, MediaItem item) {
                        return context.getString(R.string.details_release_date);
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
                rows.add(movieRelease);
            }
        }

        // Any rating from 0 upward is shown, and -1 or lower is treated as unset.
        if (movie.getParentalRating() > -1) {
            DetailRow parentRating = new DetailRow(RowType.KEY_VALUE);
            parentRating.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem)item;
                    // The resource name joins the selected country and the rating number, as in
                    // "parent_rating_C3" for country C and rating 3. If no such string exists, the
                    // same rating is looked up under the UnitedStates name.
                    int parentRatingResId = context.getResources().getIdentifier("parent_rating_" + movie.getSelectedCountry() + movie.getParentalRating(),
                            "string", context.getPackageName());
                    if (parentRatingResId == 0) {
                        parentRatingResId = context.getResources().getIdentifier("parent_rating_UnitedStates" + movie.getParentalRating(),
                                "string", context.getPackageName());
                    }
                    StringBuilder resultString = new StringBuilder();
                    resultString.append(context.getResources().getString(parentRatingResId));
                    // An optional description text is appended in parentheses after the rating
                    // label.
                    if (!TextUtils.isEmpty(movie.getParentalDescription())) {
                        resultString.append(" (" + movie.getParentalDescription() + ")");
                    }
                    return resultString.toString();
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.parental_rating);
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
            rows.add(parentRating);
        }

        // The row needs a non-empty site that URLUtil accepts as a valid URL, so malformed text
        // never becomes a tappable link.
        if (!TextUtils.isEmpty(movie.getWebsite()) && URLUtil.isValidUrl(movie.getWebsite())) {
            final String website = movie.getWebsite();
            DetailRow movieWebsite = new DetailRow(RowType.KEY_VALUE);
            movieWebsite.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return ((MovieItem)item).getWebsite();
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_website);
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
            // The click opens the URL captured at build time, while the shown title reads the
            // item's website again when drawn.
            movieWebsite.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onOpenUri(Uri.parse(website));
                }
            };
            rows.add(movieWebsite);
        }
    }

    /**
     * Adds a header and one full-text row, only when the movie has a description.
     */
    private void addDescriptionItems(MovieItem movie, ArrayList<DetailRow> rows) {
        if (!TextUtils.isEmpty(movie.getDescription())) {
            DetailRow descriptionTitle = new DetailRow(RowType.TITLE);
            descriptionTitle.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_description);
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
            rows.add(descriptionTitle);

            DetailRow description = new DetailRow(RowType.TEXT);
            description.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return ((MovieItem)item).getDescription();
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
            // The description is colored like the tagline, based on the movie's hasLanguage check
            // for the description text.
            description.valueSource = new DetailRow.IntValueSource() {
                @Override
                public int getIntValue(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem)item;
                    return ThemeAttributes.getThemeColor(context, movie.hasLanguage(movie.getDescription()) ? R.attr.text_2Color : R.attr.detailspage_textColor);
                }
            };
            // Each tap flips the row's highlighted flag and asks for a redraw, so the display
            // toggles between two states.
            description.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailRow row = (DetailRow)view.getTag();
                    row.highlighted = !row.highlighted;
                    listener.onContentReady();
                }
            };
            rows.add(description);
        }
    }

    /**
     * Adds the settings header, release country, language, select-poster and select-backdrop rows.
     * The release country and language rows hand this adapter and the movie to their own click
     * listener classes.
     */
    private void addSettingsItems(final MovieItem movie, ArrayList<DetailRow> rows) {
        DetailRow settingsTitle = new DetailRow(RowType.TITLE);
        settingsTitle.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                return "";
            }

            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.settings);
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
        rows.add(settingsTitle);

        // With no selected country, the row shows a dash under the short release-country label and
        // gets no click listener, so it cannot be changed from here.
        if (TextUtils.isEmpty(movie.getSelectedCountry())) {
            DetailRow releaseCountry = new DetailRow(RowType.KEY_VALUE);
            releaseCountry.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "-";
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.release_country_short);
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
            rows.add(releaseCountry);
        } else {
            // With a selected country, the row shows the country name and flag and opens the
            // country choice through CountryClickListener.
            DetailRow releaseCountry = new DetailRow(RowType.KEY_VALUE);
            releaseCountry.dataSource = new DetailRow.RowDataSource() {
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem) item;
                    MovieDatabase.Country country = MovieDatabase.Country.fromName(movie.getSelectedCountry());
                    return context.getString(country.nameResId);
                }

                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_country);
                }

                @Override
                public int getNumber(Context context, MediaItem item) {
                    MovieItem movie = (MovieItem) item;
                    MovieDatabase.Country country = MovieDatabase.Country.fromName(movie.getSelectedCountry());
                    return country.flagResId;
                }

                @Override
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                    return null;
                }
            };
            releaseCountry.clickListener = new CountryClickListener(this, movie);
            rows.add(releaseCountry);
        }

        DetailRow language = new DetailRow(RowType.KEY_VALUE);
        language.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                MovieItem movie = (MovieItem) item;
                // An empty language name falls back to the app's default language. Otherwise the
                // stored name is resolved as a language code.
                return MovieDatabase.Language.getDisplayName(context,
                        TextUtils.isEmpty(movie.getLanguageName()) ? AppSettings.defaultLanguage : MovieDatabase.Language.fromCode(movie.getLanguageName()));
            }

            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.language);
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
        // The language row always gets its click listener, even when the default language is
        // shown.
        language.clickListener = new LanguageClickListener(this, movie);
        rows.add(language);

        // The action text is in the title and the subtitle is empty, which is the opposite of most
        // rows here.
        DetailRow selectPoster = new DetailRow(RowType.KEY_VALUE);
        selectPoster.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                return context.getString(R.string.select_poster);
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return "";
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
        selectPoster.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Contributing is only offered for movies whose type is the database source, and
                // server-loaded items get the flag as false.
                boolean allowContribute = movie.getType() == MovieDatabase.DataSource.DB;

                Bundle args = new Bundle();
                args.putString("MOVIE_ITEM_ID", movie.getBaseName());
                args.putString("MOVIE_ITEM_COUNTRY_INNER_NAME", movie.getCountryName());
                args.putString("MOVIE_ITEM_LANGUAGE_INNER_NAME", movie.getLanguageName());
                // The same language name is stored under both the inner-name and the code keys for
                // the poster screen.
                args.putString("MOVIE_ITEM_LANGUAGE_CODE", movie.getLanguageName());
                args.putBoolean("ALLOW_CONTRIBUTE_BUTTON", allowContribute);
                listener.onOpenScreen(Screens.ScreenType.SELECT_POSTER, args);
            }
        };
        rows.add(selectPoster);

        DetailRow selectBackdrop = new DetailRow(RowType.KEY_VALUE);
        selectBackdrop.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getTitle(Context context, MediaItem item) {
                return context.getString(R.string.select_backdrop);
            }
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return "";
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
        // Opens the backdrop chooser with the same id, country and contribute arguments as the
        // poster row, but without the language code key.
        selectBackdrop.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean allowContribute = movie.getType() == MovieDatabase.DataSource.DB;

                Bundle args = new Bundle();
                args.putString("MOVIE_ITEM_ID", movie.getBaseName());
                args.putString("MOVIE_ITEM_COUNTRY_INNER_NAME", movie.getCountryName());
                args.putString("MOVIE_ITEM_LANGUAGE_INNER_NAME", movie.getLanguageName());
                args.putBoolean("ALLOW_CONTRIBUTE_BUTTON", allowContribute);
                listener.onOpenScreen(Screens.ScreenType.SELECT_BACKDROP, args);
            }
        };
        rows.add(selectBackdrop);
    }

    /**
     * Adds the add-missing-data button at the end of the list, only for movies the database knows,
     * which is the same condition that addMissingDataHint checks.
     */
    private void addMissingDataButton(final MovieItem movie, ArrayList<DetailRow> rows) {
        // The check reads the inherited item field, while the click below passes the captured
        // movie parameter.
        if (!MovieDatabase.getInstance().isKnown(item.getBaseName())) {
            return;
        }
        DetailRow row = new DetailRow(RowType.BUTTON);
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.addmissingdata);
            }

            @Override
            public int getNumber(Context context, MediaItem item) {
                return 0;
            }

            @Override
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                return null;
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                return "";
            }
        };
        row.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap only hands the movie to onItemUpdated, and this class does not change
                // the row list for it.
                listener.onItemUpdated(movie);
            }
        };
        rows.add(row);
    }
}
