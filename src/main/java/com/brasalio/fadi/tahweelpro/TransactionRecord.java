/*
 * Serializable holder for one transaction's values, filled by direct field access within the
 * package and read through getters; being Serializable, it can travel in a Bundle or Intent extra.
 */
package com.brasalio.fadi.tahweelpro;

import java.io.Serializable;

public class TransactionRecord implements Serializable {

    public String reference;
    public String title;

    String code ;

    double amount;

    double balance;


    String name;
    String phone;
    String note;

    String suffix;
    String prefix;

    String date;

    public Integer transactionId;


    int kind;
    int status ;
    int flag ;
    int level;


    Integer count;

    /**
     * Leaves every field at its default: null for the strings and Integers, zero for the numbers.
     */
    public TransactionRecord() {
    }



    public String getName() {
        return name;
    }
    public String getCode() {
        return code;
    }
    public int getStatus() {
        return status;
    }

    public String getPhone() {
        return phone;
    }


    public String getNote() {
        return note;
    }


    public double getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

}
