/*
 * Turns one DiscItem into the ordered DetailRow list for its details screen. createRows first
 * loads the item in place from the database or the server. It then adds the sections in a fixed
 * order: missing-data hint, connected items, personal data for collection items, details,
 * description, extra features, cast, audio tracks, subtitles, then buttons. Each row gets its
 * text, icon and icon list from its RowDataSource, which reads the item passed to it rather than
 * values fixed at build time, except for finals such as imdbId, director, actor and track. Clicks
 * go back through the inherited listener. personalSectionAdded links addPersonalData and
 * addOwnershipDetails, so the ownership rows are added only once.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.movies.model.MediaProperties;
import app.movies.model.DiscItem;
import app.movies.model.MediaItem;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Builds the row list for a disc's details screen, adds the personal data section and handles
 * edits to personal data rows.
 */
public class DiscDetailsAdapter extends ItemDetailsLoader {

    /**
     * Set once the ownership rows have been put in the list, so a rebuild of the personal section
     * does not add the "show more" link again.
     */
    private boolean personalSectionAdded = false;

    /**
     * The item, listener and params fields used below are inherited from ItemDetailsLoader and set
     * by this call.
     */
    public DiscDetailsAdapter(Context context, DiscItem item, DetailsListener listener, LoadParams loadParams) {
        super(context, item, listener, loadParams);
    }


