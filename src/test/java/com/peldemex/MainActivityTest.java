/*
 * Robolectric checks of MainActivity's start and resume. The first test expects a splash dialog
 * still showing over a content view that already holds a ReactRootView for the JS module "Glance".
 * The second expects every notification the app has posted to be gone after setup and again after
 * a later resume.
 */
package com.peldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSplashThenReactRootViewForGlance() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        View launchScreen = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // The launch screen's root view must have a plain ColorDrawable background of exactly this
        // ARGB value; any other drawable type makes the cast fail.
        assertEquals(0xFF1E3A5F, ((ColorDrawable) launchScreen.getBackground()).getColor());

        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The module name is read through reflection with setAccessible, which also reaches a
        // method that is not public.
        Method moduleName = ReactRootView.class.getDeclaredMethod("getJSModuleName");
        moduleName.setAccessible(true);
        assertEquals("Glance", moduleName.invoke(root));
    }

    @Test
    public void everyResumeClearsTheAppsNotifications() {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, shadowOf(notifications).size());

        notifications.notify(2, new Notification());
        // Pausing and resuming the same activity runs onResume again, so the notification posted
        // after setup must be cleared as well.
        controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
    }
}
