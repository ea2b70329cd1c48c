/*
 * Shows the consent groups as a full-height bottom sheet and turns its buttons into consent calls
 * on the headless SDK. onCreate creates the SDK when none was injected, plus a vendor list
 * fragment that shares it. onCreateDialog waits until the dialog is shown, then expands the sheet
 * and wires back-key and hide handling. onCreateView binds the views and styles them from the
 * SDK's preference-center and common JSON. It fills the group list through a GroupAdapter, then
 * reads domain data from the raw SDK string. Closing paths go through dismissWithResult, which
 * reports 1 after a consent action and 2 otherwise to resultListener.
 */
package app.consent.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.consent.ActionListener;
import app.consent.BrowserLauncher;
import app.consent.listener.ConsentEvent;
import app.consent.listener.EventDispatcher;
import app.consent.logging.Logger;
import app.consent.ui.GroupAdapter;
import app.util.ConsentUtils;

/**
 * Fragment class for PC
 *
 * Displays the list of preference groups.
 */

public class PreferenceCenterFragment extends BottomSheetDialogFragment
                                      implements GroupAdapter.Callback, View.OnClickListener, ActionListener {

    /**
     * View fields are assigned in onCreateView and stay null before it, so onClick and the styling
     * code depend on the view having been created.
     */
    public TextView titleText, preferencesHeader, mainText, cookiePolicyLink;
    public TextView mainInfoText, consentText;
    public TextView viewAllVendorsLink, legIntText;
    public RecyclerView preferencesList;
    /**
     * backgroundColor and textColor first come from the preference-center JSON, and textColor is
     * later replaced by the common JSON's PcTextColor. aboutLink is set only once domain data
     * parses.
     */
    public String backgroundColor, textColor, aboutLink;
    /**
     * Built once; the null check in onCreateView stops a recreated view from building a second
     * adapter.
     */
    public GroupAdapter preferencesAdapter;
    public RelativeLayout pcLayout, footerLayout;
    public Context context;
    /**
     * Either injected before onCreate or created there from the context; the same instance is
     * handed to the vendor list and the adapter.
     */
    public OTPublishersHeadlessSDK sdk;
    public VendorListFragment vendorsListFragment;
    public BottomSheetDialog bottomSheetDialog;
    public Button allowAllButton, rejectButton, confirmButton;
    public ImageView closeButton, backButton;

    public BottomSheetBehavior bottomSheetBehavior;
    public FrameLayout bottomSheet;
    /**
     * Receives the code passed to dismissWithResult; when null, dismissing reports nothing.
     */
    public ActionListener resultListener;

    /**
     * Default dispatcher that newInstance replaces. onCreate passes it on to the vendor list, so
     * any replacement must happen before onCreate.
     */
    public EventDispatcher eventTracker = new EventDispatcher();

    /**
     * constructor
     */
    public PreferenceCenterFragment() {
    }

    /**
     * The tag goes into the arguments under FRAGMENT_TAG, while the tracker is set straight on the
     * field.
     */
    public static PreferenceCenterFragment newInstance(String tag, EventDispatcher tracker) {
        PreferenceCenterFragment fragment = new PreferenceCenterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_TAG", tag);
        fragment.setArguments(bundle);
        fragment.eventTracker = tracker;
        return fragment;
    }

    /**
     * Dismisses first, then reports. Consent actions and onAction pass 1; close, back, back key
     * and hiding pass 2.
     */
    public void dismissWithResult(int result) {
        dismiss();
        if (resultListener != null) {
            resultListener.onAction(result);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override

    public void onClick(View view) {
 
        // Branches on the clicked view's id; an id not listed does nothing.
        int id = view.getId();
        if(id == R.id.btn_allow_all){
            // Each consent button calls the SDK first, then dispatches its event, then dismisses
            // with 1. Close and back dispatch one shared event and dismiss with 2 without touching
            // the SDK.
            sdk.acceptAll();
            eventTracker.dispatch(new ConsentEvent(8));
            dismissWithResult(1);
        } else if (id == R.id.btn_confirm_choices){
            sdk.saveConsentValueForCategory();
            eventTracker.dispatch(new ConsentEvent(10));
            dismissWithResult(1);
        } else if (id == R.id.close_pc){
            eventTracker.dispatch(new ConsentEvent(6));
            dismissWithResult(2);
        } else if (id == R.id.btn_reject_PC){
            sdk.rejectAll();
            eventTracker.dispatch(new ConsentEvent(9));
            dismissWithResult(1);
        } else if (id == R.id.view_all_vendors1){
            // The callback is set on every click, so the vendor list reports to this fragment's
            // onAction even after onAction(3) has swapped in a new instance.
            vendorsListFragment.callback = this;
            // Repeat clicks while the list is shown are ignored.
            if (!vendorsListFragment.isAdded()) {
                // The event is dispatched only when the list is actually shown, so ignored repeat
                // clicks produce no event.
                vendorsListFragment.show(getActivity().getSupportFragmentManager(), vendorsListFragment.getTag());
                eventTracker.dispatch(new ConsentEvent(12));
            }
        } else if (id == R.id.cookie_policy_link){
            // Opens aboutLink, which onCreateView fills only when the domain data parses.
            BrowserLauncher.openUrl(context, aboutLink);
        } else if (id == R.id.ot_back){
            eventTracker.dispatch(new ConsentEvent(6));
            dismissWithResult(2);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is null when the fragment is not attached; in that case no SDK is created here.
        this.context = getContext();

        if (context != null && sdk == null) {
            sdk = new OTPublishersHeadlessSDK(context);
        }
        // Created up front with the same tracker and SDK, so the vendors link can show it without
        // further setup.
        vendorsListFragment = VendorListFragment.newInstance("VendorsListFragment", eventTracker);
        vendorsListFragment.sdk = sdk;

    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sheet setup runs on show, so the bottom sheet view can be found in the shown dialog and
        // its measured height read.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                bottomSheetDialog = (BottomSheetDialog) dialog;
                setupBottomSheet(bottomSheetDialog);
                // setupBottomSheet has already set both fields; they are looked up again here
                // using the Material library's id.
                bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                // Cancelling and outside taps are turned off, so the sheet closes only through the
                // buttons, the back key, hiding or onAction(1).
                bottomSheetDialog.setCancelable(false);
                bottomSheetDialog.setCanceledOnTouchOutside(false);

                // Setting the peek height to the sheet's measured height makes the collapsed state
                // as tall as the sheet.
                bottomSheetBehavior.setPeekHeight(bottomSheet.getMeasuredHeight());

                // To intercept Back Button event, key listener to listen to Back Key Press.
                bottomSheetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Both branches return false, so the key event is left unconsumed; the
                        // back key still dispatches the close event and dismisses with 2.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            eventTracker.dispatch(new ConsentEvent(6));
                            dismissWithResult(2);
                            return false;
                        }
                        return false;
                    }
                });

                // Dismisses the fragment once the bottom sheet gets hidden.
                bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // Hiding dismisses with 2 but dispatches no event, unlike the close and
                        // back paths.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismissWithResult(2);
                        }
                    }
                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflated without attaching to container; the dialog fragment places the view itself.
        final View view = inflater.inflate(R.layout.fragment_ot_pc, container, false);
        preferencesList = view.findViewById(R.id.preferences_list);
        // Fixed size lets the list skip re-measuring itself when adapter items change.
        preferencesList.setHasFixedSize(true);
        preferencesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        pcLayout = view.findViewById(R.id.pc_layout);
        footerLayout = view.findViewById(R.id.footer_layout);
        titleText = view.findViewById(R.id.ot_pc_title);
        mainText = view.findViewById(R.id.main_text);
        preferencesHeader = view.findViewById(R.id.preferences_header);
        confirmButton = view.findViewById(R.id.btn_confirm_choices);
        mainInfoText = view.findViewById(R.id.main_info_text);
        closeButton = view.findViewById(R.id.close_pc);
        viewAllVendorsLink = view.findViewById(R.id.view_all_vendors1);

        rejectButton = view.findViewById(R.id.btn_reject_PC);
        allowAllButton = view.findViewById(R.id.btn_allow_all);

        legIntText = view.findViewById(R.id.pc_leg_int_text);
        consentText = view.findViewById(R.id.pc_consent_text);

        cookiePolicyLink = view.findViewById(R.id.cookie_policy_link);
        backButton = view.findViewById(R.id.ot_back);

        // Every clickable view routes to onClick, which tells them apart by id.
        allowAllButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        cookiePolicyLink.setOnClickListener(this);
        viewAllVendorsLink.setOnClickListener(this);
        backButton.setOnClickListener(this);

        String otData;
        // Any failure in this block, such as a missing key or a colour string that
        // Color.parseColor rejects, is logged. The view is then returned with only part of its
        // styling applied.
        try {
            // common JSON will contain common colors
            JSONObject commonData = sdk.getCommonData();
            // PC JSON will contain the preference center data
            JSONObject pcData = sdk.getPreferenceCenterData();

            // With no preference-center data, the view keeps its click listeners but gets no
            // adapter, texts or colours.
            if (pcData == null) {
                return view;
            }
            backgroundColor = pcData.getString("PcBackgroundColor");
            textColor = pcData.getString("PcTextColor");
            // The adapter shows the second switch only when LegIntSettings is present, is not
            // null, and has PAllowLI true; otherwise the value stays false.
            boolean showLegIntBtn = false;
            if (pcData.has("LegIntSettings") && !pcData.isNull("LegIntSettings")) {
                JSONObject legIntSettings = pcData.getJSONObject("LegIntSettings");
                showLegIntBtn = legIntSettings.getBoolean("PAllowLI");
            }
            // The adapter gets the preference-center text colour, because textColor is overwritten
            // from the common JSON only further down.
            if (preferencesAdapter == null) {
                JSONArray groupData = pcData.getJSONArray("Groups");
                preferencesAdapter = new GroupAdapter(groupData,
                        this, context, backgroundColor, textColor, showLegIntBtn, sdk, eventTracker);
                preferencesList.setAdapter(preferencesAdapter);
            }

            cookiePolicyLink.setText(pcData.getString("AboutText"));
            cookiePolicyLink.setTextColor(Color.parseColor(pcData.getString("PcLinksTextColor")));
            mainText.setText(pcData.getString("MainText"));
            mainInfoText.setText(pcData.getString("MainInfoText"));

            // Fixed label; only this link's colour comes from the JSON.
            viewAllVendorsLink.setText("View All Partners");
            viewAllVendorsLink.setTextColor(Color.parseColor(pcData.getString("PcLinksTextColor"))); 
            preferencesHeader.setText(pcData.getString("PreferenceCenterManagePreferencesText"));
            pcLayout.setBackgroundColor(Color.parseColor(pcData.getString("PcBackgroundColor")));
            footerLayout.setBackgroundColor(Color.parseColor(pcData.getString("PcBackgroundColor")));
            mainText.setTextColor(Color.parseColor(commonData.getString("PcTextColor")));
            mainInfoText.setTextColor(Color.parseColor(commonData.getString("PcTextColor")));
            legIntText.setTextColor(Color.parseColor(commonData.getString("PcTextColor")));
            consentText.setTextColor(Color.parseColor(commonData.getString("PcTextColor")));
            preferencesHeader.setTextColor(Color.parseColor(commonData.getString("PcTextColor")));
            preferencesList.setBackgroundColor(Color.parseColor(pcData.getString("PcBackgroundColor")));
            confirmButton.setBackgroundColor(Color.parseColor(commonData.getString("PcButtonColor")));
            confirmButton.setTextColor(Color.parseColor(commonData.getString("PcButtonTextColor")));
            allowAllButton.setBackgroundColor(Color.parseColor(commonData.getString("PcButtonColor")));
            allowAllButton.setTextColor(Color.parseColor(commonData.getString("PcButtonTextColor")));
            allowAllButton.setText(pcData.getString("ConfirmText"));
            confirmButton.setText(pcData.getString("PreferenceCenterConfirmText"));

            // From here on textColor holds the common JSON colour, which later colours the title.
            textColor = commonData.getString("PcTextColor");

            final String groupTextColor = commonData.getString("CookieListGroupNameColor");

            // optBoolean gives false for a missing key, so the reject button is left as laid out
            // unless the domain group data turns it on.
            if (sdk.getDomainGroupData().optBoolean("PCenterShowRejectAllButton")) {
                rejectButton.setVisibility(View.VISIBLE);
                rejectButton.setText(pcData.getString("PCenterRejectAllButtonText"));
                rejectButton.setBackgroundColor(Color.parseColor(commonData.getString("PcButtonColor")));
                rejectButton.setTextColor(Color.parseColor(commonData.getString("PcButtonTextColor")));
            }

            // Read inside the try, so an exception here also stops setup before the domain data is
            // parsed.
            otData = sdk.getOTSDKData();
        } catch (Exception e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("error while populating  PC fields"), "PreferenceCenter");
            return view;
        }

        JSONObject otDomainData = null;
        // An empty or null string skips parsing and leaves otDomainData null, which ends setup
        // early.
        if (!TextUtils.isEmpty(otData)) {
            try {
                JSONObject otJSON = new JSONObject(otData);
                // Domain data sits at culture.DomainData. A JSON error only logs a warning and
                // leads to the early return below, while any other exception logs and returns
                // here.
                otDomainData = otJSON.getJSONObject("culture").getJSONObject("DomainData");
            } catch (JSONException e) {
                Logger.warn("PreferenceCenter", "error while parsing the banner data : " + e.getMessage());
            } catch (Exception e) {
                ConsentUtils.logException(e, ConsentUtils.newBuilder("error while populating  PC fields"), "PreferenceCenter");
                return view;
            }
        }
        if (otDomainData == null)
            return view;

        try {
            titleText.setText("Cookie Settings");
            // Uses the common JSON text colour assigned earlier in this method.
            titleText.setTextColor(Color.parseColor(textColor));

            aboutLink = otDomainData.getString("AboutLink");
            // getBoolean throws if the key is absent, skipping the rest of this block, including
            // the vendors-link choice.
            if (otDomainData.getBoolean("ShowPreferenceCenterCloseButton")) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
            // The vendors link shows only when IsIabEnabled is true and IabType is non-empty. Both
            // text labels are hidden in either branch.
            if (otDomainData.getBoolean("IsIabEnabled") && !otDomainData.getString("IabType").equals("")) {
                viewAllVendorsLink.setVisibility(View.VISIBLE);
                legIntText.setVisibility(View.GONE);
                consentText.setVisibility(View.GONE);
            } else {
                viewAllVendorsLink.setVisibility(View.GONE);
                legIntText.setVisibility(View.GONE);
                consentText.setVisibility(View.GONE);
            }
            Logger.info("PreferenceCenter", "populatePCWithOTData: " + otDomainData.getJSONArray("Groups"));
        } catch (Exception e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("error while populating  PC fields"), "PreferenceCenter");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Stretches the sheet to the display height and expands it. getContext() must be an Activity,
     * or the cast throws ClassCastException.
     */
    public final void setupBottomSheet(final BottomSheetDialog bottomSheetDialog) {
        bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        final ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example, a display 2400 pixels tall gives the sheet a layout height of 2400 pixels.
        int height = displayMetrics.heightPixels;

        if (layoutParams != null) {
            layoutParams.height = height;
        }
        bottomSheet.setLayoutParams(layoutParams);

        // Set the dialog to expanded directly instead of letting it get stuck on
        // collapsed mode
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Called with results from the vendor list, whose callback onClick sets to this fragment. A 1
     * closes this sheet with the same result. A 3 replaces the vendor list with a fresh instance
     * sharing the tracker and SDK, which the next vendors click shows. Any other value is ignored.
     */
    @Override
    public void onAction(int value) {
        if (value == 1) {
            dismissWithResult(value);
        }
        if(value == 3){
            // recreate the vendor list fragment
            vendorsListFragment = VendorListFragment.newInstance("VendorsListFragment", eventTracker);
            vendorsListFragment.sdk = sdk;
        }
    }
}
