/*
 * Stand-in for the Google Play Billing service, written for this project.
 * It sends nothing. It always answers "unpaid": nothing is owned, no item or
 * price is offered, and no purchase can be made. Only a test that calls
 * BillingClient.setPurchasedSkusForTest(...) can make it answer "paid".
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Billing client that never reaches a store.
 *
 * <ul>
 *   <li>{@link #startConnection}: always succeeds; {@code onBillingSetupFinished(OK)} is posted to
 *       the main thread.</li>
 *   <li>{@link #queryPurchases}: OK with an empty list.</li>
 *   <li>{@link #querySkuDetailsAsync}: OK with an empty list (no price offered), posted to the main
 *       thread.</li>
 *   <li>{@link #launchBillingFlow}: returns OK (the flow "started"); the outcome, posted to the
 *       main thread, is {@code onPurchasesUpdated(ITEM_UNAVAILABLE, empty list)}: nothing can be
 *       bought. A wrapper should report a failure from the listener, not from the return value.</li>
 * </ul>
 *
 * Callbacks still pending when {@link #endConnection} is called are dropped.
 */
public class BillingClient {

    /** Response codes passed to the listeners and returned by the calls. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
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

    /** Kinds of item. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Set only by tests; the app never calls {@link #setPurchasedSkusForTest}. */
    private static volatile List<String> purchasedSkusForTest = Collections.emptyList();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * FOR TESTS ONLY: from now on every client answers that these in-app SKUs are owned
     * ({@link #queryPurchases} lists them, and {@link #launchBillingFlow} for one of them succeeds).
     * Call it with no arguments to go back to "nothing owned". Nothing in the app calls this, so
     * outside tests the stand-in always answers "unpaid".
     */
    public static void setPurchasedSkusForTest(String... skus) {
        purchasedSkusForTest = skus == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(skus)));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** @throws IllegalArgumentException if no listener was set */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            return new BillingClient(listener);
        }
    }

    /** Marks the client ready and posts {@code onBillingSetupFinished(OK)} to the main thread. */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /** Marks the client not ready and drops callbacks not yet delivered. */
    public void endConnection() {
        ready = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** True between {@link #startConnection} and {@link #endConnection}. */
    public boolean isReady() {
        return ready;
    }

    /** OK with the owned items: none, unless a test set some (in-app SKUs only). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            for (String sku : purchasedSkusForTest) {
                purchases.add(newTestPurchase(sku));
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /** Posts {@code onSkuDetailsResponse(OK, empty list)} to the main thread: nothing is on sale. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
            }
        });
    }

    /**
     * Returns OK and posts the outcome to the {@link PurchasesUpdatedListener} on the main thread:
     * {@code ITEM_UNAVAILABLE} with an empty list, unless a test set this in-app SKU as owned, in
     * which case OK with that one purchase.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params == null ? null : params.getSku();
        String type = params == null ? null : params.getSkuType();
        final boolean ownedForTest = sku != null
                && (type == null || SkuType.INAPP.equals(type))
                && purchasedSkusForTest.contains(sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = new ArrayList<>();
                if (ownedForTest) {
                    purchases.add(newTestPurchase(sku));
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, purchases);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, purchases);
                }
            }
        });
        return BillingResponse.OK;
    }

    private static Purchase newTestPurchase(String sku) {
        return new Purchase(sku, "test-token-" + sku);
    }
}
