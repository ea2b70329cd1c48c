/*
 * Reacts to a vendor row's consent switch being flipped. It looks up the row's vendor id in the
 * adapter's bound array, sends the new consent to the SDK, writes it into that array and
 * dispatches a consent event through the adapter's recorder. It then adjusts the adapter's shared
 * selectedCount, recolors the switch, and tells the owning VendorListFragment whether its
 * select-all toggle should be on. A failed JSON lookup is logged and ends the handling.
 */
package app.consent.ui;

import android.graphics.PorterDuff;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import app.consent.listener.ConsentEvent;
import app.consent.ui2.VendorListFragment;
import app.util.ConsentUtils;

import com.onetrust.otpublishers.headless.R;

import org.json.JSONException;

public class ConsentToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final VendorListAdapter.VendorViewHolder holder;
    public final VendorListAdapter adapter;

    public ConsentToggleListener(VendorListAdapter adapter, VendorListAdapter.VendorViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // The position is read when the flip happens, so it indexes adapter.vendors, the array
            // last set by onBindViewHolder.
            String vendorId = adapter.vendors.getJSONObject(holder.getAdapterPosition()).getString("id");
            adapter.sdk.updateVendorConsent(vendorId, isChecked);
            // Kept in step, as the filtered rows are rebound from this array.
            adapter.vendors.getJSONObject(holder.getAdapterPosition()).put("consent", isChecked ? 1 : 0);
            ConsentEvent event = new ConsentEvent(15);
            event.id = vendorId;
            event.status = isChecked ? 1 : 0;
            adapter.consentRecorder.dispatch(event);
            if (isChecked) {
                // The cap keeps the count at or below selectionLimit, the number of switchable
                // rows. For example, with limit 3 and count already 3, a checked event leaves the
                // count at 3.
                if (adapter.selectedCount < adapter.selectionLimit) {
                    adapter.selectedCount++;
                }
                holder.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                holder.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
                // Once every switchable row is counted as on, the select-all toggle is turned on.
                // For example, 2 of 3 plus one more checked gives 3 >= 3.
                if (adapter.selectedCount >= adapter.selectionLimit) {
                    VendorListFragment vendorListFragment = (VendorListFragment) adapter.callback;
                    vendorListFragment.setToggleChecked(true);
                }
            } else {
                // Any uncheck means not every row is on, so the select-all toggle is cleared
                // without comparing counts.
                adapter.selectedCount--;
                VendorListFragment vendorListFragment = (VendorListFragment) adapter.callback;
                vendorListFragment.setToggleChecked(false);
                holder.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                holder.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(adapter.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            }
        } catch (JSONException e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("onCheckedChanged: "), "OneTrust");
        }

    }
}
