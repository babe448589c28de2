package com.peldemex.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.peldemex.dialog.SubscriptionDialog;
import com.google.gson.Gson;
import com.inspeero.android.iab.v3.BillingProcessor;
import com.inspeero.android.iab.v3.SkuDetails;
import com.inspeero.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an activity event listener so purchase flow results started here can be passed
 * back to the billing processor.
 */
public class RNPurchaseManager extends ReactContextBaseJavaModule implements ActivityEventListener {

    private final String TAG = this.getClass().getSimpleName();
    private ReactApplicationContext applicationContext;
    /**
     * These two ids are the only plans offered by the dialog and the only ones getEndDate adds
     * time for.
     */
    private final String WEEKLY_SUBSCRIPTION = "glance_weekly";
    private final String MONTHLY_SUBSCRIPTION = "glance_monthly";

    /**
     * Set when a plan is picked in the dialog; getEndDate reads it when the purchase callback
     * arrives.
     */
    private String SELECTED_PRODUCT_ID = null;
    private String userId = null;

    public RNPurchaseManager(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);
        applicationContext = reactContext;
    }


    @Override
    public String getName() {
        // JavaScript reaches this module by this name.
        return "AndroidInAppPurchaseManager";
    }


    /**
     * Must run before any other billing method, since getBillingProcessor returns null until
     * initPurchaseManager has created the processor.
     */
    @ReactMethod
    public void init(String licenseKey, String merchantId) {
        PurchaseManager.LICENSE_KEY = licenseKey;
        PurchaseManager.MERCHANT_ID = merchantId;
        // The handler is set before the processor is created so that the initialized callback is
        // forwarded to JavaScript.
        PurchaseManager.getInstance().setListener(new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                emitTransactionDetails(productId, details);
            }

            @Override
            public void onPurchaseHistoryRestored() {
                sendEvent(EVENT_NAME.OnPurchaseHistoryRestored, "true");
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                emitBillingError(errorCode, error);
            }

            @Override
            public void onBillingInitialized() {
                sendEvent(EVENT_NAME.OnBillingInitialized, "true");
            }
        });
        PurchaseManager.getInstance().initPurchaseManager(applicationContext.getCurrentActivity());
    }

    /**
     * Sends the numeric code with its readable text; if building the JSON throws, nothing is
     * emitted.
     */
    private void emitBillingError(int errorCode, Throwable error) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorMessage", getErrorTypeMessage(errorCode));
            sendEvent(EVENT_NAME.OnBillingError, jsonObject.toString());
        } catch (Exception ignore) {
        }
    }

    /**
     * Gson serializes the details, then the JSON is reparsed so productId and expiryDate can be
     * added; null details emit nothing.
     */
    private void emitTransactionDetails(String productId, TransactionDetails details) {
        if (details != null) {
            Gson gson = new Gson();
            String json = gson.toJson(details);
            try {
                JSONObject obj = new JSONObject(json);
                obj.put("productId", productId);
                obj.put("expiryDate", getEndDate());
                sendEvent(EVENT_NAME.OnProductPurchased, obj.toString());
            } catch (JSONException e) {
                // A parse failure is reported on the subscriptionDetails event with the text
                // {error}.
                sendEvent(EVENT_NAME.SUBSCRIPTION_DETAILS, "{error}");
            }
        }
    }

    /**
     * Returns null when no plan was picked; weekly adds one week and monthly one calendar month to
     * the current time, and any other id returns the current time, formatted by Date.toString.
     */
    protected String getEndDate() {
        if (SELECTED_PRODUCT_ID == null) return null;
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        switch (SELECTED_PRODUCT_ID) {
            case WEEKLY_SUBSCRIPTION: {
                now.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            }
            case MONTHLY_SUBSCRIPTION: {
                now.add(Calendar.MONTH, 1);
                break;
            }
        }
        return now.getTime().toString();
    }

    /**
     * Starts the subscription flow for the current activity with the given product and user id.
     */
    @ReactMethod
    public void subscribe(String productId, String userId) {
        PurchaseManager.getInstance().getBillingProcessor().subscribe(applicationContext.getCurrentActivity(), productId, userId);
    }

    @ReactMethod
    public void purchase(String productId) {
        PurchaseManager.getInstance().getBillingProcessor().purchase(applicationContext.getCurrentActivity(), productId);
    }

    /**
     * Java-side entry point: stores the user id for the dialog callback and then shows the plan
     * list.
     */
    public void subscribe(String userId) {
        this.userId = userId;
        getAllSubscriptionList();
    }

    /**
     * Looks up both plans at once and shows the dialog only when the lookup returns a list.
     */
    public void getAllSubscriptionList() {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(WEEKLY_SUBSCRIPTION);
        productIds.add(MONTHLY_SUBSCRIPTION);
        List<SkuDetails> subscriptionList = PurchaseManager.getInstance().getBillingProcessor().getSubscriptionListingDetails(productIds);
        if (subscriptionList != null) {
            SubscriptionDialog subscriptionDialog = new SubscriptionDialog(applicationContext.getCurrentActivity());
            subscriptionDialog.setSkuDetailsList(subscriptionList);
            // Records the choice before subscribing so the later purchase event can carry an
            // expiry date; a null choice does nothing.
            subscriptionDialog.setListener(skuDetails -> {
                if (skuDetails != null) {
                    SELECTED_PRODUCT_ID = skuDetails.productId;
                    subscribe(skuDetails.productId, userId);
                }
            });
            subscriptionDialog.show();
        }

    }

    /**
     * Answers through the promise: the plan details as a JSON string, or rejects with
     * PRODUCT_NOT_FOUND.
     */
    @ReactMethod
    public void getSkuDetails(String productId, Promise promise) {
        SkuDetails skuDetails = PurchaseManager.getInstance().getBillingProcessor().getSubscriptionListingDetails(productId);
        if (skuDetails != null) {
            Gson gson = new Gson();
            String json = gson.toJson(skuDetails);
            promise.resolve(json);
        } else {
            promise.reject("PRODUCT_NOT_FOUND", "This product is not available");
        }
    }

    /**
     * Resolves with the stored subscription transaction as a JSON string, or rejects with
     * NO_TRANSACTION when none is returned.
     */
    @ReactMethod
    public void getTransactionDetails(String productId, Promise promise) {
        TransactionDetails transactionDetails = PurchaseManager.getInstance().getBillingProcessor().getSubscriptionTransactionDetails(productId);
        if (transactionDetails != null) {
            Gson gson = new Gson();
            String badge = gson.toJson(transactionDetails).toString();
            promise.resolve(badge);
        } else {
            promise.reject("NO_TRANSACTION", "No transaction found");
        }
    }

    /**
     * Unlike getSkuDetails, the result goes out as a subscriptionDetails event instead of a
     * promise, and nothing is sent when the lookup returns null.
     */
    @ReactMethod
    public void getSubscriptionDetails(String productId) {
        SkuDetails skuDetails = PurchaseManager.getInstance().getBillingProcessor().getSubscriptionListingDetails(productId);
        if (skuDetails != null) {
            Gson gson = new Gson();
            String json = gson.toJson(skuDetails);
            Log.e(TAG, "getSubscriptionDetails: " + json);
            try {
                JSONObject obj = new JSONObject(json);
                sendEvent(EVENT_NAME.SUBSCRIPTION_DETAILS, obj.toString());
            } catch (JSONException e) {
                sendEvent(EVENT_NAME.SUBSCRIPTION_DETAILS, "{error}");
            }
        }
    }

    private void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Every event in this module is sent through this overload with a string payload, so
     * JavaScript receives JSON as text.
     */
    private void sendEvent(String eventName, Object params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Forwards every activity result to the billing processor when one exists.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (PurchaseManager.getInstance().getBillingProcessor() != null)
            PurchaseManager.getInstance().getBillingProcessor().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Maps a billing error code to its ERROR text; any code not listed, for example 3, gives the
     * text Error.
     */
    private String getErrorTypeMessage(int errorCode) {
        switch (errorCode) {
            case ERROR_TYPE.ERROR: {
                return ERROR.ERROR;
            }
            case ERROR_TYPE.ITEM_ALREADY_OWNED: {
                return ERROR.ITEM_ALREADY_OWNED;
            }
            case ERROR_TYPE.ITEM_NOT_OWNED: {
                return ERROR.ITEM_NOT_OWNED;
            }
            case ERROR_TYPE.ITEM_UNAVAILABLE: {
                return ERROR.ITEM_UNAVAILABLE;
            }
            case ERROR_TYPE.FEATURE_NOT_SUPPORTED: {
                return ERROR.FEATURE_NOT_SUPPORTED;
            }
            case ERROR_TYPE.SERVICE_DISCONNECTED: {
                return ERROR.SERVICE_DISCONNECTED;
            }
            case ERROR_TYPE.SERVICE_UNAVAILABLE: {
                return ERROR.SERVICE_UNAVAILABLE;
            }
            case ERROR_TYPE.USER_CANCELED: {
                return ERROR.USER_CANCELED;
            }
            case ERROR_TYPE.OK: {
                return ERROR.OK;
            }
        }
        return "Error";
    }

    /**
     * Readable texts paired one to one with the ERROR_TYPE codes by getErrorTypeMessage.
     */
    interface ERROR {
        String OK = "Success";
        String USER_CANCELED = "User pressed back or canceled a dialog.";
        String SERVICE_UNAVAILABLE = "Network connection is down";
        String SERVICE_DISCONNECTED = "Play Store service is not connected now - potentially transient state.";
        String FEATURE_NOT_SUPPORTED = "Requested feature is not supported by Play Store on the current device.";
        String ITEM_UNAVAILABLE = "Requested product is not available for purchase.";
        String ITEM_NOT_OWNED = "Failure to consume since item is not owned.";
        String ITEM_ALREADY_OWNED = "Failure to purchase since item is already owned.";
        String ERROR = "Fatal error during the API action";
    }

    /**
     * Numeric error codes matched in getErrorTypeMessage.
     */
    interface ERROR_TYPE {
        //    Success
        int OK = 0;
        //    User pressed back or canceled a dialog
        int USER_CANCELED = 1;
        //Network connection is down
        int SERVICE_UNAVAILABLE = 2;
        //      Play Store service is not connected now - potentially transient state.
        int SERVICE_DISCONNECTED = -1;
        //      Requested feature is not supported by Play Store on the current device.
        int FEATURE_NOT_SUPPORTED = -2;
        //      Requested product is not available for purchase.
        int ITEM_UNAVAILABLE = 4;
        //      Failure to consume since item is not owned.
        int ITEM_NOT_OWNED = 8;
        //      Failure to purchase since item is already owned.
        int ITEM_ALREADY_OWNED = 7;
        //      Fatal error during the API action
        int ERROR = 6;
    }

    /**
     * Event names that JavaScript listeners subscribe to.
     */
    interface EVENT_NAME {
        String OnProductPurchased = "onProductPurchased";
        String OnPurchaseHistoryRestored = "onPurchaseHistoryRestored";
        String OnBillingError = "onBillingError";
        String OnBillingInitialized = "onBillingInitialized";
        String SUBSCRIPTION_DETAILS = "subscriptionDetails";
    }
}
