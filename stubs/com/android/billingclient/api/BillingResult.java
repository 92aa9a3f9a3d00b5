// Stand-in for Google Play Billing (com.android.billingclient:billing, not served by Maven Central):
// only the members the app calls. There is no Play store here: the store answers "unpaid"; only a
// test's own call to StandInStore.setPurchased makes it report a purchase.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
