/*
 * Lets the user fill two image slots, each from the camera or the gallery, and hands the chosen
 * file paths and names back in a bundle. Tapping an empty slot opens a source dialog, or goes
 * straight to the gallery when ALLOW_TAKE_PHOTO_TO_GET_IMAGES is false. The code then checks the
 * runtime permission and starts an activity for a result; tapping a filled slot clears it. Request
 * codes tie the steps together: 1–4 for permission requests, 10/11 for camera results and 12/13
 * for gallery results, each split by slot. Paths and names survive recreation through the saved
 * state. The Done item validates the slots, fills resultBundle (which createArguments returns),
 * then asks the activity to go back.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;
import app.util.AppUtils;

import java.io.File;
import java.util.UUID;

public class PickTwoImagesFragment extends BaseFragment implements View.OnClickListener {
  /**
   * The view fields stay null until bindViews runs from onCreateView.
   */
  private RelativeLayout firstImageContainer = null;
  private RelativeLayout secondImageContainer = null;
  private ImageView firstImage = null;
  private ImageView secondImage = null;
  private TextView firstImageLabel = null;
  private TextView secondImageLabel = null;
  /**
   * The visibility of each remove overlay doubles as the slot's state: GONE means empty (tapping
   * picks an image), VISIBLE means filled (tapping clears it).
   */
  private LinearLayout firstImageRemove = null;
  private LinearLayout secondImageRemove = null;

  /**
   * An empty string marks an empty slot. For the camera, the path is set before the capture
   * finishes, so it can point to a file not yet written.
   */
  private String firstImagePath = "";
  private String secondImagePath = "";
  /**
   * Each name is a random UUID string made when a camera or gallery launch starts; clearing a slot
   * resets its path but not its name.
   */
  private String firstImageName = "";
  private String secondImageName = "";

  /**
   * Starts as an empty bundle and is replaced only when submitImages passes validation.
   */
  private Bundle resultBundle = new Bundle();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onPrepareOptionsMenu is called to add the Done item.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.pick_two_images_fragment, container, false);

    bindViews(rootView);
    // restoreState must run after bindViews, because it calls showFirstImage and showSecondImage,
    // which draw into the bound views.
    restoreState(savedInstanceState);

    return rootView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      // camera, first image
      case 10:
        // A cancelled capture drops the file path chosen before launch, leaving the slot empty.
        if (resultCode == Activity.RESULT_OK) {
          // The camera app wrote its photo to the path chosen in captureCameraImage; that field
          // survives recreation through onSaveInstanceState, so it is still set here.
          showFirstImage(firstImagePath);
        }
        else {
          firstImagePath = "";
        }
        break;
      // camera, second image
      case 11:
        if (resultCode == Activity.RESULT_OK) {
          showSecondImage(secondImagePath);
        }
        else {
          secondImagePath = "";
        }
        break;
      // gallery, first (12) or second (13) image
      case 12:
      case 13:
        if (resultCode == Activity.RESULT_OK) {
          // The picker returns a content URI, not a file path.
          Uri originalInToUri = data.getData();

          // The DATA column holds the filesystem path, which loadScaledBitmap needs instead of the
          // URI.
          String[] proj = {MediaStore.Images.Media.DATA};

          String result = "";

          Cursor cursor = getActivity().getContentResolver().query(originalInToUri, proj, null, null, null);
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              int columnIndex = cursor.getColumnIndex(proj[0]);
              result = cursor.getString(columnIndex);
            }

            cursor.close();
          }

          // If there is no row or no path, the slot is left as it was, although
          // launchGalleryPicker has already replaced the slot's name.
          if (TextUtils.isEmpty(result)) {
            break;
          }

          if (requestCode == 12) {
            showFirstImage(result);
          }
          else {
            showSecondImage(result);
          }
        }
        break;

    }

  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // When the fragment is detached, no activity is available to build the menu item, so the
    // method does nothing.
    if (getActivity() == null) {
      return;
    }

    // Removes items from the activity or earlier fragments, so Done is the only action shown.
    menu.clear();

    // Show "Done" button
    menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.done)).setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable)).setOnMenuItemClickListener(new DoneMenuItemListener())
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.findItem(R.id.action_bar_btn_done).setVisible(true);
  }

  @Override
  public void onClick(View v) {
    if (v == firstImageContainer) {
      if (firstImageRemove.getVisibility() == View.GONE) {
        // An absent argument counts as true, so the source dialog is shown by default.
        if (getArguments().getBoolean("ALLOW_TAKE_PHOTO_TO_GET_IMAGES", true)) {
          showImageSourceDialog(false);
        }
        else {
          // Below API 23 no request can be made, so a tap without the permission does nothing.
          if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              // Request code 4 marks the first slot's storage request; onRequestPermissionsResult
              // opens the gallery once it is granted.
              requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4);
            }
          }
          else {
            launchGalleryPicker(false);
          }
        }
      }
      else {
        clearFirstImage();
      }
    }
    else if (v == secondImageContainer) {
      if (secondImageRemove.getVisibility() == View.GONE) {
        if (getArguments().getBoolean("ALLOW_TAKE_PHOTO_TO_GET_IMAGES", true)) {
          showImageSourceDialog(true);
        }
        else {
          if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              // Request code 3 is the second slot's counterpart of code 4.
              requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3);
            }
          }
          else {
            launchGalleryPicker(true);
          }
        }
      }
      else {
        clearSecondImage();
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Only grantResults[0] is checked, which for codes 3 and 4 is READ_EXTERNAL_STORAGE. An empty
    // array, as delivered when the request is interrupted, counts as denied.
    switch (requestCode) {
      // camera permission, first image
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // captureCameraImage returns null on a device without a camera, leaving the path null;
          // the later TextUtils.isEmpty checks treat null as empty.
          firstImagePath = captureCameraImage(false);
        }
        else {
          new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));
        }
        break;

      // camera permission, second image
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          secondImagePath = captureCameraImage(true);
        }
        else {
          new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));
        }
        break;

      // storage permission, second image
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchGalleryPicker(true);
        }
        else {
          new ErrorDialog(getActivity(), getString(R.string.dialog_storage_permission_denied));
        }
        break;

      // storage permission, first image
      case 4:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchGalleryPicker(false);
        }
        else {
          new ErrorDialog(getActivity(), getString(R.string.dialog_storage_permission_denied));
        }
        break;

      default:
        // Codes this fragment did not issue are passed to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // These keys must match the ones read back in restoreState.
    outState.putString("mFirstImagePath", firstImagePath);
    outState.putString("mSecondImagePath", secondImagePath);
    outState.putString("mFirstImageName", firstImageName);
    outState.putString("mSecondImageName", secondImageName);

    super.onSaveInstanceState(outState);
  }

  @Override
  public Bundle createArguments() {
    // Before a successful Done this is the initial empty bundle; afterwards it carries the four
    // image entries.
    return resultBundle;
  }

  @Override
  public Screens.ScreenType getSettingType() {
    return Screens.ScreenType.PICK_TWO_IMAGES;
  }

  @Override
  public int getTitleResId() {
    // The caller must supply TITLE_STRING_RES_ID; getInt gives 0 when the key is absent.
    return getArguments().getInt("TITLE_STRING_RES_ID");
  }

  @Override
  public Drawer.DrawerItem getDrawerItemType() {
    return Drawer.DrawerItem.COLLECTION_ITEM;
  }

  private void bindViews(View rootView) {
    firstImageContainer = (RelativeLayout) rootView.findViewById(R.id.first_image_container);
    firstImage = (ImageView) rootView.findViewById(R.id.first_image);
    firstImageLabel = (TextView) rootView.findViewById(R.id.first_image_label);
    // The label resource ids come from the caller; getInt yields 0 when a key is missing, which is
    // not a valid string resource.
    firstImageLabel.setText(getArguments().getInt("FIRST_IMAGE_LABEL_STRING_RES_ID"));
    firstImageRemove = (LinearLayout) rootView.findViewById(R.id.first_image_remove);

    secondImageContainer = (RelativeLayout) rootView.findViewById(R.id.second_image_container);
    secondImage = (ImageView) rootView.findViewById(R.id.second_image);
    secondImageLabel = (TextView) rootView.findViewById(R.id.second_image_label);
    secondImageLabel.setText(getArguments().getInt("SECOND_IMAGE_LABEL_STRING_RES_ID"));
    secondImageRemove = (LinearLayout) rootView.findViewById(R.id.second_image_remove);

    firstImageContainer.setOnClickListener(this);
    secondImageContainer.setOnClickListener(this);
  }

  private void restoreState(Bundle savedInstanceState) {
    // On first creation the field defaults (empty paths and names) are kept.
    if (savedInstanceState == null) {
      return;
    }

    firstImagePath = savedInstanceState.getString("mFirstImagePath");
    secondImagePath = savedInstanceState.getString("mSecondImagePath");
    firstImageName = savedInstanceState.getString("mFirstImageName");
    secondImageName = savedInstanceState.getString("mSecondImageName");

    // The views are new after recreation, so each filled slot's bitmap is loaded again from its
    // saved path.
    if (!TextUtils.isEmpty(firstImagePath)) {
      showFirstImage(firstImagePath);
    }

    if (!TextUtils.isEmpty(secondImagePath)) {
      showSecondImage(secondImagePath);
    }
  }

  private void showImageSourceDialog(final boolean second) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The positive button is the camera and the negative button is the photo library; each repeats
    // the permission check for its own slot.
    builder.setTitle(R.string.get_cover_from).setMessage(R.string.get_cover_from_prompt).setCancelable(true).setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int param) {
        dialog.cancel();
        if (second) {
          if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              // Codes 1 (second slot) and 2 (first slot) make onRequestPermissionsResult retry the
              // capture for the right slot after a grant.
              requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
            }
          }
          else {
            // The path is stored at launch so that onActivityResult case 11 knows which file the
            // camera filled.
            secondImagePath = captureCameraImage(true);
          }
        }
        else {
          if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              requestPermissions(new String[] { Manifest.permission.CAMERA }, 2);
            }
          }
          else {
            firstImagePath = captureCameraImage(false);
          }
        }
      }
    })
    .setNegativeButton(getString(R.string.photo_library), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          if (second) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3);
              }
            }
            else {
              launchGalleryPicker(true);
            }
          }
          else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4);
              }
            }
            else {
              launchGalleryPicker(false);
            }
          }
        }
      });

    AlertDialog getImageFromDialog = builder.create();
    getImageFromDialog.show();
  }

  private void launchGalleryPicker(boolean second) {
    if (second) {
      // The generated name is returned only in the result bundle; the picked image keeps its own
      // path from MediaStore.
      secondImageName = UUID.randomUUID().toString();
    }
    else {
      firstImageName = UUID.randomUUID().toString();
    }

    // The request code carries the slot: 13 for the second slot, 12 for the first.
    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), second ? 13 : 12);
  }

  private String captureCameraImage(boolean second) {
    String imagePath = null;
    // Without a camera feature, no activity is started and null is returned.
    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      final String filename = UUID.randomUUID().toString();

      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      // The file is named with a random UUID plus ".jpg" inside the app's camera directory, so
      // each capture gets a new file.
      File image = new File(AppSettings.getInstance().getCameraPath() + File.separator, filename + ".jpg");
      // The authority must match the FileProvider declared for the app; the content URI lets the
      // camera app write into this app's file.
      Uri photoURI = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymoviesforandroidfree.fileprovider", image);
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

      if (second) {
        // The name is assigned after the launch call, which is still before any result, since
        // results arrive later on the main thread.
        startActivityForResult(takePictureIntent, 11);
        secondImageName = filename;
      }
      else {
        startActivityForResult(takePictureIntent, 10);
        firstImageName = filename;
      }

      // The caller stores this return value as the slot's path.
      imagePath = image.getPath();
    }
    return imagePath;
  }

  private void submitImages() {
    // When the argument is true, both slots must hold a path; an empty or null path shows the
    // message and keeps the screen open.
    if (getArguments().getBoolean("BOTH_IMAGES_ARE_MANDATORY", false) && (TextUtils.isEmpty(firstImagePath) || TextUtils.isEmpty(secondImagePath))) {
      DialogHelper.showMessageDialog(getActivity(), R.string.missing_title_require_scans, R.string.ok);
    }
    else {
      // A new bundle is filled before handing back, so createArguments returns these values. Names
      // are included even for a cleared slot, whose path is then empty.
      resultBundle = new Bundle();
      resultBundle.putString("FIRST_IMAGE_PATH", firstImagePath);
      resultBundle.putString("FIRST_IMAGE_NAME", firstImageName);
      resultBundle.putString("SECOND_IMAGE_PATH", secondImagePath);
      resultBundle.putString("SECOND_IMAGE_NAME", secondImageName);

      ((MainBaseActivity) getActivity()).handleFragmentBack(this);
    }
  }

  private void clearFirstImage() {
    // The name is not reset here; only the empty path marks the slot as empty.
    firstImagePath = "";
    // The old bitmap is recycled before the slot is shown as empty again.
    CoverBitmaps.recycleViewBitmap(firstImage);
    firstImageLabel.setVisibility(View.VISIBLE);
    firstImageRemove.setVisibility(View.GONE);
  }

  private void clearSecondImage() {
    secondImagePath = "";
    CoverBitmaps.recycleViewBitmap(secondImage);
    secondImageLabel.setVisibility(View.VISIBLE);
    secondImageRemove.setVisibility(View.GONE);
  }

  private void showFirstImage(String path) {
    firstImagePath = path;

    // The bitmap is loaded at the cover dimensions from resources rather than at the photo's full
    // size.
    int width = (int) getResources().getDimension(R.dimen.create_title_cover_width);
    int height = (int) getResources().getDimension(R.dimen.create_title_cover_height);

    // The previous bitmap is recycled before the new one replaces it.
    CoverBitmaps.recycleViewBitmap(firstImage);

    Bitmap bitmap = AppUtils.loadScaledBitmap(firstImagePath, width, height);
    firstImage.setImageBitmap(bitmap);
    firstImageLabel.setVisibility(View.GONE);
    firstImageRemove.setVisibility(View.VISIBLE);
  }

  private void showSecondImage(String path) {
    secondImagePath = path;

    int width = (int) getResources().getDimension(R.dimen.create_title_cover_width);
    int height = (int) getResources().getDimension(R.dimen.create_title_cover_height);

    CoverBitmaps.recycleViewBitmap(secondImage);

    // This mirrors showFirstImage for the second slot.
    Bitmap bitmap = AppUtils.loadScaledBitmap(secondImagePath, width, height);
    secondImage.setImageBitmap(bitmap);
    secondImageLabel.setVisibility(View.GONE);
    secondImageRemove.setVisibility(View.VISIBLE);
  }

  private class DoneMenuItemListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
      submitImages();
      // Returning true consumes the click, so no other handler processes the Done item.
      return true;
    }
  }
}
