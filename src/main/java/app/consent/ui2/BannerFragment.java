/*
 * Shows a consent banner as a full-screen bottom sheet whose text, colours, logo and button
 * visibility come from a JSON object returned by the headless SDK. onCreate builds the SDK and two
 * child fragments, a preference center and a vendor list, which share this fragment's event
 * dispatcher and SDK instance. onCreateDialog sizes and expands the sheet once it is shown, and
 * onCreateView inflates the layout and fills it from the banner data. Clicks either record a
 * choice through the SDK, dispatch a numbered ConsentEvent and dismiss, or open a child fragment
 * that reports back through onAction. onCreate must run before onCreateView, because the SDK it
 * creates is read there.
 */
package app.consent.ui2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.R;

import app.consent.BrowserLauncher;
import app.util.ConsentUtils;
import app.consent.listener.ConsentEvent;
import app.consent.listener.EventDispatcher;
import app.consent.logging.Logger;
import app.consent.ActionListener;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and as the ActionListener for both child fragments,
 * so button clicks and child results both land back in this class.
 */
public class BannerFragment extends BottomSheetDialogFragment implements View.OnClickListener, ActionListener {

    @Nullable
    public TextView cookiesSettingText, alertNoticeText, bannerTitle;
    public TextView iabDesc,iabTitle ;
    public TextView vendorsListLink;
    @Nullable
    public Button acceptButton,rejectButton, cookieSettingsButton;
    @Nullable
    public ImageView logoImage;
    public RelativeLayout bannerLayout;
    public ImageView closeButton;
    /**
     * Created with the fragment and handed to both child fragments, so every ConsentEvent from the
     * banner and its children goes through this one dispatcher.
     */
    public EventDispatcher eventTracker = new EventDispatcher();
    /**
     * Replaced by a fresh instance in onAction, so code holding the old reference no longer points
     * at the fragment the banner will show.
     */
    public PreferenceCenterFragment prefCenterFragment;
    public VendorListFragment vendorsListFragment;
    /**
     * Assigned only in onCreate, and only when a Context is available there.
     */
    public OTPublishersHeadlessSDK headlessSdk;
    /**
     * Filled in onCreateView; it stays null when getBannerData throws, and onCreateView then
     * returns the bare layout.
     */
    public JSONObject bannerData;

    /**
     * This and the next two fields are assigned only in the dialog's show listener, so they are
     * null until the dialog has first been shown.
     */
    @Nullable
    public FrameLayout bottomSheetLayout;

    @Nullable
    public BottomSheetBehavior bottomSheetBehavior;

    @Nullable
    public BottomSheetDialog bottomSheetDialog;

    /**
     * Starts empty, takes BannerDPDDescription when that key exists, and may have the additional
     * description appended before it is shown in iabDesc.
     */
    public String dpdDescription = "";

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    // click listeners for accept button, close banner  and cookie settings buttons
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a click from a view with any other id does nothing.
        int id = v.getId();

