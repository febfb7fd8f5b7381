/*
 * Stand-in for the store's in-app billing service, which can't be had here. It answers unpaid:
 * the inventory holds no purchase and every purchase flow fails, unless a test has marked that
 * sku paid with setPaidForTest. Nothing else marks an item paid and no key is checked or made.
 */
package com.android.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    private static final String TAG = "IabHelper";
    /** The store's "user canceled" answer: what an unpaid purchase flow ends with. */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Set<String> PAID = new HashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;
    private boolean debugLog = false;

    /** For tests only: the stand-in store treats this sku as paid from now on. */
    public static synchronized void setPaidForTest(String sku) {
        PAID.add(sku);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : PAID)
                inventory.addPurchase(new Purchase(sku));
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** A consumed item has to be paid again before it is owned again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("consume");
        synchronized (IabHelper.class) {
            PAID.remove(purchase.getSku());
        }
        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
                }
            });
        }
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        final boolean paid;
        synchronized (IabHelper.class) {
            paid = PAID.contains(sku);
        }
        if (debugLog)
            Log.d(TAG, "Purchase flow for " + sku + (paid ? ": paid" : ": not paid"));
        handler.post(new Runnable() {
            public void run() {
                if (paid)
                    listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku));
                else
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid"), null);
            }
        });
    }

    /** The stand-in starts no store screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
