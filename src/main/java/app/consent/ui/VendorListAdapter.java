/*
 * RecyclerView adapter that lists the vendors returned by the SDK, each row with a name, a consent
 * switch and a button that opens vendor details. Rows are bound from vendors, which
 * onBindViewHolder points either at a fresh copy of the SDK list or at the filteredVendors array
 * produced by the search filter. The two listener classes read and write that same array by
 * adapter position. The adapter also holds the counters selectedCount and selectionLimit, shared
 * with ConsentToggleListener, and a bulk mode in which every switchable row shows bulkConsent
 * until updateAllConsent stores real values.
 */
package app.consent.ui;

import app.consent.ui2.VendorDetailFragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.consent.listener.EventDispatcher;
import app.consent.logging.Logger;
import app.consent.ui2.VendorListFragment;
import app.util.ConsentUtils;

import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorListAdapter extends RecyclerView.Adapter implements VendorDetailFragment.DetailListener, Filterable {

    public ConsentCallback callback;
    /**
     * The array rows are currently bound from. It stays null until the first bind, and the
     * listeners and updateAllConsent index it.
     */
    public JSONArray vendors;
    /**
     * Set by getFilter and never cleared in this class. Once true, the item count and bound data
     * come from filteredVendors instead of the SDK.
     */
    public boolean isFiltering;
    public JSONArray filteredVendors;
    public Context context;
    public String textColor;
    public OTPublishersHeadlessSDK sdk;
    public VendorDetailFragment detailFragment;
    public final EventDispatcher consentRecorder;
    public FragmentManager fragmentManager;
    /**
     * Row count used while not filtering. It is fixed at construction and not recounted later.
     */
    public int totalCount;

    /**
     * Counts switchable rows shown as on, while selectionLimit counts switchable rows (consent >=
     * 0). Both are rebuilt on each bind and adjusted by ConsentToggleListener between binds.
     */
    public int selectedCount;
    public int selectionLimit;
    /**
     * The value every switchable row shows, and is counted as, while isBulkMode is set, in place
     * of its stored consent.
     */
    public boolean bulkConsent;

    /**
     * The last query passed to the filter, kept as typed rather than lower-cased.
     */
    public String searchQuery;
    public boolean isBulkMode;

    /**
     * Builds one VendorDetailFragment up front with a "VendorsDetails" argument.
     * VendorDetailClickListener later reuses it for every row, replacing its arguments each time.
     */
    public VendorListAdapter(ConsentCallback callback, Context context, String textColor, OTPublishersHeadlessSDK sdk, EventDispatcher consentRecorder, FragmentManager fragmentManager) {
        this.callback = callback;
        this.context = context;
        this.textColor = textColor;
        this.sdk = sdk;
        VendorDetailFragment vendorDetailFragment = new VendorDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", "VendorsDetails");
        vendorDetailFragment.setArguments(bundle);
        this.detailFragment = vendorDetailFragment;
        this.consentRecorder = consentRecorder;
        this.fragmentManager = fragmentManager;
        // Throws if the SDK returns no vendor list, so the adapter cannot be built without one. An
        // empty list counts 0.
        this.totalCount = Objects.requireNonNull(this.sdk.getVendorListUI()).length();
        this.selectedCount = 0;
        this.searchQuery = "";
        // Starting with the full list gives getItemCount an array to measure if filtering is
        // switched on before any search result is published.
        this.filteredVendors = copyVendors();
    }

    /**
     * Flattens the SDK's vendor object, keyed per vendor, into an array of its values in key
     * iteration order. A null list yields an empty array; a failure yields whatever was gathered
     * before it. Each call asks the SDK again and builds new objects.
     */
    public final JSONArray copyVendors() {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject json = this.sdk.getVendorListUI();
            if (json != null) {
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    jsonArray.put(json.getJSONObject(iterator.next()));
                }
            }
        } catch (Exception e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("Vendor list data error "), "OneTrust");
        }
        return jsonArray;
    }

    @Override
    public Filter getFilter() {
        // Asking for a filter switches the adapter to filtered mode and zeroes both counters,
        // which are recomputed at the next bind.
        this.isFiltering = true;
        this.selectedCount = 0;
        this.selectionLimit = 0;
        return new Filter() {

            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                // Matching is a case-insensitive substring test on each vendor's name against a
                // fresh copy of the SDK list, and an empty query keeps every vendor. For example,
                // query "Ad" matches both "Leading ads" and "Bad".
                String vendorNameStr = charSequence.toString().toLowerCase();
                VendorListAdapter.this.searchQuery = charSequence.toString();
                List<JSONObject> list = new ArrayList<>();
                JSONArray allVendors = copyVendors();
                try {
                    if (vendorNameStr.isEmpty()) {
                        for (int i = 0; i < allVendors.length(); i++) {
                            list.add(allVendors.getJSONObject(i));
                        }
                    } else {
                        for (int i = 0; i < allVendors.length(); i++) {
                            if (allVendors.getJSONObject(i).getString("name").toLowerCase().contains(vendorNameStr)) {
                                list.add(allVendors.getJSONObject(i));
                            }
                        }
                    }
                } catch (JSONException e) {
                    ConsentUtils.logException(e, ConsentUtils.newBuilder("error while performing filtering of  vendor "), "OneTrust");
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = list;
                return filterResults;

            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The list is round-tripped through its string form: ArrayList.toString of
                // JSONObjects gives array text such as [{"id":"a"}, {"id":"b"}], which parses back
                // into a JSONArray. That array replaces filteredVendors and every row is rebound.
                String json = filterResults.values.toString();
                try {
                    VendorListAdapter.this.filteredVendors = new JSONArray(json);
                    VendorListAdapter.this.notifyDataSetChanged();
                } catch (Exception e) {
                    ConsentUtils.logException(e, ConsentUtils.newBuilder("error while searching vendor "), "OneTrust");
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        // While filtering, the count follows the last published result; otherwise it is the size
        // fixed at construction.
        if (this.isFiltering) {
            return this.filteredVendors.length();
        } else {
            return this.totalCount;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        VendorViewHolder vendorViewHolder = (VendorViewHolder) viewHolder;
        try {
            if (this.isFiltering) {
                // While filtering, vendors is the same object as filteredVendors, so listener
                // writes survive rebinds. Otherwise each bind replaces vendors with a fresh SDK
                // copy.
                this.vendors = this.filteredVendors;
            } else {
                this.vendors = copyVendors();
            }
            // A non-recyclable holder is not returned to the pool for reuse by another row.
            vendorViewHolder.setIsRecyclable(false);
            // Both counts are taken from the whole bound array on every bind, so a row bound again
            // (scrolled back into view, or rebound after a reset) is never counted twice.
            this.selectedCount = 0;
            this.selectionLimit = 0;
            for (int i = 0; i < this.vendors.length(); i++) {
                int consent = this.vendors.getJSONObject(i).getInt("consent");
                // A consent of -1 marks a vendor without a switch and is left out of both counts.
                // For example, consents [1, 0, -1] give limit 2, with count 1 outside bulk mode,
                // or 2 in bulk mode when bulkConsent is true.
                if (consent >= 0) {
                    this.selectionLimit++;
                    if (this.isBulkMode ? this.bulkConsent : consent == 1) {
                        this.selectedCount++;
                    }
                }
            }
            vendorViewHolder.vendorName.setText(this.vendors.getJSONObject(vendorViewHolder.getAdapterPosition()).getString("name"));
            // textColor must be a string Color.parseColor accepts, such as "#696969".
            vendorViewHolder.vendorName.setTextColor(Color.parseColor(this.textColor));

            // In bulk mode the stored consent is ignored for display: switchable rows show
            // bulkConsent, and rows stored as -1 hide their switch.
            if (this.isBulkMode) {
                if (this.vendors.getJSONObject(vendorViewHolder.getAdapterPosition()).getInt("consent") == -1) {
                    vendorViewHolder.consentSwitch.setVisibility(View.GONE);
                } else {
                    vendorViewHolder.consentSwitch.setChecked(this.bulkConsent);
                    if (this.bulkConsent) {
                        vendorViewHolder.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(this.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                        vendorViewHolder.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(this.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
                    } else {
                        // A row shown as off means not every vendor is on, so the fragment's
                        // select-all toggle is cleared.
                        VendorListFragment vendorListFragment = (VendorListFragment) this.callback;
                        vendorListFragment.setToggleChecked(false);
                        vendorViewHolder.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(this.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                        vendorViewHolder.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(this.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
                    }
                }
            } else if (this.vendors.getJSONObject(vendorViewHolder.getAdapterPosition()).getInt("consent") == 1) {
                vendorViewHolder.consentSwitch.setChecked(true);
                vendorViewHolder.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(this.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                vendorViewHolder.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(this.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);

            } else if (this.vendors.getJSONObject(vendorViewHolder.getAdapterPosition()).getInt("consent") == 0) {
                VendorListFragment vendorListFragment = (VendorListFragment) this.callback;
                vendorListFragment.setToggleChecked(false);
                vendorViewHolder.consentSwitch.setChecked(false);
                vendorViewHolder.consentSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(this.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                vendorViewHolder.consentSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(this.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            } else if (this.vendors.getJSONObject(vendorViewHolder.getAdapterPosition()).getInt("consent") == -1) {
                vendorViewHolder.consentSwitch.setVisibility(View.GONE);
            }
            vendorViewHolder.legIntSwitch.setVisibility(View.GONE);
            // The listener is attached after setChecked, so on a holder's first bind the
            // programmatic change does not reach ConsentToggleListener. On later binds of the same
            // holder the earlier listener is still attached when setChecked runs.
            vendorViewHolder.consentSwitch.setOnCheckedChangeListener(new ConsentToggleListener(this, vendorViewHolder));
            // Registering on each bind ensures the shared detail fragment has this adapter as its
            // listener before any row's details can open.
            this.detailFragment.listener = this;
            vendorViewHolder.showMore.setOnClickListener(new VendorDetailClickListener(this, vendorViewHolder));
        } catch (JSONException e) {
            Logger.error("OneTrust", ConsentUtils.newBuilder("error while toggling vendor ").append(e.getMessage()).toString());
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VendorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ot_vendors_list_item, parent, false));
    }

    /**
     * Applies one consent value to every switchable vendor in the bound array, in both the SDK and
     * the array, skipping rows stored as -1. Only the last bound array is covered, so while
     * filtering only the matching vendors change.
     */
    public void updateAllConsent(boolean isAllVendors) {
        try {
            for (int i = 0; i < this.vendors.length(); i++) {
                if (this.vendors.getJSONObject(i).getInt("consent") >= 0) {
                    this.sdk.updateVendorConsent(this.vendors.getJSONObject(i).getString("id"), isAllVendors);
                    // Kept in step, as the filtered rows are rebound from this array.
                    this.vendors.getJSONObject(i).put("consent", isAllVendors ? 1 : 0);
                }
            }
            // The new values are stored, so bulk mode ends and the rebind rebuilds the switches and
            // counts from them.
            this.isBulkMode = false;
            notifyDataSetChanged();
        } catch (JSONException e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("Could not allow all consent : "), "OneTrust");
        }

    }

    /**
     * Holds one row's views, found by id in ot_vendors_list_item. It registers itself as the row's
     * click listener, and its handler is empty, so a tap outside the row's controls has no effect.
     */
    public class VendorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView vendorName;
        public SwitchCompat consentSwitch;
        public ImageView showMore;
        public SwitchCompat legIntSwitch;

        public VendorViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            this.vendorName = view.findViewById(R.id.vendor_name);
            this.consentSwitch = view.findViewById(R.id.switchButton);
            this.showMore = view.findViewById(R.id.show_more);
            this.legIntSwitch = view.findViewById(R.id.legit_int_switchButton);
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Declares no methods. Callers cast the instance to VendorListFragment to reach
     * setToggleChecked.
     */
    public interface ConsentCallback {
    }
}
