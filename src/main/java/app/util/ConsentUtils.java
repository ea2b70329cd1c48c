/*
 * Small shared helpers: opening a preferences file by a two-part name and logging an exception
 * after a message prefix.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

import app.consent.logging.Logger;

public class ConsentUtils {
    /**
     * Opens the preferences file named prefix followed directly by suffix, in the given mode.
     */
    public static SharedPreferences getPrefs(String prefix, String suffix, Context context, int mode) {
        // The two parts are joined with no separator.
        return context.getSharedPreferences(prefix + suffix, mode);
    }

    public static StringBuilder newBuilder(String base) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        return sb;
    }

    public static void logException(Exception e, StringBuilder sb, String tag) {
        // A null message is appended as the text "null".
        sb.append(e.getMessage());
        Logger.error(tag, sb.toString());
    }

    public static void logJsonException(JSONException e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Logger.error(tag, sb.toString());
    }
}
