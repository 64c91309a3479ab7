/*
 * Builds the accounts tab. It inflates the layout, wires eight tappable rows to one click handler,
 * and routes each tap to one of three places: a PurchaseDialog preloaded with a fresh
 * TransactionRecord and a one-letter type code, an account-creation dialog, or another screen.
 * Screens opened by intent get their arguments through ArgChecks.put, which is always called
 * before the intent starts so the target can read them on creation. bindViews must run after
 * inflation in onCreateView, because onClick matches taps by the view ids bound there.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import dialog.AccountCreateDialog;
import app.model.AccountType;
import app.model.ArgChecks;

public class AccountsFragment extends android.support.v4.app.Fragment implements android.view.View.OnClickListener {
    /**
     * Row layouts bound in bindViews. Each id bound here has its own branch in onClick.
     */
    LinearLayout addNewLayout, openBalanceLayout, statementLayout, payLayout, pastDebtLayout, supplierAccountsLayout, showOpenBalanceLayout, addAccountLayout;
    /**
     * Shared database instance, fetched in onCreateView with the fragment's context.
     */
    private TahweelDatabase store;

    private void bindViews(View view) {
        addNewLayout = (LinearLayout) view.findViewById(R.id.addnew);
        addAccountLayout = (LinearLayout) view.findViewById(R.id.btnAddNewAccount);
        openBalanceLayout = (LinearLayout) view.findViewById(R.id.openbalance);
        statementLayout = (LinearLayout) view.findViewById(R.id.showstatment);
        payLayout = (LinearLayout) view.findViewById(R.id.addpay);
        pastDebtLayout = (LinearLayout) view.findViewById(R.id.addpastdept);
        supplierAccountsLayout = (LinearLayout) view.findViewById(R.id.showSupplierAccounts);
        showOpenBalanceLayout = (LinearLayout) view.findViewById(R.id.showopenbalance);
        addNewLayout.setOnClickListener(this);
        openBalanceLayout.setOnClickListener(this);
        statementLayout.setOnClickListener(this);
        payLayout.setOnClickListener(this);
        pastDebtLayout.setOnClickListener(this);
        supplierAccountsLayout.setOnClickListener(this);
        showOpenBalanceLayout.setOnClickListener(this);
        addAccountLayout.setOnClickListener(this);
    }

    private static void onAccountCreated(Subscriber account) {
    }

    /**
     * Passes null as the first argument and onAccountCreated as the creation callback. The dialog
     * is shown on the activity's platform FragmentManager (getFragmentManager, not the support
     * one) under the tag "createAccount".
     */
    private void showCreateAccountDialog() {
        AccountCreateDialog.newInstance(null, AccountsFragment::onAccountCreated).show(getActivity().getFragmentManager(), "createAccount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View view = inflater.inflate(R.layout.tab_fragment_2, container, false);
        // Fetched before bindViews, so the store is set by the time any click can arrive.
        store = TahweelDatabase.getInstance(getContext());
        bindViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Stays null in the dialog branches, which then fall through to the null check and start
        // nothing. Only the supplier-accounts and opening-balance-list branches set it.
        Intent intent = null;
        if (v.getId() == R.id.addnew) {
            TransactionRecord accountTransaction = new TransactionRecord();
            // Purchase, payment and past-debt entries share flag 0, status 0 and an empty phone.
            // They differ only in the type code ("p", "u", "h") and the dialog title.
            accountTransaction.flag = 0;
            accountTransaction.status = 0;
            accountTransaction.phone = "";
            PurchaseDialog.newInstance(0, "p", accountTransaction, "شراء ", "main").show(getActivity().getFragmentManager(), null);
        } else if (v.getId() == R.id.openbalance) {
            TransactionRecord accountTransaction = new TransactionRecord();
            // Opening balance is the only case with flag 1. It stores a fixed label in the phone
            // field and leaves status at its default.
            accountTransaction.flag = 1;
            accountTransaction.phone = "رصيد افتتاحي";
            PurchaseDialog.newInstance(0, "o", accountTransaction, "اضافة رصيد افتتاحي", "main").show(getActivity().getFragmentManager(), null);
        } else if (v.getId() == R.id.showstatment) {
            // ArgChecks.put takes the value first and the key second, so this stores "purch" under
            // "source". It returns early because it starts its own intent.
            ArgChecks.put("purch", "source");
            intent = new Intent(getActivity(), pay_search.class);
            startActivity(intent);
            return;
        } else if (v.getId() == R.id.addpay) {
            TransactionRecord accountTransaction = new TransactionRecord();
            accountTransaction.flag = 0;
            accountTransaction.status = 0;
            accountTransaction.phone = "";
            PurchaseDialog.newInstance(0, "u", accountTransaction, "اضافة دفعة للموزع", "main").show(getActivity().getFragmentManager(), null);
        } else if (v.getId() == R.id.addpastdept) {
            TransactionRecord accountTransaction = new TransactionRecord();
            accountTransaction.flag = 0;
            accountTransaction.status = 0;
            accountTransaction.phone = "";
            PurchaseDialog.newInstance(0, "h", accountTransaction, "دين سابق للموزع", "main").show(getActivity().getFragmentManager(), null);
        } else if (v.getId() == R.id.showSupplierAccounts) {
            // The target screen reads the account type from the "accountType" key, so it must be
            // set before the intent is built.
            ArgChecks.put(AccountType.SUPPLIER, "accountType");
            intent = new Intent(requireContext(), accountedit.class);
        } else if (v.getId() == R.id.showopenbalance) {
            // The "where" value is an SQL fragment, not plain text. It filters on the same letter
            // "o" that the openbalance branch passes as its type code, so the statement shows only
            // opening-balance entries.
            ArgChecks.put("AND tp.type = 'o'", "where");
            ArgChecks.put("open", "source");
            intent = new Intent(getActivity(), statment_detail.class);
        } else if (v.getId() == R.id.btnAddNewAccount) {
            showCreateAccountDialog();
            return;
        } else {
            // Taps on any other view do nothing.
            return;
        }
        if (intent != null)
            startActivity(intent);
    }
}
