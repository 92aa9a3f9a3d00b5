// Stand-in for Google Play Billing (com.android.billingclient:billing, not served by Maven Central):
// only the members the app calls. There is no Play store here: the store answers "unpaid"; only a
// test's own call to StandInStore.setPurchased makes it report a purchase.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
