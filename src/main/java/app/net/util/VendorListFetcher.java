package app.net.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams;
import com.onetrust.otpublishers.headless.Public.OTCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import app.consent.BrowserLauncher;
import app.consent.VendorListManager;
import app.consent.data.ConsentDataStore;
import app.consent.data.PreferenceCenterData;
import app.consent.logging.Logger;
import app.util.ConsentUtils;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Downloads the consent configuration and the IAB global vendor list, and keeps what the consent
 * state needs of them. Callbacks run on the main thread.
 */
public class VendorListFetcher {
    public final Context context;
    public final ConsentDataStore store;

    public VendorListFetcher(Context context) {
        this.context = context;
        this.store = new ConsentDataStore(context);
    }

    /**
     * Requests the configuration of the application id from url, with the headers of
     * HeaderInterceptor; OttResponseCallback stores the answer and reports to callback.
     */
    public void fetchOttData(String url, String location, String application, String lang, String sdkVersion,
                             @Nullable OTSdkParams sdkParams, OTCallback callback) {
        // Without params only the fixed headers and the stored sync setting are sent.
        OTSdkParams params = sdkParams != null ? sdkParams : new OTSdkParams(null, null, null);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor(this, location, application, lang, sdkVersion, params))
                .build();
        createService(url, client).getJson(url).enqueue(new OttResponseCallback(this, callback));
    }

    /**
     * Downloads the global vendor list and stores it with the active vendor list built from it.
     */
    public void fetchVendorList(String url) {
        createService(url, new OkHttpClient()).getJson(url).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                if (BrowserLauncher.isEmpty(response.body())) {
                    Logger.error("VendorArray", "empty global vendor list, HTTP " + response.code());
                    return;
                }
                try {
                    saveVendorList(response.body());
                } catch (JSONException e) {
                    ConsentUtils.logJsonException(e, ConsentUtils.newBuilder("error while saving the global vendor list "), "VendorArray");
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                Logger.error("VendorArray", "global vendor list download failed: " + t.getMessage());
            }
        });
    }

    /**
     * Each GVL vendor becomes active with consent 0 (a choice already stored is kept) when the
     * payload configures it, and legitimate interest 1 when it has such purposes and the payload
     * allows it; -1 marks what is not configured.
     */
    private void saveVendorList(String globalVendorList) throws JSONException {
        JSONObject vendors = new JSONObject(globalVendorList).getJSONObject("vendors");
        PreferenceCenterData centerData = new PreferenceCenterData(context);
        JSONArray configuredIds = centerData.extractVendorIds(new JSONObject(store.prefs.getString("OTT_API_WHOLE_PAYLOAD", "{}")));
        JSONObject legIntSettings = centerData.getDomainData().optJSONObject("LegIntSettings");
        boolean allowLegInt = legIntSettings != null && legIntSettings.optBoolean("PAllowLI");
        JSONObject stored = new JSONObject(store.prefs.getString("OT_IAB_ACTIVE_VENDORLIST", "{}"));

        JSONObject activeVendors = new JSONObject();
        for (Iterator<String> ids = vendors.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject vendor = new JSONObject(vendors.getJSONObject(id).toString());
            boolean configured = false;
            for (int i = 0; i < configuredIds.length(); i++) {
                configured |= configuredIds.get(i).toString().equals(id);
            }
            JSONObject previous = stored.optJSONObject(id);
            boolean hasLegInt = allowLegInt && vendor.optJSONArray("legIntPurposes") != null
                    && vendor.getJSONArray("legIntPurposes").length() > 0;
            vendor.put("consent", !configured ? -1 : previous != null && previous.optInt("consent", -1) >= 0 ? previous.getInt("consent") : 0);
            vendor.put("legIntStatus", !configured || !hasLegInt ? -1 : previous != null && previous.optInt("legIntStatus", -1) >= 0 ? previous.getInt("legIntStatus") : 1);
            activeVendors.put(id, vendor);
        }
        store.prefs.edit().putString("OT_IAB_GVL_COMPLETE_OBJ", globalVendorList).apply();
        new VendorListManager(context).saveVendorList(store.prefs, activeVendors);
    }

    /**
     * Marks the default user's consent as not given, so the banner is shown until a choice is
     * saved.
     */
    public void handleConsentNotGiven() {
        store.prefs.edit().putInt("OTT_USER_CONSENT_STATUS", 0).apply();
        Logger.info("NetworkRequestHandler", "Consent not given yet, the banner is to be shown.");
    }

    private OtService createService(String url, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(HttpUrl.get(url).resolve("/"))
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build()
                .create(OtService.class);
    }
}
