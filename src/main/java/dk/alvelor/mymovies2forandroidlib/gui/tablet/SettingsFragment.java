/*
 * Runs the tablet settings screen: it loads the preference tree from XML, fills lists such as
 * country, language, storage and actor count, and wires click and change listeners that write to
 * AppSettings or open sub-screens through MainBaseActivity. While resumed it listens to
 * MovieDatabase sync and progress events; each one is moved to the UI thread and passed through
 * setSyncPrefsEnabled, which locks the sync-related entries and keeps the screen on during a sync.
 * The fields syncing, copyPending and debugTapCount carry state between those callbacks and the
 * listeners. The inner WhsConnectDialog pings a server, stores a local and web host pair, and can
 * register remote bridge players. Coupon redemption and purchase flows also start here.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.Command;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.ConnectionState;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.ResponseCallback;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.WmcClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.WmcClient.WmcListener;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.CreatePDFReportActivity;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.SplashScreenActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings.StorageLocation;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper.ButtonSpec;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper.TextInputListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.CoverSize;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DisplayOptions;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImportFlags;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.MovieDatabaseListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ProgressListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.SyncListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonalizationSettingsFragment.PromptType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.CountryListPreference;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference.CheckedChangeListener;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesPreferenceCategoryWithButton;
import dk.alvelor.mymoviesforandroidfree.R;

import app.billing.PurchaseManager;
import app.movies.model.FileInfo;
import app.util.AppUtils;
import app.util.AppUtils.BooleanCallback;
import app.util.AppUtils.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class SettingsFragment extends BaseSettingsFragment implements TabletFragmentMarker, SyncListener, ProgressListener, MovieDatabaseListener {
    /**
     * Summary text is rebuilt from the stored cover size by updateCoverSizeSummary, on create and
     * again after the cover size sub-screen returns.
     */
    private Preference coverSizePref = null;
    private MyMoviesPreferenceCategoryWithButton syncCategory = null;
    private Preference syncPref = null;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment; exportAndEmail posts its completion through it so that UI work happens there and
     * not on the export thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Built on the first exportAndEmail call and reused afterwards; each later export starts a new
     * Thread around this same Runnable.
     */
    private Runnable backgroundRequest = null;
    private ListPreference connectWhs;
    /**
     * Mirrors the last value passed to setSyncPrefsEnabled (true while a sync or check is
     * running), so the progress callbacks can skip locking the entries again.
     */
    private boolean syncing = false;
    private View rootView = null;
    /**
     * Set by syncForCopy and cleared in onFlags just before copyCollection runs, so one copy
     * request opens the copy step at most once.
     */
    private boolean copyPending = false;
    private ListPreference actorsPref;
    private Preference whsPref;
    private CountryListPreference countryPref;
    private ListPreference languagePref;
    private Preference parentalPref;
    /**
     * Counts taps on the version entry; setupDebugPreferences resets it to 0 on every onCreate, so
     * the debug entries start hidden.
     */
    private int debugTapCount = 0;
    /**
     * Kept as a field because setupPreferences takes the category off the screen; without this
     * reference it could not be added back after the third tap.
     */
    private PreferenceCategory debugCategory = null;

    /**
     * Marks the copy as pending before the refresh starts, so that onFlags opens the copy step
     * once this sync ends. The showCovers flag tells the database why the refresh is running.
     */
    private void syncForCopy() {
        copyPending = true;
        // Three refresh variants appear in this class: this one turns covers on, confirmSyncNow
        // leaves covers and ratings off, and the SyncSetting click turns ratings on; all three set
        // checkForUpdates.
        DisplayOptions displayOptions = new DisplayOptions();
        displayOptions.showCovers = true;
        displayOptions.showRatings = false;
        displayOptions.checkForUpdates = true;
        displayOptions.compact = false;
        MovieDatabase.getInstance().refresh(getActivity(), displayOptions);
    }

    /**
     * With parental controls enabled, the screen opens only after the passcode activity returns
     * RESULT_OK to onActivityResult under request code 17; with them disabled it opens at once.
     */
    private void openParentalControls() {
        boolean isEnabled = AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_enable", false);
        if (isEnabled) {
            Intent passcodeIntent = new Intent(getActivity(), PasscodeActivity.class);
            passcodeIntent.setAction("check_passcode");
            startActivityForResult(passcodeIntent, 17);
            return;
        }
        ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.PARENTAL_CONTROL_SETTINGS, null);
    }

    /**
     * Switching storage means rebuilding the local data at the new path, so the dialog cannot be
     * dismissed by tapping outside and the user must choose OK or Cancel.
     */
    private void confirmStorageChange() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.sync_req).setMessage(R.string.change_store_prompt).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The change listener returns true, so by the time OK is tapped connectWhs already
                // holds the chosen path.
                String path = connectWhs.getValue();
                updateStorageEntries(path);
                // The database and the add-to-queue worker are shut down before the cache is
                // cleared and the storage path changes, then reopened after the folders exist at
                // the new location.
                MovieDatabase.getInstance().close();
                AddToQueueManager.getInstance().stopWorkerThread();
                AppSettings.getInstance().clearCache();
                // The sync date and timestamp are blanked so the next sync treats the new location
                // as empty; commit() writes synchronously, so the new storage value is saved
                // before createFolders and openDatabase run.
                AppSettings.getInstance().getAppPreferences().edit().putString("synchronized_date", "").putString("synchronized_timestamp", "").putString("storage", path).commit();
                AppSettings.getInstance().createFolders();
                MovieDatabase.getInstance().openDatabase(getActivity());
                AddToQueueManager.getInstance().attach(getActivity());
                dialog.cancel();
                AppSettings.getInstance().enableAutoSync();
                // Ends by asking whether to sync now, so the freshly opened database at the new
                // location can be filled right away.
                confirmSyncNow();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * Confirms a redeemed coupon by showing the grace value that redeemCoupon stored; both
     * dismissing and OK refresh the buy title and the drawer, since the coupon may change what the
     * free user sees.
     */
    private void showCouponValid() {
        // Decoded with the same key string that redeemCoupon passed to encryptXorBase64, so the
        // round trip returns the server's text; if that text is 20, the message is formatted with
        // 20%.
        String grace = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CUCVS", ""), "CUCVS");
        String totalGrace = String.format(getString(R.string.dialog_coupon_confirmed), grace + "%");
        // Cancelable, so the OnCancelListener repeats the OK handler's refresh; a back press still
        // updates the buy title and drawer.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.coupon_is_valid).setMessage(totalGrace).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                updateBuyUnlimitedTitle();
                ((MainBaseActivity) getActivity()).refreshDrawer();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateBuyUnlimitedTitle();
                ((MainBaseActivity) getActivity()).refreshDrawer();
            }
        }).create().show();
    }

    /**
     * Shown instead of the coupon input when PurchaseManager.isUpgradeEligible is true; OK just
     * dismisses it.
     */
    private void showCouponInvalid() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.use_coupon).setMessage(R.string.dialog_no_coupon_for_grace).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Informational only; the neutral OK button closes it and nothing is imported from here.
     */
    private void showImportDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.import_data).setMessage(R.string.import_data_text).setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * Offered when the actor count moves to a later entry in the values list; Reload asks
     * MovieDatabase to load actors again, Cancel leaves the data as it is. The dialog cannot be
     * dismissed by tapping outside.
     */
    private void confirmReloadActors() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.reload_actors).setMessage(R.string.reload_actors).setCancelable(false).setPositiveButton(getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MovieDatabase.getInstance().loadActors(getActivity());
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Reached after a storage change and after a cover size change; Yes starts a refresh with
     * covers and ratings off and checkForUpdates on, No does nothing.
     */
    private void confirmSyncNow() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.sync_now_title).setMessage(R.string.sync_now_prompt).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DisplayOptions displayOptions = new DisplayOptions();
                displayOptions.showCovers = false;
                displayOptions.showRatings = false;
                displayOptions.checkForUpdates = true;
                displayOptions.compact = false;
                MovieDatabase.getInstance().refresh(getActivity(), displayOptions);
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Reached only from the free-user branch of setupPreferences and from showCouponValid, which
     * is reachable only through that same branch, so BuyUnlimited is still on the screen here.
     */
    private void updateBuyUnlimitedTitle() {
        Preference buyUnlimited = findPreference("BuyUnlimited");
        PurchaseManager.getInstance();
        // With a stored price the title is formatted with it; an empty or null price falls back to
        // the title without a price.
        String storedPrice = PurchaseManager.getStoredPrice(getActivity());
        if (!TextUtils.isEmpty(storedPrice)) {
            buyUnlimited.setTitle(String.format(getString(R.string.buy_unlimited), storedPrice));
        } else {
            buyUnlimited.setTitle(R.string.buy_unlimited_no_price);
        }
    }

    /**
     * Reads the int stored under key "1", defaulting to the THUMBNAIL id when nothing is stored;
     * any CoverSize other than MEDIUM or FULL_SIZE shows the thumbnail summary.
     */
    private void updateCoverSizeSummary() {
        switch (CoverSize.fromId(AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId()))) {
            case THUMBNAIL:
                this.coverSizePref.setSummary(R.string.cover_size_settings_thumb);
                return;
            case MEDIUM:
                this.coverSizePref.setSummary(R.string.cover_size_settings_medium);
                return;
            case FULL_SIZE:
                this.coverSizePref.setSummary(R.string.cover_size_settings_full_size);
                return;
            default:
                this.coverSizePref.setSummary(R.string.cover_size_settings_thumb);
                return;
        }
    }

    /**
     * Defaults to GROUP_ONLY when nothing is stored; every type other than DISABLED and ENABLED
     * shows the group-only summary.
     */
    private void updatePersonalizationSummary() {
        PromptType type = PromptType.fromValue(AppSettings.getInstance().getAppPreferences().getInt("PromptForPersonalizationType", PromptType.GROUP_ONLY.getValue()));
        switch (type) {
            case DISABLED:
                findPreference("PromptForPersonalization").setSummary(R.string.disabled);
                break;
            case ENABLED:
                findPreference("PromptForPersonalization").setSummary(R.string.enabled);
                break;
            default:
                findPreference("PromptForPersonalization").setSummary(R.string.group_only);
                break;
        }
    }

    /**
     * The entered text goes straight to redeemCoupon with no local checks; Cancel just dismisses.
     */
    private void showCouponInputDialog() {
        DialogHelper.showInputDialogWithCancel(getActivity(), 1, getString(R.string.dialog_use_coupon_title), "", getString(R.string.dialog_use_coupon_hint), "", new TextInputListener() {
            @Override
            public void onTextEntered(String coupon) {
                redeemCoupon(coupon);
            }
        }, new ButtonSpec(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        }), false, null);
    }

    /**
     * With either host missing it opens the connect dialog; with both set, a tap disconnects:
     * bridge players tied to the current local host are removed, a notice is shown, and both hosts
     * are cleared.
     */
    private void toggleWhsConnection() {
        String host = AppSettings.getInstance().getAppPreferences().getString("whs_host", "");
        String localHost = AppSettings.getInstance().getAppPreferences().getString("whs_local_host", "");
        // Both hosts must be non-empty to count as connected, which matches updateWhsSummary
        // showing the disconnect title only when both are set.
        if (host.equals("") || localHost.equals("")) {
            new WhsConnectDialog(getActivity()).show();
            return;
        }

        // At this point the stored local host is non-empty, so comparing it with the empty string
        // fails and removeBridgeIfChanged removes its bridge players and returns true; the notice
        // is therefore shown on every disconnect from here.
        if (removeBridgeIfChanged("")) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.remove_bridge_whs).setTitle(R.string.remove_bridge).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
        // Despite its name, reconnectWhs blanks both stored hosts, then refreshes the summary and
        // the drawer.
        reconnectWhs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 17 is the parental-controls passcode check and 29 is the clear-collection
        // passcode check. Only Activity.RESULT_OK counts, so a cancelled or failed passcode does
        // nothing.
        if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.PARENTAL_CONTROL_SETTINGS, null);
            }
        } else if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            ((MyMoviesApp) getActivity().getApplicationContext()).setParentalUnlocked(true);
            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.CLEAR_COLLECTION_SETTINGS, null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests an options menu so that onPrepareOptionsMenu is called, where the menu is
        // cleared.
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.settings);
        // Must run before setupPreferences, which removes the debug category from the screen; this
        // call first saves that category in debugCategory and resets the tap count.
        setupDebugPreferences();
        refreshParentalSummary();
        setupPreferences();
        // Both summary updates need whsPref and parentalPref, which setupPreferences assigns, so
        // they come after it.
        updateWhsSummary();
        updateParentalSummary();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the sync callbacks can switch keep-screen-on on this view as well as on the
        // window.
        this.rootView = inflater.inflate(R.layout.settings, container, false);
        return this.rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the host activity; returning true for every item marks all menu
        // selections as handled here.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        // Paired with addListener in onResume, so database callbacks reach this fragment only
        // while it is resumed.
        MovieDatabase.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item so no options from the host activity show on this screen.
        menu.clear();
    }

    @Override
    public void onResume() {
        // The listener is added first so no sync event is missed, then results from sub-screens
        // (clear collection, cover size) are applied, then the sync entries are set from the
        // database's current state.
        MovieDatabase.getInstance().addListener(this);
        refreshParentalSummary();
        applyClearCollection();
        applyCoverSizeChange();
        updatePersonalizationSummary();
        // On the UI thread runOnUiThread runs its Runnable at once, so onProgress(0) unlocks the
        // entries here before the isReady check below runs.
        if (MovieDatabase.getInstance().isSyncing()) {
            onSyncStarted();
        } else {
            onProgress(0);
        }
        // Runs after the branch above, so a ready database ends in the checking state: for
        // example, not syncing but ready gives unlocked by onProgress(0), then locked again with
        // the checking title and an empty summary.
        if (MovieDatabase.getInstance().isReady()) {
            setSyncPrefsEnabled(true);
            String checkingState = getString(R.string.checking_sync_state);
            this.syncPref.setTitle(checkingState);
            this.syncPref.setSummary("");
        }
        super.onResume();
    }

    /**
     * Opens the clear-collection screen directly unless collection editing is disallowed and
     * content is not yet allowed; in that case the passcode check runs first under request code
     * 29.
     */
    private void clearCollection() {
        boolean disallowRatingChanges = AppSettings.getInstance().getPreferences().getBoolean(getString(R.string.key_disallow_collection_editing), false);
        MyMoviesApp app2 = (MyMoviesApp) getActivity().getApplicationContext();
        if (!disallowRatingChanges || app2.isContentAllowed()) {
            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.CLEAR_COLLECTION_SETTINGS, null);
        } else {
            Intent passcodeIntent = new Intent(getActivity(), PasscodeActivity.class);
            passcodeIntent.setAction("check_passcode");
            startActivityForResult(passcodeIntent, 29);
        }
    }

    /**
     * Returns false when the stored local host equals localHost, ignoring case. Otherwise it
     * removes bridge players registered as storedHost + ":" + buildNumberText and returns true;
     * for a stored host nas.local that address is nas.local:buildNumberText.
     */
    private boolean removeBridgeIfChanged(String localHost) {
        String current = AppSettings.getInstance().getAppPreferences().getString("whs_local_host", "");
        if (current.equalsIgnoreCase(localHost)) {
            return false;
        }
        // Bridge players are keyed by host and buildNumberText joined with a colon, the same form
        // addRemoteBridges uses when adding them.
        ServerTracker.getInstance().removeDuneBridgePlayersByIp(current + ":" + MyMoviesApp.buildNumberText);
        return true;
    }

    /**
     * Sets the summary to the label whose position matches value in the values array and reports
     * whether value comes later in that array than the stored count (default 10). The listener
     * calls it before the new value is saved, so "current" is still the old choice. value must be
     * one of the entries.
     */
    private boolean updateActorsCount(String value) {
        String current = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
        String[] actorsCoutKeys = getActivity().getResources().getStringArray(R.array.settings_actors_values);
        ArrayList<String> actorsCoutKeysList = new ArrayList(Arrays.asList(actorsCoutKeys));
        int newIndex = actorsCoutKeysList.indexOf(value);
        int oldIndex = actorsCoutKeysList.indexOf(current);
        String[] actorsCount = getActivity().getResources().getStringArray(R.array.settings_actors);
        this.actorsPref.setSummary(actorsCount[newIndex]);
        // With the values in rising order, moving from 10 to a later, larger entry returns true
        // and prompts a reload; moving to an earlier entry returns false.
        return newIndex > oldIndex;
    }

    private void setupPreferences() {
        // Shared builder used only by the logout listener; each tap sets title, message and
        // buttons again before create().
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Preference buyUnlimited = findPreference("BuyUnlimited");
        final Preference useCoupon = findPreference("UseCoupon");
        // Three cases: on the store build both purchase entries are removed, for a free user they
        // are wired up, and for anyone else (not free) they are removed as well.
        if (PurchaseManager.isAmazonBuild(getActivity())) {
            getPreferenceScreen().removePreference(buyUnlimited);
            getPreferenceScreen().removePreference(useCoupon);
        } else if (PurchaseManager.isFreeUser(getActivity())) {
            updateBuyUnlimitedTitle();
            buyUnlimited.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainBaseActivity) getActivity()).showWaitDialog();
                    PurchaseManager.getInstance().launchPurchase(getActivity(), new BooleanCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ((MainBaseActivity) getActivity()).hideProgressDialog();
                                // A successful purchase shows a confirmation; closing it by OK or
                                // back restarts at the splash screen through
                                // startActivityAndFinish.
                                if (isSuccess) {
                                    showPurchaseSucceeded(new Callback() {
                                        @Override
                                        public void onComplete() {
                                            ((MainBaseActivity) getActivity()).startActivityAndFinish(SplashScreenActivity.class);
                                        }
                                    });
                                    return;
                                }
                                showPurchaseFailed((Callback) null);
                            }
                        }
                    });
                    return true;
                }
            });
            useCoupon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    PurchaseManager.getInstance();
                    // An eligible user gets the coupon-invalid dialog and no input dialog;
                    // otherwise the coupon input is shown.
                    if (PurchaseManager.isUpgradeEligible(getActivity())) {
                        showCouponInvalid();
                    } else {
                        showCouponInputDialog();
                    }
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(buyUnlimited);
            getPreferenceScreen().removePreference(useCoupon);
        }
        // The category's button reads Cancel and calls markReloadPending; setSyncPrefsEnabled
        // shows it during a sync and hides it otherwise.
        this.syncCategory = (MyMoviesPreferenceCategoryWithButton) findPreference("SyncCategory");
        this.syncCategory.setButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MovieDatabase.getInstance().markReloadPending();
            }
        });
        // A manual sync refreshes with ratings on and covers off.
        this.syncPref = findPreference("SyncSetting");
        this.syncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DisplayOptions displayOptions = new DisplayOptions();
                displayOptions.showCovers = false;
                displayOptions.showRatings = true;
                displayOptions.checkForUpdates = true;
                displayOptions.compact = false;
                MovieDatabase.getInstance().refresh(getActivity(), displayOptions);
                return true;
            }
        });
        this.countryPref = (CountryListPreference) findPreference("CountrySetting");
        // The stored country is its name; with none stored, the device locale's country name in
        // English (Locale.US) is used, since Country.fromName works on names.
        String countryCode = AppSettings.getInstance().getAppPreferences().getString("country", "");
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getDisplayCountry(Locale.US);
        }
        Country currentCountry = Country.fromName(countryCode);
        ArrayList<Country> availableCountries = Country.getSortedCountries(getActivity());
        // Titles and values are filled in the same order, so one index links a display title to
        // its stored country name in both arrays and in the lists handed to CountryListPreference.
        ArrayList<String> listCountryTitles = new ArrayList();
        ArrayList<String> listCountryValues = new ArrayList();
        Iterator it2 = availableCountries.iterator();
        while (it2.hasNext()) {
            Country c = (Country) it2.next();
            listCountryValues.add(c.name);
            listCountryTitles.add(getString(c.nameResId));
        }
        this.countryPref.setEntries((CharSequence[]) listCountryTitles.toArray(new String[listCountryTitles.size()]));
        this.countryPref.setEntryValues((CharSequence[]) listCountryValues.toArray(new String[listCountryValues.size()]));
        this.countryPref.setCountryNames(listCountryTitles);
        // A stored name not found among the values falls back to the device country's English
        // name; if that is missing too, the index stays -1.
        int idx = listCountryValues.indexOf(countryCode);
        if (idx < 0) {
            idx = listCountryValues.indexOf(Locale.getDefault().getDisplayCountry(Locale.US));
        }
        this.countryPref.setSelectedIndex(idx);
        this.countryPref.setCountryCodes(listCountryValues);
        // Also writes the country back to preferences, so a first-run fallback from the device
        // locale is saved on create.
        setCountry(currentCountry);
        this.countryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setCountry(Country.fromName(newValue.toString()));
                return true;
            }
        });
        this.languagePref = (ListPreference) findPreference("LanguageSetting");
        // With no stored language, the device language code is used, for example "en".
        String current = AppSettings.getInstance().getAppPreferences().getString("language", "");
        if (TextUtils.isEmpty(current)) {
            current = Locale.getDefault().getLanguage();
        }
        String[] languagesCode = getActivity().getResources().getStringArray(R.array.languages_codes);
        String[] languages = getActivity().getResources().getStringArray(R.array.languages);
        final HashMap<String, String> languagesMap = new HashMap(languages.length);
        // The labels become the keys of languagesMap, so the he/iw and id/in pairs get their code
        // appended; without it the two Hebrew labels, or the two Indonesian ones, would collide
        // and one code would be lost.
        for (int i = 0; i < languages.length; i++) {
            if ("he".equals(languagesCode[i])) {
                languages[i] = getString(R.string.Hebrew) + " " + "(he)";
            } else if ("iw".equals(languagesCode[i])) {
                languages[i] = getString(R.string.Hebrew) + " " + "(iw)";
            } else if ("id".equals(languagesCode[i])) {
                languages[i] = getString(R.string.Indonesian) + " " + "(id)";
            } else if ("in".equals(languagesCode[i])) {
                languages[i] = getString(R.string.Indonesian) + " " + "(in)";
            }
            languagesMap.put(languages[i], languagesCode[i]);
        }
        // TreeMap orders the entries by label, and its keySet and values iterate in the same key
        // order, so each displayed label lines up with its code.
        TreeMap<String, String> sorted_map = new TreeMap(languagesMap);
        this.languagePref.setEntries((CharSequence[]) sorted_map.keySet().toArray(new String[sorted_map.size()]));
        this.languagePref.setEntryValues((CharSequence[]) sorted_map.values().toArray(new String[sorted_map.size()]));
        // setLanguage then stores the current value and sets the summary by looking the code up in
        // languagesMap.
        this.languagePref.setValue(current);
        setLanguage(this.languagePref.getValue(), languagesMap);
        this.languagePref.setSelectable(true);
        this.languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setLanguage(newValue.toString(), languagesMap);
                return true;
            }
        });
        Preference promptPref = findPreference("PromptForPersonalization");
        updatePersonalizationSummary();
        promptPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.PERSONALIZATION_SETTINGS, null);
                return true;
            }
        });
        // On create the current value is passed as the new one, so only the summary is set and the
        // returned comparison is ignored.
        this.actorsPref = (ListPreference) findPreference("ActorsCount");
        updateActorsCount(this.actorsPref.getValue());
        this.actorsPref.setSelectable(true);
        this.actorsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The prompt appears only when updateActorsCount returns true; the value is saved
                // either way because the listener returns true.
                if (updateActorsCount(newValue.toString())) {
                    confirmReloadActors();
                }
                return true;
            }
        });
        // The choice is made on a sub-screen; on return, onResume calls applyCoverSizeChange to
        // update the summary and offer a sync.
        this.coverSizePref = findPreference("CoverSize");
        updateCoverSizeSummary();
        this.coverSizePref.setSelectable(true);
        this.coverSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.COVER_SIZE_SETTINGS, null);
                return true;
            }
        });
        ((MyMoviesCheckBoxPreference) findPreference("AutoSyncSetting")).setChangeListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                // Checking the auto-sync box starts the database's auto-sync timer.
                if (checked) {
                    MovieDatabase.getInstance().startAutoSyncTimer();
                    return;
                }
                MovieDatabase.getInstance().noOp();
            }
        });
        // Internal locations use their label as it is; external ones get a running number from 1,
        // so internal, external, external become label, label 1, label 2. updateStorageEntries
        // builds the same titles.
        String[] storageEntriesTitles = new String[AppSettings.getInstance().getStorageLocations().size()];
        String[] storageEntriesValues = new String[AppSettings.getInstance().getStorageLocations().size()];
        int externalStorageCount = 1;
        for (int i2 = 0; i2 < AppSettings.getInstance().getStorageLocations().size(); i2++) {
            if (((StorageLocation) AppSettings.getInstance().getStorageLocations().get(i2)).isInternal) {
                storageEntriesTitles[i2] = getString(((StorageLocation) AppSettings.getInstance().getStorageLocations().get(i2)).labelResId);
            } else {
                storageEntriesTitles[i2] = getString(((StorageLocation) AppSettings.getInstance().getStorageLocations().get(i2)).labelResId) + " " + String.valueOf(externalStorageCount);
                externalStorageCount++;
            }
            storageEntriesValues[i2] = ((StorageLocation) AppSettings.getInstance().getStorageLocations().get(i2)).path;
        }
        this.connectWhs = (ListPreference) findPreference("StorageOptions");
        this.connectWhs.setSelectable(true);
        this.connectWhs.setEntries(storageEntriesTitles);
        this.connectWhs.setEntryValues(storageEntriesValues);
        // Selects the entry for the current storage path and uses its label as the preference
        // title.
        updateStorageEntries(AppSettings.getInstance().getStoragePath());
        this.connectWhs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only an actual path change asks for confirmation; picking the current location
                // again does nothing more.
                if (!AppSettings.getInstance().getStoragePath().equals(newValue)) {
                    confirmStorageChange();
                }
                return true;
            }
        });
        findPreference("InterfaceCustomizationSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.INTERFACE_CUSTOMIZATION_SETTINGS, null);
                return true;
            }
        });
        // On tablets the title-flow-on-turn entry is removed from the collection category.
        if (getResources().getBoolean(R.bool.isTablet)) {
            Preference pref = findPreference("TitleFlowOnTurnSetting");
            ((PreferenceCategory) findPreference("CollectionCategory")).removePreference(pref);
        }
        this.parentalPref = findPreference("ParentalControlsSetting");
        this.parentalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openParentalControls();
                return true;
            }
        });
        // On setup batchMode is true, so the stored value is written back without enabling
        // auto-sync; later changes pass false and do enable it.
        ListPreference tvSeriesPref = (ListPreference) findPreference("TVSeriesOnDisc");
        setTvSeriesOnDisc(tvSeriesPref.getValue(), true);
        tvSeriesPref.setSelectable(true);
        tvSeriesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setTvSeriesOnDisc(newValue.toString(), false);
                return true;
            }
        });
        findPreference("ClearCollectionSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearCollection();
                return true;
            }
        });
        findPreference("CopyCollectionSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                syncForCopy();
                return true;
            }
        });
        findPreference("ImportDataSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showImportDialog();
                return true;
            }
        });
        findPreference("CreatePDFReportSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A username starting with "tmp-" marks a temporary user; instead of the report, a
                // confirm dialog offers to open the profile screen with
                // GO_TO_CREATE_USER_IMMEDIATELY set. The online collection, server and newsletter
                // entries below follow the same pattern.
                if (AppSettings.getInstance().getAppPreferences().getString("username", "").startsWith("tmp-")) {
                    showConfirmDialog(getString(R.string.dialog_message_no_pdf_for_temp_user), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Bundle args = new Bundle();
                            args.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true);
                            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.PROFILE, args);
                        }
                    });
                } else {
                    Intent intent = new Intent(getActivity(), CreatePDFReportActivity.class);
                    getActivity().startActivity(intent);
                }
                return true;
            }
        });
        findPreference("OnlineCollectionSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppSettings.getInstance().getAppPreferences().getString("username", "").startsWith("tmp-")) {
                    showConfirmDialog(getString(R.string.dialog_message_no_online_collection_for_temp_user), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Bundle args = new Bundle();
                            args.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true);
                            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.PROFILE, args);
                        }
                    });
                } else {
                    ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.ONLINE_COLLECTION_SETTINGS, null);
                }
                return true;
            }
        });
        findPreference("EMailCollectionSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                exportAndEmail();
                return true;
            }
        });
        findPreference("RemoteControlSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity) getActivity()).navigateTo(Screens.ScreenType.REMOTE_SETTINGS);
                return true;
            }
        });
        findPreference("BoxSetsSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.BOX_SETS_SETTINGS, null);
                return true;
            }
        });
        this.whsPref = findPreference("WHSSetting");
        this.whsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppSettings.getInstance().getAppPreferences().getString("username", "").startsWith("tmp-")) {
                    showConfirmDialog(getString(R.string.dialog_message_no_server_connection_for_temp_user), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Bundle args = new Bundle();
                            args.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true);
                            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.PROFILE, args);
                        }
                    });
                } else {
                    toggleWhsConnection();
                }
                return true;
            }
        });
        findPreference("NewsletterSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppSettings.getInstance().getAppPreferences().getString("username", "").startsWith("tmp-")) {
                    showConfirmDialog(getString(R.string.dialog_message_no_newsseller_for_temp_user), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Bundle args = new Bundle();
                            args.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true);
                            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.PROFILE, args);
                        }
                    });
                } else {
                    ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.NEWS_SELLER_SETTINGS, null);
                }
                return true;
            }
        });
        findPreference("SocialNetworksSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.SOCIAL_NETWORKS_SETTINGS, null);
                return true;
            }
        });
        findPreference("MyMoviesForMacSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://www.filmshelf.example/products/mac-os-x.aspx"));
                getActivity().startActivity(i);
                return true;
            }
        });
        findPreference("MyMoviesForWindowsSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://www.filmshelf.example/products/collection-management.aspx"));
                getActivity().startActivity(i);
                return true;
            }
        });
        // On the store build the rate entry gets the title for that store; either way a tap opens
        // the rating page through AppSettings.
        Preference prefRateSetting = findPreference("RateSetting");
        if (PurchaseManager.isAmazonBuild(getActivity())) {
            prefRateSetting.setTitle(PurchaseManager.isAmazonBuild(getActivity()) ? R.string.rate_on_amazon : R.string.rate_on_google_play);
        }
        prefRateSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSettings.getInstance().openRatingPage(getActivity());
                return true;
            }
        });
        findPreference("LogoutSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Yes logs out through logout(); No cancels the dialog; it cannot be dismissed by
                // tapping outside.
                builder.setTitle(getString(R.string.log_out)).setMessage(getString(R.string.log_out_prompt)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
                return true;
            }
        });
        // The title shows the app version; the summary depends on the username prefix: the first
        // prefix checked shows the stored display name plus a through_facebook suffix, "tmp-"
        // shows that there is no account, and any other username is shown as is.
        Preference versionPref = findPreference("Version");
        versionPref.setTitle(getString(MyMoviesApp.appVersionResId) + " " + MyMoviesApp.versionName);
        String username = AppSettings.getInstance().getAppPreferences().getString("username", "");
        String facebookName;
        if (username.startsWith("facebook-")) {
            facebookName = AppSettings.getInstance().getAppPreferences().getString("facebook name", "");
            versionPref.setSummary(String.format(getString(R.string.logged_in), new Object[]{facebookName}) + " " + getString(R.string.through_facebook));
        } else if (username.startsWith("tmp-")) {
            versionPref.setSummary(getString(R.string.no_user_account));
        } else {
            versionPref.setSummary(String.format(getString(R.string.logged_in), new Object[]{username}));
        }
        // Tapping the version entry three times reveals the debug settings.
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                debugTapCount++;
                if (debugTapCount > 2 && findPreference("DebugSettingCategory") == null) {
                    getPreferenceScreen().addPreference(debugCategory);
                }
                return false;
            }
        });
        // debugTapCount was just reset to 0 by setupDebugPreferences, so on create this takes the
        // remove branch; the category stays in debugCategory for the tap listener to add back.
        if (debugTapCount > 2) {
            getPreferenceScreen().addPreference(debugCategory);
        } else {
            getPreferenceScreen().removePreference(debugCategory);
        }

        ((MyMoviesCheckBoxPreference) findPreference("DontUseSortTitleSetting")).setChangeListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                // Changing whether sort titles are used turns auto-sync on.
                AppSettings.getInstance().enableAutoSync();
            }
        });
    }

    /**
     * Needs parentalPref, so it runs after setupPreferences in onCreate.
     */
    private void updateParentalSummary() {
        boolean isEnabled = AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_enable", false);
        this.parentalPref.setSummary(isEnabled ? R.string.enabled : R.string.disabled);
    }

    /**
     * Summary for the server entry from the two stored hosts; for example, local nas.local with
     * web example.net reads "connected to nas.local (example.net)" under the disconnect title.
     */
    private void updateWhsSummary() {
        String host = AppSettings.getInstance().getAppPreferences().getString("whs_host", "");
        String localHost = AppSettings.getInstance().getAppPreferences().getString("whs_local_host", "");
        boolean hasTunnel = !host.equals("");
        boolean hasDirect = !localHost.equals("");
        // Only with both hosts set does the title offer disconnecting; a single host still shows
        // the connect title.
        if (hasTunnel && hasDirect) {
            this.whsPref.setTitle(R.string.disconnect_from_my_movies_server);
            this.whsPref.setSummary(getString(R.string.connected_to) + " " + localHost + " " + "(" + host + ")");
            return;
        }
        this.whsPref.setTitle(R.string.connect_to_my_movies_server);
        // With only the local host the summary marks it internal only; with only the web host it
        // marks it external only.
        if (hasTunnel || hasDirect) {
            String toAppend = "";
            if (!hasTunnel) {
                toAppend = " " + localHost + " " + "(" + getString(R.string.internal_only) + ")";
            } else if (!hasDirect) {
                toAppend = " " + host + " " + "(" + getString(R.string.external_only) + ")";
            }
            this.whsPref.setSummary(getString(R.string.connected_to) + toAppend);
            return;
        }
        // No hosts at all leaves the summary empty.
        this.whsPref.setSummary("");
    }

    /**
     * Clears both hosts, so the next tap on the server entry opens the connect dialog.
     */
    private void reconnectWhs() {
        saveWhsHosts("", "");
        updateWhsSummary();
        ((MainBaseActivity) getActivity()).refreshDrawer();
    }

    private void copyCollection() {
        // Copying is allowed only into an empty collection; otherwise a dialog names the current
        // username and nothing is copied.
        if (MovieDatabase.getInstance().isCollectionEmpty()) {
            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.COPY_COLLECTION, null);
            return;
        }
        // String.format fills the message with the stored username, or an empty string when there
        // is none.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.copy_collection).setMessage(String.format(getString(R.string.dialog_cannot_copy_collection_is_not_empty), AppSettings.getInstance().getAppPreferences().getString("username", ""))).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        }).create().show();
    }

    /**
     * Attaches the CSV and TXT exports from the temp folder as FileProvider URIs; a file that does
     * not exist is left out, so the mail may carry one, two or no attachments.
     */
    private void sendCollectionByEmail() {
        Intent emailIntent = new Intent("android.intent.action.SEND_MULTIPLE");
        emailIntent.setType("text/plain");
        emailIntent.putExtra("android.intent.extra.SUBJECT", getString(R.string.email_subject));
        emailIntent.putExtra("android.intent.extra.TEXT", getString(R.string.email_text));
        ArrayList<Uri> uris = new ArrayList();
        File csvFile = new File(AppSettings.getInstance().getTempPath() + File.separator + "My Movies.csv");
        // The URI is built before the existence check, and the authority string must match the
        // provider declared for the app or getUriForFile fails.
        Uri uri = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymoviesforandroidfree.fileprovider", csvFile);
        if (csvFile.exists()) {
            uris.add(uri);
        }
        File txtFile = new File(AppSettings.getInstance().getTempPath() + File.separator + "My Movies.txt");
        uri = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymoviesforandroidfree.fileprovider", txtFile);
        if (txtFile.exists()) {
            uris.add(uri);
        }
        emailIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
        // The receiving app needs these grants to open the content URIs.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
    }

    private void exportAndEmail() {
        ((MainBaseActivity) getActivity()).showWaitDialog();
        // The Runnable pair is created once; onDone hides the wait dialog and opens the mail
        // chooser after the export finishes.
        if (this.backgroundRequest == null) {
            final Runnable onDone = new Runnable() {
                @Override
                public void run() {
                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                    sendCollectionByEmail();
                }
            };
            // The export runs off the UI thread, and its completion is posted through uiHandler so
            // the dialog and chooser work happens on the thread that owns them.
            this.backgroundRequest = new Runnable() {
                @Override
                public void run() {
                    MovieDatabase.getInstance().exportMovieList();
                    uiHandler.post(onDone);
                }
            };
        }
        // Every call starts a new thread, even when the Runnable is reused.
        new Thread(null, this.backgroundRequest, "BackgroundRequest").start();
    }

    /**
     * Runs on resume only when the clear-collection screen returned with its pending result. The
     * order is close, reset sync stamps, reopen, then a full (non-incremental) refresh marked
     * addItem, so the emptied database is filled again. After that the collection view opens.
     */
    private void applyClearCollection() {
        MainBaseActivity baseActivity = (MainBaseActivity) getActivity();
        if (baseActivity.matchesPendingArguments(Screens.ScreenType.CLEAR_COLLECTION_SETTINGS)) {
            // Consuming the pending arguments first makes the reset run once; a later onResume no
            // longer matches.
            baseActivity.consumePendingArguments();
            MovieDatabase.getInstance().close();
            AddToQueueManager.getInstance().stopWorkerThread();
            AppSettings.getInstance().clearCache();
            // apply() writes in the background; the blank sync stamps are what turn the following
            // refresh into a full one.
            AppSettings.getInstance().getAppPreferences().edit().putString("synchronized_timestamp", "").putString("synchronized_date", "").apply();
            MovieDatabase.getInstance().openDatabase(getActivity());
            AddToQueueManager.getInstance().attach(getActivity());
            AppSettings.getInstance().enableAutoSync();
            DisplayOptions displayOptions = new DisplayOptions();
            displayOptions.showCovers = false;
            displayOptions.showRatings = false;
            displayOptions.checkForUpdates = false;
            displayOptions.compact = false;
            // addItem is set only on this refresh path in the class.
            displayOptions.addItem = true;
            MovieDatabase.getInstance().refresh(getActivity(), displayOptions);
            Bundle extras = new Bundle();
            extras.putBoolean("SHOWING_AFTER_CLEAR_COLLECTION", true);
            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.COLLECTION_VIEW, extras);
        }
    }

    private void applyCoverSizeChange() {
        MainBaseActivity baseActivity = (MainBaseActivity) getActivity();
        // Runs once per return from the cover size screen, because the pending arguments are
        // consumed straight away.
        if (baseActivity.matchesPendingArguments(Screens.ScreenType.COVER_SIZE_SETTINGS)) {
            baseActivity.consumePendingArguments();
            // Saves a flag that the cover size changed before asking whether to sync now.
            AppSettings.getInstance().getAppPreferences().edit().putBoolean("FlagCoverSizeSettingChanged", true).apply();
            updateCoverSizeSummary();
            confirmSyncNow();
        }
    }

    /**
     * Resets the tap count, keeps the debug category in a field and wires its two entries: copying
     * the database path and mailing the database file.
     */
    private void setupDebugPreferences() {
        debugTapCount = 0;
        debugCategory = (PreferenceCategory) findPreference("DebugSettingCategory");
        // The database path is the database folder plus movies.sqlite; it is copied to the
        // clipboard as plain text and a toast confirms it.
        findPreference("DebugCopyDbFilePath").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String path = AppSettings.getInstance().getDatabasePath() + File.separator + "movies.sqlite";
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("FilmShelf database file path", path);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.database_file_path_copied_to_clipboard), Toast.LENGTH_LONG).show();
                // Returning false means the click is not reported as handled.
                return false;
            }
        });
        String path = AppSettings.getInstance().getDatabasePath() + File.separator + "movies.sqlite";
        findPreference("DebugCopyDbFilePath").setSummary(path);
        findPreference("DebugSendDbFileToSupport").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                String path = AppSettings.getInstance().getDatabasePath() + File.separator + "movies.sqlite";
                // The subject is formatted with five values in this order: version name, SDK
                // level, manufacturer and model, stored username, and the app version string.
                String emailSubject = String.format(getString(R.string.contact_support_email_subject_with_username), new Object[]{MyMoviesApp.versionName, String.valueOf(Build.VERSION.SDK_INT), Build.MANUFACTURER + " " + Build.MODEL, AppSettings.getInstance().getAppPreferences().getString("username", ""), getString(MyMoviesApp.appVersionResId)});
                Intent emailIntent = new Intent("android.intent.action.SEND_MULTIPLE");
                emailIntent.setType("text/plain");
                emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@filmshelf.example"});
                emailIntent.putExtra("android.intent.extra.SUBJECT", emailSubject);
                emailIntent.putExtra("android.intent.extra.TEXT", String.format("Database file path: \"%s\"", new Object[]{path}));
                ArrayList<Uri> uris = new ArrayList();
                File dbFile = new File(path);
                Uri uri = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymoviesforandroidfree.fileprovider", dbFile);
                if (dbFile.exists()) {
                    uris.add(uri);
                }
                emailIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
                return false;
            }
        });
    }

    /**
     * Reads the same flag as updateParentalSummary but looks the entry up by key, so it works
     * before parentalPref is assigned, which is why onCreate calls it ahead of setupPreferences.
     */
    private void refreshParentalSummary() {
        boolean isEnabled = AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_enable", false);
        findPreference("ParentalControlsSetting").setSummary(isEnabled ? R.string.enabled : R.string.disabled);
    }

    private void logout() {
        // Credentials are blanked and each listed key is removed with its own apply().
        AppSettings.getInstance().saveCredentials("", "");
        AppSettings.getInstance().getAppPreferences().edit().remove("UNASGP").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("LTUWAEGP").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("UNAGPE").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("GPWA").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("GPWAAE").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("CGPE").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("CUP").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("CUqP").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("CUhP").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("CUpP").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("CIUP").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("CUCVS").apply();
        AppSettings.getInstance().getAppPreferences().edit().remove("CIUPSSD").apply();
        // The same shutdown order as a storage change: close the database, stop the queue worker,
        // clear the cache, blank the sync stamps.
        MovieDatabase.getInstance().close();
        AddToQueueManager.getInstance().stopWorkerThread();
        AppSettings.getInstance().clearCache();
        // The app then restarts at the splash screen and this activity finishes.
        AppSettings.getInstance().getAppPreferences().edit().putString("synchronized_date", "").putString("synchronized_timestamp", "").apply();
        ((MainBaseActivity) getActivity()).startActivityAndFinish(SplashScreenActivity.class);
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.SETTINGS;
    }

    @Override
    public DrawerItem getDrawerItemType() {
        return DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public void onLoadError(final String error) {
        // Database callbacks can arrive after the fragment is detached, when getActivity() is
        // null; the event is then dropped. The other callbacks below check the same way.
        if (getActivity() == null) {
            return;
        }
        // The callback may come from a worker thread, so preference changes are posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSyncPrefsEnabled(false);
            }
        });
    }

    @Override
    public void onLoadStarted() {
        // Locks the sync-related entries while the database load runs.
        setSyncPrefsEnabled(true);
    }

    private void redeemCoupon(final String coupon) {
        // The request runs in doInBackground, and the wait dialog is shown and hidden in
        // onPreExecute and onPostExecute on the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                ResponseParser client = new ResponseParser();
                HashMap<String, String> data = new HashMap<>();
                data.put("code", coupon);
                data.put("client", MyMoviesApp.productVersion);
                data.put("client_version", MyMoviesApp.versionName);
                StringBuffer errorBuffer = new StringBuffer();
                HashMap<String, String> response = client.requestMap(ResponseParser.Command.CommandConfirmCouponCode, data, errorBuffer);
                // Success needs an empty error buffer, a non-null response, and either no status
                // or a status of "ok"; for example status "fail" fails even with an empty buffer.
                if (errorBuffer.length() == 0 && response != null
                        && (!response.containsKey("status") || response.get("status").equals("ok"))) {
                    if (response.containsKey("Response")) {
                        // The server's Response value is stored encoded under the same key later
                        // read by showCouponValid; returning null signals success.
                        String encrypted = AppUtils.encryptXorBase64(response.get("Response"), "CUCVS");
                        AppSettings.getInstance().getAppPreferences().edit().putString("CUCVS", encrypted).apply();
                        return null;
                    }
                    return "Error sending request and getting response";
                }
                // Failures without error text from the client get a generic message, so
                // onPostExecute always has something to show.
                if (TextUtils.isEmpty(errorBuffer.toString())) {
                    return "Error sending request";
                }
                return errorBuffer.toString();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);
                ((MainBaseActivity) getActivity()).hideProgressDialog();
                // An empty or null result counts as success and opens the coupon-valid dialog; any
                // other text is shown in an ErrorDialog.
                if (!TextUtils.isEmpty(error)) {
                    new ErrorDialog(getActivity(), error);
                } else {
                    showCouponValid();
                }
            }
        }.execute();
    }

    @Override
    public void onSyncFailed(final String error) {
        // Puts the screen back to idle: entries unlocked, the usual sync title and summary,
        // keep-screen-on off for both window and view.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSyncPrefsEnabled(false);
                syncPref.setTitle(getString(R.string.settings_SyncShort));
                syncPref.setSummary(getString(R.string.settings_SyncLong));
                if (getActivity() != null) {
                    // Checked again inside the Runnable because the fragment can detach between
                    // posting and running.
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (rootView != null) {
                    rootView.setKeepScreenOn(false);
                }
            }
        });
    }

    @Override
    public void onComplete() {
        // Unlocks the sync-related entries when the database reports completion.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSyncPrefsEnabled(false);
            }
        });
    }

    @Override
    public void onSyncFinished() {
        // Same idle reset as onSyncFailed.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSyncPrefsEnabled(false);
                syncPref.setTitle(getString(R.string.settings_SyncShort));
                syncPref.setSummary(getString(R.string.settings_SyncLong));
                if (getActivity() != null) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (rootView != null) {
                    rootView.setKeepScreenOn(false);
                }
            }
        });
    }

    /**
     * Argument order is local host first, then web host, the reverse of the preference keys
     * written below.
     */
    private void saveWhsHosts(String localHost, String host) {
        SharedPreferences.Editor prefs = AppSettings.getInstance().getAppPreferences().edit();
        prefs.putString("whs_host", host);
        prefs.putString("whs_local_host", localHost);
        prefs.apply();
    }

    @Override
    public void onSyncStarted() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSyncPrefsEnabled(true);
                // The title reads updating instead of synchronizing while NeedDBProfilesUpgrade is
                // set.
                syncPref.setTitle(AppSettings.getInstance().getAppPreferences().getBoolean("NeedDBProfilesUpgrade", false) ? getString(R.string.updating) : getString(R.string.synchronizing));
                syncPref.setSummary("");
                if (getActivity() != null) {
                    // Keeps the display on during a sync through the window flag and the root
                    // view; the failure, finish and idle callbacks clear both.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (rootView != null) {
                    rootView.setKeepScreenOn(true);
                }
            }
        });
    }

    @Override
    public void onPosterProgress(final int total, final int progress) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Locks the entries only if they are not locked yet, since posters can report
                // progress many times.
                if (!syncing) {
                    setSyncPrefsEnabled(true);
                }
                String title = AppSettings.getInstance().getAppPreferences().getBoolean("NeedDBProfilesUpgrade", false) ? getString(R.string.updating) : getString(R.string.synchronizing);
                // With total above 0 the title gets number_of_number formatted with progress then
                // total, for example progress 3 and total 40; a total of 0 shows the title alone.
                if (total > 0) {
                    title = title + " " + String.format(getString(R.string.number_of_number), new Object[]{Integer.valueOf(progress), Integer.valueOf(total)});
                }
                syncPref.setTitle(title);
                syncPref.setSummary("");
                if (getActivity() != null) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (rootView != null) {
                    rootView.setKeepScreenOn(true);
                }
            }
        });
    }

    /**
     * true means a sync is running: the twelve entries below are disabled and the cancel button
     * shown; false re-enables them and hides the button.
     */
    private void setSyncPrefsEnabled(boolean enable) {
        findPreference("SyncSetting").setEnabled(!enable);
        findPreference("UpdateSetting").setEnabled(!enable);
        findPreference("CountrySetting").setEnabled(!enable);
        findPreference("LanguageSetting").setEnabled(!enable);
        findPreference("PromptForPersonalization").setEnabled(!enable);
        findPreference("ActorsCount").setEnabled(!enable);
        findPreference("CoverSize").setEnabled(!enable);
        findPreference("AutoSyncSetting").setEnabled(!enable);
        findPreference("ClearCollectionSetting").setEnabled(!enable);
        findPreference("CopyCollectionSetting").setEnabled(!enable);
        findPreference("LogoutSetting").setEnabled(!enable);
        findPreference("StorageOptions").setEnabled(!enable);
        byte b;
        // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the hidden button still keeps its space in
        // the category header.
        if (enable) {
            b = 0;
        } else {
            b = 4;
        }
        this.syncCategory.setButtonVisibility(b);
        // Stored so the progress callbacks can tell whether the entries are already locked.
        syncing = enable;
    }

    @Override
    public void onProgress(final int total, final int progress, final boolean hasChanges) {
        // Acts only when the detached check passes and hasChanges is false; it then enters the
        // checking state with the entries locked.
        if (!(this.getActivity() == null || hasChanges)) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!syncing) {
                        setSyncPrefsEnabled(true);
                    }
                    syncPref.setTitle(getString(R.string.checking_sync_state));
                    syncPref.setSummary("");
                }
            });
        }
    }

    @Override
    public void onProgress(final int progress) {
        // Resets to idle; onResume also calls it with 0 when no sync is running.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSyncPrefsEnabled(false);
                syncPref.setTitle(getString(R.string.settings_SyncShort));
                syncPref.setSummary(getString(R.string.settings_SyncLong));
                if (getActivity() != null) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (rootView != null) {
                    rootView.setKeepScreenOn(false);
                }
            }
        });
    }

    @Override
    public void onFinished(final boolean hasChanges) {
        // Like the three-argument onProgress, it acts only when hasChanges is false, and then
        // shows the checking state with the entries locked.
        if (!(this.getActivity() == null || hasChanges)) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSyncPrefsEnabled(true);
                    String checkingState = getString(R.string.checking_sync_state);
                    syncPref.setTitle(checkingState);
                    syncPref.setSummary("");
                }
            });
        }
    }

    @Override
    public void onSyncCheckFailed(final String error, final boolean syncRequired, final boolean vipRequired) {
        // Restores the idle title and summary and unlocks the entries, but leaves the
        // keep-screen-on flags untouched.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSyncPrefsEnabled(false);
                syncPref.setTitle(getString(R.string.settings_SyncShort));
                syncPref.setSummary(getString(R.string.settings_SyncLong));
            }
        });
    }

    @Override
    public void onFlags(final ImportFlags flags) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSyncPrefsEnabled(false);
                syncPref.setTitle(getString(R.string.settings_SyncShort));
                syncPref.setSummary(getString(R.string.settings_SyncLong));
                // copyPending is cleared before copyCollection runs, so a later onFlags does not
                // open the copy step again.
                if (copyPending) {
                    copyPending = false;
                    copyCollection();
                }
            }
        });
    }

    @Override
    public int getTitleResId() {
        return R.string.tab_settings;
    }

    @Override
    public boolean isCustomizable() {
        return true;
    }

    /**
     * This two-argument progress callback does nothing on this screen.
     */
    @Override
    public void onProgress(int progress, int total) {
    }

    /**
     * Stores the language code and shows the label found by reverse lookup in languagesMap; on
     * create this saves the device language even if the user never changed it.
     */
    private void setLanguage(String language, HashMap<String, String> languagesMap) {
        SharedPreferences.Editor prefs = AppSettings.getInstance().getAppPreferences().edit();
        prefs.putString("language", language);
        prefs.apply();
        // For "he" the lookup yields the label with the code appended, such as Hebrew (he).
        this.languagePref.setSummary(AppUtils.findKeyByValue(languagesMap, language));
    }

    /**
     * The callback runs whether the dialog is closed with OK or cancelled; a null callback is
     * allowed.
     */
    private void showPurchaseSucceeded(final Callback callback) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.upgrade_successful).setMessage(R.string.dialog_purchase_successful).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }).create().show();
    }

    /**
     * Updates summary and value, and stores the country name in preferences, on create as well as
     * on change.
     */
    private void setCountry(Country country) {
        this.countryPref.setSummary(getString(country.nameResId));
        this.countryPref.setValue(country.name);
        // apply() writes in the background, so a read right after may still see the old country.
        AppSettings.getInstance().getAppPreferences().edit().putString("country", country.name).apply();
    }

    /**
     * Looks up the position of value in the values array, shows the matching label and stores the
     * value in the general preferences, not the app preferences; value must be one of the entries.
     */
    private void setTvSeriesOnDisc(String value, boolean batchMode) {
        String[] actorsCoutKeys = getActivity().getResources().getStringArray(R.array.settings_tv_series_on_disc_values);
        int index = new ArrayList(Arrays.asList(actorsCoutKeys)).indexOf(value);
        String[] tvSeriesOnDiscItems = getActivity().getResources().getStringArray(R.array.settings_tv_series_on_disc);
        findPreference("TVSeriesOnDisc").setSummary(tvSeriesOnDiscItems[index]);
        AppSettings.getInstance().getPreferences().edit().putString("TVSeriesOnDisc", actorsCoutKeys[index]).apply();
        // Only a user change (batchMode false) turns auto-sync on.
        if (!batchMode) {
            AppSettings.getInstance().enableAutoSync();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesHandler) {
        // Shown only while the activity is alive and not finishing; No dismisses, Yes runs the
        // given handler.
        if (getActivity() != null && !getActivity().isFinishing()) {
            new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.yes), yesHandler).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * The callers here pass null, so closing it runs nothing more.
     */
    private void showPurchaseFailed(final Callback callback) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.upgrade_failed).setMessage(R.string.dialog_purchase_failed).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }).create().show();
    }

    /**
     * Server connect dialog: OK pings the typed local and web hosts; the response sets
     * upgradeNeeded, productValid and connectionState, then handleConnectResult saves, asks for
     * confirmation or shows an error, and may look up remote bridge players.
     */
    private class WhsConnectDialog extends AlertDialog {
        /**
         * Set true for a NOT_CONNECTED reply so the product check is skipped and the connect error
         * is shown.
         */
        private boolean productValid = false;
        private boolean upgradeNeeded = false;
        /**
         * localHost and webHost hold the stored values from when the dialog opened, so a
         * half-working connection can keep the other stored host.
         */
        private String localHost = "";
        private String errorMessage = "";
        private EditText localEdit = null;
        private EditText webEdit = null;
        private String webHost;
        /**
         * Starts as NOT_CONNECTED and is replaced by the state of each ping reply.
         */
        private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;

        WhsConnectDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The edit fields start with the stored hosts, so a reconnect can reuse them.
            ScrollView scrollView = (ScrollView) View.inflate(getActivity(), R.layout.whs_connect, null);
            this.localEdit = (EditText) scrollView.findViewById(R.id.local);
            this.webEdit = (EditText) scrollView.findViewById(R.id.web);
            this.localHost = AppSettings.getInstance().getAppPreferences().getString("whs_local_host", "");
            this.webHost = AppSettings.getInstance().getAppPreferences().getString("whs_host", "");
            this.localEdit.setText(this.localHost);
            // The four summary TextViews below get color -1, which as ARGB is opaque white.
            this.webEdit.setText(this.webHost);
            ((TextView) scrollView.findViewById(R.id.local_summary)).setTextColor(-1);
            ((TextView) scrollView.findViewById(R.id.web_summary)).setTextColor(-1);
            ((TextView) scrollView.findViewById(R.id.whs_summary)).setTextColor(-1);
            ((TextView) scrollView.findViewById(R.id.https)).setTextColor(-1);
            setTitle(R.string.connect_to_my_movies_server);
            // The inverse background keeps the white text readable.
            setInverseBackgroundForced(true);
            setView(scrollView);
            setIcon(0);
            // The positive button's real handler is set after creation so that the dialog stays open.
            setButton(-1, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // -3 is AlertDialog.BUTTON_NEUTRAL; Disconnect closes the dialog and runs the same
            // removal, notice and host clearing as toggleWhsConnection.
            setButton(-3, getString(R.string.disconnect), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    if (removeBridgeIfChanged("")) {
                        new AlertDialog.Builder(getActivity()).setMessage(R.string.remove_bridge_whs).setTitle(R.string.remove_bridge).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                    reconnectWhs();
                }
            });
            // -2 is AlertDialog.BUTTON_NEGATIVE; Cancel closes the dialog without saving.
            setButton(-2, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            // The buttons exist only after super.onCreate, so getButton must come after it.
            super.onCreate(savedInstanceState);
            getButton(-1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Results from an earlier ping are reset before each new one.
                    upgradeNeeded = false;
                    errorMessage = null;
                    // With no network available an ErrorDialog asks for Wi-Fi and no ping is sent.
                    if (ServerApi.isNetworkAvailable(getActivity(), false)) {
                        ((MainBaseActivity) getActivity()).showWaitDialog();
                        new ServerClient(getActivity(), new ResponseCallback() {
                            @Override
                            public void onResponse(Command command, ArrayList<HashMap<String, String>> response, ConnectionState state, String error) {
                                if (getActivity() != null) {
                                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                                    // The reply state is stored first because handleConnectResult
                                    // and saveAndClose both read it.
                                    connectionState = state;
                                    if (connectionState == ConnectionState.NOT_CONNECTED) {
                                        upgradeNeeded = false;
                                        productValid = true;
                                        errorMessage = error;
                                    } else if (response != null) {
                                        upgradeNeeded = !WmcClient.isVersionAtLeast(response.get(0).get("version"), "2.1.1.0");
                                        productValid = isSupportedProduct(response);
                                    }
                                    handleConnectResult();
                                }
                            }

                            // Request errors show an ErrorDialog and leave the connect dialog
                            // open.
                            @Override
                            public void onResult(String error) {
                                if (getActivity() != null) {
                                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                                    new ErrorDialog(getActivity(), error);
                                }
                            }
                        }).pingServer(localEdit.getText().toString(), webEdit.getText().toString());
                        // Returning here keeps the Wi-Fi error from showing after a ping starts.
                        return;
                    }
                    new ErrorDialog(getActivity(), getString(R.string.download_require_wifi));
                }
            });
        }

        /**
         * Saves the typed hosts, but a one-sided connection keeps the stored value for the side
         * that did not answer: with stored web host a, typed b and LOCAL_ONLY, the web host stays
         * a.
         */
        private void saveAndClose() {
            String localHostValue = localEdit.getText().toString();
            String webHostValue = webEdit.getText().toString();
            // LOCAL_ONLY keeps the stored web host and EXTERNAL_ONLY keeps the stored local host.
            if (connectionState == ConnectionState.LOCAL_ONLY) {
                webHostValue = webHost;
            } else if (connectionState == ConnectionState.EXTERNAL_ONLY) {
                localHostValue = localHost;
            }
            saveWhsHosts(localHostValue, webHostValue);
            updateWhsSummary();
            ((MainBaseActivity) getActivity()).refreshDrawer();
            dismiss();
        }

        /**
         * Checks run in order: upgrade needed, unsupported product, then the connection state; the
         * first that applies decides the outcome.
         */
        private void handleConnectResult() {
            // An upgrade message takes precedence even if the server was reachable.
            if (upgradeNeeded) {
                new ErrorDialog(getActivity(), getString(R.string.ask_upgrade_whs_text));
            } else if (!productValid) {
                new ErrorDialog(getActivity(), getString(R.string.error_connection_whs_failed_prompt_2));
            } else if (connectionState == ConnectionState.CONNECTED) {
                saveAndClose();
            } else if (connectionState == ConnectionState.LOCAL_ONLY) {
                if (webEdit.getText().length() > 0) {
                    if (webHost.equals("")) {
                        showConfirm(R.string.internal_only_confirmation);
                    } else {
                        showConfirm(R.string.internal_only_leave_external_confirmation);
                    }
                } else {
                    saveAndClose();
                }
            } else if (connectionState != ConnectionState.EXTERNAL_ONLY) {
                showConnectError();
            } else if (localEdit.getText().length() > 0) {
                if (localHost.equals("")) {
                    showConfirm(R.string.external_only_confirmation);
                } else {
                    showConfirm(R.string.external_only_leave_internal_confirmation);
                }
            } else {
                saveAndClose();
            }
            // Whatever was shown above, a reachable local host clears the bridge player list and
            // looks for remote bridges; otherwise the wait dialog is hidden.
            if (connectionState == ConnectionState.LOCAL_ONLY || connectionState == ConnectionState.CONNECTED) {
                ServerTracker.getInstance().getDuneBridgePlayers().clear();
                addRemoteBridges();
                return;
            }
            ((MainBaseActivity) getActivity()).hideProgressDialog();
        }

        /**
         * errorMessage is null unless a NOT_CONNECTED reply supplied one, in which case the
         * server's text is shown.
         */
        private void showConnectError() {
            if (errorMessage == null) {
                errorMessage = getString(R.string.error_connection_whs_failed_prompt_2);
            }
            new ErrorDialog(getActivity(), errorMessage);
        }

        /**
         * Yes saves the hosts and closes the connect dialog; No only closes this confirmation,
         * leaving the connect dialog open.
         */
        private void showConfirm(int message) {
            new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndClose();
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create().show();
        }

        /**
         * Reads "product" from the first row; empty or missing fails, and only three exact,
         * case-sensitive names pass.
         */
        private boolean isSupportedProduct(ArrayList<HashMap<String, String>> response) {
            String product = (String) ((HashMap) response.get(0)).get("product");
            if (TextUtils.isEmpty(product)) {
                return false;
            }
            if (product.equals("My Movies for Windows") || product.equals("My Movies for Windows Home Server 2011") || product.equals("My Movies Home and Essentials Server Solution")) {
                return true;
            }
            return false;
        }

        /**
         * Takes the typed local host, then asks the server for its remote bridge devices unless
         * one is already registered at that host and buildNumberText.
         */
        void addRemoteBridges() {
            // Overwrites the stored-host field with the typed value, so the addresses built below
            // use what the user entered.
            localHost = localEdit.getText().toString();
            // handleConnectResult clears the player list just before calling this, so on that path
            // the request below is sent each time.
            Iterator it = ServerTracker.getInstance().getDuneBridgePlayers().iterator();
            while (it.hasNext()) {
                if (((FileInfo) it.next()).getAddress().equals(localHost + ":" + MyMoviesApp.buildNumberText)) {
                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                    return;
                }
            }
            // The request carries the command, the typed host as ip, and buildNumberText as port.
            HashMap<String, String> data = new HashMap();
            data.put("command", "listremotebridgedevices");
            data.put("ip", localHost);
            data.put("port", MyMoviesApp.buildNumberText);
            new WmcClient(getActivity(), new WmcListener() {
                @Override
                public void onResults(final ArrayList<HashMap<String, String>> response) {
                    if (getActivity() != null) {
                        ((MainBaseActivity) getActivity()).hideProgressDialog();
                        // An empty list shows nothing; otherwise the message depends on whether
                        // remote control is already enabled.
                        if (response.size() > 0) {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.add_bridge).setMessage(AppSettings.getInstance().getPreferences().getBoolean("key_remote_enable", false) ? R.string.add_bridge_whs : R.string.enable_remote_add_bridge_whs).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Agreeing also enables remote control, since the added
                                    // players are used through it.
                                    AppSettings.getInstance().getPreferences().edit().putBoolean("key_remote_enable", true).apply();
                                    ((MainBaseActivity) getActivity()).refreshDrawer();
                                    Iterator it = response.iterator();
                                    while (it.hasNext()) {
                                        HashMap<String, String> playerData = (HashMap) it.next();
                                        FileInfo fi = new FileInfo();
                                        // Every player shares the host:buildNumberText address,
                                        // the same form that removeBridgeIfChanged removes by.
                                        fi.setAddress(localHost + ":" + MyMoviesApp.buildNumberText);
                                        fi.setName((String) playerData.get("Name"));
                                        fi.setDuneType((String) playerData.get("Type"));
                                        ServerTracker.getInstance().addDuneBridgePlayer(fi);
                                    }
                                    dialog.cancel();
                                }
                            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create().show();
                        }
                    }
                }

                // A lookup failure hides the wait dialog and shows the error text.
                @Override
                public void onError(String error, String detailError) {
                    if (getActivity() != null) {
                        ((MainBaseActivity) getActivity()).hideProgressDialog();
                        new ErrorDialog(getActivity(), error);
                    }
                }
            }).requestAsync(data);
        }
    }

    /**
     * Rebuilds the same numbered titles as setupPreferences and selects the entry for path; an
     * unknown path selects the first entry, and with no locations the title and value are blank.
     */
    private void updateStorageEntries(String path) {
        List<String> titles = new ArrayList();
        List<String> paths = new ArrayList();
        int externalStorageCount = 1;
        for (int i = 0; i < AppSettings.getInstance().getStorageLocations().size(); i++) {
            if (((StorageLocation) AppSettings.getInstance().getStorageLocations().get(i)).isInternal) {
                titles.add(getString(((StorageLocation) AppSettings.getInstance().getStorageLocations().get(i)).labelResId));
            } else {
                titles.add(getString(((StorageLocation) AppSettings.getInstance().getStorageLocations().get(i)).labelResId) + " " + String.valueOf(externalStorageCount));
                externalStorageCount++;
            }
            paths.add(((StorageLocation) AppSettings.getInstance().getStorageLocations().get(i)).path);
        }
        // Titles and paths share indexes, so the same index gives the label and the value.
        int selectedIdx = paths.indexOf(path);
        if (selectedIdx >= 0) {
            this.connectWhs.setTitle((CharSequence) titles.get(selectedIdx));
            this.connectWhs.setValue((String) paths.get(selectedIdx));
        } else if (titles.size() > 0 && paths.size() > 0) {
            this.connectWhs.setTitle((CharSequence) titles.get(0));
            this.connectWhs.setValue((String) paths.get(0));
        } else {
            this.connectWhs.setTitle("");
            this.connectWhs.setValue("");
        }
    }
}