    /**
     * Adds a header and one text row only when there is extra-features text. Otherwise it adds
     * nothing.
     */
    private void addExtraFeatures(DiscItem item, ArrayList<DetailRow> list) {
        if (!TextUtils.isEmpty(item.getExtraFeatures())) {
            DetailRow row = new DetailRow(RowType.TITLE);
            // A TITLE row shows its heading through getSubtitle, so getTitle returns an empty
            // string.
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_extra_features);
                }
                @Override
                public int getNumber(Context context, MediaItem item) {
                    // 0 means no icon, the same value the country row returns when it has no flag.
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
            list.add(row);

            // The TEXT row re-reads the full text from the item each time it is drawn.
            row = new DetailRow(RowType.TEXT);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    // Casts to DiscItem, so the row works only with disc items.
                    return ((DiscItem)item).getExtraFeatures();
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
            row.clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Clicking a text row toggles its highlight and redraws the list.
                    DetailRow row = (DetailRow)v.getTag();
                    row.highlighted = !row.highlighted;
                    // The row object is changed in place, and this call is what makes the new
                    // highlight show.
                    listener.onContentReady();
                }
            };

            list.add(row);
        }
    }

    /**
     * Same layout as addExtraFeatures, reading getDescription instead.
     */
    private void addDescription(DiscItem item, ArrayList<DetailRow> list) {
        if (!TextUtils.isEmpty(item.getDescription())) {
            DetailRow row = new DetailRow(RowType.TITLE);
            row.dataSource = new DetailRow.RowDataSource(){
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
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }
            };
            list.add(row);

            row = new DetailRow(RowType.TEXT);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return ((DiscItem)item).getDescription();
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
            row.clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Clicking a text row toggles its highlight and redraws the list.
                    DetailRow row = (DetailRow)v.getTag();
                    row.highlighted = !row.highlighted;
                    listener.onContentReady();
                }
            };

            list.add(row);
        }
    }

    /**
     * The header, the country row and the parental-rating row are always added. Every other row
     * needs a non-empty value. One row per director closes the section.
     */
    private void addDetails(final Context context, final DiscItem item, ArrayList<DetailRow> list) {
        DetailRow row = new DetailRow(RowType.TITLE);
        row.dataSource = new DetailRow.RowDataSource(){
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
            @Override
            public String getTitle(Context context, MediaItem item) {
                return "";
            }
        };
        list.add(row);

        if (!TextUtils.isEmpty(item.getBarcode())) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_original_title);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return ((DiscItem)item).getBarcode();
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
            list.add(row);
        }

        // Added with no check on the country name, so every disc gets this row.
        row = new DetailRow(RowType.KEY_VALUE);
        row.dataSource = new DetailRow.RowDataSource(){
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_country);
            }
            @Override
            public String getTitle(Context context, MediaItem item) {
                // Unlike the flag lookup below, this call has no exception handling.
                return context.getString(MovieDatabase.Country.fromName(((DiscItem) item).getCountryName()).nameResId);
            }
            @Override
            public int getNumber(Context context, MediaItem item) {
                // If the country cannot be resolved, no flag is shown (0) and the stack trace is
                // printed.
                try {
                    return MovieDatabase.Country.fromName(((DiscItem)item).getCountryName()).flagResId;

                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
            @Override
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                return null;
            }
        };
        list.add(row);

        if (!TextUtils.isEmpty(item.getEdition())) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.edition);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return ((DiscItem) item).getEdition();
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
            list.add(row);
        }

        // Added only for a non-empty media type. How it is shown is decided when the row is drawn.
        if (!TextUtils.isEmpty(item.getMediaType())) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.media_type);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    // A label that fromLabel does not recognize gives UNDEFINED, and the stored
                    // text is then shown as it is.
                    MovieDatabase.MediaType mediaType = MovieDatabase.MediaType.fromLabel(((DiscItem)item).getMediaType());
                    if (mediaType != MovieDatabase.MediaType.UNDEFINED) {
                        return context.getString(mediaType.getNameResId());
                    } else {
                        return ((DiscItem) item).getMediaType();
                    }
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
            list.add(row);
        }

        // A null list and an empty list both skip the row.
        if (item.getExtras() != null && item.getExtras().size() > 0) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_types);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    // The list's toString output has its square brackets removed, so [a, b] shows
                    // as "a, b".
                    return String.valueOf(((DiscItem)item).getExtras()).replaceAll("[\\[\\]]","");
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
            list.add(row);
        }

        if (item.getAlternateTitles() != null && item.getAlternateTitles().size() > 0) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_digitalcopies);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    DiscItem discItem = (DiscItem)item;
                    return MovieDatabase.getInstance().translateList(context, discItem.getAlternateTitles());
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
            list.add(row);
        }

        // Added only when a cover type is stored. The slip-cover flag alone does not add the row.
        if (!TextUtils.isEmpty(item.getCoverType())) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_covertype);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    DiscItem discItem = (DiscItem)item;
                    // The slip-cover note goes after the localized cover type, separated by one
                    // space.
                    String title = MovieDatabase.CoverType.localize(context, discItem.getCoverType());
                    if (discItem.hasSlipCover()) {
                        title += " " + context.getString(R.string.details_slipcover);
                    }
                    return title;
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
            list.add(row);
        }

        // The genres are translated here to decide whether to add the row, and translated again
        // when the row is drawn.
        if (!TextUtils.isEmpty(MovieDatabase.getInstance().translateGenres(context, item.getGenres()))) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_genres);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MediaItem discItem = (DiscItem) item;
                    return MovieDatabase.getInstance().translateGenres(context, discItem.getGenres());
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
            list.add(row);
        }

        // The play position is shown as minutes:seconds. For example, 125 shows as "2:05".
        if (item.getPlayPosition() > 0) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_running_time);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    MediaItem movie = (DiscItem) item;
                    long seconds = movie.getPlayPosition() % 60;
                    String secondsString = String.valueOf(seconds);
                    // Pads a single-digit seconds value to two digits, so 5 becomes "05".
                    if (seconds >= 0 && seconds <= 9) {
                        secondsString = "0" + secondsString;
                    }
                    // Minutes are not wrapped into hours, so 3725 shows as "62:05".
                    return movie.getPlayPosition()/60 + ":" + secondsString;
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
            list.add(row);
        }

        if (!TextUtils.isEmpty(item.getEan())) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_barcode);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return ((DiscItem)item).getEan();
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
            list.add(row);
        }

        // The row is added only if the text is still not empty after accents are stripped.
        if (!TextUtils.isEmpty(AppUtils.stripAccents(AppUtils.formatDate(item.getReleaseDate())))) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_release_date);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    String releaseDate = AppUtils.stripAccents(AppUtils.formatDate(((DiscItem)item).getReleaseDate()));
                    // The row is added only when this same text is not empty, so the fallback
                    // shows only if the date is cleared after the rows were built, for example by
                    // the reload in executeAction.
                    return TextUtils.isEmpty(releaseDate)? context.getString(R.string.not_specified): releaseDate;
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
            list.add(row);
        }

        if (!TextUtils.isEmpty(item.getAspectRatio())) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_aspect_ratio);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return ((DiscItem)item).getAspectRatio();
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
            list.add(row);
        }

        // The row is shown when there is a video standard, or when getMasteredIn4K() is 1, which adds
        // the mastered-in-4K note.
        if (!TextUtils.isEmpty(item.getVideoStandard()) || item.getMasteredIn4K() == 1) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_video_standard);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    DiscItem discItem = (DiscItem)item;
                    String videoString = discItem.getVideoStandard();
                    // Example: a standard S with the flag at 1 gives "S" followed by a space and
                    // the mastered-in-4K text. With no standard, only the mastered-in-4K text is
                    // shown.
                    if (!TextUtils.isEmpty(videoString)) {
                        if (discItem.getMasteredIn4K() == 1) {
                            videoString += " " + context.getString(R.string.details_masteredin4k);
                        }
                    } else if (discItem.getMasteredIn4K() == 1) {
                        videoString = context.getString(R.string.details_masteredin4k);
                    }
                    return videoString;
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
            list.add(row);
        }

        // Added for every disc. getTitle handles the unset case itself.
        row = new DetailRow(RowType.KEY_VALUE);
        row.dataSource = new DetailRow.RowDataSource(){
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_parental_rating);
            }
            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem)item;
                String parentalRating;
                // A level below 1 means no rating is set. Otherwise the text comes from a string
                // resource named "parent_rating_" + country + level.
                final int parentalRatingResLevel = discItem.getParentalRating();
                if (parentalRatingResLevel < 1) {
                    parentalRating = context.getString(R.string.not_specified);
                } else {
                    // Spaces, commas, hyphens, dots and slashes are removed so the country name
                    // fits a resource name.
                    String ratingCountry = discItem.getCountryName().replaceAll("[ ,\\-./]","");
                    // Example: a country name "New Zealand" at level 2 becomes the resource name
                    // parent_rating_NewZealand2.
                    int ratingStringId = context.getResources().getIdentifier("parent_rating_" + ratingCountry + parentalRatingResLevel, "string", context.getPackageName());
                    // Fall back to the US rating scale when the country has no own strings
                    if (ratingStringId == 0) {
                        ratingStringId = context.getResources().getIdentifier("parent_rating_" + "UnitedStates" + parentalRatingResLevel, "string", context.getPackageName());
                    }
                    // If neither the country nor the US fallback has a string for this level, the
                    // identifier stays 0 and getString throws.
                    parentalRating = context.getString(ratingStringId);
                    if (!TextUtils.isEmpty(discItem.getParentalDescription())) {
                        // The description is added in parentheses after the rating text.
                        parentalRating += " (" + discItem.getParentalDescription() + ")";
                    }
                }
                return parentalRating;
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
        list.add(row);

        // getCreditGroups() is read without a null check, so it must return a list.
        if (item.getCreditGroups().size() > 0) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_discs);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    DiscItem discItem = (DiscItem)item;
                    // The title and icon sources use the same width test. An empty title goes with
                    // a non-null icon list, and a count goes with null.
                    int bitmapWidth = ThemeAttributes.getThemeDrawable(context, R.attr.ic_disc).getIntrinsicWidth();
                    // Casts the context to Activity, so it must be an Activity to read the screen
                    // width.
                    android.view.Display display = ((android.app.Activity)context).getWindowManager().getDefaultDisplay();
                    android.graphics.Point size = new android.graphics.Point();
                    display.getSize(size);
                    int screenWidth = size.x;
                    int padding = context.getResources().getDimensionPixelSize(R.dimen.movie_details_content_cell_horizontal_padding);
                    int titleWidth = context.getResources().getDimensionPixelSize(R.dimen.movie_details_content_cell_key_width);
                    // Each disc icon takes its own width plus 5dp of spacing, converted to pixels
                    // with the display density.
                    int iconsWidth = bitmapWidth + (int)(5 * context.getResources().getDisplayMetrics().density);
                    int totalIconsWidth = iconsWidth * discItem.getCreditGroups().size();
                    // Example: a 1080 px screen with 40 px padding and a 300 px key column leaves
                    // 700 px. At 60 px per icon, 11 groups (660 px) show as icons and 12 groups
                    // (720 px) show as the count "12".
                    int availableWidth = screenWidth - 2*padding - titleWidth;
                    // Icons are shown instead of the count when they fit
                    if (availableWidth > totalIconsWidth) {
                        return "";

                    } else {
                        return String.valueOf(discItem.getCreditGroups().size());
                    }
                }
                @Override
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                    DiscItem discItem = (DiscItem)item;
                    // Repeats the width test from getTitle. Both must stay identical, or the row
                    // could show the count and icons together, or neither.
                    int bitmapWidth = ThemeAttributes.getThemeDrawable(context, R.attr.ic_disc).getIntrinsicWidth();
                    android.view.Display display = ((android.app.Activity)context).getWindowManager().getDefaultDisplay();
                    android.graphics.Point size = new android.graphics.Point();
                    display.getSize(size);
                    int screenWidth = size.x;
                    int padding = context.getResources().getDimensionPixelSize(R.dimen.movie_details_content_cell_horizontal_padding);
                    int titleWidth = context.getResources().getDimensionPixelSize(R.dimen.movie_details_content_cell_key_width);
                    int iconsWidth = bitmapWidth + (int)(5 * context.getResources().getDisplayMetrics().density);
                    int totalIconsWidth = iconsWidth * discItem.getCreditGroups().size();
                    int availableWidth = screenWidth - 2*padding - titleWidth;
                    if (availableWidth > totalIconsWidth) {
                        ArrayList<Integer> iconIds = new ArrayList<Integer>();
                        // Read on every call, so a theme change shows the next time the row is
                        // drawn.
                        SharedPreferences prefs = AppSettings.getInstance().getPreferences();
                        // Only the "Black" and "White" themes add icons. With any other theme, an
                        // icon list of matching size is returned but it stays empty.
                        String appearance = prefs.getString("ApplicationTheme", "Black");
                        // One icon per credit group, in list order.
                        for (int i = 0; i < discItem.getCreditGroups().size(); i++) {
                            // Visible credit groups get the double-sided disc icon, and the others
                            // get the plain disc icon.
                            if (discItem.getCreditGroups().get(i).isVisible()) {
                                if (appearance.equals("Black")) {
                                    iconIds.add(R.drawable.ic_disc_double_sided);

                                } else if (appearance.equals("White")) {
                                    iconIds.add(R.drawable.ic_disc_double_sided_white);
                                }
                            } else {
                                if (appearance.equals("Black")) {
                                    iconIds.add(R.drawable.ic_disc);

                                } else if (appearance.equals("White")) {
                                    iconIds.add(R.drawable.ic_disc_white);
                                }
                            }
                        }
                        return iconIds;
                    } else {
                        return null;
                    }
                }
                @Override
                public int getNumber(Context context, MediaItem item) {
                    return 0;
                }
            };
            list.add(row);
        }

        if (!TextUtils.isEmpty(item.getImdbId())) {
            // The value is captured once here, so the click opens the IMDb page for the value held
            // when the rows were built.
            final String imdbId = item.getImdbId();
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_IMDB);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }
                @Override
                public int getNumber(Context context, MediaItem item) {
                    // The row shows this drawable instead of text, which is why the title is
                    // empty.
                    return R.drawable.imdb;
                }
                @Override
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                    return null;
                }
            };
            row.clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // With no listener set, a click does nothing.
                    if (listener != null) {
                        // The IMDb title address is built from the stored id.
                        listener.onOpenUri(Uri.parse("https://www.imdb.com/title/" + imdbId));
                    }
                }
            };
            list.add(row);
        }

        if (item.getStudios() != null && item.getStudios().size() > 0) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_studios);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    DiscItem discItem = (DiscItem)item;
                    // Shown the same way as the extras row, with the list's square brackets
                    // removed.
                    return String.valueOf(discItem.getStudios()).replaceAll("[\\[\\]]","");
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
            list.add(row);
        }

        // Each director gets its own row with no header. The loop variable is final, so each row's
        // data source and click keep their own entry.
        for (final SortOption director: item.getDirectors()) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_director);
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return director.getLabel();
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
            // Director rows can only be clicked when loadParams.enabled is set.
            if (params.enabled) {
                row.clickListener = new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPersonSelected(director.getLabel());
                        }
                    }
                };
            }
            list.add(row);
        }
    }

    private void addSubtitles(DiscItem item, ArrayList<DetailRow> list) {
        List<String> subtitles = item.getSubtitles();
        // A null or empty list adds nothing. Otherwise a header is added, then one row per entry
        // in list order.
        if (subtitles != null && subtitles.size() > 0) {
            DetailRow row = new DetailRow(RowType.TITLE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_subtitles);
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
            list.add(row);

            for (final String subtitle: subtitles) {
                row = new DetailRow(RowType.DETAILED_TEXT);
                row.dataSource = new DetailRow.RowDataSource(){
                    @Override
                    public String getTitle(Context context, MediaItem item) {
                        // Every subtitle row has the same title. The language itself goes on the
                        // subtitle line.
                        return context.getString(R.string.subtitles);
                    }
                    @Override
                    public String getSubtitle(Context context, MediaItem item) {
                        // The stored name is turned into a Language before its display name is
                        // taken.
                        return MovieDatabase.Language.getDisplayName(context, MovieDatabase.Language.fromName(subtitle));
                    }
                    @Override
                    public int getNumber(Context context, MediaItem item) {
                        // Looks for a flag drawable named after the lower-cased subtitle language,
                        // and uses the generic "other" drawable when none exists.
                        int flagId = context.getResources().getIdentifier(subtitle.toLowerCase(),"drawable",context.getPackageName());
                        if (flagId == 0) {
                            flagId = R.drawable.other;
                        }
                        return flagId;
                    }
                    @Override
                    public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                        return null;
                    }
                };
                list.add(row);
            }
        }
    }

    private void addAudioTracks(DiscItem item, ArrayList<DetailRow> list) {
        // getAudioTracks() is read without a null check. An empty list adds no header.
        if (item.getAudioTracks().size() > 0) {
            DetailRow row = new DetailRow(RowType.TITLE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.details_audio_tracks);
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
            list.add(row);

            // Each row keeps its own final track, read when the row is drawn.
            for (final MediaProperties track: item.getAudioTracks()) {
                row = new DetailRow(RowType.DETAILED_TEXT);
                row.dataSource = new DetailRow.RowDataSource(){
                    @Override
                    public int getNumber(Context context, MediaItem item) {
                        // Only language tracks get a language flag. Music, commentary and other
                        // tracks use the generic drawable.
                        return track.audioType == MovieDatabase.AudioType.LANGUAGE ? track.language.flagResId : R.drawable.other;
                    }
                    @Override
                    public String getTitle(Context context, MediaItem item) {
                        MovieDatabase.AudioFormat format = track.audioFormat;
                        String formatName;
                        // UNDEFINED and OTHER both show as "Other". PCM and MPEG get extra
                        // wording, and every other format uses its label.
                        if (format != MovieDatabase.AudioFormat.UNDEFINED && format != MovieDatabase.AudioFormat.OTHER) {
                            if (format == MovieDatabase.AudioFormat.PCM_UNCOMPRESSED) {
                                // Example: PCM shows as its label followed by the uncompressed
                                // text in parentheses.
                                formatName = String.format("%s (%s)", format.label, context.getString(R.string.uncompressed));
                            } else if (format == MovieDatabase.AudioFormat.MPEG_AUDIO) {
                                // MPEG audio ignores its label. It is built from the literal
                                // "MPEG" and the audio string.
                                formatName = String.format("%s %s", "MPEG", context.getString(R.string.audio));
                            } else {
                                formatName = format.label;
                            }
                        } else {
                            formatName = context.getString(R.string.Other);
                        }
                        // The channel label always comes first, then one space, then the format
                        // name.
                        return track.audioChannels.label + " " + formatName;
                    }
                    @Override
                    public String getSubtitle(Context context, MediaItem item) {
                        // Any type other than music, commentary or language, including UNDEFINED,
                        // shows as Other.
                        MovieDatabase.AudioType type = track.audioType;
                        if (type == MovieDatabase.AudioType.MUSIC) {
                            return context.getString(R.string.music);
                        }
                        if (type == MovieDatabase.AudioType.COMMENTARY) {
                            return context.getString(R.string.Commentary);
                        }
                        if (type == MovieDatabase.AudioType.LANGUAGE) {
                            return MovieDatabase.Language.getDisplayName(context, track.language);
                        }
                        return context.getString(R.string.Other);
                    }
                    @Override
                    public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                        return null;
                    }
                };
                list.add(row);
            }
        }
    }

    private void addCast(DiscItem item, ArrayList<DetailRow> list) {
        ArrayList<SortOption> actors = item.getActors();
        // A null or empty cast list adds nothing. Otherwise a header is added, then one row per
        // actor in list order.
        if (actors != null && actors.size() > 0) {
            DetailRow row = new DetailRow(RowType.TITLE);
            row.dataSource = new DetailRow.RowDataSource(){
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
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return "";
                }
            };
            list.add(row);

            for (final SortOption actor: actors) {
                row = new DetailRow(RowType.DETAILED_TEXT);
                row.dataSource = new DetailRow.RowDataSource(){
                    @Override
                    public String getTitle(Context context, MediaItem item) {
                        // The sort key holds the character name. When it is empty, the role line
                        // is left blank.
                        if (TextUtils.isEmpty(actor.getSortKey())) {
                            return "";

                        } else {
                            return context.getString(R.string.as) + " " + actor.getSortKey();
                        }
                    }
                    @Override
                    public String getSubtitle(Context context, MediaItem item) {
                        // The actor's name is the subtitle line. The role text is the title line.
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
                // Cast rows can only be clicked when loadParams.enabled is set.
                if (params.enabled) {
                    row.clickListener = new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // Only the actor's label is passed on; no other identifier is
                                // given.
                                listener.onPersonSelected(actor.getLabel());
                            }
                        }
                    };
                }
                list.add(row);
            }
        }
    }

    /**
     * Shows a one-time hint asking the user to add missing data. It is skipped when the only
     * missing field is the 3D flag, when the disc is not known to the database, or when it is a
     * special disc.
     */
    private void addMissingDataHint(Context context, ArrayList<DetailRow> list) {
        // Reads the inherited item field, not a parameter, and casts it to DiscItem.
        ArrayList<DataLoader.MissingField> missingFields = DataLoader.missingDiscFields((DiscItem)item);
        if (missingFields.size() != 0) {
            // The empty branches are the skip cases. Only the innermost branch can add the hint.
            if (missingFields.size() == 1 && missingFields.get(0).type == DataLoader.InfoField.IS_BLU_RAY_3D) {

            } else {
                if (!MovieDatabase.getInstance().isKnown(item.getBaseName())) {
                } else {
                    if (((DiscItem) item).isSpecialDisc()) {
                    } else {
                        SharedPreferences prefs = AppSettings.getInstance().getPreferences();
                        // Clicking the hint turns this preference off for good and rebuilds the
                        // list without the hint.
                        boolean needToShowAddMissingDataHint = prefs.getBoolean("NEED_TO_SHOW_ADD_MISSING_DATA_HINT", true);
                        if (needToShowAddMissingDataHint) {
                            DetailRow row = new DetailRow(RowType.INFO_HINT);
                            row.dataSource = new DetailRow.RowDataSource(){
                                @Override
                                public String getTitle(Context context, MediaItem item) {
                                    return "";
                                }
                                @Override
                                public String getSubtitle(Context context, MediaItem item) {
                                    // The add-missing-data button text is put into the disclaimer,
                                    // so the hint names the button.
                                    return String.format(context.getString(R.string.add_missing_data_disclaimer), context.getString(R.string.addmissingdata));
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
                            row.clickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // apply() changes the in-memory preference at once and writes
                                    // to disk later, so the rebuild started below already reads
                                    // false and leaves the hint out.
                                    AppSettings.getInstance().getPreferences().edit().putBoolean("NEED_TO_SHOW_ADD_MISSING_DATA_HINT", false).apply();
                                    listener.onRefreshRequested();
                                }
                            };
                            list.add(row);
                        }
                    }
                }
            }
        }
    }

    private void addConnectedItems(DiscItem item, ArrayList<DetailRow> list) {
        DetailRow row;
        // The "connected items" header is added only when at least one of the rows below will
        // follow it.
        if (item.hasSubItems() || !TextUtils.isEmpty(item.getSeriesId()) || item.hasCredits() || !TextUtils.isEmpty(item.getMovieId())) {
            row = new DetailRow(RowType.TITLE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.connected_items);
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
            list.add(row);
        }

        // Three cases. Sub-items give a count row, which is clickable only when there is a series
        // id. A series id without sub-items gives the not-available row. Neither gives nothing
        // here.
        if (item.hasSubItems()) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return "";
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    DiscItem discItem = (DiscItem)item;
                    // countDistinctPersons fills the first slot of the format and
                    // countCreditEntries the second.
                    return String.format(context.getString(R.string.seasons_episodes), String.valueOf(discItem.countDistinctPersons()), String.valueOf(discItem.countCreditEntries()));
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
            // Without a series id, the count row has no click handler at all.
            if (!TextUtils.isEmpty(item.getSeriesId())) {
                row.clickListener = new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // SERVER items open the group through the listener. Other items open the
                        // episodes list using the stored identifiers.
                        if (item.getType() == MovieDatabase.DataSource.SERVER) {
                            if (listener != null) {
                                listener.onGroupSelected((DiscItem)item);
                            }

                        } else {
                            // The episodes screen gets the series id, the disc's country, language
                            // and server id, and a flag that hides its show-all button.
                            Bundle argument = new Bundle();
                            argument.putString("serie_item_id", item.getSeriesId());
                            argument.putString("episodes_country", item.getCountryName());
                            argument.putString("episodes_language", item.getLanguageName());
                            argument.putBoolean("hide_show_all_button", true);
                            argument.putInt("disc_item_db_row_id", item.getServerId());
                            listener.onOpenScreen(Screens.ScreenType.MOVIE_DETAILS_EPISODES_LIST, argument);
                        }
                    }
                };
            }
            list.add(row);
        } else if (!TextUtils.isEmpty(item.getSeriesId())) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return "";
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return context.getString(R.string.episodes_not_available);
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
            row.clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    listener.onEpisodesUnavailableClicked();
                }
            };
            list.add(row);
        }

        // This TV-series row is added on top of whichever row the branch above added.
        if (!TextUtils.isEmpty(item.getSeriesId())) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return "";
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return context.getString(R.string.TVSerie);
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
            // The TV series row can only be clicked when loadParams.visible is set.
            if (params.visible) {
                row.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle argument = new Bundle();
                        argument.putString("item_id", item.getSeriesId());
                        // The kind is passed as its ordinal, so the screen that reads it depends
                        // on the declaration order of ItemKind.
                        argument.putInt("COLLECTION_ITEM_TYPE", MovieDatabase.ItemKind.TV_SERIES.ordinal());
                        argument.putBoolean("ALLOW_SWIPE_COVERS", false);
                        // Opens the series from the database if it is stored there. Otherwise it
                        // loads from the server with the disc's language and country.
                        if (MovieDatabase.getInstance().isSerie(item.getSeriesId())) {
                            argument.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.DB.ordinal());
                        } else {
                            argument.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.SERVER.ordinal());
                            argument.putString("ITEM_LANGUAGE_CODE", item.getLanguageName());
                            argument.putString("ITEM_COUNTRY_INNER_NAME", item.getCountryName());
                        }
                        // The fragment tag includes the series id, so each series gets its own
                        // tag.
                        listener.onOpenScreenWithTag(Screens.ScreenType.COLLECTION_ITEM_DETAILS,
                                Screens.ScreenType.COLLECTION_ITEM_DETAILS.fragmentTag() + "_" + item.getSeriesId(), argument);
                    }
                };
            }
            list.add(row);
        }

        if (item.hasCredits()) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return "";
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    DiscItem discItem = (DiscItem)item;
                    // Example: 3 sub-items give the plural string with "3". Both 0 and 1 use the
                    // singular string.
                    int titlesCount = discItem.getSubItems().size();
                    // The singular or plural string is picked by the number of sub-items. More
                    // than one uses the plural form.
                    return String.format(context.getString(discItem.getSubItems().size() > 1? R.string.counted_disc_titles: R.string.counted_disc_title), String.valueOf(titlesCount));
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
            row.clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Bundle argument = new Bundle();
                    // The connected-items screen gets the disc's base name as its id.
                    argument.putString("DISC_ITEM_ID", item.getBaseName());
                    listener.onOpenScreen(Screens.ScreenType.MOVIE_DETAILS_CONNECTED_ITEMS, argument);
                }
            };
            list.add(row);
        }

        if (!TextUtils.isEmpty(item.getMovieId())) {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return "";
                }
                @Override
                public String getTitle(Context context, MediaItem item) {
                    return context.getString(R.string.MovieTitle);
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
            row.clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Bundle argument = new Bundle();
                    argument.putString("item_id", item.getMovieId());
                    // Passed as an ordinal, like the series link above.
                    argument.putInt("COLLECTION_ITEM_TYPE", MovieDatabase.ItemKind.MOVIE.ordinal());
                    argument.putBoolean("ALLOW_SWIPE_COVERS", false);
                    // A movie that is not stored locally opens from the server in the app
                    // language, with the add button hidden.
                    if (MovieDatabase.getInstance().isMovie(item.getMovieId())) {
                        argument.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.DB.ordinal());
                    } else {
                        argument.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.SERVER.ordinal());
                        // Uses the device language, whereas the series link above uses the disc's
                        // language.
                        argument.putString("ITEM_LANGUAGE_CODE", AppSettings.getInstance().getDeviceLanguageCode());
                        argument.putString("ITEM_COUNTRY_INNER_NAME", item.getCountryName());
                        argument.putBoolean("HIDE_TOOLBAR_BUTTON_ADD", true);
                    }
                    // The tag includes the movie id, so each movie gets its own tag.
                    listener.onOpenScreenWithTag(Screens.ScreenType.COLLECTION_ITEM_DETAILS,
                            Screens.ScreenType.COLLECTION_ITEM_DETAILS.fragmentTag() + "_" + item.getMovieId(), argument);
                }
            };
            list.add(row);
        }
    }

    /**
     * Builds the make-global button only for special discs. The row is built but never added to
     * the list.
     */
    private void addMakeGlobalButton(DiscItem item, ArrayList<DetailRow> list) {
        if (!item.isSpecialDisc()) {
        } else {
            DetailRow row = new DetailRow(RowType.BUTTON);
            row.dataSource = new DetailRow.RowDataSource(){
                @Override
                public String getSubtitle(Context context, MediaItem item) {
                    return context.getString(R.string.make_personal_item_global);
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
            row.clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    listener.onItemDeleted(item);
                }
            };
        }
    }

    /**
     * The report button is offered only for discs that are not special.
     */
    private void addReportIncorrectDataButton(DiscItem item, ArrayList<DetailRow> list) {
        if (item.isSpecialDisc()) {
        } else {
            // Special discs get no report button. All other discs get one at the end of the list.
            DetailRow row = new DetailRow(RowType.BUTTON);
            row.dataSource = new DetailRow.RowDataSource(){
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
            row.clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    listener.onItemChanged(item);
                }
            };
            list.add(row);
        }
    }

    /**
     * The add-missing-data button needs a disc that is known to the database and not special.
     */
    private void addMissingDataButton(DiscItem item, ArrayList<DetailRow> list) {
        // Same two conditions as the hint, but the button ignores which fields are missing and
        // ignores the hint preference.
        if (!MovieDatabase.getInstance().isKnown(item.getBaseName())) {
            return;
        }
        if (item.isSpecialDisc()) {
            return;
        }
        DetailRow row = new DetailRow(RowType.BUTTON);
        row.dataSource = new DetailRow.RowDataSource(){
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
        row.clickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listener.onAddMissingDataRequested(item);
            }
        };
        list.add(row);
    }

    /**
     * Loads the disc from the given source, then adds the sections in display order. The personal
     * section is included only for items in the collection.
     */
    @Override
    protected ArrayList<DetailRow> createRows(Context context, MediaItem item, MovieDatabase.DataSource dataSource, StringBuffer errorMessage) {
        ArrayList<DetailRow> list = new ArrayList<DetailRow>();
        // The cast requires that this loader is only given disc items.
        DiscItem discItem = (DiscItem) item;
        switch (dataSource) {
            case DB:
                // The loaders fill the disc item in place, so loading must finish before any rows
                // read from it.
                DataLoader.loadDisc(discItem);
                break;
            case SERVER:
                // If the server load fails, the error is written to errorMessage, and the rows are
                // still built from whatever the item holds.
                DataLoader.loadDiscFromServer(discItem, errorMessage);
                break;
            // Other sources load nothing, and the rows are built from the item as it stands.
            default:
                break;
        }
        // Added before any other section, so when the hint is shown it is the first row.
        addMissingDataHint(context, list);
        addConnectedItems(discItem, list);
        // Only collection items get the personal section, placed between the connected items and
        // the details.
        if (discItem.isInCollection()) {
            addPersonalData(list);
        }
        addDetails(context, discItem, list);
        addDescription(discItem, list);
        addExtraFeatures(discItem, list);
        addCast(discItem, list);
        addAudioTracks(discItem, list);
        addSubtitles(discItem, list);
        addReportIncorrectDataButton(discItem, list);
        addMakeGlobalButton(discItem, list);
        addMissingDataButton(discItem, list);
        return list;
    }

    @Override
    protected void fillInfo(MediaItem item, StringBuffer errorMessage) {
        // The same errorMessage buffer receives any error from this load.
        DataLoader.loadDiscTrailer((DiscItem) item, errorMessage);
    }

    @Override
    protected Bitmap createImage(Context context, MediaItem item, MovieDatabase.DataSource dataSource,
                                     int coverWidth, int coverHeight, StringBuffer errorMessage) {
        // Example: a series id S gives key S and true. Neither a series id nor the TV-series flag
        // gives the IMDb id and false. The TV-series flag with no series id gives the empty series
        // id as key, and true.
        DiscItem discItem = (DiscItem) item;
        // The backdrop key is the series id, unless the disc has no series id and does not work as
        // a TV series. In that case the IMDb id is used instead. The final flag is true exactly when
        // the series id is the key.
        return DataLoader.loadBackdrop(!discItem.isWorkAsTvSeries() && TextUtils.isEmpty(discItem.getSeriesId()) ? item.getImdbId() : discItem.getSeriesId(),
                coverWidth, coverHeight, errorMessage, discItem.isWorkAsTvSeries() || !TextUtils.isEmpty(discItem.getSeriesId()));
    }

    /**
     * Nothing to fill here, because every row's text comes from its data source.
     */
    @Override
    protected void fillRows(MediaItem item, ArrayList<DetailRow> rows) {
    }

    /**
     * Thumbnails come from local storage for DB items and from the item's media info for SERVER
     * items. Any other source gives an empty map.
     */
    @Override
    protected HashMap<CoverBitmaps.CoverType, Bitmap> createThumbnails(Context context, MediaItem item,
                                                          MovieDatabase.DataSource dataSource, int residualCoverWidth, int residualCoverHeight, StringBuffer errorMessage) {
        DiscItem discItem = (DiscItem)item;
        switch (dataSource) {
            case DB:
                // Local covers are scaled to the residual size. The server path takes no size.
                return CoverBitmaps.loadCoverBitmaps(context, item.getBaseName(), discItem.getMediaStatus(), residualCoverWidth, residualCoverHeight);
            case SERVER:
                return CoverBitmaps.createCoverMap(item.getMediaInfo(), discItem.getMediaStatus());
            default:
                // A new empty map, so the result is never null.
                return new HashMap<CoverBitmaps.CoverType, Bitmap>();
        }
    }

    /**
     * Adds the ownership rows. With a null collapseRow they go at the end of the list. Otherwise
     * they go right after collapseRow in the same order, collapseRow is marked to collapse and be
     * removed, and each new row is marked to expand.
     */
    private void addOwnershipDetails(final ArrayList<DetailRow> list, DetailRow collapseRow) {
        DetailRow row;
        // Insert position. It starts at 0 but is only used when collapseRow is given, and then it
        // is first set to the slot after that row.
        int index = 0;
        if (collapseRow != null) {
            // If collapseRow is not in the list, indexOf gives -1, so the rows go in at position
            // 0.
            index = list.indexOf(collapseRow) + 1;
            // The link row is not taken out of the list here. It only gets this animation mark.
            collapseRow.animation = RowAnimation.ANIMATE_COLLAPSE_AND_REMOVE;
        }
        row = new DetailRow(RowType.KEY_VALUE);
        // row.type is what itemClickListener hands to onActionPerformed, so it chooses which
        // editor opens.
        row.type = PersonalDataManager.ChangeType.LENT;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.lent);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                // Empty when there is no borrower. Otherwise the borrower and the formatted due
                // date fill the lent_to_due format.
                return TextUtils.isEmpty(discItem.getLentTo())? "": String.format(context.getString(R.string.lent_to_due), discItem.getLentTo(), AppUtils.formatDate(discItem.getLentDue()));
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
        // Every ownership row shares itemClickListener.
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            // Example: a link at position 5 gives index 6, so the 13 ownership rows go in at
            // positions 6 to 18 in the order built here.
            list.add(index, row);
            // Moves the index on so the next row goes after this one and the rows keep their
            // order.
            index++;

        }else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.PURCHASED;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.purchased);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                StringBuilder title = new StringBuilder();
                // The purchase value is read from getPurchasePrice and the date from getPurchaseDate. A
                // value of 0 or -1 counts as not set and is left out.
                double purchaseValue = discItem.getPurchasePrice();
                long purchaseDate = discItem.getPurchaseDate();
                // The date is left out only when it is 0.
                if (purchaseDate != 0) {
                    title.append(AppUtils.formatDate(purchaseDate));
                }
                // For example, a date plus a value of 12.5 gives "<date> <for> 12.50
                // <getPurchaseCurrency()>".
                if (purchaseValue != 0 && purchaseValue != -1) {
                    // The connector word is added only after a date, so a value with no date
                    // starts with the number.
                    if (title.length() > 0) {
                        title.append(" ").append(context.getString(R.string.for_)).append(" ");
                    }
                    // Locale.ENGLISH always uses a dot as the decimal mark, whatever the device
                    // locale, so 12.5 shows as "12.50".
                    title.append(String.format(Locale.ENGLISH, "%.2f", purchaseValue)).append(" ").append(discItem.getPurchaseCurrency());
                }
                // The purchase place comes last, after a space when anything is in front of it.
                String audioFormat = discItem.getPurchasePlace();
                if (!TextUtils.isEmpty(audioFormat)) {
                    if (title.length() > 0) {
                        title.append(" ");
                    }
                    title.append(context.getString(R.string.in)).append(" ").append(audioFormat);
                }

                // Never null: an empty builder gives "".
                return !TextUtils.isEmpty(title.toString())? title.toString(): "";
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.EST_VALUE;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.est_value);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                StringBuilder title = new StringBuilder();
                // Same layout as the purchase row, with R.string.is between the date and the value
                // and no place part.
                long estDate = discItem.getValueDate();
                if (estDate != 0) {
                    title.append(AppUtils.formatDate(estDate));
                }
                double estValue = discItem.getValuePrice();
                // As with the purchase row, 0 and -1 mean no estimated value. The number is
                // followed by the text from getValueCurrency().
                if (estValue != 0 && estValue != -1) {
                    if (title.length() > 0) {
                        title.append(" ").append(context.getString(R.string.is)).append(" ");
                    }
                    title.append(String.format(Locale.ENGLISH, "%.2f", estValue)).append(" ").append(discItem.getValueCurrency());
                }

                return !TextUtils.isEmpty(title.toString())? title.toString(): "";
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.CONDITION;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.condition);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                return !TextUtils.isEmpty(discItem.getCondition())? discItem.getCondition(): "";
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.LOCATION;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.location);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                return !TextUtils.isEmpty(discItem.getLocation())? discItem.getLocation(): "";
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.RATING);
        // A RATING row, but the title still gives the halved number as text.
        row.type = PersonalDataManager.ChangeType.RATING;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.rating);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                MediaItem movie = (DiscItem) item;
                // A rating of 0 or below shows blank.
                if (item.getRatingValue() > 0) {
                    // The stored count is halved for display, so 7 shows as "3.5" and 8 as "4.0".
                    return String.valueOf(movie.getRatingValue() / 2f);

                } else {
                    return "";
                }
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.CATEGORIES;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.categories);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                String title = "";
                // getCategories() is looped over without a null check. An empty list leaves the
                // title as "".
                for (String tag: discItem.getCategories()) {
                    title += tag + ", ";
                }
                // Removes the trailing ", " added after the last tag. For example, tags a and b
                // build "a, b, ", which becomes "a, b".
                return !TextUtils.isEmpty(title)? title.substring(0, title.length() - 2): title;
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        // The personal title, shown as stored, or blank when none is set.
        row.type = PersonalDataManager.ChangeType.TITLE;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.title);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                return !TextUtils.isEmpty(discItem.getPersonalTitle())? discItem.getPersonalTitle(): "";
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        // The personal sort title, shown as stored, or blank when none is set.
        row.type = PersonalDataManager.ChangeType.SORT_TITLE;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.sort_title);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                return !TextUtils.isEmpty(discItem.getPersonalSortTitle())? discItem.getPersonalSortTitle(): "";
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.TAGS;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.tags);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                // Tags come as one ready-made text from getTagsText, unlike the categories, which
                // are joined here.
                return !TextUtils.isEmpty(discItem.getTagsText())? discItem.getTagsText(): "";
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.NOTES;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.notes);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                // Notes are shown as stored, or blank.
                return !TextUtils.isEmpty(discItem.getNotes())? discItem.getNotes(): "";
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.INVISIBLE_TO_FRIENDS;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_invisible_to_friends);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                // The switch shows "enabled" when isInvisibleToFriends() is true.
                return context.getString(!discItem.isInvisibleToFriends()? R.string.disabled: R.string.enabled);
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            list.add(index, row);
            index++;

        } else {
            list.add(row);
        }

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.EXCLUDE_ONLINE_COLLECTION;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_exclude_online_collection);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                DiscItem discItem = (DiscItem) item;
                // The switch shows "enabled" when isExcludedFromOnline() is true.
                return context.getString(!discItem.isExcludedFromOnline()? R.string.disabled: R.string.enabled);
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
        row.clickListener = itemClickListener;
        if (collapseRow != null) {
            row.animation = RowAnimation.ANIMATE_EXPAND_AND_ADD;
            // This is the last inserted row, so the index is not moved on.
            list.add(index, row);

        } else {
            list.add(row);
        }

        // Marks the section as complete, so the "show more" link is not built again on later
        // rebuilds.
        personalSectionAdded = true;

        // Only the expand path changes a list that is already on screen, so only that path asks
        // for a redraw. The initial build is returned by buildRows instead.
        if (collapseRow != null) {
            listener.onContentReady();
        }
    }

    /**
     * Adds the personal data header and the always-visible rows. The ownership rows come after
     * them, either right away or behind a "show more" link, depending on the collapsed setting.
     */
    private void addPersonalData(final ArrayList<DetailRow> list) {
        // The header and the watched, collection-number and group rows are added on every build.
        // Only the ownership block depends on personalSectionAdded.
        DetailRow row = new DetailRow(RowType.TITLE);
        row.dataSource = new DetailRow.RowDataSource() {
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

            @Override
            public String getTitle(Context context, MediaItem item) {
                return "";
            }
        };
        list.add(row);

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.WATCHED_STATUS;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.watched);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                // Yes when the disc has any watched events, and No otherwise.
                return context.getString(((DiscItem) item).hasWatchedEvents() ? R.string.yes : R.string.no);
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
        row.clickListener = itemClickListener;
        list.add(row);

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.COLLECTION_NUMBER;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_columns);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                // A number of 0 or below shows blank.
                return item.getCollectionNumber() > 0? String.valueOf(item.getCollectionNumber()): "";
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
        row.clickListener = itemClickListener;
        list.add(row);

        row = new DetailRow(RowType.KEY_VALUE);
        row.type = PersonalDataManager.ChangeType.GROUP;
        row.dataSource = new DetailRow.RowDataSource() {
            @Override
            public String getSubtitle(Context context, MediaItem item) {
                return context.getString(R.string.details_group);
            }

            @Override
            public String getTitle(Context context, MediaItem item) {
                // The group is stored as the name of a string resource and looked up by that name.
                // If there is no resource with that name, the identifier is 0 and the row shows
                // blank.
                int resId = TextUtils.isEmpty(item.getGroupName())? 0: context.getResources().getIdentifier(item.getGroupName(), "string", context.getPackageName());
                return resId == 0? "": context.getString(resId);
            }

            @Override
            public int getNumber(Context context, MediaItem item) {
                // -1 tells the row there is no group icon when no group is set.
                return TextUtils.isEmpty(item.getGroupName())? -1: GroupIcons.getGroupIcon(item.getGroupName());
            }

            @Override
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) {
                return null;
            }
        };
        row.clickListener = itemClickListener;
        list.add(row);

        // Once the ownership rows have been added, whether now or through "show more", rebuilds
        // skip this whole block.
        if (!personalSectionAdded) {
            // Read on each build until the ownership rows have been added. After that, the setting
            // no longer matters for this adapter.
            boolean collapsePersonalDetails = AppSettings.getInstance().isPersonalDetailsCollapsed();
            if (collapsePersonalDetails) {
                row = new DetailRow(RowType.LINK);
                row.dataSource = new DetailRow.RowDataSource() {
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

                    @Override
                    public String getTitle(Context context, MediaItem item) {
                        return "";
                    }
                };
                // The key lets this link row be found again. On click, the view's tag is this same
                // row, and it becomes the anchor where the ownership rows are inserted.
                row.key = "show_more_link";
                row.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking "show more" puts the ownership rows in after this row and
                        // collapses the link away.
                        DetailRow collapseRow = (DetailRow) v.getTag();
                        // Inserts into the list that was captured when this link was built.
                        addOwnershipDetails(list, collapseRow);
                    }
                };
                list.add(row);

            } else {
                // Set before the call, so the flag is already true when the rows are added.
                // addOwnershipDetails also sets it.
                personalSectionAdded = true;
                // A null anchor appends the ownership rows straight after the group row, with no
                // animation and no redraw.
                addOwnershipDetails(list, null);
            }
        }
    }

    /**
     * Shared by every editable personal row. It redraws the list, then passes the row's change
     * type to the listener so the matching editor can open.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view's tag must be the DetailRow, and its type chooses the editor.
            DetailRow row = (DetailRow) v.getTag();
            // Sets the clicked row as clickable. executeAction sets it back to not clickable once
            // the change has been applied.
            row.clickable = true;
            listener.onContentReady();
            // Passes the adapter's own item, not anything read from the row.
            listener.onActionPerformed(row.type, item);
        }
    };

    /**
     * Called after a personal data change. It reloads the disc from the database so the rows show
     * the stored values.
     */
    @Override
    public void executeAction(Context context, MediaItem item, PersonalDataManager.ChangeType actionType, DetailRow row) {
        // Reloading replaces the in-memory values, so the same rows show the stored change the
        // next time they are drawn.
        DataLoader.loadDisc((DiscItem)item);
        if (row != null) {
            row.clickable = false;
        }
        // Only changes to the rating and lent rows are reported back through onItemRated.
        if (actionType == PersonalDataManager.ChangeType.RATING || actionType == PersonalDataManager.ChangeType.LENT) {
            listener.onItemRated(this.item);
        }
    }
}
