/*
 * Builds the details dialog from its arguments: the group JSON under SUBGROUP_ARRAY, the colours,
 * the name and the toggle flags. A PCDetailsAdapter is built for the group's sub-groups before the
 * ConsentGroupViewHolder, because the holder gives that adapter the parent's switches. The legal
 * text and vendor links appear only when the SDK's domain group data is IAB-enabled and has an
 * IabType. Any failure while reading the arguments or building the views is logged, and the partly
 * filled view is still returned.
 */
package app.consent.ui2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.consent.listener.EventDispatcher;
import app.consent.ui.FilterDialogClickListener;
import app.consent.ui.LegalTextClickListener;
import app.consent.ui.PCDetailsAdapter;
import app.util.ConsentUtils;

/**
 * One group's details, opened from the preference center with the arguments GroupClickListener
 * passes: its name and description, its switches and its sub-groups; IAB templates add the legal
 * text and vendor list links.
 */
public class GroupDetailsFragment extends BottomSheetDialogFragment {
    public OTPublishersHeadlessSDK sdk;
    /**
     * newInstance replaces this default with the dispatcher the caller passes.
     */
    public EventDispatcher eventDispatcher = new EventDispatcher();
    public ConsentGroupViewHolder groupHolder;
    public PCDetailsAdapter subGroupsAdapter;

    public static GroupDetailsFragment newInstance(OTPublishersHeadlessSDK sdk, EventDispatcher eventDispatcher) {
        GroupDetailsFragment fragment = new GroupDetailsFragment();
        fragment.sdk = sdk;
        fragment.eventDispatcher = eventDispatcher;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ot_group_details, container, false);
        // Arguments must be set before the view is created; otherwise requireArguments throws
        // IllegalStateException, outside the try below.
        Bundle args = requireArguments();
        TextView name = view.findViewById(R.id.group_name);
        TextView description = view.findViewById(R.id.group_desc);
        View legalTextLink = view.findViewById(R.id.group_legal_text_link);
        View vendorsLink = view.findViewById(R.id.group_vendors_link);
        RecyclerView subGroupsList = view.findViewById(R.id.subgroup_list);
        // Set before the try, so the back control dismisses the dialog even when the rest of the
        // setup fails.
        view.findViewById(R.id.group_details_back).setOnClickListener(v -> dismiss());
        try {
            // A missing or malformed value throws here, and the catch below logs it.
            JSONObject group = new JSONObject(args.getString("SUBGROUP_ARRAY"));
            String textColor = args.getString("TEXT_COLOR");
            view.setBackgroundColor(Color.parseColor(args.getString("BACKGROUND_COLOR")));
            name.setText(args.getString("GROUP_NAME"));
            name.setTextColor(Color.parseColor(textColor));
            description.setText(group.optString("GroupDescription"));
            description.setTextColor(Color.parseColor(textColor));

            JSONArray subGroups = group.optJSONArray("SubGroups");
            boolean hasLegitIntToggle = args.getBoolean("HAS_LEGITINT_TOGGLE");
            // A group without SubGroups gets an empty list, so the adapter always has an array.
            subGroupsAdapter = new PCDetailsAdapter(subGroups != null ? subGroups : new JSONArray(), getContext(),
                    textColor, hasLegitIntToggle, sdk, eventDispatcher);
            subGroupsList.setLayoutManager(new LinearLayoutManager(getContext()));
            subGroupsList.setAdapter(subGroupsAdapter);

            // Must come after the adapter exists, because this constructor assigns the adapter's
            // parent switches.
            groupHolder = new ConsentGroupViewHolder(view, group, sdk, eventDispatcher, subGroupsAdapter);
            // A missing argument defaults to true, so the switch is hidden only when the argument
            // is explicitly false.
            groupHolder.consentSwitch.setVisibility(args.getBoolean("SHOULD_SHOW_TOGGLE", true) ? View.VISIBLE : View.GONE);
            groupHolder.legitSwitch.setVisibility(hasLegitIntToggle ? View.VISIBLE : View.GONE);

            JSONObject domainData = sdk.getDomainGroupData();
            // Example: IsIabEnabled true with an empty IabType gives false, which hides both
            // links.
            boolean isIab = domainData.optBoolean("IsIabEnabled") && !domainData.optString("IabType").equals("");
            legalTextLink.setVisibility(isIab ? View.VISIBLE : View.GONE);
            vendorsLink.setVisibility(isIab ? View.VISIBLE : View.GONE);
            // The listeners are set even when the links are hidden; GONE views cannot be tapped.
            legalTextLink.setOnClickListener(new LegalTextClickListener(subGroupsAdapter));
            vendorsLink.setOnClickListener(new FilterDialogClickListener(subGroupsAdapter));
        } catch (Exception e) {
            // Catches every exception, so the dialog still opens with whatever was set before the
            // failure, such as a list with no adapter.
            ConsentUtils.logException(e, ConsentUtils.newBuilder("error while showing group details "), "OTPCDetail");
        }
        return view;
    }
}
