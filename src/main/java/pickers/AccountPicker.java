package pickers;

import android.app.DialogFragment;

import com.brasalio.fadi.tahweelpro.AccountSearchDialog;
import com.brasalio.fadi.tahweelpro.Statement;
import com.brasalio.fadi.tahweelpro.Subscriber;
import com.brasalio.fadi.tahweelpro.TahweelDatabase;

import java.util.List;

/**
 * Picks the account a typed number belongs to: the accounts are listed in the search dialog, and
 * the one picked gets the number and code under the profile.
 */
public abstract class AccountPicker {

    public interface AccountListener {
        void onAccountSelected(Subscriber account, Boolean saved);
    }

    public static DialogFragment newInstance(List accounts, final Statement profile, final String phone,
                                             final String code, final AccountListener listener) {
        final AccountSearchDialog[] dialog = new AccountSearchDialog[1];
        dialog[0] = AccountSearchDialog.newInstance("picker", accounts, (account, saved) -> {
            TahweelDatabase.getInstance(dialog[0].getActivity()).createContactIfAbsent(account, phone, code, profile);
            listener.onAccountSelected(account, true);
        });
        return dialog[0];
    }
}
