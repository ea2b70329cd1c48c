/*
 * Shows the vendor list as a full-height bottom sheet styled from the SDK's preference-center
 * JSON, which cannot be cancelled by tapping outside. onCreate gets the context and SDK,
 * onCreateView inflates the views, wires the listeners and builds the adapter, and the dialog's
 * show listener sizes the sheet and routes Back key and hide events. Closing through the back
 * button, the Back key or hiding reports 3 through dismissWithResult, and confirming saves consent
 * and reports 1. The all-consent switch, ConsentToggleListener and onClick share allConsentEnabled
 * to push one consent value to every row.
 */
package app.consent.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.R;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.consent.ActionListener;
import app.consent.ui.VendorListAdapter;
import app.consent.listener.ConsentEvent;
import app.consent.listener.EventDispatcher;
import app.util.ConsentUtils;

public class VendorListFragment extends BottomSheetDialogFragment implements View.OnClickListener, VendorListAdapter.ConsentCallback{
    public TextView pageTitle, allowAllTitle;
    public VendorListAdapter adapter;
    /**
     * Mirrors the all-consent switch: ConsentToggleListener writes it on each change and onClick
     * reads it for the bulk update.
     */
    public boolean allConsentEnabled;
    /**
     * Built in onCreate only if still null, so a caller may assign it before the fragment is
     * created.
     */
    public OTPublishersHeadlessSDK sdk;
    public FrameLayout bottomSheetLayout;
    public BottomSheetBehavior behavior;
    public Context context;
    public RecyclerView vendorsList;
    /**
     * Optional receiver of the code passed to dismissWithResult; while null, results are dropped.
     */
    public ActionListener callback;
    public BottomSheetDialog bottomSheetDialog;
    public ImageView backButton;
    public String textColor;
    public RelativeLayout parentLayout, footerLayout;
    public Button confirmButton;
    public SwitchCompat allConsentToggle;
    public SearchView searchView;
    /**
     * Default dispatcher, replaced by the one given to newInstance.
     */
    public EventDispatcher eventLogger = new EventDispatcher();

    @Override
    public  void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back button follows the same path as the Back key: log event 13, then close with result
        // 3.
        if (id == R.id.back_from_vendorlist) {
            eventLogger.dispatch(new ConsentEvent(13));
            dismissWithResult(3);
        } else if ( id == R.id.vendors_confirm_choices_btn) {
            sdk.saveConsentValueForCategory(); //flush the changes
            eventLogger.dispatch(new ConsentEvent(14));
            dismissWithResult(1);
        } else if (id == R.id.all_consent_toggle) {
            if (adapter != null) {
                // Clears the row selection count, puts the adapter in bulk mode with the switch's
                // value, then rebinds every row.
                adapter.selectedCount = 0;
                adapter.isBulkMode = true;
                adapter.bulkConsent = allConsentEnabled;
                adapter.notifyDataSetChanged();
                // Posted to this thread's queue so updateAllConsent runs after the click handler
                // and the rebind request have returned.
                new Handler().post(() -> adapter.updateAllConsent(allConsentEnabled));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Keeps an SDK supplied before creation; otherwise builds one from the stored context.
        if (sdk == null) {
            sdk = new OTPublishersHeadlessSDK(context);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sheet setup waits until the dialog is shown, when the bottom-sheet container exists and
        // has been measured.
        dialog.setOnShowListener(shownDialog -> {
            bottomSheetDialog = (BottomSheetDialog) shownDialog;
            // Forces window height and the expanded state before the peek height is read below.
            configureBottomSheet(bottomSheetDialog);

            bottomSheetLayout = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            behavior = BottomSheetBehavior.from(bottomSheetLayout);
            // Outside taps and cancel do nothing, so closing goes through the key and state
            // handlers below.
            bottomSheetDialog.setCancelable(false);
            bottomSheetDialog.setCanceledOnTouchOutside(false);

            // Peek height equals the full measured height, so collapsing still keeps the whole
            // sheet in view.
            behavior.setPeekHeight(bottomSheetLayout.getMeasuredHeight());
            bottomSheetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acts only on key release so one press closes once; returning true consumes
                    // it, while other keys fall through.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        eventLogger.dispatch(new ConsentEvent(13));
                        dismissWithResult(3);
                        return true;
                    }
                    return false;
                }
            });
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onStateChanged(View view, int newState) {
                            // Dragging the sheet away closes with result 3 like back, but logs no
                            // event.
                            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                dismissWithResult(3);
                            }
                        }

