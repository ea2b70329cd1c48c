/*
 * Handles a toggle of a row's legit-interest switch. It looks up the group id at the row's current
 * adapter position and stores the new flag through the consent manager's
 * updatePurposeLegitInterest. It then dispatches a ConsentEvent with that id and a status of 1
 * when checked or 0 when not, and recolours the toggle.
 */
package app.consent.ui;

import android.graphics.PorterDuff;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import app.consent.listener.ConsentEvent;
import app.util.ConsentUtils;

import com.onetrust.otpublishers.headless.R;

public class LegitInterestSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final PCDetailsAdapter adapter;
    public final PCDetailsAdapter.PCViewHolder holder;

    public LegitInterestSwitchListener(PCDetailsAdapter adapter, PCDetailsAdapter.PCViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // If the id lookup throws, nothing is stored or dispatched; a later failure leaves the
        // earlier steps in place, and in every case the exception is only logged.
        try {
            String consentId = adapter.customGroups.getJSONObject(holder.getAdapterPosition()).getString("CustomGroupId");
            adapter.consentManager.updatePurposeLegitInterest(consentId, isChecked);

            ConsentEvent event = new ConsentEvent(11);
            event.id = consentId;
            event.status = isChecked ? 1 : 0;
            adapter.consentListener.dispatch(event);

            // A checked toggle gets an accent thumb and an unchecked one the content text colour,
            // while the track stays light grey in both cases.
            if (isChecked) {
                holder.toggle.getThumbDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                holder.toggle.getTrackDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            } else {
                holder.toggle.getThumbDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                holder.toggle.getTrackDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception ex) {
            ConsentUtils.logException(ex, ConsentUtils.newBuilder("Error while updating LI status "), "OTPCDetailsAdapter");
        }
    }
}
