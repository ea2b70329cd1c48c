package app.net.util;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The interface containing methods to be added to the HTTP request.
 */
public interface OtService {

    /**
     * Method to make {@code HTTP} Get request with headers added via OkHttpClient.
     *
     * @param url - URL to process the request.
     * @return - {@link Call <String>}
     */
    @GET
    @Headers("Content-Type: application/json")
    Call<String> getJson(@Url String url);

    /**
     * Method to make {@code HTTP} Post request with headers added via OkHttpClient.
     *
     * @param url - URL to process the request.
     * @return - {@link Call <String>}
     */
    @POST
    @Headers("Content-Type: application/json")
    Call<String> postJson(@Url String url);

    /**
     * Method to make {@code HTTP} Post request with headers and body added via OkHttpClient.
     *
     * @param url - URL to process the request.
     * @param data - Data required for the POST request to be processed.
     * @return - {@link Call <String>}
     */
    @POST
    @Headers("Content-Type: application/json")
    Call<String> postJsonWithBody(@Url String url, @Body String data);
}
