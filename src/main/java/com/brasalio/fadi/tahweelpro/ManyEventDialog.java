/*
 * Dialog whose buttons dial tel: codes through AppPrefs.callWithSlot on a chosen SIM slot.
 * newInstance puts a list of Statement items and the prepaid flag into the arguments, and onCreate
 * reads them back. On each click, onClick scans the items for slot numbers and an order number,
 * using patterns chosen by prepaid, then dispatches by view id: to a fixed code, to one of two
 * helpers that add the order number and a count from an input field, or to a
 * ChangePasswordFragment. The helpers refuse an empty order number or one containing "$" or "&".
 */
package com.brasalio.fadi.tahweelpro;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.WidthRatioDialogFragment;

import toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ManyEventDialog extends WidthRatioDialogFragment implements View.OnClickListener {

    TextView mtnButton;
    TextView syriatelButton;
    EditText numberInput;
    TextView renewButton;
    TextView lastCashButton;
    EditText lastCashInput;
    /**
     * Boxed, so every condition in onClick unboxes it and it must not be null there; onCreate
     * always sets it from the arguments.
     */
    Boolean prepaid;
    View rootView;

    /**
     * Static, so it holds the dialog that newInstance built most recently.
     */
    static ManyEventDialog instance;
    /**
     * Holds Statement objects, and onClick casts each element.
     */
    List items;

    private void dialLastCash(Integer simSlot, String orderNumber) {
        // An empty order number means no item matched in onClick; in that case, or with "$" or
        // "&", a toast is shown and nothing is dialled.
        if (orderNumber.isEmpty() || orderNumber.contains("$") || orderNumber.contains("&")) {
            ToastHelper.error(getActivity(), "يرجى ضبط اعدادات التحويل", Toast.LENGTH_LONG).show();
            return;
        }

        // An empty or "0" count is rewritten to "1" in the field, so the code carries 0 after the
        // subtraction; the field must otherwise hold an integer. Typing 5 dials
        // *150*16*<order>*4#.
        if (lastCashInput.getText().toString().isEmpty() || lastCashInput.getText().toString().equals("0")) {
            lastCashInput.setText("1");
        }

        int cash = Integer.valueOf(lastCashInput.getText().toString()) - 1;
        String code = "*150*16*" + orderNumber + "*" + cash + "#";
        // Uri.encode escapes the '#', which would otherwise start a URI fragment and cut the code
        // short.
        String callUri = "tel:" + Uri.encode(code);

        AppPrefs.callWithSlot(callUri, simSlot, getActivity());
    }

    private void dialSyriatelCode(Integer simSlot, String orderNumber) {
        if (orderNumber.isEmpty() || orderNumber.contains("$") || orderNumber.contains("&")) {
            ToastHelper.error(getActivity(), "يرجى ضبط اعدادات التحويل", Toast.LENGTH_LONG).show();
            return;
        }

        // Same rule as dialLastCash, but it uses the number field and a different prefix; an entry
        // of 3 dials with 2.
        if (numberInput.getText().toString().isEmpty() || numberInput.getText().toString().equals("0")) {
            numberInput.setText("1");
        }

        int cash = Integer.valueOf(numberInput.getText().toString()) - 1;
        String code = "*150*6*" + orderNumber + "*" + cash + "#";
        String callUri = "tel:" + Uri.encode(code);
        AppPrefs.callWithSlot(callUri, simSlot, getActivity());
    }

    /**
     * Items and prepaid are kept in the arguments bundle too, so a recreated dialog reads them
     * back in onCreate.
     */
    public static ManyEventDialog newInstance(List events, Boolean prepaid) {
        instance = new ManyEventDialog();
        instance.items = new ArrayList();
        instance.prepaid = prepaid;
        Bundle args = new Bundle();
        args.putSerializable("items", new ArrayList(events));
        args.putBoolean("prepaid", prepaid);
        instance.setArguments(args);
        // The caller's list replaces the empty list just assigned, and onCreate later swaps in the
        // copy kept in the arguments.
        instance.items = events;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments hold an ArrayList copy, so once onCreate has run, later changes to the
        // caller's list are not seen.
        items = (List) getArguments().getSerializable("items");
        prepaid = getArguments().getBoolean("prepaid");
    }

    @Override
    public void onClick(View v) {
        // Both slots default to 0 and the order number to empty when no item matches.
        Integer mtnSlot = 0;
        Integer simSlot = 0;
        String orderNumber = "";
        String callUri;

        // Each item's date is matched against the patterns for the current prepaid value, and its
        // name must parse as an integer slot. For the MTN slot the last matching item wins; for
        // the SIM slot and order number the first wins, because once orderNumber is set later
        // matches are skipped.
        for (Object x : items) {
            Statement statement = (Statement) x;

            if (statement.date.contains("*p*m#") && !statement.date.contains("c") && prepaid) {
                mtnSlot = Integer.valueOf(statement.name);
            }

            if (statement.date.contains("*c*p*m#") && !prepaid) {
                mtnSlot = Integer.valueOf(statement.name);
            }

            if (statement.date.contains("*1*m*p*p#") && prepaid && orderNumber.isEmpty()) {
                simSlot = Integer.valueOf(statement.name);
                // The order number is the item's time with "*1#" and then "*150*2*" removed; for
                // example "*150*2*123*1#" becomes "123".
                orderNumber = statement.time.replace("*1#", "").replace("*150*2*", "");
            }

            if (statement.date.contains("*c*c*1*m#") && !prepaid && orderNumber.isEmpty()) {
                simSlot = Integer.valueOf(statement.name);
                orderNumber = statement.time.replace("*1#", "").replace("*150*2*", "");
            }
        }

        // The MTN button dials a fixed code and ignores the order number and both inputs.
        if (v.getId() == R.id.mtn) {
            callUri = "tel:" + Uri.encode("*155*3#");
            AppPrefs.callWithSlot(callUri, mtnSlot, getActivity());
        } else if (v.getId() == R.id.syriatel) {
            dialSyriatelCode(simSlot, orderNumber);
        } else if (v.getId() == R.id.btnLastCash) {
            dialLastCash(simSlot, orderNumber);
        } else if (v.getId() == R.id.syr_renew) {
            ChangePasswordFragment.newInstance("r").show(getFragmentManager(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_manyevent, container, false);
        // requestFeature must run before the window's content is set, so it is called here, before
        // the dialog is shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mtnButton = (TextView) rootView.findViewById(R.id.mtn);
        syriatelButton = (TextView) rootView.findViewById(R.id.syriatel);
        numberInput = (EditText) rootView.findViewById(R.id.num);
        lastCashButton = (TextView) rootView.findViewById(R.id.btnLastCash);
        lastCashInput = (EditText) rootView.findViewById(R.id.etLastCash);

        // All the buttons share one listener, and onClick tells them apart by view id.
        mtnButton.setOnClickListener(this);
        syriatelButton.setOnClickListener(this);
        lastCashButton.setOnClickListener(this);

        renewButton = (TextView) rootView.findViewById(R.id.syr_renew);
        renewButton.setOnClickListener(this);

        // The renew button is always hidden
        renewButton.setVisibility(View.GONE);

        return rootView;
    }
}
