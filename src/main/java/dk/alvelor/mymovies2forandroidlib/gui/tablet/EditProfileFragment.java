/*
 * Provides a screen where a signed-in user edits their display name, password and avatar, or where
 * a user whose stored username starts with "tmp-" turns that temporary account into a full one.
 * Arguments read in onCreate seed the name and the remote avatar URL, bindViews wires the layout,
 * and onResume fetches the remote avatar unless a local image has been chosen. The avatar is
 * picked through a camera or gallery activity, after a permission request if needed, and the
 * chosen file path is kept in mAvatarFilePath across results and instance state. The submit action
 * in the options menu calls submitProfile, which either sends the account details and then
 * saveProfile, or validates the password fields and calls saveProfile directly. saveProfile
 * uploads the shrunk avatar and sends the detail change on a background thread, then either
 * returns to the previous screen or shows the account-created dialog.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.clientserver.HttpClientFactory;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerConfig;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingHintEditText;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;

/**
 * Runs in one of two modes, chosen each time by checking whether the stored username starts with
 * "tmp-": registering a temporary account, or editing an existing profile.
 */
public class EditProfileFragment extends BaseFragment {
	
	/**
	 * Fields of the temporary-account form, bound in bindViews and read only by the "tmp-" branch
	 * of submitProfile and by onAccountCreated.
	 */
	private FloatingHintEditText	registerUsername;
	private FloatingHintEditText	registerPassword;
	private FloatingHintEditText	registerConfirmPassword;
	private FloatingHintEditText	registerFullName;
	private FloatingHintEditText	registerEmail;
	private FloatingHintEditText	registerConfirmEmail;

    /**
     * Math.round gives 1524 and 2173 here; these bounds are passed to loadScaledBitmap and
     * scaleBitmap before an avatar is uploaded, and they do not size the on-screen preview.
     */
    private final static int MAX_AVATAR_WIDTH = (int) Math.round(1523.6220472440943);
    private final static int MAX_AVATAR_HEIGHT = (int) Math.round(2173.2283464566926);

    /**
     * The first two codes go to startActivityForResult and are matched in onActivityResult; the
     * last two go to requestPermissions and are matched in onRequestPermissionsResult, so each
     * code in a pair must stay distinct.
     */
    public final static int PICK_AVATAR_IMAGE = 1;
    public final static int PICK_AVATAR_FROM_GALLERY = 2;
    public final static int PERMISSIONS_CAMERA = 3;
    public final static int PERMISSIONS_STORAGE = 4;

    /**
     * Fields of the edit-profile form, bound in bindViews; mAvatarView also receives both the
     * fetched remote avatar and a locally chosen image.
     */
    private ImageView mAvatarView = null;
    private FloatingHintEditText mFullNameView = null;
    private FloatingHintEditText mPasswordView = null;
    private FloatingHintEditText mNewPasswordView = null;
    private FloatingHintEditText mConfirmPasswordView = null;

    /**
     * mAvatarImageUrl and mFullName come from the fragment arguments in onCreate, and mAvatarSize
     * is set from a dimension in onActivityCreated and used as the square size of the remote
     * fetch.
     */
    private String mAvatarImageUrl = "";
    private String mFullName = "";
    private int mAvatarSize = 0;
    /**
     * Local image chosen as the new avatar, where empty means none. It is set by launchCamera,
     * pickImageFromGallery and setAvatarFromPath, cleared by a cancelled pick, kept across
     * recreation through the instance state, and read by onResume and saveProfile.
     */
    private String mAvatarFilePath = "";

