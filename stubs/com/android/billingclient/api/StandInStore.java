// Stand-in for Google Play Billing (com.android.billingclient:billing, not served by Maven Central):
// only the members the app calls. There is no Play store here: the store answers "unpaid"; only a
// test's own call to StandInStore.setPurchased makes it report a purchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The purchases the stand-in BillingClient knows of. Empty unless a test adds one.
 */
public final class StandInStore {
    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    private StandInStore() {
    }

    /** Lists a product with its price, so querySkuDetailsAsync returns it. */
    public static synchronized void offer(String sku, String price) {
        prices.put(sku, price);
    }

    /** Makes the store report the product as bought by this device's user (test use only). */
    public static synchronized Purchase setPurchased(String packageName, String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "");
            purchases.put(sku, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every product and purchase. */
    public static synchronized void reset() {
        prices.clear();
        purchases.clear();
    }

    static synchronized List<SkuDetails> details(List<String> skus) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : skus) {
            if (prices.containsKey(sku)) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", BillingClient.SkuType.INAPP);
                    json.put("price", prices.get(sku));
                    list.add(new SkuDetails(json.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return list;
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(purchases.values());
    }

    static synchronized Purchase owned(String sku) {
        return sku == null ? null : purchases.get(sku);
    }

    static synchronized void acknowledge(String token) {
        for (Map.Entry<String, Purchase> entry : purchases.entrySet()) {
            Purchase purchase = entry.getValue();
            if (purchase.getPurchaseToken().equals(token)) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    entry.setValue(new Purchase(json.toString(), purchase.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
