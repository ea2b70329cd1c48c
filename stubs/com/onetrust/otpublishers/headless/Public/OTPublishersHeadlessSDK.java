// Stand-in for the OneTrust headless SDK (served by no registry), written from its callers in this
// project. It keeps consent for real: session choices per purpose and vendor become stored consent
// on save, each saved group is broadcast as new Intent(groupId) with extra OTT_EVENT_STATUS, and
// downloads hand on to the project's VendorListFetcher. The consent server is the one the system
// property "consent.server.url" names (default https://<domain>/).
package com.onetrust.otpublishers.headless.Public;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.onetrust.otpublishers.headless.Public.DataModel.OTGeolocationModel;
import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import app.consent.VendorListManager;
import app.consent.data.PreferenceCenterData;
import app.consent.listener.EventDispatcher;
import app.consent.ui2.BannerFragment;
import app.consent.ui2.PreferenceCenterFragment;
import app.net.util.VendorListFetcher;

public class OTPublishersHeadlessSDK {
    public static final String SERVER_URL_PROPERTY = "consent.server.url";
    public static final String SDK_VERSION = "stand-in-1.0";

    private final Context context;
    private final PreferenceCenterData centerData;
    private final SharedPreferences prefs;
    private final VendorListManager vendorListManager;
    private final JSONObject purposeConsent = new JSONObject();
    private final JSONObject purposeLegitInterest = new JSONObject();

    public OTPublishersHeadlessSDK(Context context) {
        this.context = context;
        this.centerData = new PreferenceCenterData(context);
        this.prefs = centerData.store.prefs;
        this.vendorListManager = new VendorListManager(context);
    }

    public void initOTSDKData(String domain, String appId, String language, OTSdkParams params, OTCallback callback) {
        String url = System.getProperty(SERVER_URL_PROPERTY, "https://" + domain + "/");
        new VendorListFetcher(context).fetchOttData(url, domain, appId, language, SDK_VERSION, params, callback);
    }

    /** The stand-in shows its screens only when asked to, so there is nothing to prepare here. */
    public void setupUI(AppCompatActivity activity, int uiType) {
    }

    public boolean shouldShowBanner() {
        return prefs.getInt("OTT_USER_CONSENT_STATUS", -1) != 1;
    }

    public void showBannerUI(AppCompatActivity activity) {
        new BannerFragment().show(activity.getSupportFragmentManager(), "OTBanner");
    }

    public void showPreferenceCenterUI(AppCompatActivity activity) {
        PreferenceCenterFragment.newInstance("PrefCenter", new EventDispatcher())
                .show(activity.getSupportFragmentManager(), "PrefCenter");
    }

    public OTGeolocationModel getUserLocation() {
        JSONObject location = centerData.readJson("OTT_API_WHOLE_PAYLOAD").optJSONObject("location");
        return location == null ? null : new OTGeolocationModel(location.optString("country"), location.optString("state"));
    }

    public JSONObject getBannerData() throws JSONException {
        return prefs.contains("OTT_BANNER_DATA") ? centerData.readJson("OTT_BANNER_DATA") : null;
    }

    public JSONObject getPreferenceCenterData() throws JSONException {
        return prefs.contains("OTT_PC_DATA") ? centerData.readJson("OTT_PC_DATA") : null;
    }

    public JSONObject getCommonData() throws JSONException {
        return centerData.getCommonData();
    }

    public JSONObject getDomainGroupData() {
        return centerData.getDomainData();
    }

    public String getOTSDKData() {
        return prefs.getString("OTT_FORMATTED_DATA_TO_RETURN", "");
    }

    /** The stored active vendor list, null before the global vendor list was downloaded. */
    public JSONObject getVendorListData() {
        return prefs.contains("OT_IAB_ACTIVE_VENDORLIST") ? centerData.readJson("OT_IAB_ACTIVE_VENDORLIST") : null;
    }

    /** The active vendor list with this session's vendor choices applied. */
    public JSONObject getVendorListUI() {
        JSONObject vendors = getVendorListData();
        try {
            return vendors == null ? null : vendorListManager.applyConsentStatus(vendors);
        } catch (JSONException e) {
            return vendors;
        }
    }

