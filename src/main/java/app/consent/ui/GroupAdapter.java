/*
 * Binds each element of the groups JSON array to a row that shows the group's name in the given
 * text colour. Each row gets a GroupClickListener that carries the adapter, the holder, whether
 * the consent switch is to be shown and whether the group has sub-groups. A single
 * GroupDetailsFragment is built in the constructor from the same SDK and dispatcher and is kept in
 * dialog for the adapter's lifetime. The IAB type is read once from the SDK's domain group data.
 */
package app.consent.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.consent.listener.EventDispatcher;
import app.consent.ui2.GroupDetailsFragment;

/**
 * The preference center's group list: one row per group, and a tap opens the group's details in
 * the shared dialog.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
    public final JSONArray groups;
    public final Callback callback;
    public final Context context;
    public final String backgroundColor;
    public final String textColor;
    public final boolean hasLegitIntToggle;
    public final boolean hasLegitIntOptOut;
    public final String type;
    public final GroupDetailsFragment dialog;

    public GroupAdapter(JSONArray groups, Callback callback, Context context, String backgroundColor, String textColor,
                        boolean hasLegitIntToggle, OTPublishersHeadlessSDK sdk, EventDispatcher eventDispatcher) {
        this.groups = groups;
        this.callback = callback;
        this.context = context;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.hasLegitIntToggle = hasLegitIntToggle;
        this.hasLegitIntOptOut = hasLegitIntToggle;
        // optString yields an empty string when the domain data has no IabType.
        this.type = sdk.getDomainGroupData().optString("IabType");
        this.dialog = GroupDetailsFragment.newInstance(sdk, eventDispatcher);
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ot_pc_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        JSONObject group = groups.optJSONObject(position);
        holder.groupName.setText(group.optString("GroupName"));
        // Color.parseColor throws IllegalArgumentException on a malformed colour string, so
        // textColor must be a valid colour such as #RRGGBB.
        holder.groupName.setTextColor(Color.parseColor(textColor));
        // Always active groups cannot be switched off, so their details show no consent switch.
        boolean showToggle = !group.optString("Status").equals("always active");
        // A new listener is set on every bind, so a recycled row drops the listener of the
        // position it showed before.
        holder.itemView.setOnClickListener(new GroupClickListener(this, holder, showToggle, group.has("SubGroups")));
    }

    @Override
    public int getItemCount() {
        // The count follows the array's length at call time, so RecyclerView must be notified
        // whenever the array changes.
        return groups.length();
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public final TextView groupName;

        public GroupViewHolder(View view) {
            super(view);
            groupName = view.findViewById(R.id.group_name);
        }
    }

    /** Implemented by the screen that hosts the group list. */
    public interface Callback {
    }
}
