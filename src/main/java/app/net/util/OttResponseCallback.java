/*
 * Retrofit callback for the OTT data request. On a non-empty body it saves the raw payload and its
 * culture and domain sections to shared preferences, then derives formatted OTT, banner and
 * preference-centre JSON. It starts the IAB2 vendor-list fetch when the template asks for it,
 * decides whether to call handleConsentNotGiven, reports success, and finally syncs a custom
 * group's consent. The banner and preference-centre steps read getDomainData, getCommonData and
 * getFormattedPcData from new PreferenceCenterData instances created after the saves, so the
 * saving steps run first. An empty body reports failure code 2 and a transport failure reports
 * code 3; without an OTCallback, neither path processes or saves anything.
 */
package app.net.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.consent.BrowserLauncher;
import app.consent.data.ConsentDataStore;
import app.consent.data.PreferenceCenterData;
import app.consent.logging.Logger;
import app.util.ConsentUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.onetrust.otpublishers.headless.Public.DataModel.OTGeolocationModel;
import com.onetrust.otpublishers.headless.Public.OTCallback;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.Public.Response.OTResponse;
import com.onetrust.otpublishers.headless.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class to respond to OTTData fetch response process.
 */
public class OttResponseCallback implements Callback<String> {
    /**
     * When null, onResponse only logs an error and onFailure only logs, so the payload is not
     * stored.
     */
    @Nullable
    public final OTCallback callback;
    /**
     * Supplies the Context for preferences, the SDK instance and error strings, and receives
     * handleConsentNotGiven.
     */
    public final VendorListFetcher handler;

