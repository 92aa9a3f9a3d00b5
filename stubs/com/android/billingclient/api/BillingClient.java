// Stand-in for Google Play Billing (com.android.billingclient:billing, not served by Maven Central):
// only the members the app calls. There is no Play store here: the store answers "unpaid"; only a
// test's own call to StandInStore.setPurchased makes it report a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new StandInBillingClient(listener);
        }
    }

    /** Works against StandInStore; answers on the main thread as the real client does. */
    private static final class StandInBillingClient extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean ready;

        StandInBillingClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        private static BillingResult result(int code, String message) {
            return new BillingResult(code, message);
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(final BillingClientStateListener stateListener) {
            // This client is ready at once and setup always reports OK, while Play Billing becomes
            // ready only after binding to the Play service, can report a failed setup, and may
            // later call onBillingServiceDisconnected, which this client never calls.
            ready = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
                }
            });
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
            if (!ready) {
                post(responseListener, result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
                return;
            }
            // The requested SKU type is ignored and every offered product comes back typed inapp,
            // whereas Play Billing returns only products of the type asked for.
            List<String> skus = params.getSkusList() == null ? Collections.<String>emptyList() : params.getSkusList();
            post(responseListener, result(BillingResponseCode.OK, ""), StandInStore.details(skus));
        }

        private void post(final SkuDetailsResponseListener responseListener, final BillingResult billingResult, final List<SkuDetails> list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onSkuDetailsResponse(billingResult, list);
                }
            });
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!ready) {
                return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
            }
            if (!SkuType.INAPP.equals(skuType)) {
                return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
            }
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), StandInStore.owned());
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            final BillingResult billingResult;
            final List<Purchase> bought;
            // Unlike Play Billing, no purchase screen opens and the activity goes unused; the
            // outcome depends only on what StandInStore holds for the SKU.
            Purchase purchase = StandInStore.owned(params.getSku());
            if (!ready) {
                billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
                bought = null;
            } else if (params.getSkuDetails() == null) {
                billingResult = result(BillingResponseCode.ITEM_UNAVAILABLE, "The product is not offered");
                bought = null;
            } else if (purchase == null) {
                // Nobody pays here: the flow ends as if the user backed out.
                billingResult = result(BillingResponseCode.USER_CANCELED, "Not purchased");
                bought = null;
            } else {
                // A SKU the store already holds is reported as bought with OK on every launch,
                // where Play Billing answers ITEM_ALREADY_OWNED for an in-app product that is
                // owned and not consumed.
                billingResult = result(BillingResponseCode.OK, "");
                bought = Collections.singletonList(purchase);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(billingResult, bought);
                }
            });
            return ready ? result(BillingResponseCode.OK, "") : billingResult;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
            final BillingResult billingResult;
            if (!ready) {
                billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
            } else {
                StandInStore.acknowledge(params.getPurchaseToken());
                billingResult = result(BillingResponseCode.OK, "");
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onAcknowledgePurchaseResponse(billingResult);
                }
            });
        }
    }
}
