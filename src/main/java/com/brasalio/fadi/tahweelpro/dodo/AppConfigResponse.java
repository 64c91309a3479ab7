/*
 * Envelope for the app-config reply; isSuccess also requires data, so a true result means data can
 * be read.
 */
package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class AppConfigResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("data")
    public AppConfig data;

    public boolean isSuccess() {
        return success && data != null;
    }
}
