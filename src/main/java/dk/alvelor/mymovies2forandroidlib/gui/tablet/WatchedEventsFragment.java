/*
 * Shows the watched events of one movie or episode, lets the user add or delete them, and returns
 * the final list to the calling screen. Events are loaded from MovieDatabase, or start empty, into
 * two lists that stay index-aligned: editions holds the Edition objects and eventMaps holds the
 * rows that a SimpleAdapter displays. Two footer rows either add a "watched by me, today" event at
 * once or open the add-event screen. When that screen returns, onResume reads its pending
 * arguments and appends the event. OK copies every event into resultBundle as parallel arrays,
 * Cancel flags CANCELLED, and both then hand control back through handleFragmentBack.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.movies.model.Edition;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class WatchedEventsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private View rootView = null;
    private ListView listView = null;
    private SimpleAdapter adapter = null;
    private View watchedByMeView = null;
    private View addEventView = null;
    /**
     * Row i here must describe the same event as row i of eventMaps, because deletion and the OK
     * export both index the two lists by the same position.
     */
    private ArrayList<Edition> editions = null;
    /**
     * This is the list object the current adapter displays, so adding to it and calling
     * notifyDataSetChanged updates the list view without rebinding.
     */
    private ArrayList<HashMap<String, Object>> eventMaps = null;
    private String rowId = null;
    private String rowTitle = null;
    /**
     * Returned by createArguments and filled only in onClick, so the caller sees results only
     * after OK or Cancel.
     */
    private Bundle resultBundle = new Bundle();
    private String helperTag = "";
    private String itemId = "";

    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11, so index 0 maps to R.string.January.
     */
    private final int[] monthNames = new int[]{R.string.January, R.string.February, R.string.March, R.string.April,
            R.string.May, R.string.June, R.string.July, R.string.August,
            R.string.September, R.string.October, R.string.November, R.string.December};

    public WatchedEventsFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.list_view_fragment_layout, container, false);
        setHasOptionsMenu(true);
        // Must run before setupFooterViews, which reads rowId and rowTitle to decide whether to
        // load events from the database.
        readArguments();

        setupFooterViews(inflater);
        return rootView;
    }

    @Override
    public Bundle createArguments()
    {
        return resultBundle;
    }

    @Override
    public ScreenType getSettingType()
    {
        return ScreenType.MOVIE_DETAILS_WATCHED;
    }

    @Override
    public DrawerItem getDrawerItemType()
    {
        return DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A pending event from the add screen is appended before any episode reload, so a reload
        // that fires afterwards rebinds from the database and replaces the in-memory list.
        addPendingEvent();

        if ("episode_item_id".equals(rowTitle))
            loadEpisodeEvents();
    }

    /**
     * Episode events loaded without names trigger a single background load of the episode's
     * personal data, followed by a fresh read and a rebind. When every event already has a name,
     * nothing happens.
     */
    private void loadEpisodeEvents()
    {
        // Reload from the database when any event is missing its name
        boolean hasEmptyTitle = false;
        for (Edition edition: editions)
        {
            if(TextUtils.isEmpty(edition.title))
            {
                hasEmptyTitle = true;
                break;
            }
        }
        if(hasEmptyTitle)
        {
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if(getActivity() != null)
                        ((MainBaseActivity)getActivity()).showWaitDialog();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // The StringBuffer is created here and never read afterwards.
                    MovieDatabase.getInstance().loadEpisodePersonalData(itemId, new StringBuffer());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The fragment may have been detached while the load ran, so without an
                    // activity there is nothing to update and the wait dialog is left to the
                    // activity.
                    if(getActivity() == null)
                        return;
                    ((MainBaseActivity)getActivity()).hideProgressDialog();
                    ArrayList<Edition> episodeEditions = MovieDatabase.getInstance().getWatchedEvents(rowId, rowTitle);
                    // Rebinding replaces the adapter, editions and eventMaps together, which keeps
                    // the index alignment intact.
                    bindEvents(listView, episodeEditions);
                    super.onPostExecute(aVoid);
                }
            }.execute();
        }
    }

    /**
     * Runs only when the hosting activity holds pending arguments meant for ADD_WATCHED_EVENT. A
     * missing date defaults to 0, and an empty name means no event is added.
     */
    private void addPendingEvent()
    {
        if(getActivity() == null || !(getActivity() instanceof MainBaseActivity))
            return;

        MainBaseActivity activity = (MainBaseActivity) getActivity();
        if (!activity.matchesPendingArguments(ScreenType.ADD_WATCHED_EVENT))
            return;

        Bundle pendingArgs = activity.consumePendingArguments();

        String pendingName = pendingArgs.getString("name", null);
        String pendingHow = pendingArgs.getString("watched_how", null);
        String pendingNotes = pendingArgs.getString("notes", null);
        long pendingDate = pendingArgs.getLong("date", 0);

        if(!TextUtils.isEmpty(pendingName))
            addEvent(pendingName, pendingDate, TextUtils.isEmpty(pendingNotes) ? null : pendingNotes, TextUtils.isEmpty(pendingHow) ? null : pendingHow);
    }

    /**
     * Appends to editions and eventMaps in the same order, so both lists grow at the same index.
     * The fields map as title = name, order = date, subtitle = notes, and filename = how.
     */
    private void addEvent(String name, long date, String notes, String how)
    {
        // Tapping "watched by me" twice on the same day, for example once in the morning and once
        // in the evening, produces the same name and date string, so the second tap shows the
        // error dialog and adds nothing.
        if (isNewEvent(name, date))
        {
            Edition edition = new Edition();
            edition.title = name;
            edition.order = date;
            edition.subtitle = notes;
            edition.filename = how;
            editions.add(edition);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", edition.title);
            map.put("notes", edition.subtitle);
            map.put("how", edition.filename);
            map.put("date", edition.order);

            eventMaps.add(map);
            adapter.notifyDataSetChanged();
        } else
            new ErrorDialog(getActivity(), getString(R.string.already_have_watch_event), getString(R.string.my_movies));
    }

    private void readArguments()
    {
        rowId = getArguments().getString("row_id");
        rowTitle = getArguments().getString("row_title");
        helperTag = getArguments().getString("MyMoviesFragmentHelper_tag", "");
        itemId = getArguments().getString("ITEM_ID", "");
    }

    private void setupFooterViews(LayoutInflater inflater)
    {
        //Footer
        Button okButton = (Button) rootView.findViewById(R.id.list_view_layout_ok_button);
        Button cancelButton = (Button) rootView.findViewById(R.id.list_view_layout_cancel_button);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Both footers reuse the event row layout. The summary is hidden, the add icon is shown,
        // and the left margin of the content is set to zero while the other margins are kept.
        watchedByMeView = inflater.inflate(R.layout.watched_event, null);
        ((TextView) watchedByMeView.findViewById(com.facebook.R.id.title)).setText(getString(R.string.watched_by_me)
                + ", " + getString(R.string.today));
        watchedByMeView.findViewById(R.id.summary).setVisibility(View.GONE);
        watchedByMeView.findViewById(R.id.add_icon).setVisibility(View.VISIBLE);
        RelativeLayout content = (RelativeLayout) watchedByMeView.findViewById(R.id.content);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
        params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
        content.setLayoutParams(params);

        addEventView = inflater.inflate(R.layout.watched_event, null);
        ((TextView) addEventView.findViewById(com.facebook.R.id.title)).setText(R.string.add_event);
        addEventView.findViewById(R.id.summary).setVisibility(View.GONE);
        addEventView.findViewById(R.id.add_icon).setVisibility(View.VISIBLE);
        RelativeLayout content1 = (RelativeLayout) addEventView.findViewById(R.id.content);
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) content1.getLayoutParams();
        params1.setMargins(0, params1.topMargin, params1.rightMargin, params1.bottomMargin);
        content1.setLayoutParams(params1);


        listView = (ListView) rootView.findViewById(R.id.list_view_layout);
        // Footers come after all event rows, so any position below editions.size() is an event and
        // any higher position is a footer.
        listView.addFooterView(watchedByMeView);
        listView.addFooterView(addEventView);
        listView.setOnItemClickListener(this);

        //Do events stuff
        if (TextUtils.isEmpty(rowId) || TextUtils.isEmpty(rowTitle) || "-1".equals(rowId))
            editions = new ArrayList<Edition>();
        else
            editions = MovieDatabase.getInstance().getWatchedEvents(rowId, rowTitle);
        bindEvents(listView, editions);
        registerForContextMenu(listView);
    }

    /**
     * Builds "<month name> <day>, <year>" using the default calendar and time zone. The result is
     * used both for display and for the same-day duplicate check.
     */
    private String formatDate(long date)
    {
        Date d = new Date(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        String dateString = getString(monthNames[cal.get(Calendar.MONTH)]) + " " + cal.get(Calendar.DAY_OF_MONTH) + ", " + cal.get(Calendar.YEAR);
        return dateString;
    }

    /**
     * Two events count as the same when their names match and their formatted local dates match,
     * so times on the same calendar day collide, while 23:59 and 00:01 on the next day do not.
     */
    private boolean isNewEvent(String name, long date)
    {
        Iterator<Edition> it = editions.iterator();
        while (it.hasNext())
        {
            Edition edition = it.next();
            boolean isSameTitle = edition.title.equals(name);
            boolean isSameDay = formatDate(edition.order).equals(formatDate(date));

            if (isSameTitle && isSameDay)
                return false;
        }
        return true;
    }

    /**
     * Builds fresh row maps from eventEditions, creates a new adapter, and then stores the
     * adapter, row list and edition list together in the fields.
     */
    private void bindEvents(ListView listView, ArrayList<Edition> eventEditions)
    {
        ArrayList<HashMap<String, Object>> eventMaps = new ArrayList<HashMap<String, Object>>();
        Iterator<Edition> it = eventEditions.iterator();
        while (it.hasNext())
        {
            Edition edition = it.next();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", edition.title);
            map.put("notes", edition.subtitle);
            map.put("how", edition.filename);
            map.put("date", edition.order);

            eventMaps.add(map);
        }

        // "date" is bound to the title view a second time on purpose: SimpleAdapter binds the
        // columns in the order of this array, so the title is built in steps as name, then "how",
        // then date.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), eventMaps, R.layout.watched_event,
                new String[]{"name", "notes", "how", "date"}, new int[]{com.facebook.R.id.title, R.id.summary, R.id.how, com.facebook.R.id.title});

        adapter.setViewBinder(new SimpleAdapter.ViewBinder()
        {
            // Holds the title view of the row being bound, set in the name step and reused in the
            // "how" step of the same row.
            private TextView titleView = null;

            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation)
            {
                if (view.getId() == com.facebook.R.id.title)
                {
                    titleView = (TextView) view;
                    if (data instanceof String)
                        titleView.setText((String) data);
                }
                if (view.getId() == R.id.how)
                {
                    String how = (String) data;
                    if (titleView != null)
                    {
                        // A null or empty "how" still appends " (", and the date step checks for
                        // that ending. For example, "Watched by me" with no "how" becomes "Watched
                        // by me (" and then "Watched by me (<date>)".
                        titleView.setText(titleView.getText() + " (" + (TextUtils.isEmpty(how) ? "" : how));
                    }
                    // Returning true stops the default binder from writing the raw "how" text into
                    // its own view.
                    return true;
                }
                if (view.getId() == com.facebook.R.id.title && data instanceof Long)
                {
                    TextView title = (TextView) view;
                    if (title.getText().toString().endsWith(" ("))
                    {
                        title.setText(title.getText() + formatDate((Long) data) + ")");
                    } else
                    {
                        // With a "how" such as "Cinema", the title is "Name (Cinema" at this point
                        // and becomes "Name (Cinema, <date>)".
                        title.setText(title.getText() + ", " + formatDate((Long) data) + ")");
                    }
                    return true;
                }
                if (view.getId() == R.id.summary)
                {
                    TextView summary = (TextView) view;
                    summary.setText(textRepresentation);
                    // Returning false afterwards lets the default binder set the same text again,
                    // while the visibility chosen here stays as set.
                    summary.setVisibility(data != null ? View.VISIBLE : View.GONE);
                }
                return false;
            } 
        });

        listView.setAdapter(adapter);
        this.adapter = adapter;
        this.eventMaps = eventMaps;
        this.editions = eventEditions;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.list_view_layout_ok_button)
        {
            // All four arrays share the index of editions, so entry i of names, dates, notes and
            // hows describes the same event.
            String[] names = new String[editions.size()];
            long[] dates = new long[editions.size()];
            String[] notes = new String[editions.size()];
            String[] hows = new String[editions.size()];

            for (int i = 0; i < editions.size(); i++)
            {
                Edition edition = editions.get(i);
                names[i] = edition.title;
                dates[i] = edition.order;
                notes[i] = edition.subtitle;
                hows[i] = edition.filename;
            }
            resultBundle.putBoolean("CANCELLED", false);
            resultBundle.putStringArray("names", names);
            resultBundle.putLongArray("dates", dates);
            resultBundle.putStringArray("notes", notes);
            resultBundle.putStringArray("hows", hows);
            resultBundle.putString("MyMoviesFragmentHelper_tag", helperTag);
            ((MainBaseActivity) getActivity()).handleFragmentBack(this);
            ((MainBaseActivity) getActivity()).hideKeyboardForced();
        } else if (id == R.id.list_view_layout_cancel_button)
        {
            // Only the flag is written, so the arrays from an earlier OK would stay in the bundle
            // if it were reused.
            resultBundle.putBoolean("CANCELLED", true);
            ((MainBaseActivity) getActivity()).handleFragmentBack(this);
            ((MainBaseActivity) getActivity()).hideKeyboardForced();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (menuItem.getItemId() == R.id.menu_delete)
        {
            // The position comes from the list view. Because the footers follow the event rows, it
            // is also the index in both editions and eventMaps, and removing the entry from both
            // keeps them aligned.
            editions.remove(menuInfo.position);
            eventMaps.remove(menuInfo.position);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Long-pressing a footer row gives a position beyond the last event, so no menu is shown
        // for it.
        if (contextInfo.position > editions.size() - 1)
            return;
        Edition edition = editions.get(contextInfo.position);
        menu.setHeaderTitle(edition.title + " (" + formatDate(edition.order) + ")");
        menu.add(0, R.id.menu_delete, 0, getString(R.string.delete));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Clearing the menu leaves this screen with no options items, even though
        // setHasOptionsMenu was enabled.
        menu.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Footers are matched by view identity, and taps on event rows do nothing. The quick
        // footer adds an event with no notes or "how", dated with the current time.
        if (view == watchedByMeView)
            addEvent(getString(R.string.watched_by_me), System.currentTimeMillis(), null, null);
        else if (view == addEventView)
            ((MainBaseActivity) getActivity()).navigateTo(ScreenType.ADD_WATCHED_EVENT);
    }

    @Override
    public int getTitleResId()
    {
        return R.string.watched;
    }
}
