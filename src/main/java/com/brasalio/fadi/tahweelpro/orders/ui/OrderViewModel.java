/*
 * ViewModel with no state or behaviour beyond the framework base class.
 */
package com.brasalio.fadi.tahweelpro.orders.ui;

import android.arch.lifecycle.ViewModel;

public class OrderViewModel extends ViewModel {

    public OrderViewModel(){
        super();
    }
}
