/*
 * Opens a detail dialog for a tapped row of a consent-group list, using the group's JSON object at
 * that row's current adapter position. The one dialog instance held by the adapter is reused,
 * filled with a fresh argument bundle and then shown. Groups with a "SubGroups" key and groups
 * without one get different keys in that bundle. JSON errors are logged and the dialog stays
 * hidden.
 */
package app.consent.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;

import app.util.ConsentUtils;

public class GroupClickListener implements View.OnClickListener {
  public final GroupAdapter adapter;
  public final GroupAdapter.GroupViewHolder holder;
  /**
   * Both flags are fixed per listener and only copied into the dialog's arguments.
   */
  public final boolean showToggle;
  public final boolean showSubgroup;

  public GroupClickListener(GroupAdapter adapter, GroupAdapter.GroupViewHolder holder, boolean showToggle, boolean showSubgroup) {
    this.adapter = adapter;
    this.holder = holder;
    this.showToggle = showToggle;
    this.showSubgroup = showSubgroup;
  }

  @Override
  public void onClick(View v) { // check for subgroup
    // The dialog is shared by all rows, so clicks while it is shown are ignored.
    if (adapter.dialog.isAdded()) {
      return;
    }
    try {
      // The position is read again on each lookup instead of once, so every value comes from the
      // row's current index.
      if (adapter.groups.getJSONObject(holder.getAdapterPosition()).has("SubGroups")) {
        Bundle bundle = new Bundle();
        bundle.putString("GROUP_NAME", adapter.groups.getJSONObject(holder.getAdapterPosition()).getString("GroupName"));
        // Under this key the whole group object is passed, not just its "SubGroups" value.
        bundle.putString("SUBGROUP_ARRAY", adapter.groups.getJSONObject(holder.getAdapterPosition()).toString());
        bundle.putString("BACKGROUND_COLOR", adapter.backgroundColor);
        bundle.putString("TEXT_COLOR", adapter.textColor);
        bundle.putString("PARENT_ID", adapter.groups.getJSONObject(holder.getAdapterPosition()).getString("CustomGroupId"));
        bundle.putBoolean("SHOULD_SHOW_TOGGLE", showToggle);
        bundle.putBoolean("SHOULD_SHOW_SUBGROUP", showSubgroup);
        bundle.putInt("PARENT_POSITION", holder.getAdapterPosition());
        bundle.putBoolean("HAS_LEGITINT_TOGGLE", adapter.hasLegitIntToggle);
        // Arguments must be set before show, since the dialog reads them when it is created.
        adapter.dialog.setArguments(bundle);
        // adapter.context must be an AppCompatActivity, or the cast throws ClassCastException,
        // which the JSONException handler does not catch.
        adapter.dialog.show(((AppCompatActivity) adapter.context).getSupportFragmentManager(), adapter.dialog.getTag());
      } else {
        Bundle bundle = new Bundle();
        bundle.putString("GROUP_NAME", adapter.groups.getJSONObject(holder.getAdapterPosition()).getString("GroupName"));
        // optString tolerates a missing description, whereas a missing GroupName or CustomGroupId
        // throws.
        bundle.putString("GROUP_DESC", adapter.groups.getJSONObject(holder.getAdapterPosition()).optString("GroupDescription"));
        bundle.putString("BACKGROUND_COLOR", adapter.backgroundColor);
        bundle.putString("TEXT_COLOR", adapter.textColor);
        bundle.putString("PARENT_ID", adapter.groups.getJSONObject(holder.getAdapterPosition()).getString("CustomGroupId"));
        bundle.putBoolean("HAS_LEGIT_INT_OPTOUT", adapter.hasLegitIntOptOut);
        bundle.putString("TYPE", adapter.type);
        bundle.putBoolean("SHOULD_SHOW_TOGGLE", showToggle);
        bundle.putBoolean("HAS_LEGITINT_TOGGLE", adapter.hasLegitIntToggle);
        bundle.putString("SUBGROUP_ARRAY", adapter.groups.getJSONObject(holder.getAdapterPosition()).toString());
        adapter.dialog.setArguments(bundle);
        adapter.dialog.show(((AppCompatActivity) adapter.context).getSupportFragmentManager(), adapter.dialog.getTag());
      }
    } catch (JSONException e) {
      // On failure nothing is shown and the click is dropped after logging.
      ConsentUtils.logException(e, ConsentUtils.newBuilder("JSON exception, e = "), "OTPC");
    }
  }
}
