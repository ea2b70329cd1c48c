/*
 * Keeps in-session consent and legitimate-interest choices for vendors, and builds detailed vendor
 * records from data stored in preferences. The two update methods write a choice only after
 * isVendorConfigured confirms, through the SDK vendor list, that the vendor has that status.
 * getVendorDetails reads the stored active vendor list and full vendor list, overlays the session
 * choices with applyConsentStatus, and then expands each id array through copyVendorDetail.
 * saveVendorList writes the key that getVendorDetails reads, and reset clears the session choices.
 */
package app.consent;

import app.util.ConsentUtils;

import app.consent.logging.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorListManager {

    /**
     * Session legitimate-interest choices, keyed by vendor id string with boolean values, filled
     * only by updateLegitInterest and cleared by reset.
     */
    public JSONObject vendorLegInt;
    /**
     * Session consent choices, keyed by vendor id string with boolean values, filled only by
     * updateConsent and cleared by reset.
     */
    public JSONObject vendorConsent;
    public Context context;

    public VendorListManager(Context context) {
        this.vendorLegInt = new JSONObject();
        this.vendorConsent = new JSONObject();
        this.context = context;
    }

    /**
     * Builds a new SDK instance on each call and reads either legIntStatus or consent for the
     * vendor. A missing vendor, a missing field or a non-integer value gives false; a missing
     * field or bad value is also logged.
     */
    public final boolean isVendorConfigured(String vendorId, boolean isLegInt) {
        boolean isConfigured = false;

        try {
            JSONObject vendorList = new OTPublishersHeadlessSDK(this.context).getVendorListData();
            if (vendorList != null && vendorList.has(vendorId)) {
                int status = isLegInt
                        ? vendorList.getJSONObject(vendorId).getInt("legIntStatus")
                        : vendorList.getJSONObject(vendorId).getInt("consent");

                // Any status from 0 upward counts as configured; for example 0 gives true and -1
                // gives false.
                if (status > -1) isConfigured = true;
            }
        } catch (Exception e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("unable to get vendor status "), "VendorArray");
        }
        return isConfigured;
    }

    /**
     * Reads both stored lists from the default-user preferences file rather than from the passed
     * context's other files; a key that was never written yields an empty string, which leads to a
     * warning and a null result.
     */
    public JSONObject getVendorDetails(Context context, int id) {
        SharedPreferences preferences = ConsentUtils.getPrefs(
                "com.onetrust.otpublishers.headless.preference",
                "OTT_DEFAULT_USER",
                context,
                Context.MODE_PRIVATE);
        String activeVendorListId = preferences.getString(
                "OT_IAB_ACTIVE_VENDORLIST",
                "");
        if (!BrowserLauncher.isEmpty(activeVendorListId)) {
            Logger.debug("IABHelper", "IAB Active Vendor List retrieved : " + activeVendorListId);
        } else {
            Logger.error("IABHelper", "Vendor List is empty");
        }

        String vendorListObject = preferences.getString(
                "OT_IAB_GVL_COMPLETE_OBJ",
                "");

        // Both stored values must be present; the first check above only logs, and this is where
        // the method stops.
        if (BrowserLauncher.isEmpty(activeVendorListId) || BrowserLauncher.isEmpty(vendorListObject)) {
            Logger.warn("VendorArray", "Empty Vendor List to fetch Details");
            return null;
        }

        JSONObject vendorListObj = null;

        try {
            vendorListObj = new JSONObject(vendorListObject);
            // The active list is parsed fresh here, so the session overlay changes this copy only
            // and leaves the stored string untouched.
            JSONObject activeVendorListJson =
                    applyConsentStatus(new JSONObject(activeVendorListId));
            // Vendors are keyed by the decimal form of the id, so id 755 looks up "755". A missing
            // vendor, or any of the six arrays below being absent, throws and ends in the catch
            // with null.
            JSONObject vendorObject = activeVendorListJson.getJSONObject(String.valueOf(id));
            // Empty arrays are left as they are; non-empty ones have their ids replaced by the
            // full entries from the full vendor list.
            if (vendorObject.getJSONArray("purposes").length() > 0) {
                copyVendorDetail(vendorListObj, vendorObject, "purposes");
            }

            if (vendorObject.getJSONArray("legIntPurposes").length() > 0) {
                copyVendorDetail(vendorListObj, vendorObject, "legIntPurposes");
            }

            if (vendorObject.getJSONArray("specialFeatures").length() > 0) {
                copyVendorDetail(vendorListObj, vendorObject, "specialFeatures");
            }

            if (vendorObject.getJSONArray("specialPurposes").length() > 0) {
                copyVendorDetail(vendorListObj, vendorObject, "specialPurposes");
            }

            if (vendorObject.getJSONArray("features").length() > 0) {
                copyVendorDetail(vendorListObj, vendorObject, "features");
            }

            if (vendorObject.getJSONArray("flexiblePurposes").length() > 0) {
                copyVendorDetail(vendorListObj, vendorObject, "flexiblePurposes");
            }

            Logger.info("VendorArray", "Vendor details for ID " + id + " : " + vendorObject);
            return vendorObject;

        } catch (Exception e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("Could not fetch Vendor details for ID ").append(id).append(" : "), "VendorArray");
            return null;
        }
    }

    /**
     * Replaces the id array under key in vendorObject with the matching entries from
     * vendorListObj, keeping their order. For example purposes [1, 3] becomes the objects found
     * under "1" and "3" in the purposes section. An id with no entry throws JSONException to the
     * caller.
     */
    public final void copyVendorDetail(JSONObject vendorListObj, JSONObject vendorObject, String key) throws JSONException {
        Logger.log(Log.VERBOSE, "VendorArray", "getting details of " + key + "from GVL");
        JSONArray jArray = new JSONArray();
        String objectKey = key;
        // Legitimate-interest and flexible purposes are resolved from the GVL "purposes" object
        if (objectKey.equals("legIntPurposes") || objectKey.equals("flexiblePurposes")) {
            objectKey = "purposes";
            Logger.log(Log.VERBOSE, "VendorArray", "contains legIntPurposes/flexiblePurposes details");
        }

        for (int i = 0; i < vendorObject.getJSONArray(key).length(); i++) {
            // Each id is turned into a string because the sections of the full list are keyed by
            // string ids.
            jArray.put(vendorListObj.getJSONObject(objectKey).get(vendorObject.getJSONArray(key).get(i).toString()));
        }
        vendorObject.put(key, jArray);
    }

    /**
     * Updates a vendor's session consent. A configured vendor gets the value added or replaced;
     * otherwise nothing changes.
     */
    public void updateConsent(String id, boolean consent) {
        try {
            boolean isVendorConfigured = isVendorConfigured(id, false);
            if (isVendorConfigured) {
                this.vendorConsent.put(id, consent);
                Logger.info("VendorArray", "Vendor (" + id + ") consent updated to " + consent + ".");
            } else {
                Logger.error("VendorArray", "Not updated consent for Vendor (" + id + "), Consent not configured for this vendor Id.");
            }
        } catch (JSONException e) {
            ConsentUtils.logJsonException(e, ConsentUtils.newBuilder("JSON exception on category status map put call. Error msg = "), "VendorArray");
        }
    }

    /**
     * Replaces both maps with empty ones, so later overlays add nothing until new choices are
     * recorded.
     */
    public void reset() {
        this.vendorLegInt = new JSONObject();
        this.vendorConsent = new JSONObject();
    }

    public void updateLegitInterest(String id, boolean legitInterest) {
        try {
            boolean isVendorConfigured = isVendorConfigured(id, true);
            if (isVendorConfigured) {
                this.vendorLegInt.put(id, legitInterest);
                Logger.info("VendorArray", "Vendor (" + id + ")  legit interest updated to " + legitInterest + ".");
            } else {
                Logger.error("VendorArray", "Not updated LI for Vendor (" + id + "), LI not configured for this vendor Id.");
            }
        } catch (JSONException e) {
            ConsentUtils.logJsonException(e, ConsentUtils.newBuilder("JSON exception on category status map put call. Error msg = "), "VendorArray");
        }
    }

    /**
     * A null object is only logged and nothing is written; otherwise the whole object is stored as
     * one string, and apply saves it asynchronously.
     */
    public void saveVendorList(SharedPreferences preferences, JSONObject jsonObject) {
        if (jsonObject == null) {
            Logger.warn("VendorArray", "Invalid data passed.");
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("OT_IAB_ACTIVE_VENDORLIST", jsonObject.toString())
                    .apply();
        }
    }

    /**
     * Changes originalJson in place and returns the same object. With both session maps empty it
     * is returned untouched; otherwise every value in it must be a JSON object or getJSONObject
     * throws.
     */
    public JSONObject applyConsentStatus(JSONObject originalJson) throws JSONException {
        boolean isUpdated;
        if (vendorConsent.length() > 0 || vendorLegInt.length() > 0) {
            Iterator<String> keys = originalJson.keys();

            while (keys.hasNext()) {
                isUpdated = false;
                String key = keys.next();
                JSONObject jsonObject = originalJson.getJSONObject(key);
                // Session choices override the stored status as the strings "1" or "0"; for
                // example vendorConsent {"755": true} sets consent of vendor "755" to "1".
                if (vendorConsent.has(key)) {
                    boolean status = vendorConsent.getBoolean(key);
                    jsonObject.putOpt("consent", status ? "1" : "0");

                    isUpdated = true;
                }

                if (vendorLegInt.has(key)) {
                    boolean status = vendorLegInt.getBoolean(key);
                    jsonObject.putOpt("legIntStatus", status ? "1" : "0");

                    isUpdated = true;
                }

                // The changed entry is written back under its own key, so the iterator's key set
                // keeps the same members.
                if (isUpdated) {
                    originalJson.put(key, jsonObject);
                }
            }
            return originalJson;
        } else {
            return originalJson;
        }
    }

}
