/*
 * Passes a click on a row's toggle to the adapter's updateParentStatus. It sends the Parent value
 * at the holder's current adapter position, the toggle's checked state, and true as the last
 * argument.
 */
package app.consent.ui;

import android.view.View;

import app.util.ConsentUtils;

public class ParentSwitchClickListener implements View.OnClickListener {
    public final PCDetailsAdapter adapter;
    public final PCDetailsAdapter.PCViewHolder holder;

    public ParentSwitchClickListener(PCDetailsAdapter adapter, PCDetailsAdapter.PCViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        try {
            // Any exception, including a missing Parent key, is logged rather than rethrown.
            PCDetailsAdapter.updateParentStatus(adapter, adapter.customGroups.getJSONObject(holder.getAdapterPosition()).getString("Parent"), holder.toggle.isChecked(), true);
        } catch (Exception ex) {
            ConsentUtils.logException(ex, ConsentUtils.newBuilder("Error while updating parent status "), "OTPCDetailsAdapter");
        }
    }
}
