/*
 * Robolectric tests of the consent download and the helpers around it. Each test gets a new
 * ConsentFixture, whose MockWebServer answers the SDK's requests, and shuts that server down
 * afterwards. Most tests start the download through OTConsent.initializeConsent, as JavaScript
 * would, and then read what the SDK saved through fixture.stored. The rest call VendorListFetcher,
 * VendorListManager, EventDispatcher, BrowserLauncher and NetworkUtils directly, to check response
 * codes, vendor bookkeeping, event fan-out, browser intents and connectivity.
 */
package app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.elrivex.android.onetrust.OTConsent;
import com.onetrust.otpublishers.headless.Public.OTCallback;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.consent.listener.ConsentEvent;
import app.consent.listener.EventDispatcher;
import app.net.util.NetworkUtils;
import app.net.util.VendorListFetcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ConsentDownloadTest {
    /**
     * Built again before each test, so every test starts with its own server, a fresh config and
     * no configResponse override.
     */
    private ConsentFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ConsentFixture();
    }

    @After
    public void tearDown() throws Exception {
        fixture.server.shutdown();
    }

    @Test
    public void initializeConsentStoresTheConfigurationAndResolvesShouldShowBanner() throws Exception {
        // With nothing saved yet, the promise resolves true, meaning the banner should be shown.
        assertEquals(true, fixture.initializeConsent());

        // The first recorded request is the configuration download; its headers carry the app id,
        // location, language, SDK version and syncProfile as plain strings.
        RecordedRequest request = fixture.server.takeRequest();
        assertEquals("YOUR_ONETRUST_APP_ID", request.getHeader("application"));
        assertEquals("cdn.cookielaw.org", request.getHeader("location"));
        assertEquals("en", request.getHeader("lang"));
        assertEquals(OTPublishersHeadlessSDK.SDK_VERSION, request.getHeader("sdkVersion"));
        assertEquals("false", request.getHeader("syncProfile"));
        assertEquals("We value your privacy", fixture.stored("OTT_BANNER_DATA").getString("BannerTitle"));
        assertEquals(4, fixture.stored("OTT_PC_DATA").getJSONArray("Groups").length());
        // The whole stored string is compared, so key order counts: C0005 and C0006 come before
        // C0004, and only C0001 starts at 1.
        assertEquals("{\"C0001\":1,\"C0002\":0,\"C0003\":0,\"C0005\":0,\"C0006\":0,\"C0004\":0}", fixture.prefs.getString("OTT_CONSENT_STATUS", ""));
        assertEquals("[1,2,3]", fixture.stored("OTT_CONSENT_LOGGING_DATA").getJSONArray("VendorIds").toString());
        assertTrue(fixture.stored("OTT_FORMATTED_DATA_TO_RETURN").getJSONObject("culture").has("DomainData"));

        // The global vendor list: configured vendors start at consent 0, legitimate interest where
        // the vendor has such purposes; the vendor the configuration leaves out is -1.
        JSONObject vendors = fixture.stored("OT_IAB_ACTIVE_VENDORLIST");
        // Consent and legIntStatus are joined into one "consent legIntStatus" string, so each
        // assert checks both values for one vendor.
        assertEquals("0 1", vendors.getJSONObject("1").getInt("consent") + " " + vendors.getJSONObject("1").getInt("legIntStatus"));
        assertEquals("0 -1", vendors.getJSONObject("2").getInt("consent") + " " + vendors.getJSONObject("2").getInt("legIntStatus"));
        assertEquals("-1 -1", vendors.getJSONObject("4").getInt("consent") + " " + vendors.getJSONObject("4").getInt("legIntStatus"));

        // A saved choice ends the banner and survives the next download.
        OTPublishersHeadlessSDK sdk = new OTPublishersHeadlessSDK(fixture.app);
        sdk.updatePurposeConsent("C0002", true);
        sdk.saveConsentValueForCategory();
        // After a saved choice, a second download resolves false, and the stored C0002 stays 1
        // rather than going back to the default 0.
        assertEquals(false, fixture.initializeConsent());
        assertEquals(1, fixture.stored("OTT_CONSENT_STATUS").getInt("C0002"));
    }

    /**
     * Runs one configuration fetch outside the module and returns the OTResponse code that reaches
     * either callback. The AtomicReference carries the response back from the callback, and
     * idleUntil polls for it; if no callback arrives within the polling limit, get() is null and
     * the call throws.
     */
    private int fetchResponseCode() {
        AtomicReference<OTResponse> response = new AtomicReference<>();
        OTCallback callback = new OTCallback() {
            @Override
            public void onSuccess(OTResponse otResponse) {
                response.set(otResponse);
            }

            @Override
            public void onFailure(OTResponse otResponse) {
                response.set(otResponse);
            }
        };
        // The URL points at the mock server's /consent path, which the fixture answers with
        // configResponse when that is set, or else with the current config.
        new VendorListFetcher(fixture.app).fetchOttData(fixture.server.url("/consent").toString(), "cdn.cookielaw.org",
                "YOUR_ONETRUST_APP_ID", "en", "1", null, callback);
        ConsentFixture.idleUntil(() -> response.get() != null);
        return response.get().getResponseCode();
    }

    @Test
    public void failedDownloadsReportTheirCodeAndRejectThePromise() throws Exception {
        // Both an empty body and a 404 give code 2; initializeConsent then rejects with "-1" and
        // stores no banner data.
        fixture.configResponse = new MockResponse().setBody("");
        assertEquals(2, fetchResponseCode());
        fixture.configResponse = new MockResponse().setResponseCode(404);
        assertEquals(2, fetchResponseCode());
        assertEquals("reject -1", fixture.initializeConsent());
        assertFalse(fixture.prefs.contains("OTT_BANNER_DATA"));
        // With the server stopped the connection itself fails, which gives code 3 instead of 2.
        fixture.server.shutdown();
        assertEquals(3, fetchResponseCode());
    }

    @Test
    public void iab2WithoutVendorListUrlStillStoresTheBanner() throws Exception {
        // With the URL removed, config.toString no longer mentions globalVendorListUrl, so
        // fixture.initializeConsent also stops waiting for a stored vendor list.
        fixture.config.getJSONObject("domain").getJSONObject("IabV2Data").remove("globalVendorListUrl");
        assertEquals(true, fixture.initializeConsent());
        assertTrue(fixture.prefs.contains("OTT_BANNER_DATA"));
        assertFalse(fixture.prefs.contains("IS_IAB2_TEMPLATE"));
        assertFalse(fixture.prefs.contains("OTT_FORMATTED_DATA_TO_RETURN"));
    }

    @Test
    public void consentChangesReachJavaScriptWhileListening() throws Exception {
        fixture.initializeConsent();
        OTConsent consent = fixture.consentModule();
        OTPublishersHeadlessSDK sdk = new OTPublishersHeadlessSDK(fixture.app);
        // While listening, each acceptAll or rejectAll emits one call for each of C0002, C0003 and
        // C0004, hence the waits for 3 and then 6 calls.
        consent.startListeningForConsentChanges();
        sdk.acceptAll();
        ConsentFixture.idleUntil(() -> fixture.reactContext.jsCalls.size() >= 3);
        sdk.rejectAll();
        ConsentFixture.idleUntil(() -> fixture.reactContext.jsCalls.size() >= 6);
        consent.stopListeningForConsentChanges();
        sdk.acceptAll();
        // A condition that is never true runs the full 500 polling rounds, giving any emit after
        // stopListening time to arrive; the exact six-call list below then proves none did.
        ConsentFixture.idleUntil(() -> false);

        List<String> events = new ArrayList<>();
        for (List<Object> call : fixture.reactContext.jsCalls) {
            events.add(call.toString());
        }
        // Calls within one batch may arrive in any order, so each batch of three is sorted in
        // place; sorting a subList reorders the backing list.
        events.subList(0, 3).sort(null);
        events.subList(3, 6).sort(null);
        assertEquals("[[emit, C0002, 1], [emit, C0003, 1], [emit, C0004, 1], [emit, C0002, 0], [emit, C0003, 0], [emit, C0004, 0]]", events.toString());
        // Always active groups stay on when everything is rejected.
        assertEquals(1, fixture.stored("OTT_CONSENT_STATUS").getInt("C0001"));
    }

    @Test
    public void vendorConsentIsKeptOnlyForConfiguredVendors() throws Exception {
        fixture.initializeConsent();
        VendorListManager manager = new VendorListManager(fixture.app);
        // Vendor 4 is absent from the configuration and vendor 2 has legIntStatus -1, so of the
        // three updates only vendor 1's consent is kept.
        manager.updateConsent("1", false);
        manager.updateConsent("4", true);
        manager.updateLegitInterest("2", true);
        assertEquals("{\"1\":false}", manager.vendorConsent.toString());
        assertEquals(0, manager.vendorLegInt.length());

        // The overlay writes vendor 1's consent as the string "0", while vendor 4 keeps its
        // integer -1, so the asserts also check the value types.
        JSONObject overlaid = manager.applyConsentStatus(fixture.stored("OT_IAB_ACTIVE_VENDORLIST"));
        assertEquals("0", overlaid.getJSONObject("1").get("consent"));
        assertEquals(-1, overlaid.getJSONObject("4").get("consent"));

        JSONObject details = manager.getVendorDetails(fixture.app, 1);
        assertEquals("Create profiles for personalised advertising", details.getJSONArray("purposes").getJSONObject(1).getString("name"));
        assertEquals("Measure advertising performance", details.getJSONArray("legIntPurposes").getJSONObject(0).getString("name"));
        // An id missing from the vendor list gives null rather than an empty object.
        assertNull(manager.getVendorDetails(fixture.app, 99));

        manager.reset();
        assertEquals(0, manager.vendorConsent.length());
    }

    @Test
    public void eventsReachEveryRegisteredListener() {
        List<String> calls = new ArrayList<>();
        // Two recorders are registered, so each dispatch produces its callback twice in a row, in
        // registration order.
        EventDispatcher dispatcher = new EventDispatcher();
        for (int i = 0; i < 2; i++) {
            dispatcher.listeners.add(ConsentFixture.recorder(calls));
        }
        // As the asserts show, an event of type 15 carrying id "3" and status 1 arrives as
        // onVendorListVendorConsentChanged("3", 1), and type 3 arrives as onBannerClickedAcceptAll
        // with no arguments.
        ConsentEvent event = new ConsentEvent(15);
        event.id = "3";
        event.status = 1;
        dispatcher.dispatch(event);
        dispatcher.dispatch(new ConsentEvent(3));
        assertEquals(Arrays.asList("onVendorListVendorConsentChanged[3, 1]", "onVendorListVendorConsentChanged[3, 1]",
                "onBannerClickedAcceptAll", "onBannerClickedAcceptAll"), calls);
    }

    @Test
    public void browserAndNetworkCalls() {
        // setup() takes the activity through its lifecycle so it can start activities, and
        // Robolectric records each started intent for getNextStartedActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrowserLauncher.openUrl(activity, "https://example.com/policy");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/policy"), intent.getData());
        // The session extra shows that the URL went out as a Custom Tabs intent, not a plain view
        // intent.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        assertTrue(new NetworkUtils().isConnected(fixture.app));
        // Robolectric reports a connected network by default; clearing the active network info
        // makes isConnected return false.
        shadowOf((ConnectivityManager) fixture.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(new NetworkUtils().isConnected(fixture.app));
    }
}
