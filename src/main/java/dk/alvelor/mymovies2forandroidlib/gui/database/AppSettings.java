/*
 * Holds app-wide settings in a lazily created singleton. It reads and writes two SharedPreferences
 * stores, the default one and one named after the app, and keeps a few flags in memory only. init
 * must run first: it stores the context, opens both stores, builds the list of writable storage
 * locations and picks one, then creates the folder tree. Every path getter builds on
 * getStoragePath, so the stored "storage" value or the selected location decides where the
 * database, covers, backdrops, camera, temp and movie folders live. The class also migrates a
 * legacy view-type setting and drives the rate-the-app prompt from a stored installation time.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerRequest;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TabletCollectionFragment;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

public class AppSettings {

    /**
     * A candidate storage root. Ordering and equality tests use only the path string, so two
     * locations with the same path count as one in initStorageLocations.
     */
    public static class StorageLocation implements Comparable<StorageLocation> {
        public String path = "";
        public boolean isInternal = false;
        /**
         * String resource id for the label, or -1 until one is assigned.
         */
        public int labelResId = -1;

        @Override
        public int compareTo(StorageLocation obj) {
            return this.path.compareTo(obj.path);
        }
    }

    /**
     * Device types
     */
    public enum DeviceType {
        UNDEFINED,

        PHONE,

        TABLET,

        ANDROID_TV
    }

    public enum Theme {
        BLACK, WHITE
    }

    /**
     * Legacy view types stored under "viewType"; migrated to {@link TabletCollectionFragment.ViewMode}.
     */
    @Deprecated
    private enum LegacyViewType {
        /**
         * The ordinals of these constants are the integers stored under viewType, so the order
         * must stay LIST then WALL for old values to map correctly.
         */
        LIST,
        WALL;
    }

    public static final MovieDatabase.MovieGroup defaultMediaType = MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL;

    /**
     * getCollectionViewType falls back to this when a legacy value is out of range and when
     * nothing is stored.
     */
    public static final TabletCollectionFragment.ViewMode defaultViewType = TabletCollectionFragment.ViewMode.WALL;

    public static final MovieDatabase.SortOption defaultSortField = MovieDatabase.SortOption.TITLE;

    public static final MovieDatabase.SortDirection defaultSortOrder = MovieDatabase.SortDirection.ASCENDING;

    public static final TabletCollectionFragment.WallStyle defaultGroupMode = TabletCollectionFragment.WallStyle.FLAT;

    public static final MovieDatabase.Country defaultCountry = MovieDatabase.Country.UNITED_STATES;

    public static final MovieDatabase.Language defaultLanguage = MovieDatabase.Language.ENGLISH;

    /**
     * Created lazily by getInstance, with no synchronization.
     */
    private static AppSettings instance = null;
    /**
     * Filled by initStorageLocations. getStorageLocations hands out this same list object, so
     * callers' changes show up here.
     */
    private final ArrayList<StorageLocation> storageLocations = new ArrayList<StorageLocation>();
    private Context context = null;
    private SharedPreferences preferences = null;
    private SharedPreferences appPreferences = null;

    /**
     * Root chosen by initStorageLocations. getStoragePath uses its path when no "storage" value is
     * stored, and reruns init when this is null.
     */
    private StorageLocation selectedStorage = null;

    /**
     * The three flags below are not persisted: each starts as true in a new instance and is only
     * changed through its setter or enable/disable method.
     */
    private boolean autoSyncEnabled = true;
    private boolean tabletModeEnabled = true;
    private boolean landscapeModeEnabled = true;

    private DeviceType deviceType;

    /**
     * Starts with no device type; the Android TV splash screen sets ANDROID_TV.
     */
    private AppSettings() {
        deviceType = DeviceType.UNDEFINED;
    }

    /**
     * Deletes each direct entry of the backdrops folder. File.delete fails on non-empty
     * subfolders, so those stay, and no failure is reported.
     */
    private void clearBackdrops() {
        String backdropsPath = getBackdropsPath();
        File folder = new File(backdropsPath);
        if (folder.exists() && folder.isDirectory()) {

            String filenames[] = folder.list();
            for(String filename : filenames) {
                File file = new File(folder, filename);
                file.delete();
            }

        }
    }

    /**
     * Same shallow delete as clearBackdrops, applied to the covers folder.
     */
    private void clearCovers() {
        String coversPath = getCoversPath();
        File folder = new File(coversPath);
        if (folder.exists() && folder.isDirectory()) {

            String filenames[] = folder.list();
            for(String filename : filenames) {
                File file = new File(folder, filename);
                file.delete();
            }

        }
    }

    /**
     * Same shallow delete as clearBackdrops, applied to the database folder.
     */
    private void clearDatabaseFiles() {
        String databasePath = getDatabasePath();
        File folder = new File(databasePath);
        if (folder.exists() && folder.isDirectory()) {

            String filenames[] = folder.list();
            for(String filename : filenames) {
                File file = new File(folder, filename);
                file.delete();
            }

        }
    }

    /**
     * The returned instance cannot read preferences until init has been called with a context.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Index -1 selects the quick filter. For a field whose toString is F, index -1 gives
     * collection_filter_quick_F and index 2 gives collection_filter_2_F.
     */
    public static String getCollectionFilterKey(int filterIndex, FilterManager.FilterField ff) {
        String result;

        if (filterIndex == -1) {
            result = "collection_filter_quick_" + ff.toString();
        } else {
            result = "collection_filter_" + filterIndex + "_" + ff.toString();
        }

        return result;
    }

    /**
     * If shows, be ready to call {@link #hideAddItemHelp()}.
     */
    public boolean shouldShowAddItemHelp() {
        // Defaults to true, so the help keeps showing until hideAddItemHelp stores false under the
        // same key.
        return preferences.getBoolean("NEED_TO_SHOW_HELP_TIPS_FOR_ADD_ITEM_BUTTONS", true);
    }

    public boolean isParentalControlsEnabled() {
        return preferences.getBoolean("key_parental_controls_enable", false);
    }

    public boolean isTabletModeEnabled() {
        return tabletModeEnabled;
    }

    public boolean isLandscapeModeEnabled() {
        return landscapeModeEnabled;
    }

    public boolean isShakeToRandomEnabled() {
        return preferences.getBoolean("ShakeToRandomSetting", true);
    }

    public boolean isTitleFlowOnTurnEnabled() {
        return preferences.getBoolean("TitleFlowOnTurnSetting", true);
    }

    public void disableAutoSync() {
        autoSyncEnabled = false;
    }

    public void clearSynchronizedDate() {
        setSynchronizedDate("");
    }

    public void enableAutoSync() {
        autoSyncEnabled = true;
    }

    public void hideAddItemHelp() {
        preferences.edit().putBoolean("NEED_TO_SHOW_HELP_TIPS_FOR_ADD_ITEM_BUTTONS", false).apply();
    }

    public void init(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // App-named store that holds the storage root, country, language, credentials and sync
        // date.
        appPreferences = this.context.getSharedPreferences(MyMoviesApp.appName, 0);
        // Locations must be set before createFolders, which resolves every folder through
        // getStoragePath and therefore selectedStorage.
        initStorageLocations(context);
        createFolders();
    }

    public void setLandscapeModeEnabled(boolean enable) {
        landscapeModeEnabled = enable;
    }

    public int getActorsCount() {
        // The value is stored as a string with default "10". A non-numeric stored value makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(preferences.getString("ActorsCount", "10"));
    }

    public String getStoragePath() {
        String result;
        // Lazily reruns init with the saved context when no location has been chosen yet. This
        // relies on an earlier init having stored that context.
        if (selectedStorage == null) {
            init(context);
        }

        // A stored "storage" value takes priority over the selected location's path.
        result = appPreferences.getString("storage", selectedStorage.path);
        if (result.endsWith(File.pathSeparator)) {
            result = result.substring(1);
        }
        return result;
    }

    public String getBackdropsPath() {
        // For a storage root R this yields R/.Database/Backdrops. The camera, covers, database and
        // temp getters follow the same pattern under .Database.
        return getStoragePath() + File.separator + ".Database" + File.separator + "Backdrops";
    }

    public String getCameraPath() {
        return getStoragePath() + File.separator + ".Database" + File.separator + "Camera";
    }

    public String getCoversPath() {
        return getStoragePath() + File.separator + ".Database" + File.separator + "Covers";
    }

    public String getDatabaseFolderPath() {
        return getStoragePath() + File.separator + ".Database";
    }

    public Theme getTheme() {
        // BLACK is returned when preferences are not loaded yet or when the stored value is
        // neither Black nor White.
        Theme theme = Theme.BLACK;
        if (preferences != null) {
            String themeValue = preferences.getString("ApplicationTheme", "Black");
            if (themeValue.equals("Black")) {
                theme = Theme.BLACK;
            } else if (themeValue.equals("White")) {
                theme = Theme.WHITE;
            }
        }
        return theme;
    }

    public String getDatabasePath() {
        return getStoragePath() + File.separator + ".Database" + File.separator + "Database";
    }

    /**
     * Builds one line of name="value"; pairs followed by app version, OS level and device. Any
     * exception replaces the whole result with Failed To Generate, for example when preferences is
     * still null before init.
     */
    public String getDebugInfo() {
        String result = "Failed To Generate";
        try {
            result = "";
            // Last items
            String latestItemId = preferences.getString("CurrentOpenedItemId", "-");
            result += "LatestOpenedItemId=" + "\"" + latestItemId + "\";";

            // Profiles
            boolean showProfiles = preferences.getBoolean("UpdateSetting", false);
            result += "SettingUpdateProfilesValue=" + "\"" + String.valueOf(showProfiles) + "\";";

            // Image size
            int imageSize = appPreferences.getInt("1", MovieDatabase.CoverSize.THUMBNAIL.getId());
            result += "SettingCoverSizeValue=" + "\"" + String.valueOf(imageSize) + "\";";

            // Various
            result += String.format("My Movies for Android %1$s, Android OS %2$s, Device %3$s", MyMoviesApp.versionName,
                    String.valueOf(Build.VERSION.SDK_INT),
                    Build.MANUFACTURER + " " + Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
            result = "Failed To Generate";
        }
        return result;
    }

    public SharedPreferences getPreferences() {
        return this.preferences;
    }

    public String getMoviesPath() {
        return getStoragePath() + File.separator + "Movies";
    }

    /**
     * Same path as getDatabaseFolderPath, so createFolders reaches this folder through both
     * getters.
     */
    public String getDataRootPath() {
        return getStoragePath() + File.separator + ".Database";
    }

    /**
     * One-time migration: a legacy viewType int is mapped to a ViewMode, then removed and
     * rewritten under SELECTED_COLLECTION_VIEW_TYPE, so later calls take the else branch. Example:
     * stored 0 maps to LIST, while a stored 5 is out of range, so the WALL default is returned and
     * saved.
     */
    public TabletCollectionFragment.ViewMode getCollectionViewType() {
        TabletCollectionFragment.ViewMode viewType = defaultViewType;

        if (preferences.contains("viewType")) {
            int viewTypeInt = preferences.getInt("viewType", LegacyViewType.WALL.ordinal());

            if (LegacyViewType.values().length > viewTypeInt) {
                switch (LegacyViewType.values()[viewTypeInt]) {
                    case LIST:
                        viewType = TabletCollectionFragment.ViewMode.LIST;
                        break;
                    case WALL:
                        viewType = TabletCollectionFragment.ViewMode.WALL;
                        break;
                }
            }

            preferences.edit().remove("viewType").putInt("SELECTED_COLLECTION_VIEW_TYPE", viewType.ordinal()).apply();

        } else {
            // The stored value is a ViewMode ordinal, so reordering the ViewMode constants changes
            // what saved settings mean.
            viewType = TabletCollectionFragment.ViewMode.values()[preferences.getInt("SELECTED_COLLECTION_VIEW_TYPE", defaultViewType.ordinal())];
        }
        return viewType;
    }

    public SharedPreferences getAppPreferences() {
        return appPreferences;
    }

    public String getCountry() {
        String result;
        // On the first call this stores the device locale's country name in English, e.g. Germany
        // for a German locale. After that the stored value is returned even if the device locale
        // changes.
        result = appPreferences.getString("country", "");
        if (TextUtils.isEmpty(result)) {
            result = java.util.Locale.getDefault().getDisplayCountry(Locale.US);
            appPreferences.edit().putString("country", result).apply();
        }

        return result;
    }

    public String getDeviceLanguageCode() {
        String result;
        // Same caching as getCountry, but it stores the locale's language code, such as en.
        result = appPreferences.getString("language", "");
        if (TextUtils.isEmpty(result)) {
            result = java.util.Locale.getDefault().getLanguage();
            appPreferences.edit().putString("language", result).apply();
        }

        return result;
    }

    public ArrayList<StorageLocation> getStorageLocations() {
        return storageLocations;
    }

    public String getTempPath() {
        return getStoragePath() + File.separator + ".Database" + File.separator + "Temp";
    }

    /**
     * Returns true as soon as one non-internal location exists, and false for an empty list.
     */
    public boolean hasExternalStorage() {
        boolean result = false;

        for (StorageLocation currLoc : storageLocations) {
            if (!currLoc.isInternal) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isPersonalDetailsCollapsed() {
        return preferences.getBoolean("CollapsePersonalDetailsSetting", true);
    }

    public boolean isFavoritesFilterActive() {
        return preferences.getBoolean("COLLECTION_FAVORITES_FILTER_IS_ACTIVE", false);
    }

    public boolean isInitialized() {
        // Checks only the fields init assigns. The storage list and selected location are not part
        // of the test.
        return context != null && preferences != null && appPreferences != null;
    }

    public boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    /**
     * Builds the candidate list in stages. It adds the internal files dir, then the primary
     * external files dir, which becomes the selection. On API 19 and later it adds every further
     * dir from getExternalFilesDirs, deduplicated by path, and if nothing was found it falls back
     * to a /data/data/ path for the package.
     */
    private void initStorageLocations(Context context) {
        // Clearing first keeps repeated init calls from duplicating entries.
        storageLocations.clear();

        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            StorageLocation currLoc = new StorageLocation();
            currLoc.path = filesDir.getAbsolutePath();
            currLoc.isInternal = true;
            currLoc.labelResId = R.string.internal_storage;
            storageLocations.add(currLoc);
        }

        File extFilesDir = context.getExternalFilesDir(null);
        if (extFilesDir != null) {
            StorageLocation currLoc = new StorageLocation();
            currLoc.path = extFilesDir.getAbsolutePath();
            currLoc.isInternal = false;
            currLoc.labelResId = R.string.external_storage;
            storageLocations.add(currLoc);
            selectedStorage = currLoc;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File dirs[] = context.getExternalFilesDirs(null);
            for (File currDir : dirs) {
                if (currDir != null) {
                    StorageLocation currLoc = new StorageLocation();
                    currLoc.path = currDir.getAbsolutePath();
                    currLoc.isInternal = false;
                    currLoc.labelResId = R.string.external_storage;

                    boolean exists = false;
                    Iterator<StorageLocation> it = storageLocations.iterator();
                    while (it.hasNext()) {
                        StorageLocation location = it.next();
                        // compareTo returns 0 only for equal paths, which filters out the primary
                        // external dir already added above.
                        if (location.compareTo(currLoc) == 0) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        storageLocations.add(currLoc);
                    }
                }
            }
        }

        if (storageLocations.isEmpty()) {
            String packageName = context.getPackageName().toLowerCase();
            StorageLocation location = new StorageLocation();
            location.path = "/data/data/" + packageName;
            location.isInternal = true;
            location.labelResId = R.string.internal_storage;
            storageLocations.add(location);
        }

        // Drops entries that are missing, not directories, or not writable. The i-- keeps the
        // index on the element that shifted into the removed slot.
        for (int i = 0; i < storageLocations.size(); i++) {
            File fl = new File(storageLocations.get(i).path);
            if (!fl.exists() || !fl.isDirectory() || !fl.canWrite()) {
                storageLocations.remove(i);
                i--;
            }
        }

        // If no external dir was selected above, the first remaining external location is
        // preferred, then the first location of any kind. If the filter emptied the list, get(0)
        // throws IndexOutOfBoundsException.
        if (selectedStorage == null) {
            Iterator<StorageLocation> it = storageLocations.iterator();
            while (it.hasNext()) {
                StorageLocation currLoc = it.next();
                if (!currLoc.isInternal) {
                    selectedStorage = currLoc;
                    break;
                }
            }
            if (selectedStorage == null) {
                selectedStorage = storageLocations.get(0);
            }
        }
    }

    public void openRatingPage(Context context) {
        // Opens the store URL held by MyMoviesApp with a view intent.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyMoviesApp.storeUrl));
        context.startActivity(marketIntent);
    }

    public void checkRatePrompt(Context context) {
        // Uses the default preferences store, so the installation time and the rate_app flag live
        // there.
        checkInstallationDate(context, this.preferences);
    }

    public void putPreference(String key, String value) {
        // Writes synchronously with commit, unlike the apply calls elsewhere in this class.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Creates the storage root and each folder under it when missing, ignoring mkdirs results. The
     * .Database folder is reached through both getDataRootPath and getDatabaseFolderPath, and the
     * second exists check skips it.
     */
    public void createFolders() {
        File path = new File(getStoragePath());
        if (!path.exists()) {
            path.mkdirs();
        }

        path = new File(getDataRootPath());
        if (!path.exists()) {
            path.mkdirs();
        }

        path = new File(getMoviesPath());
        if (!path.exists()) {
            path.mkdirs();
        }

        path = new File(getDatabaseFolderPath());
        if (!path.exists()) {
            path.mkdirs();
        }

        path = new File(getDatabasePath());
        if (!path.exists()) {
            path.mkdirs();
        }

        path = new File(getCoversPath());
        if (!path.exists()) {
            path.mkdirs();
        }

        path = new File(getCameraPath());
        if (!path.exists()) {
            path.mkdirs();
        }

        path = new File(getBackdropsPath());
        if (!path.exists()) {
            path.mkdirs();
        }

        path = new File(getTempPath());
        if (!path.exists()) {
            path.mkdirs();
        }
    }

    public void setSynchronizedDate(String value) {
        // Null values are ignored, and so is any call made before init. clearSynchronizedDate
        // stores an empty string rather than removing the key.
        if (appPreferences != null && !(value == null)) {
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putString("synchronized_date", value);
            editor.apply();
        }
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setTabletModeEnabled(boolean enable) {
        tabletModeEnabled = enable;
    }

    public void saveCredentials(String username, String password) {
        appPreferences.edit()
                .putString("username", username)
                .putString("password", password)
                .apply();
        // Runs after apply, which updates the in-memory preference map at once, so the reload sees
        // the new username and password.
        ServerRequest.loadSettings(context);
    }

    public void setFavoritesFilterActive(boolean active) {
        preferences.edit().putBoolean("COLLECTION_FAVORITES_FILTER_IS_ACTIVE", active).apply();
    }

    /**
     * Empties the temp, covers, database and backdrops folders in that order. The camera and
     * movies folders are left alone.
     */
    public void clearCache() {
        clearTempFiles();
        clearCovers();
        clearDatabaseFiles();
        clearBackdrops();
    }

    public void clearTempFiles() {
        String tempPath = getTempPath();
        File folder = new File(tempPath);
        if (folder.exists() && folder.isDirectory()) {

            String filenames[] = folder.list();
            for(String filename : filenames) {
                File file = new File(folder, filename);
                file.delete();
            }

        }
    }

    /**
     * The first call only records the current time as the installation time. The dialog can appear
     * only on a later call.
     */
    private void checkInstallationDate(final Context context, final SharedPreferences preferences) {
        if (preferences.contains("InstallationDate")) {
            showRateDialogIfDue(context, preferences);
        } else {
            preferences.edit().putLong("InstallationDate", GregorianCalendar.getInstance().getTimeInMillis()).apply();
        }
    }

    private void showRateDialogIfDue(final Context context, final SharedPreferences preferences) {
        if (preferences.getBoolean("rate_app", true)) {
            // The default of now would never be due, but this method is reached only when the key
            // already exists.
            long installationTimeMs = preferences.getLong("InstallationDate", GregorianCalendar.getInstance().getTimeInMillis());
            Calendar installationDate = Calendar.getInstance();
            // Moves now back 7 days, so the prompt is due once the installation time is more than
            // a week old. For example, an install on day 1 at noon shows the prompt from just
            // after noon on day 8.
            installationDate.add(Calendar.DATE, -7);
            if (installationDate.getTimeInMillis() > installationTimeMs) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage(R.string.rate_dialog_text)
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.rate_dialog_rateit), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Rate it and No thanks both store rate_app as false, which stops
                                // the prompt for good.
                                preferences.edit().putBoolean("rate_app", false).apply();
                                openRatingPage(context);
                                dialogInterface.cancel();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.rate_dialog_nothanks), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                preferences.edit().putBoolean("rate_app", false).apply();
                                dialogInterface.cancel();
                            }
                        })
                        .setNeutralButton(context.getString(R.string.rate_dialog_later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Later only closes the dialog and leaves rate_app set, so the
                                // next checkRatePrompt call shows the prompt again.
                                dialogInterface.cancel();
                            }
                        });
                AlertDialog alert = dialog.create();
                alert.show();
            }
        }
    }

}
