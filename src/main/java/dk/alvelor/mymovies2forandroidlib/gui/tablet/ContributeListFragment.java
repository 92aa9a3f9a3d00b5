/*
 * Shows the fields still missing for one disc or one movie and lets the user open a contribution
 * screen for each of them. The arguments choose the mode: when both ids are set, the disc id wins.
 * onCreate reads the ids, onCreateView binds the views, and onActivityCreated loads the item
 * through DataLoader, caching the values that are later packed into the arguments of the
 * CONTRIBUTE_PARAMETER screen. A row click can first raise a dialog for a disc description or
 * covers. onResume reloads the list after a contribution returns and shows the intro dialog once
 * per fragment instance.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.movies.model.DiscItem;
import app.movies.model.MovieItem;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

public class ContributeListFragment extends BaseListFragment {
    // parameters
    private Bundle extras = new Bundle();

    // disc parameters
    private String discItemId = "";
    /**
     * The disc values here are filled by loadItemData and copied into the CONTRIBUTE_PARAMETER
     * arguments by startDiscParameter and loadBackCover.
     */
    private String discCountryName = "";
    private boolean isBluRay = false;
    private boolean hasRearCover = false;
    /**
     * An empty path means there is no local full-size back cover. Clicking the description row
     * then offers a download, and loadBackCover overwrites this path from its background thread.
     */
    private String discBackCoverPath = "";
    private String barcode = "";
    // common GUI
    private ListView listView = null;
    /**
     * Replaced with a new adapter on every load, including reloads after a contribution.
     */
    private ContributeAdapter adapter = null;
    private TextView emptyView = null;
    private TextView descriptionView = null;
    // movie parameters
    private String movieItemId = "";
    private String movieCountryName = "";
    private String movieLanguageCode = "";
    // cached views
    private View headerView = null;
    private View footerView = null;

    /**
     * Set at the end of showMissingDataDialog, so onResume shows the intro dialog only on the
     * first resume of this instance.
     */
    private boolean dialogShown = false;
    
    public ContributeListFragment() {}
    
    @Override
    public int getTitleResId() {
        return R.string.addmissingdata;
    }

    @Override
    public Bundle createArguments() {
        return extras;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.CONTRIBUTE;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setHasOptionsMenu(true);
    
        // getArguments() must be non-null here. An absent key yields null, which TextUtils.isEmpty
        // treats as empty, so that mode is skipped everywhere.
        discItemId = getArguments().getString("DISC_ITEM_ID");
        movieItemId = getArguments().getString("MOVIE_ITEM_ID");
    }
    
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup container, Bundle savedInstanceState) {
        View view = i.inflate(R.layout.contribute, container, false);
    
        // Must run here, before onActivityCreated calls loadItemData, which changes the visibility
        // of these views.
        bindViews(view);
    
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the list, empty and description views are already bound.
        loadItemData();
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Leaves the options menu empty, so this screen shows no action items.
        menu.clear();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs before the dialog check. When returning from the parameter screen it reloads the
        // list first.
        onContributeReturn();
        if (!dialogShown) { 
            showMissingDataDialog();
        }
    }
    
    /**
     * Bind views
     *
     * @param view The layout view.
     */
    private void bindViews(View view) {
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        descriptionView = (TextView) view.findViewById(R.id.contribute_description);
    
        // Both modes set the same texts. With neither id set, the layout's own texts remain.
        if (!TextUtils.isEmpty(discItemId)) {
            emptyView.setText(R.string.nodatacanbeadded);
            descriptionView.setText(R.string.pleaseselectdatatoadd);
        } else if (!TextUtils.isEmpty(movieItemId)) {
            emptyView.setText(R.string.nodatacanbeadded);
            descriptionView.setText(R.string.pleaseselectdatatoadd);
        }
    }
    
    /**
     * Load the item's data and show the fields that can be contributed.
     */
    private void loadItemData() {
        // The disc id is checked first, so a disc id takes priority over a movie id.
        if (!TextUtils.isEmpty(discItemId)) {
            DiscItem discItem = new DiscItem(discItemId);
            DataLoader.loadDisc(discItem);
    
            isBluRay = discItem.getMediaStatus() == MovieDatabase.DiscType.BLU_RAY;
            discCountryName = discItem.getCountryName();
            // The result decides whether clicking the description row is allowed at all. See the
            // click listener.
            hasRearCover = discItem.hasImageFile(false, -1);
    
            // May be empty when the full-size file is not on the device. This is what triggers
            // askDownloadFullCover later.
            discBackCoverPath = discItem.getImageFilePath(false,
                    MovieDatabase.CoverSize.FULL_SIZE.getId());
            // A null EAN becomes "", so the argument bundle always gets a non-null barcode.
            barcode = discItem.getEan() == null ? "" : discItem.getEan();
    
            showDiscList(discItem);
        } else if (!TextUtils.isEmpty(movieItemId)) {
            MovieItem movieItem = new MovieItem(movieItemId);
            DataLoader.loadMovie(movieItem);
    
            movieCountryName = movieItem.getCountryName();
            movieLanguageCode = movieItem.getLanguageCode(getActivity());
    
            showMovieList(movieItem);
        }
    }
    
    /**
     * With no missing fields, the description and list are hidden and the empty text is shown.
     * Otherwise the header and footer are attached once, before setAdapter, which older Android
     * versions require, and a new adapter is installed.
     */
    private void showDiscList(DiscItem discItem) {
        ArrayList<DataLoader.MissingField> discFields = DataLoader.missingDiscFields(discItem);
    
        if (discFields.size() == 0) {
            descriptionView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
    
            LayoutInflater inflater = getActivity().getLayoutInflater();
    
            if (headerView == null) {
                headerView = inflater.inflate(R.layout.contribute_list_header, null);
                listView.addHeaderView(headerView, null, false);
                
                footerView = inflater.inflate(R.layout.contribute_list_footer, null);
                listView.addFooterView(footerView, null, false);
            }
    
            adapter = new ContributeAdapter(discFields);
            listView.setAdapter(adapter);
            emptyView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Mirrors showDiscList, using the movie's missing fields. Both methods share headerView, so
     * whichever runs first attaches the header and footer.
     */
    private void showMovieList(MovieItem movieItem) {
        ArrayList<DataLoader.MissingField> movieFields = DataLoader.missingMovieFields(movieItem);
    
        if (movieFields.size() == 0) {
            descriptionView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
    
            LayoutInflater inflater = getActivity().getLayoutInflater();
    
            if (headerView == null) {
                headerView = inflater.inflate(R.layout.contribute_list_header, null);
                listView.addHeaderView(headerView, null, false);
                
                footerView = inflater.inflate(R.layout.contribute_list_footer, null);
                listView.addFooterView(footerView, null, false);
            }
    
            adapter = new ContributeAdapter(movieFields);
            listView.setAdapter(adapter);
            emptyView.setVisibility(View.GONE);
        }
    }
    
    /**
     * The field is sent as its enum ordinal, so the receiving screen maps it back by declaration
     * order. Reordering InfoField changes which field an ordinal means.
     */
    private void startMovieParameter(DataLoader.InfoField parameter) {
        Bundle args = new Bundle();
        args.putString("MOVIE_ITEM_ID", movieItemId);
        args.putInt("PARAMETER_TYPE", parameter.ordinal());
        args.putString("MOVIE_ITEM_COUNTRY_INNER_NAME",
                movieCountryName);
        args.putString("MOVIE_ITEM_LANGUAGE_CODE",
                movieLanguageCode);
    
        ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.CONTRIBUTE_PARAMETER, args);
    }
    
    /**
     * Sends the cached disc values, including the back cover path. A description contribution only
     * reaches here when that path is non-empty.
     */
    private void startDiscParameter(DataLoader.InfoField parameter) {
        Bundle args = new Bundle();
        args.putString("DISC_ITEM_ID", discItemId);
        args.putInt("PARAMETER_TYPE", parameter.ordinal());
        args.putString("DISC_ITEM_COUNTRY_INNER_NAME",
                discCountryName);
        args.putBoolean("IS_DISC_ITEM_TYPE_BLU_RAY", isBluRay);
        args.putString("DISC_ITEM_BACK_COVER_FILE_PATH",
                discBackCoverPath);
        args.putString("DISC_ITEM_BARCODE", barcode);
    
        ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.CONTRIBUTE_PARAMETER, args);
    }
    
    // Download the full size back cover
    private void loadBackCover() {
        // onPreExecute runs on the UI thread and shows the wait dialog. doInBackground fetches the
        // cover data and then downloads the full-size back cover, returning null on success or the
        // error text on failure. onPostExecute hides the dialog and either shows the error or
        // opens the DESCRIPTION parameter screen.
        new AsyncTask<Void, Void, String>() {
            private String errorMessage = "";
    
            @Override
            protected String doInBackground(Void... arg0) {
                // The same buffer is passed to both server calls. Failures are reported with
                // errorMessage, not with this buffer.
                StringBuffer serverError = new StringBuffer();
    
                // Start downloading of data
                if (DataLoader.loadDiscCovers(discItemId, serverError) == null) {
                    return errorMessage;
                }
    
                discBackCoverPath = MovieDatabase.getInstance().downloadCover(discItemId,
                        MovieDatabase.CoverSize.FULL_SIZE, true, serverError, true);
    
                // An empty path after the download counts as a failure. Any non-empty path gives a
                // null result, which signals success.
                return (TextUtils.isEmpty(discBackCoverPath) ? errorMessage : null);
            }
    
            protected void onPreExecute() {
                super.onPreExecute();
    
                // When the fragment is detached, the wait dialog is skipped and errorMessage stays
                // at its initial value.
                if (getActivity() == null) {
                    return;
                }
    
                ((MainBaseActivity) getActivity()).showWaitDialog();
                errorMessage = getString(R.string.error_connection_failed_prompt);
            }
    
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
    
                if (getActivity() == null) {
                    return;
                }
                
                ((MainBaseActivity) getActivity()).hideProgressDialog();
    
                // A non-empty result is an error message. A null result means the path was stored
                // and the description screen can open.
                if (!TextUtils.isEmpty(result)) {
                    new ErrorDialog(getActivity(), result);
                } else {
                    Bundle args = new Bundle();
                    args.putString("DISC_ITEM_ID", discItemId);
                    args.putString("DISC_ITEM_COUNTRY_INNER_NAME",
                            discCountryName);
                    args.putInt("PARAMETER_TYPE",
                            DataLoader.InfoField.DESCRIPTION.ordinal());
                    args.putBoolean("IS_DISC_ITEM_TYPE_BLU_RAY", isBluRay);
                    args.putString("DISC_ITEM_BACK_COVER_FILE_PATH",
                            discBackCoverPath);
                    args.putString("DISC_ITEM_BARCODE", barcode);
                    
                    ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.CONTRIBUTE_PARAMETER, args);
                }
            }
        }.execute();
    }
    
    private class ContributeAdapter extends BaseAdapter {
        private ArrayList<DataLoader.MissingField> items = new ArrayList<DataLoader.MissingField>();
    
        ContributeAdapter(ArrayList<DataLoader.MissingField> items) {
            // Keeps the list reference passed in. The adapter's positions count only these fields,
            // not the ListView header or footer.
            this.items = items;
        }
    
        @Override
        public int getCount() {
            return items.size();
        }
    
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
    
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because fields have no id of their own.
            return position;
        }

        
        
        /**
         * Shared by every row. The field comes from the view tag set in getView, so a recycled row
         * always acts on the field it currently shows.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataLoader.MissingField field = (DataLoader.MissingField) view.getTag();
        
                // The pre-checks apply only to discs. For a description, the missing rear cover is
                // checked before the missing local full-size file, and either case ends the click
                // with a dialog.
                if (!TextUtils.isEmpty(discItemId)) {
                    if (field.type == DataLoader.InfoField.DESCRIPTION) {
                        if (!hasRearCover) {
                            showNoRearCoverDialog();
                            return;
                        } else if (TextUtils.isEmpty(discBackCoverPath)) {
                            askDownloadFullCover();
                            return;
                        }
                    } else if (field.type == DataLoader.InfoField.COVERS) {
                        // When "UpdateSetting" is false or unset, the moderation notice is shown
                        // and no parameter screen opens.
                        if (!AppSettings.getInstance().getPreferences()
                                .getBoolean("UpdateSetting", false)) {
                            showModeratedCoversDialog();
                            return;
                        }
                    }
                } else if (!TextUtils.isEmpty(movieItemId)) {
                }
        
                // Reached only when no pre-check returned, and it uses the same disc-first
                // priority as loadItemData.
                if (!TextUtils.isEmpty(discItemId)) {
                    startDiscParameter(field.type);
                } else if (!TextUtils.isEmpty(movieItemId)) {
                    startMovieParameter(field.type);
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
    
            // The listener is attached only when a row is newly inflated. Recycled rows keep it.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.contribute_list_item, null);
                v.setOnClickListener(clickListener);
            }
    
            TextView title = (TextView) v.findViewById(com.facebook.R.id.title);
    
            if (!TextUtils.isEmpty(discItemId)) {
                title.setText(items.get(position).type.getTitle(getActivity()));
            } else if (!TextUtils.isEmpty(movieItemId)) {
                // The country check comes before the language check, so a field flagged as both
                // gets the country suffix. If the title is "X" and the country resource is "Y",
                // the row reads "X (Y)".
                if (items.get(position).type.isCountrySpecific()) {
                    MovieDatabase.Country country = MovieDatabase.Country
                            .fromName(movieCountryName);
                    title.setText(items.get(position).type.getTitle(getActivity()) + " "
                            + "(" + getString(country.nameResId) + ")");
                } else if (items.get(position).type.isLanguageSpecific()) {
                    MovieDatabase.Language language = MovieDatabase.Language
                            .fromCode(movieLanguageCode);
                    title.setText(items.get(position).type.getTitle(getActivity()) + " "
                            + "(" + MovieDatabase.Language.getDisplayName(getActivity(), language)
                            + ")");
                } else {
                    title.setText(items.get(position).type.getTitle(getActivity()));
                }
            }
    
            // Reset on every bind, because the click listener reads the field from this tag.
            v.setTag(items.get(position));
    
            return v;
        }
    }
    
    /**
     * Consuming the pending arguments makes each returning contribution trigger one reload. The
     * containsKey check puts "UpdateItem" into extras only once, and the reload rebuilds the list
     * so that fields already filled drop out.
     */
    private void onContributeReturn() {
        if (getActivity() == null) {
            return;
        }
    
        MainBaseActivity mainActivity = (MainBaseActivity) getActivity();
    
        if (mainActivity.matchesPendingArguments(Screens.ScreenType.CONTRIBUTE_PARAMETER)) {
            mainActivity.consumePendingArguments();
    
            if (!extras.containsKey("UpdateItem")) {
                extras.putBoolean("UpdateItem", true);
            }
    
            loadItemData();
        }
    }
    
    /**
     * Picks the disc or movie text with the same disc-first priority. dialogShown becomes true
     * even when neither id is set and no dialog appears.
     */
    private void showMissingDataDialog() {
        if (!TextUtils.isEmpty(discItemId)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.addmissingdata)
                    .setMessage(Html.fromHtml(getString(R.string.contribute_disc_text)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else if (!TextUtils.isEmpty(movieItemId)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.addmissingdata)
                    .setMessage(Html.fromHtml(getString(R.string.contribute_movie_text)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
        
        dialogShown = true;
    }
    
    /**
     * Shown instead of opening the covers screen. It is not cancelable, so it closes only through
     * OK.
     */
    private void showModeratedCoversDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(
                        R.string.dialog_covers_contribution_will_be_moderated_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }
    
    /**
     * OK starts loadBackCover, which opens the description screen once the download succeeds.
     * Cancel simply closes the dialog.
     */
    private void askDownloadFullCover() {
        new AlertDialog.Builder(getActivity())
                .setMessage(
                        R.string.dialog_contributing_description_download_full_cover)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadBackCover();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
    
    /**
     * Cancelable, and its single OK button sits in the negative slot. Closing it leaves the user
     * on the list.
     */
    private void showNoRearCoverDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(
                        getString(R.string.dialog_contributing_description_no_rear_cover))
                .setCancelable(true)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
