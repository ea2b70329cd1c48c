/*
 * Points the consent SDK at a local ConsentDataServer and finds the OTConsent module among
 * MainApplication's packages. It then waits for initializeConsent's promise, opens the banner and
 * prints the outcome and the banner's texts. Nothing is asserted.
 */
package com.elrivex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivex.android.onetrust.OTConsent;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import app.consent.ui2.BannerFragment;
import consentserver.ConsentDataServer;

/**
 * The start command: boots MainApplication under Robolectric against the stand-in consent-data
 * server, and plays React Native's part in JavaScript's place: initializeConsent, then the banner.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ConsentDataServer server = new ConsentDataServer(Paths.get("stubs", "consent-data"), 0);
        System.setProperty(OTPublishersHeadlessSDK.SERVER_URL_PROPERTY, server.url(ConsentDataServer.CONFIG_PATH));
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        OTConsent consent = null;
        // Keeps the last module named OTConsent. If there is none, consent stays null and the call
        // below throws.
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (module.getName().equals("OTConsent")) {
                    consent = (OTConsent) module;
                }
            }
        }
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Every module bound to this context now gets this activity from getCurrentActivity(). It
        // is an AppCompatActivity because the SDK shows its screens through the support fragment
        // manager.
        reactContext.onHostResume(activity);

        // The promise may be settled off the test thread, so the result goes through an
        // AtomicReference that the loop reads.
        AtomicReference<String> result = new AtomicReference<>();
        consent.initializeConsent(new Promise() {
            @Override
            public void resolve(Object value) {
                result.set("resolved: shouldShowBanner = " + value);
            }

            @Override
            public void reject(String code, String message) {
                result.set("rejected: " + code + " " + message);
            }
        });
        // Runs at most 1000 rounds of the main looper's queued work plus a 10 ms sleep, so about
        // ten seconds of sleep in total. It stops at the first settled result and prints null if
        // none came.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("initializeConsent " + result.get());

        consent.loadConsentUI("banner");
        // DialogFragment.show commits its transaction later, so the looper must run before the
        // "OTBanner" tag can be found.
        shadowOf(Looper.getMainLooper()).idle();
        BannerFragment banner = (BannerFragment) activity.getSupportFragmentManager().findFragmentByTag("OTBanner");
        System.out.println("Banner title   : " + banner.bannerTitle.getText());
        System.out.println("Banner notice  : " + banner.alertNoticeText.getText());
        System.out.println("IAB title      : " + banner.iabTitle.getText());
        System.out.println("IAB description: " + banner.iabDesc.getText());
        for (TextView button : new TextView[]{banner.acceptButton, banner.rejectButton, banner.cookieSettingsButton, banner.vendorsListLink}) {
            System.out.println("Button         : " + button.getText());
        }
        server.stop();
    }
}