        if (id == R.id.btn_accept_cookies) {
            // Consent is saved through the SDK before event 3 is dispatched, so listeners reacting
            // to the event see the stored choice.
            headlessSdk.acceptAll();
            eventTracker.dispatch(new ConsentEvent(3));
            this.dismiss();

        }  else if(id == R.id.cookies_setting_button) {

            // The listener is set before the fragment is shown, so its result reaches onAction in
            // this banner.
            prefCenterFragment.resultListener = this;
            // Forces the banner sheet back to fully expanded while the preference center opens on
            // top of it.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Showing a fragment instance that is already added would fail, so a repeat click
            // while it is open is ignored, and event 5 is dispatched only when it actually opens.
            if(!prefCenterFragment.isAdded()) {
                prefCenterFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(),
                        prefCenterFragment.getTag());
                eventTracker.dispatch(new ConsentEvent(5));
            }
        } else if (id == R.id.show_vendors_list) {  // View IAB vendor list event

            vendorsListFragment.callback = this;
            // As with the preference center, repeat clicks while the list is shown are ignored.
            if(!vendorsListFragment.isAdded()) {
                vendorsListFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(),
                        vendorsListFragment.getTag());
                eventTracker.dispatch(new ConsentEvent(12));
            }

        } else if (id == R.id.close_banner) {

            headlessSdk.saveDefaultConsentValues(); // if user closes the banner, save default consent
            eventTracker.dispatch(new ConsentEvent(2)); // banner close event
            this.dismiss();

        } else if(id == R.id.btn_reject_cookies) {

            // Mirrors the accept path: the SDK records the rejection first, then event 4 is
            // dispatched, then the banner closes.
            headlessSdk.rejectAll();
            eventTracker.dispatch(new ConsentEvent(4));
            this.dismiss();

        }
    }

    /**
    Life cycle state method
    Initialization of SDK and other fragments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init the headless sdk
        Context context = getContext();
        if (context != null) {
            headlessSdk = new OTPublishersHeadlessSDK(context);
        }
        // init the other fragments
        prefCenterFragment = PreferenceCenterFragment.newInstance("PrefCenter", eventTracker);
        // Both children get the same SDK object as the banner, so consent they change is written
        // through one instance.
        prefCenterFragment.sdk = headlessSdk;
        vendorsListFragment = VendorListFragment.newInstance("VendorsListFragment", eventTracker);
        vendorsListFragment.sdk = headlessSdk;

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BottomSheetDialogFragment creates a BottomSheetDialog here, which the show listener
        // below depends on.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // expand the banner as it appears
        dialog.setOnShowListener(shownDialog -> {
            // Runs each time the dialog becomes visible, when the sheet container exists and can
            // be measured and resized.
            bottomSheetDialog = (BottomSheetDialog)shownDialog;
            bottomSheetLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

            // display the banner height as the height of the screen
            if(bottomSheetLayout!=null) {
                bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
                ViewGroup.LayoutParams layoutParams = bottomSheetLayout.getLayoutParams();
                // Uses the full display height in pixels, for example 2340 on a 1080 by 2340
                // screen, so the sheet covers the whole screen.
                int bottomSheetInitialHeight = getScreenHeight();
                if (layoutParams != null) {
                    layoutParams.height = bottomSheetInitialHeight;
                }
                // Reassigning the params is what makes the new height take effect on the
                // container.
                bottomSheetLayout.setLayoutParams(layoutParams);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            // Looks the container up again by the Material library's id, and the behavior below is
            // built from this result.
            bottomSheetLayout = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Back presses and touches outside the sheet no longer dismiss the banner, leaving the
            // buttons and the hidden state as the ways to close it.
            bottomSheetDialog.setCancelable(false);

            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
            // Peek height equal to the screen height means even the collapsed state shows the
            // banner at full height.
            bottomSheetBehavior.setPeekHeight(getScreenHeight());  //Banner expand to full height when activity opens
            bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // A hidden sheet would leave an invisible dialog in place, so reaching
                    // STATE_HIDDEN closes the whole fragment.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {  // To close bottom sheet dialog when hidden
                        BannerFragment.this.dismiss();
                    }
                }
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_ot_banner, container,
                false);

        acceptButton = rootView.findViewById(R.id.btn_accept_cookies);
        cookiesSettingText = rootView.findViewById(R.id.cookies_setting);
        alertNoticeText= rootView.findViewById(R.id.alert_notice_text);
        vendorsListLink = rootView.findViewById(R.id.show_vendors_list);
        bannerLayout = rootView.findViewById(R.id.banner_layout);
        closeButton = rootView.findViewById(R.id.close_banner);
        rejectButton = rootView.findViewById(R.id.btn_reject_cookies);
        bannerTitle = rootView.findViewById(R.id.banner_title);
        logoImage = rootView.findViewById(R.id.banner_logo);
        iabTitle = rootView.findViewById(R.id.banner_IAB_title);
        iabDesc = rootView.findViewById(R.id.banner_IAB_desc);
        cookieSettingsButton = rootView.findViewById(R.id.cookies_setting_button);

        // All five clickable views share the one onClick handler above, which tells them apart by
        // id.
        acceptButton.setOnClickListener(this);
        vendorsListLink.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        cookieSettingsButton.setOnClickListener(this);

        //Json exception occurred while reading the banner data
        try {
            // Needs headlessSdk from onCreate; a JSONException here is logged and leaves
            // bannerData as it was.
            bannerData = headlessSdk.getBannerData();
        } catch (JSONException e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("Error in banner data initialization. Error msg = "), "OTSDKBanner");
        }


        //Error in getting sdk data
        if (bannerData == null) {
            Logger.error("OTSDKBanner", "Unable to access SDK Data!!");
            // Without data the views keep their layout defaults.
            return rootView;
        } else {
            try {
                // AlertNoticeText is read with getString, so a missing key throws and skips every
                // styling and text step in this block.
                String description = bannerData.getString("AlertNoticeText");

                if (bannerData.has("BannerDPDDescription")) {
                    dpdDescription = bannerData.getString("BannerDPDDescription");
                }

                String additionalDesc = "";
                if(bannerData.has("BannerAdditionalDescription")){
                    additionalDesc = bannerData.getString("BannerAdditionalDescription");
                }

                // The additional text joins one of two strings on its own line; for description A
                // and additional B, AfterTitle gives B, newline, A. An empty additional text or an
                // unknown placement leaves both strings unchanged.
                if(bannerData.has("BannerAdditionalDescPlacement")){
                    String additionalDescPlacement = bannerData.getString("BannerAdditionalDescPlacement");
                    if (!BrowserLauncher.isEmpty(additionalDesc)) {
                        switch (additionalDescPlacement) {
                            case "AfterDescription":
                                description = description + "\n" + additionalDesc;
                                break;
                            case "AfterDPD":
                                dpdDescription = dpdDescription + "\n" + additionalDesc;
                                break;
                            case "AfterTitle":
                                description = additionalDesc + "\n" + description;
                                break;
                        }
                    }
                }

                //Setting banner text features
                bannerTitle.setTextColor(Color.parseColor(bannerData.getString("TextColor")));

                // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and a set of colour
                // names.
                vendorsListLink.setTextColor(Color.parseColor(bannerData.getString("BannerLinksTextColor")));

                acceptButton.setBackgroundColor(Color.parseColor(bannerData.getString("ButtonColor")));
                acceptButton.setTextColor(Color.parseColor(bannerData.getString("ButtonTextColor")));
                bannerLayout.setBackgroundColor(Color.parseColor(bannerData.getString("BackgroundColor")));
                alertNoticeText.setTextColor(Color.parseColor(bannerData.getString("TextColor")));
                iabTitle.setTextColor(Color.parseColor(bannerData.getString("TextColor")));
                iabDesc.setTextColor(Color.parseColor(bannerData.getString("TextColor")));

                cookieSettingsButton.setBackgroundColor(Color.parseColor(bannerData.getString("ButtonColor")));
                cookieSettingsButton.setTextColor(Color.parseColor(bannerData.getString("ButtonTextColor")));

                //Setting variable text
                vendorsListLink.setText(bannerData.getString("BannerIABPartnersLink"));

                cookieSettingsButton.setText(bannerData.getString("CookieSettingButtonText"));
                acceptButton.setText(bannerData.getString("AlertAllowCookiesText"));

                //Removing the first hyperlink if present
                Pattern patternHypertext = Pattern.compile(
                        "<a[^>]*>(.*?)</a>",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                // Only the first anchor element is matched, tags and link text together; for
                // example "Read <a href=x>policy</a> now" becomes "Read  now". String.replace then
                // removes every copy of that exact matched text.
                Matcher matcher = patternHypertext.matcher(description);
                if (matcher.find()) {
                    description = description.replace(matcher.group(), "");
                }

                // The cleaned text is parsed as HTML, so any remaining tags become formatting
                // rather than literal text.
                alertNoticeText.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));

                // Glide.with(this) ties the load to this fragment's lifecycle; the bundled icon is
                // shown while loading and whenever the logo URL is null.
                RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(bannerData.getString("OptanonLogo")).fitCenter();
                requestBuilder = requestBuilder.placeholder(R.drawable.ic_ot).fallback(R.drawable.ic_ot);

                requestBuilder.into(logoImage);

            } catch (JSONException e) {
                // handling dynamic UI data failure exceptions
                ConsentUtils.logException(e, ConsentUtils.newBuilder("error while rendering banner. error = "), "OTSDKBanner");
            }

        }

        //Banner buttons visibility configurations
        try {

            //default cookieSettingsText Hidden
            cookiesSettingText.setVisibility(View.GONE);
            // Reached only with non-null bannerData, since a null value returned earlier; the
            // settings button defaults to visible until ShowBannerCookieSettings is read below.
            cookieSettingsButton.setVisibility(View.VISIBLE);

            // An empty title hides the view entirely instead of leaving a blank line.
            if (!bannerData.getString("BannerTitle").equals("")){
                bannerTitle.setVisibility(View.VISIBLE);
                bannerTitle.setText(bannerData.getString("BannerTitle"));
            } else {
                bannerTitle.setVisibility(View.GONE);
            }

            // getBoolean throws when the key is missing or not a boolean, which skips every
            // visibility step after it in this block.
            if (bannerData.getBoolean("showBannerCloseButton")) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
            // With no else branch, the reject button keeps its layout's visibility when this flag
            // is false.
            if (bannerData.getBoolean("BannerShowRejectAllButton")) {
                rejectButton.setVisibility(View.VISIBLE);
                //Setting color for reject button
                rejectButton.setBackgroundColor(Color.parseColor(bannerData.getString("ButtonColor")));
                rejectButton.setTextColor(Color.parseColor(bannerData.getString("ButtonTextColor")));

                rejectButton.setText(bannerData.getString("BannerRejectAllButtonText"));

            }
            if (bannerData.getBoolean("ShowBannerAcceptButton")) {
                acceptButton.setVisibility(View.VISIBLE);
            } else {
                acceptButton.setVisibility(View.GONE);
            }
            if (bannerData.getBoolean("ShowBannerCookieSettings")) {
                cookieSettingsButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE, keeps the button's space in the layout, so neighbouring
                // views do not shift.
                cookieSettingsButton.setVisibility(View.INVISIBLE);
            }
            // The vendor link and IAB texts appear only when IAB is enabled and IabType is
            // non-empty.
            if (bannerData.getBoolean("IsIabEnabled") && !bannerData.getString("IabType").equals("")) {
                vendorsListLink.setVisibility(View.VISIBLE);  // show the view vendors list on banner
                iabTitle.setVisibility(View.VISIBLE);
                iabDesc.setVisibility(View.VISIBLE);


                iabTitle.setText(bannerData.getString("BannerDPDTitle"));

                // Strips square brackets and double quotes, so a value such as ["a","b"] is shown
                // as a,b.
                iabDesc.setText(dpdDescription.replace("[","").replace("]","").replace("\"",""));
            } else {
                vendorsListLink.setVisibility(View.GONE);
                iabTitle.setVisibility(View.GONE);
                iabDesc.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            ConsentUtils.logException(e, ConsentUtils.newBuilder("Error in Configuring Banner. Error msg = "), "OTSDKBanner");
        }

        return rootView;
    }

    // support method to get screen height
    public final int getScreenHeight() {
        // Reads heightPixels of the default display; it needs the fragment attached to an Activity
        // context, and requireNonNull throws when there is none.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)Objects.requireNonNull(getContext())).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }
     /**
      * Each result code is checked separately: 1 closes the banner, 2 and 3 replace the matching
      * child fragment, and any other code is ignored.
      */
     @Override
     public void onAction(int resultCode) {
         if (resultCode == 1) {
             this.dismiss();
         }

         if (resultCode == 2) {
             //Recreating the preference center fragment
             prefCenterFragment = PreferenceCenterFragment
                     .newInstance("PrefCenter", eventTracker);
             // The new instance gets the same dispatcher and SDK; its resultListener is set only
             // when the settings button is next clicked.
             prefCenterFragment.sdk = headlessSdk;
         }

         if (resultCode == 3) {
             //Recreating the vendors list fragment
             vendorsListFragment = VendorListFragment
                     .newInstance("VendorsListFragment", eventTracker);
             // As with the preference center, the callback is attached on the next vendor-list
             // click, not here.
             vendorsListFragment.sdk = headlessSdk;
         }

     }
}
