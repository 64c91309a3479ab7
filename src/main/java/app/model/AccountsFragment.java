/*
 * Main accounts tab. onCreateView inflates tab_fragment_1, gets the TahweelDatabase instance and
 * binds five LinearLayout buttons whose clicks all go to this fragment's onClick. onClick
 * dispatches on the view id. Two buttons start activities after a call to ArgChecks.put with a
 * value and a key name, one opens AccountCreateDialog, and two open AddPaymentDialog. All dialogs
 * are shown on getActivity().getFragmentManager(), the activity's framework manager, not this
 * support Fragment's own.
 */
package app.model;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dialog.AccountCreateDialog;

import com.brasalio.fadi.tahweelpro.AddPaymentDialog;
import com.brasalio.fadi.tahweelpro.R;
import com.brasalio.fadi.tahweelpro.Subscriber;
import com.brasalio.fadi.tahweelpro.TahweelDatabase;
import com.brasalio.fadi.tahweelpro.accountedit;
import com.brasalio.fadi.tahweelpro.pay_search;

public class AccountsFragment extends Fragment implements View.OnClickListener {
    LinearLayout addAccountButton;
    LinearLayout payButton;
    LinearLayout customerAccountsButton;
    LinearLayout payUsButton;
    LinearLayout deptButton;
    private TahweelDatabase appDatabase;

    private static void onAccountCreated(Subscriber account) {
    }

    private void showCreateAccountDialog() {
        // The lambda forwards the created Subscriber to onAccountCreated. The tag "createAccount"
        // names the dialog in the activity's fragment manager.
        AccountCreateDialog.newInstance(null, "", "", "", Boolean.TRUE,
                Boolean.FALSE, account -> onAccountCreated(account)).show(getActivity().getFragmentManager(), "createAccount");
    }


    /**
     * Each id must exist in tab_fragment_1, because setOnClickListener is called on every lookup
     * result with no null check.
     */
    private void bindViews(View view) {
        deptButton = (LinearLayout) view.findViewById(R.id.showdept);
        addAccountButton = (LinearLayout) view.findViewById(R.id.btnAddNewAccount);
        customerAccountsButton = (LinearLayout) view.findViewById(R.id.showCustomerAccounts);
        payButton = (LinearLayout) view.findViewById(R.id.addpay);
        payUsButton = (LinearLayout) view.findViewById(R.id.addpayus);

        deptButton.setOnClickListener(this);
        addAccountButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        payUsButton.setOnClickListener(this);
        customerAccountsButton.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.showdept) {
            // The ArgChecks call comes before startActivity, so whatever it records is set before
            // pay_search is launched.
            ArgChecks.put("pay", "source");
            Intent myIntent = new Intent(getActivity(), pay_search.class);
            startActivity(myIntent);
        } else if (v.getId() == R.id.btnAddNewAccount) {
            showCreateAccountDialog();
        } else if (v.getId() == R.id.addpay) {
            // Both payment buttons open the same dialog. They differ only in the second argument,
            // 1 here and -1 for addpayus, and in the title text.
            AddPaymentDialog.newInstance(0, 1, null,
                    "دفعة من الزبون", "main").show(getActivity().getFragmentManager(), null);
        } else if (v.getId() == R.id.addpayus) {
            AddPaymentDialog.newInstance(0, -1, null,
                    "دين لنا على الزبون", "main").show(
                    getActivity().getFragmentManager(), null);
        } else if (v.getId() == R.id.showCustomerAccounts) {
            // The enum constant itself is passed with the "accountType" key name, before
            // accountedit starts.
            ArgChecks.put(AccountType.CUSTOMER, "accountType");
            Intent myIntent = new Intent(getActivity(), accountedit.class);
            startActivity(myIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_fragment_1, container, false);
        appDatabase = TahweelDatabase.getInstance(getContext());
        bindViews(rootView);
        return rootView;
    }
}
