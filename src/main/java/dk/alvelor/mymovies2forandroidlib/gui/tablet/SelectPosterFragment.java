/*
 * Shows a movie's posters, or whatever image kind the protected fields select, in a horizontal
 * list fetched from the server. From that list the user can mark one as their own choice, rate it,
 * give an unlabelled one a language, report it, or open it full size. onActivityCreated starts
 * loadPosters, whose background request hands its result to populatePosters, which filters by
 * languageFilter, sorts and binds the new list to PosterAdapter. Selecting, rating and
 * contributing a language each run an AsyncTask behind a wait dialog; on success they call
 * reloadPosters, which patches selection, ratings and language into the items already listed
 * instead of rebuilding the list. The posters list is shared by index with the adapter and every
 * row view, and the thumbnail bitmaps it holds are recycled whenever the list is replaced or the
 * fragment is destroyed.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.FullCoverPagerActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.DropDownMenu;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * State comes in three stages: the constructor sets placeholders, onCreate reads the arguments and
 * the saved filter, and onActivityCreated reads resources and starts the first load; the filter
 * menu objects exist only after onPrepareOptionsMenu has run.
 */
public class SelectPosterFragment extends BaseFragment {
    /**
     * Sent to the server as "movieid" or "elementid" and passed on to the contribute screen; it
     * stays empty until onCreate reads the MOVIE_ITEM_ID argument.
     */
    private String  movieId;
    private String  countryInnerName;
    private String  languageInnerName;
    /**
     * The movie's own language; posters whose code matches it, ignoring case, or is "neu" are the
     * only ones kept under the DEFAULT filter, and they are sorted ahead of all others.
     */
    private String  languageCode;
    /**
     * Sent as the "locale" argument of every image request; it is filled in onActivityCreated from
     * a string resource.
     */
    private String  locale;

    private HorizontalListView postersListView;
    /**
     * Backing list that PosterAdapter and every row view read by position; populatePosters swaps
     * in a new list rather than editing this one, so the old thumbnails can be recycled after the
     * swap.
     */
    private ArrayList<PosterItem> posters;
    /**
     * Target thumbnail size in pixels handed to CoverBitmaps.fetchBitmap; -1 until
     * onActivityCreated reads the dimension resources.
     */
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Error text that showFullCover reports when the full-size download fails.
     */
    private String loadFailedMessage;

    /**
     * Language code to display name, used for each row's language label; a code not present here,
     * including an empty one, is shown as the Neutral string.
     */
    private HashMap<String, String>     languageNamesByCode;
    private DropDownMenu                languagesMenu;
    /**
     * Inverse of languageNamesByCode, keyed by the display names after the Hebrew and Indonesian
     * rewrite, so LanguageAdapter can turn a chosen name back into its code.
     */
    private HashMap<String, String>     codesByLanguageName;
    /**
     * Alphabetically sorted display names that back LanguageAdapter's rows.
     */
    private ArrayList<String>           languageNameList;
    /**
     * Id of the poster whose language label was last tapped; the languages menu reads it when a
     * language is picked, because that menu's rows do not know which poster opened it.
     */
    private String                      selectedPosterId;
    private PosterAdapter postersAdapter;
    /**
     * The menu last passed to onPrepareOptionsMenu; updateFilterIcon looks the filter item up in
     * it, so it must be set before that call.
     */
    private Menu optionsMenu;

    /**
     * DEFAULT keeps only neutral and movie-language posters, while ALL keeps every poster;
     * onCreate replaces this value with the one stored in preferences.
     */
    private LanguageFilter languageFilter = LanguageFilter.DEFAULT;
    private DropDownMenu                filterMenu;
    private LinearLayout                filterLanguagesView;
    /**
     * Labels for the filter choices, where index 0 is DEFAULT and index 1 is ALL, matching ordinal
     * - 1; they are built in onActivityCreated and read only on user action.
     */
    private CharSequence[]              filterOptionNames;

    /**
     * Becomes true once the user toggles a poster selection, and then createArguments returns a
     * Bundle instead of null.
     */
    private boolean                     resultChanged;
    /**
     * Taken from the ALLOW_CONTRIBUTE_BUTTON argument; it decides whether onPrepareOptionsMenu
     * adds the contribute action.
     */
    private boolean                     allowContribute;

    // What kind of image is listed; SelectBackdropFragment lists backdrops with the same screen.
    protected String                    pictureType = "Poster";
    /**
     * Key under which the response map holds the image records read by populatePosters and
     * applyPosterUpdates.
     */
    protected String                    imagesListKey = "posters";
    /**
     * Server command used by both loadPosters and reloadPosters to fetch the image list.
     */
    protected ResponseParser.Command    loadImagesCommand = ResponseParser.Command.CommandLoadMoviePosters;
    /**
     * Its ordinal is passed as PARAMETER_TYPE when the contribute screen is opened.
     */
    protected DataLoader.InfoField      contributeField = DataLoader.InfoField.POSTER;

    /**
     * Gives every field a non-null placeholder so no lifecycle callback sees an unset string or
     * list; the real values arrive in onCreate and onActivityCreated.
     */
    public SelectPosterFragment() {
        this.movieId = "";
        this.countryInnerName = "";
        this.languageInnerName = "";
        this.languageCode = "";
        this.locale = "";

        this.postersListView = null;
        this.posters = new ArrayList<>();
        this.postersAdapter = null;

        // -1 marks the size as not yet read from resources.
        this.thumbWidth = -1;
        this.thumbHeight = -1;
        this.loadFailedMessage = "";

        this.languageNamesByCode = null;
        this.languagesMenu = null;
        this.codesByLanguageName = null;
        this.languageNameList = null;
        this.selectedPosterId = "";

        this.optionsMenu = null;
        this.languageFilter = LanguageFilter.DEFAULT;
        this.filterMenu = null;
        this.filterLanguagesView = null;
        this.filterOptionNames = null;

        this.resultChanged = false;
        this.allowContribute = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A detached fragment cannot read resources, so a fixed locale string is used in that
        // case.
        locale = (getActivity() != null) ?
                getString(R.string.locale) : "1033";

        Resources resources = getResources();
        // getDimension returns pixels as a float; the cast drops the fraction.
        thumbWidth = (int) resources.getDimension(R.dimen.poster_thumb_image_width);
        thumbHeight = (int) resources.getDimension(R.dimen.poster_thumb_image_height);

        loadFailedMessage = getString(R.string.load_zoomable_poster_failed);

        // loadPosters only starts an AsyncTask, and its result is delivered to the main thread
        // after this method returns, so the language maps built by the next two calls are ready
        // before any row is bound.
        loadPosters();
        loadLanguageNames();
        loadLanguageMenu();

        // Built here because getString needs an attached fragment; nothing reads these labels
        // before the user opens the filter.
        filterOptionNames = new CharSequence[] {
                getString(R.string.default_word),
                getString(R.string.all)
        };
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu would not be called and neither the help, contribute
        // nor filter actions would appear.
        setHasOptionsMenu(true);

        // The arguments Bundle must be present; keys that are missing leave the strings null and
        // the boolean false.
        movieId = getArguments().getString("MOVIE_ITEM_ID");
        countryInnerName = getArguments().getString("MOVIE_ITEM_COUNTRY_INNER_NAME");
        languageInnerName = getArguments().getString("MOVIE_ITEM_LANGUAGE_INNER_NAME");
        languageCode = getArguments().getString("MOVIE_ITEM_LANGUAGE_CODE");
        allowContribute = getArguments().getBoolean("ALLOW_CONTRIBUTE_BUTTON");

        // The stored integer is used as an index into values(), so only ordinals written by
        // saveLanguageFilter are expected under this key; when nothing is stored, DEFAULT is used.
        languageFilter = LanguageFilter.values()[AppSettings.getInstance().getPreferences()
                .getInt("POSTERS_LIST_VISIBLE_LANGUAGES_FILTER",
                        LanguageFilter.DEFAULT.ordinal())];
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.select_poster_fragment, container, false);
        setupPostersList(rootView);

