/*
 * Tests RNPurchaseManager as the app registers it, with JS replaced by mocks. setUp starts
 * MainActivity and builds a ReactApplicationContext on a mocked CatalystInstance, whose
 * RCTDeviceEventEmitter mock records each event the module sends. It then gathers native modules
 * from MainApplication's own package list. Tests call the module's JS methods, answer the store's
 * purchase screen by hand through the context's onActivityResult, and read back emitted JSON or
 * Promise results. PurchaseManager is reached statically, so tearDown releases it and the next
 * test's init starts over.
 */
package com.peldemex.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.shell.MainReactPackage;
import com.inspeero.android.iab.v3.BillingProcessor;
import com.peldemex.MainActivity;
import com.peldemex.R;
import com.peldemex.dialog.SubscriptionDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The module as MainApplication registers it; the mocks play JS and React Native's native bridge. */
@RunWith(RobolectricTestRunner.class)
public class RNPurchaseManagerTest {

    private Activity activity;
    private ReactApplicationContext reactContext;
    /**
     * Records every emit the module makes; lastEvent reads the payloads back from it.
     */
    private RCTDeviceEventEmitter js;
    /**
     * Keyed by getName(), filled from every package except MainReactPackage.
     */
    private Map<String, NativeModule> modules;
    private RNPurchaseManager module;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        CatalystInstance catalyst = mock(CatalystInstance.class);
        when(catalyst.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
        js = mock(RCTDeviceEventEmitter.class);
        when(catalyst.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(js);
        reactContext.initializeWithInstance(catalyst);
        // Makes this MainActivity the context's current activity, whose started activities
        // answerPurchaseScreen then inspects.
        reactContext.onHostResume(activity);

        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        // getPackages is protected on ReactNativeHost, so it is called through reflection on the
        // app's own host.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        modules = new HashMap<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            if (reactPackage instanceof MainReactPackage)
                continue; // React Native's core modules need the native image pipeline
            for (NativeModule nativeModule : reactPackage.createNativeModules(reactContext))
                modules.put(nativeModule.getName(), nativeModule);
        }
        // Null if no package registers that name, which the registration test checks.
        module = (RNPurchaseManager) modules.get("AndroidInAppPurchaseManager");
    }

    @After
    public void tearDown() {
        PurchaseManager.release();
    }

    /**
     * verify with atLeastOnce captures every emit under this name, and getValue gives the last
     * one. The payload is a JSON string, and the call fails the test if no such event was sent.
     */
    private JSONObject lastEvent(String name) throws Exception {
        ArgumentCaptor<Object> params = ArgumentCaptor.forClass(Object.class);
        verify(js, atLeastOnce()).emit(eq(name), params.capture());
        return new JSONObject((String) params.getValue());
    }

    /** The store's purchase screen that was started last, answered with resultCode. */
    private String answerPurchaseScreen(int resultCode) {
        // Takes and removes the next intent started for a result, or returns null when none is
        // left, which the cancel test relies on.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent().putExtra(BillingProcessor.EXTRA_ORDER_ID, "order-1")
                .putExtra(BillingProcessor.EXTRA_PURCHASE_TIME, 1700000000000L);
        // The request code is copied from the started intent, because
        // BillingProcessor.handleActivityResult ignores any other code. The extras give the
        // purchase order id "order-1" and its purchase time.
        reactContext.onActivityResult(activity, started.requestCode, resultCode, answer);
        return started.intent.getStringExtra(BillingProcessor.EXTRA_PRODUCT_ID);
    }

