/*
 * Holds one statement line as a Serializable value: a label, price, amount, quantity, total,
 * balance, contact name, phone, date, time, a response text and a checked flag. Its identity for
 * equals and hashCode rests on the serial number alone.
 */
package com.brasalio.fadi.tahweelpro;

import java.io.Serializable;
import java.util.Objects;

public class Statement implements Serializable {
    /**
     * Boxed, so it can be null; it is the only field equals and hashCode compare, so two
     * statements with the same number count as one entry in a hash-based set or map.
     */
    Integer serialNumber ;
    String label;
    Double price;
    Double amount;
    int quantity;
    Double total;
    Double balance;
    String name;
    String phone ;
    String date ;
    String time ;
    public String response ;
    /**
     * Both checked and response are public and are read or written directly, with no accessors;
     * checked starts false on every new instance.
     */
    public boolean checked = false;


    public String getTime() {
        return time;
    }

    public Double getPrice() {
        return price;
    }

    public Double getBalance() {
        return balance;
    }

    /**
     * Unboxes serialNumber to int, so calling this on a statement whose number was never set
     * throws NullPointerException.
     */
    public int getSerialNumber() {
        return serialNumber;
    }

    public String getLabel() {
        return label;
    }

    public int getQuantity() {
        return quantity;
    }

    public Double getTotal() {
        return total;
    }

    public Double getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }



    public void setTime(String time) {
        this.time = time;
    }

    public void setLabel(String label) {
        this.label = label;
    }



    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Statement that = (Statement) o;
        // Two null serialNumbers are equal. hashCode uses the same single field,
        // so equal objects hash alike.
        return Objects.equals(serialNumber, that.serialNumber)  ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serialNumber);
    }


}
