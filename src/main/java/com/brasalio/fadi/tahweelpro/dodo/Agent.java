/*
 * Gson model of an agent whose address holds hyphen-separated parts, which getTown and getAddress
 * split into the first part and the rest.
 */
package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Agent {

    @SerializedName("name")
    public String name;

    @SerializedName("city")
    public String city;

    @SerializedName("company_name")
    public String company_name;

    @SerializedName("address")
    private String address;

    @SerializedName("mobile")
    public String mobile;

    public void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    /**
     * Drops the first part and rejoins the rest: "A-B-C" gives "B - C" once the last " - " is cut;
     * with no second part, as in "A" or "A-" (split drops trailing empties), it returns the
     * address whole.
     */
    public String getAddress() {
        String[] s =address.split("-");
        if (s.length > 1) {
            StringBuilder builder = new StringBuilder();

            for (int i = 1; i < s.length; i++) {
                builder.append(s[i]).append(" - ");
            }

            return builder.substring(0, builder.length() - 3);
        } else {
            return address;
        }
    }

    public String getFullAddress() {
        return address;
    }

    public String getTown() {
        String[] s =address.split("-");
        String t = "";
        if (s.length > 1) {
            t = s[0];
        }
        return t;

    }
}
