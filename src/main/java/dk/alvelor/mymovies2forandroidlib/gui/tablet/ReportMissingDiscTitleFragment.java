/*
 * Collects a report about a disc title and sends it to the server. The user enters title, barcode,
 * disc type and country, adds a required front cover and an optional back cover from the camera or
 * photo library, then submits from the action bar. Submitting validates the form, copies the view
 * values into a parcelable ReportMissingDiscItemData, and asks whether to add cover scans; a yes
 * opens the two-image picker screen, whose result is read back in onResume. A background thread
 * posts each image file, then sends the form fields, and hands the outcome back through a Handler,
 * which shows a success or failure dialog. The item data and the intro-dialog flag are saved and
 * restored when the fragment is recreated.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dk.alvelor.mymovies2forandroidlib.clientserver.HttpClientFactory;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerConfig;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import app.util.AppUtils;
import app.util.BarcodeChecksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;

/**
 * One screen that keeps all state for one report in itemData. View taps go through onClick and the
 * done action goes through MenuItemClickListener.
 */
public class ReportMissingDiscTitleFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Working copy of the report. Text fields reach it only through fillItemData, while cover
     * paths, server file names and picker results are written directly when they are chosen.
     * restoreState replaces the whole object.
     */
    private ReportMissingDiscItemData itemData = null;
    private RelativeLayout            coverContainer = null;
    private RelativeLayout            coverBackContainer = null;
    private ImageView                 coverImage = null;
    private ImageView                 coverBackImage = null;
    private TextView                  coverLabel = null;
    private TextView                  coverBackLabel = null;
    private LinearLayout              coverRemove = null;
    private LinearLayout              coverBackRemove = null;
    private EditText                  titleInput = null;
    private EditText                  barcodeInput = null;
    private TextView                  countryLabel = null;
    private ImageView                 countryFlag = null;
    private TextView                  typeLabel = null;
    private RelativeLayout            typeContainer = null;
    private RelativeLayout            countryContainer = null;
    /**
     * Result of the last upload attempt. It is set on the SubmitReport thread and read by
     * onReportUploaded after the handler post.
     */
    private boolean                   submitted = false;
    /**
     * Created when the fragment object is constructed, so runnables posted to it run on the looper
     * of the constructing thread. uploadReport uses it to get back to that thread.
     */
    private Handler                   handler = new Handler();
    /**
     * Server error text from submitReport. When it is empty, the failure dialog falls back to a
     * generic prompt.
     */
    private String                    errorMessage = "";
    /**
     * Limits the intro dialog to one showing per screen. It also holds across recreation, because
     * it is stored in the saved bundle.
     */
    private boolean                   descriptionShown = false;

    /**
     * Handler for the action bar done button. Every click starts the validation chain in
     * validateAndSubmit.
     */
    private class MenuItemClickListener implements MenuItem.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            validateAndSubmit();
            return true;
        }
    }

    /**
     * Keeps the user on the form so they can retry, because the OK button only dismisses the
     * dialog.
     */
    private void showSubmitFailedDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.report_not_submitted_title)
                .setMessage(!TextUtils.isEmpty(errorMessage) ? errorMessage : getString(R.string.report_not_submitted_prompt2))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();
    }

    /**
     * The dialog can't be cancelled, so the only way out is OK, which asks the activity to
     * navigate back from this fragment.
     */
    private void showSubmitSucceededDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.report_submitted_title)
                .setMessage(getString(R.string.report_submitted_prompt))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        ((MainBaseActivity)getActivity()).handleFragmentBack(ReportMissingDiscTitleFragment.this);
                    }
                }).create();

        dialog.show();
    }

    /**
     * Stores the path and shows a thumbnail scaled to the cover slot's dimensions. Making the
     * remove indicator visible is what switches onClick for this slot from picking a cover to
     * clearing it.
     */
    private void setBackCoverImage(String backCoverImagePath)
    {
        itemData.backCoverImagePath = backCoverImagePath;

        int widthp = (int)getResources().getDimension(R.dimen.create_title_cover_width);
        int heightp = (int)getResources().getDimension(R.dimen.create_title_cover_height);

        // Recycles the bitmap currently in the view before it is replaced, so repeated picks do
        // not keep old bitmaps around.
        CoverBitmaps.recycleViewBitmap(coverBackImage);
        Bitmap bitmap = AppUtils.loadScaledBitmap(itemData.backCoverImagePath, widthp, heightp);
        coverBackImage.setImageBitmap(bitmap);

        coverBackLabel.setVisibility(View.GONE);

        coverBackRemove.setVisibility(View.VISIBLE);
    }

    /**
     * Front counterpart of setBackCoverImage, with the same effects on the front slot's path and
     * views.
     */
    private void setFrontCoverImage(String frontCoverImagePath)
    {
        itemData.frontCoverImagePath = frontCoverImagePath;

        int widthp = (int)getResources().getDimension(R.dimen.create_title_cover_width);
        int heightp = (int)getResources().getDimension(R.dimen.create_title_cover_height);

        CoverBitmaps.recycleViewBitmap(coverImage);
        Bitmap bitmap = AppUtils.loadScaledBitmap(itemData.frontCoverImagePath, widthp, heightp);
        coverImage.setImageBitmap(bitmap);

        coverLabel.setVisibility(View.GONE);

        coverRemove.setVisibility(View.VISIBLE);
    }

    /**
     * The tag holds the label that fillItemData copies, and the theme text colour is applied once
     * a real type is shown. validateAndSubmit compares the visible text against the required
     * placeholder string.
     */
    private void setTypeText(String type)
    {
        typeLabel.setText(type);
        typeLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        typeLabel.setTag(type);
    }

    /**
     * The checks run in order and stop at the first failure with a message dialog. Title and
     * barcode must be present, the barcode checksum must be valid, a type and a country must be
     * chosen (label not empty and not the required placeholder), and a front cover path must be
     * set. The back cover is optional. Only after every check passes are the keyboards hidden, the
     * view values copied into itemData and the scanned-covers question asked.
     */
    private void validateAndSubmit()
    {
        if (titleInput.getText().length() == 0 || barcodeInput.getText().length() == 0)
        {
            DialogHelper.showMessageDialog(getActivity(), R.string.fill_all_fields, R.string.ok);
            return;
        }

        if (!BarcodeChecksum.isValidBarcode(barcodeInput.getText().toString()))
        {
            DialogHelper.showMessageDialog(getActivity(), R.string.input_barcode, R.string.ok);
            return;
        }

        if (TextUtils.isEmpty(typeLabel.getText()) || TextUtils.equals(typeLabel.getText(), getActivity().getString(R.string.required)))
        {
            DialogHelper.showMessageDialog(getActivity(), R.string.input_type, R.string.ok);
            return;
        }

        if (TextUtils.isEmpty(countryLabel.getText()) || TextUtils.equals(countryLabel.getText(), getActivity().getString(R.string.required)))
        {
            DialogHelper.showMessageDialog(getActivity(), R.string.input_country, R.string.ok);
            return;
        }

        if (TextUtils.isEmpty(itemData.frontCoverImagePath))
        {
            DialogHelper.showMessageDialog(getActivity(), R.string.missing_title_require_photos, R.string.ok);
            return;
        }

        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        im.hideSoftInputFromWindow(barcodeInput.getWindowToken(), 0);

        // Must run before askUseScannedCovers, because both the picker path and the direct upload
        // read title, barcode, type and country from itemData rather than from the views.
        fillItemData(itemData);

        askUseScannedCovers();
    }

    /**
     * Called on every resume. It only acts when the activity holds pending arguments for the
     * two-image picker screen opened from askUseScannedCovers.
     */
    private void handlePickedImages()
    {
        if (getActivity() == null)
            return;

        MainBaseActivity activity = (MainBaseActivity)getActivity();

        // Leaves without consuming the arguments when matchesPendingArguments returns false for the
        // picker screen.
        if (!activity.matchesPendingArguments(Screens.ScreenType.PICK_TWO_IMAGES))
            return;

        // Arguments that hold both FIRST_IMAGE_PATH and SECOND_IMAGE_PATH start the upload with
        // scans. Any other picker result restarts validation, which asks the scanned-covers
        // question again.
        Bundle arguments = activity.consumePendingArguments();

        if (arguments.containsKey("FIRST_IMAGE_PATH")
            && arguments.containsKey("SECOND_IMAGE_PATH"))
        {
            // submitReport sends the names as frontcoverimagefile and backcoverimagefile, while
            // uploadReport uploads the files at these paths.
            itemData.firstImagePath = arguments.getString("FIRST_IMAGE_PATH");
            itemData.firstImageName = arguments.getString("FIRST_IMAGE_NAME");
            itemData.secondImagePath = arguments.getString("SECOND_IMAGE_PATH");
            itemData.secondImageName = arguments.getString("SECOND_IMAGE_NAME");

            // itemData already holds the form values, filled by validateAndSubmit before the
            // picker opened, or restored from the bundle that onSaveInstanceState filled.
            uploadReport();
        }
        else
        {
            validateAndSubmit();
        }
    }

    /**
     * Also empties the back cover's server file name, so submitReport sends an empty
     * backcoverfile. The placeholder label returns and the remove indicator hides.
     */
    private void clearBackCover()
    {
        itemData.backCoverImagePath = "";
        itemData.backCoverFile = "";

        CoverBitmaps.recycleViewBitmap(coverBackImage);

        coverBackLabel.setVisibility(View.VISIBLE);

        coverBackRemove.setVisibility(View.GONE);
    }

    /**
     * Empties only the path, which is enough for validateAndSubmit to demand a front cover again.
     */
    private void clearFrontCover()
    {
        itemData.frontCoverImagePath = "";

        CoverBitmaps.recycleViewBitmap(coverImage);

        coverLabel.setVisibility(View.VISIBLE);

        coverRemove.setVisibility(View.GONE);
    }

    /**
     * Runs on the SubmitReport thread after the image uploads. Sends the form fields, the server
     * names of the covers and scans, and the client product and version through ResponseParser.
     * The file names are the same ones uploadFile put into the upload URLs.
     */
    private boolean submitReport()
    {
        ResponseParser response = new ResponseParser();

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("title", itemData.title);
        values.put("barcode", itemData.barcode);
        values.put("type", itemData.type);
        values.put("country", itemData.country);
        values.put("frontcoverfile", itemData.frontCoverFile);
        values.put("backcoverfile", itemData.backCoverFile);
        values.put("frontcoverimagefile", itemData.firstImageName);
        values.put("backcoverimagefile", itemData.secondImageName);
        values.put("client", MyMoviesApp.productVersion);
        values.put("client_version", MyMoviesApp.versionName);

        StringBuffer error_message = new StringBuffer();
        values = response.requestMap(ResponseParser.Command.CommandReportMissingDiscTitle, values, error_message);

        // Any error text, a missing response map, or a status other than ok counts as failure. The
        // error text, possibly empty, is kept for the failure dialog.
        if (error_message.length() != 0 || values == null || !values.get("status").equals("ok"))
        {
            errorMessage = error_message.toString();
            return false;
        }

        return true;
    }

    /**
     * Intro shown from onResume, with the report_text resource rendered as HTML. The flag is set
     * as soon as the dialog is shown, not when it is dismissed.
     */
    private void showDescriptionDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.missing_disc_title)
                .setMessage(Html.fromHtml(getString(R.string.report_text)))
                .setCancelable(false)
                .setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();

        descriptionShown = true;
    }

    /**
     * Yes opens the PICK_TWO_IMAGES screen for front and back scans, with the camera disallowed
     * and both images required; its result comes back through handlePickedImages on the next
     * resume. No uploads at once without scans. Cancelling the dialog does neither and leaves the
     * form as it is.
     */
    private void askUseScannedCovers()
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_message_reoprt_missing_disc_item_ask_scanned_covers)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();

                        Bundle arguments = new Bundle();
                        arguments.putInt("TITLE_STRING_RES_ID", R.string.get_cover_scans);
                        arguments.putBoolean("ALLOW_TAKE_PHOTO_TO_GET_IMAGES", false);
                        arguments.putBoolean("BOTH_IMAGES_ARE_MANDATORY", true);
                        arguments.putInt("FIRST_IMAGE_LABEL_STRING_RES_ID", R.string.front_cover_scan);
                        arguments.putInt("SECOND_IMAGE_LABEL_STRING_RES_ID", R.string.back_cover_scan);

                        ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.PICK_TWO_IMAGES, arguments);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();

                        uploadReport();
                    }
                }).create();

        dialog.show();
    }

    /**
     * Shows the wait dialog and uploads on a thread named SubmitReport. Each step needs the
     * previous one: the front cover first, then the back cover only when its path is set, then
     * both scans only when both paths are set, then the form itself. Scan upload results are
     * ignored, but a failed cover upload skips submitReport and leaves submitted false.
     */
    private void uploadReport()
    {
        ((MainBaseActivity)getActivity()).showWaitDialog();

        (new Thread(null, new Runnable()
        {
            @Override
            public void run()
            {
                // Reset so that a failure at any step is reported as not submitted, even after an
                // earlier success.
                submitted = false;

                // Covers are scaled down before upload (scale true), while scans are re-encoded at
                // full size (saveToCache true).
                if (uploadFile(itemData.frontCoverFile, itemData.frontCoverImagePath, true, false))
                {
                    if (TextUtils.isEmpty(itemData.backCoverImagePath) || uploadFile(itemData.backCoverFile, itemData.backCoverImagePath, true, false))
                    {
                        if (!TextUtils.isEmpty(itemData.firstImagePath) && !TextUtils.isEmpty(itemData.secondImagePath))
                        {
                            uploadFile(itemData.firstImageName, itemData.firstImagePath, false, true);
                            uploadFile(itemData.secondImageName, itemData.secondImagePath, false, true);
                        }

                        submitted = submitReport();
                    }
                }

                // The result is delivered on the handler's thread, because onReportUploaded
                // touches views and dialogs.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onReportUploaded();
                        }
                    });
                }
            }
        },"SubmitReport")).start();
    }

    /**
     * Does nothing when the fragment is no longer attached. Otherwise it hides the wait dialog and
     * shows the success or failure dialog, chosen by submitted.
     */
    private void onReportUploaded()
    {
        if (getActivity() == null)
            return;

        MainBaseActivity activity = (MainBaseActivity)getActivity();
        activity.hideProgressDialog();

        if (submitted)
            showSubmitSucceededDialog();
        else
            showSubmitFailedDialog();
    }

    @Override
    public int getTitleResId()
    {
        return R.string.missing_disc_title;
    }

    @Override
    public Screens.ScreenType getSettingType()
    {
        return Screens.ScreenType.REPORT_MISSING_DISC_TITLE;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType()
    {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    /**
     * Camera results (10, 11) use the path stored before the camera started; a cancelled capture
     * clears that cover instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Uri imageUri = null;
        String imagePath = "";

        switch(requestCode)
        {
            // Front cover photo taken with the camera
            case 10:
                // itemData is parcelled in onSaveInstanceState, so the stored camera path is still
                // set here even if the fragment was recreated while the camera app ran.
                if (resultCode == Activity.RESULT_OK)
                    setFrontCoverImage(itemData.frontCoverImagePath);
                else
                    clearFrontCover();
                break;

            // Back cover photo taken with the camera
            case 11:
                if (resultCode == Activity.RESULT_OK)
                    setBackCoverImage(itemData.backCoverImagePath);
                else
                    clearBackCover();
                break;

            // Cover picked from the photo library (12 front, 13 back)
            case 12:
            case 13:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column, because the cover setters and uploads work with file paths.
                    imageUri = data.getData();
                    String[] projection = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getActivity().getContentResolver().query(imageUri, projection, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    imagePath = cursor.getString(columnIndex);
                    cursor.close();

                    // pickImage uses request code 12 for the front cover and 13 for the back.
                    if (requestCode == 12)
                        setFrontCoverImage(imagePath);
                    else
                        setBackCoverImage(imagePath);
                }
                break;
        }
    }

    /**
     * Cover slots toggle: with the remove indicator hidden, a tap asks for a source; with it
     * shown, a tap clears the cover.
     */
    @Override
    public void onClick(View v)
    {
        if (v == coverContainer)
        {
            if (coverRemove.getVisibility() == View.GONE)
                showCoverSourceDialog(false);
            else
                clearFrontCover();
        }
        else if (v == coverBackContainer)
        {
            if (coverBackRemove.getVisibility() == View.GONE)
                showCoverSourceDialog(true);
            else
                clearBackCover();
        }
        else if (v == typeContainer)
        {
            // Preselects the stored type. The chosen label goes into itemData and into the label's
            // tag.
            DialogHelper.showTextDropDown(v.getContext(), MovieDatabase.DiscType.fromLabel(itemData.type), new DialogHelper.DropDownTextListener()
            {
                @Override
                public void onDropDownTextSelected(MovieDatabase.DiscType discType)
                {
                    itemData.type = discType.getLabel();
                    setTypeText(itemData.type);
                }
            });
        }
        else if (v == countryContainer)
        {
            // The country is stored by its internal name, which fromName resolves back for
            // preselection, while the view shows the localized name.
            MovieDatabase.Country defaultCountry = MovieDatabase.Country.fromName(itemData.country);
            DialogHelper.showCountryDropDown(v.getContext(), defaultCountry, false, new DialogHelper.CountryListener()
            {
                @Override
                public void onCountrySelected(MovieDatabase.Country country)
                {
                    itemData.country = country.name;
                    showCountry(country);
                }
            });
        }
    }

    /**
     * itemData starts empty here, and onCreateView may replace it from the saved bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        itemData = new ReportMissingDiscItemData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.missing_title, container, false);

        bindViews(view);

        // Must follow bindViews, because restoring pushes saved values into the bound views.
        restoreState(savedInstanceState);

        return view;
    }

    /**
     * Rebuilds the menu with only the done action, always shown in the action bar. Its listener
     * starts validateAndSubmit.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (getActivity() == null)
            return;

        menu.clear();

        MenuItem item = menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.report_missing_title));
        item.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable));
        item.setOnMenuItemClickListener(new MenuItemClickListener());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    /**
     * The request codes come from showCoverSourceDialog. A grant resumes the action the dialog
     * started, a denial shows an error dialog, and unknown codes go to the superclass. The camera
     * path returned by takePhoto is stored here before the result reaches onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Camera for the back cover
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    itemData.backCoverImagePath = takePhoto(true);
                else
                    new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));

                break;

            // Camera for the front cover
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    itemData.frontCoverImagePath = takePhoto(false);
                else
                    new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));

                break;

            // Storage for the back cover
            case 3:
                // Only the first grant result is checked, which is READ_EXTERNAL_STORAGE; the
                // result for the write permission is not looked at.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    pickImage(true);
                else
                    new ErrorDialog(getActivity(), getString(R.string.dialog_storage_permission_denied));
                break;

            // Storage for the front cover
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    pickImage(false);
                else
                    new ErrorDialog(getActivity(), getString(R.string.dialog_storage_permission_denied));

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Picker results are handled before the intro dialog is considered.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        handlePickedImages();

        if (!descriptionShown)
            showDescriptionDialog();
    }

    /**
     * Copies the current inputs and selections into itemData first, so the typed title and barcode
     * survive recreation along with the cover paths and picker results.
     */
    @Override
    public void onSaveInstanceState(Bundle oldInstanceState)
    {
        fillItemData(itemData);

        oldInstanceState.putParcelable("mReportMissingDiscItemData", itemData);
        oldInstanceState.putBoolean("mDescriptionDialogWasShown", descriptionShown);

        super.onSaveInstanceState(oldInstanceState);
    }

    /**
     * Assigns a fresh random server name for the chosen side before the picker opens. Request code
     * 13 means back and 12 means front, handled in onActivityResult.
     */
    private void pickImage(boolean backSide)
    {
        if (backSide)
            itemData.backCoverFile = UUID.randomUUID().toString();
        else
            itemData.frontCoverFile = UUID.randomUUID().toString();

        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, backSide ? 13 : 12);
    }

    /**
     * Returns null and launches nothing when the device reports no camera. Otherwise the camera
     * app writes to a new .jpg under the camera path, shared through the FileProvider, and the
     * same random name without the extension becomes the cover's server file name. The flag picks
     * the back cover (request 11) or the front (10). The caller stores the returned path, which
     * onActivityResult reads later.
     */
    private String takePhoto(boolean takePictureExtra)
    {
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return null;

        String fileName = UUID.randomUUID().toString();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = new File(AppSettings.getInstance().getCameraPath() + File.separator, fileName + ".jpg");
        takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymoviesforandroidfree.fileprovider", photoFile));

        if (takePictureExtra)
        {
            startActivityForResult(takePictureIntent, 11);
            itemData.backCoverFile = fileName;
        }
        else
        {
            startActivityForResult(takePictureIntent, 10);
            itemData.frontCoverFile = fileName;
        }

        return photoFile.getPath();
    }

    /**
     * Writes a JPEG copy for upload that is at most 750 pixels on each side and returns its path,
     * or returns empty when loading, scaling or writing fails.
     */
    private String scaleImage(String path)
    {
        String fileName = "";

        // The new size we want to scale to
        final int REQUIRED_SIZE = 750;

        Bitmap bitmap = null;

        try
        {
            bitmap = AppUtils.loadScaledBitmap(path, REQUIRED_SIZE, REQUIRED_SIZE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }

        if (bitmap == null)
            return "";

        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();

        // For example, 1500x1000 gives a height of 1000*750/1500 = 500, so 750x500, and 1000x2000
        // gives a width of 1000*0.375 = 375, so 375x750. A square such as 1000x1000 takes the else
        // branch and becomes 750x750.
        if (newWidth > REQUIRED_SIZE || newHeight > REQUIRED_SIZE)
        {
            double ratio = 0;

            // Fit the longer side to REQUIRED_SIZE and keep the aspect ratio
            try
            {
                if (bitmap.getWidth() > bitmap.getHeight())
                {
                    ratio = (double)bitmap.getHeight() * (float)REQUIRED_SIZE / (float)bitmap.getWidth();
                    newHeight = (int)Math.floor(ratio);
                    newWidth = REQUIRED_SIZE;
                }
                else
                {
                    ratio = (double)bitmap.getWidth() * ((float)REQUIRED_SIZE / (float)bitmap.getHeight());
                    newWidth = (int)Math.floor(ratio);
                    newHeight = REQUIRED_SIZE;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "";
            }
        }

        try
        {
            // Draws the source into a new bitmap of the computed size with bitmap filtering, then
            // recycles the source.
            Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(scaledBitmap);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            canvas.drawBitmap(bitmap, null, new Rect(0, 0, newWidth, newHeight), paint);

            bitmap.recycle();

            // Save the scaled bitmap to the Temp folder as a JPEG file.
            if (scaledBitmap != null)
            {
                File file = new File(path);

                // The file is named after the source file plus .jpg, so photo.jpg becomes
                // photo.jpg.jpg in the temp folder. A later scale of the same source overwrites
                // it.
                fileName = AppSettings.getInstance().getTempPath() + File.separator + file.getName() + ".jpg";

                FileOutputStream out = new FileOutputStream(fileName);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

                scaledBitmap.recycle();

                out.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }

        return fileName;
    }

    /**
     * Camera is the positive button and photo library the negative. Each option checks its
     * permission first: when it is missing on API 23 or above, the permission is requested with a
     * code that onRequestPermissionsResult maps back to this side and source; when it is granted,
     * the action proceeds at once. For the camera, the path from takePhoto is stored as the cover
     * path before the photo exists, so onActivityResult can load it.
     */
    private void showCoverSourceDialog(final boolean backside)
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.get_cover_from)
                .setMessage(R.string.get_cover_from_prompt)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();

                        if (backside)
                        {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            {
                                if (Build.VERSION.SDK_INT >= 23)
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                            }
                            else
                            {
                                itemData.backCoverImagePath = takePhoto(backside);
                            }
                        }
                        else
                        {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            {
                                if (Build.VERSION.SDK_INT >= 23)
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                            }
                            else
                            {
                                itemData.frontCoverImagePath = takePhoto(backside);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.photo_library), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();

                        if (backside)
                        {
                            // Library access checks READ_EXTERNAL_STORAGE but requests the write
                            // permission along with it.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                if (Build.VERSION.SDK_INT >= 23)
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                            }
                            else
                            {
                                pickImage(backside);
                            }
                        }
                        else
                        {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                if (Build.VERSION.SDK_INT >= 23)
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                            }
                            else
                            {
                                pickImage(backside);
                            }
                        }
                    }
                }).create();

        dialog.show();
    }

    /**
     * Looks up the views and registers this fragment as the click listener for the four tappable
     * containers. It also pre-fills the barcode and country from the fragment arguments.
     */
    private void bindViews(View view)
    {
        coverContainer = (RelativeLayout)view.findViewById(R.id.cover_container);
        coverBackContainer = (RelativeLayout)view.findViewById(R.id.cover_back_container);
        coverImage = (ImageView)view.findViewById(R.id.cover);
        coverBackImage = (ImageView)view.findViewById(R.id.cover_back);
        coverLabel = (TextView)view.findViewById(R.id.cover_label);
        coverBackLabel = (TextView)view.findViewById(R.id.cover_back_label);
        coverRemove = (LinearLayout)view.findViewById(R.id.cover_remove);
        coverBackRemove = (LinearLayout)view.findViewById(R.id.cover_back_remove);
        titleInput = (EditText)view.findViewById(R.id.title);
        barcodeInput = (EditText)view.findViewById(R.id.barcode);
        countryLabel = (TextView)view.findViewById(R.id.country);
        countryFlag = (ImageView)view.findViewById(R.id.country_flag);
        typeLabel = (TextView)view.findViewById(R.id.type);
        typeContainer = (RelativeLayout)view.findViewById(R.id.type_container);
        countryContainer = (RelativeLayout)view.findViewById(R.id.country_container);

        coverContainer.setOnClickListener(this);
        coverBackContainer.setOnClickListener(this);
        typeContainer.setOnClickListener(this);
        countryContainer.setOnClickListener(this);

        if (getArguments() != null)
        {
            if (getArguments().containsKey("BARCODE"))
                barcodeInput.setText(getArguments().getString("BARCODE"));

            // showCountry only sets the view and its tag; fillItemData copies that tag into
            // itemData.country later.
            if (getArguments().containsKey("COUNTRY_INNER_NAME"))
                showCountry(MovieDatabase.Country.fromName(getArguments().getString("COUNTRY_INNER_NAME")));
        }
    }

    /**
     * Decodes the image at full size and re-encodes it as JPEG quality 85 into the temp folder,
     * named after the source file plus .jpg. Returns empty when the file can't be decoded or
     * written.
     */
    private String saveImageToCache(String path)
    {
        String fileName = "";
        Bitmap bitmap = null;

        try
        {
            bitmap = BitmapFactory.decodeStream(new FileInputStream(path), null, null);
            if (bitmap != null)
            {
                File file = new File(path);
                String cachedPath = AppSettings.getInstance().getTempPath() + File.separator + file.getName() + ".jpg";
                FileOutputStream out = new FileOutputStream(cachedPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                bitmap.recycle();

                out.close();
                fileName = cachedPath;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * Posts one local file to the upload URL built from the URL-encoded server name, and counts
     * success only on HTTP 200. With scale set, it sends the 750 pixel JPEG from scaleImage; with
     * saveToCache set, the full-size re-encoded copy, which wins if both are set because it is
     * assigned last. With neither, the file at path is sent unchanged. Any exception counts as
     * failure.
     */
    private boolean uploadFile(String fileName, String path, boolean scale, boolean saveToCache)
    {
        String fileToUpload = path;

        // Nothing is uploaded when no target file name is set.
        if (fileName != null)
        {
            HttpClient client = new HttpClientFactory().createHttpClient();

            HttpPost post = new HttpPost(ServerConfig.getUploadUrl(Uri.encode(fileName)));

            try
            {
                if (scale)
                {
                    fileToUpload = scaleImage(path);
                }

                if (saveToCache)
                {
                    fileToUpload = saveImageToCache(path);
                }

                FileEntity reqEntity = new FileEntity(new File(fileToUpload), "binary/octet-stream");

                post.setEntity(reqEntity);

                HttpResponse response = client.execute(post);

                int status = response.getStatusLine().getStatusCode();

                if (status != 200)
                    return false;
            }
            catch (Exception e)
            {
                e.printStackTrace();

                return false;
            }
        }

        return true;
    }

    /**
     * Shows the flag and the localized name. The tag keeps the internal name that fillItemData
     * copies into itemData.country.
     */
    private void showCountry(MovieDatabase.Country country)
    {
        countryFlag.setVisibility(View.VISIBLE);
        countryFlag.setImageResource(country.flagResId);
        countryLabel.setText(getString(country.nameResId));
        countryLabel.setTag(country.name);
        countryLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
    }

    /**
     * A null bundle means a fresh screen, so the empty itemData from onCreate stays. Otherwise the
     * parcelled item replaces it and each saved selection and cover is pushed back into the views,
     * with cover bitmaps reloaded from their paths.
     */
    private void restoreState(Bundle savedBundle)
    {
        if (savedBundle == null)
            return;

        itemData = savedBundle.getParcelable("mReportMissingDiscItemData");

        if (!TextUtils.isEmpty(itemData.country))
            showCountry(MovieDatabase.Country.fromName(itemData.country));

        if (!TextUtils.isEmpty(itemData.type))
            setTypeText(itemData.type);

        if (!TextUtils.isEmpty(itemData.backCoverImagePath))
            setBackCoverImage(itemData.backCoverImagePath);

        if (!TextUtils.isEmpty(itemData.frontCoverImagePath))
            setFrontCoverImage(itemData.frontCoverImagePath);

        descriptionShown = savedBundle.getBoolean("mDescriptionDialogWasShown");
    }

    /**
     * Title and barcode come from the inputs. Type and country come from the view tags set by
     * setTypeText and showCountry, not from the displayed text, which for the country is
     * localized.
     */
    private void fillItemData(ReportMissingDiscItemData tempItemData)
    {
        tempItemData.title = String.valueOf(titleInput.getText());
        tempItemData.barcode = String.valueOf(barcodeInput.getText());
        tempItemData.type = (String)typeLabel.getTag();
        tempItemData.country = (String)countryLabel.getTag();
    }

    /**
     * Holder for one report, parcelled into the saved state. Every field starts as an empty
     * string.
     */
    public static class ReportMissingDiscItemData implements Parcelable
    {
        public ReportMissingDiscItemData() {}

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The write order must match the Parcel constructor exactly; a new field has to be added
         * at the same position in both.
         */
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeString(title);
            out.writeString(barcode);
            out.writeString(type);
            out.writeString(country);
            out.writeString(frontCoverImagePath);
            out.writeString(backCoverImagePath);
            out.writeString(frontCoverFile);
            out.writeString(backCoverFile);
            out.writeString(firstImagePath);
            out.writeString(secondImagePath);
            out.writeString(firstImageName);
            out.writeString(secondImageName);
        }

        public static final Parcelable.Creator<ReportMissingDiscItemData> CREATOR = new Parcelable.Creator<ReportMissingDiscItemData>()
        {
            @Override
            public ReportMissingDiscItemData createFromParcel(Parcel in) { return new ReportMissingDiscItemData(in); }

            @Override
            public ReportMissingDiscItemData[] newArray(int size)
            {
                return new ReportMissingDiscItemData[size];
            }
        };

        /**
         * Reads the fields back in the same order writeToParcel wrote them.
         */
        protected ReportMissingDiscItemData(Parcel in)
        {
            title = in.readString();
            barcode = in.readString();
            type = in.readString();
            country = in.readString();
            frontCoverImagePath = in.readString();
            backCoverImagePath = in.readString();
            frontCoverFile = in.readString();
            backCoverFile = in.readString();
            firstImagePath = in.readString();
            secondImagePath = in.readString();
            firstImageName = in.readString();
            secondImageName = in.readString();
        }

        /**
         * Local file paths of the chosen cover images.
         */
        public String frontCoverImagePath = "";
        public String backCoverImagePath = "";
        /**
         * Random server names assigned when a cover source is started. They are used in the upload
         * URLs and in the submitted fields.
         */
        public String frontCoverFile = "";
        public String backCoverFile = "";
        /**
         * Scan paths and names returned by the two-image picker. Both paths must be non-empty for
         * the scans to be uploaded.
         */
        public String firstImagePath = "";
        public String secondImagePath = "";
        public String firstImageName = "";
        public String secondImageName = "";

        /**
         * Form values copied from the views by fillItemData; country holds the internal name.
         */
        public String title = "";
        public String barcode = "";
        public String type = "";
        public String country = "";
    };
}