                        @Override
                        public void onSlide(View view, float v) {

                        }
                    }
            );
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ot_vendors_list, container, false);
        // Reset on every view build, before the switch and its listener are set up.
        allConsentEnabled = false;
        vendorsList = v.findViewById(R.id.rv_vendors_list);
        vendorsList.setHasFixedSize(true);
        vendorsList.setLayoutManager(new LinearLayoutManager(context));
        backButton = v.findViewById(R.id.back_from_vendorlist);
        pageTitle = v.findViewById(R.id.VL_page_title);
        allowAllTitle = v.findViewById(R.id.vendor_allow_all_title);
        parentLayout = v.findViewById(R.id.vendors_parent_layout);
        confirmButton = v.findViewById(R.id.vendors_confirm_choices_btn);
        footerLayout = v.findViewById(R.id.footer_layout);
        allConsentToggle = v.findViewById(R.id.all_consent_toggle);
        searchView = v.findViewById(R.id.search_vendor);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        allConsentToggle.setOnClickListener(this);
        // Checked before ConsentToggleListener is attached, so this initial state does not call
        // it.
        allConsentToggle.setChecked(true);
        allConsentToggle.setOnCheckedChangeListener(new ConsentToggleListener(this));
        searchView.setQueryHint("Search..");
        searchView.setIconifiedByDefault(false);
        // Expands the field, then drops focus so it shows open without taking input on start.
        searchView.onActionViewExpanded();
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new VendorSearchListener(this));
        searchView.setOnCloseListener(new VendorSearchCloseListener(this));

        // Any failure here (a missing key, null data, a colour Color.parseColor rejects, no
        // attached activity) skips the remaining steps and is only logged, possibly leaving
        // adapter null; the click and search handlers check for that.
        try {
            JSONObject vendorsListUI = sdk.getVendorListUI();
            JSONObject pcDataJsonObject = sdk.getCommonData();
            JSONObject vendorsListData = sdk.getPreferenceCenterData();
            JSONObject vendorsListHeaders = sdk.getDomainGroupData();
            JSONArray vendorList = new JSONArray();
            if (vendorsListUI != null) {
                Iterator<String> vendors = vendorsListUI.keys();
                while (vendors.hasNext()) {
                    vendorList.put(vendorsListUI.getJSONObject(vendors.next()));
                }
            }


            // PcBackgroundColor fills the page, both titles and the footer; PcTextColor colours
            // the titles and goes to the adapter.
            textColor = pcDataJsonObject.getString("PcTextColor");
            parentLayout.setBackgroundColor(Color.parseColor(pcDataJsonObject.getString("PcBackgroundColor")));

            pageTitle.setBackgroundColor(Color.parseColor(pcDataJsonObject.getString("PcBackgroundColor")));
            allowAllTitle.setBackgroundColor(Color.parseColor(pcDataJsonObject.getString("PcBackgroundColor")));
            pageTitle.setTextColor(Color.parseColor(pcDataJsonObject.getString("PcTextColor")));
            allowAllTitle.setTextColor(Color.parseColor(pcDataJsonObject.getString("PcTextColor")));

            confirmButton.setBackgroundColor(Color.parseColor(pcDataJsonObject.getString("PcButtonColor")));
            confirmButton.setTextColor(Color.parseColor(pcDataJsonObject.getString("PcButtonTextColor")));
            footerLayout.setBackgroundColor(Color.parseColor(pcDataJsonObject.getString("PcBackgroundColor")));

            // With no preference-center data the allow-all label keeps its layout text.
            if (vendorsListData != null) {
                allowAllTitle.setText(vendorsListData.getString("PCenterAllowAllConsentText"));
            }

            // Same tint rules as ConsentToggleListener, applied once for the state set above.
            if (allConsentToggle.isChecked()) {
                allConsentToggle.getThumbDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
                allConsentToggle.getTrackDrawable().setColorFilter(ContextCompat.getColor(context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            } else {
                allConsentToggle.getThumbDrawable().setColorFilter(ContextCompat.getColor(context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
                allConsentToggle.getTrackDrawable().setColorFilter(ContextCompat.getColor(context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
            }
            if (vendorsListHeaders.has("PCenterVendorsListText")) {
                pageTitle.setText(vendorsListHeaders.getString("PCenterVendorsListText"));
            }
            // The adapter gets this fragment as its ConsentCallback, the shared dispatcher and the
            // activity's fragment manager.
            adapter = new VendorListAdapter(this, context, textColor, sdk, eventLogger, Objects.requireNonNull(getActivity()).getSupportFragmentManager());
            vendorsList.setAdapter(adapter);
        } catch (Exception e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("error while populating  PC fields"), "VendorsList");
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stretches the sheet container to the display height in pixels and expands it; the fragment's
     * context must be an Activity or the cast throws.
     */
    public final void configureBottomSheet(BottomSheetDialog dialog) {
        bottomSheetLayout = dialog.findViewById(R.id.design_bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheetLayout);

        ViewGroup.LayoutParams layoutParams = bottomSheetLayout.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int windowHeight = displayMetrics.heightPixels;
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheetLayout.setLayoutParams(layoutParams);
        //Make bottomSheetDialog fullscreen
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Closes the dialog first, then reports the code to callback if one is set.
     */
    public final void dismissWithResult(int resultCode) {
        dismiss();
        if (callback != null) {
            callback.onAction(resultCode);
        }
    }

    /**
     * Puts the tag in the arguments and swaps in the caller's dispatcher, which onCreateView later
     * hands to the adapter.
     */
    public static VendorListFragment newInstance(String fragmentTag, EventDispatcher eventLogger) {
        final VendorListFragment fragment = new VendorListFragment();

        Bundle args = new Bundle();
        args.putString("FRAGMENT_TAG", fragmentTag);
        fragment.setArguments(args);
        fragment.eventLogger = eventLogger;
        return fragment;
    }

    /**
     * Triggers ConsentToggleListener only if the state changes, updating the flag and tint; unlike
     * a tap it skips onClick, so rows are not bulk updated. The switch exists only after
     * onCreateView.
     */
    public void setToggleChecked(boolean isChecked) {
        allConsentToggle.setChecked(isChecked);
    }
}
