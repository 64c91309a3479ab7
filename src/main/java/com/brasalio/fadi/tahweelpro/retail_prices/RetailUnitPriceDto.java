package com.brasalio.fadi.tahweelpro.retail_prices;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the downloaded retail price list: units (qty), their price and the carrier category
 * (cat: "mtn", "syr" or "mtn_cash").
 */
@Keep
public class RetailUnitPriceDto {

    @SerializedName("qty")
    private double qty;

    @SerializedName("price")
    private double price;

    @SerializedName("cat")
    private String cat;

    public double getQty() {
        return qty;
    }

    public double getPrice() {
        return price;
    }

    public String getCat() {
        return cat;
    }
}
