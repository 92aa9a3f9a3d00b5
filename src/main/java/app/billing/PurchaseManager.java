/*
 * Decides whether the app runs as the paid or the limited edition, using Google Play Billing,
 * cached preference flags and a server check keyed by the device's Google account names. connect()
 * must run first: it saves the account list and builds the BillingClient that querySkuDetails,
 * launchPurchase, verifyPurchasesWithServer and recordPurchase all use. Ownership found by any
 * path is kept in the in-memory purchased flag and in the CIUP/CIUPSSD preferences, and
 * applyAppVersion then sets the product version and version string on MyMoviesApp. Prices,
 * purchase details and account names are stored in preferences through AppUtils.encryptXorBase64,
 * each under the same name as its preference key.
 */
package app.billing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymoviesforandroidfree.R;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own PurchasesUpdatedListener, so results of billing flows started by launchPurchase
 * come back to onPurchasesUpdated.
 */
public class PurchaseManager implements PurchasesUpdatedListener {

    /**
     * Replaced by a new client on every connect call; null until the first one, so billing methods
     * need connect to have run.
     */
    private BillingClient billingClient = null;
    /**
     * In-memory ownership flag; set by purchase results, the server check or refreshOwnership, and
     * read by applyAppVersion, checkAccess and isFreeUser.
     */
    private boolean purchased = false;
    /**
     * Set true only on a successful setup and false on disconnect; launchPurchase chooses between
     * launching and reconnecting by it.
     */
    private boolean connected = false;
    /**
     * Stored by launchPurchase and answered by onPurchasesUpdated, which has no other way to reach
     * the caller of the flow.
     */
    private AppUtils.BooleanCallback pendingCallback = null;
    /**
     * Counts reconnect attempts in launchPurchase across recursive calls.
     */
    private int retryCount = 0;

    /**
     * Product id to details, filled by cacheSkuDetails and read by launchPurchase to build the
     * billing flow.
     */
    private HashMap<String, SkuDetails> skuDetails = new HashMap<>();

    private static PurchaseManager instance;

    private PurchaseManager() {
    }

    /**
     * Created lazily on the first call; isFreeUser reads the instance field directly and treats a
     * missing instance as not purchased.
     */
    public static PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    /**
     * True only when the lowercased package name contains neither "free" nor "amazon".
     */
    public static boolean isPaidBuild(Context c) {
        String p = c.getPackageName().toLowerCase();
        boolean isFree = p.contains("f"+"r"+"e"+"e");
        boolean isAmazon = p.contains("a"+"m"+"a"+"z"+"o"+"n");
        return !isFree && !isAmazon;
    }

    public static boolean isFreeBuild(Context c) {
        String f = "f"+"r"+"e"+"e";
        return c.getPackageName().toLowerCase().contains(f);
    }

    public static boolean isAmazonBuild(Context c) {
        String amazon = "a"+"m"+"a"+"z"+"o"+"n";
        return c.getPackageName().toLowerCase().contains(amazon);
    }

    /**
     * Picks which product to sell. A non-empty CUCVS preference wins: decrypted "25" or "50"
     * selects those variants and anything else the base product. Otherwise the upgrade product is
     * used for upgrade-eligible users without a "tmp-" username, else the base product.
     */
    private String resolveProductId(Context c) {
        String username = c.getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).getString("username", "");
        boolean isTmp = !TextUtils.isEmpty(username) && username.startsWith("tmp-");

        if (!TextUtils.isEmpty(AppSettings.getInstance().getAppPreferences().getString("CUCVS", ""))) {
            String cvs = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CUCVS", ""), "CUCVS");

            if ("25".equals(cvs)) {
                return "dk.alvelor.unlimited25";
            } else if ("50".equals(cvs)) {
                return "dk.alvelor.unlimited50";
            } else {
                return "dk.alvelor.unlimited";
            }
        }

