package com.melsalor.verogram;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Report upload: the report's JSON and place, with or without its photo.
 */
interface FeedbackApi {
    @Multipart
    @POST("feedback")
    Call<String> sendFeedback(@Part("json") String json,
                              @Part("latitude") String latitude,
                              @Part("longitude") String longitude,
                              @Part("type") String type,
                              @Part("lang") String lang,
                              @Part("app") String app,
                              @Part MultipartBody.Part file);

    @Multipart
    @POST("feedback")
    Call<String> sendFeedback(@Part("json") String json,
                              @Part("latitude") String latitude,
                              @Part("longitude") String longitude,
                              @Part("type") String type,
                              @Part("lang") String lang,
                              @Part("app") String app);
}
