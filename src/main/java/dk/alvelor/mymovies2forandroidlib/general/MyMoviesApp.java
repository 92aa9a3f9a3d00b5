/*
 * Sets up process-wide state before any activity runs. onCreate lifts the main-thread policy,
 * fills the static edition, store, version and screen fields from the package name and display,
 * and replaces the default HTTPS socket factory. It then initializes server config, settings,
 * request settings and cover images before installing the crash handler. The static fields are
 * public globals read by other classes such as CrashHandler, and they hold meaningful values only
 * after configure has run. The instance also keeps per-process flags for parental unlock and a
 * failed database copy.
 */
package dk.alvelor.mymovies2forandroidlib.general;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerConfig;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerRequest;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymoviesforandroidfree.R;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyMoviesApp extends Application {
    /**
     * Kept only in memory, so an unlock lasts until the process ends.
     */
    private boolean parentalUnlocked;
    /**
     * Process-lifetime flag with a setter and getter below; nothing here stores it.
     */
    private boolean databaseCopyFailed;

    public static final int SDK_VERSION;
    public static String appName;
    public static String productVersion;
    public static int editionLimit;
    public static String editionMaxLimit;
    public static int editionOffset;
    public static String supportUrlFormat;
    public static String storeUrl;
    public static int gcmAppNameResId;
    public static String beginnersGuideUrlFormat = "";
    public static String discTitleHelpUrlFormat = "";
    public static String compareUrlFormat = "";
    public static int previousBuildNumber = 51408;
    public static int buildNumber = 51414;
    public static String buildNumberText = "51414";
    public static int defaultCount = 10;
    public static int appVersionResId;
    public static String versionName = "";
    public static boolean isHdpi;
    public static boolean isXhdpi;
    public static boolean isXxhdpi;
    public static boolean isXxxhdpi;
    public static int screenSize;
    public static int densityDpi;
    public static int screenLongSide;
    public static int screenShortSide;
    public static int amazonNavigationOffset;

    static {
        SDK_VERSION = Build.VERSION.SDK_INT;
    }

    @Override
    public void onCreate() {
        // Permits every operation on the main thread, disk and network access included, for all
        // code that runs on it afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Runs before super.onCreate and the initializers, so versionName, appVersionResId and
        // productVersion are set before anything reads them, crash reporting included.
        configure(getApplicationContext());
        // Replaces the default socket factory for HttpsURLConnection before any server setup, so
        // connections opened afterwards go through the checks built in installTrustManager.
        installTrustManager();
        super.onCreate();
        ServerConfig.initialize(getApplicationContext());
        AppSettings.getInstance().init(getApplicationContext());
        // Stored credentials and the locale go on every request from the first one on.
        ServerRequest.loadSettings(getApplicationContext());
        CoverBitmaps.init(getApplicationContext());
        // Installed last because the handler stores the report under the database folder, which
        // AppSettings only knows after init.
        installCrashHandler();
    }

    public void setParentalUnlocked(boolean unlocked) {
        parentalUnlocked = unlocked;
    }

    public boolean isContentAllowed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Content is blocked only when parental controls are enabled in the default preferences
        // and setParentalUnlocked(true) has not been called in this process.
        if (preferences.getBoolean("key_parental_controls_enable", false)) {
            if (!parentalUnlocked) {
                return false;
            }
        }
        return true;
    }

    private void installCrashHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Skips installation if a CrashHandler is already the default, so running onCreate again
        // in the same process does not chain a second one whose saved default is the first.
        if (!(handler instanceof CrashHandler)) {
            String reportPath = AppSettings.getInstance().getDatabaseFolderPath();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, reportPath));
        }
    }

    public static void configure(Context context) {
        // The lower-cased package name drives every edition choice below; versionName keeps its
        // previous value, initially empty, if the package lookup throws.
        String lcPackageName = context.getPackageName().toLowerCase();
        try {
            versionName = context.getPackageManager().getPackageInfo(lcPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        amazonNavigationOffset = 0;
        // Only on devices whose manufacturer string matches does the model pick the offset: 0 for
        // one model, 61 for two models and 78 for every other; all other devices get 0.
        if (Build.MANUFACTURER.equals("Amazon")) {
            switch (Build.MODEL) {
                case "Kindle Fire":
                    amazonNavigationOffset = 0;
                    break;
                case "KFOT":
                case "KFOTE":
                    amazonNavigationOffset = 61;
                    break;
                default:
                    amazonNavigationOffset = 78;
                    break;
            }
        }

        // Plain substring checks, so any package name containing these letters counts as the free
        // edition, and isFreeColon narrows it to one package prefix that selects a different store
        // link.
        boolean isFree = lcPackageName.contains("f" + "r" + "e" + "e");

        boolean isFreeColon = lcPackageName.contains("mymoviesforandroid" + "f" + "r" + "e" + "e");

        if (lcPackageName.contains("a" + "m" + "a" + "z" + "o" + "n")) {
            if (isFree) {
                storeUrl = "https://www.amazon.com/gp/mas/dl/android?p=dk.alvelor.mymovies2forandroidamazonfree";
                gcmAppNameResId = R.string.gcm_my_movies_free;
                productVersion = "AndroidFreeAmazon2";
            } else {
                storeUrl = "https://www.amazon.com/gp/mas/dl/android?p=dk.alvelor.mymovies2forandroidamazonpro";
                gcmAppNameResId = R.string.gcm_my_movies_pro;
                productVersion = "AndroidProAmazon2";
            }

        } else {
            if (isFree) {
                if (isFreeColon)
                    storeUrl = "market://details?id=dk.alvelor.mymoviesforandroidfree";
                else
                    storeUrl = "market://details?id=dk.alvelor.mymovies2forandroidfree";
                gcmAppNameResId = R.string.gcm_my_movies_free;
                productVersion = "AndroidFree2";
            } else {
                storeUrl = "market://details?id=dk.alvelor.mymovies2forandroidpro";
                gcmAppNameResId = R.string.gcm_my_movies_pro;
                productVersion = "AndroidPro2";
            }
        }

        // Set to the full-edition string first and overwritten for free builds; CrashHandler
        // writes this string as the first line of each report and compares against it.
        appVersionResId = R.string.app_version;
        if (isFree) {
            appName = "My Movies Free";
            editionLimit = 10;
            editionMaxLimit = "10";
            editionOffset = 50;
            supportUrlFormat = "https://www.alvelor.dk/products/android/support/free-%1$s.aspx";
            appVersionResId = R.string.app_version_light;
        } else {
            appName = "My Movies Pro";
            editionLimit = 50;
            editionMaxLimit = "500";
            editionOffset = 0;
            supportUrlFormat = "https://www.alvelor.dk/products/android/support/pro-%1$s.aspx";
        }
        beginnersGuideUrlFormat = "https://www.alvelor.dk/products/android/support/beginnersguide-%1$s.aspx";
        discTitleHelpUrlFormat = "https://www.alvelor.dk/products/android/support/pro-%1$s/disc-title,-movie-and-tv-series.aspx";
        compareUrlFormat = "https://www.alvelor.dk/products/android/support/compare-%1$s.aspx";

        // Runs on every configure call, so the screen fields follow the given context's current
        // configuration.
        initDisplayMetrics(context);
    }

    private static void initDisplayMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float dp = dm.density;

        // Keeps only the size-bucket bits of screenLayout, which give small, normal, large or
        // xlarge.
        screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        densityDpi = dm.densityDpi;

        // The density flags are only ever set to true, never reset, and each call sets at most
        // one; other densities such as 160 or 420 leave all of them false.
        if (dm.densityDpi == 240) // 240 is hdpi
            isHdpi = true;
        else if (dm.densityDpi == 320) // 320 is xhdpi
            isXhdpi = true;
        else if (dm.densityDpi == 480) // 480 is xxhdpi
            isXxhdpi = true;
        else if (dm.densityDpi == 640) // 640 is xxxhdpi
            isXxxhdpi = true;

        // The sides are assigned the same way in any orientation, e.g. 1080x1920 gives long 1920
        // and short 1080 in both portrait and landscape.
        if (dm.widthPixels > dm.heightPixels) {
            screenLongSide = dm.widthPixels;
            screenShortSide = dm.heightPixels;
        } else {
            screenLongSide = dm.heightPixels;
            screenShortSide = dm.widthPixels;
        }

        // On tablets 48 dp is added to whichever side is vertical now: the long side in portrait,
        // the short side in landscape; at density 2.0 that adds 96 pixels.
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenLongSide += (int) (dp * 48);
            } else {
                screenShortSide += (int) (dp * 48);
            }
        }
    }

    public void setDatabaseCopyFailed(boolean failed) {
        databaseCopyFailed = failed;
    }

    public boolean hasDatabaseCopyFailed() {
        return databaseCopyFailed;
    }

    // Returns the platform's default X509 trust manager, or null if none is available
    private static X509TrustManager getSystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default set of trusted
            // certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void installTrustManager() {
        final X509TrustManager systemTrustManager = getSystemTrustManager();
        // The single manager first hands server checks to the platform manager, then also requires
        // the first certificate of the chain to be within its validity dates. Any failure,
        // including a null platform manager, is rethrown as one CertificateException without the
        // original cause.
        TrustManager[] trustManagers = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        try {
                            systemTrustManager.checkServerTrusted(certs, authType);
                            certs[0].checkValidity();
                        } catch (Exception e) {
                            throw new CertificateException("Certificate not valid or trusted.");
                        }
                    }
                }
        };

        try {
            // If creating or initializing the context fails, the error is printed and the
            // platform's default factory stays in place.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
