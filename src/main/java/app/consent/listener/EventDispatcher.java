/*
 * Passes one ConsentEvent to every registered OTEventListener, choosing the callback by the
 * event's numeric type. Types 7, 11, 15 and 16 also pass the event's id and status; every other
 * listed type calls a callback with no arguments. A type with no case, such as 0 or 17, calls
 * nothing. With no listeners only a debug line is logged.
 */
package app.consent.listener;

import com.onetrust.otpublishers.headless.Public.OTEventListener;

import java.util.HashSet;

import app.consent.logging.Logger;

public class EventDispatcher {

    /**
     * Being a HashSet, a listener equal to one already present is held once and so is called once
     * per event; the order of calls is not defined.
     */
    public HashSet<OTEventListener> listeners;
    public String tag = "EventListenerSetter";

    public EventDispatcher() {
        listeners = new HashSet<>();
    }

    public void dispatch(ConsentEvent consentEvent) {
        int size = listeners.size();
        if (size > 0) {
            Logger.info(tag, "Sending oneTrustDataDownload callback. oneTrustDataDownloadListener size = " + size);

            // Listeners must not be added to or removed from this set from inside a callback,
            // because HashSet iteration then fails with ConcurrentModificationException.
            for (OTEventListener listener : listeners) {
                // Numeric event type codes select the listener callback
                switch (consentEvent.type) {
                    case 1:
                        listener.onShowBanner();
                        break;
                    case 2:
                        listener.onHideBanner();
                        break;
                    case 3:
                        listener.onBannerClickedAcceptAll();
                        break;
                    case 4:
                        listener.onBannerClickedRejectAll();
                        break;
                    case 5:
                        listener.onShowPreferenceCenter();
                        break;
                    case 6:
                        listener.onHidePreferenceCenter();
                        break;
                    case 8:
                        listener.onPreferenceCenterAcceptAll();
                        break;
                    case 9:
                        listener.onPreferenceCenterRejectAll();
                        break;
                    case 10:
                        listener.onPreferenceCenterConfirmChoices();
                        break;
                    case 12:
                        listener.onShowVendorList();
                        break;
                    case 13:
                        listener.onHideVendorList();
                        break;
                    case 14:
                        listener.onVendorConfirmChoices();
                        break;
                    // The cases are not in numeric order, so check the whole switch before adding
                    // a code.
                    case 7:
                        listener.onPreferenceCenterPurposeConsentChanged(consentEvent.id, consentEvent.status);
                        break;
                    case 11:
                        listener.onPreferenceCenterPurposeLegitimateInterestChanged(consentEvent.id, consentEvent.status);
                        break;
                    case 15:
                        listener.onVendorListVendorConsentChanged(consentEvent.id, consentEvent.status);
                        break;
                    case 16:
                        listener.onVendorListVendorLegitimateInterestChanged(consentEvent.id, consentEvent.status);
                        break;
                }
            }
        } else {
            Logger.debug(tag, "Empty callback set. No oneTrustDataDownload callback.");
        }
    }

}