    /**
     * Passes when all three fields are empty, so the name or avatar can change without touching
     * the password. Otherwise the current field must equal the stored password and the new field
     * must equal the confirm field. Example: current correct, new "abc", confirm "abd" gives
     * false. With the current password correct and both new fields empty it gives true, and
     * saveProfile then receives an empty new password.
     */
    private boolean validatePassword() {

        if (TextUtils.isEmpty(mPasswordView.getText()) && TextUtils.isEmpty(mNewPasswordView.getText()) && TextUtils.isEmpty(mConfirmPasswordView.getText())) {

            return true; // If all fields are emtpy, then it's ok

        } else {
            // The stored password is read from the activity's preferences under
            // MyMoviesApp.appName, the same store that onAccountCreated writes.
            String userPassword = getActivity().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).getString("password", "");

            if (!mPasswordView.getText().toString().equals(userPassword)) {
                return false;
            }

            if (!mNewPasswordView.getText().toString().equals(mConfirmPasswordView.getText().toString())) {
                return false;
            }

            return true;
        }
    }

    /**
     * Builds the submit item's action view. The click listener sits on the whole container, so a
     * tap on the trailing Space, which only adds right-hand margin, also submits.
     */
    private LinearLayout createSubmitActionView() {
        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitProfile();
            }
        });

        TextView actionView = new TextView(getActivity());
        actionView.setGravity(Gravity.CENTER);
        actionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        actionView.setText(R.string.submit);
        actionView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        actionView.setTextSize(getResources().getDimension(R.dimen.scan_select));

        Space space = new Space(getActivity());
        space.setLayoutParams(new LinearLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), LinearLayout.LayoutParams.MATCH_PARENT));

        container.addView(actionView);
        container.addView(space);

        return container;
    }

    /**
     * Fetches the remote avatar off the main thread, sized to mAvatarSize on both sides, and gives
     * null without a request when no URL is known.
     */
    private void loadAvatarAsync() {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return !TextUtils.isEmpty(mAvatarImageUrl) ? CoverBitmaps.fetchBitmap(mAvatarImageUrl, true, mAvatarSize, mAvatarSize) : null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // The task can finish after the fragment has been detached, when there is no
                // activity and the view must not be touched.
                if (getActivity() == null) {
                    return;
                }

                if (bitmap != null) {
                    if (mAvatarView != null) {
                        // The bitmap already shown is recycled before it is replaced, so it is not
                        // kept in memory alongside the new one.
                        CoverBitmaps.recycleViewBitmap(mAvatarView);
                        mAvatarView.setImageBitmap(bitmap);
                    }
                }
            }
        }.execute();
    }

    /**
     * Fits the image within the maximum size while keeping its aspect ratio, checking width first
     * and then height. Example: 3000x2000 becomes 1524x1016 after the width step and passes the
     * height check. A 1000x4000 image passes the width check and becomes 543x2173. Smaller images
     * are redrawn at their own size into an ARGB_8888 copy.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        //Scale horizontally if bitmap is larger than max width
        if (bitmapWidth > MAX_AVATAR_WIDTH) {
            bitmapHeight = (int) Math.floor((double) bitmapHeight * (float) MAX_AVATAR_WIDTH / (float) bitmapWidth);
            bitmapWidth = MAX_AVATAR_WIDTH;
        }

        //Scale vertically if bitmap is larger than max height
        if (bitmapHeight > MAX_AVATAR_HEIGHT) {
            // The ratio here is computed in float before the multiply, while the width step
            // divides last; both round down with Math.floor.
            bitmapWidth = (int) Math.floor((double) bitmapWidth * ((float) MAX_AVATAR_HEIGHT / (float) bitmapHeight));
            bitmapHeight = MAX_AVATAR_HEIGHT;
        }

        Bitmap outputBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // A null source rectangle draws the whole input, and filtering smooths the result when it
        // is scaled down.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, bitmapWidth, bitmapHeight), paint);
        // The input bitmap is recycled, so callers must not draw it after this returns.
        bitmap.recycle();

        return outputBitmap;
    }

    /**
     * Shows a dialog that can only be closed with OK. Pressing OK stores the new username and
     * password, passes them to ServerRequest for later requests, hides the wait dialog and leaves
     * the fragment.
     */
    private void onAccountCreated() {
        showMessageDialog(getString(R.string.dialog_messages_congratulate_with_user_creation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //saving account details
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).edit();
                editor.putString("username", registerUsername.getText().toString());
                editor.putString("password", registerPassword.getText().toString());
                // commit writes synchronously, so the credentials are stored before the fragment
                // is left below.
                editor.commit();

                // Update credentials in the server request class.
                ServerRequest.setCredentials(registerUsername.getText().toString(), registerPassword.getText().toString());

                dialogInterface.dismiss();

                ((MainBaseActivity) getActivity()).hideProgressDialog();
                ((MainBaseActivity) getActivity()).handleFragmentBack(EditProfileFragment.this);
            }
        });
    }

    /**
     * Does nothing once detached. In "tmp-" mode all six register fields must be filled and both
     * the password pair and the email pair must match before the account request is sent.
     * Otherwise the edit-mode fields are checked by validatePassword before saveProfile runs.
     */
    private void submitProfile() {
        if (getActivity() == null) {
            return;
        }
        if (AppSettings.getInstance().getAppPreferences().getString("username", "").startsWith("tmp-")) {
            if (registerUsername.getText().length() > 0 &&
                    registerPassword.getText().length() > 0 &&
                    registerConfirmPassword.getText().length() > 0 &&
                    registerFullName.getText().length() > 0 &&
                    registerEmail.getText().length() > 0 &&
                    registerConfirmEmail.getText().length() > 0) {

                if (!registerPassword.getText().toString().equals(registerConfirmPassword.getText().toString())) {
                    showErrorDialog(R.string.wrong_confirm_password);
                } else if (!registerEmail.getText().toString().equals(registerConfirmEmail.getText().toString())) {
                    showErrorDialog(R.string.wrong_confirm_email);
                } else {
                    ((MainBaseActivity) getActivity()).showWaitDialog();

                    // Create params with user data
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The current temporary credentials authenticate the request, and the "new"
                    // keys carry the values that replace them.
                    params.put("username", AppSettings.getInstance().getAppPreferences().getString("username", ""));
                    params.put("password", AppSettings.getInstance().getAppPreferences().getString("password", ""));
                    params.put("newusername", registerUsername.getText().toString());
                    params.put("newpassword", registerPassword.getText().toString());
                    params.put("newname", registerFullName.getText().toString());
                    params.put("newemail", registerEmail.getText().toString());
                    params.put("client", MyMoviesApp.productVersion);
                    params.put("client_version", MyMoviesApp.versionName);
                    params.put("locale", getActivity() != null ? getString(R.string.locale) : "1033");

                    new ServerResponseHandler(new ServerResponseHandler.ResponseCallback() {
                        @Override
                        public void onResponse(ServerResponseHandler.ServerCommand command, String responseText) {
                            //when avatar is set
                            if (!TextUtils.isEmpty(mAvatarFilePath)) {
                                // The name and password come from the register fields, and the
                                // new credentials are set first since the account now uses them.
                                ServerRequest.setCredentials(registerUsername.getText().toString(), registerPassword.getText().toString());
                                // With a chosen avatar, account creation goes on through
                                // saveProfile with createProfile true, which uploads the image and
                                // then ends in onAccountCreated.
                                saveProfile(registerFullName.getText().toString(), registerPassword.getText().toString(), true);
                            } else {
                                onAccountCreated();
                            }
                        }

                        @Override
                        public void onResult(String errorMessage) {
                            // The callback can arrive after the user has left the screen, when no
                            // dialog can be shown.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            ((MainBaseActivity) getActivity()).hideProgressDialog();
                            new ErrorDialog(getActivity(), errorMessage);
                        }
                    }).execute(ServerResponseHandler.ServerCommand.CommandSetAccountDetails, params);

                }
            } else {
                showErrorDialog(R.string.fill_all_fields);
            }
        } else {
            if (!validatePassword()) {
                showPasswordVerificationError();
            } else {
                //normal registered user case or empty credentials
                saveProfile(mFullNameView.getText().toString(), mNewPasswordView.getText().toString(), false);
            }
        }
    }

    /**
     * Returns true when either argument is empty, without sending anything. Otherwise a shrunk
     * copy of the file is uploaded and false is returned on a non-200 status or any I/O error.
     */
    private boolean uploadAvatar(String newAvatarId, String avatarFilePath) {
        if (!TextUtils.isEmpty(newAvatarId) && !TextUtils.isEmpty(avatarFilePath)) {
            // A temporary copy is re-encoded and uploaded, so the file at avatarFilePath is kept.
            HttpClient httpClient = new HttpClientFactory().createHttpClient();
            HttpPost httpPost = new HttpPost(ServerConfig.getUploadUrl(newAvatarId));
            File image = null;

            try {
                // The copy lives in the default temporary directory and is deleted in the finally
                // block whether the upload succeeds, fails or throws.
                image = File.createTempFile("avatar", ".jpg");
                copyFile(new File(avatarFilePath), image);
                // resizeAndSaveAvatar rewrites the temporary copy in place and catches its own
                // exceptions, so if resizing fails the copy is uploaded as it was.
                resizeAndSaveAvatar(image.getPath());
                FileEntity reqEntity = new FileEntity(image, "binary/octet-stream");
                httpPost.setEntity(reqEntity);
                // This blocking call runs on the calling thread, which here is saveProfile's
                // background task.
                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return false;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (image != null) {
                    image.delete();
                }
            }
        }

        return true;
    }

    /**
     * Copies in 8 KB chunks until read returns -1 or 0. Each stream has its own finally, so the
     * input is closed even when the output cannot be opened.
     */
    private static void copyFile(File source, File target) throws IOException {
        final FileInputStream in = new FileInputStream(source);
        try {
            final FileOutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }


    /**
     * Decodes with a bounded size through loadScaledBitmap, fits the result exactly with
     * scaleBitmap, and overwrites the same file as a JPEG at quality 85. Any exception is printed
     * and swallowed.
     */
    private void resizeAndSaveAvatar(String imageFilePath) {
        try {
            final Bitmap srcBitmap = AppUtils.loadScaledBitmap(imageFilePath, MAX_AVATAR_WIDTH, MAX_AVATAR_HEIGHT);
            final Bitmap bitmap = scaleBitmap(srcBitmap);

            if (srcBitmap != null) {
                srcBitmap.recycle();
            }

            if (bitmap != null) {
                // The output stream truncates the file that was just decoded, so this write
                // replaces the original image data.
                final FileOutputStream out = new FileOutputStream(imageFilePath);
                final int pictureQuality = 85;
                bitmap.compress(Bitmap.CompressFormat.JPEG, pictureQuality, out);
                bitmap.recycle();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.EDIT_PROFILE;
    }

    /**
     * Uses the same "tmp-" check as bindViews and submitProfile, so the title matches the form
     * that is shown.
     */
    @Override
    public int getTitleResId() {
        if (AppSettings.getInstance().getAppPreferences().getString("username", "").startsWith("tmp-")) {
            return R.string.create_account;
        } else {
            return R.string.edit_profile;
        }
    }

    /**
     * Binds both forms from one layout; for a temporary account the edit section is hidden and the
     * register section shown. All fields are bound in either mode, so submitProfile can read them
     * in both.
     */
    private void bindViews(View view) {
        mAvatarView = (ImageView) view.findViewById(R.id.avatar);
        mFullNameView = (FloatingHintEditText) view.findViewById(R.id.full_name);
        mPasswordView = (FloatingHintEditText) view.findViewById(R.id.password);
        mNewPasswordView = (FloatingHintEditText) view.findViewById(R.id.new_password);
        mConfirmPasswordView = (FloatingHintEditText) view.findViewById(R.id.confirm_password);

        // Pre-fills the name from the arguments; the password fields start empty, which
        // validatePassword treats as no password change.
        mFullNameView.setText(mFullName);

        if (AppSettings.getInstance().getAppPreferences().getString("username", "").startsWith("tmp-")) {
            view.findViewById(R.id.edit_profile).setVisibility(View.GONE);
            view.findViewById(R.id.temp_user_register).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.change_avatar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarSourceDialog();
            }
        });

        registerUsername = (FloatingHintEditText) view.findViewById(R.id.register_username);
        registerPassword = (FloatingHintEditText) view.findViewById(R.id.register_password);
        registerConfirmPassword = (FloatingHintEditText) view.findViewById(R.id.register_confirm_password);
        registerFullName = (FloatingHintEditText) view.findViewById(R.id.register_full_name);
        registerEmail = (FloatingHintEditText) view.findViewById(R.id.register_email);
        registerConfirmEmail = (FloatingHintEditText) view.findViewById(R.id.register_confirm_email);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDimension returns pixels, truncated here to an int for the remote avatar fetch.
        mAvatarSize = (int) getResources().getDimension(R.dimen.profile_avatar_size);
        // Keeps the keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (savedInstanceState != null) {
            // Restores the path saved in onSaveInstanceState, so a camera photo whose path was set
            // before the activity was recreated can still be found in onActivityResult.
            mAvatarFilePath = savedInstanceState.getString("mAvatarFilePath", "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful camera result uses the path saved in launchCamera; a cancelled pick from
        // either source clears the stored path.
        if (requestCode == PICK_AVATAR_IMAGE && resultCode == Activity.RESULT_OK) {
            setAvatarFromPath(mAvatarFilePath);
        } else if (requestCode == PICK_AVATAR_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            // The gallery gives a content Uri; the DATA column is queried to turn it into a file
            // path. If the query returns no cursor the path stays empty and setAvatarFromPath
            // leaves the current avatar.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            String imageFilePath = "";
            if (cursor != null) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                imageFilePath = cursor.getString(columnIndex);
                cursor.close();
            }

            setAvatarFromPath(imageFilePath);
        } else if (requestCode == PICK_AVATAR_IMAGE || requestCode == PICK_AVATAR_FROM_GALLERY) {
            mAvatarFilePath = "";
        }
    }

    /**
     * getArguments must be set by whoever creates the fragment. A missing key gives null, which
     * TextUtils.isEmpty in loadAvatarAsync treats as no URL.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mAvatarImageUrl = getArguments().getString("AVATAR_IMAGE_URL");
        mFullName = getArguments().getString("FULL_NAME");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as the fragment manager adds the view itself.
        final View view = inflater.inflate(R.layout.edit_profile_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Recycles the shown avatar bitmap before the view hierarchy is dropped.
        CoverBitmaps.recycleViewBitmap(mAvatarView);
        super.onDestroyView();
    }

    /**
     * The menu is cleared each time, so only the submit item remains. Its custom view stays
     * expanded and shown in the action bar.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        MenuItem menuItem = menu.add(0, R.id.menu_item, 0, "");
        menuItem.setActionView(createSubmitActionView()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.expandActionView();
    }

    /**
     * Only the first grant result is checked. For the storage request that is
     * READ_EXTERNAL_STORAGE, the first entry in the array. Codes other than these two are passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));
                }
                break;
            }
            case PERMISSIONS_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                } else {
                    new ErrorDialog(getActivity(), getString(R.string.dialog_storage_permission_denied));
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The remote avatar is fetched only while no local image is pending or chosen, so returning
     * from the camera or gallery does not replace the picked image with the server's.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (TextUtils.isEmpty(mAvatarFilePath)) {
            loadAvatarAsync();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a pending camera path survives the activity being recreated while the camera
        // app is open.
        outState.putString("mAvatarFilePath", mAvatarFilePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * An empty path is ignored and the current avatar kept. Otherwise the path becomes the avatar
     * to upload, and a preview sized to the avatar dimension is decoded on the main thread.
     */
    private void setAvatarFromPath(String imageFilePath) {
        if (TextUtils.isEmpty(imageFilePath)) {
            return;
        }
        mAvatarFilePath = imageFilePath;

        final int width = (int) getResources().getDimension(R.dimen.profile_avatar_size);
        final int height = (int) getResources().getDimension(R.dimen.profile_avatar_size);

        CoverBitmaps.recycleViewBitmap(mAvatarView);
        final Bitmap bitmap = AppUtils.loadScaledBitmap(mAvatarFilePath, width, height);
        mAvatarView.setImageBitmap(bitmap);
    }

    /**
     * The positive button opens the camera and the negative one opens the gallery, each after
     * checking its permission. When the permission is missing, a request is made only on API level
     * M and above, and below that nothing further happens.
     */
    private void showAvatarSourceDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.get_avatar_from)
                .setMessage(R.string.get_avatar_from_prompt)
                .setCancelable(true);

        builder.setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_CAMERA);
                    }
                } else {
                    launchCamera();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.photo_library), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Both storage permissions are requested together, and the result handler
                        // starts the gallery when the read permission is granted.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_STORAGE);
                    }
                } else {
                    pickImageFromGallery();
                }
            }
        });

        builder.create().show();
    }

    private void showPasswordVerificationError() {
        new ErrorDialog(getActivity(), getString(R.string.password_can_not_be_verified));
    }

    /**
     * The OK button only closes the dialog, so the form stays open for the user to correct.
     */
    private void showErrorDialog(int errorMessageResId) {
        showMessageDialog(getString(errorMessageResId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
    }

    /**
     * Returns quietly on devices without a camera. The photo gets a random UUID file name under
     * the app's camera path and is exposed to the camera app through a FileProvider Uri with the
     * authority given here.
     */
    private void launchCamera() {
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return;
        }

        final String correctFileId = UUID.randomUUID().toString();
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File image = new File(AppSettings.getInstance().getCameraPath() + File.separator, correctFileId + ".jpg");
        final Uri imageUri = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymoviesforandroidfree.fileprovider", image);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(takePictureIntent, PICK_AVATAR_IMAGE);
        // The path is stored so that onActivityResult can load the photo later; onActivityResult
        // runs only after this method returns, so setting it after the launch is early enough.
        mAvatarFilePath = image.getPath();
    }

    /**
     * Shows nothing when the activity is gone or finishing. The dialog cannot be cancelled, so the
     * given listener is the only way to close it.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener positiveClickListener) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), positiveClickListener)
                .create().show();
    }

    /**
     * Shows the wait dialog, then in the background uploads any chosen avatar and sends the name,
     * password and avatar change. When createProfile is true it finishes with the account created
     * dialog, otherwise it hides the dialog and goes back, or shows the error of a refused change.
     */
    private void saveProfile(final String newName, final String newPassword, final boolean createProfile) {
        ((MainBaseActivity) getActivity()).showWaitDialog();

        new AsyncTask<Void, Void, HashMap<String, String>>() {
            // Filled by requestMap with the server's message and shown by onPostExecute when the
            // change is refused.
            private StringBuffer responseMessage = new StringBuffer("");

            @Override
            protected HashMap<String, String> doInBackground(Void... voids) {
                // A new random ID is made on every save and sent as avatarfile even when no avatar
                // was uploaded.
                final String newAvatarId = UUID.randomUUID().toString();
                boolean avatarUploaded = false;

                if (!TextUtils.isEmpty(mAvatarFilePath)) {
                    // The detail change is still sent when the upload returns false, but without
                    // the avatar change.
                    avatarUploaded = uploadAvatar(newAvatarId, mAvatarFilePath);
                }

                final ResponseParser responseParser = new ResponseParser();
                final HashMap<String, String> params = new HashMap<>();
                params.put("displayname", newName);
                params.put("newpassword", newPassword);
                params.put("avatarfile", newAvatarId);
                // "true" only when a local avatar was chosen and its upload succeeded.
                params.put("changeavatar", avatarUploaded ? "true" : "false");

                // A null result is treated in onPostExecute as a refused change.
                return responseParser.requestMap(ResponseParser.Command.CommandChangeUserDetails, params, responseMessage);
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                super.onPostExecute(result);

                // The user may have left while the request ran, when there is no activity to
                // update.
                if (getActivity() == null) {
                    return;
                }
                // A refused change keeps the form open with the server's message. A new account
                // is congratulated either way, as it was created before this change was sent.
                if (!createProfile) {
                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                    if (result == null) {
                        new ErrorDialog(getActivity(), responseMessage.toString());
                        return;
                    }
                    // The password goes with every request, so a changed one is stored at once.
                    if (!TextUtils.isEmpty(newPassword)) {
                        AppSettings.getInstance().saveCredentials(AppSettings.getInstance().getAppPreferences().getString("username", ""), newPassword);
                    }
                    ((MainBaseActivity) getActivity()).handleFragmentBack(EditProfileFragment.this);
                } else {
                    onAccountCreated();
                }
            }
        }.execute();
    }

    /**
     * Sets a random placeholder path before the picker opens, so onResume does not fetch the
     * remote avatar on return. A cancelled pick clears the placeholder and a successful one
     * replaces it through setAvatarFromPath.
     */
    private void pickImageFromGallery() {
        mAvatarFilePath = UUID.randomUUID().toString();
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_AVATAR_FROM_GALLERY);
    }
}
