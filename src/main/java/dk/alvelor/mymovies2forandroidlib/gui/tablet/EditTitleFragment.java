/*
 * Edits a collection title and sends the result to the server. The form is filled from the
 * fragment arguments, then from saved state, and is changed through drop-down menus, group and
 * country dialogs, a date picker, a text-editing screen and camera or gallery covers. Saving
 * copies the form into titleData and refreshes MovieDatabase; the next onFlags call while a save
 * is pending starts a worker thread. The worker writes the title as XML, uploads it and the
 * covers, registers both through server commands and checks the item in MovieDatabase. It reports
 * through uploadSucceeded and errorMessage, and refreshRunnable, posted to the handler, shows the
 * outcome.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dk.alvelor.mymovies2forandroidlib.clientserver.HttpClientFactory;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerConfig;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest.RequestCommand;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper.CountryListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper.GroupListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DisplayOptions;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImportFlags;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.MovieDatabaseListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.MovieGroup;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.DropDownMenu;
import dk.alvelor.mymoviesforandroidfree.R;
import app.movies.model.MovieInfo;
import app.util.AppUtils;
import app.util.BarcodeChecksum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.xmlpull.v1.XmlSerializer;

/**
 * Acts as the click listener for every tappable container on the form and as a MovieDatabase
 * listener; it is registered with MovieDatabase in onCreate and removed in onDestroy, so callbacks
 * can arrive whenever the fragment exists, even while it has no activity.
 */
public class EditTitleFragment extends BaseFragment implements View.OnClickListener, MovieDatabaseListener {

    /**
     * Pixel limits for an uploaded cover. Math.round turns them into 1524 wide and 2173 high.
     * saveResizedBitmap loads the file within these limits and scaleBitmap shrinks whatever is
     * still larger.
     */
    private static final int MAX_COVER_WIDTH = (int)Math.round(1523.6220472440943);
    private static final int MAX_COVER_HEIGHT = (int)Math.round(2173.2283464566926);

    private RelativeLayout coverContainer = null;
    private RelativeLayout coverBackContainer = null;
    private ImageView coverView = null;
    private ImageView coverBackView = null;
    private TextView coverLabel = null;
    private TextView coverBackLabel = null;
    private LinearLayout coverRemove = null;
    private LinearLayout coverBackRemove = null;
    /**
     * The name fields hold the random file name a cover gets on the server, and the path fields
     * hold the local image file. A name is chosen when a cover source is picked or arguments give
     * a path, but a cover is only uploaded while both its name and path are non-empty.
     */
    private String frontCoverName = "";
    private String backCoverName = "";
    private String frontCoverPath = "";
    private String backCoverPath = "";
    private RelativeLayout descriptionContainer = null;
    private RelativeLayout extraFeaturesContainer = null;
    private EditText collectionNumberField = null;
    private ImageView groupImage = null;
    private TextView groupText = null;
    private RelativeLayout groupContainer = null;
    private EditText titleField = null;
    private EditText originalTitleField = null;
    private EditText sortTitleField = null;
    private EditText barcodeField = null;
    private ImageView countryFlag = null;
    private TextView countryText = null;
    private RelativeLayout countryContainer = null;
    private TextView typeText = null;
    private RelativeLayout typeContainer = null;
    private EditText runningTimeField = null;
    private EditText productionYearField = null;
    private TextView releaseDateText = null;
    private RelativeLayout releaseDateContainer = null;
    private TextView aspectRatioText = null;
    private RelativeLayout aspectRatioContainer = null;
    private TextView videoStandardText = null;
    private RelativeLayout videoStandardContainer = null;
    private TextView parentalRatingText = null;
    private RelativeLayout parentalRatingContainer = null;
    private EditText discsField = null;
    private EditText imdbField = null;
    private TextView descriptionText = null;
    private TextView extraFeaturesText = null;

    private DropDownMenu typeDropDown = null;
    private DropDownMenu aspectRatioDropDown = null;
    private DropDownMenu videoStandardDropDown = null;
    private DropDownMenu parentalRatingDropDown = null;

    private ArrayList<String> typeList = null;
    private ArrayList<String> aspectRatioList = null;
    private ArrayList<String> videoStandardList = null;
    private ArrayList<String> parentalRatingList = null;

    /**
     * The record that saveTitle fills from the form and that buildTitleXml later reads on the
     * worker thread; onCreate gives it a random UUID path.
     */
    private MovieInfo titleData = null;
    /**
     * Stays null until saveTitleData runs, and is then handed out by createArguments with the
     * title_was_edited flag.
     */
    private Bundle savedState = null;

    /**
     * titleId starts as the item_id argument and is replaced by the id the server returns;
     * uploadCovers and saveTitleData use the replaced value. errorMessage is set by whichever
     * server step fails and shown by showErrorAndReset.
     */
    private String titleId;
    private String synchronizedDate;
    private String errorMessage;

    /**
     * Written on the upload thread just before refreshRunnable is posted, and read by that
     * runnable on the handler's thread to choose the success or error dialog.
     */
    private boolean uploadSucceeded = false;
    /**
     * Set by saveTitle and cleared by onFlags before it starts the upload, so one save request
     * starts at most one upload.
     */
    private boolean saveRequested = false;

    /**
     * Shared by the date picker, the release-date label and saveTitle, which also takes its hour,
     * minute and second for the stored release time.
     */
    private final Calendar calendar = Calendar.getInstance();
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    /**
     * Release date parts as Calendar uses them, so the month runs from 0 for January; onCreate
     * sets them to today's date.
     */
    private int releaseYear = 0;
    private int releaseMonth = 0;
    private int releaseDay = 0;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment; syncTitle uses it to get refreshRunnable off the upload thread.
     */
    private Handler handler = new Handler();

    /**
     * Copied from the views in startUpload on the UI thread, because buildTitleXml runs on the
     * upload thread and reads these fields instead of the views.
     */
    private int discCount = 0;
    private String groupKey = "";
    private String countryKey = "";

