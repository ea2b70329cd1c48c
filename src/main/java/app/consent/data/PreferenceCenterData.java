package app.consent.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.consent.logging.Logger;
import app.util.ConsentUtils;

/**
 * Reads the stored consent payload and derives from it what the preference center, the consent
 * state and the SDK data need.
 */
public class PreferenceCenterData {
    public final Context context;
    public final ConsentDataStore store;

    public PreferenceCenterData(Context context) {
        this.context = context;
        this.store = new ConsentDataStore(context);
    }

    /** culture.DomainData of the stored payload, or an empty object when none is stored. */
    public JSONObject getDomainData() {
        return readJson("OTT_CULTURE_DOMAIN_DATA");
    }

    /** culture.CommonData of the stored payload, or an empty object when none is stored. */
    public JSONObject getCommonData() {
        return readJson("OTT_CULTURE_COMMON_DATA");
    }

    /** The stored JSON object under key, or an empty object when none is stored. */
    public JSONObject readJson(String key) {
        try {
            return new JSONObject(store.prefs.getString(key, "{}"));
        } catch (JSONException e) {
            ConsentUtils.logJsonException(e, ConsentUtils.newBuilder("stored " + key + " is not JSON: "), "OTTData");
            return new JSONObject();
        }
    }

    /**
     * The preference center's texts, groups and colours, each key copied only if present.
     */
    public String getFormattedPcData() {
        JSONObject pcData = new JSONObject();
        try {
            copyKeys(getDomainData(), pcData, "Groups", "LegIntSettings", "AboutText", "MainText", "MainInfoText",
                    "PreferenceCenterManagePreferencesText", "ConfirmText", "PreferenceCenterConfirmText",
                    "PCenterRejectAllButtonText", "PCenterAllowAllConsentText");
            copyKeys(getCommonData(), pcData, "PcBackgroundColor", "PcTextColor", "PcLinksTextColor");
        } catch (JSONException e) {
            ConsentUtils.logJsonException(e, ConsentUtils.newBuilder("Error on formatting preference center data. Error msg = "), "OTTData");
        }
        return pcData.toString();
    }

    private static void copyKeys(JSONObject from, JSONObject to, String... keys) throws JSONException {
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    /** The IAB vendor ids the payload configures (domain.IabV2Data.vendorIds), empty when none. */
    public JSONArray extractVendorIds(JSONObject ottObj) {
        JSONObject iabData = ottObj.has("domain") ? ottObj.optJSONObject("domain").optJSONObject("IabV2Data") : null;
        JSONArray vendorIds = iabData != null ? iabData.optJSONArray("vendorIds") : null;
        return vendorIds != null ? vendorIds : new JSONArray();
    }

    /**
     * Stores the default consent of every group and sub-group not stored yet, so a choice the user
     * saved survives a new download.
     */
    public void saveOttDetails(JSONObject ottObj) throws JSONException {
        JSONObject consentStatus = new JSONObject(store.prefs.getString("OTT_CONSENT_STATUS", "{}"));
        for (JSONObject group : allGroups(ottObj.getJSONObject("culture").getJSONObject("DomainData"))) {
            String groupId = group.getString("CustomGroupId");
            if (!consentStatus.has(groupId)) {
                consentStatus.put(groupId, defaultConsent(group));
            }
        }
        store.prefs.edit().putString("OTT_CONSENT_STATUS", consentStatus.toString()).apply();
    }

    /** Stores the payload's profile sync setting, sent when the app passes no sync params. */
    public void saveOttConfig(JSONObject ottObj) throws JSONException {
        boolean syncProfile = ottObj.has("domain") && ottObj.getJSONObject("domain").optBoolean("SyncProfile");
        store.prefs.edit().putBoolean("OTT_PROFILE_SYNC_PROFILE", syncProfile).apply();
    }

    /** Stores where and for which groups and vendors consent is to be logged. */
    public void saveConsentLoggingData(JSONObject ottObj, JSONArray vendorIabIds) throws JSONException {
        JSONObject domainData = ottObj.getJSONObject("culture").getJSONObject("DomainData");
        JSONObject integration = domainData.getJSONObject("ConsentIntegration");
        JSONArray groupIds = new JSONArray();
        for (JSONObject group : allGroups(domainData)) {
            groupIds.put(group.getString("CustomGroupId"));
        }
        JSONObject loggingData = new JSONObject()
                .put("ConsentApi", integration.getString("ConsentApi"))
                .put("RequestInformation", integration.getString("RequestInformation"))
                .put("GroupIds", groupIds)
                .put("VendorIds", vendorIabIds);
        store.prefs.edit().putString("OTT_CONSENT_LOGGING_DATA", loggingData.toString()).apply();
        Logger.debug("OTTData", "consent logging data : " + loggingData);
    }

    /** The data the SDK hands to the app: the payload's culture data and domain. */
    public JSONObject formatOttData(JSONObject ottObj) throws JSONException {
        JSONObject culture = ottObj.getJSONObject("culture");
        JSONObject formattedCulture = new JSONObject()
                .put("DomainData", culture.getJSONObject("DomainData"))
                .putOpt("CommonData", culture.optJSONObject("CommonData"));
        return new JSONObject().put("culture", formattedCulture).putOpt("domain", ottObj.optJSONObject("domain"));
    }

    /** Every group of the domain data followed by its sub-groups. */
    public static List<JSONObject> allGroups(JSONObject domainData) {
        List<JSONObject> groups = new ArrayList<>();
        JSONArray topGroups = domainData.optJSONArray("Groups");
        for (int i = 0; topGroups != null && i < topGroups.length(); i++) {
            JSONObject group = topGroups.optJSONObject(i);
            groups.add(group);
            JSONArray subGroups = group.optJSONArray("SubGroups");
            for (int j = 0; subGroups != null && j < subGroups.length(); j++) {
                groups.add(subGroups.optJSONObject(j));
            }
        }
        return groups;
    }

    /** 1 for an "always active" or "active" group, 0 otherwise. */
    public static int defaultConsent(JSONObject group) {
        String status = group.optString("Status");
        return status.equals("always active") || status.equals("active") ? 1 : 0;
    }
}
