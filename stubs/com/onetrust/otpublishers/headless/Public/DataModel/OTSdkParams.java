// Stand-in for the OneTrust headless SDK (served by no registry): optional request parameters of a
// consent download.
package com.onetrust.otpublishers.headless.Public.DataModel;

public class OTSdkParams {
    private final String countryCode;
    private final String regionCode;
    private final OTProfileSyncParams profileSyncParams;

    public OTSdkParams(String countryCode, String regionCode, OTProfileSyncParams profileSyncParams) {
        this.countryCode = countryCode;
        this.regionCode = regionCode;
        this.profileSyncParams = profileSyncParams;
    }

    public String getOTCountryCode() {
        return countryCode;
    }

    public String getOTRegionCode() {
        return regionCode;
    }

    public OTProfileSyncParams getOtProfileSyncParams() {
        return profileSyncParams;
    }
}
