/*
 * Wraps one BillingClient for one activity. Each public query or purchase is handed to whenReady,
 * which runs it at once when the client is connected, or connects first and runs it only after a
 * successful setup. Results go to an optional Listener, and every callback site checks it for
 * null. refreshInventory and onPurchasesUpdated also write the store's enabled flag through
 * PrefsHolder. release clears the listener and ends the connection.
 */
package com.zalratia.disney.tokyo.infrastructure.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;

import java.util.Arrays;
import java.util.List;

/**
 * The in-app purchase of "unlock" over the billing client. The store's paid flag is written here
 * only, from what the billing client reports as owned or bought.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String SKU_UNLOCK = "unlock";
    /**
     * Owning either this SKU or SKU_UNLOCK counts as paid in refreshInventory, but a purchase flow
     * only ever buys SKU_UNLOCK.
     */
    private static final String SKU_REMOVE_ADS = "remove.ads";

    public interface Listener {
        void onInventoryQueryFailed(int code);

        void onInventoryQueried(Purchase purchase);

        void onSkuDetailsQueried(List<SkuDetails> skuDetailsList);

        void onPurchaseFailed(int code);

        void onPurchaseSucceeded();
    }

    private final Activity activity;
    private final BillingClient client;
    /**
     * Null before setListener and after release. No callback is delivered while it is null.
     */
    private Listener listener;

    public BillingManager(Activity activity) {
        this.activity = activity;
        // This manager is its own purchase listener, so the outcome of any flow started by
        // launchPurchase arrives in onPurchasesUpdated.
        this.client = BillingClient.newBuilder(activity).setListener(this).build();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reads the owned items and stores whether the app is paid. */
    public void refreshInventory() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                // queryPurchases answers synchronously, so the inventory result is handled here
                // without a callback.
                Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
                    if (listener != null) listener.onInventoryQueryFailed(result.getResponseCode());
                    return;
                }
                Purchase owned = null;
                // When several matching purchases are listed, the last one in the list is the one
                // reported.
                for (Purchase purchase : result.getPurchasesList()) {
                    if (SKU_UNLOCK.equals(purchase.getSku()) || SKU_REMOVE_ADS.equals(purchase.getSku())) {
                        owned = purchase;
                    }
                }
                // The flag is written before the listener is told, so a listener that reads the
                // store sees the new value. When nothing matching is owned, the flag is cleared.
                PrefsHolder.getStore().setEnabled(owned != null);
                if (listener != null) listener.onInventoryQueried(owned);
            }
        });
    }

    public void querySkuDetails() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList(SKU_UNLOCK, SKU_REMOVE_ADS))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                // Only an OK response reaches the listener. Any other code is dropped without a
                // callback.
                client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if (responseCode == BillingClient.BillingResponse.OK && listener != null) {
                            listener.onSkuDetailsQueried(skuDetailsList);
                        }
                    }
                });
            }
        });
    }

    public void launchPurchase() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(SKU_UNLOCK)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                // OK here only means the flow was shown. Whether the item was bought arrives later
                // through onPurchasesUpdated.
                int code = client.launchBillingFlow(activity, params);
                if (code != BillingClient.BillingResponse.OK && listener != null) {
                    listener.onPurchaseFailed(code);
                }
            }
        });
    }

    /**
     * bought is true when an OK update lists at least one SKU_UNLOCK purchase. Every other case
     * reports onPurchaseFailed with the response code, including an OK update with a null list or
     * other SKUs. A failure here never clears the flag.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        boolean bought = false;
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                bought |= SKU_UNLOCK.equals(purchase.getSku());
            }
        }
        if (bought) {
            PrefsHolder.getStore().setEnabled(true);
            if (listener != null) listener.onPurchaseSucceeded();
        } else if (listener != null) {
            listener.onPurchaseFailed(responseCode);
        }
    }

    public void release() {
        // The listener is cleared before the connection ends, so nothing from this manager reaches
        // the old listener afterwards.
        listener = null;
        client.endConnection();
    }

    /**
     * Each call made while the client is disconnected starts its own connection attempt. If setup
     * fails, the task is dropped and the failure goes to onInventoryQueryFailed, whichever task
     * was waiting.
     */
    private void whenReady(final Runnable task) {
        if (client.isReady()) {
            task.run();
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    task.run();
                } else if (listener != null) {
                    listener.onInventoryQueryFailed(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
}
