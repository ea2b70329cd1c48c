/*
 * Holds the single OtPreferences instance handed in by the caller, fixed at construction.
 */
package app.consent;

import android.content.Context;

public class OtPreferencesHolder {
    public final OtPreferences otPreferences;
    
    public OtPreferencesHolder(Context context, OtPreferences preferences) {
        this.otPreferences = preferences;
    }
}
