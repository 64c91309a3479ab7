/*
 * Gson envelope returned by every APIinterface call except app-config, carrying a message, a
 * success flag, an optional DODO record and an agent list.
 */
package com.brasalio.fadi.tahweelpro.dodo;

import android.support.annotation.Keep;

import java.util.List;

import com.google.gson.annotations.SerializedName;

@Keep
public class Content {

    @SerializedName("message")
    private String message;
    /**
     * Boxed, so it stays null when the reply omits it; unboxing getSuccess() directly would then
     * throw.
     */
    @SerializedName("success")
    private Boolean success;
    @SerializedName("dODO")
    private DODO dODO;
    public String mmm;
    private DODO dODO2;

    @SerializedName("agents")
    private List<Agent> agents;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public DODO getDODO() {
        return dODO;
    }


    public void setDODO(com.brasalio.fadi.tahweelpro.dodo.DODO dODO) {
        this.dODO = dODO;
    }

    public List<Agent> getAgents() {
        return agents;
    }

}
