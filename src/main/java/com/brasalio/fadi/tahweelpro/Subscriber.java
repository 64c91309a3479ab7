/*
 * Serializable contact holding phone numbers, name, group id, type id and pricing values, with
 * plain getters and setters. getCarrier infers a carrier only from which numbers are present. Both
 * phone and altPhone non-empty gives MTN, and phone alone gives SYRIATEL. Anything else, including
 * altPhone alone, gives OTHER.
 */
package com.brasalio.fadi.tahweelpro;

import app.model.PdfExporter;
import app.retail.UssdProfile;

import java.io.Serializable;

public class Subscriber implements Serializable {

    public String phone;
    public  static String getKey(){return  PdfExporter.reverse2 ("DAB22B065CB0CB355");};
    public String  name;
    /**
     * Package-private, so code outside this package reaches it only through getGroupId and
     * setGroupId.
     */
    int groupId;
    public int typeId;
    public String altPhone ; //alternative
    public double unitPrice;
    public double discount;


    public String getPhone() {
        return phone;
    }

    public int getGroupId() {
        return groupId;
    }


    public String getName() {
        return name;
    }

    public String getAltPhone() {
        return altPhone;
    }

    public int getTypeId() {
        return typeId;
    }

    public UssdProfile.Carrier getCarrier() {
        // A null number counts the same as an empty one.
        boolean phoneValid= this.phone!=null && !this.phone.isEmpty();
        boolean altPhoneValid= this.altPhone!=null && !this.altPhone.isEmpty();

        if( phoneValid && altPhoneValid) { return UssdProfile.Carrier.MTN;  }
             if(phoneValid )  {   return UssdProfile.Carrier.SYRIATEL;   }
             else { return UssdProfile.Carrier.OTHER;   }
    }

    public void setPhone(String number) {
            this.phone=number;
    }

    public void setGroupId(int groupId) {
        this.groupId=groupId;
    }

    public void setName(String name) {
        this.name=name;
    }

    public void setAltPhone(String altPhone) {
        this.altPhone=altPhone;
    }

    public void setTypeId(int type) {
            this.typeId=type;
    }

    public void setDiscount(double discount) {
        this.discount=discount;
    }

    public void setUnitPrice(double unitPrice) {
    this.unitPrice=unitPrice;
    }
}
