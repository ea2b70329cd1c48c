/*
 * Handles a toggle of a row's consent switch. It reads the group id stored at the row's current
 * adapter position in the adapter's customGroups array and records the new consent through the
 * consent manager. It then dispatches a ConsentEvent carrying that id and status, and recolours
 * the switch. The adapter and view holder are kept as references so the lookups happen at toggle
 * time.
 */
package app.consent.ui;

import android.graphics.PorterDuff;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import app.consent.listener.ConsentEvent;
import app.util.ConsentUtils;

import com.onetrust.otpublishers.headless.R;

public class CustomGroupConsentListener implements CompoundButton.OnCheckedChangeListener {

    public final PCDetailsAdapter adapter;
    public final PCDetailsAdapter.PCViewHolder holder;

    public CustomGroupConsentListener(PCDetailsAdapter adapter, PCDetailsAdapter.PCViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // If the id lookup throws, nothing is updated or dispatched; any later failure is logged
        // and swallowed, and the switch keeps the state the user set.
        try {
            String consentId = adapter.customGroups.getJSONObject(holder.getAdapterPosition()).getString("CustomGroupId");
            adapter.consentManager.updatePurposeConsent(consentId, isChecked);

            ConsentEvent event = new ConsentEvent(7);
            event.id = consentId;
            event.status = isChecked ? 1 : 0;
            adapter.consentListener.dispatch(event);

            // Only the thumb colour follows the state, accent when on and content text colour when
            // off; the track is light grey either way.
            if (isChecked) {
                holder.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                holder.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            } else {
                holder.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                holder.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception ex) {
            ConsentUtils.logException(ex, ConsentUtils.newBuilder("Error while updating consent status "), "OTPCDetailsAdapter");
        }
    }
}
