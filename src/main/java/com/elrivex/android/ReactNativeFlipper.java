package com.elrivex.android;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Release form of the Flipper hook: this app runs without developer support, so no Flipper client
 * is started.
 */
public class ReactNativeFlipper {
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
        // Flipper is a debugging tool and only the debug form starts it.
    }
}
