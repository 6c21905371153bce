/*
 * Stand-in for the Google Play Billing service, written for this project.
 * It sends nothing. It always answers "unpaid": nothing is owned, no item or
 * price is offered, and no purchase can be made. Only a test that calls
 * BillingClient.setPurchasedSkusForTest(...) can make it answer "paid".
 */
package com.android.billingclient.api;

/** Told when the connection started by {@link BillingClient#startConnection} is set up. */
public interface BillingClientStateListener {

    /** The stand-in always reports {@link BillingClient.BillingResponse#OK}. */
    void onBillingSetupFinished(int responseCode);

    /** Never called by the stand-in. */
    void onBillingServiceDisconnected();
}
