/*
 * Builds the person screen from two sources that share the header views. One is the local list of
 * the person's titles, queried once in onActivityCreated and shown by PersonTitlesAdapter below a
 * header row. The other is the server record, fetched by an AsyncTask that is started only after
 * the adapter is set. The name read in onCreate drives both the database query and the request
 * parameter. onPostExecute fills the header and reads the adapter's row count to decide whether to
 * show the empty text. The adapter's cursor stays open until onDestroy closes it.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

/**
 * Shows one person ("name"): the photo and biography loaded from the server with LoadPersonByName,
 * and the titles of the collection the person is credited in. A person the server does not know
 * shows the not-found text.
 */
public class PersonDetailsFragment extends BaseListFragment {
    /**
     * Stays empty until onCreate runs, and stays empty if the arguments have no "name" key.
     */
    private String name = "";

    private View headerView = null;
    private ImageView photoView = null;
    private TextView biographyView = null;
    private TextView emptyView = null;
    private PersonTitlesAdapter adapter = null;

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.PERSON_DETAILS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.PERSONS_ITEM;
    }

    @Override
    public int getTitleResId() {
        return R.string.tab_persons;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The two-argument getString returns the default when the key is absent, so name never
        // becomes null here.
        name = getArguments().getString("name", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.person_details, container, false);
        // Inflated without a parent because the ListView owns it as a header row, not the
        // fragment's container.
        headerView = inflater.inflate(R.layout.person_details_header, null);
        photoView = (ImageView) headerView.findViewById(R.id.person_photo);
        biographyView = (TextView) headerView.findViewById(R.id.person_biography);
        ((TextView) headerView.findViewById(R.id.person_name)).setText(name);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        // Hidden at first so the empty text does not flash while the request runs; onPostExecute
        // shows it again only when the server knows nothing and no local title matches.
        emptyView.setVisibility(View.GONE);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // Runs in onCreateView, before setListAdapter in onActivityCreated, which is the order
        // that older Android versions require for header views. Passing false makes the header
        // unselectable.
        listView.addHeaderView(headerView, null, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // CursorAdapter needs an "_id" column: the titles' server id is that.
        Cursor cursor = new CursorWrapper(MovieDatabase.getInstance().findItemsByPersonName(name)) {
            @Override
            public int getColumnIndexOrThrow(String columnName) {
                // CursorAdapter's constructor asks for the "_id" column index; the wrapper answers
                // with the index of "id_on_server". Every other column name passes through
                // unchanged.
                return super.getColumnIndexOrThrow("_id".equals(columnName) ? "id_on_server" : columnName);
            }
        };
        adapter = new PersonTitlesAdapter(getActivity(), cursor);
        setListAdapter(adapter);
        // Must follow setListAdapter, because onPostExecute reads adapter.getCount().
        loadPerson();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is still null if the fragment is destroyed before onActivityCreated ran.
        if (adapter != null && adapter.getCursor() != null)
            adapter.getCursor().close();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every menu item, so this screen shows no actions.
        menu.clear();
    }

    private void loadPerson() {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask hands values from the
            // worker thread to the UI thread in that order.
            private Bitmap photo = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                ParsedCommandRequest request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadPersonByName);
                request.addParameter("personname", name);
                request.execute();
                // A failed request returns null, and onPostExecute shows that the same way as an
                // unknown person.
                if (!request.isSuccessful())
                    return null;
                HashMap<String, String> result = request.getResult();
                if (result != null && !TextUtils.isEmpty(result.get("Photo")))
                    photo = CoverBitmaps.fetchBitmap(result.get("Photo"), false, 0, 0);
                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                super.onPostExecute(result);
                // The fragment may have been detached while the request ran; in that case no view
                // is touched.
                if (getActivity() == null) return;
                ((MainBaseActivity) getActivity()).hideProgressDialog();
                // Counts as not found when the request failed or when both Biography and Photo are
                // empty. A record with only a Photo value gets past this check and sets an empty
                // biography.
                if (result == null || (TextUtils.isEmpty(result.get("Biography")) && TextUtils.isEmpty(result.get("Photo")))) {
                    biographyView.setText(R.string.person_not_found);
                    // The empty text appears only when both sources came up empty; local titles
                    // keep the list visible under the not-found header.
                    if (adapter.getCount() == 0)
                        emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                biographyView.setText(result.get("Biography"));
                // A null photo leaves the image view in its layout state.
                if (photo != null) {
                    photoView.setImageBitmap(photo);
                    photoView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Rows of the titles the person is credited in: the title, and the role with the production
     * year when known.
     */
    private static class PersonTitlesAdapter extends CursorAdapter {

        PersonTitlesAdapter(Context context, Cursor cursor) {
            // Flags 0 registers no content observer, so the list does not requery when the
            // database changes.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.person_details_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.person_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            String role = cursor.getString(cursor.getColumnIndexOrThrow("role"));
            String year = cursor.getString(cursor.getColumnIndexOrThrow("production_year"));
            // Worked example: role "Director" with year "1999" gives "Director (1999)". An empty
            // role with year "1999" gives "1999". Year "0" or an empty year gives just the role,
            // or an empty line.
            StringBuilder details = new StringBuilder(TextUtils.isEmpty(role) ? "" : role);
            if (!TextUtils.isEmpty(year) && !"0".equals(year))
                details.append(details.length() > 0 ? " (" + year + ")" : year);
            ((TextView) view.findViewById(R.id.person_title_details)).setText(details.toString());
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, not the server ids that the cursor exposes as "_id".
            return position;
        }
    }
}
