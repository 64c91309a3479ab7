/*
 * Filter dialog for an eventmain host: it gathers a date range, account, phone, code and cash
 * options and turns them into a SQL condition string. Clicking show-detail has the host rebuild
 * its profile filter and stores the condition in the host's dateWhere. The host then rebuilds its
 * where clause and reloads totals before the dialog closes. The account and profile buttons open
 * picker dialogs fed from accountChoices and allAccounts, and each date field opens a date picker
 * for itself. ShowAll decides whether the account, phone, code and profile controls appear at all.
 */
package com.brasalio.fadi.tahweelpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialogs.WidthRatioDialogFragment;
import app.model.AccountListDialog;

import java.util.ArrayList;
import java.util.List;

public class EventSearchFragment extends WidthRatioDialogFragment implements View.OnClickListener {
    /**
     * Reset on each onCreateView; buildQuery reads its groupId.
     */
    public Subscriber subscriber;

    EditText accountEdit;
    EditText phoneEdit;
    EditText codeEdit;


    TextView dateFromText;
    TextView dateToText;
    Button showDetailButton;
    View rootView;
    CheckBox cashCheck;
    TahweelDatabase db;
    CheckBox laterCheck, showCashCheck;
    LinearLayout codeLayout, phoneLayout, profileLayout;
    TextView profileLabel;
    ImageButton accountButton;
    /**
     * Its first entry carries the same label that buildQuery treats as no account filter.
     */
    private List accountChoices;
    ImageButton profileButton;
    private List allAccounts;
    /**
     * Static handle to the dialog most recently made by newInstance or recreated in onCreateView.
     */
    public static EventSearchFragment instance;

    /**
     * Must run after inflation and before any view field is used; it fills every view field and
     * routes six controls' clicks to onClick.
     */
    private void bindViews (View rootView) {
        accountEdit = (EditText) rootView.findViewById(R.id.showaccount1);
        accountButton = (ImageButton) rootView.findViewById(R.id.showaccount);
        phoneLayout =  (LinearLayout) rootView.findViewById(R.id.phonel);
        codeLayout =  (LinearLayout) rootView.findViewById(R.id.codel);
        profileLayout =  (LinearLayout) rootView.findViewById(R.id.profiell);
        profileButton = (ImageButton) rootView.findViewById(R.id.getprofile);
        profileLabel = (TextView) rootView.findViewById(R.id.getprofile1);
        dateFromText = (TextView) rootView.findViewById(R.id.date_from);
        dateToText = (TextView) rootView.findViewById(R.id.date_to);
        cashCheck = (CheckBox)rootView.findViewById(R.id.c_cash);
        laterCheck = (CheckBox)rootView.findViewById(R.id.c_later);
        showCashCheck = (CheckBox)rootView.findViewById(R.id.c_showcash);
         phoneEdit = (EditText) rootView.findViewById(R.id.phone);
         codeEdit = (EditText) rootView.findViewById(R.id.code);

         showDetailButton = (Button)rootView.findViewById(R.id.B_showDetail);
        accountButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        profileLabel.setOnClickListener(this);
        dateToText.setOnClickListener(this);
        dateFromText.setOnClickListener(this);
        showDetailButton.setOnClickListener(this);

    }

    /**
     * Accounts and showAll are held in fields, and showAll in the bundle too. ShowAll must be
     * non-null because onCreateView unboxes it.
     */
    public static EventSearchFragment newInstance(List accounts, Boolean showAll) {

        instance = new EventSearchFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("showAll", showAll);

        instance.setArguments(bundle);
        instance.accounts = accounts;
        instance.showAll = showAll;
        return instance;
    }

    /**
     * Boxed so that null can mark a fragment the system recreated without newInstance.
     */
    private Boolean showAll ;
    private  static void onAccountPicked(Subscriber subscriber, Boolean firstBalance) {
    }
    @Override
    public void onClick(View v) {
        if (v.getId() ==R.id.showaccount) {

            AccountSearchDialog
                    .newInstance("event", accountChoices, (subs, firstBalance) -> onAccountPicked(subs, firstBalance)).show(getFragmentManager(), null);
        }
        else if (v.getId() ==R.id.getprofile1 || v.getId() ==R.id.getprofile)
        {

            // Accounts must be non-null for size(); when it is empty, allAccounts is passed in its
            // place as the third argument.
            AccountListDialog a =  AccountListDialog.
                    newInstance("event", allAccounts, accounts.size()==0 ? allAccounts :accounts);

            a.show(getFragmentManager(),null);
        }
        else if (v.getId() ==R.id.date_from)
        {
            AppPrefs.showDatePicker (dateFromText, getActivity());
        }
        else if (v.getId() ==R.id.date_to)
        {

            AppPrefs.showDatePicker (dateToText, getActivity());
        }
        else if (v.getId() ==R.id.B_showDetail) {
            ((eventmain)getActivity()).buildProfileFilter();
            // '#' stands for the SQL wildcard '%' until the query is complete
            ((eventmain)getActivity()).dateWhere = buildQuery().replace("#","%");

            ((eventmain)getActivity()).buildWhereClause();
            ((eventmain)getActivity()).reloadTotals();
            dismiss();
        }
    }

