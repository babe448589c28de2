/*
 * Stand-in for the app store's billing service, which the app reaches through a billing library that
 * is not served. Written from this app's calls alone, with only the members it calls. It answers
 * unpaid: no purchase completes until the store's RESULT_OK answer reaches handleActivityResult.
 */
package com.inspeero.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** The store's purchase screen, started for the product in EXTRA_PRODUCT_ID. */
    public static final String ACTION_PURCHASE = "com.inspeero.android.iab.v3.PURCHASE";
    public static final String EXTRA_PRODUCT_ID = "productId";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
    /** What the store's answer carries back. */
    public static final String EXTRA_ORDER_ID = "orderId";
    public static final String EXTRA_PURCHASE_TIME = "purchaseTime";

    private static final int PURCHASE_FLOW_REQUEST_CODE = 32459;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private final IBillingHandler handler;
    private final Map<String, TransactionDetails> purchases = new HashMap<>();
    private Properties catalogue;
    private boolean initialized;
    private String pendingProductId;

    private BillingProcessor(IBillingHandler handler) {
        this.handler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    /** Connects to the store's catalogue, then reports the purchases this processor holds. */
    public void initialize() {
        catalogue = new Properties();
        try (InputStream in = BillingProcessor.class.getResourceAsStream("catalogue.properties")) {
            catalogue.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("the store's catalogue cannot be read", e);
        }
        initialized = true;
        handler.onBillingInitialized();
        handler.onPurchaseHistoryRestored();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void release() {
        initialized = false;
        catalogue = null;
    }

    public boolean subscribe(Activity activity, String productId, String developerPayload) {
        Intent intent = new Intent(ACTION_PURCHASE)
                .putExtra(EXTRA_PRODUCT_ID, productId)
                .putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        pendingProductId = productId;
        activity.startActivityForResult(intent, PURCHASE_FLOW_REQUEST_CODE);
        return true;
    }

    public boolean purchase(Activity activity, String productId) {
        return subscribe(activity, productId, null);
    }

    /** Takes the store's answer to the purchase screen; false when the request is not this processor's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_FLOW_REQUEST_CODE)
            return false;
        String productId = pendingProductId;
        pendingProductId = null;
        if (resultCode == Activity.RESULT_OK && data != null && productId != null) {
            TransactionDetails details = new TransactionDetails(productId,
                    data.getStringExtra(EXTRA_ORDER_ID), data.getLongExtra(EXTRA_PURCHASE_TIME, 0));
            purchases.put(productId, details);
            handler.onProductPurchased(productId, details);
        } else {
            handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        }
        return true;
    }

    /** The listed products among productIds, in the order asked; ids the store does not list are left out. */
    public List<SkuDetails> getSubscriptionListingDetails(ArrayList<String> productIds) {
        List<SkuDetails> listed = new ArrayList<>();
        for (String productId : productIds) {
            String title = catalogue.getProperty(productId + ".title");
            if (title != null)
                listed.add(new SkuDetails(productId, title, catalogue.getProperty(productId + ".price")));
        }
        return listed;
    }

    public SkuDetails getSubscriptionListingDetails(String productId) {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);
        List<SkuDetails> listed = getSubscriptionListingDetails(productIds);
        return listed.isEmpty() ? null : listed.get(0);
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return purchases.get(productId);
    }
}
