/*
 * Robolectric tests of the consent screens that OTConsent.loadConsentUI adds as fragments to an
 * AppCompatActivity: the banner, preference center, group details, vendor list and vendor details.
 * setUp resumes the fixture's React context with the activity so that the module has an activity
 * to show screens in. Helpers open screens by clicking through them, let the main looper settle,
 * and find fragments in the support fragment manager. banner() registers a recorder on the
 * banner's event tracker, so events holds the callbacks in the order they fire. Each test checks
 * both the views and the values the SDK stored.
 */
package app.consent.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivex.android.onetrust.OTConsent;
import com.onetrust.otpublishers.headless.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.consent.ConsentFixture;

@RunWith(RobolectricTestRunner.class)
public class ConsentScreensTest {
    private ConsentFixture fixture;
    private AppCompatActivity activity;
    private OTConsent consent;
    /**
     * Collects recorded callbacks for the whole test, across every screen opened.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fixture = new ConsentFixture();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Resuming the host with this activity makes it the React context's current activity,
        // which the module uses to show its screens.
        fixture.reactContext.onHostResume(activity);
        consent = fixture.consentModule();
    }

    @After
    public void tearDown() throws Exception {
        fixture.server.shutdown();
    }

    /**
     * idle() runs the tasks already due; idleFor then moves the paused main-looper clock ahead 100
     * ms, so that delayed posts such as fragment transitions also run.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns the last matching fragment in the manager's list, or null when none is shown.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        settle();
        T found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            found = type.isInstance(fragment) ? type.cast(fragment) : found;
        }
        return found;
    }

    /**
     * Used after a button has been clicked twice, to show that the second click added no second
     * fragment.
     */
    private long count(Class<? extends Fragment> type) {
        settle();
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).count();
    }

    private BannerFragment banner() {
        consent.loadConsentUI("banner");
        BannerFragment banner = shown(BannerFragment.class);
        banner.eventTracker.listeners.add(ConsentFixture.recorder(events));
        return banner;
    }

    /**
     * The preference center is opened from the banner, so the banner stays underneath it.
     */
    private PreferenceCenterFragment preferenceCenter() {
        BannerFragment banner = banner();
        banner.cookieSettingsButton.performClick();
        return shown(PreferenceCenterFragment.class);
    }

    /**
     * Only child views currently attached are collected, not every adapter item; rows scrolled out
     * of view are missing.
     */
    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getInt throws a JSONException when the group has no stored value.
     */
    private int stored(String groupId) throws Exception {
        return fixture.stored("OTT_CONSENT_STATUS").getInt(groupId);
    }

    @Test
    public void loadConsentUIShowsOnlyTheAskedScreen() {
        fixture.initializeConsent();
        // An unknown screen name shows nothing; "prefCenter" and "banner" each show their own
        // fragment.
        consent.loadConsentUI("other");
        assertNull(shown(BannerFragment.class));
        consent.loadConsentUI("prefCenter");
        assertNotNull(shown(PreferenceCenterFragment.class));
        consent.loadConsentUI("banner");
        assertNotNull(shown(BannerFragment.class));
    }

    @Test
    public void bannerShowsTheDownloadAndAcceptsAll() throws Exception {
        fixture.initializeConsent();
        BannerFragment banner = banner();
        assertEquals("We value your privacy", banner.bannerTitle.getText().toString());
        assertFalse(banner.alertNoticeText.getText().toString().contains("Cookie Policy"));
        assertEquals("We and our partners process data to:", banner.iabTitle.getText().toString());
        assertEquals("Reject All", banner.rejectButton.getText().toString());
        assertEquals(View.VISIBLE, banner.vendorsListLink.getVisibility());
        assertNotNull(banner.logoImage.getDrawable());

        banner.acceptButton.performClick();
        assertNull(shown(BannerFragment.class));
        // Accept all sets every group to 1, gives vendor 3 consent 1, closes the banner and fires
        // exactly one callback.
        assertEquals("{\"C0001\":1,\"C0002\":1,\"C0003\":1,\"C0005\":1,\"C0006\":1,\"C0004\":1}", fixture.prefs.getString("OTT_CONSENT_STATUS", ""));
        assertEquals(1, fixture.stored("OT_IAB_ACTIVE_VENDORLIST").getJSONObject("3").getInt("consent"));
        assertEquals(List.of("onBannerClickedAcceptAll"), events);
    }

    @Test
    public void bannerRejectsAllOrSavesTheDefaultsOnClose() throws Exception {
        fixture.initializeConsent();
        // Reject all leaves the always-active C0001 at 1, while C0004 and vendor 1's consent
        // become 0.
        banner().rejectButton.performClick();
        assertNull(shown(BannerFragment.class));
        assertEquals(1, stored("C0001"));
        assertEquals(0, stored("C0004"));
        assertEquals(0, fixture.stored("OT_IAB_ACTIVE_VENDORLIST").getJSONObject("1").getInt("consent"));

        // commit() clears the preferences synchronously, so the second download starts from
        // nothing and the banner is offered again.
        fixture.prefs.edit().clear().commit();
        fixture.initializeConsent();
        // Closing saves the defaults: OTT_USER_CONSENT_STATUS becomes 1 while C0002 keeps its
        // default 0, and the close fires onHideBanner.
        banner().closeButton.performClick();
        assertNull(shown(BannerFragment.class));
        assertEquals(1, fixture.prefs.getInt("OTT_USER_CONSENT_STATUS", -1));
        assertEquals(0, stored("C0002"));
        assertEquals(List.of("onBannerClickedRejectAll", "onHideBanner"), events);
    }

    @Test
    public void bannerOpensThePreferenceCenterOnceAndTheVendorList() {
        fixture.initializeConsent();
        BannerFragment banner = banner();
        // Each button is clicked twice with a settle in between; one fragment and one callback
        // each prove that a second click while the screen is open does nothing.
        banner.cookieSettingsButton.performClick();
        settle();
        banner.cookieSettingsButton.performClick();
        settle();
        assertEquals(1, count(PreferenceCenterFragment.class));
        banner.vendorsListLink.performClick();
        settle();
        banner.vendorsListLink.performClick();
        assertEquals(1, count(VendorListFragment.class));
        assertEquals(List.of("onShowPreferenceCenter", "onShowVendorList"), events);
    }

    @Test
    public void bannerWithoutConsentDataStillOpens() {
        // Without initializeConsent nothing is stored, yet the banner still opens with its accept
        // button visible.
        BannerFragment banner = banner();
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.acceptButton.getVisibility());
    }

    @Test
    public void bannerWithoutIabOrRejectButtonHidesThem() throws Exception {
        // The flags are changed in the served configuration before the download, so the banner
        // built from it hides the IAB texts, the vendor link and the reject button.
        fixture.domainData().put("IsIabEnabled", false).put("BannerShowRejectAllButton", false);
        fixture.initializeConsent();
        BannerFragment banner = banner();
        assertEquals(View.GONE, banner.vendorsListLink.getVisibility());
        assertEquals(View.GONE, banner.iabTitle.getVisibility());
        assertEquals(View.GONE, banner.iabDesc.getVisibility());
        assertEquals(View.GONE, banner.rejectButton.getVisibility());
    }

    @Test
    public void preferenceCenterListsTheGroupsAndSavesAllOrNothing() throws Exception {
        fixture.initializeConsent();
        PreferenceCenterFragment center = preferenceCenter();
        List<String> names = new ArrayList<>();
        // All four group rows are attached, so the names come out in list order.
        for (View row : rows(center.preferencesList)) {
            names.add(text(row, R.id.group_name));
        }
        assertEquals(List.of("Strictly Necessary Cookies", "Performance Cookies", "Functional Cookies", "Targeting Cookies"), names);
        assertEquals("Allow All", center.allowAllButton.getText().toString());

        center.cookiePolicyLink.performClick();
        // The cookie policy link starts an activity for the AboutLink of the served configuration.
        assertEquals(fixture.domainData().getString("AboutLink"), shadowOf(activity).getNextStartedActivity().getDataString());

        // Allow all closes the center and stores C0004 as 1; the rejection after reopening stores
        // it as 0 again.
        center.allowAllButton.performClick();
        assertNull(shown(PreferenceCenterFragment.class));
        assertEquals(1, stored("C0004"));

        center = preferenceCenter();
        center.rejectButton.performClick();
        assertEquals(0, stored("C0004"));
        assertEquals(List.of("onShowPreferenceCenter", "onPreferenceCenterAcceptAll", "onShowPreferenceCenter", "onPreferenceCenterRejectAll"), events);
    }

    @Test
    public void closingThePreferenceCenterLetsTheBannerShowItAgain() {
        fixture.initializeConsent();
        PreferenceCenterFragment center = preferenceCenter();
        BannerFragment banner = shown(BannerFragment.class);
        center.closeButton.performClick();
        assertNull(shown(PreferenceCenterFragment.class));
        // Closing the center clears the banner's reference to it, so the settings button builds a
        // new center instead of reusing the closed one.
        assertTrue(banner.prefCenterFragment != center);
        banner.cookieSettingsButton.performClick();
        center = shown(PreferenceCenterFragment.class);
        assertNotNull(center);

        // The vendor list reached from the preference center closes both when confirmed.
        center.viewAllVendorsLink.performClick();
        settle();
        center.viewAllVendorsLink.performClick();
        assertEquals(1, count(VendorListFragment.class));
        // Confirming in a vendor list opened from the preference center closes both screens and
        // fires onVendorConfirmChoices.
        shown(VendorListFragment.class).confirmButton.performClick();
        assertNull(shown(PreferenceCenterFragment.class));
        assertNull(shown(VendorListFragment.class));
        assertEquals(List.of("onShowPreferenceCenter", "onHidePreferenceCenter", "onShowPreferenceCenter", "onShowVendorList", "onVendorConfirmChoices"), events);
    }

    /**
     * The row is clicked twice with a settle in between, like the links in other tests, and the
     * details fragment last found is returned.
     */
    private GroupDetailsFragment openGroup(PreferenceCenterFragment center, int row) {
        rows(center.preferencesList).get(row).performClick();
        settle();
        rows(center.preferencesList).get(row).performClick();
        return shown(GroupDetailsFragment.class);
    }

    @Test
    public void groupDetailsSwitchesStoreTheChoiceOnConfirm() throws Exception {
        fixture.initializeConsent();
        PreferenceCenterFragment center = preferenceCenter();
        // Row 1 is Performance Cookies, whose group C0002 starts off after the download.
        GroupDetailsFragment details = openGroup(center, 1);
        View view = details.getView();
        assertEquals("Performance Cookies", text(view, R.id.group_name));
        assertEquals(fixture.domainData().getJSONArray("Groups").getJSONObject(1).getString("GroupDescription"), text(view, R.id.group_desc));
        SwitchCompat consentSwitch = view.findViewById(R.id.group_consent_switch);
        assertFalse(consentSwitch.isChecked());

        // The switches only change the pending choice: C0002 still reads 0 until the preference
        // center is confirmed, which then stores consent 1 and legitimate interest 0.
        consentSwitch.performClick();
        details.groupHolder.legitSwitch.performClick();
        assertEquals(0, stored("C0002"));
        details.dismiss();
        center.confirmButton.performClick();
        assertEquals(1, stored("C0002"));
        assertEquals(0, fixture.stored("OTT_LEG_INT_STATUS").getInt("C0002"));
        assertEquals(List.of("onShowPreferenceCenter", "onPreferenceCenterPurposeConsentChanged[C0002, 1]",
                "onPreferenceCenterPurposeLegitimateInterestChanged[C0002, 0]", "onPreferenceCenterConfirmChoices"), events);
    }

    @Test
    public void reopenedDetailsShowTheNextGroupsStoredValuesAndChangeNothing() throws Exception {
        fixture.initializeConsent();
        PreferenceCenterFragment center = preferenceCenter();
        // Group 1's consent is changed and the details closed with the back button; events is
        // cleared so the next part checks that opening another group fires nothing.
        openGroup(center, 1).groupHolder.consentSwitch.performClick();
        shown(GroupDetailsFragment.class).getView().findViewById(R.id.group_details_back).performClick();
        events.clear();

        GroupDetailsFragment details = openGroup(center, 3);
        assertEquals("Targeting Cookies", text(details.getView(), R.id.group_name));
        // Group 3 shows its own stored off state rather than group 1's pending choice, and
        // confirming then stores C0002 as 1 and leaves C0004 at 0.
        assertFalse(details.groupHolder.consentSwitch.isChecked());
        assertEquals(List.of(), events);
        details.dismiss();
        center.confirmButton.performClick();
        assertEquals(0, stored("C0004"));
        assertEquals(1, stored("C0002"));
    }

    @Test
    public void alwaysActiveGroupShowsNoConsentSwitch() {
        fixture.initializeConsent();
        GroupDetailsFragment details = openGroup(preferenceCenter(), 0);
        // Row 0 is the always-active group, so its consent switch is hidden.
        assertEquals(View.GONE, details.groupHolder.consentSwitch.getVisibility());
    }

    @Test
    public void subGroupsDecideTheirParent() throws Exception {
        fixture.initializeConsent();
        PreferenceCenterFragment center = preferenceCenter();
        GroupDetailsFragment details = openGroup(center, 2);
        List<View> subGroups = rows(details.getView().findViewById(R.id.subgroup_list));
        assertEquals("Remembered Preferences", text(subGroups.get(0), R.id.subgroup_name));
        SwitchCompat parent = details.groupHolder.consentSwitch;

        // The parent switch follows its sub-groups: it stays off after the first one is turned on,
        // comes on once the second is also on, and goes off again when the first is turned off.
        subGroups.get(0).findViewById(R.id.subgroup_consent_switch).performClick();
        assertFalse(parent.isChecked());
        subGroups.get(1).findViewById(R.id.subgroup_consent_switch).performClick();
        assertTrue(parent.isChecked());
        subGroups.get(0).findViewById(R.id.subgroup_consent_switch).performClick();
        assertFalse(parent.isChecked());

        // The parent's legitimate-interest switch sets every sub-group's.
        details.groupHolder.legitSwitch.performClick();
        settle();
        for (View row : rows(details.getView().findViewById(R.id.subgroup_list))) {
            assertFalse(((SwitchCompat) row.findViewById(R.id.subgroup_legit_switch)).isChecked());
        }

        details.getView().findViewById(R.id.group_legal_text_link).performClick();
        // The legal text link opens the IabLegalTextUrl that the download saved in the common
        // culture data.
        assertEquals(fixture.stored("OTT_CULTURE_COMMON_DATA").getString("IabLegalTextUrl"), shadowOf(activity).getNextStartedActivity().getDataString());
        details.getView().findViewById(R.id.group_vendors_link).performClick();
        settle();
        details.getView().findViewById(R.id.group_vendors_link).performClick();
        assertEquals(1, count(VendorListFragment.class));
    }

    private VendorListFragment vendorList() {
        banner().vendorsListLink.performClick();
        return shown(VendorListFragment.class);
    }

    @Test
    public void vendorListSwitchesSearchesAndSaves() throws Exception {
        fixture.initializeConsent();
        VendorListFragment list = vendorList();
        List<View> rows = rows(list.vendorsList);
        // The list shows four vendor rows; the fourth row has no consent switch.
        assertEquals(4, rows.size());
        assertEquals("Example Ads Ltd", text(rows.get(0), R.id.vendor_name));
        assertEquals(View.GONE, rows.get(3).findViewById(R.id.switchButton).getVisibility());

        // A row switch fires its callback at once, whereas select all shows up only in the SDK's
        // pending vendor list, where vendors 1 to 3 read consent 1 before anything is confirmed.
        rows.get(0).findViewById(R.id.switchButton).performClick();
        assertTrue(events.contains("onVendorListVendorConsentChanged[1, 1]"));
        list.allConsentToggle.performClick();
        settle();
        JSONObject chosen = list.sdk.getVendorListUI();
        for (String id : new String[]{"1", "2", "3"}) {
            assertEquals(1, chosen.getJSONObject(id).getInt("consent"));
        }

        // Search ignores case, so "DEMO" finds Demo Media SA; the filtered rows appear only after
        // the main looper has run, hence the polling.
        list.searchView.setQuery("DEMO", false);
        ConsentFixture.idleUntil(() -> list.vendorsList.getChildCount() == 1);
        assertEquals("Demo Media SA", text(list.vendorsList.getChildAt(0), R.id.vendor_name));
        list.searchView.setQuery("zzz", false);
        ConsentFixture.idleUntil(() -> list.vendorsList.getChildCount() == 0);
        assertEquals(0, list.adapter.getItemCount());
        // The search view's close button clears the query and brings back all four rows.
        list.searchView.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        ConsentFixture.idleUntil(() -> list.vendorsList.getChildCount() == 4);
        assertEquals(4, list.adapter.getItemCount());

        assertEquals("Confirm", list.confirmButton.getText().toString());
        // Confirming stores the pending choices, leaves vendor 4 at -1, and closes both the vendor
        // list and the banner.
        list.confirmButton.performClick();
        assertNull(shown(VendorListFragment.class));
        JSONObject vendors = fixture.stored("OT_IAB_ACTIVE_VENDORLIST");
        assertEquals(1, vendors.getJSONObject("2").getInt("consent"));
        assertEquals(-1, vendors.getJSONObject("4").getInt("consent"));
        assertNull(shown(BannerFragment.class));
    }

    @Test
    public void vendorRowsShowTheirOwnChoiceAfterSelectAll() throws Exception {
        fixture.initializeConsent();
        VendorListFragment list = vendorList();
        // After select all, row 1 is switched off; the stored 0 for vendor 2 at the end is that
        // row's choice.
        list.allConsentToggle.performClick();
        settle();
        rows(list.vendorsList).get(1).findViewById(R.id.switchButton).performClick();

        list.searchView.setQuery("analytics", false);
        ConsentFixture.idleUntil(() -> list.vendorsList.getChildCount() == 1);
        // The filtered row keeps its own off choice instead of the select-all state.
        assertFalse(((SwitchCompat) list.vendorsList.getChildAt(0).findViewById(R.id.switchButton)).isChecked());
        list.searchView.setQuery("", false);
        ConsentFixture.idleUntil(() -> list.vendorsList.getChildCount() == 4);
        List<Boolean> shown = new ArrayList<>();
        for (View row : rows(list.vendorsList).subList(0, 3)) {
            shown.add(((SwitchCompat) row.findViewById(R.id.switchButton)).isChecked());
        }
        assertEquals(List.of(true, false, true), shown);
        // With one vendor off, the select-all toggle shows off.
        assertFalse(list.allConsentToggle.isChecked());
        list.confirmButton.performClick();
        assertEquals(0, fixture.stored("OT_IAB_ACTIVE_VENDORLIST").getJSONObject("2").getInt("consent"));
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void selectAllTurnsOnOnceEveryFoundVendorIsCheckedWhileScrolling() throws Exception {
        fixture.initializeConsent();
        VendorListFragment list = vendorList();
        // The query "m" leaves three vendors; select all comes on after the third is checked,
        // although the rows were never all on screen at the same time.
        list.searchView.setQuery("m", false);
        ConsentFixture.idleUntil(() -> list.adapter.getItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            list.vendorsList.scrollToPosition(i);
            settle();
            list.vendorsList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.switchButton).performClick();
        }
        assertTrue(list.allConsentToggle.isChecked());
    }

    @Test
    public void selectAllWhileSearchingShowsTheNewChoice() throws Exception {
        fixture.initializeConsent();
        VendorListFragment list = vendorList();
        list.searchView.setQuery("demo", false);
        ConsentFixture.idleUntil(() -> list.vendorsList.getChildCount() == 1);
        // Select all while filtered checks the visible row and leaves the toggle on.
        list.allConsentToggle.performClick();
        settle();
        assertTrue(((SwitchCompat) list.vendorsList.getChildAt(0).findViewById(R.id.switchButton)).isChecked());
        assertTrue(list.allConsentToggle.isChecked());
    }

    @Test
    public void emptyVendorListOpensWithNoRows() {
        fixture.initializeConsent();
        // The stored vendor list is replaced with an empty object after the download; the list
        // still builds its adapter and simply shows no rows.
        fixture.prefs.edit().putString("OT_IAB_ACTIVE_VENDORLIST", "{}").commit();
        VendorListFragment list = vendorList();
        assertNotNull(list.adapter);
        assertEquals(0, list.vendorsList.getChildCount());
    }

    @Test
    public void vendorListBackAndDetails() {
        fixture.initializeConsent();
        VendorListFragment list = vendorList();
        // show_more on row 2 is clicked twice with a settle in between, yet only one details
        // screen opens.
        rows(list.vendorsList).get(2).findViewById(R.id.show_more).performClick();
        settle();
        rows(list.vendorsList).get(2).findViewById(R.id.show_more).performClick();
        assertEquals(1, count(VendorDetailFragment.class));
        View details = shown(VendorDetailFragment.class).getView();
        assertEquals("Demo Media SA", text(details, R.id.vendor_detail_name));
        // The vendor's purposes are listed by name, one per line.
        assertEquals("Store and/or access information on a device\nUse limited data to select advertising", text(details, R.id.vendor_detail_purposes));

        BannerFragment banner = shown(BannerFragment.class);
        // Back closes the list and clears the banner's reference to it, while the banner itself
        // stays shown.
        list.backButton.performClick();
        assertNull(shown(VendorListFragment.class));
        assertTrue(banner.vendorsListFragment != list);
        assertNotNull(shown(BannerFragment.class));
    }
}
