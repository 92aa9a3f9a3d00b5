/*
 * Builds the screen for creating, editing or quick-setting a collection filter: a list of rows,
 * one for each editable filter field, whose values are picked on a separate value screen and then
 * written into a Filter. On creation the mode comes from the arguments. In EDIT mode the existing
 * Filter is found by UUID, and its fields are turned into row values by collectPropertyValues and
 * into display text by describeValue. Tapping a property row opens the value screen with a Bundle,
 * and on resume restorePropertyValue writes the chosen values back into the matching row. The Done
 * action runs buildFilter, which copies every row into a Filter through applyListItems, then saves
 * it through FilterManager and leaves the screen.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager.Filter;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager.FilterCheckTask;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager.FilterField;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager.FilterMediaType;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager.TriState;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager.VideoFormat;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesEditText;
import dk.alvelor.mymoviesforandroidfree.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Fragment that holds the row list in listItems and shares that same list with its ItemAdapter.
 * Changing a row object and then calling adapter.notifyDataSetChanged is how new values reach the
 * screen.
 */
public class CollectionFilterFragment extends BaseFragment {
    /**
     * The mode arrives as an int ordinal under the "mode" argument and is read back with
     * values()[...], so reordering these constants changes what every caller's int means.
     */
    public enum FilterMode {
        UNDEFINED,
        QUICK_FILTER,
        FILTER,
        EDIT
    };

    /**
     * Adapter over the row list. Every row uses one layout, collection_filter_property_list_item,
     * and each row type is produced by showing or hiding parts of it (space, info_container,
     * edit_text and the two borders).
     */
    private class ItemAdapter extends BaseAdapter {
        /**
         * Holds the same list object as the fragment's listItems field, not a copy, so
         * setPropertyValue's changes are visible here without rebinding the adapter.
         */
        private ArrayList<ListItem> items = null;

        public ItemAdapter(ArrayList<ListItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id. Rows are never inserted or removed after
            // buildListItems runs, so a position always points at the same row.
            return i;
        }

        @Override
        public View getView(int i, View itemView, ViewGroup viewGroup) {
            // A recycled view may have been bound to any other row type. Each bind method
            // therefore sets the visibility of every section, both borders and the click listener,
            // so no state from the earlier row survives.
            if (itemView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.collection_filter_property_list_item, null);
            }

            // Every row built by buildListItems has one of the four types checked below, so
            // exactly one bind method runs for each position.
            final ListItem item = items.get(i);

            if (item.rowType == RowType.SPACE) {
                bindSpaceRow(itemView);
            }
            else if (item.rowType == RowType.EDIT_TEXT) {
                bindEditTextRow(itemView, item);
            }
            else if (item.rowType == RowType.FILTER_PROPERTY) {
                bindFilterRow(itemView, item);
            }
            else if (item.rowType == RowType.BOTTOM_SPACE) {
                bindBottomSpaceRow(itemView);
            }

            return itemView;
        }

        /**
         * Shows the label and current value text of a filter field and makes the row open the
         * value picker. The picker's answer comes back later through restorePropertyValue, not
         * through this method.
         */
        private void bindFilterRow(View itemView, final ListItem item) {
            itemView.findViewById(R.id.space).setVisibility(View.GONE);
            itemView.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.edit_text).setVisibility(View.GONE);

            // Only the row marked isLast gets the full-width bottom border. Every other property
            // row gets the short border, which separates it from the next row.
            if (item.isLast) {
                itemView.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            }
            else {
                itemView.findViewById(R.id.bottom_border).setVisibility(View.GONE);
                itemView.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
            }

