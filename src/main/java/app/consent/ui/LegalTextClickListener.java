/*
 * Opens the legal-text URL from the consent manager's common data in a browser when the view is
 * clicked.
 */
package app.consent.ui;

import android.view.View;

import app.consent.BrowserLauncher;
import app.util.ConsentUtils;

import org.json.JSONException;

public class LegalTextClickListener implements View.OnClickListener {
    public final PCDetailsAdapter adapter;

    public LegalTextClickListener(PCDetailsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        try {
            // optString yields an empty string when the key is absent, and only a JSONException is
            // caught here.
            BrowserLauncher.openUrl(adapter.context, adapter.consentManager.getCommonData().optString("IabLegalTextUrl"));
        } catch (JSONException e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("error in parsing legal text url "), "OneTrust");
        }
    }
}
