// Stand-in for the Facebook SDK's AppEventsLogger (an ad-measurement service, not rebuilt here):
// activateApp only records the application that was activated.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static volatile Application activated;

    public static void activateApp(Application application) {
        activated = application;
    }
}
