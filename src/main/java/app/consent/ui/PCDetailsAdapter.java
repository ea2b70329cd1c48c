/*
 * Shows each sub-group of a group's details as a row whose consent switch and legitimate-interest
 * toggle start from the SDK's locally stored values for the sub-group's CustomGroupId. Each switch
 * gets a change listener and a click listener built with the adapter and the row's holder.
 * updateParentStatus derives the parent group's state from all the sub-groups.
 * ConsentGroupViewHolder assigns the parent's switches to this adapter. When those switches are
 * present, the parent's change goes through them; otherwise it goes straight to the SDK.
 */
package app.consent.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

import app.consent.listener.EventDispatcher;
import app.consent.ui2.VendorListFragment;

/**
 * The sub-group rows of a group's details, each with its consent switch and, where allowed, its
 * legitimate-interest toggle; a sub-group change updates the parent group.
 */
public class PCDetailsAdapter extends RecyclerView.Adapter<PCDetailsAdapter.PCViewHolder> {
    public final JSONArray customGroups;
    public final Context context;
    public final String textColor;
    public final boolean hasLegitIntToggle;
    public final OTPublishersHeadlessSDK consentManager;
    public final EventDispatcher consentListener;
    /**
     * Built with the vendor list tag and the same dispatcher, and its sdk is assigned right after,
     * so it is null only between these two lines.
     */
    public final VendorListFragment filterDialog;
    /** The parent group's switches, set by the details dialog that shows them. */
    public SwitchCompat parentConsentSwitch;
    /**
     * Null until a ConsentGroupViewHolder assigns it; while null, updateParentStatus writes the
     * parent's legitimate interest straight to the SDK.
     */
    public SwitchCompat parentLegitSwitch;

    public PCDetailsAdapter(JSONArray customGroups, Context context, String textColor, boolean hasLegitIntToggle,
                            OTPublishersHeadlessSDK consentManager, EventDispatcher consentListener) {
        this.customGroups = customGroups;
        this.context = context;
        this.textColor = textColor;
        this.hasLegitIntToggle = hasLegitIntToggle;
        this.consentManager = consentManager;
        this.consentListener = consentListener;
        this.filterDialog = VendorListFragment.newInstance("VendorsListFragment", consentListener);
        this.filterDialog.sdk = consentManager;
    }

    @NonNull
    @Override
    public PCViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PCViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ot_pc_subgroup_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PCViewHolder holder, int position) {
        JSONObject subGroup = customGroups.optJSONObject(position);
        String id = subGroup.optString("CustomGroupId");
        holder.name.setText(subGroup.optString("GroupName"));
        holder.name.setTextColor(Color.parseColor(textColor));
        // Listeners are attached after the stored state is shown, so binding stores nothing.
        holder.consentSwitch.setOnCheckedChangeListener(null);
        // Any stored value other than 1 shows the switch as off.
        holder.consentSwitch.setChecked(consentManager.getPurposeConsentLocal(id) == 1);
        holder.consentSwitch.setOnCheckedChangeListener(new CustomGroupConsentListener(this, holder));
        holder.consentSwitch.setOnClickListener(new ParentCheckClickListener(this, position, holder));
        // GONE leaves no space for the toggle, which is still bound below.
        holder.toggle.setVisibility(hasLegitIntToggle ? View.VISIBLE : View.GONE);
        // Same order as the consent switch: on a recycled row, setChecked would otherwise fire the
        // listener of the previous binding.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(consentManager.getPurposeLegitInterestLocal(id) == 1);
        holder.toggle.setOnCheckedChangeListener(new LegitInterestSwitchListener(this, holder));
        holder.toggle.setOnClickListener(new ParentSwitchClickListener(this, holder));
    }

    @Override
    public int getItemCount() {
        // One row per sub-group; an empty array shows no rows.
        return customGroups.length();
    }

    /**
     * A sub-group switched off turns its parent off; switched on, it turns the parent on once every
     * sub-group is on. isLegInt selects legitimate interest instead of consent.
     */
    public static void updateParentStatus(PCDetailsAdapter adapter, String parentId, boolean isChecked, boolean isLegInt) throws JSONException {
        // The loop runs only while every value seen so far is 1, and it is skipped when the change
        // is off. It reads stored values, so the changed sub-group counts as on only if its change
        // was stored before this call. Example: sub-groups A and B, with A just switched on and
        // stored, and B stored 0: parentStatus starts true, stays true at A and becomes false at
        // B, so the parent is set off.
        boolean parentStatus = isChecked;
        for (int i = 0; parentStatus && i < adapter.customGroups.length(); i++) {
            String id = adapter.customGroups.getJSONObject(i).getString("CustomGroupId");
            int status = isLegInt ? adapter.consentManager.getPurposeLegitInterestLocal(id) : adapter.consentManager.getPurposeConsentLocal(id);
            parentStatus = status == 1;
        }
        // Null when no ConsentGroupViewHolder has given this adapter the parent switches.
        SwitchCompat parentSwitch = isLegInt ? adapter.parentLegitSwitch : adapter.parentConsentSwitch;
        if (parentSwitch != null) {
            // The parent switch's own listener stores the change and reports it.
            parentSwitch.setChecked(parentStatus);
        } else if (isLegInt) {
            // Without a parent switch, only the parent's stored value changes here.
            adapter.consentManager.updatePurposeLegitInterest(parentId, parentStatus);
        } else {
            adapter.consentManager.updatePurposeConsent(parentId, parentStatus);
        }
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter.
     */
    public class PCViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final SwitchCompat consentSwitch;
        public final SwitchCompat toggle;

        public PCViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.subgroup_name);
            consentSwitch = view.findViewById(R.id.subgroup_consent_switch);
            toggle = view.findViewById(R.id.subgroup_legit_switch);
        }
    }
}
