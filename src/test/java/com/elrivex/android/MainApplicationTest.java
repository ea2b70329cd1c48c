/*
 * Checks what MainApplication's start-up leaves behind once Robolectric has created it and run
 * onCreate: each service records what it was started with, and the React host must list its
 * packages in a fixed order. A second test registers receivers before and after lowering the
 * target SDK and compares the export flag on each.
 */
package com.elrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bugsnag.android.Bugsnag;
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.elrivex.android.onetrust.OTConsentPackage;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.wonday.orientation.OrientationActivityLifecycle;

import java.util.List;

import io.branch.rnbranch.RNBranchModule;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    /**
     * Robolectric builds the manifest's application before each test, so this cast fails at once
     * if that is not MainApplication.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startsItsServicesAndListsTheConsentPackage() {
        assertSame(OpenSourceMergedSoMapping.INSTANCE, SoLoader.mapping);
        assertSame(app, Bugsnag.startedWith);
        assertSame(app, AppEventsLogger.activated);
        assertSame(app, RNBranchModule.autoInstanceContext);
        // setup() drives the activity through create, start and resume, firing the lifecycle
        // callbacks the application registered.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, OrientationActivityLifecycle.getInstance().resumedActivity);

        List<ReactPackage> packages = app.getReactNativeHost().getReactInstanceManager().getPackages();
        // The generated package list is empty here, so exactly two packages means MainApplication
        // added these itself, in this order.
        assertEquals(2, packages.size());
        assertTrue(packages.get(0) instanceof OTConsentPackage);
        assertTrue(packages.get(1) instanceof ReactNativePushNotificationPackage);
        assertEquals("OTConsent", packages.get(0).createNativeModules(new ReactApplicationContext(app)).get(0).getName());
        assertEquals("com.elrivex.android.provider", app.getFileProviderAuthority());
    }

    @Test
    public void receiversAreNotExportedFromTarget34() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // The first call runs at the manifest's target SDK and the second only after it is lowered
        // to 33. The receiver list keeps registration order, so indexes 0 and 1 match these calls.
        app.registerReceiver(receiver, new IntentFilter("target34"));
        app.getApplicationInfo().targetSdkVersion = 33;
        app.registerReceiver(receiver, new IntentFilter("target33"));

        List<ShadowApplication.Wrapper> receivers = shadowOf(app).getRegisteredReceivers();
        // The mask keeps only the not-exported bit, so other flags on the registration do not
        // affect the check.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, receivers.get(0).flags & Context.RECEIVER_NOT_EXPORTED);
        assertEquals(0, receivers.get(1).flags & Context.RECEIVER_NOT_EXPORTED);
    }
}
