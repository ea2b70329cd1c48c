/*
 * Passes a click on a row's consent switch to the adapter's static updateParentStatus. It sends
 * the row's Parent value, the switch's checked state, and false as the last argument.
 */
package app.consent.ui;

import android.view.View;

import app.util.ConsentUtils;

public class ParentCheckClickListener implements View.OnClickListener {
    public final PCDetailsAdapter adapter;
    public final int position;
    public final PCDetailsAdapter.PCViewHolder holder;

    public ParentCheckClickListener(PCDetailsAdapter adapter, int position, PCDetailsAdapter.PCViewHolder holder) {
        this.adapter = adapter;
        // The row index is fixed when the listener is built and is not read from the holder at
        // click time.
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        try {
            PCDetailsAdapter.updateParentStatus(adapter, adapter.customGroups.getJSONObject(position).getString("Parent"), holder.consentSwitch.isChecked(), false);
        } catch (Exception ex) {
            ConsentUtils.logException(ex, ConsentUtils.newBuilder("Error while setting parent status "), "OTPCDetailsAdapter");
        }
    }
}
