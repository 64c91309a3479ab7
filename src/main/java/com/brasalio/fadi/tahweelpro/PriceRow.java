/*
 * Serializable holder for one price line with quantity, count, price and amount. Amount is stored
 * as given and is never computed from price and quantity. Count has a getter but no setter, so
 * only code in the same package writes it.
 */
package com.brasalio.fadi.tahweelpro;

import java.io.Serializable;

public class PriceRow implements Serializable {
    int quantity, count;
    double price, amount;

    public int getCount() {
        return count;
    }

    public double getAmount() {
        return amount;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
