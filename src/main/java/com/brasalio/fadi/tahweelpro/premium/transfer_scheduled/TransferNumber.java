/*
 * Holds one saved transfer entry: a phone, a value kept as the text the user typed, a type, a note
 * and a favorite flag, all under a string id. TransferNumberManager stores it as JSON with Gson.
 */
package com.brasalio.fadi.tahweelpro.premium.transfer_scheduled;

import android.support.annotation.Keep;

import java.util.UUID;

@Keep
public class TransferNumber {
    /**
     * Has no setter, so an entry keeps the id it was built with, and edits are made by building a
     * new object with that id.
     */
    private String id;
    private String phone;
    private String value;
    private TransferType type;
    private String note;
    private boolean saveAsFavorite;

    public enum TransferType {
        CASH("كاش"),
        POSTPAID("فواتير"),
        PREPAID("وحدات");

        /**
         * The label the list shows in each row's type field.
         */
        final String displayName;

        TransferType(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Builds a new entry with a random UUID string as its id.
     */
    public TransferNumber(String phone, String value, TransferType type, String note, boolean saveAsFavorite) {
        this.id = UUID.randomUUID().toString();
        this.phone = phone;
        this.value = value;
        this.type = type;
        this.note = note;
        this.saveAsFavorite = saveAsFavorite;
    }

    /**
     * Takes the id from the caller, so an edited entry replaces the stored one with the same id.
     */
    public TransferNumber(String id, String phone, String value, TransferType type, String note, boolean saveAsFavorite) {
        this.id = id;
        this.phone = phone;
        this.value = value;
        this.type = type;
        this.note = note;
        this.saveAsFavorite = saveAsFavorite;
    }

    // Getters
    public String getId() { return id; }
    public String getPhone() { return phone; }
    public String getValue() { return value; }
    public TransferType getType() { return type; }
    public String getNote() { return note; }
    public boolean isSaveAsFavorite() { return saveAsFavorite; }

    // Setters
    public void setPhone(String phone) { this.phone = phone; }
    public void setValue(String value) { this.value = value; }
    public void setType(TransferType type) { this.type = type; }
    public void setNote(String note) { this.note = note; }
    public void setSaveAsFavorite(boolean saveAsFavorite) { this.saveAsFavorite = saveAsFavorite; }
}
