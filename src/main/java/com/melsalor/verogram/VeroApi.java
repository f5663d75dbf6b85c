package com.melsalor.verogram;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The product server's product lookup; the answer is the JSON array that PresenterActivity reads.
 */
interface VeroApi {
    @GET("product")
    Call<String> getProduct(@Query("code") String code,
                            @Query("type") String type,
                            @Query("lat") String latitude,
                            @Query("lon") String longitude,
                            @Query("mode") String mode,
                            @Query("app") String app,
                            @Query("lang") String lang);
}
