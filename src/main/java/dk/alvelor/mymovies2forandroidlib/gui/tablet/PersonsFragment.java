/*
 * Shows a searchable, sortable list of persons whose rows come from cursors produced by the
 * MovieDatabase singleton. The sort order comes from two tabs that each toggle between ascending
 * and descending, and the "credited as" and "credited in" choices come from a drop-down filter.
 * All three are restored from preferences in onCreate and written back whenever they change. Each
 * change shows the wait dialog and asks the database for a new fetch, and the result comes back
 * through onCursor, which hides the dialog and swaps the list adapter on the UI thread. Typing in
 * the action-bar search box is debounced through a Timer, and tapping a row opens the
 * person-details screen for that row.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.lists.PersonCursorAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.DropDownMenu;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.SearchViewWithoutSuggestions;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.TabsSwitcherView;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.Timer;
import java.util.TimerTask;

public class PersonsFragment extends BaseListFragment implements MovieDatabase.CursorListener {
    /**
     * Rebuilt on every onPrepareOptionsMenu call together with the two row views below, so the
     * popup and rows always belong to the latest menu.
     */
    private DropDownMenu filterPopup = null;

    private LinearLayout creditedAsItem = null;
    private LinearLayout creditedInItem = null;

    /**
     * Kept from onPrepareOptionsMenu so updateFilterIcon can find the filter item later, for
     * example after a dialog choice.
     */
    private Menu menu = null;

    /**
     * The debounced search waiting on searchTimer, or null once it has started running or none was
     * scheduled; scheduleSearch cancels it before replacing it.
     */
    private SearchTimerTask searchTask = null;
    private Timer searchTimer = new Timer();
    /**
     * The only query text passed to fetchPersons; every other fetch in this class passes an empty
     * string instead.
     */
    private String searchQuery = "";

    private MovieDatabase.PersonSortOrder sortOption = MovieDatabase.PersonSortOrder.NAME_ASCENDING;
    private MovieDatabase.PersonRole creditedAsOption = MovieDatabase.PersonRole.ANY;
    private MovieDatabase.ItemType creditedInOption = MovieDatabase.ItemType.ANY;

    /**
     * Indexed by the options' getValue(), so entry order must match the enum values;
     * loadFilterLabels fills them.
     */
    private CharSequence[] creditedAsLabels = null;
    private CharSequence[] creditedInLabels = null;

    /**
     * Created with the fragment, so posted Runnables run on the thread that created it; the search
     * task uses it to get back off the Timer thread.
     */
    private Handler handler = new Handler();

    private PersonItemClickListener itemClickListener = new PersonItemClickListener();

    @Override
    public dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType getSettingType() {
        return dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType.PERSONS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.PERSONS_ITEM;
    }


    private class PersonItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            Bundle args = new Bundle();
            // The adapter's item at a position is the cursor already moved to that row, so reading
            // a column here gives that row's value.
            Cursor cursor = (Cursor) arg0.getItemAtPosition(position);
            // The "_id" column holds the person's name, which the details screen receives under
            // the "name" key.
            int nameID = cursor.getColumnIndex("_id");
            String name = cursor.getString(nameID);
            args.putString("name", name);
            ((MainBaseActivity) getActivity()).showScreen(dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType.PERSON_DETAILS, args);            
        }
    }

    private void cancelPendingSearch() {
        // Cancelling a task that has already run or been cancelled has no effect, so this is
        // harmless when no search is pending.
        if(searchTask != null) searchTask.cancel();
    }

    private class SearchTimerTask extends TimerTask {
        public void run() {
            // Clearing the field first lets a later scheduleSearch skip cancelling a task that is
            // already running.
            searchTask = null;
            // run() executes on the Timer's background thread, so the UI work and the fetch are
            // posted to the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the one-second delay, and the
                    // cast below needs an activity.
                    if(getActivity() == null) return;
                    ((MainBaseActivity)getActivity()).showWaitDialog();
                    MovieDatabase.getInstance().fetchPersons(searchQuery, sortOption, creditedAsOption, creditedInOption);
                }
            });
        }
    }    

    private void initFilterPopup() {
        filterPopup = new DropDownMenu(getActivity());
        View menu = filterPopup.inflateContent(R.layout.drop_down_menu_persons_list_filter, null);
        // Without the inflated content there are no rows to wire up, so the popup stays empty and
        // the row fields keep their earlier values.
        if (menu == null) { return; }

        creditedAsItem = (LinearLayout)menu.findViewById(R.id.menu_item_credited_as);
        creditedInItem = (LinearLayout)menu.findViewById(R.id.menu_item_credited_in);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.menu_item_credited_as) {
                    showCreditedAsDialog();
                }
                else
                if (id == R.id.menu_item_credited_in) {
                    showCreditedInDialog();
                }
                // The popup closes after either row is tapped, so the chosen dialog appears on its
                // own.
                filterPopup.dismiss();
            }
        };
        creditedAsItem.setOnClickListener(listener);
        creditedInItem.setOnClickListener(listener);
        // Sizing needs both rows, so it runs only after both have been looked up.
        sizeFilterPopup();
    }
    private void loadFilterLabels()
    {
        // Six role labels, in the order of the PersonRole values: any, actor, director,
        // screenwriter, producer, crew.
        creditedAsLabels = new CharSequence[6];
        creditedAsLabels[0] = getActivity().getString(R.string.any);
        creditedAsLabels[1] = getActivity().getString(R.string.persons_credited_as_actor);
        creditedAsLabels[2] = getActivity().getString(R.string.persons_credited_as_director);
        creditedAsLabels[3] = getActivity().getString(R.string.persons_credited_as_screenwriter);
        creditedAsLabels[4] = getActivity().getString(R.string.persons_credited_as_producer);
        creditedAsLabels[5] = getActivity().getString(R.string.persons_credited_as_crew);

        // Four scope labels in ItemType value order: any, disc titles, TV series, movie titles.
        creditedInLabels = new CharSequence[4];
        creditedInLabels[0] = getActivity().getString(R.string.any);
        creditedInLabels[1] = getActivity().getString(R.string.disc_titles);
        creditedInLabels[2] = getActivity().getString(R.string.TVSerie);
        creditedInLabels[3] = getActivity().getString(R.string.movie_titles);
    }
    private void savePreferences()
    {
        // These keys are the ones onCreate reads back, so renaming one here loses the saved choice
        // unless onCreate is changed too.
        AppSettings.getInstance().getAppPreferences().edit()
                .putInt("persons_sort_option", sortOption.getValue())
                .putInt("persons_credited_as_option", creditedAsOption.getValue())
                .putInt("persons_credited_in_option", creditedInOption.getValue())
                .apply();
    }
    private void showCreditedAsDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.persons_credited_as)
                .setSingleChoiceItems(creditedAsLabels, creditedAsOption.getValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        int currentItem = item;
                        // Picking the option that is already active only closes the dialog and
                        // skips the save and the database reload.
                        if(creditedAsOption.getValue() !=  currentItem) {
                            creditedAsOption = MovieDatabase.PersonRole.fromValue(currentItem);
                            dialog.dismiss();
                            updateFilterIcon();
                            savePreferences();
                            ((MainBaseActivity) getActivity()).showWaitDialog();
                            // The filtered fetch passes an empty query rather than searchQuery.
                            MovieDatabase.getInstance().fetchPersons("", sortOption, creditedAsOption, creditedInOption);
                        }
                        else {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();
    }
    private void showCreditedInDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.persons_credited_in)
                .setSingleChoiceItems(creditedInLabels, creditedInOption.getValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        int currentItem = item;
                        // Same rule as the role dialog: a new position maps to an ItemType through
                        // fromValue, and the active one only dismisses.
                        if(creditedInOption.getValue() !=  currentItem) {
                            creditedInOption = MovieDatabase.ItemType.fromValue(currentItem);
                            dialog.dismiss();
                            updateFilterIcon();
                            savePreferences();
                            ((MainBaseActivity) getActivity()).showWaitDialog();
                            MovieDatabase.getInstance().fetchPersons("", sortOption, creditedAsOption, creditedInOption);
                        }
                        else {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();
    }
    private void refreshFilterItems() {
        TextView creditedAsValueControl = (TextView)creditedAsItem.findViewById(R.id.menu_item_credited_as_value);
        // The label lookup uses the enum value as an array index, so a value outside 0–5 would
        // throw here.
        creditedAsValueControl.setText(creditedAsLabels[creditedAsOption.getValue()]);
        TextView creditedAsLabelControl = (TextView)creditedAsItem.findViewById(R.id.menu_item_credited_as_label);
        // The caption turns blue when the role differs from the database's default role and uses
        // the normal text colour otherwise; the scope row below follows the same rule.
        int color = creditedAsOption != MovieDatabase.defaultCrewRole ? R.attr.blue_selectedColor : R.attr.text_1Color;
        creditedAsLabelControl.setTextColor(ThemeAttributes.getThemeColor(getActivity(), color));

        TextView creditedInValueControl = (TextView)creditedInItem.findViewById(R.id.menu_item_credited_in_value);
        creditedInValueControl.setText(creditedInLabels[creditedInOption.getValue()]);
        TextView creditedInLabelControl = (TextView)creditedInItem.findViewById(R.id.menu_item_credited_in_label);
        color = creditedInOption != MovieDatabase.defaultSearchScope ? R.attr.blue_selectedColor : R.attr.text_1Color;
        creditedInLabelControl.setTextColor(ThemeAttributes.getThemeColor(getActivity(), color));
    }

    private void updateFilterIcon() {
        // The icon shows the active look when either filter is away from its default, not when
        // only the sort order changes.
        int icon = creditedAsOption == MovieDatabase.defaultCrewRole && creditedInOption == MovieDatabase.defaultSearchScope
                ? R.drawable.ic_filter_unactive : R.drawable.ic_filter_active;

        MenuItem menuItem = menu.findItem(R.id.action_bar_btn_filter);
        // The filter item is found by id, and the icon is set only when it is present in the kept
        // menu.
        if (menuItem != null) { menuItem.setIcon(icon); }
    }

    private class FilterMenuItemListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Labels and colours are refreshed just before showing, so the popup reflects filters
            // changed since it was built.
            refreshFilterItems();
            filterPopup.show();
            return true;
        }
    }
    private void sizeFilterPopup() {
        // Measuring with unspecified specs gives each row its natural content width.
        creditedAsItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        creditedInItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int width = creditedAsItem.getMeasuredWidth();
        width = width > 0 ? width : 0;
        int width2 = creditedInItem.getMeasuredWidth();
        // The popup gets the wider of the two rows; for rows 180 and 240 wide it is set to 240.
        int max_width = width2 > width ? width2 : width;

        filterPopup.setPopupWidth(max_width);
    }

    @Override
    public int getTitleResId() {
        return R.string.tab_persons;
    }

    @Override
    public boolean isCustomizable() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainBaseActivity)getActivity()).showWaitDialog();
        setHasOptionsMenu(true);

        // Missing keys fall back to name ascending and to ANY for both filters.
        SharedPreferences prefs = getActivity().getSharedPreferences(MyMoviesApp.appName, 0);
        sortOption = MovieDatabase.PersonSortOrder.fromValue(prefs.getInt("persons_sort_option", MovieDatabase.PersonSortOrder.NAME_ASCENDING.getValue()));
        creditedAsOption = MovieDatabase.PersonRole.fromValue(prefs.getInt("persons_credited_as_option", MovieDatabase.PersonRole.ANY.getValue()));
        creditedInOption = MovieDatabase.ItemType.fromValue(prefs.getInt("persons_credited_in_option", MovieDatabase.ItemType.ANY.getValue()));

        loadFilterLabels();
        // Registering before fetching ensures the resulting cursor reaches onCursor; onDestroy
        // removes the registration.
        MovieDatabase.getInstance().addListener(this);
        MovieDatabase.getInstance().fetchPersons("", sortOption, creditedAsOption, creditedInOption);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.persons_list, container, false);
        setupTabs(view);
        return view;
    }

    @Override
    public void onDestroy() {
        MovieDatabase.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(getActivity() == null) return;
        
        this.menu = menu;
        // The menu is cleared and rebuilt on each prepare, so search and filter items are never
        // added twice.
        this.menu.clear();

        View view = createSearchView(this.menu);
        menu.add(Menu.NONE, R.id.action_bar_btn_search, Menu.NONE, getActivity().getString(R.string.menu_Search))
            .setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_search_drawable)).setActionView(view)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, R.id.action_bar_btn_filter, Menu.NONE, getActivity().getString(R.string.menu_Filter)).setIcon(R.drawable.ic_filter_unactive).setOnMenuItemClickListener(new FilterMenuItemListener()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Called after the filter item is added, because updateFilterIcon looks it up in this
        // menu.
        updateFilterIcon();

        initFilterPopup();
    }

    @Override
    public void onResume() {
        // The click listener is attached on each resume, when the list view is sure to exist.
        getListView().setOnItemClickListener(itemClickListener);

        ((MainBaseActivity)getActivity()).showWaitDialog();
        // Every resume reloads the list with the saved sort and filters and no query, in addition
        // to the fetch made in onCreate.
        MovieDatabase.getInstance().fetchPersons("", sortOption, creditedAsOption, creditedInOption);

        super.onResume();
    }

    private void showResults(Cursor cursor) {
        // Cursors can arrive after the fragment is detached; then nothing is shown and the dialog
        // is not touched.
        if(getActivity() == null) return;
        
        ((MainBaseActivity)getActivity()).hideProgressDialog();
        
        // A null cursor still hides the wait dialog but keeps the previous adapter and empty text.
        if(cursor == null) return;
            
        PersonCursorAdapter adapter = new PersonCursorAdapter(getActivity(), cursor);
        // Fast scroll is turned off and back on around the adapter swap so the list sets up its
        // fast-scroll state again for the new cursor.
        getListView().setFastScrollEnabled(false);
        setListAdapter(adapter);
        getListView().setFastScrollEnabled(true);
        // The layout's empty view must be a TextView for this cast to hold.
        TextView emptyText = (TextView) getListView().getEmptyView();

        if (cursor.getCount() == 0) {
            emptyText.setText(R.string.no_results);
        } else {
            emptyText.setText("");
        }
    }

    private void setupTabs(View view) {
        TabsSwitcherView tabs = (TabsSwitcherView)view.findViewById(R.id.persons_list_view_switcher);

        TabsSwitcherView.TabItem item1 = new TabsSwitcherView.TabItem();
        item1.label = getActivity().getString(R.string.tab_name);
        item1.hasOptions = true;
        item1.optionDrawables = new int[]{R.drawable.ic_arrow_up, R.drawable.ic_arrow_down};
        // Option 1 is the down arrow; for NAME_DESCENDING the name tab starts on option 1 and is
        // selected, while the credits tab starts on option 0 and is not.
        item1.currentOption = sortOption == MovieDatabase.PersonSortOrder.NAME_DESCENDING ? 1 : 0;
        item1.cyclable = true;
        // Exactly one tab is selected by default, because each sort order belongs to just one of
        // the two tabs.
        item1.selectedByDefault = sortOption == MovieDatabase.PersonSortOrder.NAME_ASCENDING || sortOption == MovieDatabase.PersonSortOrder.NAME_DESCENDING;

        TabsSwitcherView.TabItem item2 = new TabsSwitcherView.TabItem();
        item2.label = getActivity().getString(R.string.tab_credits);
        item2.hasOptions = true;
        item2.optionDrawables = new int[]{R.drawable.ic_arrow_up, R.drawable.ic_arrow_down};
        item2.currentOption = sortOption == MovieDatabase.PersonSortOrder.FEATURED_IN_DESCENDING ? 1 : 0;
        item2.cyclable = true;
        item2.selectedByDefault = sortOption == MovieDatabase.PersonSortOrder.FEATURED_IN_ASCENDING || sortOption == MovieDatabase.PersonSortOrder.FEATURED_IN_DESCENDING;

        TabsSwitcherView.TabItem[] tabArray = {item1, item2};

        // Every tab change picks a new sortOption, then updates the icon, saves preferences and
        // reloads with an empty query.
        tabs.setTabs(getActivity(), tabArray, new TabsSwitcherView.TabSelectListener() {
            @Override
            public void onTabChanged(TabsSwitcherView sender, int id, boolean alreadySelected, int sortOrder) {
                // Tab 1 sorts by credits, any other tab sorts by name
                switch (id) {
                    default:
                        // Tapping the tab that is already selected flips the current direction, so
                        // NAME_ASCENDING becomes NAME_DESCENDING; a newly selected tab takes its
                        // direction from sortOrder, 0 being ascending.
                        if(alreadySelected) sortOption = sortOption == MovieDatabase.PersonSortOrder.NAME_ASCENDING ? MovieDatabase.PersonSortOrder.NAME_DESCENDING : MovieDatabase.PersonSortOrder.NAME_ASCENDING;
                        else sortOption = sortOrder == 0 ? MovieDatabase.PersonSortOrder.NAME_ASCENDING : MovieDatabase.PersonSortOrder.NAME_DESCENDING;
                        break;
                    case 1:
                        // For example, tapping the selected credits tab while on
                        // FEATURED_IN_ASCENDING switches to FEATURED_IN_DESCENDING.
                        if(alreadySelected) sortOption = sortOption == MovieDatabase.PersonSortOrder.FEATURED_IN_ASCENDING ? MovieDatabase.PersonSortOrder.FEATURED_IN_DESCENDING : MovieDatabase.PersonSortOrder.FEATURED_IN_ASCENDING;
                        else sortOption = sortOrder == 0 ? MovieDatabase.PersonSortOrder.FEATURED_IN_ASCENDING : MovieDatabase.PersonSortOrder.FEATURED_IN_DESCENDING;
                        break;
                }
                updateFilterIcon();
                savePreferences();
                ((MainBaseActivity)getActivity()).showWaitDialog();
                MovieDatabase.getInstance().fetchPersons("", sortOption, creditedAsOption, creditedInOption);
            }
        });
    }

    // Runs the search one second after the last query change
    private void scheduleSearch(String query) {
        cancelPendingSearch();
        searchQuery = query;
        searchTask = new SearchTimerTask();
        // Each keystroke restarts the one-second wait, so typing "abc" quickly runs a single fetch
        // for "abc".
        searchTimer.schedule(searchTask, 1000);
    }

    @Override
    public void onCursor(final Cursor cursor) {
        // Delivery can come after detachment; without an activity there is no UI thread to post
        // to.
        if(getActivity() == null) return;
        
        // The database may call back off the UI thread, and adapter and view changes must run on
        // it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showResults(cursor);
            }
        });
    }
    private View createSearchView(Menu menu) {
        // The search view is built for the given menu and returned so onPrepareOptionsMenu can
        // install it as the search item's action view.
        SearchViewWithoutSuggestions searchView = new SearchViewWithoutSuggestions(getActivity(), menu);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Searching happens while the user types; each change goes through the debounce
                // instead of fetching at once.
                scheduleSearch(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour,
                // and no extra fetch is scheduled.
                return false;
            }
        });

        return searchView;
    }

}