    /**
     * Class constructor.
     *
     * @param handler - VendorListFetcher instance.
     * @param callback - instance of {@link OTCallback}
     */
    public OttResponseCallback(VendorListFetcher handler, @Nullable OTCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
        // Retrofit returns a null body for unsuccessful HTTP statuses, so an error status is also
        // judged by the isEmpty check below.
        String ottData = response.body();
        Logger.info("NetworkRequestHandler", " OTT response? = " + ottData);

        if (callback != null) {
            // Checking for success response
            if (!BrowserLauncher.isEmpty(ottData)) {
                // This instance's store.prefs receives every save in this branch except the custom
                // group update.
                PreferenceCenterData centerData = new PreferenceCenterData(handler.context);

                // Adding the whole payload to shared preferences
                centerData.store.prefs.edit().putString("OTT_API_WHOLE_PAYLOAD", ottData).apply();

                // Adding OTT data to SP manually
                try {
                    // Any exception in this block, including a culture value that is not an
                    // object, is logged and skipped. The whole-payload save above stays in place
                    // and the later steps still run.
                    SharedPreferences prefs = centerData.store.prefs;
                    JSONObject ottObj = new JSONObject(ottData);

                    if (ottObj.has("culture")) {
                        Logger.debug("OTTData", "parsing and saving OTT data");
                        // Each section is written only when present; an absent section leaves any
                        // previously saved value untouched.
                        if (ottObj.getJSONObject("culture").has("DomainData")) {
                            Logger.debug("OTTData", "culture data : " + ottObj.getJSONObject("culture").getJSONObject("DomainData"));
                            prefs.edit().putString("OTT_CULTURE_DOMAIN_DATA", ottObj.getJSONObject("culture").getJSONObject("DomainData").toString()).apply();
                        }

                        if (ottObj.getJSONObject("culture").has("CommonData")) {
                            Logger.debug("OTTData", "common data : " + ottObj.getJSONObject("culture").getJSONObject("CommonData").toString());
                            prefs.edit().putString("OTT_CULTURE_COMMON_DATA",ottObj.getJSONObject("culture").getJSONObject("CommonData").toString()).apply();
                        }
                    }

                    if(ottObj.has("domain")) {
                        Logger.debug("OTTData", "domain info : "+ ottObj.getJSONObject("domain"));
                        prefs.edit().putString("OTT_DOMAIN_DATA", ottObj.getJSONObject("domain").toString()).apply();
                    }

                } catch (Exception ex) {
                    ConsentUtils.logException(ex, ConsentUtils.newBuilder("error while parsing ott data "), "OTTData");
                }


                // The payload is parsed again here. Everything in this block needs
                // culture.DomainData; without it, OTT_FORMATTED_DATA_TO_RETURN is not rewritten.
                try {
                    JSONObject ottObj = new JSONObject(ottData);
                    if (ottObj.has("culture") && ottObj.getJSONObject("culture").has("DomainData")) {

                        // optString returns an empty string when IabType is absent, so the equals
                        // call cannot fail and only the exact value "IAB2" takes this path.
                        String iabType = ottObj.getJSONObject("culture").getJSONObject("DomainData").optString("IabType");

                        if (iabType.equals("IAB2")) {
                            // IAB2 needs domain.IabV2Data.globalVendorListUrl. If any of these
                            // three is missing, a JSONException skips the fetch, the
                            // IS_IAB2_TEMPLATE flag and every later save in this block.
                            String vendorListApiUrl = ottObj.getJSONObject("domain").getJSONObject("IabV2Data").getString("globalVendorListUrl");
                            VendorListFetcher vendorListFetcher = new VendorListFetcher(centerData.context);
                            vendorListFetcher.fetchVendorList(vendorListApiUrl);
                            centerData.store.prefs.edit().putBoolean("IS_IAB2_TEMPLATE", true).apply();
                        }
                        // Vendor ids are extracted before the saves because consent logging below
                        // needs them.
                        JSONArray vendorIabIds = centerData.extractVendorIds(ottObj);
                        centerData.saveOttDetails(ottObj);
                        centerData.saveOttConfig(ottObj);

                        // optBoolean yields false when the key is missing, so logging data is
                        // saved only when the flag is explicitly true. Its own try means a logging
                        // failure does not stop the formatting step.
                        if (ottObj.getJSONObject("culture").getJSONObject("DomainData").optBoolean("IsConsentLoggingEnabled")) {
                            try {
                                centerData.saveConsentLoggingData(ottObj, vendorIabIds);
                            } catch (Exception e) {
                                Logger.error("OTTData", "could not parse consent logging data");
                            }
                        } else {
                            Logger.warn("OTTData", "Consent Logging not enabled");
                        }

                        JSONObject formattedDataToReturn = centerData.formatOttData(ottObj);
                        centerData.store.prefs.edit().putString("OTT_FORMATTED_DATA_TO_RETURN", formattedDataToReturn.toString()).apply();
                    }
                } catch (JSONException e) {
                    ConsentUtils.logException(e, ConsentUtils.newBuilder("error in formatting ott data with err = "), "OTTData");
                }

                // Builds OTT_BANNER_DATA by copying each listed key only when present: texts,
                // layout and IAB fields come from domain data, and colours, logo and the accept
                // and settings button visibility come from common data.
                SharedPreferences prefs = centerData.store.prefs;
                PreferenceCenterData prefCenterData = new PreferenceCenterData(centerData.context);
                JSONObject formattedBannerData = new JSONObject();
                // A JSONException stops the remaining copies. The keys copied so far are still
                // saved below, because the save sits outside this try. For example, ForceConsent
                // set to "yes" makes getBoolean throw, so every later key is dropped.
                try {

                    if (prefCenterData.getDomainData().has("AlertNoticeText")) {
                        formattedBannerData.put("AlertNoticeText", prefCenterData.getDomainData().getString("AlertNoticeText"));
                    }
                    if (prefCenterData.getDomainData().has("AlertCloseText")) {
                        formattedBannerData.put("AlertCloseText", prefCenterData.getDomainData().getString("AlertCloseText"));
                    }
                    if (prefCenterData.getDomainData().has("AlertMoreInfoText")) {
                        formattedBannerData.put("AlertMoreInfoText", prefCenterData.getDomainData().getString("AlertMoreInfoText"));
                    }
                    if (prefCenterData.getDomainData().has("CookieSettingButtonText")) {
                        formattedBannerData.put("CookieSettingButtonText", prefCenterData.getDomainData().getString("CookieSettingButtonText"));
                    }
                    if (prefCenterData.getDomainData().has("AlertAllowCookiesText")) {
                        formattedBannerData.put("AlertAllowCookiesText", prefCenterData.getDomainData().getString("AlertAllowCookiesText"));
                    }
                    if (prefCenterData.getDomainData().has("BannerTitle")) {
                        formattedBannerData.put("BannerTitle", prefCenterData.getDomainData().getString("BannerTitle"));
                    }
                    if (prefCenterData.getDomainData().has("ForceConsent")) {
                        formattedBannerData.put("ForceConsent", prefCenterData.getDomainData().getBoolean("ForceConsent"));
                    }
                    if (prefCenterData.getDomainData().has("BannerPosition")) {
                        formattedBannerData.put("BannerPosition", prefCenterData.getDomainData().getString("BannerPosition"));
                    }
                    if (prefCenterData.getDomainData().has("BannerCloseButtonText")) {
                        formattedBannerData.put("BannerCloseButtonText", prefCenterData.getDomainData().getString("BannerCloseButtonText"));
                    }

                    if (prefCenterData.getDomainData().has("showBannerCloseButton")) {
                        formattedBannerData.put("showBannerCloseButton", prefCenterData.getDomainData().getBoolean("showBannerCloseButton"));
                    }

                    if (prefCenterData.getDomainData().has("AlertLayout")) {
                        formattedBannerData.put("AlertLayout", prefCenterData.getDomainData().getString("AlertLayout"));
                    }
                    if (prefCenterData.getDomainData().has("Flat")) {
                        formattedBannerData.put("Flat", prefCenterData.getDomainData().getBoolean("Flat"));
                    }
                    if (prefCenterData.getDomainData().has("FloatingFlat")) {
                        formattedBannerData.put("FloatingFlat", prefCenterData.getDomainData().getBoolean("FloatingFlat"));
                    }
                    if (prefCenterData.getDomainData().has("FloatingRoundedCorner")) {
                        formattedBannerData.put("FloatingRoundedCorner", prefCenterData.getDomainData().getBoolean("FloatingRoundedCorner"));
                    }
                    if (prefCenterData.getDomainData().has("FloatingRoundedIcon")) {
                        formattedBannerData.put("FloatingRoundedIcon", prefCenterData.getDomainData().getBoolean("FloatingRoundedIcon"));
                    }
                    if (prefCenterData.getDomainData().has("FloatingRounded")) {
                        formattedBannerData.put("FloatingRounded", prefCenterData.getDomainData().getBoolean("FloatingRounded"));
                    }
                    if (prefCenterData.getDomainData().has("CenterRounded")) {
                        formattedBannerData.put("CenterRounded", prefCenterData.getDomainData().getBoolean("CenterRounded"));
                    }
                    if (prefCenterData.getDomainData().has("BannerIABPartnersLink")) {
                        formattedBannerData.put("BannerIABPartnersLink", prefCenterData.getDomainData().getString("BannerIABPartnersLink"));
                    }
                    if (prefCenterData.getDomainData().has("BannerPurposeTitle")) {
                        formattedBannerData.put("BannerPurposeTitle", prefCenterData.getDomainData().getString("BannerPurposeTitle"));
                    }
                    if (prefCenterData.getDomainData().has("BannerPurposeDescription")) {
                        formattedBannerData.put("BannerPurposeDescription", prefCenterData.getDomainData().getString("BannerPurposeDescription"));
                    }
                    if (prefCenterData.getDomainData().has("BannerFeatureTitle")) {
                        formattedBannerData.put("BannerFeatureTitle", prefCenterData.getDomainData().getString("BannerFeatureTitle"));
                    }
                    if (prefCenterData.getDomainData().has("BannerFeatureDescription")) {
                        formattedBannerData.put("BannerFeatureDescription", prefCenterData.getDomainData().getString("BannerFeatureDescription"));
                    }

                    if (prefCenterData.getDomainData().has("BannerShowRejectAllButton")) {
                        formattedBannerData.put("BannerShowRejectAllButton", prefCenterData.getDomainData().getBoolean("BannerShowRejectAllButton"));
                    }
                    if (prefCenterData.getDomainData().has("BannerRejectAllButtonText")) {
                        formattedBannerData.put("BannerRejectAllButtonText", prefCenterData.getDomainData().getString("BannerRejectAllButtonText"));
                    }
                    if (prefCenterData.getCommonData().has("BannerCustomCSS")) {
                        formattedBannerData.put("BannerCustomCSS", prefCenterData.getCommonData().getString("BannerCustomCSS"));
                    }
                    if (prefCenterData.getCommonData().has("TextColor")) {
                        formattedBannerData.put("TextColor", prefCenterData.getCommonData().getString("TextColor"));
                    }
                    if (prefCenterData.getCommonData().has("ButtonColor")) {
                        formattedBannerData.put("ButtonColor", prefCenterData.getCommonData().getString("ButtonColor"));
                    }
                    if (prefCenterData.getCommonData().has("ButtonTextColor")) {
                        formattedBannerData.put("ButtonTextColor", prefCenterData.getCommonData().getString("ButtonTextColor"));
                    }
                    if (prefCenterData.getCommonData().has("BackgroundColor")) {
                        formattedBannerData.put("BackgroundColor", prefCenterData.getCommonData().getString("BackgroundColor"));
                    }
                    if (prefCenterData.getCommonData().has("OptanonLogo")) {
                        formattedBannerData.put("OptanonLogo", prefCenterData.getCommonData().getString("OptanonLogo"));
                    }
                    if (prefCenterData.getCommonData().has("BannerLinksTextColor")) {
                        formattedBannerData.put("BannerLinksTextColor", prefCenterData.getCommonData().getString("BannerLinksTextColor"));
                    }
                    if (prefCenterData.getCommonData().has("ShowBannerAcceptButton")) {
                        formattedBannerData.put("ShowBannerAcceptButton", prefCenterData.getCommonData().getBoolean("ShowBannerAcceptButton"));
                    }
                    if (prefCenterData.getCommonData().has("ShowBannerCookieSettings")) {
                        formattedBannerData.put("ShowBannerCookieSettings", prefCenterData.getCommonData().getBoolean("ShowBannerCookieSettings"));
                    }
                    // IsIabEnabled and IabType are copied only as a pair. The DPD texts need
                    // IsIabEnabled true and a non-empty IabType; with IabType "" both flags are
                    // copied but the DPD texts are not.
                    if (prefCenterData.getDomainData().has("IsIabEnabled") && prefCenterData.getDomainData().has("IabType")) {
                        formattedBannerData.put("IsIabEnabled", prefCenterData.getDomainData().getBoolean("IsIabEnabled"));
                        formattedBannerData.put("IabType", prefCenterData.getDomainData().getString("IabType"));
                        if (prefCenterData.getDomainData().getBoolean("IsIabEnabled") && !prefCenterData.getDomainData().getString("IabType").equals("")) {
                            if (prefCenterData.getDomainData().has("BannerDPDTitle")) {
                                formattedBannerData.put("BannerDPDTitle", prefCenterData.getDomainData().getString("BannerDPDTitle"));
                            }
                            if (prefCenterData.getDomainData().has("BannerDPDDescription")) {
                                formattedBannerData.put("BannerDPDDescription", prefCenterData.getDomainData().getString("BannerDPDDescription"));
                            }
                        }
                    }
                    if (prefCenterData.getDomainData().has("BannerAdditionalDescription")) {
                        formattedBannerData.put("BannerAdditionalDescription", prefCenterData.getDomainData().getString("BannerAdditionalDescription"));
                    }
                    if (prefCenterData.getDomainData().has("BannerAdditionalDescPlacement")) {
                        formattedBannerData.put("BannerAdditionalDescPlacement", prefCenterData.getDomainData().getString("BannerAdditionalDescPlacement"));
                    }

                } catch (JSONException e) {
                    ConsentUtils.logException(e, ConsentUtils.newBuilder("Error on parsing preference center data. Error msg = "), "OTTData");
                }

                // Saved even when nothing was copied, in which case the stored value is "{}".
                prefs.edit().putString("OTT_BANNER_DATA", formattedBannerData.toString()).apply();

                String formattedPcData = new PreferenceCenterData(centerData.context).getFormattedPcData();
                centerData.store.prefs.edit().putString("OTT_PC_DATA", formattedPcData).apply();

                // Parse errors caught above do not change this outcome; a non-empty body that
                // reaches this point reports code 1.
                OTResponse otResponse = new OTResponse("OTSuccess", 1, "OT data fetch successful.");

                OTPublishersHeadlessSDK headlessSDK = new OTPublishersHeadlessSDK(handler.context);

                // The consent status defaults to -1 when it was never stored.
                int status = ConsentUtils.getPrefs("com.onetrust.otpublishers.headless.preference", "OTT_DEFAULT_USER", handler.context, Context.MODE_PRIVATE)
                        .getInt("OTT_USER_CONSENT_STATUS", -1);

                // Only status 1 combined with shouldShowBanner() returning false counts as consent
                // given, and then only the location is logged. Any other case, such as status -1
                // on a first run, calls handleConsentNotGiven before onSuccess.
                if (status == 1 && !headlessSDK.shouldShowBanner()) {

                    if (headlessSDK.getUserLocation() != null) {

                        // For valid geolocation captures
                        OTGeolocationModel location = headlessSDK.getUserLocation();
                        if (location != null) {
                            Logger.info("OneTrust", ConsentUtils.newBuilder("Consent given Geolocation - country ").append(location.country).append(" region: ").append(location.state).toString());
                        }
                    }

                } else {
                    handler.handleConsentNotGiven();
                }

                // onSuccess fires before the custom group sync below, so listeners run before
                // updateCustomGroupConsent.
                callback.onSuccess(otResponse);

                // Custom group sync runs only when a custom group id is set, and it looks that id
                // up in the stored OTT_CONSENT_STATUS JSON.
                ConsentDataStore consentDataStore = new ConsentDataStore(handler.context);
                String customGroupId = consentDataStore.getCustomGroupId();
                if (!BrowserLauncher.isEmpty(customGroupId)) {
                    Context context = handler.context;
                    String consentStatus = context.getSharedPreferences("com.onetrust.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE)
                            .getString("OTT_CONSENT_STATUS", "");
                    int customGroupValue;
                    if (!BrowserLauncher.isEmpty(consentStatus)) {
                        String groupKey = customGroupId.toLowerCase();
                        JSONObject consentStatusObj = null;
                        try {
                            // Both the status JSON and the id are lowercased, so ids match
                            // regardless of case. For example, id "C0004" with status {"C0004":1}
                            // becomes key "c0004" with value 1.
                            consentStatusObj = new JSONObject(consentStatus.toLowerCase());
                            if (consentStatusObj.has(groupKey)) {
                                // getInt also accepts numeric strings; a non-numeric value throws
                                // and falls through to -1.
                                customGroupValue = consentStatusObj.getInt(groupKey);
                            } else {
                                customGroupValue = -1;
                            }
                        } catch (JSONException e) {
                            Logger.info("CustomGroupDetails", "error in json parsing for customGroup Value = " + consentStatusObj);
                            customGroupValue = -1;
                        }
                    } else {
                        Logger.info("CustomGroupDetails", "customGroup Value not set.");
                        customGroupValue = -1;
                    }
                    // Only a value of 1 grants consent. A value of 0, a missing key, an empty
                    // status or malformed JSON all pass false.
                    consentDataStore.updateCustomGroupConsent(customGroupValue == 1, false);
                }

            } else {
                // Code 2 marks an empty or null body, as distinct from the network failure code 3
                // in onFailure.
                callback.onFailure(new OTResponse("OTError",
                        2, handler.context.getResources().getString(R.string.err_ott_callback_failure)));
            }

        } else {
            // Without a callback the response body is discarded and no preferences are written.
            Logger.error("NetworkRequestHandler", "error while fetching OT banner data");
        }
    }

    @Override
    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
        Logger.error("NetworkRequestHandler", ConsentUtils.newBuilder(" network call response error out = ").append(t.getMessage()).toString());
        if (callback != null) {
            // Code 3 is used only for transport failures reported by Retrofit.
            callback.onFailure(new OTResponse("OTError", 3, handler.context.getResources().getString(R.string.err_ott_callback_failure)));
        }
    }

}
