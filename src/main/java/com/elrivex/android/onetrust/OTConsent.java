/*
 * React Native module that exposes the OneTrust headless SDK to JavaScript under the name
 * OTConsent. initializeConsent downloads SDK data and resolves its promise with whether the banner
 * should show; loadConsentUI opens the preference center or the banner on the current activity.
 * startListeningForConsentChanges registers one shared receiver for three consent category
 * actions, and each broadcast is emitted to JavaScript as an event named by its action, carrying
 * an integer status; stopListeningForConsentChanges removes that receiver. Each method creates its
 * own SDK instance.
 */
package com.elrivex.android.onetrust;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.onetrust.otpublishers.headless.Public.OTCallback;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

public class OTConsent extends ReactContextBaseJavaModule
{
    public OTConsent(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "OTConsent";
    }

    @ReactMethod
    public void initializeConsent(final Promise promise) {
        String sdkKey = "YOUR_ONETRUST_APP_ID";
        String domain = "cdn.cookielaw.org";

        OTPublishersHeadlessSDK otPublishersHeadlessSDK = new OTPublishersHeadlessSDK(getReactApplicationContext());

        // The language is fixed to "en"; the promise is settled only from one of the two callbacks
        // below.
        otPublishersHeadlessSDK.initOTSDKData(domain, sdkKey, "en", null, new OTCallback() {
            @Override
            public void onSuccess(OTResponse response) {
                Log.i("ReactBridge" , "Data Downloaded Successfully");
                // A fresh SDK instance is used for UI setup and the banner check after the
                // download completes.
                OTPublishersHeadlessSDK otPublishersHeadlessSDK = new OTPublishersHeadlessSDK(getReactApplicationContext());
                otPublishersHeadlessSDK.setupUI((AppCompatActivity) getCurrentActivity(), 0);
                // Resolves with the SDK's boolean banner decision.
                promise.resolve(otPublishersHeadlessSDK.shouldShowBanner());
            }

            @Override
            public void onFailure(@NonNull OTResponse response) {
                Log.e("ReactBridge" , "Data Download Unsuccessful");
                // Rejects with code "-1" on any download failure.
                promise.reject("-1", "OT SDK Download Failed");
            }
        });
    }

    @ReactMethod
    public void loadConsentUI(String UIType) {
        OTPublishersHeadlessSDK otPublishersHeadlessSDK = new OTPublishersHeadlessSDK(getReactApplicationContext());
        Log.v("OT Debug", "Show UI Triggered with UIType = " + UIType);
        // Only "prefCenter" and "banner" are handled; any other value logs and does nothing.
        if(UIType.equals("prefCenter")) {
            Log.v("OT Debug", "PC Triggered");
            otPublishersHeadlessSDK.showPreferenceCenterUI((AppCompatActivity) getCurrentActivity());
        } else if (UIType.equals("banner")) {
            otPublishersHeadlessSDK.showBannerUI((AppCompatActivity) getCurrentActivity());
        }
    }

    @ReactMethod
    public void startListeningForConsentChanges() {
        // Consent category IDs whose changes are broadcast by the SDK
        String[] eventsToListen = {"C0002", "C0003", "C0004"};
        // The same receiver instance is registered once per action, and RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps from reaching it.
        for (String event:eventsToListen
        ) {
            ContextCompat.registerReceiver(getReactApplicationContext(), actionConsent,
                    new IntentFilter(event), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @ReactMethod
    public void stopListeningForConsentChanges() {
        // A single unregister removes the receiver for every action it was registered with.
        getReactApplicationContext().unregisterReceiver(actionConsent);
    }

    /**
     * Kept in a field so that start and stop act on the same receiver instance.
     */
    BroadcastReceiver actionConsent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event name is the broadcast action, and the payload is the OTT_EVENT_STATUS
            // extra, or -1 when the extra is absent.
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(intent.getAction(), intent.getIntExtra("OTT_EVENT_STATUS", -1));
        }
    };
}