        return rootView;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycles every loaded thumbnail and empties the list, since the bitmaps are held only by
        // PosterItem objects.
        recycleBitmaps(posters);

        // Removes the full-size images that showFullCover saved in the temporary directory, which
        // it reuses for as long as the fragment lives.
        AppSettings.getInstance().clearTempFiles();
    }

    /** {@inheritDoc} */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first so that each prepare call rebuilds the same items instead of
        // adding duplicates.
        optionsMenu = menu;
        optionsMenu.clear();
        if (getActivity() == null)
            return;
        // The help item is shown through a custom action view; if createHelpView returns null, the
        // item has no action view.
        MenuItem menuItem = menu.add(0, R.id.menu_item, 0, "");
        LinearLayout helpLayout = createHelpView();
        if (helpLayout != null) {
            menuItem.setActionView(helpLayout)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.expandActionView();
        }

        // The contribute action opens CONTRIBUTE_PARAMETER with this movie's ids; when the user
        // comes back, onResume reloads the posters if that screen left pending arguments.
        if (allowContribute) {
            optionsMenu.add(0, R.id.action_bar_btn_add, 0, getString(R.string.contribute))
                    .setIcon(ThemeAttributes.getThemeDrawable((MyMoviesApp)getActivity()
                                    .getApplicationContext(),
                            R.attr.add_to_collection_enabled_drawable))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            Bundle args = new Bundle();
                            args.putString("MOVIE_ITEM_ID", movieId);
                            // Only the enum's position is passed, so the receiving screen must use
                            // the same DataLoader.InfoField order.
                            args.putInt("PARAMETER_TYPE", contributeField.ordinal());
                            args.putString("MOVIE_ITEM_COUNTRY_INNER_NAME", countryInnerName);
                            args.putString("MOVIE_ITEM_LANGUAGE_CODE", languageCode);

                            ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.CONTRIBUTE_PARAMETER, args);
                            return true;
                        }
                    })
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The inactive icon set here is replaced by updateFilterIcon a few steps later when a
        // non-default filter is active.
        optionsMenu.add(0, R.id.action_bar_btn_filter, 0, getString(R.string.menu_Filter))
                .setIcon(R.drawable.ic_filter_unactive)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The label is refreshed right before showing, so it reflects the filter
                        // most recently chosen in the dialog.
                        updateFilterLabel();
                        filterMenu.show();
                        return true;
                    }
                })
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The icon must be updated after the filter item has been added, because updateFilterIcon
        // finds it by id; setupFilterMenu then builds a new drop-down each time the menu is
        // prepared.
        updateFilterIcon();
        setupFilterMenu();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so that returning from the contribute screen triggers a full
        // reload.
        checkContributeResult();
    }

    /**
     * Finds the custom HorizontalListView in the inflated layout and turns on its gesture
     * handling; clicks on the list items themselves are bounds-checked against posters.
     */
    private void setupPostersList(View view) {
        postersListView = view.findViewById(R.id.posters_list);
        postersListView.setGesturesEnabled(true);
        postersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A click can arrive for a position beyond a list that has just been replaced, so
                // out-of-range positions are ignored.
                if (posters.size() <= i)
                    return;
                PosterItem item = posters.get(i);
            }
        });
    }

    /**
     * Sends the same request as loadPosters, but the result goes to applyPosterUpdates, which
     * keeps the current items, their order and their loaded thumbnails, and only refreshes their
     * state.
     */
    private void reloadPosters() {
        AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>> loadMoviesTask =
                new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>>() {
                    // ResponseParser writes any failure text into this buffer; a non-empty buffer
                    // after the call is treated as an error, whatever map is returned.
                    private final StringBuffer errorText = new StringBuffer();
                    @Override
                    protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... params) {
                        ResponseParser responseParser = new ResponseParser();
                        HashMap<String, String> getMoviePostersArgs = new HashMap<>();

                        getMoviePostersArgs.put("movieid", movieId);
                        getMoviePostersArgs.put("locale", locale);

                        // The result maps a list name to its records, each record being a
                        // string-to-string map of field names such as Id, File and Rating.
                        return responseParser.requestLists(loadImagesCommand,
                                getMoviePostersArgs, errorText);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // Wait dialogs belong to the activity, so they are skipped when the
                        // fragment is no longer attached.
                        if (getActivity() != null)
                            ((MainBaseActivity)getActivity()).showWaitDialog();
                    }

                    @Override
                    protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> movieData) {
                        super.onPostExecute(movieData);

                        // If the fragment was detached while the request ran, all UI work is
                        // skipped, including hiding the dialog.
                        if (getActivity() == null)
                            return;
                        ((MainBaseActivity)getActivity()).hideProgressDialog();
                        // When error text is present, the returned data is ignored and only the
                        // error dialog is shown.
                        if (!TextUtils.isEmpty(errorText.toString()))
                            new ErrorDialog(getActivity(), errorText.toString());
                        else
                            applyPosterUpdates(movieData);
                    }
                };

        loadMoviesTask.execute();
    }

    /**
     * Parses the fresh records into a map keyed by Id; if two records share an id, the later one
     * wins.
     */
    private void applyPosterUpdates(HashMap<String, ArrayList<HashMap<String, String>>> movieData) {
        // A null or empty response leaves the current list unchanged.
        if (movieData == null || movieData.size() == 0)
            return;

        HashMap<String, PosterItem> loadedPosters = new HashMap<>();
        ArrayList<HashMap<String, String>> posterList = movieData.get(imagesListKey);
        for (HashMap<String, String> record : posterList) {
            PosterItem item = new PosterItem();
            // Every field is optional, so a missing key keeps the PosterItem default (an empty
            // string or -1); parseInt and parseLong throw NumberFormatException on non-numeric
            // text.
            if (record.containsKey("File"))
                item.file = record.get("File").trim();
            if (record.containsKey("Hash"))
                item.hash = record.get("Hash").trim();
            if (record.containsKey("Id"))
                item.id = record.get("Id").trim();
            // Compared to "true" after lower-casing, so "True" and "TRUE" also count as selected.
            if (record.containsKey("IsUserSelected"))
                item.userSelected = record.get("IsUserSelected")
                        .toLowerCase().equals("true");
            if (record.containsKey("LanguageCode"))
                item.languageCode = record.get("LanguageCode").trim();
            if (record.containsKey("Number"))
                item.number = Integer.parseInt(record.get("Number").trim());
            if (record.containsKey("Rating"))
                item.globalRating = Integer.parseInt(record.get("Rating").trim());
            if (record.containsKey("Resolution"))
                item.resolution = Long.parseLong(record.get("Resolution").trim());
            if (record.containsKey("ThumbFile"))
                item.thumbFile = record.get("ThumbFile").trim();
            if (record.containsKey("UserRating"))
                item.userRating = Integer.parseInt(record.get("UserRating").trim());
            // A record without an Id is stored under the empty string.
            loadedPosters.put(item.id, item);
        }

        // Only items already in the list are updated, and only these four fields; records for new
        // ids are not added, items missing from the response keep their old values, and the list
        // is not re-sorted after ratings change.
        for (PosterItem item : posters) {
            if (loadedPosters.containsKey(item.id)) {
                item.userSelected = loadedPosters.get(item.id).userSelected;
                item.userRating = loadedPosters.get(item.id).userRating;
                item.globalRating = loadedPosters.get(item.id).globalRating;
                item.languageCode = loadedPosters.get(item.id).languageCode;
            }
        }

        // PosterAdapter keeps references to each inflated row's views, so after the data change
        // the update calls write the new ratings, language labels, hints and marks straight into
        // those views by their tagged positions.
        postersAdapter.notifyDataSetChanged();
        postersAdapter.updateYourRatings();
        postersAdapter.updateGlobalRatings();
        postersAdapter.updateLanguageLabels();
        postersAdapter.updateHints();
        postersAdapter.updateMarks();
    }

    /**
     * Runs the set or remove request for this movie's user-selected image, then downloads the
     * front cover again, all on one background thread; on success it calls reloadPosters.
     */
    private void setUserSelectedPoster(final int position, final boolean select) {
        AsyncTask<Void, Void, Void> setUserSelectedPosterTask = new AsyncTask<Void, Void, Void>() {
            private final StringBuffer errorText = new StringBuffer();
            @Override
            protected Void doInBackground(Void... params) {
                // Selecting sends the chosen image id; deselecting sends no image id, only the
                // movie and picture type.
                if (select) {
                    ResponseParser responseParser =  new ResponseParser();
                    HashMap<String, String> args = new HashMap<>();
                    args.put("elementid", movieId);
                    // The poster is looked up by position on the background thread, so the
                    // position must still index the same list when the task runs.
                    args.put("imageid", posters.get(position).id);
                    args.put("picturetype", pictureType);
                    args.put("locale", locale);
                    responseParser.requestDocument(ResponseParser.Command.CommandSetMovieUserSelectedImage,
                            args, errorText);
                }
                else {
                    ResponseParser responseParser =  new ResponseParser();
                    HashMap<String, String> args = new HashMap<>();
                    args.put("elementid", movieId);
                    args.put("picturetype", pictureType);
                    args.put("locale", locale);
                    responseParser.requestDocument(ResponseParser.Command.CommandRemoveMovieUserSelectedImage,
                            args, errorText);
                }

                // Refresh the locally stored front cover after the selection changed
                StringBuffer t = new StringBuffer();
                // The cover size comes from an app preference stored under the key shown,
                // defaulting to THUMBNAIL.
                MovieDatabase.CoverSize size = MovieDatabase.CoverSize.fromId(
                        AppSettings.getInstance().getAppPreferences().getInt("1",
                                MovieDatabase.CoverSize.THUMBNAIL.getId()));
                // Any error from this download goes into its own buffer, which is not checked;
                // only errorText from the selection request decides between the error dialog and
                // the reload.
                MovieDatabase.getInstance().downloadFrontCover(movieId, size, t, true);

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null)
                    ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getActivity() == null)
                    return;
                ((MainBaseActivity)getActivity()).hideProgressDialog();
                // A successful change is followed by reloadPosters, so the marks and hints show
                // the new selection.
                if (!TextUtils.isEmpty(errorText.toString()))
                    new ErrorDialog(getActivity(), errorText.toString());
                else
                    reloadPosters();
            }
        };

        setUserSelectedPosterTask.execute();
    }

    // Posters in the movie's language or neutral come first, then by user rating,
    // global rating and resolution (descending), then by number (ascending).
    private void sortPosters(ArrayList<PosterItem> list) {
        // Example with the movie language "en": A(en, user 8), B(fr, user 10), C(neu, user -1,
        // global 6, resolution 100) and D(neu, user -1, global 6, resolution 200) sort as A, D, C,
        // B. B comes last because it is not in a preferred language, A leads on user rating, and D
        // beats C on resolution.
        Collections.sort(list, new Comparator<PosterItem>() {
            @Override
            public int compare(PosterItem lhs, PosterItem rhs) {
                // Compares against the fragment's languageCode field, the movie's language, not
                // the item's own field of the same name.
                int lhsSpecialLanguage = (lhs.languageCode.equalsIgnoreCase("neu") ||
                        lhs.languageCode.equalsIgnoreCase(languageCode)) ? 1 : 0;
                int rhsSpecialLanguage = (rhs.languageCode.equalsIgnoreCase("neu") ||
                        rhs.languageCode.equalsIgnoreCase(languageCode)) ? 1 : 0;

                // Language preference decides the order before any rating is looked at.
                if (lhsSpecialLanguage != 0 && rhsSpecialLanguage == 0)
                    return -1;
                if (lhsSpecialLanguage == 0 && rhsSpecialLanguage != 0)
                    return 1;

                // An absent rating is -1, so an unrated poster sorts after any rated one.
                int lhsValue = lhs.userRating;
                int rhsValue = rhs.userRating;
                if (lhsValue > rhsValue)
                    return -1;
                else if (lhsValue < rhsValue)
                    return 1;
                lhsValue = lhs.globalRating;
                rhsValue = rhs.globalRating;
                if (lhsValue > rhsValue)
                    return -1;
                else if (lhsValue < rhsValue)
                    return 1;

                // Resolution is compared as a long, since it is parsed with Long.parseLong.
                long lhsLong = lhs.resolution;
                long rhsLong = rhs.resolution;
                if (lhsLong > rhsLong)
                    return -1;
                else if (lhsLong < rhsLong)
                    return 1;
                // Unlike the earlier keys, number is ascending, so when everything else ties, No.
                // 2 comes before No. 5.
                lhsValue = lhs.number;
                rhsValue = rhs.number;
                if (lhsValue > rhsValue)
                    return 1;
                else if (lhsValue < rhsValue)
                    return -1;
                return 0;
            }
        });
    }

    /**
     * Downloads the full-size image to the temporary directory as <id>.jpg, unless that file
     * already exists, and then opens it in FullCoverPagerActivity.
     */
    private void showFullCover(final String id, final String fileName) {
        AsyncTask<Void, Void, String> loadFullCoverTask = new AsyncTask<Void, Void, String>() {
            private String errorText = "";
            @Override
            protected String doInBackground(Void... params) {
                // Because the file is named by poster id, a second long-press on the same poster
                // reuses the file that is already on disk.
                String filePath = AppSettings.getInstance().getTempPath() + File.separator + id + ".jpg";
                File file = new File(filePath);
                // The && short-circuits, so downloadFile runs only when the file is absent; a
                // false return from it sets the error.
                if (!file.exists() && !CoverBitmaps.downloadFile(fileName, filePath))
                    errorText = loadFailedMessage;
                // The path is returned even after a failed download; onPostExecute checks
                // errorText before using it.
                return filePath;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null)
                    ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(String fileName) {
                super.onPostExecute(fileName);

                if (getActivity() == null)
                    return;
                ((MainBaseActivity)getActivity()).hideProgressDialog();
                // The viewer activity receives the single local path as SINGLE_IMAGE_FILE_PATH.
                if (TextUtils.isEmpty(errorText)) {
                    Intent intent = new Intent(getActivity(), FullCoverPagerActivity.class);
                    intent.putExtra("SINGLE_IMAGE_FILE_PATH", fileName);
                    getActivity().startActivity(intent);
                }
                else
                    new ErrorDialog(getActivity(), errorText);
            }
        };

        loadFullCoverTask.execute();
    }

    /**
     * Builds the "?" action view: a horizontal row holding a margin space, the centered label and
     * another margin space. Tapping the row opens a dialog showing the posters help layout with an
     * OK button; the method returns null when the fragment is detached.
     */
    private LinearLayout createHelpView() {
        if (getActivity() == null)
            return null;
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        // The click listener is set on the whole row, so the margins are clickable too.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setView(getActivity().getLayoutInflater().inflate(R.layout.posters_list_help_dialog, null))
                        .create();
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        // The label's size and colour come from the theme and dimension resources.
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        textView.setText("?");
        textView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        textView.setTextSize(getResources().getDimension(R.dimen.scan_question));

        // Two separate Space objects are needed because a view can have only one parent.
        Space space = new Space(getActivity());
        space.setLayoutParams(new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(
                R.dimen.collection_item_content_margin), LinearLayout.LayoutParams.MATCH_PARENT));
        Space space_ = new Space(getActivity());
        space_.setLayoutParams(new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(
                R.dimen.collection_item_content_margin), LinearLayout.LayoutParams.MATCH_PARENT));

        layout.addView(space);
        layout.addView(textView);
        layout.addView(space_);

        return layout;
    }

    /**
     * When the contribute screen has left pending arguments for CONTRIBUTE_PARAMETER, this
     * consumes them and starts a full reload.
     */
    private void checkContributeResult() {
        if (getActivity() == null)
            return;
        MainBaseActivity activity = (MainBaseActivity)getActivity();
        if (activity.matchesPendingArguments(Screens.ScreenType.CONTRIBUTE_PARAMETER)) {
            // The arguments are consumed before loading, so a later resume does not trigger a
            // second reload.
            activity.consumePendingArguments();
            loadPosters();
        }
    }

    @Override
    public Bundle createArguments() {
        // Returns an empty Bundle only after a selection was toggled during this visit; otherwise
        // it returns null.
        Bundle result = null;
        if (resultChanged == true)
            result = new Bundle();

        return result;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.SELECT_POSTER;
    }

    /**
     * Hides the list, detaches the adapter, recycles all thumbnails and empties posters;
     * populatePosters uses it when the response holds no data.
     */
    private void clearPosters() {
        postersListView.setVisibility(View.GONE);
        postersListView.setAdapter(null);
        recycleBitmaps(posters);
    }

    /**
     * Parses the records, applies the language filter, sorts, and then replaces posters with the
     * new list before recycling the old one.
     */
    private void populatePosters(HashMap<String, ArrayList<HashMap<String, String>>> movieData) {
        if (movieData == null || movieData.size() == 0) {
            clearPosters();
            return;
        }

        // A linked list is enough here because the parsed items are only appended and then
        // iterated once.
        List<PosterItem> list = new LinkedList<>();
        ArrayList<HashMap<String, String>> posterList = movieData.get(imagesListKey);
        for (HashMap<String, String> record : posterList) {
            PosterItem item = new PosterItem();
            if (record.containsKey("File"))
                item.file = record.get("File").trim();
            if (record.containsKey("Hash"))
                item.hash = record.get("Hash").trim();
            if (record.containsKey("Id"))
                item.id = record.get("Id").trim();
            if (record.containsKey("IsUserSelected"))
                item.userSelected = record.get("IsUserSelected")
                        .toLowerCase().equals("true");
            if (record.containsKey("LanguageCode"))
                item.languageCode = record.get("LanguageCode").trim();
            if (record.containsKey("Number"))
                item.number = Integer.parseInt(record.get("Number").trim());
            if (record.containsKey("Rating"))
                item.globalRating = Integer.parseInt(record.get("Rating").trim());
            if (record.containsKey("Resolution"))
                item.resolution = Long.parseLong(record.get("Resolution").trim());
            if (record.containsKey("ThumbFile"))
                item.thumbFile = record.get("ThumbFile").trim();
            if (record.containsKey("UserRating"))
                item.userRating = Integer.parseInt(record.get("UserRating").trim());
            list.add(item);
        }
        ArrayList<PosterItem> temp = new ArrayList<>();

        // The old list is kept aside so posters can point at the new list first; recycleBitmaps
        // then clears only the old list object, and the list the adapter now reads stays intact.
        ArrayList<PosterItem> postersToRecycle = posters;
        posters = new ArrayList<>();
        for (PosterItem posterItem : list) {
            // Example with the movie language "en" and items en, fr and neu: DEFAULT keeps en and
            // neu, while any other filter value keeps all three.
            if (languageFilter == LanguageFilter.DEFAULT) {
                if (posterItem.languageCode.equalsIgnoreCase("neu") ||
                        posterItem.languageCode.equalsIgnoreCase(languageCode)) {
                    posters.add(posterItem);
                }
            } else {
                posters.add(posterItem);
            }
        }
        // Sorted in place before binding, so position 0 is the first item under sortPosters'
        // rules, which updateMark relies on for the system mark.
        sortPosters(posters);

        postersListView.setVisibility(View.VISIBLE);
        // The adapter is created once and then reused for every later load, because it reads the
        // posters field each time.
        if (postersAdapter == null) {
            postersAdapter = new PosterAdapter();
            postersListView.setAdapter(postersAdapter);
        }
        // notifyDataSetInvalidated makes the list view rebuild its rows from the new posters list.
        postersAdapter.notifyDataSetInvalidated();

        // recycleBitmaps first blanks every thumbnail view through the adapter, then recycles the
        // old bitmaps, so no row draws a recycled bitmap.
        recycleBitmaps(postersToRecycle);
    }

    /**
     * Fetches the image list and rebuilds it through populatePosters; it runs at start-up, after
     * the filter changes and after returning from the contribute screen.
     */
    private void loadPosters() {
        AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>> loadMoviesTask =
                new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String, String>>>>() {
                    private final StringBuffer errorText = new StringBuffer();
                    @Override
                    protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... params) {
                        ResponseParser responseParser = new ResponseParser();
                        HashMap<String, String> getMoviePostersArgs = new HashMap<>();

                        getMoviePostersArgs.put("movieid", movieId);
                        getMoviePostersArgs.put("locale", locale);

                        return responseParser.requestLists(loadImagesCommand,
                                getMoviePostersArgs, errorText);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        if (getActivity() != null)
                            ((MainBaseActivity)getActivity()).showWaitDialog();
                    }

                    @Override
                    protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> movieData) {
                        super.onPostExecute(movieData);

                        if (getActivity() == null)
                            return;
                        ((MainBaseActivity)getActivity()).hideProgressDialog();
                        if (!TextUtils.isEmpty(errorText.toString()))
                            new ErrorDialog(getActivity(), errorText.toString());
                        else
                            populatePosters(movieData);
                    }
                };

        loadMoviesTask.execute();
    }

    /**
     * One image record from the server: -1 or an empty string means the field was missing, and
     * thumb is filled in lazily by PosterAdapter and released only by recycleBitmaps.
     */
    private class PosterItem implements Comparable<PosterItem> {
        public String   file;
        public String   hash;
        public String   id;
        public boolean  userSelected;
        public String   languageCode;
        public int      number;
        public int      globalRating;
        public long     resolution;
        public String   thumbFile;
        public int      userRating;
        public Bitmap   thumb;

        /**
         * hash is the only field not set here, so it stays null when the record has no Hash.
         */
        PosterItem() {
            file = "";
            id = "";
            userSelected = false;
            languageCode = "";
            number = -1;
            globalRating = -1;
            resolution = -1;
            thumbFile = "";
            userRating = -1;
            thumb = null;
        }

        /**
         * Orders by number alone, ascending; sortPosters does not use this and sorts with its own
         * comparator.
         */
        @Override
        public int compareTo(PosterItem posterItem) {
            return Integer.valueOf(number).compareTo(posterItem.number);
        }
    }

    /**
     * Keeps every inflated row's views in lists so the update methods can refresh visible rows in
     * place. Each view's tag holds the position it currently shows, and the shared click listeners
     * read that tag to find their poster.
     */
    private class PosterAdapter extends BaseAdapter {
        private ArrayList<ImageView> thumbViews = new ArrayList<>();
        private ArrayList<RatingBar> yourRatingBars = new ArrayList<>();
        private ArrayList<RatingBar> globalRatingBars = new ArrayList<>();
        private ArrayList<TextView> languageViews = new ArrayList<>();
        private ArrayList<TextView> hintViews = new ArrayList<>();
        private ArrayList<ImageView> markViews = new ArrayList<>();

        /**
         * Detaches bitmaps from all thumbnail views so they can be recycled without being drawn.
         */
        private void clearThumbs() {
            for (ImageView view : thumbViews) {
                view.setImageBitmap(null);
            }
        }

        /**
         * Scans the whole list; it is used so that the system mark appears only when no poster is
         * user-selected.
         */
        private boolean hasUserSelection() {
            for (PosterItem item : posters) {
                if (item.userSelected)
                    return true;
            }
            return false;
        }

        /**
         * After a thumbnail loads, every thumbnail view is rebound from its tag, so the bitmap
         * appears in whichever row is showing that position at that moment.
         */
        private void refreshThumbs() {
            for (ImageView view : thumbViews) {
                if (view.getTag() != null && view.getTag() instanceof Integer) {
                    Integer index = (Integer)view.getTag();
                    if (index < posters.size())
                        view.setImageBitmap(posters.get(index).thumb);
                }
            }
        }

        /**
         * Ratings are halved for the star bar, so a stored 7 shows as 3.5 stars; tags beyond the
         * current list size are skipped.
         */
        public void updateYourRatings() {
            for (RatingBar ratingBar : yourRatingBars) {
                Integer index = (Integer)ratingBar.getTag();
                if (index >= posters.size())
                    continue;
                ratingBar.setRating(posters.get(index).userRating / 2.0f);
            }
        }

        public void updateGlobalRatings() {
            for (RatingBar ratingBar : globalRatingBars) {
                Integer index = (Integer)ratingBar.getTag();
                if (index >= posters.size())
                    continue;
                ratingBar.setRating(posters.get(index).globalRating / 2.0f);
            }
        }

        public void updateLanguageLabels() {
            for (TextView view : languageViews) {
                Integer index = (Integer)view.getTag();
                if (index >= posters.size())
                    continue;
                // A code missing from languageNamesByCode, an empty code included, is labelled
                // with the Neutral string.
                String language = (languageNamesByCode.containsKey(posters.get(index).languageCode))
                        ? languageNamesByCode.get(posters.get(index).languageCode) :
                        getString(R.string.Neutral);
                view.setText(language);
            }
        }

        public void updateHints() {
            for (TextView view : hintViews) {
                Integer index = (Integer)view.getTag();
                if (index >= posters.size())
                    continue;
                // The hint offers deselecting for the user's chosen poster and selecting for every
                // other one.
                view.setText((posters.get(index).userSelected) ?
                        R.string.poster_deselect_hint : R.string.poster_select_hint);
            }
        }

        public void updateMarks() {
            for (ImageView view : markViews) {
                Integer index = (Integer)view.getTag();
                if (index >= posters.size())
                    continue;
                updateMark(view, index);
            }
        }

        /**
         * Opens the report dialog for the poster at the tapped button's tagged position.
         */
        final private View.OnClickListener reportClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer index = (Integer)view.getTag();
                showReportDialog(posters.get(index).id);
            }
        };

        /**
         * A long press on a thumbnail opens the full-size image; an untagged view is ignored, but
         * the press is still consumed.
         */
        final private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Integer index = (Integer)view.getTag();
                if (index == null)
                    return true;
                PosterItem item = posters.get(index);
                showFullCover(item.id, item.file);
                return true;
            }
        };

        /**
         * Both rating containers open this same dialog, and it always edits the user's own rating
         * for the tagged poster.
         */
        final private View.OnClickListener ratingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Integer position = (Integer)view.getTag();
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                final RatingBar ratingBar = (RatingBar)View.inflate(getActivity(),
                        R.layout.personal_rating_bar, null);
                // The bar is prefilled only when a rating exists; absent ratings are -1.
                if (posters.get(position).userRating > 0.0)
                    ratingBar.setRating(posters.get(position).userRating / 2.0f);
                LinearLayout ll = new LinearLayout(getActivity());
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ll.setGravity(Gravity.CENTER_HORIZONTAL);
                ll.addView(ratingBar);
                alert.setTitle(R.string.your_rating);
                alert.setView(ll);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stars are doubled back to the stored scale, so 3.5 becomes 7; the
                        // cast truncates any fraction.
                        int rating = (int)(ratingBar.getRating() * 2.0f);
                        ratePoster(posters.get(position).id, rating);
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton(R.string.no_rating, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The no-rating button sends -1, which clears the rating on the server.
                        ratePoster(posters.get(position).id, -1);
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        };

        /**
         * A tap on a thumbnail toggles that poster's user selection.
         */
        private View.OnClickListener selectClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer index = (Integer)view.getTag();
                if (index == null)
                    return;
                // The flag is set before the request runs, so it stays true even if the server
                // later reports an error.
                resultChanged = true;
                // A selected poster is deselected and any other poster becomes the selection.
                setUserSelectedPoster(index, !posters.get(index).userSelected);
            }
        };

        /**
         * Remembers which poster was tapped and then either refuses the change or opens the
         * languages menu, depending on whether the poster already has a language code.
         */
        private View.OnClickListener languageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer index = (Integer)view.getTag();
                if (index == null)
                    return;
                selectedPosterId = posters.get(index).id;
                showLanguageMessage(posters.get(index).languageCode);
            }
        };

        private void updateMark(ImageView imageView, int position) {
            // The user-selected mark wins; otherwise, when no poster is user-selected, the first
            // sorted row gets the system mark, and every other row hides its mark while keeping
            // its space.
            if (posters.get(position).userSelected) {
                imageView.setImageResource(R.drawable.image_userselected);
                imageView.setVisibility(View.VISIBLE);
            }
            else if (position == 0 && !hasUserSelection()) {
                imageView.setImageResource(R.drawable.image_systemselected);
                imageView.setVisibility(View.VISIBLE);
            }
            else
                imageView.setVisibility(View.INVISIBLE);
        }

        /**
         * The count follows the current posters list, which populatePosters replaces on each load.
         */
        @Override
        public int getCount() {
            return posters.size();
        }

        @Override
        public Object getItem(int i) {
            return posters.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids, so ids are not stable across reloads.
            return i;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Listeners and view registration happen only when a row is first inflated; every call
            // then rebinds content and tags for the given position, which is how recycled rows
            // pick up their new item.
            View resultView = convertView;
            // The same listener objects are shared by all rows and identify their poster through
            // the tag set later in this method.
            if (resultView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                resultView = inflater.inflate(R.layout.posters_list_item, parent,
                        false);
                TextView reportButton = (TextView)resultView.findViewById(R.id.report_incorrect_button);
                reportButton.setOnClickListener(reportClickListener);

                ImageView imageView = resultView.findViewById(R.id.thumb);
                imageView.setOnLongClickListener(longClickListener);
                imageView.setOnClickListener(selectClickListener);
                thumbViews.add(imageView);

                LinearLayout linearLayout = resultView.findViewById(R.id.your_rating_container);
                linearLayout.setOnClickListener(ratingClickListener);
                linearLayout = resultView.findViewById(R.id.global_rating_container);
                linearLayout.setOnClickListener(ratingClickListener);

                RatingBar ratingBar = resultView.findViewById(R.id.your_rating);
                yourRatingBars.add(ratingBar);
                ratingBar = resultView.findViewById(R.id.global_rating);
                globalRatingBars.add(ratingBar);

                linearLayout = resultView.findViewById(R.id.language_container);
                linearLayout.setOnClickListener(languageClickListener);

                TextView textView = resultView.findViewById(R.id.language_value);
                languageViews.add(textView);

                textView = resultView.findViewById(R.id.hint);
                hintViews.add(textView);

                imageView = resultView.findViewById(R.id.mark);
                markViews.add(imageView);
            }

            // The label shows the server-provided poster number formatted into the poster_no
            // string.
            TextView numberLabel = resultView.findViewById(R.id.poster_number);
            numberLabel.setText(String.format(getString(R.string.poster_no),
                    posters.get(position).number));

            // The thumbnail uses the cached bitmap if one exists, starts a background load when
            // there is a thumbnail file, and otherwise clears the view.
            ImageView thumbView = resultView.findViewById(R.id.thumb);
            if (posters.get(position).thumb != null)
                thumbView.setImageBitmap(posters.get(position).thumb);
            else if (!TextUtils.isEmpty(posters.get(position).thumbFile)) {
                final String thumbFile = posters.get(position).thumbFile;
                // The bitmap is fetched at thumbWidth × thumbHeight, and the file name is captured
                // before the background thread starts.
                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = null;
                        if (!TextUtils.isEmpty(thumbFile)) {
                            bitmap = CoverBitmaps.fetchBitmap(thumbFile, true,
                                    thumbWidth, thumbHeight);
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // When the fragment has been detached, nothing will own the bitmap, so it
                        // is recycled at once.
                        if (getActivity() == null) {
                            if (bitmap != null && !bitmap.isRecycled())
                                bitmap.recycle();
                            return;
                        }
                        // The bitmap is stored on the item at this position and shown through
                        // refreshThumbs; if the list has since shrunk below that position, the
                        // bitmap is recycled instead.
                        if (posters.size() > position) {
                            posters.get(position).thumb = bitmap;
                            refreshThumbs();
                        }
                        else if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();
                    }
                };
                task.execute();
            }
            else
                thumbView.setImageBitmap(null);
            // The tag is what refreshThumbs and the thumbnail click listeners use to find this
            // row's poster.
            thumbView.setTag(position);

            TextView reportButton = resultView.findViewById(R.id.report_incorrect_button);
            reportButton.setTag(position);

            RatingBar ratingBar = resultView.findViewById(R.id.global_rating);
            ratingBar.setRating(posters.get(position).globalRating / 2.0f);
            ratingBar.setTag(position);

            ratingBar = resultView.findViewById(R.id.your_rating);
            ratingBar.setRating(posters.get(position).userRating / 2.0f);
            ratingBar.setTag(position);

            LinearLayout linearLayout = resultView.findViewById(R.id.your_rating_container);
            linearLayout.setTag(position);
            linearLayout = resultView.findViewById(R.id.global_rating_container);
            linearLayout.setTag(position);

            TextView languageLabel = resultView.findViewById(R.id.language_value);
            String language;
            if (languageNamesByCode.containsKey(posters.get(position).languageCode))
                language = languageNamesByCode.get(posters.get(position).languageCode);
            else
                language = getString(R.string.Neutral);
            languageLabel.setText(language);
            languageLabel.setTag(position);

            linearLayout = resultView.findViewById(R.id.language_container);
            linearLayout.setTag(position);

            ImageView imageView = resultView.findViewById(R.id.mark);
            updateMark(imageView, position);
            imageView.setTag(position);

            TextView hint = resultView.findViewById(R.id.hint);
            hint.setText((posters.get(position).userSelected)
                    ? R.string.poster_deselect_hint : R.string.poster_select_hint);
            hint.setTag(position);

            // The root view is tagged too, so the whole row carries its position.
            resultView.setTag(position);
            return resultView;
        }
    }

    /**
     * Sends the user's rating for one image; a rate of -1 clears it, and on success reloadPosters
     * refreshes the rating bars.
     */
    private void ratePoster(final String id, final int rate) {
        AsyncTask<Void, Void, Void> rateTask = new AsyncTask<Void, Void, Void>() {
            private final StringBuffer errorText = new StringBuffer();
            @Override
            protected Void doInBackground(Void... params) {
                ResponseParser responseParser =  new ResponseParser();
                HashMap<String, String> args = new HashMap<>();
                args.put("type", pictureType);
                args.put("imageid", id);
                // The rating goes to the server on the doubled scale, for example 7 for 3.5 stars.
                args.put("rating", String.valueOf(rate));
                responseParser.requestDocument(ResponseParser.Command.CommandRateMovieImage,
                        args, errorText);
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null)
                    ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getActivity() == null)
                    return;
                ((MainBaseActivity)getActivity()).hideProgressDialog();
                if (!TextUtils.isEmpty(errorText.toString()))
                    new ErrorDialog(getActivity(), errorText.toString());
                else
                    reloadPosters();
            }
        };

        rateTask.execute();
    }

    /**
     * Builds the languages drop-down used to contribute a poster's language. Names for the paired
     * codes he/iw and id/in get their code appended, so each code in a pair has its own name and
     * its own key in codesByLanguageName.
     */
    private void loadLanguageMenu() {
        String[] languageCodes = getResources().getStringArray(R.array.languages_codes);
        String[] languageNames = getResources().getStringArray(R.array.languages);
        codesByLanguageName = new HashMap<>(languageNames.length);
        // The code and name arrays are matched by index, so both resources must list the same
        // languages in the same order.
        for (int i = 0; i < languageNames.length; ++i) {
            if ("he".equals(languageCodes[i]))
                languageNames[i] = getString(R.string.Hebrew) + " (he)";
            else if ("iw".equals(languageCodes[i]))
                languageNames[i] = getString(R.string.Hebrew) + " (iw)";
            else if ("id".equals(languageCodes[i]))
                languageNames[i] = getString(R.string.Indonesian) + " (id)";
            else if ("in".equals(languageCodes[i]))
                languageNames[i] = getString(R.string.Indonesian) + " (in)";
            // The map is filled before sorting, so sorting the names does not break their link to
            // codes.
            codesByLanguageName.put(languageNames[i], languageCodes[i]);
        }
        // Sorting is alphabetical by display name, including the rewritten Hebrew and Indonesian
        // entries.
        Arrays.sort(languageNames);
        languageNameList = new ArrayList<>(Arrays.asList(languageNames));

        // The menu holds a list backed by LanguageAdapter; it is shown later by
        // showLanguageMessage.
        languagesMenu = new DropDownMenu(getActivity());
        LinearLayout languagesPopupLayout = (LinearLayout)languagesMenu.inflateContent(
                R.layout.drop_down_menu_add_title_languages, null);
        ListView languagesList = languagesPopupLayout.findViewById(R.id.languages_list);
        languagesList.setAdapter(new LanguageAdapter());

        // The popup sizes itself to its content, with a snapped width taken from the drop-down
        // item dimension.
        languagesMenu.setPopupWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        languagesMenu.setSnappedWidth((int)getResources().getDimension(R.dimen.drop_down_menu_item_width));
    }

    /**
     * Builds the code-to-name map for row labels, applying the same he/iw and id/in rewrite so the
     * labels match the names in the languages menu.
     */
    private void loadLanguageNames() {
        String[] languages_codes = getResources().getStringArray(R.array.languages_codes);
        String[] languages = getResources().getStringArray(R.array.languages);
        languageNamesByCode = new HashMap<>(languages.length);
        for (int i = 0; i < languages.length; ++i) {
            if ("he".equals(languages_codes[i]))
                languages[i] = getString(R.string.Hebrew) + " (he)";
            else if ("iw".equals(languages_codes[i]))
                languages[i] = getString(R.string.Hebrew) + " (iw)";
            else if ("id".equals(languages_codes[i]))
                languages[i] = getString(R.string.Indonesian) + " (id)";
            else if ("in".equals(languages_codes[i]))
                languages[i] = getString(R.string.Indonesian) + " (in)";
            // Each code maps to its possibly rewritten name.
            languageNamesByCode.put(languages_codes[i], languages[i]);
        }
    }

    /**
     * Lists every language name in the drop-down; rows are reported as disabled, so the list's own
     * item clicks are off and each label handles clicks through its own listener.
     */
    private class LanguageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return languageNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return languageNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returning false for every row disables the list's own selection and click handling.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are plain TextViews; recycled rows are reused as they are, and only their text,
            // tag and colour are updated.
            View resultView = convertView;
            TextView languageLabel = null;
            if (resultView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                languageLabel = (TextView)inflater.inflate(
                        R.layout.drop_down_menu_trailers_list_countries_item, parent, false);
                // The listener is attached once, when the label is inflated, and reads the
                // language code from the tag, so a recycled label sends the code of the row it now
                // shows.
                languageLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String languageCode = (String)view.getTag();
                        contributeLanguage(selectedPosterId, languageCode);
                        languagesMenu.dismiss();
                    }
                });
                resultView = languageLabel;
            }
            else
                languageLabel = (TextView)resultView;

            // The code is found by name through codesByLanguageName, which is why the names must
            // be unique.
            String language = (String)languageNameList.get(position);
            String languageCode = (String)codesByLanguageName.get(language);
            languageLabel.setText(language);
            languageLabel.setTag(languageCode);
            languageLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

            return resultView;
        }
    }

    /**
     * Sends a language for an image, with the given id under the "movieid" key, the picture type
     * and the language code; on success reloadPosters updates the language labels.
     */
    private void contributeLanguage(final String id, final String languageCode) {
        AsyncTask<Void, Void, Void> updateTitleTask = new AsyncTask<Void, Void, Void>() {
            private final StringBuffer errorText = new StringBuffer();
            @Override
            protected Void doInBackground(Void... params) {
                ResponseParser responseParser =  new ResponseParser();
                HashMap<String, String> args = new HashMap<>();
                args.put("type", pictureType);
                // The id comes from selectedPosterId, the poster whose language label was tapped.
                args.put("movieid", id);
                args.put("languagecode", languageCode);
                responseParser.requestDocument(ResponseParser.Command.CommandContributeMovieImageLanguage,
                        args, errorText);
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null)
                    ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getActivity() == null)
                    return;
                ((MainBaseActivity)getActivity()).hideProgressDialog();
                if (!TextUtils.isEmpty(errorText.toString()))
                    new ErrorDialog(getActivity(), errorText.toString());
                else {
                    reloadPosters();
                }
            }
        };

        updateTitleTask.execute();
    }

    /**
     * Only posters without a language code can be given one here; any non-empty code, "neu"
     * included, brings up the refusal dialog.
     */
    private void showLanguageMessage(String languageCode) {
        if (!TextUtils.isEmpty(languageCode)) {
            showCannotChangeDialog();
        }
        else
            languagesMenu.showAtLocation(Gravity.CENTER, 0, 0);
    }

    /**
     * The message tells the user to report the poster instead of changing its language; the dialog
     * can only be closed with its button.
     */
    private void showCannotChangeDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.dialog_message_cannot_change_poster_language_report_incorrect_instead))
                .setTitle(getString(R.string.language))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Sends an incorrect-data report for one image, with the movie's country and language names,
     * the client name and version, and the user's text; on success it shows a thank-you dialog.
     */
    private void sendReport(final String id, final String description) {
        AsyncTask<Void, Void, Void> reportTask = new AsyncTask<Void, Void, Void>() {
            private final StringBuffer errorText = new StringBuffer();
            @Override
            protected Void doInBackground(Void... params) {
                ResponseParser responseParser =  new ResponseParser();
                HashMap<String, String> args = new HashMap<>();
                args.put("type", pictureType);
                args.put("movieid", id);
                // These are the inner names from the arguments, unlike the language code used for
                // filtering.
                args.put("country", countryInnerName);
                args.put("language", languageInnerName);
                args.put("client", MyMoviesApp.productVersion);
                args.put("client_version", MyMoviesApp.versionName);
                args.put("description", description);
                responseParser.requestDocument(ResponseParser.Command.CommandReportMovieIncorrectData,
                        args, errorText);
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getActivity() != null)
                    ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getActivity() == null)
                    return;
                ((MainBaseActivity)getActivity()).hideProgressDialog();
                if (!TextUtils.isEmpty(errorText.toString()))
                    new ErrorDialog(getActivity(), errorText.toString());
                else {
                    // The thank-you dialog can be closed only with OK.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.thank_for_report_promt))
                            .setTitle(getString(R.string.thank_for_report_title))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).create();
                    dialog.show();
                }
            }
        };

        reportTask.execute();
    }

    /**
     * Marks this screen as part of the collection item entry in the drawer.
     */
    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    /**
     * Builds a dialog with a text field whose Send button stays disabled until some text is
     * entered, then sends the text through sendReport.
     */
    private void showReportDialog(final String id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getActivity().getString(R.string.report_incorrect_title));
        alert.setMessage(getActivity().getString(R.string.report_incorrect_promt));

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        input.setHint(getActivity().getString(R.string.report_incorrect_hint));
        alert.setView(input);

        alert.setPositiveButton(getActivity().getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                sendReport(id, value);
            }
        });
        alert.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // show() is called first because an AlertDialog's buttons exist only once it has been
        // shown; only then can Send be disabled.
        final Button ok = alert.show().getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any character, whitespace included, enables Send.
                if (s.length() == 0) {
                    ok.setEnabled(false);
                } else {
                    ok.setEnabled(true);
                }
            }
        });
    }

    /**
     * The ordinals are stored in preferences and used as option indexes, so reordering the
     * constants would change the meaning of stored values.
     */
    public enum LanguageFilter {
        UNDEFINED,
        DEFAULT,
        ALL
    }

    // Filter options start at DEFAULT, so the option index is ordinal - 1
    private void updateFilterLabel() {
        TextView valueLabel = filterLanguagesView.findViewById(R.id.menu_item_languages_value);
        TextView descriptionLabel = filterLanguagesView.findViewById(R.id.menu_item_languages_label);

        // DEFAULT (ordinal 1) shows option 0, the default label, and ALL (ordinal 2) shows option
        // 1.
        valueLabel.setText(filterOptionNames[languageFilter.ordinal() - 1]);
        // The description turns to the selected colour whenever a filter other than DEFAULT is
        // active.
        descriptionLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(),
                (languageFilter == LanguageFilter.DEFAULT) ? R.attr.text_1Color :
                        R.attr.blue_selectedColor));
    }

    /**
     * The active icon marks any filter other than DEFAULT.
     */
    private void updateFilterIcon() {
        int iconId = (languageFilter != LanguageFilter.DEFAULT) ? R.drawable.ic_filter_active :
                R.drawable.ic_filter_unactive;
        // The item exists only after onPrepareOptionsMenu has added it; if it is absent, nothing
        // changes.
        MenuItem filterItem = optionsMenu.findItem(R.id.action_bar_btn_filter);
        if (filterItem != null)
            filterItem.setIcon(iconId);
    }

    /**
     * Measures the languages row at its natural size and makes that width the drop-down's snapped
     * width.
     */
    private void measureFilterWidth() {
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the view reports the size its
        // content wants.
        filterLanguagesView.measure(0, 0);
        int filterTypeWidth, filterLanguagesWidth;
        filterLanguagesWidth = filterLanguagesView.getMeasuredWidth();
        filterTypeWidth = 0;
        if (filterLanguagesWidth > 0)
            filterTypeWidth = filterLanguagesWidth;
        filterMenu.setSnappedWidth(filterTypeWidth);
    }

    /**
     * Stores the filter's ordinal, the value onCreate reads back; apply writes it in the
     * background.
     */
    private void saveLanguageFilter() {
        AppSettings.getInstance().getPreferences().edit()
                .putInt("POSTERS_LIST_VISIBLE_LANGUAGES_FILTER", languageFilter.ordinal())
                .apply();
    }

    /**
     * Single-choice dialog over filterOptionNames with the current filter pre-checked; picking a
     * different option changes, saves and applies the filter.
     */
    private void showFilterDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.languages)
                .setSingleChoiceItems(filterOptionNames, languageFilter.ordinal() - 1, new
                        DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int item) {
                                // Picking the option that is already active only closes the
                                // dialog.
                                if (languageFilter.ordinal() - 1 != item) {
                                    // The option index is mapped back by adding 1, so option 1
                                    // becomes ALL.
                                    languageFilter = LanguageFilter.values()[item + 1];
                                    dialog.dismiss();
                                    updateFilterIcon();
                                    saveLanguageFilter();
                                    loadPosters();
                                }
                                else
                                    dialog.dismiss();
                            }

                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                            }
                        }).create();
        dialog.show();
    }

    /**
     * Builds a new filter drop-down, wires its languages row to open showFilterDialog and sets the
     * popup width; it runs on every menu prepare.
     */
    private void setupFilterMenu() {
        filterMenu = new DropDownMenu(getActivity());
        View filterPopupLayout = filterMenu.inflateContent(
                R.layout.drop_down_menu_posters_list_filter, null);
        // If the layout fails to inflate, the row is neither wired nor measured.
        if (filterPopupLayout == null)
            return;
        filterLanguagesView = (LinearLayout)filterPopupLayout.findViewById(R.id.menu_item_languages);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.menu_item_languages)
                    showFilterDialog();
                // The drop-down closes after any click, whether or not the dialog is opened.
                filterMenu.dismiss();
            }
        };

        filterLanguagesView.setOnClickListener(listener);

        // Measuring happens after inflation, because the width depends on the row's content.
        measureFilterWidth();
    }

    /**
     * Recycles the thumbnails held by the given list and then empties it; a null list is ignored.
     */
    private void recycleBitmaps(ArrayList<PosterItem> list) {
        if (list == null)
            return;
        // Views are blanked before recycling, so no row still draws a bitmap that is about to be
        // recycled.
        if (postersAdapter != null)
            postersAdapter.clearThumbs();
        for (PosterItem item : list) {
            if (item.thumb != null && !item.thumb.isRecycled()) {
                item.thumb.recycle();
                item.thumb = null;
            }
        }
        // The list is emptied after recycling, so none of its items still refers to a freed
        // bitmap.
        list.clear();
    }

    /**
     * The screen title resource for this fragment.
     */
    @Override
    public int getTitleResId() {
        return R.string.select_poster;
    }
}
