/*
 * Handles flips of the switch held in consentSwitch for one consent group row. It logs the new
 * value and reads the group's CustomGroupId from the holder's JSON. It then calls
 * updatePurposeConsent on the holder's consent manager and dispatches a ConsentEvent carrying the
 * id and a 1/0 status. Last, it recolours the switch thumb. Every field it uses lives on the
 * shared ConsentGroupViewHolder, which must be filled before the switch can fire.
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

/**
 * Listener for parent consent switch
 */
public class ParentConsentListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * ViewHolder
     */
    public final ConsentGroupViewHolder holder;

    /**
     * Constructor
     */
    public ParentConsentListener(final ConsentGroupViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Logged before the JSON read, so the new value shows in the log even if the update then
        // fails.
        Logger.debug("OTPCDetail", "updating consent of parent : " + isChecked);

        try {
            // A missing CustomGroupId throws here, so neither the consent manager nor the
            // dispatcher sees the change.
            String id = holder.groupJson.getString("CustomGroupId");
            holder.consentManager.updatePurposeConsent(id, isChecked);

            // Same event shape as the other switch listener, but with a different type code.
            ConsentEvent event = new ConsentEvent(7);
            event.id = id;
            // Checked maps to 1 and unchecked to 0.
            event.status = isChecked ? 1 : 0;
            holder.eventDispatcher.dispatch(event);

            // The thumb gets the accent colour when checked and the content text colour when not;
            // the track is grey in both states.
            if (isChecked) {
                holder.consentSwitch.getThumbDrawable().setColorFilter(
                        ContextCompat.getColor(holder.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                holder.consentSwitch.getTrackDrawable().setColorFilter(
                        ContextCompat.getColor(holder.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            } else {
                holder.consentSwitch.getThumbDrawable().setColorFilter(
                        ContextCompat.getColor(holder.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                holder.consentSwitch.getTrackDrawable().setColorFilter(
                        ContextCompat.getColor(holder.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            }
        } catch (JSONException e) {
            // The exception is only logged; the switch stays flipped on screen with no consent
            // recorded.
            ConsentUtils.logException(e, ConsentUtils.newBuilder("error while updating parent "), "OneTrust");
        }
    }
}
