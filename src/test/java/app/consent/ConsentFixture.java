/*
 * Sets up the shared environment for the consent tests: a started MockWebServer, the app's React
 * context and the preferences file the SDK writes. The constructor must run before any download,
 * because it loads the sample files, installs the dispatcher and points the SDK's server property
 * at the mock server. The dispatcher answers /gvl.json with the vendor list and any other path
 * with configResponse or the current config. initializeConsent and idleUntil poll while running
 * the Robolectric main looper, so that asynchronous callbacks land; stored reads saved values back
 * as JSON, and recorder turns listener calls into strings.
 */
package app.consent;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.elrivex.android.MainApplication;
import com.elrivex.android.onetrust.OTConsent;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.onetrust.otpublishers.headless.Public.OTEventListener;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Serves the sample consent data of stubs/consent-data from a MockWebServer that the SDK's download
 * setting points at, and runs the download the way JavaScript starts it.
 */
public class ConsentFixture {
    public final MockWebServer server = new MockWebServer();
    public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    /**
     * Mode 0 is Context.MODE_PRIVATE; every value the tests assert through stored or prefs is read
     * from this file.
     */
    public final SharedPreferences prefs = app.getSharedPreferences("com.onetrust.otpublishers.headless.preferenceOTT_DEFAULT_USER", 0);
    /** The configuration served for the app id; tests may change it before downloading. */
    public JSONObject config;
    /**
     * When set, it answers every request other than /gvl.json in place of config; null falls back
     * to config.
     */
    public MockResponse configResponse;

    public ConsentFixture() throws Exception {
        server.start();
        // The dispatcher serializes config again on every request, so edits a test makes before a
        // download, such as removing globalVendorListUrl, are what the SDK receives.
        config = new JSONObject(read("YOUR_ONETRUST_APP_ID.json"));
        String gvl = read("gvl.json");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/gvl.json")) {
                    return new MockResponse().setBody(gvl);
                }
                return configResponse != null ? configResponse : new MockResponse().setBody(config.toString());
            }
        });
        // The server must be started first, because url() needs its port.
        System.setProperty(OTPublishersHeadlessSDK.SERVER_URL_PROPERTY, server.url("/consent").toString());
    }

    private String read(String name) throws Exception {
        // Each ${server} in the file becomes the server's base URL with its trailing slash
        // removed, so "${server}/gvl.json" resolves to the /gvl.json path the dispatcher matches.
        return new String(Files.readAllBytes(Paths.get("stubs", "consent-data", name)), "UTF-8")
                .replace("${server}", server.url("").toString().replaceAll("/$", ""));
    }

    public JSONObject domainData() throws Exception {
        // Returns the live object inside config, so puts on it change what the next download
        // serves.
        return config.getJSONObject("culture").getJSONObject("DomainData");
    }

    /** The OTConsent module from the packages of the application's React host. */
    public OTConsent consentModule() {
        // Creates modules from every package of the application's React host using the fixture's
        // context, and returns the first one named OTConsent; null if none is found.
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (module.getName().equals("OTConsent")) {
                    return (OTConsent) module;
                }
            }
        }
        return null;
    }

    /** initializeConsent as JavaScript calls it: the value resolved, or "reject <code>". */
    public Object initializeConsent() {
        // A rejection keeps only its code, so a failed download shows as a string such as "reject
        // -1".
        AtomicReference<Object> result = new AtomicReference<>();
        consentModule().initializeConsent(new Promise() {
            @Override
            public void resolve(Object value) {
                result.set(value);
            }

            @Override
            public void reject(String code, String message) {
                result.set("reject " + code);
            }
        });
        // The promise can settle before the SDK has stored the vendor list, which is why there is
        // a second wait.
        idleUntil(() -> result.get() != null);
        // An IAB2 download goes on with the global vendor list.
        idleUntil(() -> !config.toString().contains("globalVendorListUrl") || prefs.contains("OT_IAB_ACTIVE_VENDORLIST"));
        return result.get();
    }

    public JSONObject stored(String key) throws Exception {
        // A missing key is read as "{}", giving an empty object instead of an exception.
        return new JSONObject(prefs.getString(key, "{}"));
    }

    /** An OTEventListener that records each callback with its arguments. */
    public static OTEventListener recorder(List<String> calls) {
        // A reflective proxy records every OTEventListener method, whatever their number, without
        // each one being written out.
        return (OTEventListener) Proxy.newProxyInstance(ConsentFixture.class.getClassLoader(),
                new Class<?>[]{OTEventListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        // For methods declared on Object, equals compares identity and the rest
                        // get the identity hash, which serves hashCode.
                        return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                    }
                    // Each call is recorded as its name plus Arrays.toString of its arguments, so
                    // ("3", 1) gives "onVendorListVendorConsentChanged[3, 1]" and a call with no
                    // arguments gives just its name.
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
    }

    public static void idleUntil(BooleanSupplier condition) {
        // At most 500 rounds of running the main looper and sleeping 10 ms, about five seconds in
        // all; it returns quietly even if the condition never holds, leaving the caller's asserts
        // to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last round posted, even when the condition held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
