/*
 * Shows the collection's filter choices as one list: optional parental-control rows, a no-filter
 * row, a quick-filter row, each saved filter not marked deleted, and a row that opens the filter
 * creator. buildFilterItems fixes the row order once in onActivityCreated. FilterAdapter then
 * binds every row into the same recycled layout, switching views and listeners by RowType.
 * Choosing a filter updates the FilterManager singleton and hands the fragment back to
 * MainBaseActivity. Create, quick-filter and edit actions open the CREATE_COLLECTION_LIST_FILTER
 * screen with a "mode" ordinal, and state-changing actions set filterArgs to a fresh Bundle, which
 * createArguments returns.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CollectionFilterListFragment extends BaseListFragment {
    /**
     * Row model shared by reference with the adapter built in onActivityCreated. Removing an
     * element here, as confirmDeleteFilter does, also removes it from what the adapter shows once
     * notifyDataSetChanged runs.
     */
    private ArrayList<FilterItem> items = new ArrayList<>();
    /**
     * Null until onActivityCreated. The click handlers and onActivityResult call
     * notifyDataSetChanged on it, so they rely on the list having been set up first.
     */
    private FilterAdapter adapter = null;

    /**
     * The menu passed to onPrepareOptionsMenu, kept so updateMenuForMode can act on it. It stays
     * null until the system first prepares the options menu.
     */
    private Menu menu = null;

    private enum MenuMode {
        NORMAL,
        EDITING
    }

    /**
     * Selects the branch taken in updateMenuForMode.
     */
    private MenuMode mode = MenuMode.NORMAL;

    private enum RowType {
        UNDEFINED,
        SPACE,
        PARENTAL_CONTROLS_MOVIES,
        PARENTAL_CONTROLS_TV_SERIES,
        NO_FILTERS,
        QUICK_FILTER,
        CREATE_FILTER,
        FILTER,
        BOTTOM_SPACE
    }

    /**
     * One list row. filter is set only for FILTER rows, so only bindFilterRow and the long-press
     * dialogs read it; UNDEFINED is just the default, since buildFilterItems always assigns a
     * concrete type.
     */
    private class FilterItem {
        public RowType type = RowType.UNDEFINED;
        public FilterManager.Filter filter = null;
    }

    /**
     * Starts null and is replaced with an empty Bundle after any action that changes filter or
     * parental state or leaves the screen. So createArguments returns null until the user has
     * acted here.
     */
    private Bundle filterArgs = null;

    @Override
    public Bundle createArguments() {
        return filterArgs;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.COLLECTION_FILTER_LIST;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are built only here. Later changes to the parental settings just rebind the
        // existing rows through notifyDataSetChanged, so the row values change but the set of rows
        // stays the same until the fragment is created again.
        items = buildFilterItems();
        adapter = new FilterAdapter(items);
        getListView().setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 comes from the movies parental row and 1 from the series row. Only a
        // RESULT_OK from PasscodeActivity turns the matching setting off, so a cancelled passcode
        // check leaves it on.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                AppSettings.getInstance().setTabletModeEnabled(false);
                filterArgs = new Bundle();
                adapter.notifyDataSetChanged();
            } else if (requestCode == 1) {
                AppSettings.getInstance().setLandscapeModeEnabled(false);
                filterArgs = new Bundle();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests options-menu callbacks, without which onPrepareOptionsMenu would not run and
        // the menu field would stay null.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collection_filter_list, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;

        // The current mode is reapplied every time the menu is prepared.
        updateMenuForMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from another screen while pending arguments for the
        // filter-creation screen exist is handled here.
        openFilterCreatorIfNeeded();
    }

    /**
     * If MainBaseActivity holds pending arguments for CREATE_COLLECTION_LIST_FILTER, they are
     * consumed first so the same match cannot fire on the next resume. filterArgs is then set and
     * the fragment asks the activity to handle back for it; otherwise nothing happens.
     */
    private void openFilterCreatorIfNeeded() {
        final MainBaseActivity activity = (MainBaseActivity)getActivity();
        boolean continueLoading = activity.matchesPendingArguments(Screens.ScreenType.CREATE_COLLECTION_LIST_FILTER);
        if (continueLoading) {
            activity.consumePendingArguments();

            filterArgs = new Bundle();
            activity.handleFragmentBack(this);
        }
    }

    /**
     * Order is fixed: a spacer; then, when parental controls are enabled, the movies row, the
     * series row and a spacer; then no-filter, quick-filter and a spacer; every filter whose
     * deleted flag is false, in getFilters order; then the create row and a bottom spacer. For
     * example, with parental controls off and two live filters the list has 8 rows, and turning
     * parental controls on makes it 11.
     */
    private ArrayList<FilterItem> buildFilterItems() {
        ArrayList<FilterItem> list = new ArrayList<>();
        list.clear();

        FilterItem item;

        item = new FilterItem();
        item.type = RowType.SPACE;
        list.add(item);

        if (AppSettings.getInstance().isParentalControlsEnabled()) {
            item = new FilterItem();
            item.type = RowType.PARENTAL_CONTROLS_MOVIES;
            list.add(item);

            item = new FilterItem();
            item.type = RowType.PARENTAL_CONTROLS_TV_SERIES;
            list.add(item);

            item = new FilterItem();
            item.type = RowType.SPACE;
            list.add(item);
        }

        item = new FilterItem();
        item.type = RowType.NO_FILTERS;
        list.add(item);

        item = new FilterItem();
        item.type = RowType.QUICK_FILTER;
        list.add(item);

        item = new FilterItem();
        item.type = RowType.SPACE;
        list.add(item);

        // Deleted filters stay in FilterManager's list with deleted set, so they are skipped here.
        // confirmDeleteFilter depends on this to keep them hidden after a rebuild.
        for (FilterManager.Filter filter : FilterManager.getInstance().getFilters()) {
            if (!filter.deleted) {
                item = new FilterItem();
                item.type = RowType.FILTER;
                item.filter = filter;
                list.add(item);
            }
        }

        item = new FilterItem();
        item.type = RowType.CREATE_FILTER;
        list.add(item);

        item = new FilterItem();
        item.type = RowType.BOTTOM_SPACE;
        list.add(item);

        return list;
    }

    /**
     * Both modes clear the menu, so the fragment shows no options-menu items. It returns early
     * while no menu has been prepared.
     */
    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    private void updateMenuForMode() {
        if (menu == null) {
            return;
        }
        switch (mode) {
            case NORMAL:
                menu.clear();
                break;
            case EDITING:
                menu.clear();
                break;
        }
    }

    /**
     * Binds every row type into one item layout, so a recycled convertView may arrive from any
     * other row type. Each bind method therefore sets the visibility of the views it uses and
     * either replaces or clears both click listeners.
     */
    private class FilterAdapter extends BaseAdapter {
        private ArrayList<FilterItem> items = null;

        public FilterAdapter(ArrayList<FilterItem> itemss) {
            this.items = itemss;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only inflated when the ListView has no view to reuse; later calls rebind the
            // recycled view.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.collection_filter_list_item, null);
            }

            // Read once per bind, so the no-filter, quick-filter and filter rows all compare
            // against the same current filter. That comparison decides which row shows the check
            // mark and the selected colour.
            FilterManager.Filter currentFilter = FilterManager.getInstance().getCurrentFilter();

            final FilterItem item = (FilterItem) getItem(position);

            if (item.type == RowType.SPACE) {
                bindSpaceRow(convertView);
            } else if (item.type == RowType.PARENTAL_CONTROLS_MOVIES) {
                bindMoviesParentalRow(convertView);
            } else if (item.type == RowType.PARENTAL_CONTROLS_TV_SERIES) {
                bindSeriesParentalRow(convertView);
            } else if (item.type == RowType.NO_FILTERS) {
                bindNoFilterRow(convertView, currentFilter);
            } else if (item.type == RowType.QUICK_FILTER) {
                bindQuickFilterRow(convertView, currentFilter);
            } else if (item.type == RowType.FILTER) {
                bindFilterRow(convertView, currentFilter, item);
            } else if (item.type == RowType.CREATE_FILTER) {
                bindCreateFilterRow(convertView);
            } else if (item.type == RowType.BOTTOM_SPACE) {
                bindBottomSpaceRow(convertView);
            }

            return convertView;
        }

        /**
         * Spacer rows show only the space view and a full bottom border. Listeners are cleared so
         * a recycled view doesn't keep the click action of the row it last showed.
         */
        private void bindSpaceRow(View view) {
            view.findViewById(R.id.space).setVisibility(View.VISIBLE);
            view.findViewById(R.id.info_container).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }

        /**
         * The title is fixed, and the value text depends on isTabletModeEnabled. When it is on,
         * the stored rating for titles is looked up in the labels from getParentRatingLabels;
         * otherwise the deactivated label shows. Uses the short bottom border, unlike the series
         * row that follows it.
         */
        private void bindMoviesParentalRow(View view) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.VISIBLE);

            ((TextView)view.findViewById(com.facebook.R.id.title)).setText(R.string.parental_controls_movies);

            if (AppSettings.getInstance().isTabletModeEnabled()) {
                ArrayList<String> ratings = MovieDatabase.getInstance().getParentRatingLabels(getActivity(), false, false);
                SharedPreferences prefs = getActivity().getSharedPreferences(MyMoviesApp.appName, 0);
                // A missing preference defaults to 7, which shows ratings.get(6), the seventh
                // label; a stored 3 would show ratings.get(2).
                int rating = prefs.getInt("key_parental_controls_rating_for_titles", 7);
                String ratingString = "";
                // 8 marks an unspecified rating; any other value is the 1-based rating
                if (rating == 8) {
                    ratingString = getString(R.string.not_specified);
                } else {
                    ratingString = ratings.get(rating - 1);
                }

                ((TextView)view.findViewById(R.id.value_text)).setText(ratingString);
            } else {
                ((TextView)view.findViewById(R.id.value_text)).setText(R.string.deactivated);
            }

            // When the setting is on, turning it off goes through a passcode check whose result
            // arrives in onActivityResult with request code 0. When it is off, it is turned on at
            // once without a passcode and the row is rebound.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppSettings.getInstance().isTabletModeEnabled()) {
                        Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                        intent.setAction("check_passcode");
                        startActivityForResult(intent, 0);
                    } else {
                        AppSettings.getInstance().setTabletModeEnabled(true);
                        filterArgs = new Bundle();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            view.setOnLongClickListener(null);
        }

        /**
         * Works like the movies row but is driven by isLandscapeModeEnabled, the series rating
         * key, getParentRatingLabels with its last argument true, and request code 1. It closes
         * its group with the full bottom border.
         */
        private void bindSeriesParentalRow(View view) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.VISIBLE);

            ((TextView)view.findViewById(com.facebook.R.id.title)).setText(R.string.parental_controls_tv_series);

            if (AppSettings.getInstance().isLandscapeModeEnabled()) {
                ArrayList<String> ratings = MovieDatabase.getInstance().getParentRatingLabels(getActivity(), false, true);
                SharedPreferences prefs = getActivity().getSharedPreferences(MyMoviesApp.appName, 0);
                // The default 7 again maps to ratings.get(6), and the value 8 is caught before any
                // indexing.
                int rating = prefs.getInt("key_parental_controls_rating_for_series", 7);

                String ratingString = "";
                if (rating == 8) {
                    ratingString = getString(R.string.not_specified);
                } else {
                    ratingString = ratings.get(rating - 1);
                }

                ((TextView)view.findViewById(R.id.value_text)).setText(ratingString);
            } else {
                ((TextView)view.findViewById(R.id.value_text)).setText(R.string.deactivated);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppSettings.getInstance().isLandscapeModeEnabled()) {
                        Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                        intent.setAction("check_passcode");
                        startActivityForResult(intent, 1);
                    } else {
                        AppSettings.getInstance().setLandscapeModeEnabled(true);
                        filterArgs = new Bundle();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            view.setOnLongClickListener(null);
        }

        /**
         * Shows the check mark and the selected colour only when the current filter's type is
         * NO_FILTER.
         */
        private void bindNoFilterRow(View view, FilterManager.Filter currentFilter) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            if (currentFilter.getType() == FilterManager.FilterMode.NO_FILTER) {
                ((TextView)view.findViewById(com.facebook.R.id.title)).setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
            } else {
                ((TextView)view.findViewById(com.facebook.R.id.title)).setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            }

            ((TextView)view.findViewById(com.facebook.R.id.title)).setText(R.string.no_filter);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The filter is reset and saved before the fragment leaves, and the favorites
                    // filter flag is also switched off.
                    FilterManager.getInstance().resetCurrentFilter();
                    FilterManager.getInstance().save();

                    AppSettings.getInstance().setFavoritesFilterActive(false);

                    filterArgs = new Bundle();
                    ((MainBaseActivity)getActivity()).handleFragmentBack(CollectionFilterListFragment.this);
                }
            });
            view.setOnLongClickListener(null);
        }

        /**
         * Shows a check mark when the current filter is a quick filter, and a disclosure icon
         * otherwise.
         */
        private void bindQuickFilterRow(View view, FilterManager.Filter currentFilter) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            if (currentFilter.getType() == FilterManager.FilterMode.QUICK_FILTER) {
                ((TextView)view.findViewById(com.facebook.R.id.title)).setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
                view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            } else {
                ((TextView)view.findViewById(com.facebook.R.id.title)).setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
                view.findViewById(R.id.disclosure_icon).setVisibility(View.VISIBLE);
            }

            ((TextView)view.findViewById(com.facebook.R.id.title)).setText(R.string.quick_filter);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The quick filter is reset before the creation screen opens.
                    FilterManager.getInstance().resetQuickFilter();

                    Bundle quickFilterArgs = new Bundle();
                    // The mode travels as an enum ordinal, so the receiving screen must read it
                    // against the same declaration order of CollectionFilterFragment.FilterMode;
                    // reordering that enum changes the meaning of stored values.
                    quickFilterArgs.putInt("mode", CollectionFilterFragment.FilterMode.QUICK_FILTER.ordinal());
                    ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.CREATE_COLLECTION_LIST_FILTER, quickFilterArgs);
                }
            });
            view.setOnLongClickListener(null);
        }

        /**
         * A filter row counts as selected only when the current filter has type FILTER and equals
         * this row's filter. The title falls back to the placeholder when the name is null or
         * empty.
         */
        private void bindFilterRow(View view, FilterManager.Filter currentFilter, final FilterItem item) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            if (currentFilter.getType() == FilterManager.FilterMode.FILTER && currentFilter.equals(item.filter)) {
                ((TextView)view.findViewById(com.facebook.R.id.title)).setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
            } else {
                ((TextView)view.findViewById(com.facebook.R.id.title)).setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(item.filter.name)) {
                ((TextView)view.findViewById(com.facebook.R.id.title)).setText(item.filter.placeholder);
            } else {
                ((TextView)view.findViewById(com.facebook.R.id.title)).setText(item.filter.name);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the filter that is already current turns it off by resetting;
                    // tapping any other row makes it current. Either way the fragment then hands
                    // itself back.
                    if (FilterManager.getInstance().getCurrentFilter().equals(item.filter)) {
                        FilterManager.getInstance().resetCurrentFilter();
                    } else {
                        FilterManager.getInstance().setCurrentFilter(item.filter);
                    }

                    filterArgs = new Bundle();
                    ((MainBaseActivity)getActivity()).handleFragmentBack(CollectionFilterListFragment.this);
                }
            });
            // Returning true consumes the long press, so the normal click listener does not also
            // fire.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showFilterOptionsDialog(item);

                    return true;
                }
            });
        }

        /**
         * Always drawn unselected with a disclosure icon, and it closes its group with the full
         * border.
         */
        private void bindCreateFilterRow(View view) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.VISIBLE);
            view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            ((TextView)view.findViewById(com.facebook.R.id.title)).setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
            ((TextView)view.findViewById(com.facebook.R.id.title)).setText(R.string.create_filter);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    // Opens the creation screen in FILTER mode with no uuid, whereas
                    // openFilterEditor adds one.
                    args.putInt("mode", CollectionFilterFragment.FilterMode.FILTER.ordinal());
                    ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.CREATE_COLLECTION_LIST_FILTER, args);
                }
            });
            view.setOnLongClickListener(null);
        }

        /**
         * Like a spacer row but with no bottom border at all, closing the list.
         */
        private void bindBottomSpaceRow(View view) {
            view.findViewById(R.id.space).setVisibility(View.VISIBLE);
            view.findViewById(R.id.info_container).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a filter row is removed and are not stable
            // across deletions.
            return position;
        }
    }

    /**
     * Options dialog for a saved filter. The negative button opens the editor, the neutral button
     * asks for delete confirmation, and the positive button, labelled cancel, just dismisses. The
     * message falls back to the placeholder when the name is empty.
     */
    private void showFilterOptionsDialog(final FilterItem item) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_Filter)
                .setMessage(TextUtils.isEmpty(item.filter.name) ? item.filter.placeholder : item.filter.name)
                .setCancelable(true)
                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openFilterEditor(item.filter);
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDeleteFilter(item);
                    }
                })
                .show();
    }

    /**
     * Deletion is applied only after this second confirmation. The shown name falls back to the
     * placeholder, as it does in the list.
     */
    private void confirmDeleteFilter(final FilterItem item) {
        final String name = TextUtils.isEmpty(item.filter.name) ? item.filter.placeholder : item.filter.name;
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete_title))
                .setMessage(name + "?")
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed from the shared list, and the filter is flagged
                        // deleted rather than dropped from FilterManager. Then selectFilter and
                        // resetCurrentFilter run in that order, and save comes before the check
                        // task starts.
                        items.remove(item);
                        item.filter.deleted = true;
                        FilterManager.getInstance().selectFilter(item.filter);
                        FilterManager.getInstance().resetCurrentFilter();
                        FilterManager.getInstance().save();

                        // Runs on the shared thread pool and holds the context only through a weak
                        // reference, so the task doesn't keep it reachable.
                        new FilterManager.FilterCheckTask(new WeakReference<>(getContext())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        filterArgs = new Bundle();
                        // Rebinds from the already shortened list; buildFilterItems is not called
                        // again.
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Edit mode is sent as the EDIT ordinal, together with the filter's uuid under the FilterUuid
     * key.
     */
    private void openFilterEditor(FilterManager.Filter filter) {
        Bundle args = new Bundle();
        args.putInt("mode", CollectionFilterFragment.FilterMode.EDIT.ordinal());
        args.putString("FilterUuid", filter.uuid);
        ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.CREATE_COLLECTION_LIST_FILTER, args);
    }

    @Override
    public int getTitleResId() {
        return R.string.filters;
    }
}
