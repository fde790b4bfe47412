/*
 * Retrofit interface with one GET that sends an advertising id, a tracking flag and any extra
 * query pairs.
 */
package flipboard.boxer.network;

import flipboard.boxer.model.FlintResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface Flint {
    @GET("/query")
    Call<FlintResponse> query(@Query("advertising_id") String advertisingId, @Query("limit_ad_tracking") boolean limitAdTracking, @QueryMap Map<String, String> urlQueryParams);
}
