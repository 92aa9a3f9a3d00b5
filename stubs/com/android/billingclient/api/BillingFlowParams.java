// Stand-in for Google Play Billing (com.android.billingclient:billing, not served by Maven Central):
// only the members the app calls. There is no Play store here: the store answers "unpaid"; only a
// test's own call to StandInStore.setPurchased makes it report a purchase.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getSku() {
        return skuDetails == null ? null : skuDetails.getSku();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.skuDetails = skuDetails;
            return params;
        }
    }
}
