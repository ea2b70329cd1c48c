package app.consent;

import app.util.ConsentUtils;

import android.content.Context;
import android.content.SharedPreferences;

public class OtPreferences {
    public final SharedPreferences preferences;
    
    /**
     * Each userKey gets its own preferences file, opened in private mode.
     */
    public OtPreferences(Context context, String userKey) {
        this.preferences = ConsentUtils.getPrefs(
                "com.onetrust.otpublishers.headless.preference",
                userKey,
                context,
                Context.MODE_PRIVATE);
    }
}
