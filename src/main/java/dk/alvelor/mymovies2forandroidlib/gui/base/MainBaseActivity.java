/*
 * Hosts the app's screen system inside one activity. Each screen is a platform Fragment built by
 * ScreenType in createFragment and shown in one container by showScreenWithTag, next to a left
 * Drawer and a Toolbar. A static stack of ScreenEntry records which screen and tag is on top. A
 * screen whose isCustomizable() is false is pushed onto the fragment back stack, any other screen
 * clears the stack and becomes the new root, and the back key, toolbar navigation and goBack
 * unwind it. Main-tab fragments are cached and hidden rather than removed, and both the cache and
 * the stack are saved in onSaveInstanceState and rebuilt in onCreate. The activity also turns
 * callbacks from the database, adding-queue, download and message managers into dialogs, toasts
 * and keep-screen-on flags, and runs the purchase, grace-period, sync-prompt and push-registration
 * flows.
 */
package dk.alvelor.mymovies2forandroidlib.gui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler.ProductType;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler.ServerCommand;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector.OnShakeListener;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.PlayYoutubeTrailerActivity;
import dk.alvelor.mymovies2forandroidlib.gui.SplashScreenActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueStatus;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DownloadManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.FriendAddQueue;
import dk.alvelor.mymovies2forandroidlib.gui.database.MessageManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.AddDuneBridgePlayerFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.AddDunePlayerFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.AddTitleFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.AddWatchedEventFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.AddXbmcPlayerFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.AddingQueueFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.AudioTrackAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.BackPressHandler;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.BarcodeScannerFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.BatchScanResultsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.BlockedFriendsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.BoxSetsImportFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.BoxSetsSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CategoriesFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ClearCollectionSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CollectionFilterFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CollectionFilterListFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CollectionFilterPropertyFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CollectionItemDetailsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ConnectedItemsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ContributeFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ContributeListFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CopyCollectionFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CoverSizeSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CreatePasswordFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CreateTitleFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Customizable;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.CustomizePersonalizationFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.DetailsPageCustomizationFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.DiscCopierFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.DiscDetailsPageCustomizationFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.DiscTitlesDefaultsSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.DownloadsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.EditProfileFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.EditTextFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.EditTitleFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.EpisodeDetailsCustomizationFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.EpisodesListFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.FriendCollectionFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.FriendsCollectionsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.FriendsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.InterfaceSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ListCustomizationSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.LoanToFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.LoginFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.LostAccountFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.MonitoringFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.MovieDefaultValuesSettings;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.MovieDetailsCustomizationFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.MusicDiscCopierFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.NewsletterSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.OnlineCollectionSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ParentalControlsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonDetailsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonalDataFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonalizationSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PickTwoImagesFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ProfileFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PurchaseDetailsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ReleasesFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.RemoteFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.RemoteMouseFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.RemoteMouseSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.RemoteSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ReportMissingDiscTitleFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ReportMissingMovieFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ReportMissingTvSeriesFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.SearchFriendsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.SeasonsListFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.SelectBackdropFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.SelectPosterFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ServerFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.ServerItemPropertiesFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.SettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.SocialNetworksSettings;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TabletCollectionFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TrailersListFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TvSeriesDetailsCustomizationFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.VideoConverterFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.WatchedEventsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.WebHelpFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.WmcPlayerSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import app.billing.PurchaseManager;
import app.util.AppUtils;
import app.util.AppUtils.BooleanCallback;
import app.util.AppUtils.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract: a subclass supplies layoutResId. The code here looks up the toolbar, left_drawer,
 * drawer_layout, toolbar_layout and fragment_container views by id in that layout.
 */
public abstract class MainBaseActivity extends AppCompatActivity implements MovieDatabase.SyncListener, MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener, MovieDatabase.LoadingListener, DownloadManager.DownloadHost, DownloadManager.DownloadListener, MessageManager.MessageListener, AddToQueueManager.QueueListener, ShakeDetector.OnShakeListener
{
  // -----------------------------------------------------
  // CLASS CONSTANTS
  // -----------------------------------------------------

  public static final int      ACTIVITY_FOR_RESULT_CHECK_PASSCODE_IS_FINISHED = 19112;

  /**
   * Root screen shown on a fresh start from onCreate, with APPLICATION_JUST_LAUNCHED set in its
   * arguments.
   */
  public static final Screens.ScreenType DEFAULT_SCREEN = Screens.ScreenType.COLLECTION_VIEW;

  /**
   * Static, so it is shared by every instance of the activity and survives a recreation within the
   * same process; onCreate clears it and refills it from the saved ordinals. The top entry names
   * the visible screen, and several methods peek at it directly, so it is expected to hold at
   * least one entry once onCreate has run.
   */
  private static Stack<ScreenEntry> fragmentStack = new Stack<ScreenEntry>();

  /**
   * Pairs a screen type with the tag used to find its fragment in the FragmentManager. The tag is
   * either one given by the caller or the screen's default fragmentTag().
   */
  public static class ScreenEntry
  {
    public final Screens.ScreenType screen;
    public final String fragmentTag;

    public ScreenEntry(Screens.ScreenType screen, String tag)
    {
      this.screen = screen;
      this.fragmentTag = tag;
    }
  }

  // -----------------------------------------------------
  // MEMBER VARIABLES 
  // -----------------------------------------------------

  protected int                 layoutResId = -1;

  /**
   * Shake listeners registered by screens, guarded by synchronizing on the list itself. The
   * activity is the ShakeDetector's single listener and passes each shake on to every entry here.
   */
  private final ArrayList<ShakeDetector.OnShakeListener> sensorListeners = new ArrayList<>();

  /**
   * Created by the first addShakeListener and set back to null when the last listener is removed,
   * so the accelerometer is registered only while some listener is present.
   */
  private SensorManager sensorManager = null;
  private ShakeDetector shakeDetector = null;

  private DrawerLayout  drawerLayout = null;
  private ActionBarDrawerToggle drawerToggle = null;

  private Drawer        leftDrawer = null;
  private Toolbar       toolbar = null;
  /**
   * Display rotation seen at the last onPostResume; a resume with a different rotation skips the
   * collection refresh. It is -1 until onCreate reads the display or the saved state.
   */
  private int           previousRotation = -1;
  /**
   * Restored as true when a sync was running or the database was ready at save time; onPostResume
   * then does one compact refresh without covers and clears it.
   */
  private boolean       isSynchronizingCollection = false;

  /**
   * True during the five seconds after a first back press on a root screen, when a second back
   * press goes to the default handling. It is cleared by the timer thread or by
   * cancelExitConfirmation.
   */
  private boolean       exitPending = false;
  private Timer         exitTimer = null;
  /**
   * Nesting count for the one shared progress dialog. Each showProgress or showProgressWithCancel
   * adds one and each non-forced dismissProgress removes one; only the step from 0 to 1 creates
   * the dialog, and only the step back to 0 closes it.
   */
  private int           progressDepth = 0;
  private ProgressDialog progressDialog = null;

  /**
   * Main-tab fragments kept across screen changes so they can be hidden and shown again instead of
   * rebuilt; the map is saved and restored with the instance state.
   */
  private HashMap<Screens.ScreenType, Fragment> cachedFragments = new HashMap<Screens.ScreenType, Fragment>();
  /**
   * One-shot hand-off of the arguments of the screen that goBack just left.
   * consumePendingArguments reads and clears it, and matchesPendingArguments checks which screen
   * it belongs to.
   */
  private Bundle  pendingArguments = null;

  // =====================================================
  //  PUBLIC METHODS
  // =====================================================

