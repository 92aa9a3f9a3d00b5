/*
 * Shows disc releases for one calendar week, which the user picks by scrolling a horizontal strip
 * of week labels, filtered by a disc type and a country kept in app preferences. While the strip
 * scrolls, selectedIndex follows the scroll position. When scrolling stops, the strip snaps to
 * that week and scheduleReload waits half a second. Then updateDateRange turns the week into
 * fromDate and toDate, and loadReleases fetches matching titles on a background task. The strip
 * starts with 41 weeks centred on today and grows by 20 weeks at an end when the selection nears
 * it, shifting todayIndex, selectedIndex and scrollOffset together so the scroll arithmetic stays
 * consistent.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.billing.PurchaseManager;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.lists.SearchResultAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.DropDownMenu;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReleasesFragment extends BaseListFragment {

    /**
     * Preference default for the disc-type filter, so a user with no stored choice gets UNDEFINED,
     * shown as the "any" type.
     */
    private static final String defaultDiskType = MovieDatabase.DiscType.UNDEFINED.getLabel();

    /**
     * Reference weeks fixed once, when the instance is constructed; WeekItem.getLabel compares
     * against them to choose the "this week", "last week" and "next week" labels.
     */
    private final int currentYear;
    private final int currentWeek;
    private final int lastWeekYear;
    private final int lastWeek;
    private final int nextWeekYear;
    private final int nextWeek;

    /**
     * Pixel width of every week cell, taken from the widest label measured in measureItemWidth;
     * all scroll arithmetic assumes cells of exactly this width.
     */
    private float itemWidth = 0;
    private float halfItemWidth = 0;
    /**
     * Horizontal scroll position that centres the cell at todayIndex on screen; week i is centred
     * at scrollOffset - (todayIndex - i) * itemWidth.
     */
    private float scrollOffset = 0;

    /**
     * Indices into weeks. todayIndex and selectedIndex move up by the count of weeks prepended so
     * they keep pointing at the same weeks.
     */
    private int todayIndex = 0;
    private int selectedIndex = 0;
    /**
     * Week index of the last scheduled reload; a scroll that settles on the same week again does
     * not reload.
     */
    private int previousIndex = 0;

    /**
     * Set after the strip jumps or grows, so the next onScrolled that still finds the selection
     * near an edge does not grow the list again; whichever edge check runs first consumes it.
     */
    private boolean skipNextLoad = false;

    private Menu menu = null;

    // Disk types drop-down menu
    private DropDownMenu dropDownMenu = null;
    private TextView anyTypeView = null;
    private TextView dvdView = null;
    private TextView bluRayView = null;
    private TextView ultraHdView = null;

    private MovieDatabase.DiscType selectedDiskType = MovieDatabase.DiscType.UNDEFINED;

    /**
     * Pending half-second delay before a reload; replaced on each scheduleReload call so quick
     * changes cause a single request.
     */
    private CountDownTimer reloadTimer = null;

    private List<WeekItem> weeks = new ArrayList<>();
    private WeekAdapter weekAdapter = null;

    /**
     * Date range for the selected week, written by updateDateRange and read on the background
     * thread in loadReleases.
     */
    private Date fromDate = null;
    private Date toDate = null;

    private SearchResultAdapter releaseAdapter = null;
    /**
     * Latest result of the release query; null makes updateReleaseList remove the list adapter.
     */
    private ArrayList<HashMap<String,String>> releases = null;

    private HorizontalListView weekSelector = null;

    /**
     * Incremented for each loadReleases call; a finished task whose captured id no longer matches
     * discards its outcome.
     */
    private int requestId = 0;


    {
        // Works out this week, last week and next week as week-number/year pairs for relative
        // labels.
        Calendar cal = GregorianCalendar.getInstance();

        // Determine current week and year
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        int year = cal.get(Calendar.YEAR);

        int lasttWeek;
        int lasttWeekYear;

        // In January a high week number still belongs to the previous year
        if (cal.get(Calendar.MONTH) == Calendar.JANUARY && week > 5) {

            // Example: if WEEK_OF_YEAR reports 52 in January of year Y, the current week becomes
            // 53 of Y-1, and last week becomes 52 of Y-1.
            year--;
            week++;

            // Moving back one week here means the +2 below lands one week after today, the same as
            // in the other branch.
            cal.add(Calendar.WEEK_OF_YEAR, -1);
            lasttWeek = week - 1;
            lasttWeekYear = year;

        } else {

            // Calculate week/year number of last week
            cal.add(Calendar.WEEK_OF_YEAR, -1);
            lasttWeekYear = cal.get(Calendar.YEAR);
            lasttWeek = cal.get(Calendar.WEEK_OF_YEAR);
        }

        // Calculate week/year number of next week
        cal.add(Calendar.WEEK_OF_YEAR, 2);
        int nextWeekYear = cal.get(Calendar.YEAR);
        int nextWeek = cal.get(Calendar.WEEK_OF_YEAR);

        this.currentYear = year;
        this.currentWeek = week;

        this.lastWeekYear = lasttWeekYear;
        this.lastWeek = lasttWeek;

        this.nextWeekYear = nextWeekYear;
        this.nextWeek = nextWeek;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.RELEASES;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.RELEASES_ITEM;
    }

    @Override
    public boolean isCustomizable() {
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.tab_releases;
    }

    /**
     * One cell of the week strip, identified by week number and year; it keeps no date of its own.
     */
    private class WeekItem {

        private int week = 0;
        private int year = 0;

        private String label = null;

        public WeekItem(int week, int year) {
            this.week = week;
            this.year = year;
        }

        /**
         * Builds the label on first use and caches it, so the owning fragment must be attached to
         * an activity at that first call.
         */
        public String getLabel() {

            if (this.label == null) {

                // Next and last week are checked before the year test, so a neighbouring week in
                // another year still gets a relative label instead of "week N, year".
                if (this.week == nextWeek && nextWeekYear == this.year) {
                    label = getActivity().getString(R.string.next_week);
                } else if (this.week == lastWeek && lastWeekYear == this.year) {
                    label = getActivity().getString(R.string.last_week);
                } else if (currentYear == this.year) {
                    if (this.week == currentWeek) {
                        label = getActivity().getString(R.string.this_week);
                    } else {
                        label = getActivity().getString(R.string.week) + " " + this.week;
                    }
                } else {
                    label = getActivity().getString(R.string.week) + " " + this.week + ", " + this.year;
                }
            }

            return this.label;
        }

        public int getWeek() {
            return this.week;
        }

        public int getYear() {
            return this.year;
        }
    }

    /**
     * Feeds the weeks list to the horizontal selector; it reads the fragment's weeks field on
     * every call, so replacing or extending that list changes what it shows.
     */
    private class WeekAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return weeks.size();
        }

        @Override
        public Object getItem(int position) {
            return weeks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every cell reports as disabled; week selection comes from scrolling and from
            // WeekScrollListener, not from item clicks.
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.releases_list_week_selector_item, parent, false);

                // Give proper width and height to the item view
                view.setLayoutParams(new AbsListView.LayoutParams((int) itemWidth, (int) getResources().getDimension(R.dimen.toolbar_height)));
                view.setPadding(0, 0, 0, 0);
            }

            TextView weekLabel = (TextView) view.findViewById(R.id.week_label);
            WeekItem week = weeks.get(position);
            weekLabel.setText(week.getLabel());
            weekLabel.setTag(week);
            // The colour is reset on every bind before highlighting, so a recycled view does not
            // keep the selected colour of another week.
            weekLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_8Color));
            // Check if this is the selected item
            if (selectedIndex == position) {
                weekLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
            }

            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.releases_list, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order below matters: the week strip has to exist with itemWidth and weeks set before
        // the timer started by scheduleReload fires, because updateDateRange reads
        // weeks[selectedIndex].
        getListView().setOnItemClickListener(new ReleaseItemClickListener());

        updateLimitNotification();
        initWeekSelector();
        scheduleReload();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (releaseAdapter != null) {
            // Resets the list's shadows when the screen returns, but only once a release list has
            // been built.
            releaseAdapter.resetShadows();
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        // Without an activity none of the strings, preferences or icons below can be resolved, so
        // the menu is left untouched.
        if (getActivity() == null) return;

        this.menu = menu;

        // Remove all items
        this.menu.clear();

        // Append the menu items
        this.menu.add(0, R.id.action_bar_btn_disk_type, 0, getActivity().getString(R.string.menu_DiskType)).setIcon(R.drawable.disk_bluray_white).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                highlightDiskType();
                dropDownMenu.show();
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        this.menu.add(0, R.id.action_bar_btn_countries, 0, getActivity().getString(R.string.menu_Country)).setIcon(R.drawable.unitedkingdom).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The stored country name falls back to AppSettings.defaultCountry when nothing is
                // saved, and it is the current choice passed to the picker.
                Country c = Country.fromName(AppSettings.getInstance().getAppPreferences().getString("country", AppSettings.defaultCountry.name));
                DialogHelper.showCountryDropDown(getActivity(), c, false, new DialogHelper.CountryListener() {
                    @Override
                    public void onCountrySelected(Country c) {
                        // The choice is saved before loadReleases because the background task
                        // reads the country from preferences, not from this listener.
                        AppSettings.getInstance().getAppPreferences().edit().putString("country", c.name).apply();
                        setCountryIcon(c);
                        loadReleases();
                    }
                });
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Update menu icons to match the loaded settings
        setCountryIcon(Country.fromName(AppSettings.getInstance().getAppPreferences().getString("country", AppSettings.defaultCountry.name)));

        // Restores the disc filter from the stored label so the icon and later requests use the
        // user's last choice.
        selectedDiskType = MovieDatabase.DiscType.fromLabel(AppSettings.getInstance().getAppPreferences().getString("releasesDiskType", defaultDiskType));
        setDiskTypeIcon(selectedDiskType);

        // The drop-down is rebuilt every time the menu is prepared, so the four view fields point
        // at the popup that the disc-type button will show.
        setupDiskTypeMenu();
    }

    /**
     * Depends on menu having been set by onPrepareOptionsMenu.
     */
    private void setCountryIcon(Country c) {
        menu.findItem(R.id.action_bar_btn_countries).setIcon(c.flagResId);
    }

    /**
     * UNDEFINED and any type not listed take the theme's "any disc" drawable.
     */
    private void setDiskTypeIcon(MovieDatabase.DiscType type) {

        switch (type) {
            case DVD:
                menu.findItem(R.id.action_bar_btn_disk_type).setIcon(R.drawable.disk_dvd_white);
                break;

            case BLU_RAY:
                menu.findItem(R.id.action_bar_btn_disk_type).setIcon(R.drawable.disk_bluray_white);
                break;

            case _4K_ULTRA_HD:
                menu.findItem(R.id.action_bar_btn_disk_type).setIcon(R.drawable.disk_4kultrahd_white);
                break;

            default:
                menu.findItem(R.id.action_bar_btn_disk_type).setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.disk_any_drawable));
                break;
        }
    }

    /**
     * Creates the disc-type popup and wires each of its four rows to one shared listener that
     * saves the choice, updates the icon, reloads and closes the popup.
     */
    private void setupDiskTypeMenu() {

        dropDownMenu = new DropDownMenu(getActivity());
        View menuView = dropDownMenu.inflateContent(R.layout.drop_down_menu_releases_disk_types, null);

        // If inflation yields nothing, the view fields and listeners stay as they were and the
        // popup width is not set.
        if (menuView == null) return;

        // Get local menu item references
        anyTypeView = (TextView) menuView.findViewById(R.id.menu_item_any);
        dvdView = (TextView) menuView.findViewById(R.id.menu_item_dvd);
        bluRayView = (TextView) menuView.findViewById(R.id.menu_item_blu_ray);
        ultraHdView = (TextView) menuView.findViewById(R.id.menu_item_4k_ultra_hd);

        View.OnClickListener diskTypeChangedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Get selected disk type
                int id = v.getId();
                // An id not listed here leaves selectedDiskType unchanged, but it is still saved
                // and reloaded below.
                if (id == R.id.menu_item_any) {
                    selectedDiskType = MovieDatabase.DiscType.UNDEFINED;
                } else if (id == R.id.menu_item_dvd) {
                    selectedDiskType = MovieDatabase.DiscType.DVD;
                } else if (id == R.id.menu_item_blu_ray) {
                    selectedDiskType = MovieDatabase.DiscType.BLU_RAY;
                } else if (id == R.id.menu_item_4k_ultra_hd) {
                    selectedDiskType = MovieDatabase.DiscType._4K_ULTRA_HD;
                }
                // Save selected disk type for future use
                AppSettings.getInstance().getAppPreferences().edit().putString("releasesDiskType", selectedDiskType.getLabel()).apply();
                // Update action bar menu icon
                setDiskTypeIcon(selectedDiskType);
                // Load new data
                loadReleases();
                // Hide the menu
                dropDownMenu.dismiss();
            }
        };

        // Set listeners for the menu items
        anyTypeView.setOnClickListener(diskTypeChangedListener);
        dvdView.setOnClickListener(diskTypeChangedListener);
        bluRayView.setOnClickListener(diskTypeChangedListener);
        ultraHdView.setOnClickListener(diskTypeChangedListener);



        // Update menu width
        measureDropDown();
    }

    /**
     * Measures the labels at their natural size (UNSPECIFIED in both directions) and uses the
     * widest of the any, DVD and Blu-ray rows as the popup width.
     */
    private void measureDropDown() {

        anyTypeView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        dvdView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        bluRayView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int width = anyTypeView.getMeasuredWidth() > 0 ? anyTypeView.getMeasuredWidth() : 0;
        width = dvdView.getMeasuredWidth() > width ? dvdView.getMeasuredWidth() : width;
        width = bluRayView.getMeasuredWidth() > width ? bluRayView.getMeasuredWidth() : width;

        // Set menu width
        this.dropDownMenu.setPopupWidth(width);
    }

    /**
     * Marks the current filter in the popup with the blue selected colour and the other three rows
     * with the normal text colour; it runs just before the popup is shown.
     */
    private void highlightDiskType () {

        switch (selectedDiskType) {
            case DVD:

                dvdView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                anyTypeView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                bluRayView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                ultraHdView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

                break;

            case BLU_RAY:

                bluRayView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                dvdView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                anyTypeView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                ultraHdView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

                break;

            case _4K_ULTRA_HD:

                ultraHdView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                dvdView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                anyTypeView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                bluRayView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

                break;

            default:

                anyTypeView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                dvdView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                bluRayView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                ultraHdView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

                break;
        }
    }

    /**
     * Debounces reloads: each call cancels any pending timer, so only the last selection within
     * 500 ms reaches the server.
     */
    private void scheduleReload () {

        // If there is a waiting timer cancel it
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }

        // Create a new timer
        reloadTimer = new CountDownTimer(500, 100) {
            @Override
            public void onTick(long ms) {
                // Do nothing
            }

            @Override
            public void onFinish() {

                // The fragment may have been detached during the wait.
                if (getActivity() == null) return;
                try {
                    // The date range has to be updated first because loadReleases formats fromDate
                    // and toDate.
                    updateDateRange();
                    loadReleases();
                } catch (Exception ignore) {}
            }
        }.start();
    }

    private void updateLimitNotification() {

        // The notification view is looked up on the activity, not on this fragment's own view, and
        // is only made visible here, never hidden.
        if (PurchaseManager.getInstance().isAccessAllowed(getActivity())) {
            getActivity().findViewById(R.id.limit_notification).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets itemWidth to the widest of four sample labels, so every cell fits its text when all
     * cells share one width.
     */
    private void measureItemWidth() {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.releases_list_week_selector_item, weekSelector, false);
        TextView weekLabel = (TextView) view.findViewById(R.id.week_label);

        Calendar calendar = GregorianCalendar.getInstance();

        // A year that never equals the current, last or next week's year forces getLabel into its
        // longest form, "week N, year".
        calendar.set(Calendar.YEAR, 2222);
        calendar.set(Calendar.WEEK_OF_YEAR, 22);
        WeekItem week = new WeekItem(calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.YEAR));

        weekLabel.setText(week.getLabel());
        // measure(0, 0) passes UNSPECIFIED in both directions, so the label reports its natural
        // size.
        view.measure(0, 0);

        itemWidth = view.getMeasuredWidth();
        halfItemWidth = itemWidth / 2.0f;

        // The relative labels come from string resources and may be wider than the numeric one, so
        // this week, next week and last week are measured too.
        calendar = GregorianCalendar.getInstance();
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int currentY = calendar.get(Calendar.YEAR);
        week = new WeekItem(currentWeek, currentY);
        weekLabel.setText(week.getLabel());
        view.measure(0, 0);
        if (view.getMeasuredWidth() > itemWidth) {
            itemWidth = view.getMeasuredWidth();
            halfItemWidth = itemWidth / 2.0f;
        }

        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        currentY = calendar.get(Calendar.YEAR);
        week = new WeekItem(currentWeek, currentY);
        weekLabel.setText(week.getLabel());
        view.measure(0, 0);
        if (view.getMeasuredWidth() > itemWidth) {
            itemWidth = view.getMeasuredWidth();
            halfItemWidth = itemWidth / 2.0f;
        }

        // Going back two weeks from next week gives last week.
        calendar.add(Calendar.WEEK_OF_YEAR, -2);
        currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        currentY = calendar.get(Calendar.YEAR);
        week = new WeekItem(currentWeek, currentY);
        weekLabel.setText(week.getLabel());
        view.measure(0, 0);
        if (view.getMeasuredWidth() > itemWidth) {
            itemWidth = view.getMeasuredWidth();
            halfItemWidth = itemWidth / 2.0f;
        }
    }

    /**
     * Fills weeks with 41 consecutive weeks, from 20 before today to 20 after, so today sits at
     * index 20.
     */
    private void initWeeks() {

        Calendar calendar = GregorianCalendar.getInstance();
        WeekItem week;
        int count = 41;

        calendar.add(Calendar.WEEK_OF_YEAR, -20);
        todayIndex = 20;

        for (int i = 0; i < count; i++) {
            week = new WeekItem(calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.YEAR));
            weeks.add(week);
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        // s is the screen length along the strip: the short side in portrait and the long side
        // otherwise.
        int s = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? MyMoviesApp.screenShortSide : MyMoviesApp.screenLongSide;
        // Example: with itemWidth 100 and s 1080, scrollOffset is 41*100/2 - 540 = 1510, which
        // puts the centre of cell 20 (from 2000 to 2100) at the middle of the screen.
        scrollOffset = weeks.size() * itemWidth / 2.0f - s / 2.0f;
    }

    private void initWeekSelector() {

        // A fresh list replaces any earlier weeks, so the indices set below start from scratch.
        weeks = new ArrayList<>();
        weekSelector = (HorizontalListView) getActivity().findViewById(R.id.weeks_selector);
        weekAdapter = new WeekAdapter();

        // measureItemWidth must run before initWeeks, which uses itemWidth to compute
        // scrollOffset.
        measureItemWidth();
        initWeeks();
        selectedIndex = todayIndex;

        weekSelector.setAdapter(weekAdapter);
        weekSelector.setItemListener(new WeekScrollListener());
        weekSelector.jumpTo((int) scrollOffset);
        // Skips the edge check on the first scroll callback after the initial jump.
        skipNextLoad = true;
    }

    /**
     * Inserts the 20 weeks before the current first week and shifts every index and the scroll
     * offset by the same amount, so the selected week stays where it is on screen.
     */
    private void prependWeeks() {

        WeekItem firstItem = weeks.get(0);
        int nweeks = 20;
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.YEAR, firstItem.getYear());
        // Only year and week are set; the day of week stays today's, which is enough for stepping
        // whole weeks back.
        calendar.set(Calendar.WEEK_OF_YEAR, firstItem.getWeek());
        List<WeekItem> newWeeks = new ArrayList<>(nweeks);
        WeekItem week;

        for (int i = 0; i < nweeks; i++) {
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            week = new WeekItem(calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.YEAR));
            // Prepend item to list
            newWeeks.add(0, week);
        }

        todayIndex += newWeeks.size();
        // Example: with itemWidth 100, twenty new cells move todayIndex by 20 and scrollOffset by
        // 2000 pixels.
        scrollOffset += newWeeks.size() * itemWidth;
        selectedIndex += newWeeks.size();

        skipNextLoad = true;
        weeks.addAll(0, newWeeks);
        // The selector receives both the item count and the pixel shift of the prepended block.
        weekSelector.queueScroll(newWeeks.size(), (int)(newWeeks.size() * itemWidth));
    }

    /**
     * Adds 20 weeks after the last one; indices and scrollOffset stay the same because nothing
     * moves before the selection.
     */
    private void appendWeeks() {

        WeekItem lastItem = weeks.get(weeks.size()-1);
        int nweeks = 20;
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.YEAR, lastItem.getYear());
        calendar.set(Calendar.WEEK_OF_YEAR, lastItem.getWeek());
        List<WeekItem> newWeeks = new ArrayList<>(nweeks);
        WeekItem week;

        for (int i = 0; i < nweeks; i++) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            week = new WeekItem(calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.YEAR));
            // Append item to list
            newWeeks.add(week);
        }

        skipNextLoad = true;
        weeks.addAll(newWeeks);
        weekAdapter.notifyDataSetChanged();
    }

    /**
     * Sets fromDate and toDate for the week at selectedIndex; an index outside the list leaves the
     * previous range in place.
     */
    private void updateDateRange() {

        int week, year;

        if (selectedIndex < 0 || weeks.size() <= selectedIndex) {
            return;
        }

        WeekItem w = weeks.get(selectedIndex);

        Calendar cal = GregorianCalendar.getInstance();

        cal.set(Calendar.YEAR, w.getYear());
        // The calendar keeps today's day of week inside the chosen week, and the day arithmetic
        // below works from that day.
        cal.set(Calendar.WEEK_OF_YEAR, w.getWeek());

        // Get first day of week
        year = cal.get(Calendar.YEAR);
        // Here week holds the month index that the GregorianCalendar constructor expects.
        week = cal.get(Calendar.MONTH);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Example: Wednesday the 15th gives 15 -
        // 4 + 2 = 13, the Monday; on a Sunday the range starts on that Sunday. A day below 1 rolls
        // into the previous month because GregorianCalendar is lenient by default.
        int day = cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ? (cal.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_WEEK) + 2) : cal.get(Calendar.DAY_OF_MONTH);
        fromDate = new GregorianCalendar(year, week, day).getTime();

        // Get last day of week
        year = cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY ? cal.get(Calendar.YEAR) : cal.get(Calendar.YEAR);
        week = cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY ? cal.get(Calendar.MONTH) : cal.get(Calendar.MONTH);
        // Example: Wednesday the 15th gives 15 + 7 - 4 + 1 = 19, the following Sunday; on a
        // Saturday the range ends on that Saturday. Days past the month's end roll into the next
        // month.
        day = cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY ? (cal.get(Calendar.DAY_OF_MONTH) + 7 - cal.get(Calendar.DAY_OF_WEEK) + 1) : cal.get(Calendar.DAY_OF_MONTH);
        toDate = new GregorianCalendar(year, week, day).getTime();
    }

    /**
     * Shows the fetched releases; the adapter is created on first use and later only told to start
     * its loader before new items are set.
     */
    private void updateReleaseList() {

        if (releaseAdapter == null) {
            releaseAdapter = new SearchResultAdapter(getActivity(), SearchResultAdapter.Mode.RELEASE);
        } else {
            releaseAdapter.startLoader();
        }

        if (releases != null) {

            releaseAdapter.setItems(releases);
            setListAdapter(releaseAdapter);

            // The listener is installed again on each successful load, and it resets shadows
            // whenever the scroll state changes.
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (releaseAdapter != null) {
                        releaseAdapter.resetShadows();
                    }
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            });

        } else {
            // A null result clears the list instead of leaving the previous week's releases on
            // screen.
            setListAdapter(null);
        }
    }

    /**
     * Opens the detail screen for the tapped release and tells it whether to read the disc from
     * the local database or from the server.
     */
    private class ReleaseItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {

            SearchResultAdapter.ViewHolder vh = (SearchResultAdapter.ViewHolder) view.getTag();
            // The item id comes from the tag on the row's title view, set by SearchResultAdapter.
            String itemId = vh.title.getTag().toString();
            // Discs already in the local database open from there; all others are fetched from the
            // server.
            MovieDatabase.DataSource dataSource = MovieDatabase.getInstance().hasDisc(itemId) ? MovieDatabase.DataSource.DB : MovieDatabase.DataSource.SERVER;
            Bundle args = new Bundle();

            args.putString("item_id", itemId);
            // Enum ordinals are passed so the receiving screen can rebuild the enum values from
            // ints.
            args.putInt("COLLECTION_ITEM_TYPE", MovieDatabase.ItemKind.DISC.ordinal());
            args.putInt("ITEM_DATA_LOCATION", dataSource.ordinal());

            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.COLLECTION_ITEM_DETAILS, args);
        }
    }

    /**
     * Converts strip scrolling into week selection: onScrolled tracks which cell is centred,
     * onScrollFinished snaps and reloads, and onClick jumps back to today.
     */
    private class WeekScrollListener implements HorizontalListView.OnItemInteractionListener {

        @Override
        public void onScrollFinished(HorizontalListView horizontalListView, int scrollX) {

            // Snap scroll the list to the current selected week
            float delta = scrollOffset - (todayIndex - selectedIndex) * itemWidth;
            // A difference of 3 pixels or less counts as aligned, which avoids a snap scroll that
            // would change nothing.
            if (Math.abs(delta - scrollX) > 3) {
                weekSelector.smoothScrollTo((int) delta);
            }

            if (previousIndex != selectedIndex) {
                scheduleReload();
                previousIndex = selectedIndex;
            }
        }

        @Override
        public void onScrolled(HorizontalListView horizontalListView, int startIndex, int endIndex, int scrollX) {

            // Selects the first index in the reported range whose cell centre lies within half a
            // cell of scrollX; out-of-range indices end the search and keep the previous
            // selection.
            for (int i = startIndex; i < endIndex; i++) {

                if (i < 0 || weeks.size() <= i) {
                    break;
                }

                int itemIndex = todayIndex - i;
                // Example: scrollOffset 1510, todayIndex 20 and itemWidth 100 give cell 18 an
                // offset of 1310, so a scrollX from 1260 up to but not including 1360 selects
                // index 18.
                float cellOffset = scrollOffset - itemIndex * itemWidth;

                if (scrollX < cellOffset + halfItemWidth && scrollX >= cellOffset - halfItemWidth) {
                    selectedIndex = i;
                    break;
                }
            }

            WeekItem selectedItem = weeks.get(selectedIndex);

            // Recolours only the visible children; the tag set in getView is the WeekItem object,
            // compared here by identity because WeekItem does not override equals.
            for (int i=0; i <= weekSelector.getLastVisiblePosition() - weekSelector.getFirstVisiblePosition(); i++) {

                TextView v = (TextView) weekSelector.getChildAt(i).findViewById(R.id.week_label);

                if (v.getTag().equals(selectedItem)) {
                    v.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
                } else {
                    v.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_8Color));
                }
            }

            // Within three cells of either end the list grows by 20 weeks, unless skipNextLoad
            // asks to skip this one check.
            if (selectedIndex <= 3) {

                if (skipNextLoad) {
                    skipNextLoad = false;
                } else {
                    prependWeeks();
                }
            }

            if (selectedIndex >= weeks.size()-3) {

                if (skipNextLoad) {
                    skipNextLoad = false;
                } else {
                    appendWeeks();
                }
            }
        }

        @Override
        public void onItemDown(View v) {
            // Ignore
        }

        @Override
        public void onLongClick(View v) {
            // Ignore
        }

        /**
         * Tapping the strip returns the selection to today and scrolls it back to the centre.
         */
        @Override
        public void onClick(View v) {

            selectedIndex = todayIndex;
            weekSelector.smoothScrollTo((int) scrollOffset);

            if (previousIndex != selectedIndex) {
                scheduleReload();
                previousIndex = selectedIndex;
            }
        }
    }

    /**
     * Starts a background fetch of releases for the current date range, disc type and country;
     * only the most recent request may update the screen.
     */
    private void loadReleases() {

        this.requestId++;

        // The current requestId is passed to execute, so each task keeps the id it was started
        // with even after later calls increment the field.
        new AsyncTask<Integer, Void, String>() {
            private int taskRequestId = -1;

            @Override
            protected String doInBackground(Integer... params) {

                taskRequestId = params[0];
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String country = AppSettings.getInstance().getAppPreferences().getString("country", AppSettings.defaultCountry.name);

                ResponseHandler rh = new ResponseHandler(null);
                StringBuffer errorString = new StringBuffer();
                HashMap<String, String> request = new HashMap<>();

                request.put("type", selectedDiskType.getLabel());
                // The result count is capped at MyMoviesApp.editionMaxLimit.
                request.put("results", MyMoviesApp.editionMaxLimit);
                request.put("country", country);
                request.put("datefrom", sdf.format(fromDate));
                request.put("dateto", sdf.format(toDate));
                request.put("IncludeAdult", "false");

                // The handler fills errorString on failure, so an empty string means success;
                // releases is written directly from this background thread.
                releases = rh.execute(ResponseHandler.ResponseCommand.CommandListDiscTitlesByPeriod, request, errorString, null);

                return errorString.toString();
            }

            @Override
            protected void onPreExecute() {

                super.onPreExecute();

                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(final String error) {

                super.onPostExecute(error);

                // After the activity is gone or finishing, the result and the dialog are left
                // alone.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                ((MainBaseActivity) getActivity()).hideProgressDialog();

                // Ignore results of outdated requests
                if (taskRequestId != requestId) {
                    return;
                }

                // Check for errors
                if (!TextUtils.isEmpty(error)) {

                    // On error the list keeps what it showed before.
                    new ErrorDialog(getActivity(), error);

                } else {
                    // Uses the releases field written by doInBackground.
                    updateReleaseList();
                }
            }
        }.execute(requestId);
    }
}
