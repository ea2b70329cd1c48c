/*
 * Sets a group's consent and legitimate-interest switches in the details view from the SDK's
 * locally stored values for the group's CustomGroupId, and then attaches listeners built with this
 * holder. The switches are checked before their listeners exist, so showing the stored state fires
 * no change. Both switches are handed to the sub-groups adapter, so that
 * PCDetailsAdapter.updateParentStatus can move them when sub-groups change. In the other
 * direction, setSubGroupsConsent applies one value to every sub-group and redraws the rows.
 */
package app.consent.ui2;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.consent.listener.EventDispatcher;
import app.consent.ui.PCDetailsAdapter;

/**
 * Holds a group's own consent and legitimate-interest switches in its details, set from the stored
 * consent, with the listeners that store and report each change.
 */
public class ConsentGroupViewHolder {
    public final Context context;
    public final JSONObject groupJson;
    public final OTPublishersHeadlessSDK consentManager;
    public final EventDispatcher eventDispatcher;
    public final SwitchCompat consentSwitch;
    public final SwitchCompat legitSwitch;
    public final PCDetailsAdapter subGroupsAdapter;

    public ConsentGroupViewHolder(View view, JSONObject groupJson, OTPublishersHeadlessSDK consentManager,
                                  EventDispatcher eventDispatcher, PCDetailsAdapter subGroupsAdapter) {
        this.context = view.getContext();
        this.groupJson = groupJson;
        this.consentManager = consentManager;
        this.eventDispatcher = eventDispatcher;
        this.subGroupsAdapter = subGroupsAdapter;
        consentSwitch = view.findViewById(R.id.group_consent_switch);
        legitSwitch = view.findViewById(R.id.group_legit_switch);

        String id = groupJson.optString("CustomGroupId");
        consentSwitch.setChecked(consentManager.getPurposeConsentLocal(id) == 1);
        legitSwitch.setChecked(consentManager.getPurposeLegitInterestLocal(id) == 1);
        consentSwitch.setOnCheckedChangeListener(new ParentConsentListener(this));
        consentSwitch.setOnClickListener(new EmptyClickListener(this));
        legitSwitch.setOnCheckedChangeListener(new LegIntConsentListener(this));
        legitSwitch.setOnClickListener(new SubGroupConsentClickListener(this));
        // From here on, a sub-group change sets these switches, and their listeners take over,
        // instead of the adapter writing the parent's value itself.
        subGroupsAdapter.parentConsentSwitch = consentSwitch;
        subGroupsAdapter.parentLegitSwitch = legitSwitch;
    }

    /**
     * Gives every sub-group the same consent, or legitimate interest when isLegInt, and redraws
     * their rows.
     */
    public void setSubGroupsConsent(JSONArray subGroups, boolean isChecked, boolean isLegInt) throws JSONException {
        // An empty array updates nothing but still redraws. A sub-group without a CustomGroupId
        // makes getString throw before the redraw, and the sub-groups before it stay updated.
        for (int i = 0; i < subGroups.length(); i++) {
            String id = subGroups.getJSONObject(i).getString("CustomGroupId");
            if (isLegInt) {
                consentManager.updatePurposeLegitInterest(id, isChecked);
            } else {
                consentManager.updatePurposeConsent(id, isChecked);
            }
        }
        // Rebinding every row reads the newly stored values back into the sub-group switches.
        subGroupsAdapter.notifyDataSetChanged();
    }
}
