/*
 * Declares the Retrofit endpoints, relative to a base URL set elsewhere, that look up, register
 * and update DODO records, list agents and check an IMEI sent as a header; all return Content
 * except app-config, which returns AppConfigResponse.
 */
package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

@Keep
public interface APIinterface {




    @FormUrlEncoded
    @POST("query")
    Call<Content> getDoDo(@Field("code") String code, @Field("source") String source);

    @POST("reg")
    Call<Content> storeNew(@Body DODO dODO);

    @POST("update")
    Call<Content> storeUpdate(@Body DODO dODO);

    @GET("tah_user")
    Call<Content> getAgents();

    @GET("i")
    Call<Content> checkimei(@Header("imei") String imei);

    @GET("app-config")
    Call<AppConfigResponse> getAppConfig();



}
