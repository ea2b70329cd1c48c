/*
 * Parses the vendorId argument, asks VendorListManager for that vendor's details, and shows the
 * vendor's name and one purpose name per line. It then colours the view from the SDK's common
 * data. A null vendor leaves the texts empty, but the colours are still applied. Any exception,
 * from parsing the id to a missing JSON key or colour, is logged, and the view is returned as far
 * as it was filled.
 */
package app.consent.ui2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.consent.VendorListManager;
import app.util.ConsentUtils;

/**
 * One vendor's details: its name and the names of its purposes, resolved from the stored global
 * vendor list for the "vendorId" argument.
 */
public class VendorDetailFragment extends BottomSheetDialogFragment {
    /**
     * Not set in this class; it must be set before the view is created, because getCommonData is
     * called on it below.
     */
    public OTPublishersHeadlessSDK sdk;
    public DetailListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ot_vendor_detail, container, false);
        TextView name = view.findViewById(R.id.vendor_detail_name);
        TextView purposes = view.findViewById(R.id.vendor_detail_purposes);
        view.findViewById(R.id.vendor_detail_back).setOnClickListener(v -> dismiss());
        try {
            // The id arrives as a string; a missing or non-numeric value makes parseInt throw
            // NumberFormatException, and the catch below logs it.
            int vendorId = Integer.parseInt(requireArguments().getString("vendorId"));
            JSONObject vendor = new VendorListManager(getContext()).getVendorDetails(getContext(), vendorId);
            if (vendor != null) {
                name.setText(vendor.getString("name"));
                StringBuilder purposeNames = new StringBuilder();
                JSONArray vendorPurposes = vendor.getJSONArray("purposes");
                for (int i = 0; i < vendorPurposes.length(); i++) {
                    // The separator goes before every name except the first, so the purposes A and
                    // B give "A\nB" with no trailing line break.
                    purposeNames.append(i > 0 ? "\n" : "").append(vendorPurposes.getJSONObject(i).getString("name"));
                }
                purposes.setText(purposeNames);
            }
            JSONObject commonData = sdk.getCommonData();
            // The colours are read after the texts, so a missing colour key leaves the texts set
            // but uncoloured.
            view.setBackgroundColor(Color.parseColor(commonData.getString("PcBackgroundColor")));
            name.setTextColor(Color.parseColor(commonData.getString("PcTextColor")));
            purposes.setTextColor(Color.parseColor(commonData.getString("PcTextColor")));
        } catch (Exception e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("error while showing vendor details "), "VendorDetail");
        }
        return view;
    }

    /** Implemented by the list the details are opened from. */
    public interface DetailListener {
    }
}
