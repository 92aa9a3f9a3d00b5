package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymoviesforandroidfree.R;
import app.util.AppUtils;

public class TabletCollectionFragment extends BaseListFragment implements MovieDatabase.CursorKeyListener, ShakeDetector.OnShakeListener, MovieDatabase.ProgressListener2,
        MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener, PersonalDataManager.RefreshListener,
        PersonalDataManager.DataChangeListener, DrawerLayout.DrawerListener,
        AddToQueueManager.QueueListener, FloatingButtonsGroupView.OnFloatingButtonClickListener,
        ContentHost.ContentListener {
    private Menu optionsMenu = null;

    /**
     * Builds the header text for the section that the current cursor row falls into under the
     * given sort option; options without a case return an empty string.
     */
    private String getSectionTitle(Cursor current, MovieDatabase.SortOption sortOption,
                                   boolean preferOriginalTitle, boolean noSortTitleSetting) {
        String sectionTitle = "";
        int collectionNum = -1;
        boolean multiSerie;
        switch (sortOption) {
            case TITLE:
                String filmTitle = current.getString(current.getColumnIndex("title"));
                String filmSortTitle = current.getString(current.getColumnIndex("sort_title"));
                String filmOriginalTitle = current.getString(current.getColumnIndex("original_title"));

                // Accents are removed before taking the first letter so accented and plain letters
                // land in the same section.
                filmTitle = AppUtils.stripAccents(filmTitle);
                filmSortTitle = AppUtils.stripAccents(filmSortTitle);
                filmOriginalTitle = AppUtils.stripAccents(filmOriginalTitle);

                // Falls back from sort title to title, and to a single space when both are empty,
                // so a character is always available further down.
                String sortTitle = !TextUtils.isEmpty(filmSortTitle) ?
                        filmSortTitle : !TextUtils.isEmpty(filmTitle) ? filmTitle : " ";

                if (preferOriginalTitle) {
                    sortTitle = !TextUtils.isEmpty(filmOriginalTitle) ? filmOriginalTitle : sortTitle;
                } else {
                    // With the "don't use sort title" setting, the plain title wins whenever it is
                    // present; without it, the plain title is used only when the sort title is
                    // empty, which matches the fallback chosen above.
                    boolean b = noSortTitleSetting ? !TextUtils.isEmpty(filmTitle) : TextUtils.isEmpty(filmSortTitle);
                    sortTitle = b ? filmTitle : sortTitle;
                }
                // Only the first character is kept, upper-cased, so every title starting with the
                // same letter shares one section header.
                sectionTitle = sortTitle != null && sortTitle.length() > 0 ? sortTitle.substring(0, 1).toUpperCase() :
                        getString(R.string.not_specified);
                // Digits, punctuation and the blank placeholder all collapse into one "#" section.
                if (!Character.isLetter(sectionTitle.charAt(0))) {
                    sectionTitle = "#";
                }
                break;
            case COLLECTION_NUM:
                String collectionNumStr = current.getString(current.getColumnIndex("_collection_num"));

                try {
                    collectionNum = Integer.parseInt(collectionNumStr);
                } catch (Exception e) {
                    // Do nothing
                }

                // A blank or unparsable value leaves collectionNum at -1, so both it and zero or
                // negative numbers fall into "not specified".
                if (TextUtils.isEmpty(collectionNumStr) || collectionNum <= 0) {
                    sectionTitle = getString(R.string.not_specified);
                } else {
                    // Buckets by tens using integer division: 7 gives 0..9 shown as "1 to 9", 23
                    // gives "20 to 29", 100 gives "100 to 109".
                    int offset = collectionNum / 10;
                    int first = offset * 10;
                    int last = (offset + 1) * 10 - 1;
                    // The lowest bucket starts at 1 because numbers of zero or less are already
                    // handled above.
                    first = first == 0 ? first + 1 : first;
                    sectionTitle = String.format(getString(R.string.x_to_y), String.valueOf(first),
                            String.valueOf(last));
                }
                break;
            case RATING:
                double filmRating = current.getDouble(current.getColumnIndex("rating"));
                // The stored rating is rounded to a whole number and halved onto a five-star
                // scale: 7.4 rounds to 7 and becomes 3.5, giving three full stars and one hollow
                // star.
                double filmRating5 = Math.round(filmRating) / 2.0f;
                if (filmRating5 <= 0) {
                    sectionTitle = getString(R.string.not_assigned);
                } else {
                    StringBuilder stars = new StringBuilder();
                    // Each whole point adds a full star; any remainder left after the loop can
                    // only be 0.5 and adds a single hollow star.
                    while (filmRating5 >= 1.0) {
                        stars.append("\u2605");
                        --filmRating5;
                    }
                    if (filmRating5 > 0) {
                        stars.append("\u2606");
                    }
                    sectionTitle = stars.toString();
                }
                break;
            case PRODUCTION_YEAR:
                sectionTitle = current.getString(current.getColumnIndex("production_year"));

                // These exact year strings are grouped under "not assigned" instead of appearing
                // as years of their own.
                if (sectionTitle.equals("1900") || sectionTitle.equals("0") || sectionTitle.equals("10000")) {
                    sectionTitle = getString(R.string.not_assigned);
                }
                break;
            case RUNNING_TIME:
                int filmRunningTime = current.getInt(current.getColumnIndex("running_time"));
                if (filmRunningTime > 0) {
                    // Minutes become hours and minutes with no zero padding, so 125 shows as
                    // "2:5".
                    sectionTitle = filmRunningTime / 60 + ":" + filmRunningTime % 60;
                } else {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case PARENTAL_RATING:
                int filmParentalRating = current.getInt(current.getColumnIndex("parental_rating"));
                multiSerie = current.getInt(current.getColumnIndex("is_serie")) == 1;

                if ((filmParentalRating == -1) || (filmParentalRating == 10000)) {
                    sectionTitle = getString(R.string.not_specified);
                } else if (filmParentalRating == 0) {
                    sectionTitle = getString(R.string.unrated);
                } else {
                    String inst = current.getString(current.getColumnIndex("country_name"));
                    if (inst != null) {
                        // Spaces, commas, hyphens, dots and slashes are removed so the country
                        // name can form part of a string resource name; a missing country uses the
                        // "Neutral" set.
                        inst = inst.replaceAll("[ ,\\-./]", "");
                    } else {
                        inst = "Neutral";
                    }
                    int id;
                    if (multiSerie) {
                        // Resource names are built as prefix + country + rating, for example
                        // "parent_rating_" + "Denmark" + 15; a lookup of 0 means no such resource,
                        // so the "Default" set is tried next.
                        id = getResources().getIdentifier("serie_parent_rating_" + inst + filmParentalRating,
                                "string", getActivity().getPackageName());
                        if (id == 0) {
                            // If country is not found, fall back to the default rating
                            id = getResources().getIdentifier("serie_parent_rating_Default" + filmParentalRating,
                                    "string", getActivity().getPackageName());
                        }
                    } else {
                        id = getResources().getIdentifier("parent_rating_" + inst + filmParentalRating,
                                "string", getActivity().getPackageName());
                        if (id == 0) {
                            // If country is not found, fall back to the default rating
                            id = getResources().getIdentifier("parent_rating_Default" + filmParentalRating,
                                    "string", getActivity().getPackageName());
                        }
                    }
                    // The header shows the country exactly as stored, not the stripped form used
                    // for the lookup.
                    sectionTitle = getString(id) + " (" + current.getString(current.getColumnIndex("country_name")) + ")";
                }
                break;
            case RELEASE_DATE:
                long releaseDate = current.getLong(current.getColumnIndex("release_date"));
                // A zero date and this particular timestamp are both shown as "not specified".
                if (releaseDate == 0 || releaseDate == 4102434000000L) {
                    sectionTitle = getString(R.string.not_specified);
                } else {
                    sectionTitle = AppUtils.formatMonthYear(getActivity(), releaseDate);
                }
                break;

            case ADDED_DATE:
                sectionTitle = AppUtils.formatMonthYear(getActivity(),
                        current.getLong(current.getColumnIndex("_added_date")));
                break;
            case WATCHED_DATE:
                sectionTitle = formatWatchedDate(current.getLong(current.getColumnIndex("watched_date")));
                break;
            case GENRES:
                sectionTitle = current.getString(current.getColumnIndex("localized_genre"));
                // A missing or empty value, as well as the literal "zzzzzzzzzz", is shown as "not
                // specified".
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case CATEGORY:
                sectionTitle = current.getString(current.getColumnIndex("category"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case DIRECTOR:
                sectionTitle = current.getString(current.getColumnIndex("director"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case DISC_TYPE:
                int disctypeId = current.getInt(current.getColumnIndex("disc_item_type_id"));
                // Type ids without a case here leave the title as an empty string.
                switch (disctypeId) {
                    case 10:
                        sectionTitle = getString(R.string.TVSerie);
                        break;
                    case 11:
                        sectionTitle = getString(R.string.MovieTitle);
                        break;
                    case 1:
                        sectionTitle = getString(R.string.type_dvd);
                        break;
                    case 2:
                        sectionTitle = getString(R.string.type_hd_dvd);
                        break;
                    case 3:
                        sectionTitle = getString(R.string.type_blu_ray);
                        break;
                    case 4:
                        sectionTitle = getString(R.string.type_4k_ultra_hd);
                        break;
                }
                break;
            case GROUPS:
                // Unlike the other text columns, a group value is used as stored, with no "not
                // specified" replacement.
                sectionTitle = current.getString(current.getColumnIndex("localized_group"));
                break;
            case COUNTRY:
                sectionTitle = current.getString(current.getColumnIndex("localized_country"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case MEDIA_TYPES:
                sectionTitle = current.getString(current.getColumnIndex("localized_media_type"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case STUDIOS:
                sectionTitle = current.getString(current.getColumnIndex("studio"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            default:
                break;
        }
        return sectionTitle;
    }

    /**
     * Shows the section header for the cursor's current row using the saved sort option and title
     * preferences, or hides the view when disabled. A null or closed cursor returns early and
     * leaves the view unchanged.
     */
    public void bindSortText(Cursor cursor, TextView text, boolean enabled) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        if (enabled) {
            // The saved sort position is turned back into a SortOption, with the app's default
            // sort field used when nothing has been saved.
            MovieDatabase.SortOption currentSortOption = MovieDatabase.SortOption.fromId(AppSettings.getInstance()
                    .getAppPreferences().getInt("sort_item_position",
                            AppSettings.defaultSortField.position));
            boolean noSortTitleSetting = AppSettings.getInstance().getPreferences().getBoolean(
                    "DontUseSortTitleSetting", false);

            String title = getSectionTitle(cursor, currentSortOption,
                    AppSettings.getInstance().getPreferences().getBoolean(
                            "PreferOriginalTitleSetting", false), noSortTitleSetting);

            text.setText(title);
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
    }

}