    public void updateVendorConsent(String vendorId, boolean consent) {
        vendorListManager.updateConsent(vendorId, consent);
    }

    public void updatePurposeConsent(String groupId, boolean consent) {
        putStatus(purposeConsent, groupId, consent ? 1 : 0);
    }

    public void updatePurposeLegitInterest(String groupId, boolean legitInterest) {
        putStatus(purposeLegitInterest, groupId, legitInterest ? 1 : 0);
    }

    /** This session's choice for the group, else the stored consent, else -1. */
    public int getPurposeConsentLocal(String groupId) {
        return purposeConsent.optInt(groupId, centerData.readJson("OTT_CONSENT_STATUS").optInt(groupId, -1));
    }

    /** This session's choice for the group, else the stored one; legitimate interest starts on. */
    public int getPurposeLegitInterestLocal(String groupId) {
        return purposeLegitInterest.optInt(groupId, centerData.readJson("OTT_LEG_INT_STATUS").optInt(groupId, 1));
    }

    public void acceptAll() {
        setAll(true);
    }

    /** Every group to 0 but the always active ones, every configured vendor to 0. */
    public void rejectAll() {
        setAll(false);
    }

    /** Stores each group's default consent, as when the banner is closed without a choice. */
    public void saveDefaultConsentValues() {
        for (JSONObject group : PreferenceCenterData.allGroups(getDomainGroupData())) {
            putStatus(purposeConsent, group.optString("CustomGroupId"), PreferenceCenterData.defaultConsent(group));
        }
        saveConsentValueForCategory();
    }

    /** Stores this session's choices, marks the user's consent as given and broadcasts each group. */
    public void saveConsentValueForCategory() {
        JSONObject consent = merge("OTT_CONSENT_STATUS", purposeConsent);
        JSONObject legitInterest = merge("OTT_LEG_INT_STATUS", purposeLegitInterest);
        JSONObject vendors = getVendorListUI();
        if (vendors != null) {
            vendorListManager.saveVendorList(prefs, vendors);
        }
        vendorListManager.reset();
        prefs.edit()
                .putString("OTT_CONSENT_STATUS", consent.toString())
                .putString("OTT_LEG_INT_STATUS", legitInterest.toString())
                .putInt("OTT_USER_CONSENT_STATUS", 1)
                .apply();
        for (Iterator<String> ids = consent.keys(); ids.hasNext(); ) {
            String groupId = ids.next();
            context.sendBroadcast(new Intent(groupId).setPackage(context.getPackageName())
                    .putExtra("OTT_EVENT_STATUS", consent.optInt(groupId, -1)));
        }
    }

    private void setAll(boolean consent) {
        for (JSONObject group : PreferenceCenterData.allGroups(getDomainGroupData())) {
            String groupId = group.optString("CustomGroupId");
            putStatus(purposeConsent, groupId, consent || group.optString("Status").equals("always active") ? 1 : 0);
            putStatus(purposeLegitInterest, groupId, consent ? 1 : 0);
        }
        JSONObject vendors = getVendorListData();
        for (Iterator<String> ids = vendors == null ? null : vendors.keys(); ids != null && ids.hasNext(); ) {
            String vendorId = ids.next();
            JSONObject vendor = vendors.optJSONObject(vendorId);
            if (vendor.optInt("consent", -1) >= 0) {
                vendorListManager.updateConsent(vendorId, consent);
            }
            if (vendor.optInt("legIntStatus", -1) >= 0) {
                vendorListManager.updateLegitInterest(vendorId, consent);
            }
        }
        saveConsentValueForCategory();
    }

    private JSONObject merge(String key, JSONObject sessionValues) {
        JSONObject stored = centerData.readJson(key);
        for (Iterator<String> ids = sessionValues.keys(); ids.hasNext(); ) {
            String id = ids.next();
            putStatus(stored, id, sessionValues.optInt(id));
        }
        return stored;
    }

    private static void putStatus(JSONObject statuses, String id, int status) {
        try {
            statuses.put(id, status);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