    private String buildQuery()
    {
        // Example: dates A to B, account text ab'c with no picked account, phone 09, code empty,
        // both boxes unchecked gives "AND date between 'A' AND 'B' AND tmain.name like '#ab''c#'
        // AND (t.phone like '#09#')AND iscash != 'y' AND iscash != 'n'" before the caller swaps
        // '#' for '%'.
        String query = " ";



        query += String.format(" AND  date between '%s' AND '%s'", dateFromText.getText().toString(), dateToText.getText().toString());
        // OnCreateView sets subscriber to a new Subscriber with no id, as the all-accounts entry
        // has, so the account-name filter applies unless an account was picked.
        if (subscriber != null && subscriber.groupId != 0)
        {
            query += String.format(" AND tmain.id = %s", subscriber.groupId);

        }
        else if (!accountEdit.getText().toString().isEmpty() && !accountEdit.getText().toString().equals("عرض كل الحسابات"))
        {
            // Doubling each single quote keeps the typed text inside the SQL string literal; the
            // phone and code filters do the same.
            query += String.format(" AND tmain.name like '#%s#'", accountEdit.getText().toString().replace("'", "''"));
        }
        query += phoneEdit.getText().toString().isEmpty() ? "" : String.format(" AND (t.phone like '#%1$s#')", phoneEdit.getText().toString().replace("'", "''"));

        query +=codeEdit.getText().toString().isEmpty() ? "" : String.format(" AND (t.code like '#%1$s#')",codeEdit.getText().toString().replace("'", "''"));

        // An unchecked box excludes its kind: cash off drops iscash 'y' rows, later off drops 'n'
        // rows, and with both off both kinds are excluded.
        query += !cashCheck.isChecked() ? "AND iscash != 'y'" :" ";
        query += !laterCheck.isChecked() ? " AND iscash != 'n'" :"";
        return query ;
    }
    /**
     * Profiles the search is limited to; newInstance sets it, or onCreateView copies the host's
     * profileWhere.
     */
    public List accounts;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Recreated by the system without newInstance: showAll comes back from the bundle, the
        // profile list is the host's own again, and the pickers find this dialog.
        if (showAll == null) {
            instance = this;
            showAll = getArguments().getBoolean("showAll");
            // The host must be an eventmain; this cast and those in onClick throw
            // ClassCastException otherwise.
            accounts = ((eventmain) getActivity()).profileWhere;
        }
        rootView = inflater.inflate(R.layout.event_search_fragment, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        bindViews(rootView);
        subscriber = new Subscriber();
        db = TahweelDatabase.getInstance(getActivity());
        // The end date is today with '-' turned into '/'; buildQuery copies both date texts into
        // the between clause exactly as shown.
        dateToText.setText(AppPrefs.getCurrentDate().replace("-", "/").replace("-", "/"));
        dateFromText.setText(AppPrefs.getDateOffset(-10));
        allAccounts = new ArrayList<>();
        // Active profiles form the full choice list for the profile picker.
        allAccounts = TahweelDatabase.getInstance(getActivity()).getActiveProfiles();

            // AccountChoices is built only in show-all mode. Otherwise the account controls are
            // hidden and the start date becomes AppPrefs.defaultDate instead of ten days back.
            if (showAll) {
                accountChoices = new ArrayList<>();
                Subscriber sub = new Subscriber();
                sub.name = "عرض كل الحسابات";
                sub.altPhone = "";
                sub.phone = "";
                accountChoices.add(sub);
                accountChoices.addAll(TahweelDatabase.getInstance(getActivity()).getContactsByName());
            }
            else
            {

                accountButton.setVisibility(View.GONE);
                accountEdit.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
                codeLayout.setVisibility(View.GONE);
                profileLayout.setVisibility(View.GONE);
                dateFromText.setText(AppPrefs.defaultDate);

            }




        return rootView;
    }


}
