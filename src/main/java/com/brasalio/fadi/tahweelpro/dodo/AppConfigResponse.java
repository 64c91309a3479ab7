package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

import json.JsonName;

@Keep
public class AppConfigResponse {

    @JsonName("success")
    public boolean success;

    @JsonName("data")
    public AppConfig data;

    /**
     * True only when the flag is set and data is present, so callers can read data without a null
     * check.
     */
    public boolean isSuccess() {
        return success && data != null;
    }
}
