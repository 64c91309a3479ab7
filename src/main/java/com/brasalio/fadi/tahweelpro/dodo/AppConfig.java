package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

import json.JsonName;

/**
 * Settings sent by the app-config endpoint, delivered inside AppConfigResponse.data.
 */
@Keep
public class AppConfig {

    @JsonName("application_version")
    public String applicationVersion;

    @JsonName("update_link")
    public String updateLink;

    @JsonName("application_price")
    public String applicationPrice;

    @JsonName("is_payment_enabled")
    public boolean isPaymentEnabled;

    @JsonName("payment_method")
    public PaymentMethod paymentMethod;

    /**
     * Each has* check treats null and an empty string alike as absent.
     */
    public boolean hasVersion() {
        return applicationVersion != null && !applicationVersion.isEmpty();
    }

    public boolean hasUpdateLink() {
        return updateLink != null && !updateLink.isEmpty();
    }

    public boolean hasPrice() {
        return applicationPrice != null && !applicationPrice.isEmpty();
    }

    public boolean hasPaymentMethod() {
        return paymentMethod != null;
    }
}