    private SubscriptionDialog showPlanPicker() {
        // The one-argument subscribe opens the plan picker dialog rather than the store screen.
        module.subscribe("user-1");
        return (SubscriptionDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void appRegistersThePurchaseModuleAndTheSplashModule() {
        assertTrue(modules.containsKey("SplashScreen"));
        assertNotNull(module);
    }

    @Test
    public void initTellsJsThatBillingIsReady() {
        module.init("license", "merchant");
        // BillingProcessor.initialize reports initialization and then the restored history, and
        // the module passes both to JS as the string "true".
        verify(js).emit("onBillingInitialized", "true");
        verify(js).emit("onPurchaseHistoryRestored", "true");
    }

    @Test
    public void planPickerSubscribesToTheCheckedPlanWithItsExpiry() throws Exception {
        module.init("license", "merchant");
        // Both plans are bought on the same processor, weekly then monthly, and each purchase is
        // stored under its own product id.
        for (int plan = 0; plan < 2; plan++) {
            SubscriptionDialog dialog = showPlanPicker();
            RadioGroup plans = dialog.findViewById(R.id.rg_sub);
            assertEquals(2, plans.getChildCount());
            // Each label is the plan title, four spaces, then its price.
            assertEquals("Weekly plan    $1.99", ((RadioButton) plans.getChildAt(0)).getText().toString());
            assertEquals("Monthly plan    $4.99", ((RadioButton) plans.getChildAt(1)).getText().toString());
            plans.getChildAt(plan).performClick();
            dialog.findViewById(R.id.btn_subscribe).performClick();
            // Index 0 must start glance_weekly and index 1 glance_monthly.
            assertEquals(plan == 0 ? "glance_weekly" : "glance_monthly", answerPurchaseScreen(Activity.RESULT_OK));

            JSONObject purchased = lastEvent("onProductPurchased");
            assertEquals(plan == 0 ? "glance_weekly" : "glance_monthly", purchased.getString("productId"));
            assertEquals("order-1", purchased.getString("orderId"));
            Calendar expected = Calendar.getInstance();
            // Example: for the weekly plan, expected is now plus one week. The module's
            // expiryDate, in Date.toString form, must parse to within one minute of it, which
            // allows for time passing between the two clocks.
            expected.add(plan == 0 ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, 1);
            long expiry = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
                    .parse(purchased.getString("expiryDate")).getTime();
            assertTrue(Math.abs(expiry - expected.getTimeInMillis()) < 60_000);
        }
        Promise promise = mock(Promise.class);
        // glance_monthly was bought in the second pass with order id "order-1", so its details
        // resolve instead of rejecting.
        module.getTransactionDetails("glance_monthly", promise);
        ArgumentCaptor<Object> resolved = ArgumentCaptor.forClass(Object.class);
        verify(promise).resolve(resolved.capture());
        assertEquals("order-1", new JSONObject((String) resolved.getValue()).getString("orderId"));
    }

    @Test
    public void planPickerStartsNothingWithoutACheckedPlanOrOnCancel() {
        module.init("license", "merchant");
        // First subscribe with no plan checked, then check a plan and cancel; neither may start a
        // purchase screen, so one null check at the end covers both.
        showPlanPicker().findViewById(R.id.btn_subscribe).performClick();
        SubscriptionDialog dialog = showPlanPicker();
        ((RadioGroup) dialog.findViewById(R.id.rg_sub)).getChildAt(1).performClick();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledPurchaseOrSubscriptionGivesJsABillingError() throws Exception {
        module.init("license", "merchant");
        module.purchase("glance_weekly");
        assertEquals("glance_weekly", answerPurchaseScreen(Activity.RESULT_CANCELED));
        module.subscribe("glance_monthly", "user-1");
        assertEquals("glance_monthly", answerPurchaseScreen(Activity.RESULT_CANCELED));
        // A cancelled answer reaches onBillingError with code 1 and no Throwable. Both the
        // purchase path and the two-argument subscribe path must send this exact JSON.
        verify(js, times(2)).emit("onBillingError",
                "{\"errorCode\":1,\"errorMessage\":\"User pressed back or canceled a dialog.\"}");
    }

    @Test
    public void detailsResolveOrRejectByWhatTheStoreHolds() throws Exception {
        module.init("license", "merchant");
        Promise listed = mock(Promise.class);
        module.getSkuDetails("glance_weekly", listed);
        ArgumentCaptor<Object> json = ArgumentCaptor.forClass(Object.class);
        verify(listed).resolve(json.capture());
        assertEquals("$1.99", new JSONObject((String) json.getValue()).getString("priceText"));

        Promise unlisted = mock(Promise.class);
        // The store lists no glance_yearly, so the single-id listing lookup returns null and the
        // promise is rejected.
        module.getSkuDetails("glance_yearly", unlisted);
        verify(unlisted).reject(eq("PRODUCT_NOT_FOUND"), anyString());
        Promise noPurchase = mock(Promise.class);
        module.getTransactionDetails("glance_weekly", noPurchase);
        verify(noPurchase).reject(eq("NO_TRANSACTION"), anyString());

        // Unlike the Promise lookups, subscription details reach JS as a "subscriptionDetails"
        // event.
        module.getSubscriptionDetails("glance_monthly");
        assertEquals("Monthly plan", lastEvent("subscriptionDetails").getString("title"));
    }

    @Test
    public void releaseDropsTheProcessorAndALaterInitStartsAfresh() throws Exception {
        module.init("license", "merchant");
        PurchaseManager before = PurchaseManager.getInstance();
        // Kept so the test can check that release switches off this same processor.
        BillingProcessor released = before.getBillingProcessor();
        PurchaseManager.release();
        assertFalse(released.isInitialized());

        module.init("license", "merchant");
        assertNotSame(before, PurchaseManager.getInstance());
        // The second init builds a new manager and emits onBillingInitialized again, two in all,
        // and a purchase through it still completes.
        verify(js, times(2)).emit("onBillingInitialized", "true");
        module.purchase("glance_weekly");
        answerPurchaseScreen(Activity.RESULT_OK);
        assertEquals("glance_weekly", lastEvent("onProductPurchased").getString("productId"));
    }
}
