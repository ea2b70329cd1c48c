/*
 * OkHttp interceptor that rebuilds each outgoing request with headers taken from the constructor
 * arguments and the SDK parameters, then passes the new request down the chain. Four fixed headers
 * always go first. Region, country and the profile-sync fields are read from sdkParams each time a
 * request runs, so later changes to that object show up on later requests. When no
 * OTProfileSyncParams is set, syncProfile comes from a flag stored in the fetcher's preferences
 * instead.
 */
package app.net.util;

import androidx.annotation.NonNull;

import app.consent.BrowserLauncher;
import app.consent.logging.Logger;

import com.onetrust.otpublishers.headless.Public.DataModel.OTProfileSyncParams;
import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams;

import java.io.IOException;

/**
 * Class to intercept all the HTTP request and perform the required processing.
 */
public class HeaderInterceptor implements okhttp3.Interceptor {
    public final String location;
    public final String application;
    public final String lang;
    public final String sdkVersion;
    public final OTSdkParams sdkParams;
    /**
     * Used only to reach store.prefs, which supplies the saved consent receipt and the fallback
     * syncProfile flag.
     */
    public final VendorListFetcher host;

    /**
     * Class constructor.
     *
     * @param handler - VendorListFetcher instance.
     * @param location - request location param.
     * @param application - request application param.
     * @param requestLanguage - request language param.
     * @param sdkVersion - request sdkVersion param.
     * @param sdkParams - OTSdkParams object holding set params
     */
    public HeaderInterceptor(VendorListFetcher handler, String location, String application, String requestLanguage, String sdkVersion, OTSdkParams sdkParams) {
        this.host = handler;
        this.location = location;
        this.application = application;
        this.lang = requestLanguage;
        this.sdkVersion = sdkVersion;
        this.sdkParams = sdkParams;
    }

    @NonNull
    @Override
    public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {

        okhttp3.Request original = chain.request();

        // header() replaces any existing value with the same name, so these overwrite matching
        // headers on the original request. OkHttp rejects null header values, so these four fields
        // must be non-null.
        okhttp3.Request.Builder requestBuilder = original.newBuilder()
                .header("location", this.location)
                .header("application", this.application)
                .header("lang", this.lang)
                .header("sdkVersion", this.sdkVersion);

        // Optional headers are added only when the getter returns a non-empty value, so an unset
        // region or country sends no header at all.
        if (!BrowserLauncher.isEmpty(this.sdkParams.getOTRegionCode())) {
            requestBuilder = requestBuilder
                    .header("OT-Region-Code", this.sdkParams.getOTRegionCode());
        }

        if (!BrowserLauncher.isEmpty(this.sdkParams.getOTCountryCode())) {
            requestBuilder = requestBuilder
                    .header("OT-Country-Code", this.sdkParams.getOTCountryCode());
        }

        OTProfileSyncParams profileParams = this.sdkParams.getOtProfileSyncParams();
        if (profileParams != null) {
            // When profile params exist, syncProfile is always sent, as the text "true" or
            // "false".
            requestBuilder = requestBuilder.header("syncProfile", String.valueOf(profileParams.getSyncProfile()))
                    ;

            if (!BrowserLauncher.isEmpty(profileParams.getIdentifier())) {
                requestBuilder = requestBuilder
                        .header("identifier", profileParams.getIdentifier());
            }

            if (!BrowserLauncher.isEmpty(profileParams.getSyncProfileAuth())) {
                requestBuilder = requestBuilder
                        .header("syncProfileAuth", profileParams.getSyncProfileAuth());
            }

            if (!BrowserLauncher.isEmpty(profileParams.getTenantId())) {
                requestBuilder = requestBuilder
                        .header("tenantId", profileParams.getTenantId());
            }

            if (!BrowserLauncher.isEmpty(profileParams.getSyncGroupId())) {
                requestBuilder = requestBuilder
                        .header("syncGroupId", profileParams.getSyncGroupId());
            }

            // The consent receipt is attached only when syncing is on and a non-empty receipt was
            // saved under OTT_PROFILE_CONSENT_RECEIPT.
            if (profileParams.getSyncProfile()) {
                String receipt = host.store.prefs.getString("OTT_PROFILE_CONSENT_RECEIPT", null);
                if (!BrowserLauncher.isEmpty(receipt)) {
                    requestBuilder = requestBuilder
                            .header("consentReceipt", receipt);
                    Logger.debug("NetworkRequestHandler", "Consent receipt set to Header = " + receipt);
                }
            }

        } else {
            // In this branch only syncProfile is sent, using the stored OTT_PROFILE_SYNC_PROFILE
            // flag, which defaults to false if it was never written.
            Logger.info("NetworkRequestHandler", "OT Profile Sync params not set, sending syncProfile false.");
            requestBuilder = requestBuilder
                    .header("syncProfile", String.valueOf(host.store.prefs.getBoolean("OTT_PROFILE_SYNC_PROFILE", false)));
        }

        // The original method and body are reapplied unchanged, so the forwarded request differs
        // from the original only in its headers.
        okhttp3.Request request = requestBuilder.method(original.method(), original.body())
                .build();

        return chain.proceed(request);
    }
}
