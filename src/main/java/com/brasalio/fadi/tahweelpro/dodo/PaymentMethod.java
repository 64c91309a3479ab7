/*
 * Gson model of a payment method nested in AppConfig: name, notes, payment info, QR data and a
 * WhatsApp contact, where each has* check is false for both null and empty strings so callers can
 * skip blank fields.
 */
package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class PaymentMethod {

    @SerializedName("name")
    public String name;

    @SerializedName("notes")
    public String notes;

    @SerializedName("payment_info")
    public String paymentInfo;

    @SerializedName("qr_data")
    public String qrData;

    @SerializedName("whatsapp")
    public String whatsapp;

    public boolean hasName() {
        return name != null && !name.isEmpty();
    }

    public boolean hasNotes() {
        return notes != null && !notes.isEmpty();
    }

    public boolean hasPaymentInfo() {
        return paymentInfo != null && !paymentInfo.isEmpty();
    }

    public boolean hasQrData() {
        return qrData != null && !qrData.isEmpty();
    }

    public boolean hasWhatsapp() {
        return whatsapp != null && !whatsapp.isEmpty();
    }
}
