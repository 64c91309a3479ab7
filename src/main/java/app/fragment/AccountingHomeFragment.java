package app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.AccountsFragment;

import com.brasalio.fadi.tahweelpro.R;

/**
 * First tab of the accounting hub: the customers' tiles (tab_fragment_1) above the suppliers'
 * tiles (tab_fragment_2), each hosted as a child fragment so its own click handling applies.
 */
public class AccountingHomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accounting_home, container, false);
        // The pager may destroy and rebuild this view; the child fragments survive that and
        // return to the same containers, so they are added only once.
        if (getChildFragmentManager().findFragmentById(R.id.homeCustomers) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.homeCustomers, new AccountsFragment())
                    .add(R.id.homeSuppliers, new com.brasalio.fadi.tahweelpro.AccountsFragment())
                    .commit();
        }
        return rootView;
    }
}
