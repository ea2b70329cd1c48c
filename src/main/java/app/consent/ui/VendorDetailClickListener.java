/*
 * Opens the adapter's single shared vendor detail dialog for the tapped row. It first passes the
 * SDK and a fresh Bundle holding the row's vendor id under "vendorId", then shows the dialog with
 * the adapter's fragment manager. A failed JSON lookup is logged instead.
 */
package app.consent.ui;

import android.os.Bundle;
import android.view.View;

import app.consent.logging.Logger;
import app.util.ConsentUtils;

import org.json.JSONException;

public class VendorDetailClickListener implements View.OnClickListener {
    public final VendorListAdapter.VendorViewHolder holder;
    public final VendorListAdapter adapter;

    public VendorDetailClickListener(VendorListAdapter adapter, VendorListAdapter.VendorViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        try {
            // Without a fragment manager, or while the shared details are shown, the tap is ignored.
            if (adapter.fragmentManager != null && !adapter.detailFragment.isAdded()) {
                // The SDK is set before each show because the same fragment instance is reused for
                // every row.
                adapter.detailFragment.sdk = adapter.sdk;
                Bundle bundle = new Bundle();
                bundle.putString("vendorId", adapter.vendors.getJSONObject(holder.getAdapterPosition()).getString("id"));
                adapter.detailFragment.setArguments(bundle);
                adapter.detailFragment.show(adapter.fragmentManager, adapter.detailFragment.getTag());
            }
        } catch (JSONException e) {
            Logger.error("OneTrust", ConsentUtils.newBuilder("error while navigating to vendor detail ").append(e.getMessage()).toString());
        }
    }
}
