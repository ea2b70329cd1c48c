// Stand-in for the OneTrust headless SDK (served by no registry): cross-device consent sync
// parameters of a consent download.
package com.onetrust.otpublishers.headless.Public.DataModel;

public class OTProfileSyncParams {
    private final boolean syncProfile;
    private final String identifier;
    private final String syncProfileAuth;
    private final String tenantId;
    private final String syncGroupId;

    public OTProfileSyncParams(boolean syncProfile, String identifier, String syncProfileAuth, String tenantId, String syncGroupId) {
        this.syncProfile = syncProfile;
        this.identifier = identifier;
        this.syncProfileAuth = syncProfileAuth;
        this.tenantId = tenantId;
        this.syncGroupId = syncGroupId;
    }

    public boolean getSyncProfile() {
        return syncProfile;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getSyncProfileAuth() {
        return syncProfileAuth;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getSyncGroupId() {
        return syncGroupId;
    }
}