            ((TextView) itemView.findViewById(com.facebook.R.id.title)).setText(item.property.getLabelRes());
            ((TextView) itemView.findViewById(R.id.value_text)).setText(item.valueText);
            // The value is highlighted when the row holds at least one chosen value, or when its
            // text is the localized "not specified" string, which carries no values. Rows still
            // showing "Any" use the plain text colour.
            if ((item.values != null && item.values.size() != 0) || getString(R.string.notspecified).equals(item.valueText)) {
                ((TextView) itemView.findViewById(R.id.value_text)).setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            }
            else {
                ((TextView) itemView.findViewById(R.id.value_text)).setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_7Color));
            }

            // The listener captures this ListItem. It reads item.values and item.valueText at tap
            // time, so it always sends the row's latest state even if the view has not been
            // rebound.
            itemView.setOnClickListener(view -> {
                // The selectable options for this field come from FilterManager. They are passed
                // along as a Serializable list of label/value pairs for the picker to show.
                final ArrayList<AbstractMap.SimpleEntry<String, Object>> localizedValues = FilterManager.getInstance().optionsFor(item.property);

                final Bundle showSettings = new Bundle();
                // The field is sent as its ordinal. restorePropertyValue turns the returned
                // "property_type" int back into a FilterField with values()[...], so both sides
                // rely on the same enum order.
                showSettings.putInt("property_type", item.property.ordinal());
                showSettings.putInt("FRAGMENT_TITLE_STRING_RES_ID", item.property.getLabelRes());
                showSettings.putInt("property_value_type", item.property.getKind().ordinal());
                showSettings.putSerializable("property_localized_values", localizedValues);
                // May be null for a row of a new filter that has never been set. Rows built in
                // EDIT mode always hold a list, which may be empty.
                showSettings.putSerializable("property_current_value", item.values);
                showSettings.putSerializable("property_current_valuestring", item.valueText);
                ((MainBaseActivity) getActivity()).showScreen(ScreenType.COLLECTION_LIST_FILTER_PROPERTY_VALUE, showSettings);
            });
        }

        /**
         * Shows the filter-name text box. It is only used for the single EDIT_TEXT row, which is
         * the fragment's editItem.
         */
        private void bindEditTextRow(View itemView, final ListItem item) {
            itemView.findViewById(R.id.space).setVisibility(View.GONE);
            itemView.findViewById(R.id.info_container).setVisibility(View.GONE);
            // The name row hides the label and value parts and shows only the text box, with the
            // stored name as its text and the suggested name as its hint.
            itemView.findViewById(R.id.edit_text).setVisibility(View.VISIBLE);

            ((MyMoviesEditText) itemView.findViewById(R.id.edit_text)).clearListeners();
            ((MyMoviesEditText) itemView.findViewById(R.id.edit_text)).setHint2(item.suggestedText);
            ((MyMoviesEditText) itemView.findViewById(R.id.edit_text)).setText2(item.valueText);
            ((MyMoviesEditText) itemView.findViewById(R.id.edit_text)).getEditText().requestFocus();
            ((MyMoviesEditText) itemView.findViewById(R.id.edit_text)).setTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every change is written straight into the bound ListItem, which buildFilter
                    // later reads as editItem.valueText, so no separate read of the view is
                    // needed. The watcher is attached after setText2, so filling in the stored
                    // text does not pass through it.
                    item.valueText = s.toString();
                }
            });

            // The name row always uses the full-width border because a space row follows it.
            itemView.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);

            // The view may be a recycled property row that still has the picker-opening listener,
            // so it is cleared here.
            itemView.setOnClickListener(null);
        }

        /**
         * Spacer row between groups. It shows only the space area and a full-width border that
         * closes the group above it.
         */
        private void bindSpaceRow(View itemView) {
            itemView.findViewById(R.id.space).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.info_container).setVisibility(View.GONE);
            itemView.findViewById(R.id.edit_text).setVisibility(View.GONE);

            itemView.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);

            itemView.setOnClickListener(null);
        }

        /**
         * Last row of the list. It is a spacer with both borders hidden, so nothing is drawn below
         * the final property row.
         */
        private void bindBottomSpaceRow(View itemView) {
            itemView.findViewById(R.id.space).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.info_container).setVisibility(View.GONE);
            itemView.findViewById(R.id.edit_text).setVisibility(View.GONE);

            itemView.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            itemView.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);

            itemView.setOnClickListener(null);
        }
    };

    /**
     * UNDEFINED is only the default in ListItem. buildListItems sets one of the other four on
     * every row it creates.
     */
    private enum RowType {
        UNDEFINED,
        SPACE,
        EDIT_TEXT,
        FILTER_PROPERTY,
        BOTTOM_SPACE
    };

    /**
     * One list row. Spacer and name rows keep property at UNDEFINED, which is why applyListItems'
     * switch and setPropertyValue's match never touch them.
     */
    private class ListItem {
        /**
         * Which filter field this row edits. It is only meaningful when rowType is
         * FILTER_PROPERTY.
         */
        public FilterField property = FilterField.UNDEFINED;
        public RowType rowType = RowType.UNDEFINED;
        /**
         * Set only on the row of the last FilterField constant, which selects the full-width
         * bottom border in bindFilterRow.
         */
        public boolean isLast = false;
        /**
         * Text shown for the row. For property rows it is also compared with the localized "not
         * specified" string to decide whether a field is in its not-specified state. For the name
         * row it is the typed name.
         */
        public String valueText = "";
        /**
         * Used only by the name row, as the hint and as the fallback placeholder when no name is
         * typed.
         */
        public String suggestedText = "";

        /**
         * The chosen values in the shape applyListItems expects for the field: a list of entries,
         * one TriState, one String, or a two-element from/to pair. Null means nothing was ever
         * chosen.
         */
        public ArrayList<Object> values = null;
    }

    /**
     * Done action. It returns true so the menu click counts as handled after the filter is saved.
     */
    private class DoneClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            saveFilter();
            return true;
        }
    }

    /**
     * Stays UNDEFINED only until onCreate reads the argument, which falls back to FILTER when none
     * is given.
     */
    private FilterMode mode = FilterMode.UNDEFINED;

    /**
     * Replaced once in onCreate by buildListItems. After that, only the row objects inside it
     * change.
     */
    private ArrayList<ListItem> listItems = new ArrayList<>();

    /**
     * Kept from onPrepareOptionsMenu so updateDoneButton can show or hide Done later. It is null
     * until the menu has been prepared, and updateDoneButton checks for that.
     */
    private Menu optionsMenu = null;
    private ItemAdapter adapter = null;
    /**
     * The name row. It is created only in FILTER and EDIT modes and stays null in QUICK_FILTER,
     * where neither buildFilter nor updateSuggestedName reads it.
     */
    private ListItem editItem = null;
    /**
     * Null until saveFilter runs. createArguments hands this back to the caller, so it is non-null
     * only after a save.
     */
    private Bundle resultBundle = null;
    private ListView listView = null;
    /**
     * Set only in EDIT mode, to the Filter object from FilterManager's list whose uuid matches the
     * argument. buildFilter changes that same object in place.
     */
    private Filter editedFilter = null;

    /**
     * Turns one field of a Filter into its row text. Lists join their entries with ", ", ranges
     * print "from - to", and tri-states print their label. Empty selections print "Any", and
     * fields flagged notSpecified print "not specified". For example, genres Drama and Comedy give
     * "Drama, Comedy, ", and the trailing separator is cut after the switch.
     */
    private String describeValue(FilterField type, Filter filter) {
        StringBuilder sb = new StringBuilder();

        switch (type) {
            case ITEM_TYPE:
                // These plain lists have no notSpecified flag, so they can only show "Any" or
                // their entries.
                if (filter.itemTypes.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.itemTypes) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case MEDIA_TYPE:
                // For fields with a notSpecified flag, the flag is checked before the list is
                // checked for emptiness, so a not-specified field shows that text even though its
                // values list is empty.
                if (filter.mediaTypes.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.mediaTypes.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (FilterMediaType key : filter.mediaTypes.values) {
                        sb.append(getString(key.getLabelRes()));
                        sb.append(", ");
                    }
                }
                break;
            case DIGITALCOPY:
                if (filter.digitalCopies.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.digitalCopies.values.size() == 0) {
                    sb.append(getString(R.string.any));
                }
                else {
                    for (String key : filter.digitalCopies.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case COVERTYPE:
                if (filter.coverTypeSelection.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.coverTypeSelection.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.coverTypeSelection.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case COUNTRY:
                if (filter.countryNames.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.countryNames) {
                        // Stored country names are mapped to a Country so the localized name
                        // resource is shown instead of the stored key.
                        final MovieDatabase.Country country = MovieDatabase.Country.fromName(key);
                        sb.append(getString(country.nameResId));
                        sb.append(", ");
                    }
                }
                break;
            case GENRE:
                if (filter.genres.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.genres.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.genres.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case CATEGORIES:
                if (filter.categorySelection.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.categorySelection.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.categorySelection.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case ADDED_DATE:
                // Added-date, rating and lent-due ranges have no notSpecified check here and use
                // "end" rather than "to" for their upper bound. Dates are stored as epoch
                // milliseconds and printed through formatDate.
                if (filter.addedDateRange.unbounded) {
                    sb.append(getString(R.string.any));
                } else {
                    sb.append(formatDate(new Date(filter.addedDateRange.from)));
                    sb.append(" - ");
                    sb.append(formatDate(new Date(filter.addedDateRange.end)));
                }
                break;
            case WATCHED:
                if (filter.watchedStates.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    // Only the first watched state is described, even when the list holds more.
                    // Recognised keys map to localized text, and any other key adds nothing.
                    String key = filter.watchedStates.get(0);

                    if ("Watched".equals(key)) {
                        sb.append(getString(R.string.watched));
                    } else if ("NotWatched".equals(key)) {
                        sb.append(getString(R.string.not_watched));
                    } else if (key.startsWith("WatchedBy")) {
                        sb.append(getString(R.string.watched_by));
                        sb.append(" ");
                        sb.append(key.substring(9));
                    }
                }
                break;
            case PARENTAL_RATING_FOR_MOVIES:
                if (filter.movieParentalRatings.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.movieParentalRatings.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (Integer key : filter.movieParentalRatings.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case PARENTAL_RATING_FOR_TV_SERIES:
                if (filter.seriesParentalRatings.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.seriesParentalRatings.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (Integer key : filter.seriesParentalRatings.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case RATING:
                // Rating bounds are appended as stored numbers. collectPropertyValues casts them
                // to int, but the text here uses their stored form.
                if (filter.ratingRange.unbounded) {
                    sb.append(getString(R.string.any));
                } else {
                    sb.append(filter.ratingRange.from);
                    sb.append(" - ");
                    sb.append(filter.ratingRange.end);
                }
                break;
            case PERSONAL_RATING:
                if (filter.personalRatingRange.unbounded) {
                    // Unbounded is checked before notSpecified. This text is correct only because
                    // applyListItems clears unbounded whenever it sets notSpecified on this range.
                    sb.append((getString(R.string.any)));
                } else if (filter.personalRatingRange.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.personalRatingRange.from);
                    sb.append(" - ");
                    sb.append(filter.personalRatingRange.to);
                }
                break;
            case RUNNING_TIME:
                if (filter.runningTimeRange.unbounded) {
                    sb.append(getString(R.string.any));
                } else if (filter.runningTimeRange.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.runningTimeRange.from);
                    sb.append(" - ");
                    sb.append(filter.runningTimeRange.to);
                }
                break;
            case YEAR:
                if (filter.yearRange.unbounded) {
                    sb.append(getString(R.string.any));
                } else if (filter.yearRange.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.yearRange.from);
                    sb.append(" - ");
                    sb.append(filter.yearRange.to);
                }
                break;
            case RELEASE_DATE:
                if (filter.releaseDateRange.unbounded) {
                    sb.append(getString(R.string.any));
                } else if (filter.releaseDateRange.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(formatDate(new Date(filter.releaseDateRange.from)));
                    sb.append(" - ");
                    sb.append(formatDate(new Date(filter.releaseDateRange.to)));
                }
                break;
            case STUDIO:
                if (filter.studios.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.studios.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.studios.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case VIDEO_FORMAT:
                if (filter.resolutions.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.resolutions.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (VideoFormat key : filter.resolutions.values) {
                        sb.append(key.getLabel());
                        sb.append(", ");
                    }
                }
                break;
            case IS_MASTEREDIN4K:
                // Tri-state fields always describe themselves through the label of their current
                // TriState, ANY included, so there is no separate "Any" branch.
                sb.append(getString(filter.masteredIn4k.getLabelRes()));
                break;
            case IS_3D:
                sb.append(getString(filter.is3d.getLabelRes()));
                break;
            case ASPECT_RATIO:
                if (filter.aspectRatios.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.aspectRatios.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.aspectRatios.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case AUDIOTRACK_LANGUAGE:
                if (filter.audioTrackLanguages.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.audioTrackLanguages.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.audioTrackLanguages.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case AUDIOFORMAT:
                if (filter.audioFormats.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.audioFormats.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.audioFormats.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case AUDIOCHANNELS:
                if (filter.audioChannels.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.audioChannels) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case SUBTITLE_LANGUAGE:
                if (filter.subtitleLanguages.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.subtitleLanguages.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.subtitleLanguages.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case LOANED_OUT:
                sb.append(getString(filter.loanedOut.getLabelRes()));
                break;
            case LENT_DUE:
                if (filter.lentDueRange.unbounded) {
                    sb.append(getString(R.string.any));
                } else {
                    sb.append(formatDate(new Date(filter.lentDueRange.from)));
                    sb.append(" - ");
                    sb.append(formatDate(new Date(filter.lentDueRange.end)));
                }
                break;
            case LENT_TO:
                if (filter.lentTo.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.lentTo) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case PURCHASE_DATE:
                if (filter.purchaseDateRange.unbounded) {
                    sb.append(getString(R.string.any));
                } else if (filter.purchaseDateRange.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(formatDate(new Date(filter.purchaseDateRange.from)));
                    sb.append(" - ");
                    sb.append(formatDate(new Date(filter.purchaseDateRange.to)));
                }
                break;
            case PURCHASE_PLACE:
                if (filter.purchasePlaces.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.purchasePlaces.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.purchasePlaces.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case CONDITION:
                if (filter.conditions.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.conditions.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.conditions.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case LOCATION:
                if (filter.locations.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.locations.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.locations.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case NOTES:
                // Notes and tags are single free-text strings, shown as typed. A null or empty
                // string shows "Any".
                if (TextUtils.isEmpty(filter.notes)) {
                    sb.append(getString(R.string.any));
                } else {
                    sb.append(filter.notes);
                }
                break;
            case TAGS:
                if (TextUtils.isEmpty(filter.tags)) {
                    sb.append(getString(R.string.any));
                } else {
                    sb.append(filter.tags);
                }
                break;
            case ONLINE:
                sb.append(getString(filter.online.getLabelRes()));
                break;
            case PRODUCTION_COMPANIES:
                if (filter.productionCompanies.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.productionCompanies.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.productionCompanies.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case SPOKEN_LANGUAGES:
                if (filter.spokenLanguages.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.spokenLanguages.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String key : filter.spokenLanguages.values) {
                        sb.append(key);
                        sb.append(", ");
                    }
                }
                break;
            case BUDGET:
                // Budget and revenue bounds print as raw numbers with no grouping or currency
                // formatting.
                if (filter.budgetRange.unbounded) {
                    sb.append(getString(R.string.any));
                } else if (filter.budgetRange.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.budgetRange.from);
                    sb.append(" - ");
                    sb.append(filter.budgetRange.to);
                }
                break;
            case REVENUE:
                if (filter.revenueRange.unbounded) {
                    sb.append(getString(R.string.any));
                } else if (filter.revenueRange.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.revenueRange.from);
                    sb.append(" - ");
                    sb.append(filter.revenueRange.to);
                }
                break;
        }
        // Every list branch leaves a trailing ", " after its last entry. Cutting the last two
        // characters turns "A, B, " into "A, B". Single-value and range branches never end that
        // way, so they are left as they are.
        String result = sb.toString();

        if (result.endsWith(", ")) {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }

    /**
     * Produces the Filter to save. FILTER and QUICK_FILTER create a new Filter with a fresh random
     * UUID, while EDIT reuses editedFilter. Every mode then gets a new change time and is marked
     * not uploaded before all rows are copied in. An empty typed name stores the suggested text as
     * the placeholder instead of setting name.
     */
    private Filter buildFilter() {
        Filter newFilter = null;

        // The FilterManager mode passed to the constructor mirrors this fragment's mode. The two
        // enums are separate types even though they share constant names.
        if (mode == FilterMode.FILTER) {
            newFilter = new Filter(FilterManager.FilterMode.FILTER);
            newFilter.uuid = UUID.randomUUID().toString();
            // TextUtils.isEmpty treats null and "" alike, so an untouched name row falls back to
            // the suggestion produced by newFilterName or updateSuggestedName.
            if (TextUtils.isEmpty(editItem.valueText)) {
                newFilter.placeholder = editItem.suggestedText;
            } else {
                newFilter.name = editItem.valueText;
            }
        }
        else if (mode == FilterMode.QUICK_FILTER) {
            // Quick filters have no name row, so neither name nor placeholder is set.
            newFilter = new Filter(FilterManager.FilterMode.QUICK_FILTER);
            newFilter.uuid = UUID.randomUUID().toString();
        }
        else if (mode == FilterMode.EDIT) {
            // The edited Filter keeps its uuid, so saving replaces its content instead of creating
            // a second filter.
            if (TextUtils.isEmpty(editItem.valueText)) {
                editedFilter.placeholder = editItem.suggestedText;
            } else {
                editedFilter.name = editItem.valueText;
            }
            newFilter = editedFilter;
        }

        // Change time is wall-clock milliseconds, and uploaded is reset so the filter counts as
        // not yet uploaded after every save, edits included.
        newFilter.dataChanged = new Date().getTime();
        newFilter.uploaded = false;
        // Runs last so the row values overwrite every editable field, whether the Filter is new or
        // edited.
        applyListItems(newFilter);

        return newFilter;
    }

    /**
     * Handler for Done. The steps run in order: build, register with FilterManager, make it the
     * current filter, persist, start the background FilterCheckTask, set resultBundle, then leave
     * the screen.
     */
    private void saveFilter() {
        final Filter newFilter = buildFilter();

        // The filter is added and made current before save(), so both changes are in the persisted
        // state.
        FilterManager.getInstance().addFilter(newFilter);
        FilterManager.getInstance().setCurrentFilter(newFilter);

        FilterManager.getInstance().save();

        // The task gets only a weak reference to the context, so it does not keep this fragment's
        // context alive while it runs on the shared thread pool after the fragment has gone.
        FilterCheckTask task = new FilterCheckTask(new WeakReference<>(getContext()));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Set before handleFragmentBack, so createArguments returns a non-null Bundle to whoever
        // handles the return from this screen.
        resultBundle = new Bundle();
        ((MainBaseActivity) getActivity()).handleFragmentBack(this);
    }

    /**
     * Called from onResume to pick up the result of the value picker opened by bindFilterRow. It
     * only acts when the activity's pending arguments belong to
     * COLLECTION_LIST_FILTER_PROPERTY_VALUE, and it consumes them so a later resume does not apply
     * them again.
     */
    private void restorePropertyValue() {
        if (getActivity() == null) return;

        MainBaseActivity activity = (MainBaseActivity) getActivity();
        if (activity == null) return;

        if (activity.matchesPendingArguments(ScreenType.COLLECTION_LIST_FILTER_PROPERTY_VALUE)) {
            final Bundle b = activity.consumePendingArguments();
            // The returned keys differ from the ones sent: "property_value" and
            // "property_value_string" rather than "property_current_value" and
            // "property_current_valuestring". The int is again a FilterField ordinal.
            setPropertyValue(FilterField.values()[b.getInt("property_type")], (ArrayList<Object>) b.getSerializable("property_value"), b.getString("property_value_string"));
            // Only new named filters get a suggested name that follows the chosen values. EDIT
            // keeps the filter's stored placeholder, and QUICK_FILTER has no name row.
            if (mode == FilterMode.FILTER) {
                updateSuggestedName();
            }
            // The adapter exists by now because onResume always runs after onCreateView, which
            // created it in setupListView. Notifying redraws the changed row text and colour.
            adapter.notifyDataSetChanged();
            updateDoneButton();
        }
    }

    /**
     * Row order is a top spacer; then, in FILTER and EDIT modes, the name row and another spacer;
     * then one property row for each shown FilterField in enum order; then the bottom spacer. New
     * filters start every property row at "Any" with null values, while EDIT rows are filled from
     * editedFilter.
     */
    private ArrayList<ListItem> buildListItems() {
        ArrayList<ListItem> result = new ArrayList<ListItem>();

        result.clear();

        ListItem spaceItem = new ListItem();
        spaceItem.rowType = RowType.SPACE;
        result.add(spaceItem);

        // QUICK_FILTER skips this block, so it has no name row and editItem stays null.
        if (mode == FilterMode.FILTER || mode == FilterMode.EDIT) {
            editItem = new ListItem();
            editItem.rowType = RowType.EDIT_TEXT;

            // Every named filter first gets a generated name as its suggestion. EDIT then
            // overwrites both text and suggestion with the stored name and placeholder.
            editItem.suggestedText = FilterManager.getInstance().newFilterName();

            if (mode == FilterMode.EDIT) {
                editItem.valueText = editedFilter.name;
                editItem.suggestedText = editedFilter.placeholder;
            }
            result.add(editItem);

            spaceItem = new ListItem();
            spaceItem.rowType = RowType.SPACE;
            result.add(spaceItem);
        }

        // Fields are visited in enum declaration order, which is the order the rows appear on
        // screen.
        for (FilterField field : FilterField.values()) {
            // Internal bookkeeping fields are not shown as editable properties
            if (field == FilterField.UNDEFINED ||
            field == FilterField.NAME ||
            field == FilterField.PLACEHOLDER ||
            field == FilterField.DATA_CHANGED ||
            field == FilterField.UUID ||
            field == FilterField.UPLOADED ||
            field == FilterField.DELETED) continue;

            if (mode == FilterMode.EDIT) {
                final ListItem listItem = new ListItem();
                listItem.property = field;
                listItem.rowType = RowType.FILTER_PROPERTY;
                // Text and values are both taken from the same Filter, so the row's colour, the
                // Done button and a later applyListItems all see the saved state. A field with
                // nothing set gets an empty list rather than null.
                listItem.valueText = describeValue(field, editedFilter);

                listItem.values = collectPropertyValues(field, editedFilter);

                result.add(listItem);

                // Compared with the last enum ordinal, so only the final FilterField constant's
                // row is marked last.
                if (field.ordinal() == FilterField.values().length - 1) {
                    listItem.isLast = true;
                }
            }
            else {
                final ListItem listItem = new ListItem();
                listItem.property = field;
                listItem.rowType = RowType.FILTER_PROPERTY;
                // A new row has null values and the "Any" text. applyListItems then resets these
                // fields to empty lists, unbounded ranges, ANY or empty text, while a notSpecified
                // flag on a list field is left as the new Filter holds it.
                listItem.valueText = getActivity().getString(R.string.any);
                result.add(listItem);

                if (field.ordinal() == FilterField.values().length - 1) {
                    listItem.isLast = true;
                }
            }
        }

        // Closes the list with a border-less spacer after the last property row.
        spaceItem = new ListItem();
        spaceItem.rowType = RowType.BOTTOM_SPACE;
        result.add(spaceItem);

        return result;
    }

    /**
     * Done is shown only when some row has at least one chosen value or shows the "not specified"
     * text. This keeps a filter with every field at "Any" from being saved. The loop stops at the
     * first row that meets either condition.
     */
    private void updateDoneButton() {
        boolean hasValues = false;
        boolean notSpecified = false;
        for (ListItem item : listItems) {
            // Spacer and name rows always have null values. New property rows also have null
            // values until a value is picked.
            if (item.values != null && item.values.size() > 0) {
                hasValues = true;
                break;
            }
            if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                notSpecified = true;
                break;
            }
        }

        // Called from onPrepareOptionsMenu and after each picked value. Before the menu exists
        // there is nothing to update, and the next menu preparation calls this again.
        if (optionsMenu != null) {
            if (optionsMenu.findItem(R.id.action_bar_btn_done) != null) {

                if (hasValues || notSpecified) {
                    optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(true);
                }
                else {
                    optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(false);
                }
            }
        }
    }

    // Uses the only set property value as the suggested name, or a generated name when several are set
    private void updateSuggestedName() {
        // A name the user typed always wins, so the suggestion is left alone once the text box is
        // non-empty.
        if (!TextUtils.isEmpty(editItem.valueText)) return;

        String value = "";
        int valueCount = 0;

        // Counts rows with chosen values and remembers the text of the last one seen. A second
        // such row stops the scan and falls back to a generated name. For example, only Genre set
        // to "Drama" suggests "Drama", while Genre and Year both set suggest newFilterName().
        for (ListItem item : listItems) {
            if (item.values != null && item.values.size() > 0) {
                value = item.valueText;
                valueCount++;
                if (valueCount > 1) {
                    editItem.suggestedText = FilterManager.getInstance().newFilterName();
                    return;
                }
            }
        }
        // Reached with a count of zero or one. With one row set, that row's display text becomes
        // the suggestion. With none set, the suggestion becomes the initial value.
        editItem.suggestedText = value;
    }

    @Override
    public Bundle createArguments() {
        return resultBundle;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return ScreenType.CREATE_COLLECTION_LIST_FILTER;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public int getTitleResId() {
        return mode == FilterMode.QUICK_FILTER ? R.string.quick_filter : R.string.menu_Filter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The stored int is an ordinal of FilterMode. FILTER is used when the argument is missing.
        mode = FilterMode.values()[getArguments().getInt("mode", FilterMode.FILTER.ordinal())];
        if (mode == FilterMode.EDIT) {
            // The uuid is compared with each known filter's uuid, and the first match is edited.
            // The "" default can only match a filter whose uuid is an empty string.
            String uuid = getArguments().getString("FilterUuid", "");

            for (Filter filter : FilterManager.getInstance().getFilters()) {
                if (!uuid.equals(filter.uuid)) continue;

                editedFilter = filter;
                break;
            }
        }

        // Built once for the fragment's lifetime. setupListView later wraps this same list in the
        // adapter.
        listItems = buildListItems();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a ListView with the id android.R.id.list, which setupListView
        // looks up.
        View rootView = inflater.inflate(R.layout.create_collection_filter, container, false);
        setupListView(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainBaseActivity) getActivity()).hideKeyboardForced();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        optionsMenu.clear();
        optionsMenu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.done))
                .setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new DoneClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        updateDoneButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        restorePropertyValue();
    }

    /**
     * Turns one field of a Filter into the values list a row carries, in the same shape
     * applyListItems reads back. Lists are copied entry by entry. Bounded ranges become a
     * two-element [from, to] pair of Dates or ints. Tri-states give one element unless ANY, and
     * notes and tags give one string when non-empty. Unset or not-specified fields give an empty
     * list.
     */
    private ArrayList<Object> collectPropertyValues(FilterField type, Filter filter) {
        ArrayList<Object> result = new ArrayList<Object>();

        switch (type) {
            // Plain lists are copied in whole. An empty list leaves the row with no values, so it
            // counts as unset.
            case ITEM_TYPE:
                result.addAll(filter.itemTypes);
                break;
            case MEDIA_TYPE:
                result.addAll(filter.mediaTypes.values);
                break;
            case DIGITALCOPY:
                result.addAll(filter.digitalCopies.values);
                break;
            case COVERTYPE:
                result.addAll(filter.coverTypeSelection.values);
                break;
            case COUNTRY:
                result.addAll(filter.countryNames);
                break;
            case GENRE:
                result.addAll(filter.genres.values);
                break;
            case CATEGORIES:
                result.addAll(filter.categorySelection.values);
                break;
            case ADDED_DATE:
                // Date ranges are turned from epoch milliseconds into Date objects, because
                // applyListItems casts these entries to Date and calls getTime.
                if (filter.addedDateRange.unbounded == false) {
                    result.add(new Date(filter.addedDateRange.from));
                    result.add(new Date(filter.addedDateRange.end));
                }
                break;
            case WATCHED:
                result.addAll(filter.watchedStates);
                break;
            case PARENTAL_RATING_FOR_MOVIES:
                result.addAll(filter.movieParentalRatings.values);
                break;
            case PARENTAL_RATING_FOR_TV_SERIES:
                result.addAll(filter.seriesParentalRatings.values);
                break;
            case RATING:
                if (filter.ratingRange.unbounded == false) {
                    // Rating, personal-rating, running-time and year bounds are cast to int and
                    // boxed as Integer, matching the (Integer) casts in applyListItems.
                    result.add((int) filter.ratingRange.from);
                    result.add((int) filter.ratingRange.end);
                }
                break;
            case PERSONAL_RATING:
                if (filter.personalRatingRange.unbounded == false && filter.personalRatingRange.notSpecified == false) {
                    result.add((int) filter.personalRatingRange.from);
                    result.add((int) filter.personalRatingRange.to);
                }
                break;
            case RUNNING_TIME:
                if (filter.runningTimeRange.unbounded == false && filter.runningTimeRange.notSpecified == false) {
                    result.add((int) filter.runningTimeRange.from);
                    result.add((int) filter.runningTimeRange.to);
                }
                break;
            case YEAR:
                if (filter.yearRange.unbounded == false && filter.yearRange.notSpecified == false) {
                    result.add((int) filter.yearRange.from);
                    result.add((int) filter.yearRange.to);
                }
                break;
            case RELEASE_DATE:
                if (filter.releaseDateRange.unbounded == false && filter.releaseDateRange.notSpecified == false) {
                    result.add(new Date(filter.releaseDateRange.from));
                    result.add(new Date(filter.releaseDateRange.to));
                }
                break;
            case STUDIO:
                // A not-specified selection gives no values. Its state is carried by the row text,
                // which describeValue set to "not specified" and which applyListItems checks.
                if (!filter.studios.notSpecified && filter.studios.values.size() > 0) {
                    result.addAll(filter.studios.values);
                }
                break;
            case VIDEO_FORMAT:
                result.addAll(filter.resolutions.values);
                break;
            case IS_MASTEREDIN4K:
                // ANY means no restriction, so it is left out, and an empty list makes the row
                // read as unset.
                if (filter.masteredIn4k != TriState.ANY) {
                    result.add(filter.masteredIn4k);
                }
                break;
            case IS_3D:
                if (filter.is3d != TriState.ANY) {
                    result.add(filter.is3d);
                }
                break;
            case ASPECT_RATIO:
                if (!filter.aspectRatios.notSpecified && filter.aspectRatios.values.size() > 0) {
                    result.addAll(filter.aspectRatios.values);
                }
                break;
            case AUDIOTRACK_LANGUAGE:
                if (!filter.audioTrackLanguages.notSpecified && filter.audioTrackLanguages.values.size() > 0) {
                    result.addAll(filter.audioTrackLanguages.values);
                }
                break;
            case AUDIOFORMAT:
                if (!filter.audioFormats.notSpecified && filter.audioFormats.values.size() > 0) {
                    result.addAll(filter.audioFormats.values);
                }
                break;
            case AUDIOCHANNELS:
                result.addAll(filter.audioChannels);
                break;
            case SUBTITLE_LANGUAGE:
                if (!filter.subtitleLanguages.notSpecified && filter.subtitleLanguages.values.size() > 0) {
                    result.addAll(filter.subtitleLanguages.values);
                }
                break;
            case LOANED_OUT:
                if (filter.loanedOut != TriState.ANY) {
                    result.add(filter.loanedOut);
                }
                break;
            case LENT_DUE:
                if (filter.lentDueRange.unbounded == false) {
                    result.add(new Date(filter.lentDueRange.from));
                    result.add(new Date(filter.lentDueRange.end));
                }
                break;
            case LENT_TO:
                result.addAll(filter.lentTo);
                break;
            case PURCHASE_DATE:
                if (filter.purchaseDateRange.unbounded == false && filter.purchaseDateRange.notSpecified == false) {
                    result.add(new Date(filter.purchaseDateRange.from));
                    result.add(new Date(filter.purchaseDateRange.to));
                }
                break;
            case PURCHASE_PLACE:
                if (!filter.purchasePlaces.notSpecified && filter.purchasePlaces.values.size() > 0) {
                    result.addAll(filter.purchasePlaces.values);
                }
                break;
            case CONDITION:
                if (!filter.conditions.notSpecified && filter.conditions.values.size() > 0) {
                    result.addAll(filter.conditions.values);
                }
                break;
            case LOCATION:
                if (!filter.locations.notSpecified && filter.locations.values.size() > 0) {
                    result.addAll(filter.locations.values);
                }
                break;
            case NOTES:
                // Free text becomes a single-entry list. applyListItems only takes it back when
                // the list has exactly one entry.
                if (!TextUtils.isEmpty(filter.notes)) {
                    result.add(filter.notes);
                }
                break;
            case TAGS:
                if (!TextUtils.isEmpty(filter.tags)) {
                    result.add(filter.tags);
                }
                break;
            case ONLINE:
                if (filter.online != TriState.ANY) {
                    result.add(filter.online);
                }
                break;
            case PRODUCTION_COMPANIES:
                if (!filter.productionCompanies.notSpecified && filter.productionCompanies.values.size() > 0) {
                    result.addAll(filter.productionCompanies.values);
                }
                break;
            case SPOKEN_LANGUAGES:
                if (!filter.spokenLanguages.notSpecified && filter.spokenLanguages.values.size() > 0) {
                    result.addAll(filter.spokenLanguages.values);
                }
                break;
            case BUDGET:
                if (filter.budgetRange.unbounded == false && filter.budgetRange.notSpecified == false) {
                    // Budget and revenue bounds are added without an int cast. applyListItems
                    // reads them back with (Long) casts.
                    result.add(filter.budgetRange.from);
                    result.add(filter.budgetRange.to);
                }
                break;
            case REVENUE:
                if (filter.revenueRange.unbounded == false && filter.revenueRange.notSpecified == false) {
                    result.add(filter.revenueRange.from);
                    result.add(filter.revenueRange.to);
                }
                break;
        }

        return result;
    }

    /**
     * Stores a picked result on every row whose field matches. buildListItems creates one row per
     * field, so this updates one row. The values list is stored as given, not copied.
     */
    private void setPropertyValue(FilterField type, ArrayList<Object> values, String valueString) {
        for (ListItem item : listItems) {
            if (item.property == type) {
                item.values = values;
                item.valueText = valueString;
            }
        }
    }

    /**
     * Copies every row into the Filter. Each field is first reset to its empty or unbounded state
     * and then filled from the row, so values from an edited filter never leak through. "Not
     * specified" is recognised only by comparing the row text with the localized notspecified
     * string, and that check takes priority over any values.
     */
    private void applyListItems(Filter filter) {
        for (ListItem item : listItems) {
            // Spacer and name rows have property UNDEFINED, which matches no case, so they change
            // nothing.
            switch (item.property) {
                case ITEM_TYPE:
                    // Plain lists have no not-specified state: they are cleared and refilled from
                    // the row, each entry cast to the list's element type.
                    filter.itemTypes.clear();
                    if (item.values != null) {
                        for (Object code : item.values) {
                            filter.itemTypes.add((String) code);
                        }
                    }
                    break;
                case MEDIA_TYPE:
                    // Selection fields: the list is always cleared. The "not specified" text sets
                    // the flag. Otherwise a non-null values list clears the flag and fills the
                    // list. A null values list with any other text, as on an untouched new row,
                    // leaves the flag as it was.
                    filter.mediaTypes.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.mediaTypes.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.mediaTypes.notSpecified = false;
                        for (Object code : item.values) {
                            filter.mediaTypes.values.add((FilterMediaType) code);
                        }
                    }
                    break;
                case DIGITALCOPY:
                    filter.digitalCopies.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.digitalCopies.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.digitalCopies.notSpecified = false;
                        for (Object code : item.values) {
                            filter.digitalCopies.values.add((String) code);
                        }
                    }
                    break;
                case COVERTYPE:
                    filter.coverTypeSelection.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.coverTypeSelection.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.coverTypeSelection.notSpecified = false;
                        for (Object code : item.values) {
                            filter.coverTypeSelection.values.add((String) code);
                        }
                    }
                    break;
                case COUNTRY:
                    filter.countryNames.clear();
                    if (item.values != null) {
                        for (Object code : item.values) {
                            filter.countryNames.add((String) code);
                        }
                    }
                    break;
                case GENRE:
                    filter.genres.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.genres.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.genres.notSpecified = false;
                        for (Object code : item.values) {
                            filter.genres.values.add((String) code);
                        }
                    }
                    break;
                case CATEGORIES:
                    filter.categorySelection.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.categorySelection.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.categorySelection.notSpecified = false;
                        for (Object code : item.values) {
                            filter.categorySelection.values.add((String) code);
                        }
                    }
                    break;
                case ADDED_DATE:
                    // These ranges have no not-specified state. They stay unbounded at -1/-1
                    // unless the row holds exactly two Dates, which become epoch-millisecond
                    // bounds.
                    filter.addedDateRange.end = -1l;
                    filter.addedDateRange.from = -1l;
                    filter.addedDateRange.unbounded = true;

                    if (item.values != null && item.values.size() == 2) {
                        final Date from = (Date) item.values.get(0);
                        final Date to = (Date) item.values.get(1);
                        filter.addedDateRange.from = from.getTime();
                        filter.addedDateRange.end = to.getTime();
                        filter.addedDateRange.unbounded = false;
                    }
                    break;
                case WATCHED:
                    filter.watchedStates.clear();
                    if (item.values != null) {
                        for (Object code : item.values) {
                            filter.watchedStates.add((String) code);
                        }
                    }
                    break;
                case PARENTAL_RATING_FOR_MOVIES:
                    filter.movieParentalRatings.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.movieParentalRatings.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.movieParentalRatings.notSpecified = false;
                        for (Object code : item.values) {
                            filter.movieParentalRatings.values.add((Integer) code);
                        }
                    }
                    break;
                case PARENTAL_RATING_FOR_TV_SERIES:
                    filter.seriesParentalRatings.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.seriesParentalRatings.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.seriesParentalRatings.notSpecified = false;
                        for (Object code : item.values) {
                            filter.seriesParentalRatings.values.add((Integer) code);
                        }
                    }
                    break;
                case RATING:
                    // Rating bounds are taken from two Integer entries, and any other count leaves
                    // the range unbounded.
                    filter.ratingRange.end = -1l;
                    filter.ratingRange.from = -1l;
                    filter.ratingRange.unbounded = true;

                    if (item.values != null && item.values.size() == 2) {
                        filter.ratingRange.from = (Integer) item.values.get(0);
                        filter.ratingRange.end = (Integer) item.values.get(1);
                        filter.ratingRange.unbounded = false;
                    }
                    break;
                case PERSONAL_RATING:
                    // Four-state reset: both bounds -1, unbounded true and notSpecified false.
                    // "Not specified" text flips the two flags. Two values set the bounds. Any
                    // other count stays unbounded.
                    filter.personalRatingRange.to = -1;
                    filter.personalRatingRange.from = -1;
                    filter.personalRatingRange.unbounded = true;
                    filter.personalRatingRange.notSpecified = false;

                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.personalRatingRange.unbounded = false;
                        filter.personalRatingRange.notSpecified = true;
                    }
                    else if (item.values != null && item.values.size() == 2) {
                        filter.personalRatingRange.from = (Integer) item.values.get(0);
                        filter.personalRatingRange.to = (Integer)item.values.get(1);
                        filter.personalRatingRange.unbounded = false;
                        filter.personalRatingRange.notSpecified = false;
                    }
                    break;
                case RUNNING_TIME:
                    filter.runningTimeRange.to = -1;
                    filter.runningTimeRange.from = -1;
                    filter.runningTimeRange.unbounded = true;
                    filter.runningTimeRange.notSpecified = false;

                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        // This branch sets notSpecified and clears unbounded, so describeValue,
                        // which checks unbounded first, shows "not specified".
                        filter.runningTimeRange.unbounded = false;
                        filter.runningTimeRange.notSpecified = true;
                    }
                    else if (item.values != null && item.values.size() == 2) {
                        filter.runningTimeRange.notSpecified = false;
                        filter.runningTimeRange.from = (Integer) item.values.get(0);
                        filter.runningTimeRange.to = (Integer)item.values.get(1);
                        filter.runningTimeRange.unbounded = false;
                    }
                    break;
                case YEAR:
                    // For example, values [1990, 1999] give from 1990 and to 1999 with both flags
                    // false. A single value, or three, leaves the year range unbounded.
                    filter.yearRange.to = -1;
                    filter.yearRange.from = -1;
                    filter.yearRange.unbounded = true;
                    filter.yearRange.notSpecified = false;

                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.yearRange.unbounded = false;
                        filter.yearRange.notSpecified = true;
                    }
                    else if (item.values != null && item.values.size() == 2) {
                        filter.yearRange.from = (Integer) item.values.get(0);
                        filter.yearRange.to = (Integer)item.values.get(1);
                        filter.yearRange.unbounded = false;
                        filter.yearRange.notSpecified = false;
                    }
                    break;
                case RELEASE_DATE:
                    filter.releaseDateRange.to = -1;
                    filter.releaseDateRange.from = -1;
                    filter.releaseDateRange.unbounded = true;
                    filter.releaseDateRange.notSpecified = false;

                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.releaseDateRange.unbounded = false;
                        filter.releaseDateRange.notSpecified = true;
                    }
                    else if (item.values != null && item.values.size() == 2) {
                        // Like the other date ranges, the two Date entries are stored as epoch
                        // milliseconds.
                        final Date from = (Date) item.values.get(0);
                        final Date to = (Date) item.values.get(1);
                        filter.releaseDateRange.from = from.getTime();
                        filter.releaseDateRange.to = to.getTime();
                        filter.releaseDateRange.unbounded = false;
                        filter.releaseDateRange.notSpecified = false;
                    }
                    break;
                case STUDIO:
                    filter.studios.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.studios.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.studios.notSpecified = false;
                        for (Object code : item.values) {
                            filter.studios.values.add((String) code);
                        }
                    }
                    break;
                case VIDEO_FORMAT:
                    filter.resolutions.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.resolutions.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.resolutions.notSpecified = false;
                        for (Object code : item.values) {
                            filter.resolutions.values.add((VideoFormat) code);
                        }
                    }
                    break;
                case IS_MASTEREDIN4K:
                    // The first entry, when there is one, becomes the setting. Otherwise the field
                    // stays ANY. Entries after the first are ignored.
                    filter.masteredIn4k = TriState.ANY;
                    if (item.values != null) {
                        if (item.values.size() > 0) {
                            filter.masteredIn4k = (TriState) item.values.get(0);
                        }
                    }
                    break;
                case IS_3D:
                    filter.is3d = TriState.ANY;
                    if (item.values != null) {
                        if (item.values.size() > 0) {
                            filter.is3d = (TriState) item.values.get(0);
                        }
                    }
                    break;
                case ASPECT_RATIO:
                    filter.aspectRatios.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.aspectRatios.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.aspectRatios.notSpecified = false;
                        for (Object code : item.values) {
                            filter.aspectRatios.values.add((String) code);
                        }
                    }
                    break;
                case AUDIOTRACK_LANGUAGE:
                    filter.audioTrackLanguages.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.audioTrackLanguages.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.audioTrackLanguages.notSpecified = false;
                        for (Object code : item.values) {
                            filter.audioTrackLanguages.values.add((String) code);
                        }
                    }
                    break;
                case AUDIOFORMAT:
                    filter.audioFormats.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.audioFormats.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.audioFormats.notSpecified = false;
                        for (Object code : item.values) {
                            filter.audioFormats.values.add((String) code);
                        }
                    }
                    break;
                case AUDIOCHANNELS:
                    filter.audioChannels.clear();
                    if (item.values != null) {
                        for (Object code : item.values) {
                            filter.audioChannels.add((String) code);
                        }
                    }
                    break;
                case SUBTITLE_LANGUAGE:
                    filter.subtitleLanguages.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.subtitleLanguages.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.subtitleLanguages.notSpecified = false;
                        for (Object code : item.values) {
                            filter.subtitleLanguages.values.add((String) code);
                        }
                    }
                    break;
                case LOANED_OUT:
                    filter.loanedOut = TriState.ANY;
                    if (item.values != null) {
                        if (item.values.size() > 0) {
                            filter.loanedOut = (TriState) item.values.get(0);
                        }
                    }
                    break;
                case LENT_DUE:
                    filter.lentDueRange.end = -1l;
                    filter.lentDueRange.from = -1l;
                    filter.lentDueRange.unbounded = true;

                    if (item.values != null && item.values.size() == 2) {
                        final Date from = (Date) item.values.get(0);
                        final Date to = (Date) item.values.get(1);
                        filter.lentDueRange.from = from.getTime();
                        filter.lentDueRange.end = to.getTime();
                        filter.lentDueRange.unbounded = false;
                    }
                    break;
                case LENT_TO:
                    filter.lentTo.clear();
                    if (item.values != null) {
                        for (Object code : item.values) {
                            filter.lentTo.add((String) code);
                        }
                    }
                    break;
                case PURCHASE_DATE:
                    filter.purchaseDateRange.to = -1;
                    filter.purchaseDateRange.from = -1;
                    filter.purchaseDateRange.unbounded = true;
                    filter.purchaseDateRange.notSpecified = false;

                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.purchaseDateRange.unbounded = false;
                        filter.purchaseDateRange.notSpecified = true;
                    }
                    else if (item.values != null && item.values.size() == 2) {
                        Date from = (Date) item.values.get(0);
                        Date to = (Date)item.values.get(1);
                        filter.purchaseDateRange.from = from.getTime();
                        filter.purchaseDateRange.to = to.getTime();
                        filter.purchaseDateRange.unbounded = false;
                        filter.purchaseDateRange.notSpecified = false;
                    }
                    break;
                case PURCHASE_PLACE:
                    filter.purchasePlaces.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.purchasePlaces.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.purchasePlaces.notSpecified = false;
                        for (Object code : item.values) {
                            filter.purchasePlaces.values.add((String) code);
                        }
                    }
                    break;
                case CONDITION:
                    filter.conditions.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.conditions.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.conditions.notSpecified = false;
                        for (Object code : item.values) {
                            filter.conditions.values.add((String) code);
                        }
                    }
                    break;
                case LOCATION:
                    filter.locations.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.locations.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.locations.notSpecified = false;
                        for (Object code : item.values) {
                            filter.locations.values.add((String) code);
                        }
                    }
                    break;
                case NOTES:
                    // Notes and tags are reset to empty text and take the row's string only when
                    // exactly one value is present.
                    filter.notes = "";
                    if (item.values != null) {
                        if (item.values.size() == 1) {
                            filter.notes = (String) item.values.get(0);
                        }
                    }
                    break;
                case TAGS:
                    filter.tags = "";
                    if (item.values != null) {
                        if (item.values.size() == 1) {
                            filter.tags = (String) item.values.get(0);
                        }
                    }
                    break;
                case ONLINE:
                    filter.online = TriState.ANY;
                    if (item.values != null) {
                        if (item.values.size() > 0) {
                            filter.online = (TriState) item.values.get(0);
                        }
                    }
                    break;
                case PRODUCTION_COMPANIES:
                    filter.productionCompanies.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.productionCompanies.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.productionCompanies.notSpecified = false;
                        for (Object code : item.values) {
                            filter.productionCompanies.values.add((String) code);
                        }
                    }
                    break;
                case SPOKEN_LANGUAGES:
                    filter.spokenLanguages.values.clear();
                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.spokenLanguages.notSpecified = true;
                    }
                    else if (item.values != null) {
                        filter.spokenLanguages.notSpecified = false;
                        for (Object code : item.values) {
                            filter.spokenLanguages.values.add((String) code);
                        }
                    }
                    break;
                case BUDGET:
                    filter.budgetRange.to = -1;
                    filter.budgetRange.from = -1;
                    filter.budgetRange.unbounded = true;
                    filter.budgetRange.notSpecified = false;

                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.budgetRange.unbounded = false;
                        filter.budgetRange.notSpecified = true;
                    }
                    else if (item.values != null && item.values.size() == 2) {
                        // Budget and revenue bounds are read as Long. This matches how
                        // collectPropertyValues adds them without an int cast.
                        filter.budgetRange.from = (Long) item.values.get(0);
                        filter.budgetRange.to = (Long)item.values.get(1);
                        filter.budgetRange.unbounded = false;
                        filter.budgetRange.notSpecified = false;
                    }
                    break;
                case REVENUE:
                    filter.revenueRange.to = -1;
                    filter.revenueRange.from = -1;
                    filter.revenueRange.unbounded = true;
                    filter.revenueRange.notSpecified = false;

                    if (item.valueText != null && item.valueText.equals(getActivity().getString(R.string.notspecified))) {
                        filter.revenueRange.unbounded = false;
                        filter.revenueRange.notSpecified = true;
                    }
                    else if (item.values != null && item.values.size() == 2) {
                        filter.revenueRange.from = (Long) item.values.get(0);
                        filter.revenueRange.to = (Long)item.values.get(1);
                        filter.revenueRange.unbounded = false;
                        filter.revenueRange.notSpecified = false;
                    }
                    break;
            }
        }
    }

    /**
     * Connects the fragment's row list to the ListView. It must run before restorePropertyValue,
     * which calls notifyDataSetChanged on the adapter.
     */
    private void setupListView(View rootView) {
        listView = (ListView) rootView.findViewById(android.R.id.list);

        // The adapter receives the listItems reference itself, so changes made through
        // setPropertyValue are seen by the adapter.
        adapter = new ItemAdapter(listItems);
        listView.setAdapter(adapter);
    }


    /**
     * Formats with a fixed US pattern of month/day/four-digit year, without leading zeros, in the
     * device's default time zone. A new formatter is made on each call.
     */
    private String formatDate(Date date) {
        final SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy", Locale.US);
        return sdf.format(date);
    }

}
