/*
 * Stand-in for the Google Play Billing service, written for this project.
 * It sends nothing. It always answers "unpaid": nothing is owned, no item or
 * price is offered, and no purchase can be made. Only a test that calls
 * BillingClient.setPurchasedSkusForTest(...) can make it answer "paid".
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * An owned item. The stand-in creates one only for a SKU passed to
 * {@link BillingClient#setPurchasedSkusForTest} by a test.
 */
public class Purchase {

    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Answer of {@link BillingClient#queryPurchases}. */
    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        /** A {@link BillingClient.BillingResponse} code; always OK from the stand-in. */
        public int getResponseCode() {
            return responseCode;
        }

        /** The owned items; never null from the stand-in, empty unless a test set some. */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
