// Stand-in for the OneTrust headless SDK (served by no registry): where the consent server placed
// the user.
package com.onetrust.otpublishers.headless.Public.DataModel;

public class OTGeolocationModel {
    public final String country;
    public final String state;

    public OTGeolocationModel(String country, String state) {
        this.country = country;
        this.state = state;
    }
}