  public void updateStatusAndNavigationBarsAppearance(View view)
  {
    // The light-status-bar flag used below exists from API 23, so older devices keep the theme's
    // default bars.
    if(Build.VERSION.SDK_INT >= 23)
    {
      final String theme = AppSettings.getInstance().getPreferences().getString("ApplicationTheme", "Black");

      // Change status and navigation bars appearance for android M
      if (!theme.equals("Black"))
      {
        // Only the White theme changes anything: the window draws the bar backgrounds itself, the
        // light colours are set and the status bar icons turn dark. Black and any unknown value
        // leave the bars as they are.
        if (theme.equals("White"))
        {
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color_m_white));
          getWindow().setNavigationBarColor(getResources().getColor(R.color.navigation_bar_color_m_white));
          view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
      }
    }
  }

  /**
   * Asks the top fragment itself for its setting type, unlike the static getCurrentScreen, which
   * reads the stack entry. It returns UNDEFINED when the top tag finds no fragment or the fragment
   * is not Customizable.
   */
  public ScreenType getCurrentScreenType()
  {
    Customizable fragment = getCurrentFragment();
    if(fragment == null)
      return ScreenType.UNDEFINED;

    return fragment.getSettingType();
  }

  public Drawer getDrawer()
  {
    return leftDrawer;
  }

  public Toolbar getToolbar()
  {
    return toolbar;
  }

  /**
   * Flag 0 asks the input method to hide the keyboard however it was shown; nothing happens when
   * no view has focus.
   */
  public void hideKeyboard()
  {
    View view = getCurrentFocus();
    if(view != null)
    {
      InputMethodManager manager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * HIDE_NOT_ALWAYS keeps a keyboard that was shown with SHOW_FORCED, so this hides in fewer cases
   * than hideKeyboard. Nothing happens when no view has focus.
   */
  public void hideKeyboardForced()
  {
    View view = getCurrentFocus();
    if(view != null)
    {
      InputMethodManager manager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Rebuilds the shared parent so the container fills the whole area and the toolbar layout is
   * added after it, which draws it on top, then hides the toolbar. removeAllViews also drops any
   * other child of that parent, and both views must exist, since only showToolbar checks for a
   * missing toolbar layout.
   */
  public void hideToolbar()
  {
    View toolbarLayout = findViewById(R.id.toolbar_layout);
    View container = findViewById(R.id.fragment_container);

    ViewGroup parent = (ViewGroup)toolbarLayout.getParent();
    parent.removeAllViews();

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    // An anchor of 0 clears the BELOW rule, so the container no longer sits under the toolbar.
    params.addRule(RelativeLayout.BELOW, 0);
    container.setLayoutParams(params);

    parent.addView(container);
    parent.addView(toolbarLayout);

    toolbar.setVisibility(View.GONE);
  }

  /**
   * Non-forced: removes one level from progressDepth, so the dialog stays up while other callers
   * still hold it open.
   */
  public void hideProgressDialog()
  {
    dismissProgress(false);
  }

  /**
   * False before setupToolbarAndDrawer has found a toolbar, and after hideToolbar.
   */
  public boolean isToolbarVisible()
  {
    return toolbar != null && toolbar.getVisibility() == View.VISIBLE;
  }

  /**
   * Closes the left drawer and then locks it closed, so it cannot be swiped open until closeDrawer
   * unlocks it.
   */
  public void openDrawer()
  {
    drawerLayout.closeDrawer(leftDrawer);
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  /**
   * Adds the toolbar layout first and the container below it, then sets the back icon and the
   * theme's solid toolbar colour. The colour goes to a toolbar looked up again here, not to the
   * field.
   */
  public void showToolbarWithBack()
  {
    View toolbarLayout = findViewById(R.id.toolbar_layout);
    View container = findViewById(R.id.fragment_container);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

    ViewGroup parent = (ViewGroup)toolbarLayout.getParent();
    parent.removeAllViews();

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.BELOW, R.id.toolbar_layout);
    container.setLayoutParams(params);

    parent.addView(toolbarLayout);
    parent.addView(container);

    setToolbarIcon(R.attr.ic_back_drawable);
    toolbar.setBackgroundColor(ThemeAttributes.getThemeColor(this, R.attr.toolbarColor));
  }

  /**
   * Lets the content run up under the toolbar, which is added last so it floats over the top of
   * the content. The toolbar then gets the details back icon and a see-through gradient.
   */
  public void showToolbarWithDetailsBack()
  {
    View toolbarLayout = findViewById(R.id.toolbar_layout);
    View container = findViewById(R.id.fragment_container);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

    ViewGroup parent = (ViewGroup)toolbarLayout.getParent();
    parent.removeAllViews();

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.BELOW, 0);
    container.setLayoutParams(params);

    parent.addView(container);
    parent.addView(toolbarLayout);

    setToolbarIcon(R.attr.ic_back_details_drawable);
    String theme = AppSettings.getInstance().getPreferences().getString("ApplicationTheme", "Black");
    GradientDrawable gradientDrawable;

    // BOTTOM_TOP puts the first colour at the bottom. In the White theme the bar fades from clear
    // at the bottom to solid white at the top; in other themes it fades from black with alpha 0x80
    // at the bottom to clear at the top.
    if (theme.equals("White"))
      gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x00FFFFFF, 0xFFFFFFFF});
    else
      gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x80000000, 0x00000000});

    toolbar.setBackground(gradientDrawable);
  }

  /**
   * Hands over the arguments saved by goBack and clears them. The first caller gets them, and any
   * later call gets null until goBack saves new ones.
   */
  public Bundle consumePendingArguments()
  {
    Bundle arguments = pendingArguments;
    pendingArguments = null;

    return arguments;
  }

  /**
   * Inverse of hideToolbar: toolbar layout first, container below it, toolbar visible. Returns
   * early when the layout has no toolbar layout.
   */
  public void showToolbar()
  {
    View toolbarLayout = findViewById(R.id.toolbar_layout);
    View container = findViewById(R.id.fragment_container);

    if (toolbarLayout == null)
      return;

    ViewGroup parent = (ViewGroup) toolbarLayout.getParent();
    parent.removeAllViews();

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.BELOW, R.id.toolbar_layout);
    container.setLayoutParams(params);

    parent.addView(toolbarLayout);
    parent.addView(container);

    toolbar.setVisibility(View.VISIBLE);
  }

  /**
   * Goes through showProgress, so it nests with other progress callers and needs a matching
   * hideProgressDialog.
   */
  public void showWaitDialog()
  {
    showProgress(getString(R.string.wait));
  }

  /**
   * Only unlocks the drawer and does not move it. It is the counterpart of openDrawer, which locks
   * the drawer closed.
   */
  public void closeDrawer()
  {
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  /**
   * Does nothing when setupToolbarAndDrawer found no toolbar and left the drawer unset.
   */
  public void refreshDrawer()
  {
    if (leftDrawer == null)
      return;

    leftDrawer.refresh();
  }

  /**
   * Acts on back at key-up only, in this order: close an open drawer; let a BackPressHandler
   * fragment decide, falling back to goBack; pop a non-customizable screen; clear a selection in
   * the collection view; otherwise start the exit confirmation. The key is passed on only when a
   * second back arrives within five seconds. The back key-down always goes to the default
   * handling.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK))
    {
      if (leftDrawer.isShown())
      {
        drawerLayout.closeDrawer(leftDrawer);
        return true;
      }
      else
      {
        // Finds the top screen's fragment by its stack tag; when there is none, the key goes to
        // the default handling.
        Fragment f = getFragmentManager().findFragmentByTag(fragmentStack.peek().fragmentTag);
        if (f == null)
        {
          return super.dispatchKeyEvent(event);
        }

        Customizable fragment = null;

        if (f instanceof Customizable)
          fragment = (Customizable) f;

        // Updates which fragment receives drawer open and close events, so they go to the screen
        // actually on top.
        if (f instanceof DrawerLayout.DrawerListener)
          drawerListener = (DrawerLayout.DrawerListener) f;
        else
          drawerListener = null;

        // fragment is null when f is not Customizable, so such a fragment skips this branch and
        // the next one and ends in the exit confirmation.
        if (fragment instanceof BackPressHandler)
        {
          BackPressHandler handler = (BackPressHandler)fragment;
          // A handler that returns false has not used the press, so the screen is popped instead;
          // the key counts as consumed either way.
          if(!handler.handleBackPressed())
            goBack();

          return true;
        }
        else
        {
          if (fragment != null && !fragment.isCustomizable())
          {
            goBack();
            return true;
          }
          else
          {
            // On the root collection view, a back press first clears a multi-selection instead of
            // starting the exit prompt. The cast relies on createFragment building a
            // TabletCollectionFragment for COLLECTION_VIEW.
            if (fragment != null && fragment.getSettingType() == Screens.ScreenType.COLLECTION_VIEW)
            {
              TabletCollectionFragment tabletCollectionFragment = (TabletCollectionFragment) fragment;
              if (tabletCollectionFragment.hasSelection())
              {
                tabletCollectionFragment.clearSelection();
                return true;
              }
            }

            // The first back press on a root screen shows the toast and opens the five-second
            // window; a back press inside the window goes to the default handling.
            if (!exitPending)
            {
              startExitConfirmation();
              return true;
            }
            else
            {
              return super.dispatchKeyEvent(event);
            }
          }
        }
      }
    }

    return super.dispatchKeyEvent(event);
  }

  /**
   * While the remote screen is on top, every touch event is also handed to its fragment's swipe
   * handling before normal dispatch. The cast relies on REMOTE being built as a RemoteFragment.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    if (fragmentStack.peek().screen == Screens.ScreenType.REMOTE)
    {
      Fragment f = getFragmentManager().findFragmentByTag(fragmentStack.peek().fragmentTag);
      if(f != null)
      {
        ((RemoteFragment) f).onSwipe(ev);
      }
    }

    return super.dispatchTouchEvent(ev);
  }

  // -----------------------------------------------------
  // ANDROID CALLBACK METHODS 
  // -----------------------------------------------------

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The current fragment receives the result only when it reports isVisibleInDrawer; the
    // passcode request below is handled either way.
    super.onActivityResult(requestCode, resultCode, data);

    Customizable fragment = getCurrentFragment();
    if(fragment != null && fragment.isVisibleInDrawer())
      ((Fragment)fragment).onActivityResult(requestCode, resultCode, data);

    // Passcode check succeeded. Go to settings...
    switch(requestCode)
    {
      // Result of the passcode check started from openSettings. Only RESULT_OK opens settings; any
      // other result leaves the screen unchanged.
      case ACTIVITY_FOR_RESULT_CHECK_PASSCODE_IS_FINISHED:
        if(RESULT_OK == resultCode)
        {
          navigateTo(Screens.ScreenType.SETTINGS);
        }
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // The drawer toggle is told of configuration changes so its indicator stays in step.
    drawerToggle.onConfigurationChanged(newConfig);
  }


  /**
   * Order matters here. The theme is set before super.onCreate and before any view is inflated,
   * and the managers are attached and the database opened before the first screen is shown. An
   * activity launched from the recent-apps history is sent back through the splash screen instead
   * of being rebuilt.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    AppSettings.getInstance().checkRatePrompt(this);
    applyTheme(false);

    FilterManager.getInstance().attach(this);

    MessageManager.getInstance().initListeners(this);
    MessageManager.getInstance().addListener((MessageManager.MessageListener) this);

    ServerTracker.getInstance().startTracking(this);

    DownloadManager.getInstance().initialize(this, this, getString(R.string.unknown_title));
    DownloadManager.getInstance().addListener((DownloadManager.DownloadListener) this);

    FriendAddQueue.getInstance().initListeners();

    // Opens the shared database only if no earlier activity has left it open.
    if(!MovieDatabase.getInstance().isOpen())
      MovieDatabase.getInstance().openDatabase(getApplicationContext());

    // On a fresh start the current rotation becomes the baseline, so the first onPostResume sees
    // no change and refreshes. On restore the saved rotation is used, defaulting to ROTATION_90
    // when the key is absent.
    if(null == savedInstanceState)
    {
      WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
      previousRotation = windowManager.getDefaultDisplay().getRotation();
    }
    else
    {
      previousRotation = savedInstanceState.getInt("previous_rotation", Surface.ROTATION_90);
      isSynchronizingCollection = savedInstanceState.getBoolean("is_synchronizing_collection", false);
    }

    // Attaches the adding queue to this activity only while its database is not yet usable.
    if (!AddToQueueManager.getInstance().isDatabaseUsable())
      AddToQueueManager.getInstance().attach(this);

    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // The platform sets FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY when the task is started from the
    // recent-apps list.
    boolean launchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

    if(launchedFromHistory)
    {
      startActivity(new Intent(this, SplashScreenActivity.class));
      finish();

      return;
    }

    // layoutResId is -1 unless a subclass has set it before this point.
    setContentView(layoutResId);
    updateStatusAndNavigationBarsAppearance(findViewById(R.id.fragment_container));

    setupToolbarAndDrawer();

    // On a fresh start with parental controls on, tablet and landscape modes are forced on; a
    // restore leaves these settings unchanged.
    if (savedInstanceState == null && AppSettings.getInstance().isParentalControlsEnabled())
    {
      AppSettings.getInstance().setTabletModeEnabled(true);
      AppSettings.getInstance().setLandscapeModeEnabled(true);
    }

    // Restore path: the cached main tabs come back first so updateFragmentVisibility can hide or
    // remove them. The stack is then rebuilt from the saved ordinals using each screen's default
    // tag, so a custom tag given to showScreenWithTag does not survive recreation.
    if(savedInstanceState != null)
    {
      restoreFragments(savedInstanceState);

      int [] fragments = savedInstanceState.getIntArray("fragments_stack");
      fragmentStack.clear();
      for(int i = 0; i < fragments.length; ++i)
        fragmentStack.push(new ScreenEntry(Screens.ScreenType.fromOrdinal(fragments[i]), Screens.ScreenType.fromOrdinal(fragments[i]).fragmentTag()));

      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      updateFragmentVisibility(transaction, fragmentStack.peek().screen, fragmentStack.peek().fragmentTag);

      // commitAllowingStateLoss lets the commit go through even after the state has been saved;
      // the cost is that this change can be lost on a later restore.
      transaction.commitAllowingStateLoss();
    }
    else
    {
      // Fresh start: opens the default root screen and tells it that the app has just launched.
      Bundle arguments = new Bundle();
      arguments.putBoolean("APPLICATION_JUST_LAUNCHED", true);
      showScreen(DEFAULT_SCREEN, arguments);
    }

    // Register for Firebase push notifications
    registerFirebasePush();

    // Connect to the store, so the sync's purchase check (querySkuDetails, verifyPurchasesWithServer) can run
    PurchaseManager.getInstance().connect(this, null);
  }

  /**
   * Tears down what onCreate set up: message listeners, server tracking, downloads and the
   * drawer's link to this activity. Any progress dialog is closed whatever its depth, and the
   * shared badge bitmaps are recycled.
   */
  @Override
  protected void onDestroy()
  {
    releaseResources();

    MessageManager.getInstance().clearListeners();
    ServerTracker.getInstance().reset();

    DownloadManager.getInstance().shutdown();

    if(null != leftDrawer)
    {
      leftDrawer.clearActivity();
    }

    dismissProgress(true);
    CoverBitmaps.recycleBadges();

    super.onDestroy();
  }

  /**
   * Cancels a pending exit confirmation, stops the database and unregisters this activity and the
   * drawer from the database and queue managers; onResume registers them again.
   */
  @Override
  protected void onPause()
  {
    cancelExitConfirmation();

    MovieDatabase.getInstance().stop();
    MovieDatabase.getInstance().removeListener((MovieDatabase.BaseListener) this);
    AddToQueueManager.getInstance().removeListener(this);

    MovieDatabase.getInstance().removeListener(leftDrawer);
    AddToQueueManager.getInstance().removeListener(leftDrawer);

    super.onPause();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // Brings the toggle's icon in line with the drawer state once the instance state has been
    // restored.
    drawerToggle.syncState();
  }

  /**
   * Decides whether to refresh the collection on resume. After a restored sync it does a compact
   * refresh without covers; otherwise it refreshes with covers only when the rotation matches the
   * last resume and no sync is running. Example: a resume at ROTATION_0 after ROTATION_90 skips
   * the refresh and stores ROTATION_0, so the next resume at ROTATION_0 refreshes.
   */
  @Override
  protected void onPostResume()
  {
    super.onPostResume();

    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    int rotation = windowManager.getDefaultDisplay().getRotation();

    // Set only by a restore, and cleared here so the compact refresh happens once.
    if(isSynchronizingCollection)
    {
      MovieDatabase.DisplayOptions options = new MovieDatabase.DisplayOptions();
      options.showCovers = false;
      options.showRatings = false;
      options.checkForUpdates = false;
      options.compact = true;

      MovieDatabase.getInstance().refresh(this, options);
      isSynchronizingCollection = false;
    }
    else
    if(previousRotation == rotation && !MovieDatabase.getInstance().isSyncing())
    {
      MovieDatabase.DisplayOptions options = new MovieDatabase.DisplayOptions();
      options.showCovers = true;
      options.showRatings = false;
      options.checkForUpdates = false;
      options.compact = true;
      options.addItem = true;

      MovieDatabase.getInstance().refresh(this, options);
    }

    // Stored on every resume, refreshed or not, so each comparison is with the resume just before.
    previousRotation = rotation;
  }

  /**
   * Builds the toolbar and drawer here if onCreate found no toolbar. It then registers again the
   * listeners removed in onPause and lets the database decide whether an automatic sync is due.
   */
  @Override
  protected void onResume()
  {
    if(toolbar == null)
      setupToolbarAndDrawer();

    AddToQueueManager.getInstance().addListener(leftDrawer);
    MovieDatabase.getInstance().addListener(leftDrawer);

    AddToQueueManager.getInstance().addListener((AddToQueueManager.QueueListener) this);
    MovieDatabase.getInstance().addListener((MovieDatabase.BaseListener) this);

    MovieDatabase.getInstance().checkAutoSync();

    super.onResume();
  }

  /**
   * Saves the cached main tabs, the screen stack as ordinals from bottom to top, the rotation, and
   * whether the database is syncing or ready; onCreate reads all four back. Only screen types are
   * stored, not tags.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    saveFragments(outState);

    // Stack.get(0) is the bottom entry, so the array keeps push order and onCreate can push it
    // back in the same order.
    int [] fragments = new int[fragmentStack.size()];
    for(int i = 0; i < fragmentStack.size(); ++i)
      fragments[i] = fragmentStack.get(i).screen.ordinal();

    outState.putIntArray("fragments_stack", fragments);
    outState.putInt("previous_rotation", previousRotation);
    outState.putBoolean("is_synchronizing_collection", MovieDatabase.getInstance().isSyncing() || MovieDatabase.getInstance().isReady());
  }

  /**
   * Picks the style from the ApplicationTheme preference; a value other than Black or White keeps
   * the current theme. With recreate, the splash screen is started and this activity finishes.
   */
  public void applyTheme(boolean recreate)
  {
    String theme = AppSettings.getInstance().getPreferences().getString("ApplicationTheme", "Black");
    if (theme.equals("Black"))
      setTheme(R.style.ThemeBlack);
    else if (theme.equals("White"))
      setTheme(R.style.ThemeWhite);

    if (recreate)
      startActivityAndFinish(SplashScreenActivity.class);
  }

  // =====================================================
  //  PRIVATE METHODS
  // =====================================================

  private AsyncTask<Void, Void, Bitmap> avatarTask = null;
  /**
   * Set to the top fragment when it implements DrawerLayout.DrawerListener, otherwise null.
   * showScreenWithTag, goBack and the back key update it, and the drawer listener below passes it
   * open and close events.
   */
  private DrawerLayout.DrawerListener drawerListener = null;

  /**
   * Wires the toolbar, drawer and toggle. Without a toolbar in the layout it returns at once and
   * leaves the drawer, drawer layout and toggle unset, and onResume calls it again. The toggle is
   * not registered as the drawer listener itself; the listener below forwards to it, so the avatar
   * fetch and the fragment's listener run on the same events.
   */
  private void setupToolbarAndDrawer()
  {
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if(null == toolbar)
    {
      return;
    }

    toolbar.setTitleTextAppearance(this, R.style.ToolBarTitle);
    setSupportActionBar(toolbar);

    leftDrawer = (Drawer)findViewById(R.id.left_drawer);
    leftDrawer.setActivity(this);

    MovieDatabase.getInstance().addListener(leftDrawer);
    AddToQueueManager.getInstance().addListener(leftDrawer);

    drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    // 0 is passed for both accessibility description resources.
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);

    drawerToggle.setHomeAsUpIndicator(ThemeAttributes.getThemeDrawable(getApplicationContext(), R.attr.ic_back_drawable));

    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
    {
      // Runs on the thread pool. It asks the server about the user's collection with the stored
      // username and, when the reply holds a non-empty Avatar value, fetches that image at the
      // side-menu avatar size. A missing reply or avatar yields null.
      private void fetchAvatar()
      {
        avatarTask = new AsyncTask<Void, Void, Bitmap>()
        {
          private StringBuffer buffer = new StringBuffer();

          @Override
          protected Bitmap doInBackground(Void... voids)
          {
            String userName = AppSettings.getInstance().getAppPreferences().getString("username", "");

            ResponseParser parser = new ResponseParser();

            HashMap<String,String> parameters = new HashMap<String, String>();
            parameters.put("user", userName);
            HashMap<String, String> response = parser.requestMap(ResponseParser.Command.CommandCheckUserCollection, parameters, buffer);

            if((null == response) || (!response.containsKey("Avatar")) || (TextUtils.isEmpty(response.get("Avatar"))))
              return null;

            Bitmap avatarBitmap = CoverBitmaps.fetchBitmap(response.get("Avatar"), true,
                    (int)getResources().getDimension(R.dimen.side_menu_avatar_size),
                    (int)getResources().getDimension(R.dimen.side_menu_avatar_size));

            return avatarBitmap;
          }

          @Override
          protected void onPostExecute(Bitmap bitmap)
          {
            // Runs on the UI thread. Clearing avatarTask lets a later drawer opening start a new
            // fetch while the drawer still reports no avatar.
            super.onPostExecute(bitmap);

            if(null != leftDrawer)
            {
              leftDrawer.setAvatar(bitmap);
            }

            avatarTask = null;
          }
        };

        avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }

      // Forwards the close to the toggle and to the top fragment's drawer listener.
      public void onDrawerClosed(View arg0)
      {
        if (drawerToggle != null)
        {
          drawerToggle.onDrawerClosed(arg0);
        }
        if (drawerListener != null)
        {
          drawerListener.onDrawerClosed(arg0);
        }
      }

      // Slide and state changes go only to the toggle; the fragment's listener receives only open
      // and close.
      public void onDrawerStateChanged(int arg0)
      {
        if (drawerToggle != null)
        {
          drawerToggle.onDrawerStateChanged(arg0);
        }
      }

      public void onDrawerSlide(View arg0, float arg1)
      {
        if (drawerToggle != null)
        {
          drawerToggle.onDrawerSlide(arg0, arg1);
        }
      }

      public void onDrawerOpened(View arg0)
      {
        if(drawerToggle != null)
        {
          drawerToggle.onDrawerOpened(arg0);
        }

        if (drawerListener != null)
        {
          drawerListener.onDrawerOpened(arg0);
        }

        // Fetches the avatar on opening only when none is set and no fetch is running, so repeated
        // openings do not start parallel requests.
        if(avatarTask == null && leftDrawer != null && !leftDrawer.isAvatarSet())
        {
          fetchAvatar();
        }
      }

    });

    // ActionBarDrawerToggle calls this only while its drawer indicator is disabled (see
    // setToggleEnabled), so it acts as the toolbar back button. It follows the back key's order
    // but never starts the exit prompt; on a root screen it only clears a collection selection.
    drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Customizable fragment = getCurrentFragment();

        if(fragment instanceof BackPressHandler)
        {
          BackPressHandler handler = (BackPressHandler)fragment;
          if(!handler.handleBackPressed())
            goBack();
        }
        else
        {
          if (fragment != null && !fragment.isCustomizable())
          {
            goBack();
          }
          else
          {
            if (fragment != null && fragment.getSettingType() == Screens.ScreenType.COLLECTION_VIEW)
            {
              TabletCollectionFragment tabletCollectionFragment = (TabletCollectionFragment) fragment;
              if (tabletCollectionFragment.hasSelection())
              {
                tabletCollectionFragment.clearSelection();
              }
            }
          }
        }
      }
    });

    // The person count is computed here only when the drawer is set to show it.
    if (AppSettings.getInstance().getPreferences().getBoolean("ShowPersonsCountSetting", false))
    {
      MovieDatabase.getInstance().countPersonsAsync();
    }

    // Actions chosen in the side menu. Most go through navigateTo, which makes the target a new
    // root unless it is a non-customizable screen.
    leftDrawer.setListener(new Drawer.DrawerListener()
    {
      @Override
      public void startSync()
      {
        // A sync started by the user: a full, non-compact refresh with ratings and update checks,
        // unlike the compact refreshes on resume.
        MovieDatabase.DisplayOptions options = new MovieDatabase.DisplayOptions();
        options.showCovers = false;
        options.showRatings = true;
        options.checkForUpdates = true;
        options.compact = false;
        MovieDatabase.getInstance().refresh(MainBaseActivity.this, options);
      }

      @Override
      public void stopSync()
      {
        // While the adding queue is running, stop cancels the queue. Otherwise it marks a database
        // reload as pending.
        if (AddToQueueManager.getInstance().isRunning())
          AddToQueueManager.getInstance().requestCancel();
        else
          MovieDatabase.getInstance().markReloadPending();
      }

      // Settings go through the passcode screen only when parental controls and the
      // disallow-settings option are both on; the result comes back in onActivityResult.
      @Override
      public void openSettings()
      {
        // Check the passcode if needed then show the settings screen.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainBaseActivity.this);
        boolean disallowSettings =  preferences.getBoolean(getString(R.string.key_disallow_settings), false);
        if ((PreferenceManager.getDefaultSharedPreferences(MainBaseActivity.this).getBoolean("key_parental_controls_enable", false))
            && disallowSettings)
        {
          Intent i = new Intent(MainBaseActivity.this, PasscodeActivity.class);
          i.setAction("check_passcode");
          startActivityForResult(i, MainBaseActivity.ACTIVITY_FOR_RESULT_CHECK_PASSCODE_IS_FINISHED);
        }
        else
        {
          navigateTo(Screens.ScreenType.SETTINGS);
        }
      }

      // Only free users get past the first check. Usernames starting with tmp- are offered the
      // profile screen to create a real user first; other users get the store purchase, with a
      // restart through the splash screen on success.
      @Override
      public void upgradeToPro()
      {
        if (!PurchaseManager.getInstance().isFreeUser(MainBaseActivity.this))
          return;

        String userName = AppSettings.getInstance().getAppPreferences().getString("username", "");
        if(userName.startsWith("tmp-"))
        {
          showConfirmDialog(getString(R.string.dialog_message_no_in_app_upgrade_for_temp_user), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Bundle args = new Bundle();
              args.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true);
              showScreen(Screens.ScreenType.PROFILE, args);
            }
          });
        }
        else
        {
          showWaitDialog();
          PurchaseManager.getInstance().launchPurchase(MainBaseActivity.this, new BooleanCallback()
          {
            @Override
            public void onResult(boolean result)
            {
              // The purchase result can arrive after the activity has started finishing; in that
              // case no dialog is shown and the wait dialog is left as it is.
              if(isFinishing())
                return;

              hideProgressDialog();
              if(result)
              {
                showPurchaseSuccess(new Callback()
                {
                  @Override
                  public void onComplete()
                  {
                    startActivityAndFinish(SplashScreenActivity.class);
                  }
                });
              }
              else
              {
                showPurchaseFailure(null);
              }
            }
          });
        }
      }

      @Override
      public void showAlreadyPurchased()
      {
        // Asks the server for earlier purchases and shows a dialog for the one that applies.
        MainBaseActivity.this.loadPurchaseStatus();
      }

      @Override
      public void openServer()
      {
        navigateTo(ScreenType.SERVER);
      }

      @Override
      public void editProfile()
      {
        navigateTo(Screens.ScreenType.PROFILE);
      }

      @Override
      public void openRemote()
      {
        // The remote screen gets an empty Bundle rather than null, so a reused fragment's old
        // arguments are emptied instead of kept.
        showScreen(Screens.ScreenType.REMOTE, new Bundle());
      }

      @Override
      public void openAddQueue()
      {
        navigateTo(Screens.ScreenType.ADDING_QUEUE);
      }

      @Override
      public void openCollection()
      {
        navigateTo(ScreenType.COLLECTION_VIEW);
      }

      // Help and trailers open dialogs, not screens, so the drawer is closed here directly; for
      // screens, showScreenWithTag closes it.
      @Override
      public void openHelp()
      {
        drawerLayout.closeDrawer(leftDrawer);
        showHelpDialog();
      }

      @Override
      public void openFriends()
      {
        navigateTo(Screens.ScreenType.FRIENDS);
      }

      @Override
      public void openTrailers()
      {
        drawerLayout.closeDrawer(leftDrawer);
        showTrailersNotWorkingDialog();
      }

      @Override
      public void openPersons()
      {
        navigateTo(Screens.ScreenType.PERSONS);
      }

      @Override
      public void openReleases()
      {
        navigateTo(ScreenType.RELEASES);
      }
    });

    // Fills the drawer once the wiring above is done.
    leftDrawer.refresh();
  }

  /**
   * Fetches the user's earlier purchases in the background while the wait dialog shows. Each
   * returned value is mapped to a ProductType, and one dialog is chosen by rank: unlimited, then
   * Android 2 pro, then the older pro, then any other product, else none. Example: a reply with
   * ANDROID_PRO and ANDROID_2_PRO shows the pro dialog, not the older-pro one.
   */
  private void loadPurchaseStatus()
  {
    new AsyncTask<Void, Void, String>()
    {
      private HashMap<String, String> purchases = null;

      @Override
      protected String doInBackground(Void... voids)
      {
        StringBuffer buffer = new StringBuffer();

        ServerResponseHandler responseHandler = new ServerResponseHandler();
        HashMap<String,String> parameters = new HashMap<String, String>();
        parameters.put("client", MyMoviesApp.productVersion);
        parameters.put("client_version", MyMoviesApp.versionName);
        purchases = responseHandler.sendForMap(ServerCommand.CommandGetUserPriorPurchaseStatus, parameters, true, buffer);

        if(buffer.length() != 0)
          return buffer.toString();
        else
          return "";
      }

      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        showWaitDialog();
      }

      @Override
      protected void onPostExecute(String error)
      {
        super.onPostExecute(error);
        // If the activity is finishing, no dialog is shown.
        if(isFinishing())
          return;

        hideProgressDialog();
        ArrayList<ProductType> list = new ArrayList<ProductType>();

        // A null or empty reply leaves the list empty and leads to the no-purchase dialog.
        if(null != purchases && purchases.size() > 0)
        {
          for(Map.Entry<String, String> entry : purchases.entrySet())
            list.add(ProductType.fromCode(entry.getValue()));
        }

        if(list.contains(ProductType.ANDROID_2_UNLIMITED))
          showUnlimitedDialog();
        else
        if(list.contains(ProductType.ANDROID_2_PRO) && !list.contains(ProductType.ANDROID_2_UNLIMITED))
          showProDialog();
        else
          if(list.contains(ProductType.ANDROID_PRO) && !list.contains(ProductType.ANDROID_2_PRO) && !list.contains(ProductType.ANDROID_2_UNLIMITED))
            showProNotPro2Dialog();
        else
        if(list.size() > 0)
          showOtherPlatformDialog();
        else
          showNoPurchaseDialog();
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Looks up the top stack entry's tag and returns null when no fragment has that tag or the
   * fragment is not Customizable.
   */
  private Customizable getCurrentFragment()
  {
    String tag = fragmentStack.peek().fragmentTag;
    Fragment fragment = getFragmentManager().findFragmentByTag(tag);
    if(null == fragment)
    {
      return null;
    }

    if(!(fragment instanceof Customizable))
    {
      return null;
    }

    return (Customizable)fragment;
  }

  /**
   * Builds a readable device name. When the model already starts with the manufacturer, only the
   * model is used; otherwise the manufacturer is put in front. Example: manufacturer acme with
   * model acme tab 7 gives Acme Tab 7, and with model T7 gives Acme T7; the model is capitalised
   * only in the first case.
   */
  private String getDeviceName()
  {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if(model.startsWith(manufacturer))
    {
      return capitalizeWords(model);
    }
    else
    {
      return capitalizeWords(manufacturer) + " " + model;
    }
  }

  /**
   * Static, so other classes can read the top screen without a reference to the activity;
   * UNDEFINED when the stack is empty.
   */
  public static ScreenType getCurrentScreen()
  {
    if(fragmentStack.size() == 0)
    {
      return Screens.ScreenType.UNDEFINED;
    }

    return fragmentStack.peek().screen;
  }

  /**
   * Pops one level. It saves the leaving screen's arguments into pendingArguments, pops the
   * fragment back stack and the screen stack together, and unlocks the drawer when the back stack
   * becomes empty. It then hides or removes the cached fragments other than the new top, commits,
   * and calls the new top's onResume directly. With an empty back stack nothing is popped and the
   * current screen is only refreshed. Exceptions are printed and dropped.
   */
  private void goBack()
  {
    try
    {
      int count = this.getFragmentManager().getBackStackEntryCount();
      if (count > 0)
      {
        saveCurrentArguments();
        this.getFragmentManager().popBackStack();
        fragmentStack.pop();

        // count is the size before the pop, so 1 means the back stack is now empty and the root
        // screen is showing.
        if (count == 1)
          drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      }

      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      updateFragmentVisibility(transaction, fragmentStack.peek().screen, fragmentStack.peek().fragmentTag);
      transaction.commitAllowingStateLoss();

      Fragment f = getFragmentManager().findFragmentByTag(fragmentStack.peek().fragmentTag);
      if (f == null)
      {
        Log.e("VideoShelf Fragments", "Attemt to call onResume() of not existed fragment!");
      }
      else
      {
        if (f instanceof DrawerLayout.DrawerListener)
          drawerListener = (DrawerLayout.DrawerListener) f;
        else
          drawerListener = null;

        // Called directly because only the fragment's visibility changed, and showing a fragment
        // does not run its lifecycle callbacks.
        f.onResume();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Asks Firebase for the instance token. It registers the token with the server only when the
   * token is non-empty and differs from the one stored after the last successful registration, so
   * an unchanged token sends no request. Failures are logged.
   */
  private void registerFirebasePush()
  {
    FirebaseInstanceId.getInstance()
        .getInstanceId()
        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
    {
      @Override
      public void onComplete(Task<InstanceIdResult> task)
      {
        if (task.isSuccessful())
        {
          try
          {
            String token = task.getResult().getToken();
            String registeredToken = AppSettings.getInstance().getAppPreferences().getString("FirebaseDeviceToken", "");

            if ((!registeredToken.equals(token)) && (!TextUtils.isEmpty(token)))
            {
              registerDeviceAsync(MainBaseActivity.this, token);
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        else
        {
          Log.w("VideoShelfDebug", "registerDeviceForFirebasePushNotifications() - getInstanceId failed", task.getException());
        }
      }
    });
  }

  /**
   * Captures the current screen's state through createArguments and stamps it with the screen's
   * ordinal, so matchesPendingArguments can tell which screen it belongs to. A null from
   * createArguments still overwrites pendingArguments; with no current fragment the old value
   * stays.
   */
  private void saveCurrentArguments()
  {
    Customizable fragment = getCurrentFragment();
    if(null == fragment)
    {
      return;
    }

    Bundle arguments = fragment.createArguments();
    if(null != arguments)
    {
      arguments.putInt("MyMoviesFragmentHelper_fragment_type", fragment.getSettingType().ordinal());
    }

    pendingArguments = arguments;
  }

  /**
   * Shown when purchases exist but none of them is ANDROID_2_UNLIMITED, ANDROID_2_PRO or
   * ANDROID_PRO.
   */
  private void showOtherPlatformDialog()
  {
    AlertDialog alertDlg = new AlertDialog.Builder(this)
        .setTitle(R.string.already_purchased)
        .setMessage(R.string.dialog_has_other_platform)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        })
        .create();

    alertDlg.show();
  }

  /**
   * Shown for ANDROID_2_PRO without ANDROID_2_UNLIMITED.
   */
  private void showProDialog()
  {
    AlertDialog alertDlg = new AlertDialog.Builder(this)
        .setTitle(R.string.already_purchased)
        .setMessage(R.string.dialog_has_pro2_but_not_unlimited)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        })
        .create();

    alertDlg.show();
  }

  /**
   * Shown for the older ANDROID_PRO alone; the message includes the stored store price.
   */
  private void showProNotPro2Dialog()
  {
    AlertDialog alertDlg = new AlertDialog.Builder(this)
        .setTitle(R.string.already_purchased)
        .setMessage(String.format(getString(R.string.dialog_has_pro_but_not_pro2_or_unlimited), PurchaseManager.getInstance().getStoredPrice(this)))
        .setCancelable(true)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        })
        .create();

    alertDlg.show();
  }

  private void showUnlimitedDialog()
  {
    AlertDialog alertDlg = new AlertDialog.Builder(this)
        .setTitle(R.string.already_purchased)
        .setMessage(R.string.dialog_has_unlimited2)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        })
        .create();

    alertDlg.show();
  }

  /**
   * Shown when the reply lists no purchases or there is no reply.
   */
  private void showNoPurchaseDialog()
  {
    AlertDialog alertDlg = new AlertDialog.Builder(this)
        .setTitle(R.string.already_purchased)
        .setMessage(R.string.dialog_no_purchased_client)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        })
        .create();

    alertDlg.show();
  }

  /**
   * Builds a dialog holding three buttons. Each button closes the dialog itself, since the buttons
   * are plain views in the layout rather than dialog buttons.
   */
  private void showHelpDialog()
  {
    LayoutInflater inflater = getLayoutInflater();

    View view = inflater.inflate(R.layout.dialog_help_and_support, null);

    Button contactSupportBtn = (Button)view.findViewById(R.id.contact_support);
    Button beginnersGuideBtn = (Button)view.findViewById(R.id.beginners_guide);
    Button supportTopicsBtn = (Button)view.findViewById(R.id.support_topics);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.help_and_support);
    builder.setView(view);

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    });

    final AlertDialog helpDialog = builder.create();

    contactSupportBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The subject carries the app version, SDK level, device, username and app name. It is
        // URI-encoded so spaces and symbols survive in the mailto query.
        String uriText = "mailto:support@videoshelf.example" +
            "?subject=" + Uri.encode(String.format(getString(R.string.contact_support_email_subject_with_username),
            MyMoviesApp.versionName,
            String.valueOf(Build.VERSION.SDK_INT),
            Build.MANUFACTURER + " " + Build.MODEL,
            AppSettings.getInstance().getAppPreferences().getString("username", ""),
            getString(MyMoviesApp.appVersionResId)
          ));

        Uri uri = Uri.parse(uriText);
        Intent intent;

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that send email.
        intent = new Intent(Intent.ACTION_SENDTO);

        intent.setData(uri);

        startActivity(Intent.createChooser(intent, getString(R.string.contact_support)));

        helpDialog.dismiss();
      }
    });

    beginnersGuideBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The beginner's guide opens in the in-app web screen with web back navigation off;
        // support topics below turn it on.
        Bundle args = new Bundle();
        args.putString("URL_TO_SHOW", String.format(MyMoviesApp.beginnersGuideUrlFormat, getString(R.string.locale)));
        args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false);
        showScreen(Screens.ScreenType.SHOW_URL, args);

        helpDialog.dismiss();
      }
    });

    supportTopicsBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        helpDialog.dismiss();

        Bundle args = new Bundle();
        args.putString("URL_TO_SHOW", String.format(MyMoviesApp.supportUrlFormat, getString(R.string.locale)));
        args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true);
        showScreen(Screens.ScreenType.SHOW_URL, args);
      }
    });

    helpDialog.show();
  }

  /**
   * One-shot: the flag is cleared before the queue is checked. The notice therefore appears at
   * most once each time the flag is set, and the flag is used up even when the queue turns out to
   * be empty.
   */
  final void showAddingQueueNotice()
  {
    if(AppSettings.getInstance().getAppPreferences().getBoolean("CAN_NOTIFY_USER_ABOUT_NOT_EMPTY_ADDING_QUEUE", false))
    {
      AppSettings.getInstance().getAppPreferences().edit().putBoolean("CAN_NOTIFY_USER_ABOUT_NOT_EMPTY_ADDING_QUEUE", false).apply();
      if(!AddToQueueManager.getInstance().hasItemsToAdd())
        return;

      AlertDialog alertDlg = new AlertDialog.Builder(this)
          .setTitle(R.string.add_title)
          .setMessage(R.string.continue_adding_notice_dialog_message)
          .setCancelable(true)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          })
          .create();

      alertDlg.show();
    }
  }

  /**
   * Not cancelable; only OK closes it.
   */
  private void showTrailersNotWorkingDialog()
  {
    new AlertDialog.Builder(this).setCancelable(false)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            })
            .setMessage(getString(R.string.dialog_message_trailers_not_working))
            .create()
            .show();
  }

  /**
   * Start exit confirmation.
   */
  private void startExitConfirmation()
  {
    // The TimerTask runs on the Timer's own thread after 5000 ms and only clears exitPending. The
    // Timer is kept so cancelExitConfirmation can stop it early.
    Toast.makeText(MainBaseActivity.this, getString(R.string.exit_confirmation), Toast.LENGTH_SHORT).show();

    exitPending = true;
    exitTimer = new Timer();
    exitTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        // Time of exit confirmation is out...
        exitPending = false;
      }
    }, 5000);
  }

  /**
   * Called on pause and on every screen change, so a back press after either of these starts a new
   * confirmation.
   */
  private void cancelExitConfirmation()
  {
    exitPending = false;
    if(null != exitTimer)
    {
      exitTimer.cancel();
      exitTimer = null;
    }
  }

  /**
   * Non-null while the matching dialog is showing; each show method checks it to avoid opening a
   * second copy.
   */
  private AlertDialog syncPromptDialog = null;
  private AlertDialog alreadySyncDialog = null;
  /**
   * Makes the message refresh after a sync prompt or the already-synced dialog happen once per
   * activity instance, whichever button is chosen.
   */
  boolean syncPromptShown = false;

  /**
   * Shown when a sync pass reports 0 (see onProgress). OK also resumes the adding queue's worker.
   */
  final void showAlreadySyncDialog()
  {
    if(null != alreadySyncDialog)
      return;

    alreadySyncDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.already_sync_title)
            .setMessage(getString(R.string.already_sync_prompt))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                alreadySyncDialog = null;
                dialog.cancel();

                if(!syncPromptShown)
                {
                  MessageManager.getInstance().refreshMessages();
                  syncPromptShown = true;
                }

                AddToQueueManager.getInstance().resumeWorker();
              }
            })
    .create();

    alreadySyncDialog.show();
  }

  /**
   * Has two variants. With items waiting in the adding queue, it says that adding needs a sync;
   * otherwise it asks whether to sync, or to upgrade profiles when NeedDBProfilesUpgrade is set.
   * Yes starts a sync and passes force through, and either answer triggers the once-only message
   * refresh.
   */
  void showSyncPrompt(final boolean force)
  {
    if(null != syncPromptDialog)
      return;

    // This branch builds its dialog without storing it in syncPromptDialog, so the duplicate check
    // above does not cover it.
    if(AddToQueueManager.getInstance().hasItemsToAdd())
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.sync_req))
             .setMessage(getString(R.string.adding_failed_message_sync_required));

      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          MovieDatabase.getInstance().startSynchronizing(MainBaseActivity.this, force);

          if(!syncPromptShown)
          {
            MessageManager.getInstance().refreshMessages();
            syncPromptShown = true;
          }

          dialog.dismiss();
        }
      });

      builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();

          if(!syncPromptShown)
          {
            MessageManager.getInstance().refreshMessages();
            syncPromptShown = true;
          }
        }
      });

      builder.create().show();
    }
    else
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      boolean needProfilesUpgrade = AppSettings.getInstance().getAppPreferences().getBoolean("NeedDBProfilesUpgrade", false);
      int message = needProfilesUpgrade ? R.string.update_profiles_prompt : R.string.sync_Prompt;

      syncPromptDialog = builder
              .setTitle(needProfilesUpgrade ? R.string.update_profiles_title : R.string.sync_Title)
              .setMessage(message)
              .setCancelable(false)
              .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  syncPromptDialog = null;
                  MovieDatabase.getInstance().startSynchronizing(MainBaseActivity.this, force);

                  if(!syncPromptShown)
                  {
                    MessageManager.getInstance().refreshMessages();
                    syncPromptShown = true;
                  }
                }
              })
              .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  syncPromptDialog = null;
                  dialog.cancel();

                  if(!syncPromptShown)
                  {
                    MessageManager.getInstance().refreshMessages();
                    syncPromptShown = true;
                  }
                }
              })
              .create();

      syncPromptDialog.show();
    }
  }


  /**
   * Every outcome (back, No or Yes) calls the callback; Yes also opens the comparison page in the
   * web screen.
   */
  private void showSeeFeaturesDialog(final Callback callback)
  {
      new AlertDialog.Builder(this)
              .setMessage(R.string.dialog_see_features_of_mymovies_unlimited)
              .setCancelable(true)
              .setOnCancelListener(new DialogInterface.OnCancelListener()
              {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                  dialog.dismiss();
                  callback.onComplete();
                }
              })
              .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                  callback.onComplete();
                }
              })
              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                  callback.onComplete();

                  Bundle args = new Bundle();
                  args.putString("URL_TO_SHOW", String.format(MyMoviesApp.compareUrlFormat, getString(R.string.locale)));
                  args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false);
                  showScreen(Screens.ScreenType.SHOW_URL, args);
                }
              })
              .create().show();
  }

  /**
   * OK stores UNASGP, so checkGracePeriod shows this notice only once, and then continues. The end
   * time is formatted with AppUtils.formatDate.
   */
  private void showGracePeriodGranted(final Callback callback, final long endTime, String price)
  {
    new AlertDialog.Builder(this)
            .setTitle(R.string.grace_period)
            .setMessage(String.format(getString(R.string.dialog_grace_period_granted), AppUtils.formatDate(endTime)) + "\n\n" +
                            String.format(getString(R.string.listed_price_is_50_discount), price))
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                AppSettings.getInstance().getAppPreferences().edit().putBoolean("UNASGP", true).apply();
                callback.onComplete();
              }
            })
            .create().show();
  }

  /**
   * Buy starts the store purchase: success restarts through the splash screen, and failure shows
   * the failure dialog and then continues. Cancel runs a background count check and possible sync
   * before continuing.
   */
  private void showGracePeriodEnded(final Callback callback, String price)
  {
    String text;

    // Without a stored price, the button uses the wording that shows no price.
    if(!TextUtils.isEmpty(price))
      text = String.format(getString(R.string.buy_unlimited), price);
    else
      text = getString(R.string.buy_unlimited_no_price);

    new AlertDialog.Builder(this)
            .setTitle(R.string.grace_period)
            .setMessage(getString(R.string.dialog_grace_period_ended) + "\n\n" +
                    String.format(getString(R.string.listed_price_is_50_discount), price))
            .setCancelable(false)
            .setPositiveButton(text, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                showWaitDialog();

                PurchaseManager.getInstance().launchPurchase(MainBaseActivity.this, new BooleanCallback()
                {
                  @Override
                  public void onResult(boolean result)
                  {
                    if(isFinishing())
                      return;

                    hideProgressDialog();
                    if(result)
                    {
                      showPurchaseSuccess(new Callback()
                      {
                        @Override
                        public void onComplete()
                        {
                          startActivityAndFinish(SplashScreenActivity.class);
                        }
                      });
                    }
                    else
                    {
                      showPurchaseFailure(new Callback()
                      {
                        @Override
                        public void onComplete()
                        {
                          callback.onComplete();
                        }
                      });
                    }
                  }
                });
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                new AsyncTask<Void, Void, Boolean>()
                {
                  @Override
                  protected Boolean doInBackground(Void... voids)
                  {
                    // A sync is needed only when the item count reaches MyMoviesApp.editionLimit. Below
                    // that level the step counts as successful.
                    if (MovieDatabase.getInstance().countItems(true) >= MyMoviesApp.editionLimit)
                    {
                      // The result of checkAccess goes to syncAll as its third argument.
                      boolean gracePeriodActive = PurchaseManager.getInstance().checkAccess(MainBaseActivity.this, true);
                      return MovieDatabase.getInstance().syncAll(true, false, gracePeriodActive);
                    }
                    else
                    {
                      return true;
                    }
                  }

                  @Override
                  protected void onPreExecute()
                  {
                    super.onPreExecute();
                    showWaitDialog();
                  }

                  @Override
                  protected void onPostExecute(Boolean result)
                  {
                    super.onPostExecute(result);
                    // UNAGPE is stored on success before the finishing check, so it is kept even
                    // when no callback follows; it stops checkGracePeriod from showing the ended
                    // dialog again.
                    if (result)
                    {
                      AppSettings.getInstance().getAppPreferences().edit().putBoolean("UNAGPE", true).apply();
                    }

                    if (isFinishing())
                      return;

                    hideProgressDialog();
                    callback.onComplete();
                  }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
              }
            })
            .create().show();
  }

  /**
   * Uses the same buy path as showGracePeriodEnded. Cancel leads to the see-features dialog, which
   * then continues.
   */
  private void showGracePeriodEnding(final Callback callback, String price)
  {
    String text;

    if(!TextUtils.isEmpty(price))
      text = String.format(getString(R.string.buy_unlimited), price);
    else
      text = getString(R.string.buy_unlimited_no_price);

    new AlertDialog.Builder(this)
            .setTitle(R.string.grace_period)
            .setMessage(getString(R.string.dialog_grace_period_ending) + "\n\n" +
                    String.format(getString(R.string.listed_price_is_50_discount), price))
            .setCancelable(false)
            .setPositiveButton(text, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                showWaitDialog();

                PurchaseManager.getInstance().launchPurchase(MainBaseActivity.this, new BooleanCallback()
                {
                  @Override
                  public void onResult(boolean result)
                  {
                    if(isFinishing())
                      return;

                    hideProgressDialog();
                    if(result)
                    {
                      showPurchaseSuccess(new Callback()
                      {
                        @Override
                        public void onComplete()
                        {
                          startActivityAndFinish(SplashScreenActivity.class);
                        }
                      });
                    }
                    else
                    {
                      showPurchaseFailure(new Callback()
                      {
                        @Override
                        public void onComplete()
                        {
                          callback.onComplete();
                        }
                      });
                    }
                  }
                });
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                showSeeFeaturesDialog(callback);
              }
            })
            .create().show();
  }

  /**
   * Walks the grace-period state kept in app preferences. CGPE holds the end time (0 means none,
   * so timeLeft is negative), GPWA is set once a period is seen active, GPWAAE once its end is
   * seen, UNASGP after the granted notice's OK, UNAGPE after a successful ended step, and LTUWAEGP
   * records when the ending notice last showed. When no dialog is shown, the callback runs at
   * once; otherwise the dialog's buttons lead on.
   */
  void checkGracePeriod(final Callback callback)
  {
    long expire = AppSettings.getInstance().getAppPreferences().getLong("CGPE", 0);
    long timeLeft = expire - System.currentTimeMillis();

    if(timeLeft > 0)
    {
      // Once an expiry has been seen, an active period shows no further notices.
      if(AppSettings.getInstance().getAppPreferences().getBoolean("GPWAAE", false))
      {
        callback.onComplete();
        return;
      }

      AppSettings.getInstance().getAppPreferences().edit().putBoolean("GPWA", true).apply();

      if (!AppSettings.getInstance().getAppPreferences().getBoolean("UNASGP", false))
      {
        showGracePeriodGranted(callback, expire, PurchaseManager.getInstance().getStoredPrice(this));
      }
      else
      {
        // 604,800,000 ms is one week. Example: with three days left (259,200,000 ms) and the last
        // ending notice more than 86,400,000 ms (one day) ago, the time is stored and the ending
        // dialog shows; within a day of the last one it just continues.
        if (timeLeft < 7 * 24 * 60 * 60 * 1000)
        {
          // Less then week left
          long lastTime = AppSettings.getInstance().getAppPreferences().getLong("LTUWAEGP", 0);
          if (System.currentTimeMillis() - lastTime > 24 * 60 * 60 * 1000)
          {
            AppSettings.getInstance().getAppPreferences().edit().putLong("LTUWAEGP", System.currentTimeMillis()).apply();
            showGracePeriodEnding(callback, PurchaseManager.getInstance().getStoredPrice(this));
          }
          else
          {
            callback.onComplete();
          }
        }
        else
        {
          callback.onComplete();
        }
      }
    }
    else
    {
      // After expiry, only a user who saw an active period gets the ended dialog, and only until
      // UNAGPE is set.
      if (AppSettings.getInstance().getAppPreferences().getBoolean("GPWA", false))
      {
        AppSettings.getInstance().getAppPreferences().edit().putBoolean("GPWAAE", true).apply();
        if (!AppSettings.getInstance().getAppPreferences().getBoolean("UNAGPE", false))
        {
          showGracePeriodEnded(callback, PurchaseManager.getInstance().getStoredPrice(this));
        }
        else
        {
          callback.onComplete();
        }
      }
      else
      {
        callback.onComplete();
      }
    }
  }

  private void releaseResources()
  {
  }

  /**
   * Uses each screen's savedFragmentTag as the Bundle key, the same key that restoreFragments
   * looks for.
   */
  private void saveFragments(Bundle outState)
  {
    for(Map.Entry<Screens.ScreenType, Fragment> entry : cachedFragments.entrySet())
      getFragmentManager().putFragment(outState, entry.getKey().savedFragmentTag(), entry.getValue());
  }

  /**
   * Finishing right after starting removes this activity from the task; restarts through the
   * splash screen use this.
   */
  public void startActivityAndFinish(Class<?> cls)
  {
    startActivity(new Intent(this, cls));
    finish();
  }

  /**
   * Skipped while the activity is finishing. Yes runs the caller's listener, and No only closes
   * the dialog.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener listener)
  {
    if(isFinishing())
      return;

    AlertDialog alertDlg = new AlertDialog.Builder(this)
        .setMessage(text)
        .setCancelable(false)
        .setPositiveButton(getString(R.string.yes), listener)
        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        })
        .create();

    alertDlg.show();
  }

  /**
   * callback may be null. When given, it runs on OK or when the dialog is cancelled.
   */
  private void showPurchaseFailure(final Callback callback)
  {
    AlertDialog alertDlg = new AlertDialog.Builder(this)
        .setTitle(R.string.upgrade_failed)
        .setMessage(R.string.dialog_purchase_failed)
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if(null != callback)
              callback.onComplete();
          }
        })
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            if(null != callback)
              callback.onComplete();
          }
        })
        .create();

    alertDlg.show();
  }

  /**
   * Registers on a background thread through AsyncTask.execute, which runs tasks one at a time on
   * the serial executor. The token is saved only if the server accepted it, so a failed attempt is
   * tried again on the next onCreate.
   */
  private void registerDeviceAsync(final Context context, final String token)
  {
    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        if(registerDevice(context, token))
        {
          saveDeviceToken(context, token);
        }

        return null;
      }

    }.execute();
  }

  /**
   * Stores the token together with the app's version code.
   */
  private void saveDeviceToken(Context context, String token)
  {
    final int appVersion = getVersionCode(context);
    AppSettings.getInstance().getAppPreferences().edit().putString("FirebaseDeviceToken", token).putInt("gcm_app_version", appVersion).apply();
  }

  /**
   * Turns NameNotFoundException into a RuntimeException.
   */
  private int getVersionCode(Context context)
  {
    try
    {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

      return packageInfo.versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      throw new RuntimeException("Could not get package name: " + e.getMessage());
    }
  }

  /**
   * Sends the token, the device name and the app name. It returns true when the response buffer is
   * still empty after the call.
   */
  private boolean registerDevice(Context context, String registrationId)
  {
    HashMap<String,String> parameters = new HashMap<String,String>();
    parameters.put("deviceid", registrationId);
    parameters.put("devicemodel", getDeviceName());
    parameters.put("applicationname", context.getString(MyMoviesApp.gcmAppNameResId));
    StringBuffer buffer = new StringBuffer();
    ServerResponseHandler responseHandler = new ServerResponseHandler();
    responseHandler.sendCommand(ServerCommand.CommandRegisterNotificationDevice, parameters, buffer);

    if(buffer.length() == 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Upper-cases the first letter found at the start or after whitespace; characters that are
   * neither letters nor whitespace do not end the wait for a letter. Example: "3d tv" becomes "3D
   * Tv", because the 3 leaves isNewWord set. Null or empty input comes back unchanged.
   */
  private String capitalizeWords(String content)
  {
    if(TextUtils.isEmpty(content))
      return content;

    char [] chars = content.toCharArray();

    boolean isNewWord = true;
    String result = "";

    for(char c : chars)
    {
      if(isNewWord && Character.isLetter(c))
      {
        result += Character.toUpperCase(c);
        isNewWord = false;
      }
      else
      {
        if(Character.isWhitespace(c))
          isNewWord = true;

        result += c;
      }
    }

    return result;
  }

  @Override
  public void onLoadStarted()
  {

  }


  /**
   * When loading completes, recounts persons and reloads the persons list with an empty search
   * text and the sort, role and item-type choices saved in the app's own preference file; the work
   * is posted to the UI thread.
   */
  @Override
  public void onComplete()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        MovieDatabase.getInstance().countPersonsAsync();

        SharedPreferences prefs = getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
        MovieDatabase.PersonSortOrder order = MovieDatabase.PersonSortOrder.fromValue(prefs.getInt("persons_sort_option", MovieDatabase.PersonSortOrder.NAME_ASCENDING.getValue()));
        MovieDatabase.PersonRole role = MovieDatabase.PersonRole.fromValue(prefs.getInt("persons_credited_as_option", MovieDatabase.PersonRole.ANY.getValue()));
        MovieDatabase.ItemType itemType = MovieDatabase.ItemType.fromValue(prefs.getInt("persons_credited_in_option", MovieDatabase.ItemType.ANY.getValue()));
        MovieDatabase.getInstance().fetchPersons("", order, role, itemType);
      }
    });
  }

  /**
   * Only the change to not-loading does anything: it shows the limit-reached error dialog.
   */
  @Override
  public void onLoadingChanged(boolean isLoading)
  {
    if(isLoading)
      return;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        new ErrorDialog(MainBaseActivity.this, getString(R.string.limit_reached_prompt), getString(R.string.limit_reached_title));
      }
    });
  }

  /**
   * An empty error gives the generic failure text; otherwise the reason is put into the message.
   */
  @Override
  public void onLoadError(final String error)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if(TextUtils.isEmpty(error))
        {
          showErrorDialog(getString(R.string.persons_reloading_failed));
        }
        else
        {
          showErrorDialog(String.format(getString(R.string.persons_reloading_failed_with_reason), error));
        }
      }
    });
  }

  @Override
  public void onProgress(int position, int size)
  {

  }

  @Override
  public void onProgress(int numInserted, int numUpdated, boolean success)
  {

  }

  @Override
  public void onProgress(int position, int size, String title)
  {

  }

  /**
   * Shows the error, turns automatic sync back on and lets the screen turn off again, clearing the
   * keep-screen-on flag that onSyncStarted and onPosterProgress set.
   */
  @Override
  public void onSyncFailed(final String error)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        new ErrorDialog(MainBaseActivity.this, error);
        AppSettings.getInstance().enableAutoSync();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  @Override
  public void onSyncFinished()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        AppSettings.getInstance().enableAutoSync();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  /**
   * Sets keep-screen-on whatever the value of active.
   */
  @Override
  public void onFinished(boolean active)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  @Override
  public void onSyncStarted()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        AppSettings.getInstance().enableAutoSync();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  /**
   * End of a sync pass. A result of 0 shows the already-synced dialog; in every case the pending
   * adding-queue notice is checked, the queue worker resumes and the screen may turn off again.
   */
  @Override
  public void onProgress(final int result)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        AppSettings.getInstance().enableAutoSync();
        if(result == 0)
        {
          showAlreadySyncDialog();
        }

        showAddingQueueNotice();
        AddToQueueManager.getInstance().resumeWorker();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  /**
   * ResultTask handles the import flags on the UI thread.
   */
  @Override
  public void onFlags(MovieDatabase.ImportFlags flags)
  {
    runOnUiThread(new ResultTask(this, flags));
  }

  /**
   * Titled with the app version string; not cancelable, so only OK closes it.
   */
  private void showErrorDialog(String error)
  {
    new AlertDialog.Builder(this)
            .setTitle(MyMoviesApp.appVersionResId)
            .setMessage(error)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                dialog.cancel();
              }
            })
            .create().show();
  }

  @Override
  public void onPosterProgress(final int start, final int count)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  @Override
  public void onHasItems(boolean active)
  {
    
  }


  // -----------------------------------------------------
  // OTHER METHODS 
  // -----------------------------------------------------

  public void showProgress(String message)
  {
    // While finishing, nothing is shown and progressDepth is not raised, so the matching dismiss
    // just stays at 0. Example: two calls give depth 2 and one dialog; the first hide leaves depth
    // 1 with the dialog still up, and the second hide closes it.
    if(isFinishing()) return;
    
    // Only the first level creates the dialog, so messages from later nested callers are not
    // shown.
    if(0 == progressDepth)
    {
      progressDialog = ProgressDialog.show(this, "", message, true, false);
      progressDialog.setCanceledOnTouchOutside(false);
    }

    progressDepth++;
  }


  /**
   * Shows pending progress dialog with a negative button.
   * @param buttonText Text of the negative button.
   * @param listener Listener that will be called when the button is pressed.
   */
  public void showProgressWithCancel(String buttonText, DialogInterface.OnClickListener listener)
  {
    // Nests like showProgress, but the dialog has a fixed wait message and a negative button wired
    // to listener. The button exists only when this call is the one that creates the dialog.
    if(isFinishing()) return;

    if(0 == progressDepth)
    {
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.wait));
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, listener);
      progressDialog.show();
    }

    progressDepth++;
  }
  
  /**
   * force drops every level and closes the dialog at once, as onDestroy does. Otherwise one level
   * is removed, with a floor of 0, and the dialog closes only at 0 and only while the activity is
   * not finishing.
   */
  public void dismissProgress(boolean force)
  {
    if(force)
    {
      progressDepth = 0;
      if(null != progressDialog)
      {
        progressDialog.cancel();
        progressDialog = null;
      }
      return;
    }

    progressDepth--;
    if(progressDepth < 0)
    {
      progressDepth = 0;
    }
    
    if(null != progressDialog && 0 == progressDepth && !isFinishing())
    {
      progressDialog.cancel();
      progressDialog = null;
    }
  }



  /**
   * Hides by the given field's window token rather than the focused view; a null field is ignored.
   */
  public void hideKeyboardFor(EditText editText)
  {
      if(null != editText)
      {
          InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
  }

  /**
   * Tells a screen whether the pending arguments are meant for it. With nothing pending the answer
   * is false; a null or UNDEFINED type matches anything pending; otherwise the ordinal stamped by
   * saveCurrentArguments must match fragmentType.
   */
  public boolean matchesPendingArguments(Screens.ScreenType fragmentType)
  {
    if(null == pendingArguments)
      return false;

    if(null == fragmentType || fragmentType == Screens.ScreenType.UNDEFINED)
      return true;

    if(!pendingArguments.containsKey("MyMoviesFragmentHelper_fragment_type"))
      return false;

    Screens.ScreenType type = Screens.ScreenType.fromOrdinal(pendingArguments.getInt("MyMoviesFragmentHelper_fragment_type"));

    return type == fragmentType;
  }

  /**
   * Shows the resource text in an ErrorDialog.
   */
  @Override
  public void showMessage(int resourceID)
  {
    new ErrorDialog(this, getString(resourceID));
  }

  /**
   * Lets a fragment ask to be popped. Only a Customizable fragment whose isCustomizable is false
   * is popped; any other call does nothing.
   */
  public void handleFragmentBack(Fragment fragment)
  {
    if(fragment instanceof Customizable)
    {
      if(!((Customizable)fragment).isCustomizable())
      {
        goBack();
      }
    }
  }

  /**
   * Creates the detector and sensor manager on first use and adds the listener only once. Every
   * call registers the detector for the accelerometer at normal rate, with this activity as the
   * detector's only listener.
   */
  public void addShakeListener(OnShakeListener listener)
  {
    if (null == shakeDetector)
    {
      shakeDetector = new ShakeDetector();
      sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
    }

    synchronized (sensorListeners)
    {
      if(!sensorListeners.contains(listener))
        sensorListeners.add(listener);
    }

    shakeDetector.enable();
    shakeDetector.setListener(this);
    sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
  }

  /**
   * When the last listener is removed, the accelerometer is unregistered and both objects are
   * dropped, so the next addShakeListener starts again from scratch.
   */
  public void removeShakeListener(OnShakeListener listener)
  {
    synchronized (sensorListeners)
    {
      if(sensorListeners.contains(listener))
        sensorListeners.remove(listener);
    }

    if (0 == sensorListeners.size())
    {
      if (null != sensorManager)
        sensorManager.unregisterListener(shakeDetector);

      sensorManager = null;
      if (null != shakeDetector)
        shakeDetector.setListener(null);

      shakeDetector = null;
    }
  }

  /**
   * Passes each shake to the listeners while holding the list's lock, so the synchronized add and
   * remove cannot change the list during the loop.
   */
  @Override
  public void onShake()
  {
    synchronized (sensorListeners)
    {
      for(OnShakeListener listener : sensorListeners)
        listener.onShake();
    }
  }

  /**
   * Shows a screen with no arguments; a reused main-tab fragment then keeps the arguments it
   * already had.
   */
  public void navigateTo(ScreenType screen)
  {
    showScreen(screen, null);
  }

  /**
   * DownloadHost queries: device size class, network availability and whether content is allowed.
   */
  @Override
  public String getDeviceType()
  {
    return ServerClient.getDeviceSizeClass();
  }

  @Override
  public boolean isOnline()
  {
    return ServerApi.isNetworkAvailable(this, false);
  }


  @Override
  public boolean isUnrestricted()
  {
    return ((MyMoviesApp)getApplicationContext()).isContentAllowed();
  }

  /**
   * ReleaseTask handles the message and the trailer flag on the UI thread.
   */
  @Override
  public void onSyncCheckFailed(final String message, boolean playTrailerIfExists, boolean forceTrailerPlay)
  {
    runOnUiThread(new ReleaseTask(this, playTrailerIfExists, message));
  }

  /**
   * Tries every screen type's saved key, so whatever saveFragments stored goes back into the
   * cache.
   */
  private void restoreFragments(Bundle savedInstanceState)
  {
    for(ScreenType type : ScreenType.values())
    {
      String tag = type.savedFragmentTag();
      if(savedInstanceState.containsKey(tag))
        cachedFragments.put(type, getFragmentManager().getFragment(savedInstanceState, tag));
    }
  }

  /**
   * Prepares the transaction for showing screen. Each cached fragment of another screen is hidden
   * if it is a main tab, with onPause called directly, and removed otherwise. The cached fragment
   * of screen itself is left alone unless a non-empty fragmentTag differs from its tag, in which
   * case it is hidden or removed the same way. Fragments that are only on the back stack and not
   * cached are not touched.
   */
  private void updateFragmentVisibility(FragmentTransaction transaction, ScreenType screen, String fragmentTag)
  {
    for(Map.Entry<ScreenType, Fragment> entry : cachedFragments.entrySet())
    {
      if(entry.getKey() != screen)
      {
        if(entry.getKey().isMainTab())
        {
          transaction.hide(entry.getValue());
          entry.getValue().onPause();
        }
        else
        {
          transaction.remove(entry.getValue());
        }
      }
      else
      {
        if(!TextUtils.isEmpty(fragmentTag))
        {
          if (!entry.getValue().getTag().equals(fragmentTag))
          {
            if (entry.getKey().isMainTab())
            {
              transaction.hide(entry.getValue());
              entry.getValue().onPause();
            }
            else
            {
              transaction.remove(entry.getValue());
            }
          }
        }
      }
    }
  }

  /**
   * Maps a queue status to a dialog title; any other status gives an empty title.
   */
  private String getInfoTitle(QueueStatus status)
  {
    switch(status)
    {
      case FREE_LIMIT_REACHED:
      case CHECK_SYNCHRONIZATION_STATE_FAILED:
      case ITEM_ADDING_API_COMMAND_FAILED:
        return getString(R.string.adding_failed);
      case SYNCHRONIZATION_REQUIRED:
        return getString(R.string.sync_req);
      default:
        return "";
    }
  }

  /**
   * details fills the placeholder of the generic adding-failed message, and the free-limit case
   * embeds the limit-reached prompt text.
   */
  private String getInfoMessage(QueueStatus status, String details)
  {
    switch(status)
    {
      case FREE_LIMIT_REACHED:
        return String.format(getString(R.string.adding_failed_message_limit_reached), getString(R.string.limit_reached_prompt));
      case SYNCHRONIZATION_REQUIRED:
        return getString(R.string.adding_failed_message_sync_required);
      case CHECK_SYNCHRONIZATION_STATE_FAILED:
        return String.format(getString(R.string.adding_failed_message), details);
      case ITEM_ADDING_API_COMMAND_FAILED:
        return String.format(getString(R.string.adding_failed_message), details);
      default:
        return "";
    }
  }

  /**
   * Ignores an empty queue and a user cancel. For any other status it shows a dialog on the UI
   * thread: sync required asks yes or no and starts a sync on yes, and any other status offers OK,
   * which opens the adding-queue screen. The title argument is what fills the message's
   * placeholder.
   */
  @Override
  public void onStatus(final QueueStatus status, final String title, final String details)
  {
    if(status == QueueStatus.QUEUE_IS_EMPTY || status == QueueStatus.USER_CANCELLED)
      return;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        String message = getInfoMessage(status, title);
        String infoTitle = getInfoTitle(status);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainBaseActivity.this);
        builder.setTitle(infoTitle).setMessage(message);

        if(status == QueueStatus.SYNCHRONIZATION_REQUIRED)
        {
          builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              MovieDatabase.getInstance().startSync(MainBaseActivity.this);
              dialog.dismiss();
            }
          });

          builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
        }
        else
        {
          builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              navigateTo(Screens.ScreenType.ADDING_QUEUE);
              dialog.dismiss();
            }
          });

        }

        builder.create().show();
      }
    });
  }

  /**
   * Reuses the cached fragment of a main tab when there is one; otherwise it builds a new fragment
   * for the screen type and caches it if the screen is a main tab. New arguments replace the old
   * ones in place, and null arguments leave a reused fragment's arguments as they were. A type
   * with no case here logs an error and yields null.
   */
  private Fragment createFragment(ScreenType screen, Bundle arguments)
  {
    Fragment fragment = null;

    // Only main tabs are looked up in the cache; every other screen gets a new fragment on each
    // call.
    if(screen.isMainTab() && cachedFragments.containsKey(screen))
      fragment = cachedFragments.get(screen);

    if(fragment == null)
    {
      switch (screen)
      {
        case COLLECTION_VIEW:
          fragment = new TabletCollectionFragment();
          break;

        case PERSONS:
          fragment = new PersonsFragment();
          break;

        case RELEASES:
          fragment = new ReleasesFragment();
          break;

        case REMOTE:
          fragment = new RemoteFragment();
          break;

        case SETTINGS:
          fragment = new SettingsFragment();
          break;

        case TRAILERS:
          fragment = new TrailersListFragment();
          break;

        case FRIENDS:
          fragment = new FriendsFragment();
          break;

        case PROFILE:
          fragment = new ProfileFragment();
          break;

        case EDIT_PROFILE:
          fragment = new EditProfileFragment();
          break;

        case SERVER:
          fragment = new ServerFragment();
          break;

        case PERSON_DETAILS:
          fragment = new PersonDetailsFragment();
          break;

        case ONLINE_COLLECTION_SETTINGS:
          fragment = new OnlineCollectionSettingsFragment();
          break;

        case INTERFACE_CUSTOMIZATION_SETTINGS:
          fragment = new InterfaceSettingsFragment();
          break;

        case LIST_CUSTOMIZATION_SETTINGS:
          fragment = new ListCustomizationSettingsFragment();
          break;

        case BOX_SETS_SETTINGS:
          fragment = new BoxSetsSettingsFragment();
          break;

        case PERSONALIZATION_SETTINGS:
          fragment = new PersonalizationSettingsFragment();
          break;

        case CLEAR_COLLECTION_SETTINGS:
          fragment = new ClearCollectionSettingsFragment();
          break;

        case PARENTAL_CONTROL_SETTINGS:
          fragment = new ParentalControlsFragment();
          break;

        case NEWS_SELLER_SETTINGS:
          fragment = new NewsletterSettingsFragment();
          break;

        case REMOTE_SETTINGS:
          fragment = new RemoteSettingsFragment();
          break;

        case CREATE_PASSWORD:
          fragment = new CreatePasswordFragment();
          break;

        case SOCIAL_NETWORKS_SETTINGS:
          fragment = new SocialNetworksSettings();
          break;

        case ADD_WMC_PLAYER_SETTINGS:
          fragment = new WmcPlayerSettingsFragment();
          break;

        case ADD_DUNE_PLAYER_SETTINGS:
          fragment = new AddDunePlayerFragment();
          break;

        case ADD_XBMC_PLAYER_SETTINGS:
          fragment = new AddXbmcPlayerFragment();
          break;

        case ADD_DUNE_BRIDGE_PLAYER_SETTINGS:
          fragment = new AddDuneBridgePlayerFragment();
          break;

        case COLLECTION_ITEM_DETAILS:
          fragment = new CollectionItemDetailsFragment();
          break;

        // This screen and the next four get an initial off state set right after construction.
        case DOWNLOADS:
          fragment = new DownloadsFragment();
          ((DownloadsFragment)fragment).setParentalUnlocked(false);
          break;

        case MOVIE_DISC_COPIER:
          fragment = new DiscCopierFragment();
          ((DiscCopierFragment)fragment).setRefreshing(false);
          break;

        case MUSIC_DISC_COPIER:
          fragment = new MusicDiscCopierFragment();
          ((MusicDiscCopierFragment)fragment).setRefreshEnabled(false);
          break;

        case MONITORING:
          fragment = new MonitoringFragment();
          ((MonitoringFragment)fragment).setActive(false);
          break;

        case VIDEO_CONVERTER:
          fragment = new VideoConverterFragment();
          ((VideoConverterFragment)fragment).setActive(false);
          break;

        case SERVER_ITEM_PROPERTIES:
          fragment = new ServerItemPropertiesFragment();
          break;

        case MOVIE_DETAILS_LOAN_TO:
          fragment = new LoanToFragment();
          break;

        case ADD_TITLE:
          fragment = new AddTitleFragment();
          break;

        case CREATE_TITLE:
          fragment = new CreateTitleFragment();
          break;

        case REPORT_MISSING_DISC_TITLE:
          fragment = new ReportMissingDiscTitleFragment();
          break;

        case CONTRIBUTE:
          fragment = new ContributeListFragment();
          break;

        case MOVIE_DETAILS_PURCHASED:
          fragment = new PurchaseDetailsFragment();
          break;

        case MOVIE_DETAILS_WATCHED:
          fragment = new WatchedEventsFragment();
          break;

        case MOVIE_DETAILS_CATEGORIES:
          fragment = new CategoriesFragment();
          break;

        case MOVIE_DETAILS_EDITTEXT:
          fragment = new EditTextFragment();
          break;

        case REMOTE_MOUSE_AND_KEYBOARD:
          fragment = new RemoteMouseFragment();
          break;

        case REMOTE_MOUSE_AND_KEYBOARD_SETTINGS:
          fragment = new RemoteMouseSettingsFragment();
          break;

        case MOVIE_DETAILS_SEASONS_LIST:
          fragment = new SeasonsListFragment();
          break;

        case MOVIE_DETAILS_EPISODES_LIST:
          fragment = new EpisodesListFragment();
          break;

        case COVER_SIZE_SETTINGS:
          fragment = new CoverSizeSettingsFragment();
          break;

        case MOVIE_DETAILS_CONNECTED_ITEMS:
          fragment = new ConnectedItemsFragment();
          break;

        case BARCODE_SCANNER:
          fragment = new BarcodeScannerFragment();
          break;

        case BATCH_SCAN_RESULTS:
          fragment = new BatchScanResultsFragment();
          break;

        case COLLECTION_FILTER_LIST:
          fragment = new CollectionFilterListFragment();
          break;

        case CREATE_COLLECTION_LIST_FILTER:
          fragment = new CollectionFilterFragment();
          break;

        case COLLECTION_LIST_FILTER_PROPERTY_VALUE:
          fragment = new CollectionFilterPropertyFragment();
          break;

        case SHOW_URL:
          fragment = new WebHelpFragment();
          break;

        case ADD_WATCHED_EVENT:
          fragment = new AddWatchedEventFragment();
          break;

        case BOX_SETS_IMPORT:
          fragment = new BoxSetsImportFragment();
          break;

        case SEARCH_FRIENDS:
          fragment = new SearchFriendsFragment();
          break;

        case FRIENDS_BLACK_LIST:
          fragment = new BlockedFriendsFragment();
          break;

        case FRIEND_COLLECTION:
          fragment = new FriendCollectionFragment();
          break;

        case IN_FRIENDS_COLLECTIONS:
          fragment = new FriendsCollectionsFragment();
          break;

        case CONTRIBUTE_PARAMETER:
          fragment = new ContributeFragment();
          break;

        case SELECT_POSTER:
          fragment = new SelectPosterFragment();
          break;

        case SELECT_BACKDROP:
          fragment = new SelectBackdropFragment();
          break;

        case CUSTOMIZE_PERSONALIZATION_DIALOG_SETTING:
          fragment = new CustomizePersonalizationFragment();
          break;

        case DISC_TITLES_PERSONAL_DATA_DEFAULT_VALUES_SETTING:
          fragment = new DiscTitlesDefaultsSettingsFragment();
          break;

        case MOVIE_PERSONAL_DATA_DEFAULT_VALUES_SETTING:
          fragment = new MovieDefaultValuesSettings();
          break;

        case TV_SERIES_PERSONAL_DATA_DEFAULT_VALUES_SETTING:
          fragment = new AudioTrackAdapter();
          break;

        case PERSONAL_DATA:
          fragment = new PersonalDataFragment();
          break;

        case ADDING_QUEUE:
          fragment = new AddingQueueFragment();
          break;

        case PICK_TWO_IMAGES:
          fragment = new PickTwoImagesFragment();
          break;

        case REPORT_MISSING_MOVIE:
          fragment = new ReportMissingMovieFragment();
          break;

        case REPORT_MISSING_TV_SERIES:
          fragment = new ReportMissingTvSeriesFragment();
          break;

        case DETAILS_PAGE_CUSTOMIZATION_SETTING:
          fragment = new DetailsPageCustomizationFragment();
          break;

        case DISC_DETAILS_PAGE_CUSTOMIZATION_SETTING:
          fragment = new DiscDetailsPageCustomizationFragment();
          break;

        case MOVIE_DETAILS_PAGE_CUSTOMIZATION_SETTING:
          fragment = new MovieDetailsCustomizationFragment();
          break;

        case TV_SERIES_DETAILS_PAGE_CUSTOMIZATION_SETTING:
          fragment = new TvSeriesDetailsCustomizationFragment();
          break;

        case EPISODE_DETAILS_PAGE_CUSTOMIZATION_SETTING:
          fragment = new EpisodeDetailsCustomizationFragment();
          break;

        case COPY_COLLECTION:
          fragment = new CopyCollectionFragment();
          break;

        case LOGIN:
          fragment = new LoginFragment();
          break;

        case LOST_ACCOUNT:
          fragment = new LostAccountFragment();
          break;

        case EDIT_TITLE:
          fragment = new EditTitleFragment();
          break;

        default:
          Log.e("VideoShelf Fragments", "MainBaseActivity.getFragment() - Add here creation of fragment!");
          break;
      }

      if (screen.isMainTab())
        cachedFragments.put(screen, fragment);
    }

    if (fragment != null)
    {
      if (arguments != null)
      {
        // The platform refuses setArguments on a fragment that is already active, so a reused
        // fragment's Bundle is emptied and refilled instead.
        if (fragment.getArguments() != null)
        {
          fragment.getArguments().clear();
          fragment.getArguments().putAll(arguments);
        }
        else
          fragment.setArguments(arguments);
      }
    }

    return fragment;
  }

  public void showScreen(ScreenType screen, Bundle arguments)
  {
    showScreenWithTag(screen, null, arguments);
  }

  /**
   * Main navigation entry. A non-customizable screen that is not yet added is pushed: it goes onto
   * the fragment back stack, locks the drawer closed and sits above the current entries. Any other
   * screen clears the screen stack and becomes the only entry. Example: root A, then
   * non-customizable B gives [A, B]; a customizable C after that leaves [C].
   */
  public void showScreenWithTag(ScreenType screen, String fragmentTag, Bundle arguments)
  {
    cancelExitConfirmation();
    drawerLayout.closeDrawer(leftDrawer);

    Fragment fragment = createFragment(screen, arguments);
    // A screen type with no fragment changes nothing beyond closing the drawer and cancelling the
    // exit prompt.
    if(null == fragment)
      return;

    Customizable customizable = null;

    if(fragment instanceof Customizable)
      customizable = (Customizable)fragment;

    if(fragment instanceof DrawerLayout.DrawerListener)
      drawerListener = (DrawerLayout.DrawerListener)fragment;
    else
      drawerListener = null;

    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    updateFragmentVisibility(transaction, screen, fragmentTag);

    // The isAdded check keeps a non-customizable screen that is already attached from being pushed
    // twice; it then clears the stack like a root.
    if(customizable != null && !customizable.isCustomizable() && !fragment.isAdded())
    {
      transaction.addToBackStack(null);
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    else
    {
      fragmentStack.clear();
    }

    // The entry is pushed before the transaction commits, so getCurrentScreen already reports the
    // new screen while the transaction is pending.
    fragmentStack.push(new ScreenEntry(screen, TextUtils.isEmpty(fragmentTag) ? screen.fragmentTag() : fragmentTag));

    // The lookup goes by tag rather than by fragment.isAdded(). A cached main-tab fragment that is
    // found here is shown again, and its onResume is called directly because a show does not
    // resume it. One that was popped off the back stack is added again and shown too, since it
    // may have been hidden while it was out.
    boolean added = fragmentManager.findFragmentByTag(TextUtils.isEmpty(fragmentTag) ? screen.fragmentTag() : fragmentTag) != null;
    if(added)
    {
      transaction.show(fragment);
      fragment.onResume();
    }
    else
    {
      transaction.add(R.id.fragment_container, fragment, TextUtils.isEmpty(fragmentTag) ? screen.fragmentTag() : fragmentTag);
      transaction.show(fragment);
    }

    transaction.commitAllowingStateLoss();
  }

  @Override
  public void onItemsFailed(ArrayList<QueueItem> failed, String expectedSyncDate)
  {
  }


  /**
   * Compares the batch just queued with everything in the queue; when both are the same size the
   * batch is the whole queue and no toast is shown. Example: 2 queued while the queue holds 5
   * shows a toast built from 2 and 5. loadAllItems runs on the calling thread, and only the toast
   * is posted to the UI thread.
   */
  @Override
  public void onItemsQueued(ArrayList<AddToQueueManager.QueueItem> items)
  {
    final int count = items.size();
    ArrayList<AddToQueueManager.QueueItem> allItems = AddToQueueManager.getInstance().loadAllItems();

    final int total = allItems.size();
    if(count == total)
      return;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(MainBaseActivity.this, String.format(getString(R.string.adding_queue_extended), count, total), Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Posts a toast built from adding_items_started and count to the UI thread.
   */
  @Override
  public void onItemCount(final int count)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(MainBaseActivity.this, String.format(getString(R.string.adding_items_started), count), Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Shows a server message. Both variants are not cancelable, so the message is marked displayed
   * only through a button. A question's Yes opens confirmUrl either as a video id in the in-app
   * player activity or as a URI in a viewing app; No only marks the message.
   */
  @Override
  public void onMessageLoaded(final MessageManager.Message message)
  {
    if(message == null)
      return;

    if(message.isQuestion)
    {
      new AlertDialog.Builder(this)
              .setMessage(message.text)
              .setCancelable(false)
              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int id)
                {
                  dialog.cancel();
                  MessageManager.getInstance().markMessageDisplayed(message.messageId);

                  if (message.isYouTube)
                  {
                    Intent intent = new Intent(MainBaseActivity.this, PlayYoutubeTrailerActivity.class);
                    intent.putExtra("YoutubeVideoId", message.confirmUrl);
                    startActivity(intent);
                  }
                  else
                  {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.confirmUrl)));
                  }
                }
              })
              .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int id)
                {
                  dialog.cancel();
                  MessageManager.getInstance().markMessageDisplayed(message.messageId);
                }
              })
              .create().show();
    }
    else
    {
      new AlertDialog.Builder(this)
              .setMessage(message.text)
              .setCancelable(false)
              .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int id)
                {
                  dialog.cancel();
                  MessageManager.getInstance().markMessageDisplayed(message.messageId);
                }
              })
              .create().show();
    }
  }

  @Override
  public void onIdle()
  {

  }

  @Override
  public void onItemAdded()
  {

  }

  @Override
  public void onItemRemoved()
  {

  }

  @Override
  public void onProgressUpdated()
  {

  }

  // =====================================================
  //  IMPLEMENTATION OF DownloadManager.DownloadListener
  // =====================================================

  @SuppressLint("StringFormatInvalid")

  @Override public void onDownloadStarted(String message)
  {
    Toast.makeText(MainBaseActivity.this, String.format(getString(R.string.downloading_item), message), Toast.LENGTH_SHORT).show();
  }

  @SuppressLint("StringFormatInvalid")

  @Override public void onStatusChanged(String message, DownloadManager.DownloadStatus status)
  {
    // Only a completed download is announced; other statuses show nothing.
    if(status == DownloadManager.DownloadStatus.COMPLETED)
      Toast.makeText(MainBaseActivity.this, String.format(getString(R.string.downloading_item_completed), message), Toast.LENGTH_SHORT).show();
  }

  /**
   * Does nothing before the toggle exists. The icon is a theme attribute resolved to a drawable,
   * so it follows the current theme.
   */
  public void setToolbarIcon(int toolbarIcon)
  {
    if(null == drawerToggle)
    {
      return;
    }
    drawerToggle.setHomeAsUpIndicator(ThemeAttributes.getThemeDrawable(getApplicationContext(), toolbarIcon));
  }

  /**
   * With the indicator disabled, the toggle sends toolbar icon clicks to the navigation listener
   * set in setupToolbarAndDrawer instead of opening the drawer.
   */
  public void setToggleEnabled(boolean b)
  {
    if (b)
      drawerToggle.setDrawerIndicatorEnabled(true);
    else
      drawerToggle.setDrawerIndicatorEnabled(false);
  }

  /**
   * Requests focus first, then asks for the keyboard with SHOW_IMPLICIT; a null field is ignored.
   */
  public void focusAndShowKeyboard(EditText textview)
  {
    if(null == textview)
      return;

    textview.requestFocus();
    InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    imm.showSoftInput(textview, InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * callback may be null; when given, it runs on OK or when the dialog is cancelled. The purchase
   * flows here pass one that restarts through the splash screen.
   */
  private void showPurchaseSuccess(final Callback callback)
  {
    AlertDialog alertDlg = new AlertDialog.Builder(this)
        .setTitle(R.string.upgrade_successful)
        .setMessage(R.string.dialog_purchase_successful)
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if(null != callback)
              callback.onComplete();
          }
        })
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            if(null != callback)
              callback.onComplete();
          }
        })
        .create();

    alertDlg.show();
  }
}
