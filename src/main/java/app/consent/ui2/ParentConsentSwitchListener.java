/*
 * Handles toggles of the holder's consentSwitch for one consent group. It logs the new state and
 * reads the group ID from the holder's group JSON. It then records the consent with
 * updatePurposeConsent, dispatches a ConsentEvent with that ID and state, and tints the switch.
 * Its steps match the legitSwitch listener, but it uses a different event type, switch and manager
 * call.
 */
package app.consent.ui2;

import android.graphics.PorterDuff;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import app.consent.listener.ConsentEvent;
import app.consent.logging.Logger;
import app.util.ConsentUtils;

import com.onetrust.otpublishers.headless.R;

import org.json.JSONException;

public class ParentConsentSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final ConsentGroupViewHolder owner;

    public ParentConsentSwitchListener(ConsentGroupViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The debug line is written before the JSON lookup, so it appears even when the update
        // then fails.
        Logger.debug("OTPCDetail", "updating consent of parent : " + isChecked);

        try {
            String groupID = owner.groupJson.getString("CustomGroupId");

            owner.consentManager.updatePurposeConsent(groupID, isChecked);

            ConsentEvent event = new ConsentEvent(7);
            event.id = groupID;
            // Status is 1 for checked and 0 for unchecked.
            event.status = isChecked ? 1 : 0;
            owner.eventDispatcher.dispatch(event);
            if (isChecked) {
                // The thumb takes the accent color when checked and the content text color when
                // unchecked. The track is light grey in both branches.
                owner.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat
                        .getColor(owner.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                owner.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(owner.context,
                        R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            } else {
                owner.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat
                        .getColor(owner.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                owner.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(owner.context,
                        R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            }
        } catch (JSONException ex) {
            ConsentUtils.logException(ex, ConsentUtils.newBuilder("error while updating parent "), "OneTrust");
        }
    }
}
