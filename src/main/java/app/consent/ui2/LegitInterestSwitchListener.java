/*
 * Handles toggles of the holder's legitSwitch for one consent group. It reads the group ID from
 * the holder's group JSON, records the new state with updatePurposeLegitInterest, dispatches a
 * ConsentEvent with that ID and state, and then tints the switch. All state comes from the owning
 * ConsentGroupViewHolder.
 */
package app.consent.ui2;

import android.graphics.PorterDuff;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import app.consent.listener.ConsentEvent;
import app.util.ConsentUtils;

import com.onetrust.otpublishers.headless.R;

import org.json.JSONException;

public class LegitInterestSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final ConsentGroupViewHolder owner;

    public LegitInterestSwitchListener(ConsentGroupViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // getString throws JSONException when CustomGroupId is absent, so the update, the
            // event and the tint below are all skipped and only a log entry is written.
            String groupID = owner.groupJson.getString("CustomGroupId");

            owner.consentManager.updatePurposeLegitInterest(groupID, isChecked);

            ConsentEvent event = new ConsentEvent(11);
            event.id = groupID;
            // Checked maps to status 1 and unchecked maps to 0.
            event.status = isChecked ? 1 : 0;
            owner.eventDispatcher.dispatch(event);
            if (isChecked) {
                // Only the thumb color depends on the state: it is the accent color when checked
                // and the content text color when unchecked. The track stays light grey either
                // way.
                owner.legitSwitch.getThumbDrawable().setColorFilter(ContextCompat
                        .getColor(owner.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                owner.legitSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(owner.context,
                        R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            } else {
                owner.legitSwitch.getThumbDrawable().setColorFilter(ContextCompat
                        .getColor(owner.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                owner.legitSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(owner.context,
                        R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            }
        } catch (JSONException ex) {
            ConsentUtils.logException(ex, ConsentUtils.newBuilder("error while updating LegitInt parent "), "OneTrust");
        }
    }
}
