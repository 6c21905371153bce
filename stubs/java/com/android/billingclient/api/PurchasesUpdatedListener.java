/*
 * Stand-in for the Google Play Billing service, written for this project.
 * It sends nothing. It always answers "unpaid": nothing is owned, no item or
 * price is offered, and no purchase can be made. Only a test that calls
 * BillingClient.setPurchasedSkusForTest(...) can make it answer "paid".
 */
package com.android.billingclient.api;

import java.util.List;

/** Receives the outcome of {@link BillingClient#launchBillingFlow}. */
public interface PurchasesUpdatedListener {

    /**
     * @param responseCode a {@link BillingClient.BillingResponse} code
     * @param purchases the purchases made; never null from the stand-in, empty unless OK
     */
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
