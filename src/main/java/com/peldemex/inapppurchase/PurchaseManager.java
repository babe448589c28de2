/*
 * Process-wide singleton that owns one billing processor and relays its callbacks to a single
 * replaceable handler. The static LICENSE_KEY and MERCHANT_ID must be set before
 * initPurchaseManager, which creates and initializes the processor with this object as its
 * handler. Until then getBillingProcessor returns null; each callback is dropped while no handler
 * is set.
 */
package com.peldemex.inapppurchase;

import android.app.Activity;

import com.inspeero.android.iab.v3.BillingProcessor;
import com.inspeero.android.iab.v3.TransactionDetails;

public class PurchaseManager implements BillingProcessor.IBillingHandler {

    /**
     * Lazily created by getInstance and cleared by release, which lets a later getInstance build a
     * fresh one.
     */
    private static PurchaseManager instance;
    private BillingProcessor billingProcessor;
    private BillingProcessor.IBillingHandler listener;
    /**
     * Read only when initPurchaseManager creates the processor, so changes after that have no
     * effect.
     */
    public static String LICENSE_KEY;
    public static String MERCHANT_ID;

    public void initPurchaseManager(Activity activity) {
        billingProcessor = BillingProcessor.newBillingProcessor(activity, LICENSE_KEY, MERCHANT_ID, this);
        billingProcessor.initialize();
    }

    public static PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    /**
     * Re-runs initialize when the processor exists but reports it is not initialized, so callers
     * get a ready processor or null.
     */
    public BillingProcessor getBillingProcessor() {
        if (billingProcessor == null) {
            return null;
        }
        if (!billingProcessor.isInitialized()) {
            billingProcessor.initialize();
        }
        return billingProcessor;
    }

    /**
     * Setting a handler replaces the previous one; only one handler receives callbacks.
     */
    public void setListener(BillingProcessor.IBillingHandler listener) {
        if (instance != null) {
            this.listener = listener;
        }
    }

    /**
     * Clears the singleton only when a processor exists; with no processor the instance and its
     * handler are kept.
     */
    public static void release() {
        if (null != instance && null != instance.billingProcessor) {
            instance.billingProcessor.release();
            instance.billingProcessor = null;
            instance = null;
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (listener != null)
            listener.onProductPurchased(productId, details);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        if (listener != null)
            listener.onPurchaseHistoryRestored();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if (listener != null)
            listener.onBillingError(errorCode, error);
    }

    @Override
    public void onBillingInitialized() {
        if (listener != null)
            listener.onBillingInitialized();
    }

}
