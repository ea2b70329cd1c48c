/*
 * Wraps the default user's shared preferences, opened through OtPreferences, and keeps the custom
 * group id and that group's consent in them; other classes read and write the prefs field
 * directly.
 */
package app.consent.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.consent.OtPreferences;

/**
 * The default user's consent preferences, with the custom group whose consent the app keeps apart.
 */
public class ConsentDataStore {
    public final SharedPreferences prefs;

    public ConsentDataStore(Context context) {
        this.prefs = new OtPreferences(context, "OTT_DEFAULT_USER").preferences;
    }

    /**
     * Returns an empty string when no custom group id is stored.
     */
    public String getCustomGroupId() {
        return prefs.getString("OTT_CUSTOM_GROUP_ID", "");
    }

    public void updateCustomGroupConsent(boolean consentGiven, boolean byUser) {
        // Consent is stored as 1 or 0, and apply() writes to disk asynchronously.
        prefs.edit()
                .putInt("OTT_CUSTOM_GROUP_CONSENT", consentGiven ? 1 : 0)
                .putBoolean("OTT_CUSTOM_GROUP_CONSENT_BY_USER", byUser)
                .apply();
    }
}
