/*
 * Stand-in for the Google Play Billing service, written for this project.
 * It sends nothing. It always answers "unpaid": nothing is owned, no item or
 * price is offered, and no purchase can be made. Only a test that calls
 * BillingClient.setPurchasedSkusForTest(...) can make it answer "paid".
 */
package com.android.billingclient.api;

import java.util.List;

/** Receives the answer of {@link BillingClient#querySkuDetailsAsync}. */
public interface SkuDetailsResponseListener {

    /**
     * @param responseCode a {@link BillingClient.BillingResponse} code
     * @param skuDetailsList the items on offer; the stand-in always gives an empty list
     */
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
