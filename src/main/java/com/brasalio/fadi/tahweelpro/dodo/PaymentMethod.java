package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

import json.JsonName;

/**
 * Payment details nested in AppConfig. Each has* method counts null and "" as missing.
 */
@Keep
public class PaymentMethod {

    @JsonName("name")
    public String name;

    @JsonName("notes")
    public String notes;

    @JsonName("payment_info")
    public String paymentInfo;

    @JsonName("qr_data")
    public String qrData;

    @JsonName("whatsapp")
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
