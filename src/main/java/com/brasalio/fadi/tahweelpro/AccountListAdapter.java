/*
 * Shows a list of Subscriber accounts, lets the user narrow it by typed text, and on a row tap
 * passes the account to the listener and then to the screen or dialog that the mode string names.
 * The constructor starts with the visible list and the full list as the same object. The filter
 * matches the query against name, altPhone and phone, and publishResults swaps in the matches and
 * refreshes. bindRow sets each row's text, visibility and colours by mode and carrier, then
 * installs the tap handler. allItems and rowView are static, so every instance shares them, and
 * the most recently constructed adapter's list is what any filter searches.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pickers.AccountPicker;
import app.model.ArgChecks;
import app.retail.UssdProfile;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Static, so constructing any adapter replaces the list that every instance's filter searches
     * and falls back to on an empty query.
     */
    private static List allItems;
    /**
     * Overwritten by each onCreateViewHolder, so it holds the last inflated row; the tap handler
     * only uses it for its Context when starting statment_detail.
     */
    static View rowView;
    Context context;
    private final AccountPicker.AccountListener listener;
    private List visibleItems;

    /**
     * Compared with equals throughout bindRow and the tap handler, so the usage passed to the
     * constructor must not be null.
     */
    String mode = "";

    /**
     * Both lists point at the same object until a filter result is published, so item count and
     * filtering start from the whole list; the parent activity's soft keyboard is also set to stay
     * hidden.
     */
    public AccountListAdapter(List items, Activity parentActivity, Context ctx, String usage, AccountPicker.AccountListener listener) {
        allItems = items;
        visibleItems = items;
        context = ctx;
        mode = usage;
        this.listener = listener;
        parentActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row, parent, false);
        return new AccountViewHolder(rowView);
    }

    // Doubles single quotes so an account name can sit inside a quoted SQL literal.
    private static String escapeQuotes(String value) {
        // A null name stays null, and String.format then writes the text null into the clause.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Every element of visibleItems must be a Subscriber, or the cast throws ClassCastException.
     */
    public void bindRow(AccountViewHolder holder, int position) {
        final Subscriber account = ((Subscriber) (visibleItems.get(position)));

        // In these two modes the phone line shows altPhone, turned red when it contains either
        // escaped sequence; a null altPhone throws at the contains call.
        if (mode.equals("dept") || mode.equals("purchmain")) {
            holder.phoneView.setText(account.altPhone);
            holder.codeView.setVisibility(View.GONE);
            if (account.altPhone.contains("\u0644\u0647") || account.altPhone.contains("\u0644\u0640\u0647"))
                holder.phoneView.setTextColor(Color.RED);
            else
                holder.phoneView.setTextColor(Color.BLACK);
        } else {
            // Rows whose name equals this fixed label get a red name and all others black, so
            // recycled rows are reset each time.
            if (account.name.equals("عرض كل الحسابات"))
                holder.nameView.setTextColor(Color.RED);
            else
                holder.nameView.setTextColor(Color.BLACK);
            holder.codeView.setVisibility(View.GONE);
            holder.phoneView.setText(account.altPhone);
            holder.codeView.setText(account.phone);

            // Among the modes reaching this branch, only fast keeps the phone line visible.
            if (mode.equals("fast"))
                holder.phoneView.setVisibility(View.VISIBLE);
            else
                holder.phoneView.setVisibility(View.GONE);
        }

        // These two checks run after the branches above, so chooser and main_activity override
        // whatever visibility those branches set.
        if (mode.equals("chooser")) {
            holder.phoneView.setVisibility(View.GONE);
            holder.codeView.setVisibility(View.GONE);
        }

        if (mode.equals("main_activity")) {
            holder.phoneView.setVisibility(View.VISIBLE);
            holder.codeView.setVisibility(View.VISIBLE);
        }

        // mark the row with the carrier's colour
        if (account.getCarrier() == UssdProfile.Carrier.MTN)
            holder.companySignView.setBackgroundResource(R.color.Orange);
        // A carrier other than these two sets no background here, so a recycled row keeps the
        // colour from whatever account it showed before.
        if (account.getCarrier() == UssdProfile.Carrier.SYRIATEL)
            holder.companySignView.setBackgroundResource(R.color.Brown);

        holder.nameView.setText(account.name);

        // account is final, so each row's handler keeps its own account; the listener is always
        // told first, then the mode-specific action runs.
        holder.backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAccountSelected(account, false);
                if (mode.equals("fast")) {
                    ((fast) context).phoneField.setText(account.altPhone, false);
                    ((fast) context).qtyField.requestFocus();
                    ((fast) context).updatePhoneHistory();
                    ((fast) context).nameText.setText(account.name);
                    ((fast) context).nameText.setVisibility(View.VISIBLE);
                } else if (mode.equals("dept")) {
                    // For example a name O'Neil becomes the clause " tmain.name like 'O''Neil'
                    // AND iscash != 'y'", stored under where together with the account and source
                    // pay before statment_detail starts.
                    ArgChecks.put(String.format(" tmain.name like '%s'  AND iscash != 'y'", escapeQuotes(account.name)), "where");
                    ArgChecks.put(account, "account");
                    ArgChecks.put("pay", "source");
                    rowView.getContext().startActivity(new Intent(context, statment_detail.class));
                } else if (mode.equals("purchmain")) {
                    // Unlike dept, this clause begins with and, filters on ta.name, and is stored
                    // with source purch.
                    String likeString = String.format(" and ta.name like '%s'  AND iscash != 'y'", escapeQuotes(account.name));
                    ArgChecks.put("purch", "source");
                    ArgChecks.put(likeString, "where");
                    ArgChecks.put(account, "account");
                    rowView.getContext().startActivity(new Intent(context, statment_detail.class));
                } else if (mode.equals("search")) {
                    ((pay_search) context).accountText.setText(account.name);
                    ((pay_search) context).searchParams = account;
                } else if (mode.equals("event")) {
                    // These modes write into the static instance of the dialog or fragment, so
                    // that instance must already exist when the row is tapped.
                    EventSearchFragment.instance.accountEdit.setText(account.name);
                    EventSearchFragment.instance.subscriber = account;
                } else if (mode.equals("addpay")) {
                    // Only the account's groupId is handed over here, not the Subscriber itself.
                    AddPaymentDialog.instance.accountId = account.groupId;
                    AddPaymentDialog.instance.accountText.setText(account.name);
                } else if (mode.equals("addpurch")) {
                    PurchaseDialog.instance.selectedAccount = account;
                    PurchaseDialog.instance.accountInput.setText(PurchaseDialog.instance.selectedAccount.name, false);
                } else if (mode.equals("addnew")) {
                    ((addNew) context).nameField.setText(account.name, false);
                    ((addNew) context).phoneField.requestFocus();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so the RecyclerView shows only current matches.
        return visibleItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((AccountViewHolder) holder, position);
    }

    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // A null constraint throws here, because toString is called without a check.
                String str = constraint.toString();

                List filteredList = new ArrayList();

                if (str.isEmpty()) {
                    // An empty query restores the full list itself, not a copy.
                    filteredList = allItems;
                } else {
                    try {
                        for (Object item : allItems) {
                            Subscriber c = ((Subscriber) item);

                            // && binds tighter than ||, so each null check guards only its own
                            // field; for example the query "09" matches any account whose name,
                            // altPhone or phone contains 09, ignoring case.
                            if (c.name != null && c.name.toLowerCase().contains(str.toLowerCase())
                                    || c.altPhone != null && c.altPhone.toLowerCase().contains(str.toLowerCase()) || (c.phone) != null && c.phone.toLowerCase().contains(str.toLowerCase())) {
                                filteredList.add(item);
                            }
                        }

                        // If anything in the loop throws, no list is returned and visibleItems
                        // keeps its previous contents.

                    } catch (Exception e) {
                        // A null result makes publishResults skip the update.
                        filteredList = null;
                    }
                }

                FilterResults filterResults = new FilterResults();
                // Only publishResults, on the UI thread, replaces visibleItems.
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                if (filterResults.values != null) {
                    // The cast needs an ArrayList, and on an empty query that means allItems
                    // itself must be one.
                    visibleItems = (ArrayList) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView codeView;
        public TextView phoneView;
        public ImageView sendView;
        public LinearLayout backLayout;
        public View companySignView;

        public AccountViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            codeView = (TextView) itemView.findViewById(R.id.code);
            phoneView = (TextView) itemView.findViewById(R.id.phone);
            backLayout = (LinearLayout) itemView.findViewById(R.id.back);

            companySignView = itemView.findViewById(R.id.companySign);
            // The send button is hidden on every row.
            sendView = (ImageView) itemView.findViewById(R.id.btnSend);
            sendView.setVisibility(View.GONE);

        }
    }

}
