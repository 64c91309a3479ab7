/*
 * Record sent to the reg and update endpoints and returned inside Content; it has no
 * @SerializedName, so its JSON keys are its field names as written, which @Keep preserves.
 */
package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

@Keep
public class DODO {

    public Integer id;

    public Integer user_id;

    public String code;

    public String price;

    public String imei;

    public String created_at;

    public String updated_at;

    public String storeName;

public  String simid;

  public  String uc;
    public  String agent;
    public  String source;

    public  String storeOwner;

 public String whatsapp;
    public String sn;

    public String stamp;


    public String deviceversion;

    public String appversoin;

    public String devicename;

    public String type;
    public String sn1;

    public String sendNoifty;



    /**
     * Strips every hyphen, e.g. "12-34" gives "1234"; code must be non-null.
     */
    public String getCode() {
        return code.replace("-","");
    }


}
