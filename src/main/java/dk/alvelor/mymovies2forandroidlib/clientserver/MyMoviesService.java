/*
 * Retrofit interface for the default.aspx endpoint: request sends the options as a GET query, and
 * postRequest sends the same query plus a body by POST.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface MyMoviesService {

    @GET("default.aspx")
    Call<ResponseBody> request(@QueryMap Map<String, String> options);

    @POST("default.aspx")
    Call<ResponseBody> postRequest(@QueryMap Map<String, String> options, @Body RequestBody body);

}
