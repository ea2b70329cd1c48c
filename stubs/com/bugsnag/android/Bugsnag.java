// Stand-in for the Bugsnag error-reporting service (a reporting service this build does not reach):
// start only records the application it was started for.
package com.bugsnag.android;

import android.content.Context;

public class Bugsnag {
    public static volatile Context startedWith;

    public static void start(Context context) {
        startedWith = context;
    }
}
