package app.consent;

import app.consent.logging.Logger;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public class BrowserLauncher {
    /**
     * True only for null or zero length; a whitespace-only string counts as non-empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static void openUrl(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.build().launchUrl(context, uri);
            
        } catch (Exception e) {
            // Every exception from parsing or launching ends here and is only logged with its
            // cause, so the caller gets no signal that nothing opened.
            Logger.error("OneTrust", "Could not open " + url + ": " + e);
        }
    }
}
