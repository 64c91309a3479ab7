/*
 * Shows accounts in a dialog with a vertical RecyclerView. newInstance keeps the title, accounts
 * and balances only in fields, not in the arguments bundle. onCreateView inflates dialog_profile,
 * sets up the list and calls refreshList, which builds a ProfileAdapter from those fields. A null
 * accounts list therefore marks a dialog that Android re-created, and both onCreate and
 * onCreateView check for it. The static instance holds the most recently created dialog.
 */
package app.model;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.dialogs.WidthRatioDialogFragment;

import com.brasalio.fadi.tahweelpro.ProfileAdapter;
import com.brasalio.fadi.tahweelpro.R;
import com.brasalio.fadi.tahweelpro.TahweelDatabase;

import java.util.List;

public class AccountListDialog extends WidthRatioDialogFragment  implements View.OnClickListener {

    public static AccountListDialog instance;
    private List accounts, balances;
    private String title;
    View rootView;
    TahweelDatabase repository;
    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProfileAdapter adapter;


    // factory method instead of a constructor: the fragment must keep its
    // zero parameter constructor so Android can re-create it, e.g. when the device rotates
    public static AccountListDialog newInstance(String title, List accounts, List balances) {
        instance = new AccountListDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        instance.title = title;
        instance.accounts = accounts;
        instance.balances = balances;
        return instance;
    }

    /**
     * Builds a new adapter from the current fields instead of updating the old one, so changes
     * made to the lists show after a call. recyclerView must already be set by onCreateView.
     */
    public void refreshList() {

        adapter = new ProfileAdapter(accounts
                , getActivity(), getActivity(), title, balances);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by Android, the dialog no longer has the caller's lists, whose ticks the
        // caller reads, so it closes.
        if (accounts == null)
            dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    @Override
    public void onClick(View v) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Matches the check in onCreate: without the lists there is nothing to build, and
        // refreshList would otherwise pass null to ProfileAdapter.
        if (accounts == null)
            return null;
        rootView = inflater.inflate(R.layout.dialog_profile, container, false);
        repository = TahweelDatabase.getInstance(getActivity());
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        refreshList();

        return rootView;
    }
}
