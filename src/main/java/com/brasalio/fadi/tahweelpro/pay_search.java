/*
 * Collects search filters and turns them into a SQL WHERE fragment for a detail screen: a date
 * range, an account, a set of profiles, a phone (pay only) and checkboxes that exclude kinds of
 * record. The "source" value read from ArgChecks in onCreate decides which input is hidden, which
 * account list is loaded and whether buildPayWhere or buildPurchWhere runs. The fragment and
 * searchParams are handed to ArgChecks under "where" and "account" before statment_detail is
 * started. Profiles start with all active ones selected, and updateProfileText summarizes the
 * selection. In LOCKED mode the screen shows a message and goes to CheckDataActivity instead.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.dialogs.Base64SwapDecoder;
import app.model.AccountListDialog;
import app.model.ArgChecks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class pay_search extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Its first entry is a placeholder whose name is the same literal the builders treat as "no
     * account filter".
     */
    private List accounts;
    /**
     * Cleared by the builders when no account is chosen, then passed to ArgChecks under "account".
     */
    public Subscriber searchParams;

    private static void onAccountPicked(Subscriber account, Boolean online)
    {

    }

    public List selectedProfiles;
    Button showDetailButton;
    TextView dateFromText;
    TextView dateToText;
    TextView accountText;
    TextView profileText;
    ImageButton accountButton;
    ImageButton profileButton;
    EditText phoneEdit;
    CheckBox cashCheck;
    CheckBox laterCheck;
    CheckBox showCashCheck;
    CheckBox openBalanceCheck;
    TahweelDatabase db;
    private List profiles;
    private String source;

    /**
     * Must run after setContentView, or findViewById returns null.
     */
    private void bindViews()
    {
        accountText = (TextView)findViewById(R.id.showaccount1);
        accountButton = (ImageButton)findViewById(R.id.showaccount);
        profileButton = (ImageButton)findViewById(R.id.getprofile);
        profileText = (TextView)findViewById(R.id.getprofile1);
        dateFromText = (TextView)findViewById(R.id.date_from);
        dateToText = (TextView)findViewById(R.id.date_to);
        cashCheck = (CheckBox)findViewById(R.id.c_cash);
        laterCheck = (CheckBox)findViewById(R.id.c_later);
        showCashCheck = (CheckBox)findViewById(R.id.c_showcash);
        openBalanceCheck = (CheckBox)findViewById(R.id.c_openbalance);
        phoneEdit = (EditText)findViewById(R.id.phone);
        showDetailButton = (Button)findViewById(R.id.B_showDetail);
        accountButton.setOnClickListener(this);
        accountText.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        profileText.setOnClickListener(this);
        dateToText.setOnClickListener(this);
        dateFromText.setOnClickListener(this);
        showDetailButton.setOnClickListener(this);
    }

    private String buildPayWhere()
    {
        // Both dates are inserted as quoted literals, and BETWEEN includes both ends.
        String s1 = (new StringBuilder(" ")).append(String.format("  date between '%s' AND '%s'", new Object[] {
            dateFromText.getText().toString(), dateToText.getText().toString()
        })).toString();
        String where;
        // An empty field or the placeholder account's name means no name filter and resets
        // searchParams to empty values.
        if(accountText.getText().toString().isEmpty() || accountText.getText().toString().equals("\u0639\u0631\u0636 \u0643\u0644 \u0627\u0644\u062D\u0633\u0627\u0628\u0627\u062A"))
        {
            searchParams.groupId = 0;
            searchParams.name = "";
            searchParams.phone = "";
            searchParams.altPhone = "";
        } else
        {
            // Quotes are doubled so the text stays inside the SQL literal: ab'c becomes ab''c.
            s1 = (new StringBuilder(String.valueOf(s1))).append(String.format(" AND tmain.name like '%s'", new Object[] {
                accountText.getText().toString().replace("'", "''")
            })).toString();
        }
        ArgChecks.put(searchParams, "account");
        // %1$s is used twice, so the same phone text is matched against both t.phone and t.code.
        s1 = (new StringBuilder(String.valueOf(s1))).append(phoneEdit.getText().toString().isEmpty() ? "" : String.format(" AND (t.phone like '%1$s' OR t.code like '%1$s')", new Object[] {
            phoneEdit.getText().toString().replace("'", "''")
        })).toString();
        // The "all" label or an empty selection adds no profile filter.
        if(profileText.getText().toString().equals("\u0643\u0644 \u0627\u0644\u0646\u0645\u0627\u0630\u062C") || selectedProfiles.size() == 0)
        {
            where = s1;
        } else
        {
            String profileList = (new StringBuilder(String.valueOf(s1))).append(" AND t.profilename in ( ").toString();
            Statement accountprofile;
            // The update clause appends each serial and a comma after the body reads it: serials 3
            // and 7 give "in ( 3,7,", then "#" is added and ",#" becomes ")", giving "in ( 3,7)".
            for(Iterator iterator = selectedProfiles.iterator(); iterator.hasNext(); profileList = (new StringBuilder(String.valueOf(profileList))).append(accountprofile.serialNumber).append(",").toString())
            {
                accountprofile = (Statement)iterator.next();
            }

            // the trailing comma becomes the closing bracket
            s1 = (new StringBuilder(String.valueOf(profileList))).append("#").toString();
            where = s1.replace(",#", ")");
        }
        // Each unchecked box excludes one dir value: cash 'y', later 'n', show-cash 'p'.
        s1 = (new StringBuilder(where)).append(cashCheck.isChecked() ? " " : "AND dir != 'y'").toString();
        s1 = (new StringBuilder(String.valueOf(s1))).append(laterCheck.isChecked() ? "" : " AND dir != 'n'").toString();
        s1 = (new StringBuilder(String.valueOf(s1))).append(showCashCheck.isChecked() ? "" : "AND dir != 'p'").toString();
        return s1;
    }

    private String buildPurchWhere()
    {
        // Unlike the pay builder, this one starts with " AND" and has no phone condition.
        String s1 = (new StringBuilder(" ")).append(String.format(" AND date between '%s' AND '%s'", new Object[] {
            dateFromText.getText().toString(), dateToText.getText().toString()
        })).toString();
        String where;
        if(accountText.getText().toString().isEmpty() || accountText.getText().toString().equals("\u0639\u0631\u0636 \u0643\u0644 \u0627\u0644\u062D\u0633\u0627\u0628\u0627\u062A"))
        {
            searchParams.groupId = 0;
            searchParams.name = "";
            searchParams.phone = "";
            searchParams.altPhone = "";
        } else
        {
            s1 = (new StringBuilder(String.valueOf(s1))).append(String.format(" AND ta.name like '%s'", new Object[] {
                accountText.getText().toString().replace("'", "''")
            })).toString();
        }
        ArgChecks.put(searchParams, "account");
        if(profileText.getText().toString().equals("\u0643\u0644 \u0627\u0644\u0646\u0645\u0627\u0630\u062C") || selectedProfiles.size() == 0)
        {
            where = s1;
        } else
        {
            // The list starts with 0, so serial 5 alone gives "tp.profile in (0, 5)".
            String profileList = (new StringBuilder(String.valueOf(s1))).append(" AND tp.profile in (0, ").toString();
            Statement accountprofile;
            for(Iterator iterator = selectedProfiles.iterator(); iterator.hasNext(); profileList = (new StringBuilder(String.valueOf(profileList))).append(accountprofile.serialNumber).append(",").toString())
            {
                accountprofile = (Statement)iterator.next();
            }

            // the trailing comma becomes the closing bracket
            s1 = (new StringBuilder(String.valueOf(profileList))).append("#").toString();
            where = s1.replace(",#", ")");
        }
        // Same exclusions as the pay builder but on iscash; the open-balance box adds a fourth one
        // that drops tp.type 'o'.
        s1 = (new StringBuilder(where)).append(cashCheck.isChecked() ? " " : "AND iscash != 'y'").toString();
        s1 = (new StringBuilder(String.valueOf(s1))).append(laterCheck.isChecked() ? "" : " AND iscash != 'n'").toString();
        s1 = (new StringBuilder(String.valueOf(s1))).append(showCashCheck.isChecked() ? "" : "AND iscash != 'p'").toString();
        s1 = (new StringBuilder(String.valueOf(s1))).append(openBalanceCheck.isChecked() ? "" : "AND tp.type != 'o'").toString();
        return s1;
    }

    public void updateProfileText()
    {
        // When every active profile is selected, the "all" label is shown, and that label is what
        // the builders test for.
        if(selectedProfiles.size() == profiles.size())
        {
            profileText.setText("\u0643\u0644 \u0627\u0644\u0646\u0645\u0627\u0630\u062C");
        } else
        {
            String s = "";
            Statement accountprofile;
            for(Iterator iterator = selectedProfiles.iterator(); iterator.hasNext(); s = (new StringBuilder(String.valueOf(s))).append(accountprofile.label).append(",").toString())
            {
                accountprofile = (Statement)iterator.next();
            }

            // The "." marks the end so ",." can strip the trailing comma: labels A and B give
            // "A,B,." and then "A,B"; an empty selection leaves just ".".
            String s1 = (new StringBuilder(String.valueOf(s))).append(".").toString();
            s1 = s1.replace(",.", "");
            profileText.setText(s1);
        }
    }

    @Override
    public void onClick(View view)
    {
        DialogFragment dialogfragment;
        if(view.getId() == R.id.showaccount || view.getId() == R.id.showaccount1)
        {
            // The chosen account and online flag are forwarded to onAccountPicked.
            dialogfragment = AccountSearchDialog.newInstance("search", accounts, (account, online) -> {
                onAccountPicked(account, online);
            } );
        } else
        if(view.getId() == R.id.getprofile1 || view.getId() == R.id.getprofile)
        {
            // The dialog receives the full profile list and the current selection.
            dialogfragment = AccountListDialog.newInstance("search", profiles, selectedProfiles);
        } else
        {
            TextView dateText;
            if(view.getId() == R.id.date_from)
            {
                dateText = dateFromText;
            } else
            if(view.getId() == R.id.date_to)
            {
                dateText = dateToText;
            } else
            {
                // Show-detail stores a fragment only for "pay", "purch" or "open", but the detail
                // screen is started for any source.
                if(view.getId() == R.id.B_showDetail)
                {
                    ArgChecks.put(source, "source");
                    String where;
                    if("pay".equals(source))
                    {
                        where = buildPayWhere();
                        ArgChecks.put(where, "where");
                    } else
                    {
                        if("purch".equals(source) || "open".equals(source))
                        {
                            where = buildPurchWhere();
                            ArgChecks.put(where, "where");
                        }
                    }
                    startActivity(new Intent(this, statment_detail.class));
                }
                // Show-detail and unknown ids return here, so only the two dialog branches reach
                // the show call below.
                return;
            }
            // Both date fields use the same picker, which writes into the chosen TextView.
            AppPrefs.showDatePicker(dateText, this);
            return;
        }
        dialogfragment.show(getFragmentManager(), null);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pay_search);
        // In LOCKED mode the screen closes before any view is bound.
        if(DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED)
        {
            AppPrefs.showToast(this, Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), 1);
            startActivity(new Intent(this, CheckDataActivity.class));
            finish();
            return;
        } else
        {
            bindViews();
            searchParams = new Subscriber();
            // When source is null, both the phone field and the open-balance box stay visible, and
            // only the placeholder account is loaded.
            source = (String)ArgChecks.get("source");
            if(source != null)
            {
                if(source.equals("pay"))
                {
                    // The open-balance box is read only by buildPurchWhere, and
                    // the phone field only by buildPayWhere.
                    openBalanceCheck.setVisibility(View.GONE);
                } else
                {
                    phoneEdit.setVisibility(View.GONE);
                }
            }
            db = TahweelDatabase.getInstance(this);
            // Dashes become slashes, so a-b-c is shown as a/b/c.
            dateToText.setText(AppPrefs.getCurrentDate().replace("-", "/").replace("-", "/"));
            dateFromText.setText(AppPrefs.defaultDate);
            selectedProfiles = new ArrayList();
            profiles = new ArrayList();
            profiles = TahweelDatabase.getInstance(this).getActiveProfiles();
            // Everything starts selected, so the builders add no profile filter until the
            // selection changes.
            selectedProfiles.addAll(profiles);
            accounts = new ArrayList();
            // The placeholder goes first so it heads the search dialog's list; its name matches
            // the literal the builders check.
            Subscriber account = new Subscriber();
            account.name = "\u0639\u0631\u0636 \u0643\u0644 \u0627\u0644\u062D\u0633\u0627\u0628\u0627\u062A";
            account.altPhone = "";
            account.phone = "";
            accounts.add(account);
            if("pay".equals(source))
            {
                // "pay" loads contacts by name, while "purch" and "open" load accounts; any other
                // source keeps only the placeholder.
                accounts.addAll(TahweelDatabase.getInstance(this).getContactsByName());
                return;
            } else
            {
                if("purch".equals(source) || "open".equals(source))
                {
                    accounts.addAll(TahweelDatabase.getInstance(this).getAccounts());
                    return;
                }
            }
        }
    }
}
