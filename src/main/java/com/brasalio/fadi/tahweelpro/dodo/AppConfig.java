/*
 * Gson model of the app configuration: version, update link, price, a payment switch and an
 * optional payment method, with has* checks that treat null and empty strings alike.
 */
package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class AppConfig {

    @SerializedName("application_version")
    public String applicationVersion;

    @SerializedName("update_link")
    public String updateLink;

    @SerializedName("application_price")
    public String applicationPrice;

    /**
     * Primitive, so a reply without this key leaves it false.
     */
    @SerializedName("is_payment_enabled")
    public boolean isPaymentEnabled;

    @SerializedName("payment_method")
    public PaymentMethod paymentMethod;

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
