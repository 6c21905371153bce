/*
 * Stand-in for the Google Play Billing service, written for this project.
 * It sends nothing. It always answers "unpaid": nothing is owned, no item or
 * price is offered, and no purchase can be made. Only a test that calls
 * BillingClient.setPurchasedSkusForTest(...) can make it answer "paid".
 */
package com.android.billingclient.api;

/** Which SKU {@link BillingClient#launchBillingFlow} tries to buy. */
public class BillingFlowParams {

    private final String sku;
    private final String skuType;

    private BillingFlowParams(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    /** A {@link BillingClient.SkuType} value. */
    public String getSkuType() {
        return skuType;
    }

    public static class Builder {

        private String sku;
        private String skuType;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        /** A {@link BillingClient.SkuType} value. */
        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, skuType);
        }
    }
}