        // getStoredPrice repeats this same choice, so the price shown matches the product
        // launched.
        boolean promo = isUpgradeEligible(c) && !isTmp;

        if (promo) {
            return "dk.alvelor.mymoviesoneupgrade";
        } else {
            return "dk.alvelor.unlimited";
        }
    }

    /**
     * CGPE defaults to 0 when never saved, so a missing value still counts as eligible; only a
     * negative stored value or an amazon package name makes this false.
     */
    public static boolean isUpgradeEligible(Context c) {
        String am = "a"+"m"+"a"+"z"+"o"+"n";
        boolean isAmazon = c.getPackageName().toLowerCase().contains(am);
        long gpe = AppSettings.getInstance().getAppPreferences().getLong("CGPE", 0);
        return (gpe >= 0) && !isAmazon;
    }

    /**
     * True for any "tmp-" username; otherwise only on a free build that is not an amazon build and
     * has no purchase recorded on the current instance.
     */
    public static boolean isFreeUser(Context c) {
        String username = c.getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).getString("username", "");
        String pkg = c.getPackageName().toLowerCase();

        String free = "f"+"r"+"e"+"e";
        boolean freeBuild = pkg.contains(free);

        boolean amazonBuild = pkg.contains("amazon");
        boolean tmpUser = !TextUtils.isEmpty(username) && username.startsWith("tmp-");

        boolean paid = instance != null && instance.purchased;

        return (freeBuild && !paid && !amazonBuild) || tmpUser;
    }

    // Stores the Google accounts as "count;name;name..." in encrypted form
    public static void storeGoogleAccounts(Context ctx) {
        // Each step reports a timestamped marker to ServerApi, so the server log shows how far the
        // method got. Any exception ends in the catch marker and leaves CCHGAS unchanged.
        try {
            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 1");

            AccountManager bm = AccountManager.get(ctx);
            Account[] ac = bm.getAccountsByType("com.google");

            StringBuilder accountsSB = new StringBuilder();

            // With no Google accounts the builder stays empty and an encrypted empty string is
            // stored, which parseAccountList later reads as an empty list.
            if (ac.length > 0) {
                accountsSB.append(ac.length).append(";");
                for (Account a : ac) {
                    accountsSB.append(a.name).append(";");
                }
                // Drops the trailing separator; for two accounts the result is "2;a;b".
                accountsSB.deleteCharAt(accountsSB.length() - 1);

                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 2");
            }

            String acStr = AppUtils.encryptXorBase64(accountsSB.toString(), "CCHGAS");
            AppSettings.getInstance().getAppPreferences().edit().putString("CCHGAS", acStr).apply();

            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 3");
        } catch (Exception e) {
            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 4");
        }
    }

    /**
     * Callers must wait for the callback before using billing calls. The callback may fire twice:
     * once from setup and again, with false, on a later disconnect.
     */
    public void connect(Context c, AppUtils.BooleanCallback callback) {
        ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 9");

        // Account names are saved before billing setup so queryServerPurchase and
        // registerPurchaseAsync have them even if setup fails.
        storeAccountsFromSystem(c);

        ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 10");

        BillingClient.Builder builder = BillingClient.newBuilder(c);

        // Required by the billing library before build(); pending purchases then reach
        // onPurchasesUpdated with a non-PURCHASED state, which recordPurchase ignores.
        builder.enablePendingPurchases();
        builder.setListener(this);

        billingClient = builder.build();

        // Setup is asynchronous; connected stays false until onBillingSetupFinished reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 11");

                    connected = true;
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } else {
                    ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 12");

                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect launchPurchase sees connected false and reconnects instead of
                // launching.
                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 13");

                connected = false;

                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Same "count;name;name" format as storeGoogleAccounts, but built by filtering every device
     * account by type.
     */
    private static void storeAccountsFromSystem(Context ctx) {
        try {
            AccountManager bm = (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] ac = bm.getAccounts();

            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 5");

            int count = 0;
            String accounts = "";
            for (Account account : ac) {
                if (account.type.equals("com.google")) {
                    count++;
                    accounts += account.name + ";";
                }
            }

            // With no Google accounts the string is empty and substring(0, -1) throws, so the
            // catch branch runs and the earlier CCHGAS value is kept.
            accounts = accounts.substring(0, accounts.length() - 1);

            // The count goes in front so parseAccountList knows how many names to read.
            accounts = String.valueOf(count) + ";" + accounts;

            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 6");

            accounts = AppUtils.encryptXorBase64(accounts, "CCHGAS");
            AppSettings.getInstance().getAppPreferences().edit().putString("CCHGAS", accounts).apply();

            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 7");
        } catch (Exception e) {
            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 8");
        }
    }

    /**
     * Receives the outcome of a flow started by launchPurchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                // Only the four known product ids count; each match is acknowledged and stored,
                // and ownership is saved with the current time so refreshOwnership trusts it for
                // the next month.
                if (purchase.getSku().equals("dk.alvelor.unlimited") ||
                        purchase.getSku().equals("dk.alvelor.mymoviesoneupgrade") ||
                        purchase.getSku().equals("dk.alvelor.unlimited25") ||
                        purchase.getSku().equals("dk.alvelor.unlimited50")) {
                    recordPurchase(purchase);

                    purchased = true;
                    AppSettings.getInstance().getAppPreferences().edit().putBoolean("CIUP", true).apply();
                    AppSettings.getInstance().getAppPreferences().edit().putLong("CIUPSSD", System.currentTimeMillis()).apply();
                }

                // Runs once per purchase in the list, so the app version follows the flag even
                // when nothing matched.
                applyAppVersion();
            }

            // On OK the pending callback gets true even when no listed purchase matched a known
            // product.
            if (pendingCallback != null) {
                pendingCallback.onResult(true);
            }
        } else {
            if (pendingCallback != null) {
                pendingCallback.onResult(false);
            }
        }
    }

    // A stored purchase flag is trusted for about a month after it was saved
    private void refreshOwnership() {
        // Called when the billing check cannot run or checkAccess finds no purchase; it only reads
        // preferences and makes no billing or network call.
        boolean wasPurchased = AppSettings.getInstance().getAppPreferences().getBoolean("CIUP", false);

        if (wasPurchased) {
            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 22");

            long time = AppSettings.getInstance().getAppPreferences().getLong("CIUPSSD", -1);

            // A saved flag without a save time is not trusted.
            if (time == -1) {
                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 23");

                purchased = false;
            } else {
                // 2,628,000,000 ms is about 30.4 days. A flag saved 10 days earlier is 864,000,000
                // ms old, below the limit, so purchased becomes true.
                long monthInMs = 2628000000L;

                boolean stillValid = (System.currentTimeMillis() - time) < monthInMs;

                ServerApi.reportPurchaseResponse(String.format(System.currentTimeMillis() + ": BM 24 %d.", time));

                if (stillValid) {
                    ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 25");

                    purchased = true;
                } else {
                    ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 26");

                    purchased = false;
                }
            }
        } else {
            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 27");

            purchased = false;
        }

        applyAppVersion();
    }

    // Parses "count;name;name..." into the list of names
    private static ArrayList<String> parseAccountList(String data) {
        // Any parse failure returns the names read so far; an empty input throws at the first
        // substring and yields an empty list.
        ArrayList<String> list = new ArrayList<>();

        try {
            // For "2;a@x;b@y" the count is "2" and the rest is "a@x;b@y".
            String sCount = data.substring(0, data.indexOf(";"));
            data = data.substring(data.indexOf(";") + 1, data.length());

            int count = Integer.parseInt(sCount);

            for (int i = 0; i < count; i++) {
                String s = "";
                // The last name has no trailing separator, so the remaining text is taken whole.
                if (data.contains(";")) {
                    s = data.substring(0, data.indexOf(";"));
                } else {
                    s = data;
                }
                // When no separator is left, indexOf gives -1 and substring(0) keeps the text, so
                // a count larger than the names repeats the last name.
                data = data.substring(data.indexOf(";") + 1, data.length());
                list.add(s);
            }
        } catch (Exception e) {
            // The exception is only printed; callers get the partial list and cannot tell a
            // failure from a short list.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Must run after a successful connect, since it uses billingClient; launchPurchase needs the
     * details cached here.
     */
    public void querySkuDetails(AppUtils.Callback callback) {
        try {
            List<String> skuList = new ArrayList<>();

            skuList.add("dk.alvelor.unlimited");
            skuList.add("dk.alvelor.unlimited25");
            skuList.add("dk.alvelor.unlimited50");
            skuList.add("dk.alvelor.mymoviesoneupgrade");

            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 14");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            params.setSkusList(skuList);
            // All four ids are one-time in-app products, not subscriptions.
            params.setType("inapp");

            // Asynchronous; the callback runs from the listener, and an exception while building
            // or sending the query reports a marker and never calls the callback.
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 15");

                        cacheSkuDetails(skuDetailsList);
                    } else {
                        ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 16");
                    }

                    // Called on both success and failure, so callers cannot tell whether the cache
                    // was refreshed.
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });

        } catch (Exception e) {
            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 17");
        }
    }

    /**
     * Fallback when the billing query fails: ownership comes from the cached flag and its age.
     */
    private void refreshAndNotify(AppUtils.Callback callback) {
        refreshOwnership();

        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Checks Play purchases first and falls back to the server lookup by account. In every branch
     * ownership is saved, applyAppVersion runs and the callback is called, on the background-task
     * path only after the server answer arrives.
     */
    public void verifyPurchasesWithServer(AppUtils.Callback callback) {
        Runnable rq = new Runnable() {
            @Override
            public void run() {
                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 18");

                // queryPurchases answers from the billing client's local data, without a new store
                // request.
                Purchase.PurchasesResult r = billingClient.queryPurchases("inapp");

                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 19");

                // handlePurchases also acknowledges and records the first owned product it finds.
                if (handlePurchases(r)) {
                    ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 20");

                    purchased = true;
                    AppSettings.getInstance().getAppPreferences().edit().putBoolean("CIUP", true).apply();
                    AppSettings.getInstance().getAppPreferences().edit().putLong("CIUPSSD", System.currentTimeMillis()).apply();

                    applyAppVersion();

                    if (callback != null) {
                        callback.onComplete();
                    }
                } else {
                    // No owned product on Play: each saved Google account is asked on the server,
                    // and the result is saved either way.
                    PurchaseManager.this.queryServerPurchase(new AppUtils.BooleanCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                purchased = true;
                                AppSettings.getInstance().getAppPreferences().edit().putBoolean("CIUP", true).apply();
                                AppSettings.getInstance().getAppPreferences().edit().putLong("CIUPSSD", System.currentTimeMillis()).apply();
                            } else {
                                // A negative server answer clears the cached flag and its time, so
                                // refreshOwnership will not trust it later.
                                purchased = false;
                                AppSettings.getInstance().getAppPreferences().edit().putBoolean("CIUP", false).apply();
                                AppSettings.getInstance().getAppPreferences().edit().remove("CIUPSSD").apply();
                            }

                            applyAppVersion();

                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                }
            }
        };

        // The runnable runs on the calling thread; any exception, such as one from an unconnected
        // client, falls back to the cached flag.
        try {
            rq.run();
        } catch (Exception e) {
            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 21");

            refreshAndNotify(callback);
        }
    }

    /**
     * Sets the global product version and version string; the product version is also sent as the
     * client parameter in server requests.
     */
    private void applyAppVersion() {
        if (purchased) {
            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 28");

            MyMoviesApp.productVersion = "AndroidUnlimited2";
            MyMoviesApp.appVersionResId = R.string.app_version_unlimited;
        } else {
            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 29");

            MyMoviesApp.productVersion = "AndroidFree2";
            MyMoviesApp.appVersionResId = R.string.app_version_light;
        }
    }

    /**
     * Returns checkAccess without force, so an active skipped grace period still counts.
     */
    public boolean isAccessAllowed(Context ctx) {
        return checkAccess(ctx, false);
    }

    /**
     * True while the CGPE time from saveExpiryTime is in the future. After that it is true only
     * when UNASGP is set, UNAGPE is not and force is false.
     */
    private boolean isInGracePeriod(Context c, boolean force) {
        if (isUpgradeEligible(c)) {
            long gpe = AppSettings.getInstance().getAppPreferences().getLong("CGPE", 0);

            if (gpe > System.currentTimeMillis()) {
                return true;
            }

            boolean skip = AppSettings.getInstance().getAppPreferences().getBoolean("UNASGP", false);

            if (!skip) {
                return false;
            }

            boolean expired = AppSettings.getInstance().getAppPreferences().getBoolean("UNAGPE", false);

            if (expired) {
                return false;
            }

            return !force;
        }

        return false;
    }

    /**
     * Returns true when the user must get the limited edition and false when full access applies.
     * The checks run in a fixed order and the first match decides.
     */
    public boolean checkAccess(Context c, boolean force) {
        String username = c.getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).getString("username", "");
        String pkg = c.getPackageName().toLowerCase();

        boolean isFree = pkg.contains("f"+"r"+"e"+"e");
        boolean isPro = pkg.contains("p"+"r"+"o");
        boolean isAmazon = pkg.contains("amazon");
        boolean isTmp = !TextUtils.isEmpty(username) && username.startsWith("tmp-");

        // Amazon builds are decided by package name alone: limited only when the name also
        // contains "free".
        if (isAmazon) {
            return isFree;
        }

        // A package name containing "pro" always gets full access.
        if (isPro) {
            return false;
        }

        // Temporary accounts are always limited, even with a recorded purchase.
        if (isTmp) {
            return true;
        }

        // During a grace period access is full before any purchase check.
        if (isInGracePeriod(c, force)) {
            return false;
        }

        // Only a missing purchase triggers a reload from the cached flag, so a true flag in memory
        // is never re-checked here; errors leave the flag as it was.
        if (!purchased) {
            try {
                refreshOwnership();
            } catch (Exception e) {
                // Do nothing
            }
        }

        return !purchased;
    }

    public boolean isPurchased() {
        return purchased;
    }

    /**
     * Does nothing once purchased. The product comes from resolveProductId, and its details must
     * already be cached by querySkuDetails.
     */
    public void launchPurchase(Activity activity, AppUtils.BooleanCallback callback) {
        if (purchased) {
            return;
        }

        String sku = resolveProductId(activity);
        SkuDetails sd = skuDetails.get(sku);

        // When connected, the flow starts at once and the result arrives in onPurchasesUpdated
        // through pendingCallback.
        if (connected) {
            BillingFlowParams.Builder pf = BillingFlowParams.newBuilder();
            pf.setSkuDetails(sd);
            BillingFlowParams bfp = pf.build();

            // Stored before launching so onPurchasesUpdated finds it when the result arrives.
            pendingCallback = callback;

            billingClient.launchBillingFlow(activity, bfp);
        } else {
            // Connect first and retry, giving up after five attempts
            connect(activity, new AppUtils.BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    // Counts every connect result, success or failure, toward the limit.
                    retryCount++;

                    // Calls 1 to 4 retry launchPurchase; the fifth gives up without calling the
                    // caller's callback and resets the count for later calls.
                    if (retryCount < 5) {
                        launchPurchase(activity, callback);
                    } else {
                        retryCount = 0;
                    }
                }
            });
        }
    }

    /**
     * Replaces the whole cache, so products missing from this response disappear from it.
     */
    private void cacheSkuDetails(List<SkuDetails> list) {
        skuDetails.clear();

        for (SkuDetails skuDetails : list) {
            String sku = skuDetails.getSku();
            String price = skuDetails.getPrice();

            this.skuDetails.put(sku, skuDetails);

            // Each of the four products gets its price saved under its own key, which
            // getStoredPrice reads back even without a billing connection.
            if (sku.equals("dk.alvelor.unlimited")) {
                String priceStr = AppUtils.encryptXorBase64(price, "CUP");
                AppSettings.getInstance().getAppPreferences().edit().putString("CUP", priceStr).apply();
            }

            if (sku.equals("dk.alvelor.unlimited25")) {
                String priceStr = AppUtils.encryptXorBase64(price, "CUqP");
                AppSettings.getInstance().getAppPreferences().edit().putString("CUqP", priceStr).apply();
            }

            if (sku.equals("dk.alvelor.unlimited50")) {
                String priceStr = AppUtils.encryptXorBase64(price, "CUhP");
                AppSettings.getInstance().getAppPreferences().edit().putString("CUhP", priceStr).apply();
            }

            if (sku.equals("dk.alvelor.mymoviesoneupgrade")) {
                String priceStr = AppUtils.encryptXorBase64(price, "CUpP");
                AppSettings.getInstance().getAppPreferences().edit().putString("CUpP", priceStr).apply();
            }
        }
    }

    /**
     * Chooses the stored price with the same rules as resolveProductId, so it matches the product
     * launchPurchase would sell. Before any cacheSkuDetails run it decrypts an empty stored value.
     */
    public static String getStoredPrice(Context c) {
        String username = c.getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).getString("username", "");
        boolean isTmp = !TextUtils.isEmpty(username) && username.startsWith("tmp-");

        if (!TextUtils.isEmpty(AppSettings.getInstance().getAppPreferences().getString("CUCVS", ""))) {
            String cvs = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CUCVS", ""), "CUCVS");

            if ("25".equals(cvs)) {
                return AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CUqP", ""), "CUqP");
            } else if ("50".equals(cvs)) {
                return AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CUhP", ""), "CUhP");
            } else {
                return AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CUP", ""), "CUP");
            }
        }

        boolean promo = isUpgradeEligible(c) && !isTmp;

        if (promo) {
            return AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CUpP", ""), "CUpP");
        } else {
            return AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CUP", ""), "CUP");
        }
    }

    // Records the first owned product found, checked in a fixed order
    private boolean handlePurchases(Purchase.PurchasesResult r) {
        // Checks the products in a fixed order: base, upgrade, then the 25 and 50 variants. Only
        // the first one found is acknowledged and recorded, even when several are owned.
        boolean ok;

        Purchase mm = null;
        for (Purchase p : r.getPurchasesList()) {
            if (p.getSku().equals("dk.alvelor.unlimited")) {
                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 30");

                mm = p;
                break;
            }
        }

        // An entry counts by product id alone; recordPurchase skips storing entries not in the
        // PURCHASED state, but ok is still true.
        ok = mm != null;

        if (ok) {
            recordPurchase(mm);

            ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 31");
        }

        if (!ok) {
            mm = null;
            for (Purchase p : r.getPurchasesList()) {
                if (p.getSku().equals("dk.alvelor.mymoviesoneupgrade")) {
                    mm = p;
                    break;
                }
            }

            ok = mm != null;

            if (ok) {
                recordPurchase(mm);

                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 32");
            }
        }

        if (!ok) {
            mm = null;
            for (Purchase p : r.getPurchasesList()) {
                if (p.getSku().equals("dk.alvelor.unlimited25")) {
                    mm = p;
                    break;
                }
            }

            ok = mm != null;

            if (ok) {
                recordPurchase(mm);

                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 33");
            }
        }

        if (!ok) {
            mm = null;
            for (Purchase p : r.getPurchasesList()) {
                if (p.getSku().equals("dk.alvelor.unlimited50")) {
                    mm = p;
                    break;
                }
            }

            ok = mm != null;

            if (ok) {
                recordPurchase(mm);

                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 34");
            }
        }

        // True means an owned product was found; verifyPurchasesWithServer then saves ownership
        // without asking the server.
        return ok;
    }

    /**
     * Runs the server lookup on a background thread and passes the answer to the callback through
     * onPostExecute.
     */
    private void queryServerPurchase(AppUtils.BooleanCallback callback) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 35");

                boolean result = false;

                // Uses the list saved by connect; with no saved accounts the loop is skipped and
                // the answer is false.
                ArrayList<String> accounts = parseAccountList(AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CCHGAS", ""), "CCHGAS"));
                for (String account : accounts) {
                    // Empty names are skipped, so they never cause a server call.
                    if (TextUtils.isEmpty(account)) {
                        continue;
                    }

                    ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 36");

                    StringBuffer errorMessage = new StringBuffer();

                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("account", account);
                    parameters.put("client", MyMoviesApp.productVersion);
                    parameters.put("client_version", MyMoviesApp.versionName);

                    ServerResponseHandler serverResponse = new ServerResponseHandler();
                    HashMap<String, String> response = serverResponse.sendForMap(ServerResponseHandler.ServerCommand.CommandIsProductPurchased, parameters, true, errorMessage);

                    // A transport error, a missing response or a missing Result key is logged and
                    // the next account is tried instead of failing the check.
                    if (errorMessage.length() > 0 || response == null || !response.containsKey("Result")) {
                        String message = String.format("IsProductPurchased failed with %s", errorMessage.toString());
                        Log.e("AppDebug", message);
                        continue;
                    }

                    String serverResult = response.get("Result");
                    // Only a case-insensitive "true" counts; the first such account ends the loop.
                    if (!"true".equalsIgnoreCase(serverResult)) {
                        continue;
                    } else {
                        result = true;
                        break;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // onPostExecute runs on the thread that owns the task's callbacks, so the callback
                // never runs during the network calls.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        task.execute();
    }

    /**
     * Acknowledges a new purchase and saves its details encrypted, so registerPurchaseAsync can
     * send them to the server later.
     */
    private void recordPurchase(Purchase p) {
        // Pending purchases are skipped entirely: no acknowledge and no stored details.
        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!p.isAcknowledged()) {
                // The username comes from the AppSettings preferences, not from the named
                // SharedPreferences used elsewhere; the key has the form
                // "username.bought.productId".
                String purchaseKey = buildPurchaseKey(AppSettings.getInstance().getAppPreferences().getString("username", ""), p.getSku());

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(p.getPurchaseToken())
                                .setDeveloperPayload(purchaseKey)
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        ServerApi.reportPurchaseResponse(System.currentTimeMillis() + ": BM 37");
                    }
                });
            }

            // A null developer payload is stored as an empty string so encryptXorBase64 gets a
            // non-null value.
            String dp = AppUtils.encryptXorBase64(p.getDeveloperPayload() != null ? p.getDeveloperPayload() : "", "CCHPDP");
            String oi = AppUtils.encryptXorBase64(p.getOrderId(), "CCHPOI");
            String pt = AppUtils.encryptXorBase64(String.valueOf(p.getPurchaseTime()), "CCHPPT");
            String s = AppUtils.encryptXorBase64(String.valueOf(p.getSignature()), "CCHPS");
            String pn = AppUtils.encryptXorBase64(String.valueOf(p.getPackageName()), "CCHPPN");
            String sk = AppUtils.encryptXorBase64(String.valueOf(p.getSku()), "CCHPSK");
            String t = AppUtils.encryptXorBase64(String.valueOf(p.getPurchaseToken()), "CCHPT");

            AppSettings.getInstance().getAppPreferences().edit()
                    .putString("CCHPDP", dp)
                    .putString("CCHPOI", oi)
                    .putString("CCHPPT", pt)
                    .putString("CCHPS", s)
                    .putString("CCHPSK", sk)
                    .putString("CCHPPN", pn)
                    .putString("CCHPT", t)
                    .apply();
            // PPWC marks that purchase details exist for registration; it is set even when
            // acknowledge has not yet answered.
            AppSettings.getInstance().getAppPreferences().edit().putBoolean("PPWC", true).apply();
        }
    }

    /**
     * Builds but does not start the task; markRegistered executes it. It reads back what
     * recordPurchase saved, so with nothing recorded it sends empty fields.
     */
    private static AsyncTask<Void, Void, Void> registerPurchaseAsync(final boolean storeResult) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String dp = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CCHPDP", ""), "CCHPDP");
                String oi = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CCHPOI", ""), "CCHPOI");
                String pt = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CCHPPT", ""), "CCHPPT");
                String s = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CCHPS", ""), "CCHPS");
                String sk = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CCHPSK", ""), "CCHPSK");
                String t = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CCHPT", ""), "CCHPT");
                String pn = AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CCHPPN", ""), "CCHPPN");

                // Every saved account name is sent as its own Account element.
                ArrayList<String> accounts = parseAccountList(AppUtils.decryptXorBase64(AppSettings.getInstance().getAppPreferences().getString("CCHGAS", ""), "CCHGAS"));

                String accountsTxt = "";
                accountsTxt += "<Accounts>";
                for (String account : accounts) {
                    accountsTxt += "<Account>" + account + "</Account>";
                }
                accountsTxt += "</Accounts>";

                // Token, developer payload and signature sit in CDATA so their characters do not
                // break the XML; the product id is sent as both ProductId and Sku.
                String dataXML =
                        accountsTxt +
                                "<Token><![CDATA[" + t + "]]></Token>" +
                                "<ProductId>" + sk + "</ProductId>" +
                                "<DevPayload><![CDATA[" + dp + "]]></DevPayload>" +
                                "<OrderId>" + oi + "</OrderId>" +
                                "<PurchaseTime>" + pt + "</PurchaseTime>" +
                                "<Signature><![CDATA[" + s + "]]></Signature>" +
                                "<Sku>" + sk + "</Sku>" +
                                "<Package>" + pn + "</Package>";

                String xml = "<Data>" + dataXML + "</Data>";

                StringBuffer error = new StringBuffer();

                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("client", MyMoviesApp.productVersion);
                parameters.put("client_version", MyMoviesApp.versionName);

                ServerResponseHandler serverResponse = new ServerResponseHandler();
                // Reports failure only through the error buffer, which is checked next.
                serverResponse.sendForDocument(ServerResponseHandler.ServerCommand.CommandPostRegisterProductPurchaseExtended, parameters, xml, error, true);
                // PPWR is set only when the post had no error and the caller asked for the result
                // to be saved.
                if (error.length() > 0) {
                    String message = String.format("PostRegisterProductPurchaseExtended failed with %s", error.toString());
                    Log.e("AppDebug", message);
                } else if (storeResult) {
                    AppSettings.getInstance().getAppPreferences().edit().putBoolean("PPWR", true).apply();
                }

                return null;
            }
        };
    }

    /**
     * For username "u" and product "p" the result is "u.bought.p".
     */
    private String buildPurchaseKey(String username, String productId) {
        return username + ".bought." + productId;
    }

    /**
     * Starts the registration task for the details last saved by recordPurchase.
     */
    public static void markRegistered(boolean storeResult) {
        AsyncTask<Void, Void, Void> task = registerPurchaseAsync(storeResult);
        task.execute();
    }

    /**
     * Saves the parsed time as CGPE, which isInGracePeriod compares with the current time and
     * isUpgradeEligible requires to be non-negative.
     */
    public static void saveExpiryTime(String exp) {
        long ms = AppUtils.parseDateMillis(exp);

        AppSettings.getInstance().getAppPreferences().edit().putLong("CGPE", ms).apply();
    }
}
