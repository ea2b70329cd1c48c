/*
 * Handles flips of the switch held in legitSwitch for one consent group row. It reads the group's
 * CustomGroupId from the holder's JSON, sends the new state to the holder's consent manager, and
 * dispatches a ConsentEvent with that id and a 1/0 status. It then recolours the switch thumb. All
 * state comes from the shared ConsentGroupViewHolder, so its groupJson, consentManager,
 * eventDispatcher, legitSwitch and context must be set before the switch can fire.
 */
package app.consent.ui2;

import android.graphics.PorterDuff;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import app.consent.listener.ConsentEvent;
import app.util.ConsentUtils;

import com.onetrust.otpublishers.headless.R;

import org.json.JSONException;

/**
 * Listener for legInt consent
 */
public class LegIntConsentListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * ViewHolder
     */
    public final ConsentGroupViewHolder holder;

    /**
     * Constructor
     */
    public LegIntConsentListener(final ConsentGroupViewHolder holder) {
        // Keeps the holder itself, so each callback reads the row's current groupJson at the
        // moment of the flip.
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        try {
            // getString throws JSONException when CustomGroupId is absent, which skips the update,
            // the event and the recolouring.
            String id = holder.groupJson.getString("CustomGroupId");
            holder.consentManager.updatePurposeLegitInterest(id, isChecked);

            ConsentEvent event = new ConsentEvent(11);
            event.id = id;
            // Status is an int: checked gives 1, unchecked gives 0.
            event.status = isChecked ? 1 : 0;
            holder.eventDispatcher.dispatch(event);

            // Only the thumb colour depends on the state; the track gets the same grey either way.
            if (isChecked) {
                holder.legitSwitch.getThumbDrawable().setColorFilter(
                        ContextCompat.getColor(holder.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                holder.legitSwitch.getTrackDrawable().setColorFilter(
                        ContextCompat.getColor(holder.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            } else {
                holder.legitSwitch.getThumbDrawable().setColorFilter(
                        ContextCompat.getColor(holder.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                holder.legitSwitch.getTrackDrawable().setColorFilter(
                        ContextCompat.getColor(holder.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            }
        } catch (JSONException e) {
            // A JSON failure is logged and the switch keeps its new checked state with no consent
            // update.
            ConsentUtils.logException(e, ConsentUtils.newBuilder("error while updating LegitInt parent "), "OneTrust");
        }
    }
}