    /**
     * Passes the saved title to onTitleSaved; that string becomes the argument of the success
     * message format.
     */
    private Runnable refreshRunnable = new Runnable() {

        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            onTitleSaved(titleData.getTitle());
        }
    };

    /**
     * Registers for database callbacks first, so onFlags can start an upload once saveTitle has
     * asked for a refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        MovieDatabase.getInstance().addListener(this);

        // Today's date is the picker's starting point until the arguments or saved state give
        // another date.
        releaseYear = calendar.get(Calendar.YEAR);
        releaseMonth = calendar.get(Calendar.MONTH);
        releaseDay = calendar.get(Calendar.DAY_OF_MONTH);

        titleData = new MovieInfo();
        titleData.setPath(UUID.randomUUID().toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // bindViews also fills the form from the arguments, and restoreFromBundle runs after it,
        // so values from saved state replace the argument values.
        final View rootView = inflater.inflate(R.layout.create_title, container, false);

        bindViews(rootView);

        restoreFromBundle(savedInstanceState);

        return rootView;
    }

    @Override
    public void onDestroy() {
        MovieDatabase.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        // The menu is rebuilt on each prepare, so exactly one done item is shown, with
        // SaveMenuItemListener attached.
        menu.clear();

        final MenuItem saveMenuItem = menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getActivity().getString(R.string.update));
        saveMenuItem.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable));
        saveMenuItem.setOnMenuItemClickListener(new SaveMenuItemListener());
        saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    /**
     * Progress is not shown by this screen.
     */
    @Override
    public void onProgress(final int progress, final int max, final boolean updatingImages) {
    }

    @Override
    public void onFinished(final boolean updatingImages) {
    }

    /**
     * Only dismisses the progress dialog. The activity is checked again inside the runnable
     * because the fragment can be detached before the UI thread runs it.
     */
    @Override
    public void onSyncCheckFailed(final String message, final boolean permanent, final boolean progress) {

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    ((MainBaseActivity)getActivity()).hideProgressDialog();
                }
            }
        });
    }

    /**
     * Hops to the UI thread because startUpload reads the form views. Calls that arrive while no
     * save is pending do nothing.
     */
    @Override
    public void onFlags(final ImportFlags flags) {

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (saveRequested) {
                    saveRequested = false;
                    startUpload();
                }
            }
        });
    }

    @Override
    public void onClick(final View v) {

        // The remove indicator is visible only while a cover is shown, so a tap with no cover
        // opens the source dialog and a tap on a shown cover removes it.
        if (v == coverContainer) {
            if (coverRemove.getVisibility() == View.GONE) {
                showCoverSourceDialog(false);
            }
            else {
                clearFrontCover();
            }
        }
        else if (v == coverBackContainer) {
            if (coverBackRemove.getVisibility() == View.GONE) {
                showCoverSourceDialog(true);
            }
            else {
                clearBackCover();
            }
        }
        else if (v == groupContainer) {
            pickGroup();
        }
        else if (v == countryContainer) {
            pickCountry();
        }
        else if (v == typeContainer) {
            typeDropDown.showAtLocation(Gravity.CENTER, 0, 0);
        }
        else if (v == aspectRatioContainer) {
            aspectRatioDropDown.showAtLocation(Gravity.CENTER, 0, 0);
        }
        else if (v == videoStandardContainer) {
            videoStandardDropDown.showAtLocation(Gravity.CENTER, 0, 0);
        }
        else if (v == parentalRatingContainer) {
            // The rating list depends on the country, so it is rebuilt from the current country
            // tag before each display. The adapter reads the parentalRatingList field on each
            // call, so it picks up the new list.
            parentalRatingList = buildParentalRatingList((String)countryText.getTag());
            parentalRatingDropDown.showAtLocation(Gravity.CENTER, 0, 0);
        }
        else if (v == releaseDateContainer) {
            // show date picker dialog
            new DatePickerDialog(getActivity(), dateSetListener, releaseYear, releaseMonth, releaseDay).show();
        }
        else if (v == descriptionContainer) {
            // The tag identifies the answer when restoreDialogResult receives it in onResume. The
            // placeholder text is sent as an empty string so the editor does not start with it.
            // Type 0 is used for the description and 1 for extra features.
            final Bundle args = new Bundle();
            args.putString("MyMoviesFragmentHelper_tag", "CreateTitleFragment_get_description");
            args.putString("text", String.valueOf(descriptionText.getText().equals(getString(R.string.not_required)) ? "" : descriptionText.getText()));
            args.putInt("type", 0);
            ((MainBaseActivity)getActivity()).showScreen(ScreenType.MOVIE_DETAILS_EDITTEXT, args);
        }
        else if (v == extraFeaturesContainer) {
            final Bundle args = new Bundle();
            args.putString("MyMoviesFragmentHelper_tag", "CreateTitleFragment_get_extra_features");
            args.putString("text", String.valueOf(extraFeaturesText.getText().equals(getString(R.string.not_required)) ? "" : extraFeaturesText.getText()));
            args.putInt("type", 1);
            ((MainBaseActivity)getActivity()).showScreen(ScreenType.MOVIE_DETAILS_EDITTEXT, args);
        }
    }

    /**
     * The url argument is the title passed in by refreshRunnable.
     */
    private void onTitleSaved(final String url) {
        if (uploadSucceeded) {
            showSuccessDialog(url);
        }
        else {
            showErrorAndReset();
        }
    }

    /**
     * Handles the done item. Nothing happens when the collection number or title is empty, and
     * validateInput shows its own error dialog. When canSync returns true, only the limit-reached
     * dialog is shown and nothing is saved. It returns true in each case, so the click counts as
     * handled.
     */
    private class SaveMenuItemListener implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(final MenuItem item) {

            if (!TextUtils.isEmpty(collectionNumberField.getText()) && !TextUtils.isEmpty(titleField.getText())) {
                if (validateInput()) {
                    if (MovieDatabase.getInstance().canSync(getActivity())) {
                        new ErrorDialog(getActivity(), getString(R.string.limit_reached_prompt), getString(R.string.limit_reached_title));
                    }
                    else {
                        saveTitle();
                    }
                }
            }

            return true;
        }
    }

    private void saveTitle() {

        // Copies the form into titleData through its setters as named: the collection number goes
        // to setRuntime, the barcode to setActorsText, the country tag to setCountry and the type
        // label to setDirector. buildTitleXml reads them back through the matching getters. The
        // collection number must parse as an int, because parseInt is called on it directly.
        titleData.setRuntime(Integer.parseInt(collectionNumberField.getText().toString()));
        titleData.setTitle(titleField.getText().toString());
        titleData.setOriginalTitle(originalTitleField.getText().toString());
        titleData.setSortTitle(sortTitleField.getText().toString());
        titleData.setActorsText(barcodeField.getText().toString());
        titleData.setCountry((String)countryText.getTag());
        titleData.setDirector(typeText.getText().toString());

        // Only the first space-separated token is parsed, so "120 min" stores 120. An empty field
        // or "-" leaves the duration as it was.
        if (!runningTimeField.getText().toString().equals("") && !runningTimeField.getText().toString().equals("-")) {
            titleData.setDuration(Integer.parseInt(runningTimeField.getText().toString().split(" ")[0]));
        }

        // The Date constructor counts years from 1900, so 2010 becomes 110. With releaseMonth 5
        // and releaseDay 15, the stored value is the milliseconds for 15 June 2010 at the
        // calendar's current time, kept through setFileSize.
        if (releaseDateText.getText().length() > 0) {
            final Date releaseDate = new Date(releaseYear - 1900, releaseMonth, releaseDay, calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            titleData.setFileSize(releaseDate.getTime());
        }

        // The production year goes through setSequence. An empty field leaves the previous value.
        if (!productionYearField.getText().toString().equals("")) {
            titleData.setSequence(Integer.parseInt(productionYearField.getText().toString()));
        }

        String aspectRatio = "";

        // The placeholder text means no value, so both an empty label and the placeholder are
        // saved as an empty string.
        if (!(TextUtils.isEmpty(aspectRatioText.getText()) || aspectRatioText.getText().equals(getString(R.string.not_required)))) {
            aspectRatio = aspectRatioText.getText().toString();
        }

        titleData.setSourceUrl(aspectRatio);

        String videoStandard = "";

        if (!(TextUtils.isEmpty(videoStandardText.getText()) || videoStandardText.getText().equals(getString(R.string.not_required)))) {
            videoStandard = videoStandardText.getText().toString();
        }

        titleData.setCopyright(videoStandard);
        // The rating is stored as its slot number from findParentalRatingIndex, not as its text;
        // the placeholder matches no slot and gives 0.
        titleData.setEpisodeCount(findParentalRatingIndex(parentalRatingText.getText().toString()));
        titleData.setAuthor(imdbField.getText().toString());

        String description = "";

        if (!(TextUtils.isEmpty(descriptionText.getText()) || descriptionText.getText().equals(getString(R.string.not_required)))) {
            description = descriptionText.getText().toString();
        }

        titleData.setDescription(description);

        String extraFeatures = "";

        if (!(TextUtils.isEmpty(extraFeaturesText.getText()) || extraFeaturesText.getText().equals(getString(R.string.not_required)))) {
            extraFeatures = extraFeaturesText.getText().toString();
        }

        titleData.setSummaryShort(extraFeatures);
        // Must be set before refresh, because the onFlags callback looks at it to decide whether
        // to start the upload.
        saveRequested = true;

        ((MainBaseActivity)getActivity()).showWaitDialog();

        // The refresh runs with covers and update checks on and ratings off; the upload itself
        // waits for MovieDatabase to call onFlags.
        final DisplayOptions options = new DisplayOptions();
        options.showCovers = true;
        options.showRatings = false;
        options.checkForUpdates = true;
        options.compact = false;
        MovieDatabase.getInstance().refresh(getActivity(), options);
    }

    /**
     * Finds the slot, from 8 down to 1, whose rating text equals name. It uses the country's
     * resource and the UnitedStates resource when the country has none for that slot. Because the
     * search runs downward, text shared by slots 3 and 4 gives 4. A name that matches no slot,
     * such as the placeholder, gives 0.
     */
    private int findParentalRatingIndex(final String name) {

        int index = 0;
        final String str = (String)countryText.getTag();

        for (int i = 8; i > 0; i--) {
            int parentalRatingNameResId = getResources().getIdentifier("parent_rating_" + str + String.valueOf(i), "string", getActivity().getPackageName());

            if (parentalRatingNameResId == 0) {
                parentalRatingNameResId = getResources().getIdentifier("parent_rating_" + "UnitedStates" + String.valueOf(i), "string", getActivity().getPackageName());
            }

            if (name.equals(getString(parentalRatingNameResId))) {
                index = i;
                break;
            }
        }

        return index;
    }

    private void showSuccessDialog(final String url) {

        // Auto sync is turned on before the activity check, so it happens even when the fragment
        // is detached by the time the upload ends.
        AppSettings.getInstance().enableAutoSync();

        if (getActivity() == null) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled; only OK closes it, and OK then returns from this screen
        // through handleFragmentBack.
        builder.setMessage(String.format(getString(R.string.title_was_created_successfully), url)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {

                dialog.dismiss();

                if (getActivity() != null && (MainBaseActivity)getActivity() != null) {
                    ((MainBaseActivity)getActivity()).handleFragmentBack(EditTitleFragment.this);
                }
            }
        });

        builder.create().show();
        ((MainBaseActivity)getActivity()).hideProgressDialog();
    }

    private void showErrorAndReset() {

        if (getActivity() == null) {
            return;
        }

        // errorMessage holds the text of the step that failed in syncTitle.
        new ErrorDialog(getActivity(), errorMessage);
        ((MainBaseActivity)getActivity()).hideProgressDialog();
    }

    /**
     * Runs on the UI thread and copies everything buildTitleXml needs from the views before the
     * worker starts. An empty discs field gives 0 discs, and a group or country tag that is not a
     * String gives an empty key.
     */
    private void startUpload() {

        final String strDiscs = discsField.getText().toString();
        discCount = 0;

        if (!"".equals(strDiscs)) {
            discCount = Integer.parseInt(discsField.getText().toString());
        }

        groupKey = (groupText.getTag() instanceof String) ? (String)groupText.getTag() : "";
        countryKey = (countryText.getTag() instanceof String) ? (String)countryText.getTag() : "";

        final Thread thread = new Thread(null, new Runnable() {

            @Override
            public void run() {
                syncTitle();
            }
        }, "uploadTitleToTheServer");

        thread.start();
    }

    /**
     * Order matters. The XML file is uploaded under its UUID name, and UploadPersonalTitleData
     * then refers to that name and returns the titleId that uploadCovers needs. The front cover
     * goes first, and the back is skipped once the front fails. Any failure sets uploadSucceeded
     * to false, and both outcomes post refreshRunnable to the handler.
     */
    private void syncTitle() {

        final String fileName = buildTitleXml();

        // The path is rebuilt the same way buildTitleXml builds it, so it points at the file just
        // written.
        final boolean xmlUploaded = uploadFileWithName(fileName, AppSettings.getInstance().getTempPath() + File.separator + fileName + ".xml");

        if (xmlUploaded && uploadTitleData(fileName)) {

            // The synchronization date is only stored when it is not the empty string.
            if (!"".equals(synchronizedDate)) {
                AppSettings.getInstance().setSynchronizedDate(synchronizedDate);
            }

            final boolean coversUploaded = uploadCoverFile(frontCoverName, frontCoverPath) && uploadCoverFile(backCoverName, backCoverPath);

            if (coversUploaded && uploadCovers()) {

                if (saveTitleData()) {
                    uploadSucceeded = true;
                    handler.post(refreshRunnable);
                    return;
                }
            }
        }

        uploadSucceeded = false;
        handler.post(refreshRunnable);
    }

    /**
     * Sends the item_id argument with the uploaded XML file name. On success the server's titleId
     * replaces it, and the SynchronizedDate result is kept for syncTitle. On failure the request's
     * error text goes to errorMessage.
     */
    private boolean uploadTitleData(final String fileName) {

        titleId = getArguments().getString("item_id");

        final ParsedCommandRequest request = new ParsedCommandRequest(RequestCommand.UploadPersonalTitleData);
        request.addParameter("titleid", titleId);
        request.addParameter("filename", fileName);
        request.execute();

        if (!request.isSuccessful()) {
            errorMessage = request.getErrorText();
            return false;
        }

        titleId = (String)request.getResult().get("titleId");
        synchronizedDate = (String)request.getResult().get("SynchronizedDate");

        return true;
    }

    /**
     * Fills the form from the fragment arguments once, during bindViews. It needs typeList and
     * parentalRatingList, which the init methods must create first. A missing int or long reads as
     * 0, so collection number 0 is shown when none is given, while the other numeric fields stay
     * empty at 0.
     */
    private void populateFromArguments() {

        final Bundle extras = getArguments();

        if (extras == null) {
            return;
        }

        collectionNumberField.setText(String.valueOf(extras.getInt("collection_number")));
        // The group and country are set from the arguments even when missing; the conversion
        // methods decide what a null label or name becomes.
        setGroup(MovieGroup.fromLabel(extras.getString("group")));
        titleField.setText(extras.getString("title"));

        if (!TextUtils.isEmpty(extras.getString("original_title"))) {
            originalTitleField.setText(extras.getString("original_title"));
        }

        if (!TextUtils.isEmpty(extras.getString("sort_title"))) {
            sortTitleField.setText(extras.getString("sort_title"));
        }

        if (!TextUtils.isEmpty(extras.getString("barcode"))) {
            barcodeField.setText(extras.getString("barcode"));
        }

        setCountryValue(Country.fromName(extras.getString("country")));
        // The type is reset to the first entry of typeList whatever the arguments hold.
        setType(typeList.get(0));

        if (extras.getLong("running_time") > 0) {
            runningTimeField.setText(String.valueOf(extras.getLong("running_time")));
        }

        if (extras.getInt("production_year") > 0) {
            productionYearField.setText(String.valueOf(extras.getInt("production_year")));
        }

        if (extras.getLong("release_date") > 0) {
            // The calendar, the label and releaseYear, releaseMonth and releaseDay are set here,
            // and saveTitle uses those fields.
            calendar.setTimeInMillis(extras.getLong("release_date"));
            releaseYear = calendar.get(Calendar.YEAR);
            releaseMonth = calendar.get(Calendar.MONTH);
            releaseDay = calendar.get(Calendar.DAY_OF_MONTH);
            releaseDateText.setText(dateFormat.format(calendar.getTime()));
            releaseDateText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        }

        if (!TextUtils.isEmpty(extras.getString("aspect_ratio"))) {
            setAspectRatio(extras.getString("aspect_ratio"));
        }

        if (!TextUtils.isEmpty(extras.getString("video_standard"))) {
            setVideoStandard(extras.getString("video_standard"));
        }

        // The rating list is built by buildParentalRatingList with an empty prefix, so it holds
        // each rating text once. Slot numbers match list positions plus one only while no earlier
        // slot was dropped as a duplicate.
        if (extras.getInt("parental_rating") > 0) {
            // The stored rating is a slot number counted from 1, used as a list position after
            // subtracting one, and only when it lies inside the current list. A slot above the
            // list size is ignored, and the field keeps its "not required" placeholder.
            if (parentalRatingList.size() >= extras.getInt("parental_rating")) {
                setParentalRating(parentalRatingList.get(extras.getInt("parental_rating") - 1));
            }
        }

        if (extras.getInt("discs") > 0) {
            discsField.setText(String.valueOf(extras.getInt("discs")));
        }

        if (!TextUtils.isEmpty(extras.getString("imdb_id"))) {
            imdbField.setText(extras.getString("imdb_id"));
        }

        if (!TextUtils.isEmpty(extras.getString("description"))) {
            descriptionText.setText(extras.getString("description"));
        }

        if (!TextUtils.isEmpty(extras.getString("extra_features"))) {
            extraFeaturesText.setText(extras.getString("extra_features"));
        }

        // A cover from the arguments gets a new random server name, since it has not been uploaded
        // under this form yet.
        frontCoverPath = extras.getString("front_cover_path");

        if (!TextUtils.isEmpty(frontCoverPath)) {
            setFrontCover(frontCoverPath);
            frontCoverName = UUID.randomUUID().toString();
        }

        backCoverPath = extras.getString("back_cover_path");

        if (!TextUtils.isEmpty(backCoverPath)) {
            setBackCover(backCoverPath);
            backCoverName = UUID.randomUUID().toString();
        }
    }

    /**
     * Serializes titleData and the keys that startUpload copied into a Title document, writes it
     * to the temp path as UUID.xml and returns the UUID, which is also the name the file is
     * uploaded under. A failure while writing is rethrown as a RuntimeException.
     */
    private String buildTitleXml() {

        final XmlSerializer xmlSerializer = Xml.newSerializer();
        final StringWriter stringWriter = new StringWriter();
        final String fileName = UUID.randomUUID().toString();

        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "Title");

            xmlSerializer.startTag("", "Barcode");
            xmlSerializer.text(titleData.getActorsText());
            xmlSerializer.endTag("", "Barcode");

            xmlSerializer.startTag("", "CollectionNumber");
            xmlSerializer.text(String.valueOf(titleData.getRuntime()));
            xmlSerializer.endTag("", "CollectionNumber");

            xmlSerializer.startTag("", "Group");
            xmlSerializer.text(groupKey);
            xmlSerializer.endTag("", "Group");

            xmlSerializer.startTag("", "Type");
            xmlSerializer.text(titleData.getDirector());
            xmlSerializer.endTag("", "Type");

            xmlSerializer.startTag("", "Country");
            xmlSerializer.text(countryKey);
            xmlSerializer.endTag("", "Country");

            xmlSerializer.startTag("", "LocalTitle");
            xmlSerializer.text(titleData.getTitle());
            xmlSerializer.endTag("", "LocalTitle");

            xmlSerializer.startTag("", "OriginalTitle");
            final String originalTitle = titleData.getOriginalTitle();
            // An empty original title is sent as the local title instead.
            xmlSerializer.text("".equals(originalTitle) ? titleData.getTitle() : originalTitle);
            xmlSerializer.endTag("", "OriginalTitle");

            xmlSerializer.startTag("", "SortTitle");
            xmlSerializer.text(titleData.getSortTitle());
            xmlSerializer.endTag("", "SortTitle");

            xmlSerializer.startTag("", "Edition");
            // Edition and ProductionYear are both written from getSequence.
            xmlSerializer.text(String.valueOf(titleData.getSequence()));
            xmlSerializer.endTag("", "Edition");

            xmlSerializer.startTag("", "AspectRatio");
            xmlSerializer.text(titleData.getSourceUrl());
            xmlSerializer.endTag("", "AspectRatio");

            xmlSerializer.startTag("", "VideoStandard");
            xmlSerializer.text(titleData.getCopyright());
            xmlSerializer.endTag("", "VideoStandard");

            xmlSerializer.startTag("", "ProductionYear");
            xmlSerializer.text(String.valueOf(titleData.getSequence()));
            xmlSerializer.endTag("", "ProductionYear");

            xmlSerializer.startTag("", "ReleaseDate");
            final long releaseDate = titleData.getFileSize();

            if (releaseDate != 0) {
                // Sends the date in US form with unpadded month, day, hour and minute. A release
                // time of 15 June 2010 at 15:07:09 becomes "6/15/2010 3:7:09 PM". A stored value
                // of 0 is sent as an empty element.
                final DateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US);
                xmlSerializer.text(dateFormat.format(releaseDate));
            }
            else {
                xmlSerializer.text("");
            }

            xmlSerializer.endTag("", "ReleaseDate");

            xmlSerializer.startTag("", "RunningTime");
            xmlSerializer.text(String.valueOf(titleData.getDuration()));
            xmlSerializer.endTag("", "RunningTime");

            xmlSerializer.startTag("", "Description");
            // Description and extra features go in CDATA sections so their text is kept without
            // escaping; null becomes an empty section.
            xmlSerializer.cdsect(titleData.getDescription() != null ? titleData.getDescription() : "");
            xmlSerializer.endTag("", "Description");

            xmlSerializer.startTag("", "ExtraFeatures");
            xmlSerializer.cdsect(titleData.getSummaryShort() != null ? titleData.getSummaryShort() : "");
            xmlSerializer.endTag("", "ExtraFeatures");

            xmlSerializer.startTag("", "ParentalRating");
            xmlSerializer.startTag("", "Value");
            // The value is the rating slot from findParentalRatingIndex, stored through
            // setEpisodeCount.
            xmlSerializer.text(String.valueOf(titleData.getEpisodeCount()));
            xmlSerializer.endTag("", "Value");
            xmlSerializer.endTag("", "ParentalRating");

            xmlSerializer.startTag("", "IMDB");
            xmlSerializer.text(titleData.getAuthor());
            xmlSerializer.endTag("", "IMDB");

            xmlSerializer.startTag("", "Discs");

            // Writes one Disc per counted disc, named "Disc 1" to "Disc n"; with a count of 0 the
            // Discs element stays empty.
            for (int i = 1; i <= discCount; i++) {

                xmlSerializer.startTag("", "Disc");
                xmlSerializer.startTag("", "Name");
                xmlSerializer.text("Disc " + i);
                xmlSerializer.endTag("", "Name");
                xmlSerializer.endTag("", "Disc");
            }

            xmlSerializer.endTag("", "Discs");
            xmlSerializer.endTag("", "Title");
            xmlSerializer.endDocument();

            // Must match the path that syncTitle passes to uploadFileWithName.
            File file = new File(AppSettings.getInstance().getTempPath() + File.separator + fileName + ".xml");

            if (!file.exists()) {
                file.createNewFile();
            }

            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(stringWriter.toString().getBytes());
            fileOutputStream.close();
        }
        catch (final Exception e) {
            throw new RuntimeException(e);
        }

        return fileName;
    }

    /**
     * Posts the file to the upload URL for fileName and counts only status 200 as success. A
     * protocol or I/O error prints the trace and returns false. A null fileName skips the upload
     * and returns true.
     */
    private boolean uploadFileWithName(final String fileName, final String filePath) {

        if (fileName != null) {
            final HttpClientFactory httpClientFactory = new HttpClientFactory();
            final HttpClient client = httpClientFactory.createHttpClient();
            final HttpPost httpost = new HttpPost(ServerConfig.getUploadUrl(fileName));

            try {
                final File uploadFile = new File(filePath);
                final FileEntity fileEntity = new FileEntity(uploadFile, "  binary/octet-stream");
                httpost.setEntity(fileEntity);

                final HttpResponse response = client.execute(httpost);

                if (response.getStatusLine().getStatusCode() != 200) {
                    return false;
                }
            }
            catch (final ClientProtocolException e) {
                e.printStackTrace();
                return false;
            }
            catch (final IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * An empty name or path means there is no cover, and that counts as success, so a title
     * without covers still passes. Otherwise the image is rewritten in place at filePath, shrunk
     * and JPEG-encoded, before it is posted like the XML file.
     */
    private boolean uploadCoverFile(final String fileName, final String filePath) {

        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {

            saveResizedBitmap(filePath);

            final HttpClientFactory httpClientFactory = new HttpClientFactory();
            final HttpClient client = httpClientFactory.createHttpClient();
            final HttpPost httpost = new HttpPost(ServerConfig.getUploadUrl(fileName));

            try {
                final File uploadFile = new File(filePath);
                final FileEntity fileEntity = new FileEntity(uploadFile, "binary/octet-stream");
                httpost.setEntity(fileEntity);

                final HttpResponse response = client.execute(httpost);

                if (response.getStatusLine().getStatusCode() != 200) {
                    return false;
                }
            }
            catch (final ClientProtocolException e) {
                e.printStackTrace();
                return false;
            }
            catch (final IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Links the uploaded cover files to the title id the server returned. Both names are sent even
     * when a cover was not uploaded.
     */
    private boolean uploadCovers() {

        final ParsedCommandRequest request = new ParsedCommandRequest(RequestCommand.UploadPersonalTitleCovers);
        request.addParameter("frontcoverfile", frontCoverName);
        request.addParameter("backcoverfile", backCoverName);
        request.addParameter("titleid", titleId);
        request.execute();

        if (request.isSuccessful()) {
            return true;
        }

        errorMessage = request.getErrorText();
        return false;
    }

    /**
     * Removes the item with the server's titleId from the local database, then asks MovieDatabase
     * to check the collection. A null error text means success. savedState is created before the
     * check, so it exists even when the check fails.
     */
    private boolean saveTitleData() {

        MovieDatabase.getInstance().removeDiscItem(titleId, true);
        savedState = new Bundle();
        savedState.putBoolean("title_was_edited", true);

        errorMessage = MovieDatabase.getInstance().verifyInCollection(titleId);
        return (errorMessage == null);
    }

    /**
     * Only the path is cleared, so the server name stays; an empty path makes uploadCoverFile skip
     * this cover.
     */
    private void clearFrontCover() {

        frontCoverPath = "";
        CoverBitmaps.recycleViewBitmap(coverView);
        coverLabel.setVisibility(View.VISIBLE);
        coverRemove.setVisibility(View.GONE);
    }

    private void clearBackCover() {

        backCoverPath = "";
        CoverBitmaps.recycleViewBitmap(coverBackView);
        coverBackLabel.setVisibility(View.VISIBLE);
        coverBackRemove.setVisibility(View.GONE);
    }

    /**
     * Shows a preview scaled to the form's cover size, not the upload size. The old bitmap is
     * recycled first so each replacement frees the previous image.
     */
    private void setFrontCover(final String path) {

        frontCoverPath = path;

        int width = (int)getResources().getDimension(R.dimen.create_title_cover_width);
        int height = (int)getResources().getDimension(R.dimen.create_title_cover_height);

        CoverBitmaps.recycleViewBitmap(coverView);

        final Bitmap coverFrontBitmap = AppUtils.loadScaledBitmap(frontCoverPath, width, height);
        coverView.setImageBitmap(coverFrontBitmap);

        coverLabel.setVisibility(View.GONE);
        coverRemove.setVisibility(View.VISIBLE);
    }

    private void setBackCover(final String path) {

        backCoverPath = path;

        final int width = (int)getResources().getDimension(R.dimen.create_title_cover_width);
        final int height = (int)getResources().getDimension(R.dimen.create_title_cover_height);

        CoverBitmaps.recycleViewBitmap(coverBackView);

        final Bitmap coverBitmap = AppUtils.loadScaledBitmap(backCoverPath, width, height);
        coverBackView.setImageBitmap(coverBitmap);

        coverBackLabel.setVisibility(View.GONE);
        coverBackRemove.setVisibility(View.VISIBLE);
    }

    /**
     * Offers the camera or the gallery for the front or back cover. When the permission is missing
     * on Android 6 or later, it asks for it under request codes 1 to 4, and
     * onRequestPermissionsResult continues the same action once it is granted.
     */
    private void showCoverSourceDialog(final boolean isBack) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.get_cover_from);
        alertDialogBuilder.setMessage(R.string.get_cover_from_prompt)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (isBack) {
                            if (ContextCompat.checkSelfPermission(EditTitleFragment.this.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    EditTitleFragment.this.requestPermissions(new String[] {
                                            Manifest.permission.CAMERA
                                    }, 1);
                                }
                            }
                            else {
                                // The returned path is stored before the camera answers;
                                // onActivityResult loads it on success or clears it otherwise.
                                backCoverPath = captureCoverPhoto(true);
                            }
                        }
                        else {
                            if (ContextCompat.checkSelfPermission(EditTitleFragment.this.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    EditTitleFragment.this.requestPermissions(new String[] {
                                            Manifest.permission.CAMERA
                                    }, 2);
                                }
                            }
                            else {
                                frontCoverPath = captureCoverPhoto(false);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.photo_library), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (isBack) {
                            // The gallery needs read access to external storage; write access is
                            // requested too, and only the read permission's result is checked
                            // afterwards.
                            if (ContextCompat.checkSelfPermission(EditTitleFragment.this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    EditTitleFragment.this.requestPermissions(new String[] {
                                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, 3);
                                }
                            }
                            else {
                                pickImageFromGallery(true);
                            }
                        }
                        else {
                            if (ContextCompat.checkSelfPermission(EditTitleFragment.this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    EditTitleFragment.this.requestPermissions(new String[] {
                                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, 4);
                                }
                            }
                            else {
                                pickImageFromGallery(false);
                            }
                        }
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Codes 1 and 2 start the camera for the back and front cover, and 3 and 4 open the gallery
     * for the back and front cover. Only the first result counts, which for 3 and 4 is read access
     * to storage. A denial shows an error dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    backCoverPath = captureCoverPhoto(true);
                } else {
                    new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    frontCoverPath = captureCoverPhoto(false);
                } else {
                    new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery(true);
                } else {
                    new ErrorDialog(getActivity(), getString(R.string.dialog_storage_permission_denied));
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery(false);
                } else {
                    new ErrorDialog(getActivity(), getString(R.string.dialog_storage_permission_denied));
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void pickImageFromGallery(final boolean isBack) {

        // The cover's server name is chosen before the picker opens. Cancelling the picker keeps
        // the new name and the old path.
        final Intent pickImageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (isBack) {
            backCoverName = UUID.randomUUID().toString();
        }
        else {
            frontCoverName = UUID.randomUUID().toString();
        }

        // 13: back cover from gallery, 12: front cover from gallery
        startActivityForResult(pickImageIntent, isBack ? 13 : 12);
    }

    /**
     * Returns null when the device reports no camera; the caller then stores a null path, which
     * uploadCoverFile treats as no cover. Otherwise the camera app writes to a UUID.jpg file under
     * the camera path through a FileProvider URI. The same UUID becomes the cover's server name,
     * and request code 11 means back, 10 front.
     */
    private String captureCoverPhoto(final boolean isBack) {

        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return null;
        }

        final String uniqueId = UUID.randomUUID().toString();
        final Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        final File photo = new File(AppSettings.getInstance().getCameraPath() + File.separator, uniqueId + ".jpg");
        final Uri photoUri = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymoviesforandroidfree.fileprovider", photo);
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        if (isBack) {
            startActivityForResult(pictureIntent, 11);
            backCoverName = uniqueId;
        }
        else {
            startActivityForResult(pictureIntent, 10);
            frontCoverName = uniqueId;
        }

        return photo.getPath();
    }

    @SuppressLint("InflateParams")
    private void initTypeDropDown() {

        // The first group name is left out of the type choices, and populateFromArguments uses the
        // new first entry as the default type.
        typeList = MovieDatabase.getInstance().loadGroupNames(getActivity());
        typeList.remove(0);

        typeDropDown = new DropDownMenu(getActivity());

        final LinearLayout dropDownMenu = (LinearLayout)typeDropDown.inflateContent(R.layout.drop_down_menu_create_title_common, null);
        final ListView mListView = (ListView)dropDownMenu.findViewById(R.id.items_list);
        mListView.setAdapter(new TypeAdapter());
        typeDropDown.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        typeDropDown.setPopupWidth((int)getResources().getDimension(R.dimen.drop_down_menu_item_width));
    }

    @SuppressLint("InflateParams")
    private void initAspectRatioDropDown() {

        // The array is copied into an ArrayList that the aspect-ratio adapter reads by position.
        final String[] aspectRatioArray = getResources().getStringArray(R.array.aspect_ratio_array);
        aspectRatioList = new ArrayList<String>(Arrays.asList(aspectRatioArray));

        aspectRatioDropDown = new DropDownMenu(getActivity());

        final LinearLayout dropDownMenu = (LinearLayout)aspectRatioDropDown.inflateContent(R.layout.drop_down_menu_create_title_common, null);
        final ListView mListView = (ListView)dropDownMenu.findViewById(R.id.items_list);
        mListView.setAdapter(new AspectRatioAdapter());
        aspectRatioDropDown.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        aspectRatioDropDown.setPopupWidth((int)getResources().getDimension(R.dimen.drop_down_menu_item_width));
    }

    @SuppressLint("InflateParams")
    private void initVideoStandardDropDown() {

        // The array is copied into an ArrayList that the video-standard adapter reads by position.
        final String[] videoStandartArray = getResources().getStringArray(R.array.video_standart_array);
        videoStandardList = new ArrayList<String>(Arrays.asList(videoStandartArray));

        videoStandardDropDown = new DropDownMenu(getActivity());

        final LinearLayout dropDownMenu = (LinearLayout)videoStandardDropDown.inflateContent(R.layout.drop_down_menu_create_title_common, null);
        final ListView mListView = (ListView)dropDownMenu.findViewById(R.id.items_list);
        mListView.setAdapter(new VideoStandardAdapter());
        videoStandardDropDown.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        videoStandardDropDown.setPopupWidth((int)getResources().getDimension(R.dimen.drop_down_menu_item_width));
    }

    @SuppressLint("InflateParams")
    private void initParentalRatingDropDown() {

        // Starts with an empty country prefix; onClick rebuilds the list for the chosen country
        // each time the menu opens.
        parentalRatingList = buildParentalRatingList("");

        parentalRatingDropDown = new DropDownMenu(getActivity());

        final LinearLayout dropDownMenu = (LinearLayout)parentalRatingDropDown.inflateContent(R.layout.drop_down_menu_create_title_common, null);
        final ListView mListView = (ListView)dropDownMenu.findViewById(R.id.items_list);
        mListView.setAdapter(new ParentalRatingAdapter());
        parentalRatingDropDown.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        parentalRatingDropDown.setPopupWidth((int)getResources().getDimension(R.dimen.drop_down_menu_item_width));
    }

    @Override
    public void onResume() {

        if (getActivity() != null) {
            // The text-editing screen hands its result back through pending arguments, so they are
            // taken here before super.onResume and shown in the form.
            Bundle result = ((MainBaseActivity)getActivity()).consumePendingArguments();

            if (result != null) {
                restoreDialogResult(result);
            }
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The path stored when the camera was started is loaded only when a photo was taken.
            // Otherwise that path holds no file, so the cover is cleared.
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    setFrontCover(frontCoverPath);
                }
                else {
                    clearFrontCover();
                }
                break;
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    setBackCover(backCoverPath);
                }
                else {
                    clearBackCover();
                }
                break;
            case 12:
            case 13:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked image's file path is read from the MediaStore DATA column of the
                    // first row. Code 12 fills the front cover and 13 the back. A cancelled pick
                    // changes nothing.
                    final Uri selectedImage = data.getData();
                    final String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    final Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    final String filePath = cursor.getString(columnIndex);
                    cursor.close();

                    if (requestCode == 12) {
                        setFrontCover(filePath);
                    }
                    else {
                        setBackCover(filePath);
                    }
                }
                break;
        }
    }

    /**
     * The white theme uses the lightWhite icon and any other theme the light icon. The tag keeps
     * the group label, which pickGroup, startUpload and onSaveInstanceState read back.
     */
    private void setGroup(final MovieGroup group) {

        int groupIcon;

        switch (AppSettings.getInstance().getTheme()) {
            case WHITE:
                groupIcon = group.lightWhiteIconResId;
                break;
            default:
                groupIcon = group.lightIconResId;
                break;
        }

        groupImage.setVisibility(View.VISIBLE);
        groupImage.setImageResource(groupIcon);
        groupText.setText(getString(group.titleResId));
        groupText.setTag(group.label);
        groupText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_title;
    }

    /**
     * Null until saveTitleData has run; afterwards it carries title_was_edited.
     */
    @Override
    public Bundle createArguments() {
        return savedState;
    }

    @Override
    public ScreenType getSettingType() {
        return ScreenType.EDIT_TITLE;
    }

    @Override
    public DrawerItem getDrawerItemType() {
        return DrawerItem.COLLECTION_ITEM;
    }

    private void pickGroup() {

        // A tag that names no group opens the dialog on OWNED_FOR_KEEPS; cancelling leaves the
        // form unchanged.
        MovieGroup initialGroup = MovieGroup.fromLabel((String)groupText.getTag());

        if (initialGroup == MovieGroup.UNDEFINED) {
            initialGroup = MovieGroup.OWNED_FOR_KEEPS;
        }

        DialogHelper.showGroupDialog(getActivity(), initialGroup, false, false, new GroupListener() {

            @Override
            public void onGroupSelected(final MovieGroup group) {
                setGroup(group);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void pickCountry() {

        // A tag that names no country opens the dropdown on the app's default country.
        Country initialCountry = Country.fromName((String)countryText.getTag());

        if (initialCountry == Country.UNDEFINED) {
            initialCountry = AppSettings.defaultCountry;
        }

        DialogHelper.showCountryDropDown(getActivity(), initialCountry, false, new CountryListener() {

            @Override
            public void onCountrySelected(final Country country) {
                setCountryValue(country);
            }
        });
    }

    private void setCountryValue(final Country country) {

        countryFlag.setVisibility(View.VISIBLE);
        countryFlag.setImageResource(country.flagResId);
        countryText.setText(getString(country.nameResId));
        // The country name kept in the tag is the prefix of the parental rating resource names.
        countryText.setTag(country.name);
        countryText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

        // Ratings differ by country, so a country change resets the rating to the placeholder with
        // an empty tag. restoreFromBundle therefore sets the country before the rating.
        parentalRatingText.setText(getString(R.string.not_required));
        parentalRatingText.setTag("");
        parentalRatingText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_3Color));
    }

    /**
     * The tag mirrors the shown value; the adapters compare it to mark the current choice, and
     * onSaveInstanceState saves it.
     */
    private void setType(final String value) {

        typeText.setText(value);
        typeText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        typeText.setTag(value);
    }

    private void setAspectRatio(final String value) {

        aspectRatioText.setText(value);
        aspectRatioText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        aspectRatioText.setTag(value);
    }

    private void setVideoStandard(final String value) {

        videoStandardText.setText(value);
        videoStandardText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        videoStandardText.setTag(value);
    }

    private void setParentalRating(final String value) {

        parentalRatingText.setText(value);
        parentalRatingText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        parentalRatingText.setTag(value);
    }

    /**
     * An empty value shows the placeholder in the dim colour. saveTitle and onClick turn the
     * placeholder back into an empty string.
     */
    private void setDescription(final String value) {

        descriptionText.setText(TextUtils.isEmpty(value) ? getString(R.string.not_required) : value);
        descriptionText.setTextColor(TextUtils.isEmpty(value) ? ThemeAttributes.getThemeColor(getActivity(), R.attr.text_3Color)
                : ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
    }

    private void setExtraFeatures(final String value) {

        extraFeaturesText.setText(TextUtils.isEmpty(value) ? getString(R.string.not_required) : value);
        extraFeaturesText.setTextColor(TextUtils.isEmpty(value) ? ThemeAttributes.getThemeColor(getActivity(), R.attr.text_3Color)
                : ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
    }

    /**
     * monthOfYear comes from the date picker and starts at 0, which matches Calendar.set and the
     * releaseMonth field that saveTitle uses.
     */
    private void setReleaseDate(final int year, final int monthOfYear, final int dayOfMonth) {

        calendar.set(year, monthOfYear, dayOfMonth);

        releaseYear = year;
        releaseMonth = monthOfYear;
        releaseDay = dayOfMonth;

        releaseDateText.setText(dateFormat.format(calendar.getTime()));
        releaseDateText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @SuppressWarnings("synthetic-access")
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            setReleaseDate(year, monthOfYear, dayOfMonth);
        }
    };

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        // Tags that were never set are saved as null, and restoreFromBundle skips empty values.
        // The description and extra features are saved as shown, so the placeholder text can come
        // back as the value, and saveTitle still treats it as empty.
        outState.putString("group_inner_name", (String)groupText.getTag());
        outState.putString("country_inner_name", (String)countryText.getTag());
        outState.putString("disc_type", (String)typeText.getTag());
        outState.putString("cover_back_path", backCoverPath);
        outState.putString("cover_front_path", frontCoverPath);
        outState.putString("cover_back_name", backCoverName);
        outState.putString("cover_front_name", frontCoverName);
        // The date fields hold a value from onCreate onward, so these keys are written on each
        // save.
        outState.putInt("release_date_year", releaseYear);
        outState.putInt("release_date_month", releaseMonth);
        outState.putInt("release_date_day", releaseDay);
        outState.putString("aspect_ratio", (String)aspectRatioText.getTag());
        outState.putString("video_std", (String)videoStandardText.getTag());
        outState.putString("parental_rating", (String)parentalRatingText.getTag());
        outState.putString("description", descriptionText.getText().toString());
        outState.putString("extra_features", extraFeaturesText.getText().toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after populateFromArguments, so each saved value replaces the argument value. A null
     * bundle, as on first creation, leaves the form as the arguments set it. The -1 defaults only
     * matter for a bundle without the date keys.
     */
    private void restoreFromBundle(final Bundle state) {

        if (state == null) {
            return;
        }

        final String groupInnerName = state.getString("group_inner_name");
        final String countryInnerName = state.getString("country_inner_name");
        final String discType = state.getString("disc_type");
        final String coverBackPath = state.getString("cover_back_path");
        final String coverFrontPath = state.getString("cover_front_path");
        final int mReleaseDateYear = state.getInt("release_date_year", -1);
        final int mReleaseDateMonth = state.getInt("release_date_month", -1);
        final int mReleaseDateDay = state.getInt("release_date_day", -1);
        final String aspectRatio = state.getString("aspect_ratio");
        final String videoStd = state.getString("video_std");
        final String parentalRating = state.getString("parental_rating");
        final String description = state.getString("description");
        final String extraFeatures = state.getString("extra_features");

        if (!TextUtils.isEmpty(groupInnerName)) {
            setGroup(MovieGroup.fromLabel(groupInnerName));
        }

        if (!TextUtils.isEmpty(countryInnerName)) {
            setCountryValue(Country.fromName(countryInnerName));
        }

        if (!TextUtils.isEmpty(discType)) {
            setType(discType);
        }

        if (!TextUtils.isEmpty(coverBackPath)) {
            setBackCover(coverBackPath);
        }

        if (!TextUtils.isEmpty(coverFrontPath)) {
            setFrontCover(coverFrontPath);
        }

        if (mReleaseDateYear != -1 && mReleaseDateMonth != -1 && mReleaseDateDay != -1) {
            setReleaseDate(mReleaseDateYear, mReleaseDateMonth, mReleaseDateDay);
        }

        if (!TextUtils.isEmpty(aspectRatio)) {
            setAspectRatio(aspectRatio);
        }

        if (!TextUtils.isEmpty(videoStd)) {
            setVideoStandard(videoStd);
        }

        if (!TextUtils.isEmpty(parentalRating)) {
            setParentalRating(parentalRating);
        }

        if (!TextUtils.isEmpty(description)) {
            setDescription(description);
        }

        if (!TextUtils.isEmpty(extraFeatures)) {
            setExtraFeatures(extraFeatures);
        }

        // Saved cover names are kept so a cover gets the same server name after recreation; a
        // missing key gives a fresh UUID.
        backCoverName = state.getString("cover_back_name", UUID.randomUUID().toString());
        frontCoverName = state.getString("cover_front_name", UUID.randomUUID().toString());
    }

    /**
     * The screen type is rebuilt from its ordinal, and the tag sent in onClick decides whether the
     * returned text is the description or the extra features. Results from other screen types are
     * ignored.
     */
    private void restoreDialogResult(final Bundle data) {

        final ScreenType type = ScreenType.fromOrdinal(data.getInt("MyMoviesFragmentHelper_fragment_type"));
        final String tag = data.getString("MyMoviesFragmentHelper_tag");

        switch (type) {
            case MOVIE_DETAILS_EDITTEXT:

                if ("CreateTitleFragment_get_description".equals(tag)) {
                    setDescription(data.getString("output text"));
                }
                else if ("CreateTitleFragment_get_extra_features".equals(tag)) {
                    setExtraFeatures(data.getString("output text"));
                }

                break;
        }
    }

    /**
     * Stops at the first bad field and shows one error dialog for it. Empty IMDb and barcode
     * fields are allowed.
     */
    private boolean validateInput() {

        if (imdbField.length() > 0 && !isValidImdb(imdbField.getText().toString())) {
            new ErrorDialog(getActivity(), getString(R.string.wrong_imdb_promt), getString(R.string.wrong_imdb_title));
            return false;
        }

        if (barcodeField.length() > 0 && !BarcodeChecksum.isValidBarcode(barcodeField.getText().toString())) {
            new ErrorDialog(getActivity(), getString(R.string.input_barcode), getString(R.string.wrong_barcode_title));
            return false;
        }

        return true;
    }

    private boolean isValidImdb(final String value) {
        // The whole value must be "tt" and exactly seven digits: "tt1234567" passes, while
        // "tt12345678" and "TT1234567" fail.
        return value.matches("tt[0-9]{7}");
    }

    /**
     * Fits the bitmap within 1524 by 2173, width first, keeping the aspect ratio and rounding
     * down. 3000 by 4000 becomes 1524 by 2032, which already fits in height. 1000 by 3000 becomes
     * 724 by 2173 in the height step. A smaller bitmap is redrawn at its own size. The input
     * bitmap is recycled.
     */
    private Bitmap scaleBitmap(final Bitmap bitmap) {

        if (bitmap == null) {
            return null;
        }

        int dstWidth = bitmap.getWidth();
        int dstHeight = bitmap.getHeight();

        if (dstWidth > MAX_COVER_WIDTH) {
            final int srcWidth = dstWidth;
            dstWidth = MAX_COVER_WIDTH;
            dstHeight = (int)Math.floor((double)dstHeight * MAX_COVER_WIDTH / srcWidth);
        }

        if (dstHeight > MAX_COVER_HEIGHT) {
            final int srcHeight = dstHeight;
            dstHeight = MAX_COVER_HEIGHT;
            dstWidth = (int)Math.floor(dstWidth * (double)(MAX_COVER_HEIGHT / (float)srcHeight));
        }

        final Bitmap output = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, null, new Rect(0, 0, dstWidth, dstHeight), paint);
        bitmap.recycle();

        return output;
    }

    private void saveResizedBitmap(final String filePath) {

        try {
            // Loads the image within the upload limits, shrinks it further with scaleBitmap and
            // writes it back over the same file as JPEG at quality 85.
            Bitmap mCoverFrontBitmap = AppUtils.loadScaledBitmap(filePath, MAX_COVER_WIDTH, MAX_COVER_HEIGHT);
            final Bitmap newBitmap = scaleBitmap(mCoverFrontBitmap);

            if (mCoverFrontBitmap != null) {
                mCoverFrontBitmap.recycle();
            }

            if (newBitmap != null) {
                FileOutputStream outputStream = new FileOutputStream(filePath);
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                newBitmap.recycle();
                outputStream.close();
            }
        }
        catch (final Exception e) {
            // the original file is uploaded unchanged if resizing fails
        }
    }

    /**
     * Builds up to eight rating texts for slots 1 to 8, using the prefix's resource for each slot
     * and the UnitedStates resource for slots the prefix lacks. Repeated texts are dropped, so the
     * first slot with a given text keeps its place and the list can be shorter than eight.
     */
    private ArrayList<String> buildParentalRatingList(final String prefix) {

        final ArrayList<String> ratings = new ArrayList<String>(8);

        for (int i = 1; i < 9; i++) {
            int parentalRatingNameResId = getResources().getIdentifier("parent_rating_" + prefix + String.valueOf(i), "string", getActivity().getPackageName());

            if (parentalRatingNameResId == 0) {
                parentalRatingNameResId = getResources().getIdentifier("parent_rating_" + "UnitedStates" + String.valueOf(i), "string", getActivity().getPackageName());
            }

            String rating = getString(parentalRatingNameResId);

            if (!ratings.contains(rating)) {
                ratings.add(rating);
            }
        }

        return ratings;
    }

    /**
     * Lists the type choices. isEnabled returns false, so the ListView does not handle the tap;
     * each row's own click listener reads the row's tag, sets the type and closes the menu. A
     * reused row keeps its listener, and the tag set on each bind gives the current item.
     */
    private class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return typeList.size();
        }

        @Override
        public Object getItem(final int position) {
            return typeList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public boolean isEnabled(final int position) {
            return false;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            final LayoutInflater inflater;
            final TextView row;
            final View mView;

            if (convertView == null) {
                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = (TextView)inflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                row.setOnClickListener(new View.OnClickListener() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void onClick(View v) {
                        final String trailerId = (String)v.getTag();
                        setType(trailerId);
                        typeDropDown.dismiss();
                    }
                });

                mView = row;
            }
            else {
                row = (TextView)convertView;
                mView = convertView;
            }

            final String item = typeList.get(position);
            row.setText(item);
            row.setTag(item);

            // The entry equal to the current type tag is marked with the selected colour.
            if (item.equals((String)typeText.getTag())) {
                row.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            }
            else {
                row.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
            }

            return mView;
        };
    }

    /**
     * Lists aspect ratios the same way TypeAdapter lists types, with each row's own click listener
     * setting the value from its tag and closing the menu.
     */
    private class AspectRatioAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return aspectRatioList.size();
        }

        @Override
        public Object getItem(final int position) {
            return aspectRatioList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public boolean isEnabled(final int position) {
            return false;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            final LayoutInflater inflater;
            final TextView row;
            final View mView;

            if (convertView == null) {
                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = (TextView)inflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                row.setOnClickListener(new View.OnClickListener() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void onClick(View v) {
                        final String trailerId = (String)v.getTag();
                        setAspectRatio(trailerId);
                        aspectRatioDropDown.dismiss();
                    }
                });

                mView = row;
            }
            else {
                row = (TextView)convertView;
                mView = convertView;
            }

            final String item = aspectRatioList.get(position);
            row.setText(item);
            row.setTag(item);

            if (item.equals((String)aspectRatioText.getTag())) {
                row.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            }
            else {
                row.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
            }

            return mView;
        };

    }

    /**
     * Lists video standards the same way, with row click listeners writing through
     * setVideoStandard.
     */
    private class VideoStandardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return videoStandardList.size();
        }

        @Override
        public Object getItem(final int position) {
            return videoStandardList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public boolean isEnabled(final int position) {
            return false;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            final LayoutInflater inflater;
            final TextView row;
            final View mView;

            if (convertView == null) {
                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = (TextView)inflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                row.setOnClickListener(new View.OnClickListener() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void onClick(View v) {
                        final String trailerId = (String)v.getTag();
                        setVideoStandard(trailerId);
                        videoStandardDropDown.dismiss();
                    }
                });

                mView = row;
            }
            else {
                row = (TextView)convertView;
                mView = convertView;
            }

            final String item = videoStandardList.get(position);
            row.setText(item);
            row.setTag(item);

            if (item.equals((String)videoStandardText.getTag())) {
                row.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            }
            else {
                row.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
            }

            return mView;
        };

    }

    /**
     * Lists the parental ratings built for the current country. The rows' click listeners store
     * the chosen text through setParentalRating.
     */
    private class ParentalRatingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return parentalRatingList.size();
        }

        @Override
        public Object getItem(final int position) {
            return parentalRatingList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public boolean isEnabled(final int position) {
            return false;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            final LayoutInflater inflater;
            final TextView row;
            final View mView;

            if (convertView == null) {
                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = (TextView)inflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                row.setOnClickListener(new View.OnClickListener() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void onClick(View v) {
                        final String trailerId = (String)v.getTag();
                        setParentalRating(trailerId);
                        parentalRatingDropDown.dismiss();
                    }
                });

                mView = row;
            }
            else {
                row = (TextView)convertView;
                mView = convertView;
            }

            final String item = parentalRatingList.get(position);
            row.setText(item);
            row.setTag(item);

            if (item.equals((String)parentalRatingText.getTag())) {
                row.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            }
            else {
                row.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
            }

            return mView;
        };

    }

    /**
     * Finds the views, makes this fragment the click listener of each container, then builds the
     * four drop-down menus before populateFromArguments, which needs typeList and
     * parentalRatingList.
     */
    private void bindViews(final View rootView) {

        coverContainer = (RelativeLayout)rootView.findViewById(R.id.cover_container);
        coverBackContainer = (RelativeLayout)rootView.findViewById(R.id.cover_back_container);
        coverView = (ImageView)rootView.findViewById(R.id.cover);
        coverBackView = (ImageView)rootView.findViewById(R.id.cover_back);
        coverLabel = (TextView)rootView.findViewById(R.id.cover_label);
        coverBackLabel = (TextView)rootView.findViewById(R.id.cover_back_label);
        coverRemove = (LinearLayout)rootView.findViewById(R.id.cover_remove);
        coverBackRemove = (LinearLayout)rootView.findViewById(R.id.cover_back_remove);
        collectionNumberField = (EditText)rootView.findViewById(R.id.et_col_num);
        groupImage = (ImageView)rootView.findViewById(R.id.group_img);
        groupText = (TextView)rootView.findViewById(R.id.tv_group);
        groupContainer = (RelativeLayout)rootView.findViewById(R.id.group_container);
        titleField = (EditText)rootView.findViewById(R.id.et_title);
        originalTitleField = (EditText)rootView.findViewById(R.id.et_originalTitle);
        sortTitleField = (EditText)rootView.findViewById(R.id.et_sortTitle);
        barcodeField = (EditText)rootView.findViewById(R.id.et_barcode);
        countryFlag = (ImageView)rootView.findViewById(R.id.country_flag);
        countryText = (TextView)rootView.findViewById(R.id.tv_country);
        countryContainer = (RelativeLayout)rootView.findViewById(R.id.country_container);
        typeText = (TextView)rootView.findViewById(R.id.tv_type);
        typeContainer = (RelativeLayout)rootView.findViewById(R.id.type_container);
        runningTimeField = (EditText)rootView.findViewById(R.id.et_runningTime);
        productionYearField = (EditText)rootView.findViewById(R.id.et_productionYear);
        releaseDateText = (TextView)rootView.findViewById(R.id.tv_releaseDate);
        releaseDateContainer = (RelativeLayout)rootView.findViewById(R.id.releaseDate_container);
        aspectRatioText = (TextView)rootView.findViewById(R.id.tv_aspectRatio);
        aspectRatioContainer = (RelativeLayout)rootView.findViewById(R.id.aspectRatio_container);
        videoStandardText = (TextView)rootView.findViewById(R.id.tv_videoStd);
        videoStandardContainer = (RelativeLayout)rootView.findViewById(R.id.videoStd_container);
        parentalRatingText = (TextView)rootView.findViewById(R.id.tv_parentalRaiting);
        parentalRatingContainer = (RelativeLayout)rootView.findViewById(R.id.parentalRaiting_container);
        discsField = (EditText)rootView.findViewById(R.id.et_disc);
        imdbField = (EditText)rootView.findViewById(R.id.et_IMDB);
        descriptionContainer = (RelativeLayout)rootView.findViewById(R.id.description_container);
        descriptionText = (TextView)rootView.findViewById(R.id.tv_description);
        extraFeaturesContainer = (RelativeLayout)rootView.findViewById(R.id.extraFeatures_container);
        extraFeaturesText = (TextView)rootView.findViewById(R.id.tv_extraFeatures);

        coverContainer.setOnClickListener(this);
        coverBackContainer.setOnClickListener(this);
        groupContainer.setOnClickListener(this);
        countryContainer.setOnClickListener(this);
        typeContainer.setOnClickListener(this);
        aspectRatioContainer.setOnClickListener(this);
        videoStandardContainer.setOnClickListener(this);
        parentalRatingContainer.setOnClickListener(this);
        releaseDateContainer.setOnClickListener(this);
        descriptionContainer.setOnClickListener(this);
        extraFeaturesContainer.setOnClickListener(this);

        initTypeDropDown();
        initAspectRatioDropDown();
        initVideoStandardDropDown();
        initParentalRatingDropDown();

        populateFromArguments();
    }
}
