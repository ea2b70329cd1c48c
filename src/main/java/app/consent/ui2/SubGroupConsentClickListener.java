/*
 * On click, passes the group's SubGroups array to the holder's setSubGroupsConsent. A group
 * without a SubGroups key is left untouched.
 */
package app.consent.ui2;

import android.view.View;

import app.util.ConsentUtils;

public class SubGroupConsentClickListener implements View.OnClickListener {

    public final ConsentGroupViewHolder owner;

    public SubGroupConsentClickListener(ConsentGroupViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        try {
            if (owner.groupJson.has("SubGroups")) {
                // The state passed comes from legitSwitch, not from the clicked view. Any
                // exception is logged rather than rethrown.
                owner.setSubGroupsConsent(owner.groupJson.getJSONArray("SubGroups"),
                        owner.legitSwitch.isChecked(), true);
            }
        } catch (Exception ex) {
            ConsentUtils.logException(ex, ConsentUtils.newBuilder("error in setting subgroup consent parent "), "OneTrust");
        }
    }

}
