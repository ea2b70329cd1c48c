// Stand-in for the OneTrust headless SDK (served by no registry): the UI event callbacks an app
// registers to hear what the person does in the consent screens.
package com.onetrust.otpublishers.headless.Public;

public interface OTEventListener {
    void onShowBanner();

    void onHideBanner();

    void onBannerClickedAcceptAll();

    void onBannerClickedRejectAll();

    void onShowPreferenceCenter();

    void onHidePreferenceCenter();

    void onPreferenceCenterAcceptAll();

    void onPreferenceCenterRejectAll();

    void onPreferenceCenterConfirmChoices();

    void onShowVendorList();

    void onHideVendorList();

    void onVendorConfirmChoices();

    void onPreferenceCenterPurposeConsentChanged(String purposeId, int consentStatus);

    void onPreferenceCenterPurposeLegitimateInterestChanged(String purposeId, int legitInterest);

    void onVendorListVendorConsentChanged(String vendorId, int consentStatus);

    void onVendorListVendorLegitimateInterestChanged(String vendorId, int legitInterest);
}
