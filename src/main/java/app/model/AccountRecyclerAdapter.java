/*
 * Shows PartyItem rows and opens AccountEditFragment for the tapped account. The constructor keeps
 * the list twice. The static allAccounts is the full source for filtering, and filteredAccounts is
 * what the adapter counts and binds; both start as the same list. getFilter narrows allAccounts on
 * a worker thread, and publishResults swaps filteredAccounts and then notifies, so positions given
 * to bindRow index the current filtered list. The child fragment manager is also kept in a static
 * field and used by every row's click listener.
 */
package app.model;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.AccountEditFragment;
import com.brasalio.fadi.tahweelpro.AppPrefs;
import com.brasalio.fadi.tahweelpro.R;

import java.util.ArrayList;
import java.util.List;

public class AccountRecyclerAdapter extends RecyclerView.Adapter implements Filterable {

    static FragmentManager fragmentManager;
    static View rowView;
    /**
     * Static, so constructing another adapter replaces the filtering source for every instance.
     */
    private static List allAccounts;
    private List filteredAccounts;
    Context context;


    public AccountRecyclerAdapter(List accounts, Activity activity, Context context,
                                  FragmentManager childFragmentManager) {
        allAccounts = accounts;
        filteredAccounts = accounts;

        this.context = context;
        AccountRecyclerAdapter.fragmentManager = childFragmentManager;
        // Also sets the activity's soft input mode so the keyboard stays hidden when the list
        // appears.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void bindRow(final AccountViewHolder accountViewHolder, int i) {
        final PartyItem account = (PartyItem) filteredAccounts.get(i);
        accountViewHolder.nameView.setText(account.name);
        accountViewHolder.phoneView.setText(account.phone);
        accountViewHolder.codeView.setText(account.code);
        accountViewHolder.typeView.setText(account.type);
        accountViewHolder.profileView.setText(account.profile);
        // Only the two literal type strings change backLayout: the first shows it and the second
        // hides it. Any other type keeps whatever visibility the recycled holder had from its last
        // binding.
        if (account.type.equals("زبون")) {
            accountViewHolder.backLayout.setVisibility(View.VISIBLE);
        } else if (account.type.equals("مورد")) {
            accountViewHolder.backLayout.setVisibility(View.GONE);
        }
        // The listener captures this row's account, so each rebinding replaces it with the current
        // item's account.
        accountViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pass the account to edit dialog instant
                AccountEditFragment.newInstance(account).show(fragmentManager, null);
            }
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Name, phone and code are matched against this converted query, the name
                // case-insensitively. Type is compared case-sensitively against the raw query.
                String charString = AppPrefs.toEnglishDigits(charSequence.toString());
                // A local list: this runs on a worker thread, and the field changes only in
                // publishResults, on the UI thread, just before the notice.
                List filteredAccounts;

                // An empty query restores the full list itself, not a copy.
                if (charString.isEmpty()) {
                    filteredAccounts = allAccounts;
                } else {
                    List filteredList = new ArrayList<>();
                    for (PartyItem row : (List< PartyItem>) allAccounts) {

                        // match on name, phone, code or type

                        if (row.name.toLowerCase().contains(charString.toLowerCase()) || row.phone.contains(charString) || row.code.contains
                                (charString) || row.type.contains(charSequence)) {
                            filteredList.add(row);
                        }
                    }

                    filteredAccounts = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredAccounts;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults
                    filterResults) {
                // Filtering replaces the shown list only here, on the UI thread.
                filteredAccounts = (ArrayList<PartyItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so after a query the RecyclerView only asks bindRow for
        // positions inside it.
        return filteredAccounts.size();
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Every created row is also stored in the static rowView, which each call overwrites.
        rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_row, parent, false);
        return new AccountViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((AccountViewHolder) holder, position);
    }

    /**
     * Looks up the five texts and two layouts once per inflated row. rowLayout (id back) takes the
     * row click, and backLayout (id cback) has its visibility set from the type.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView phoneView;
        public TextView codeView;
        public TextView typeView;
        public TextView profileView;
        public LinearLayout rowLayout, backLayout;

        public AccountViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            phoneView = (TextView) v.findViewById(R.id.phone);
            codeView = (TextView) v.findViewById(R.id.code);
            typeView = (TextView) v.findViewById(R.id.type);
            profileView = (TextView) v.findViewById(R.id.profile);
            rowLayout = (LinearLayout) v.findViewById(R.id.back);
            backLayout = (LinearLayout) v.findViewById(R.id.cback);
        }
    }

}
