package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.WidthRatioDialogFragment;

import com.brasalio.fadi.tahweelpro.AppPrefs;
import com.brasalio.fadi.tahweelpro.R;
import com.brasalio.fadi.tahweelpro.Subscriber;
import com.brasalio.fadi.tahweelpro.TahweelDatabase;

/**
 * Dialog that creates one account, reusing the fragment_accountedit form: a customer (table main,
 * through insertContact) or a supplier (table account, through insertAccount, name only). The new
 * Subscriber, with its row id in groupId, goes to the listener.
 */
public class AccountCreateDialog extends WidthRatioDialogFragment implements View.OnClickListener {

    public interface OnAccountCreated {
        void onAccountCreated(Subscriber account);
    }

    View rootView;
    AutoCompleteTextView nameInput;
    EditText phoneInput, codeInput, saleQtyInput, salePriceInput;
    TextView saveButton, deleteButton;
    TahweelDatabase database;
    private String name, phone, code;
    private Boolean customer, withPrice;
    private OnAccountCreated listener;

    // Required empty public constructor
    public AccountCreateDialog() {}

    /**
     * A supplier account: only its name is asked for.
     */
    public static AccountCreateDialog newInstance(Subscriber account, OnAccountCreated listener) {
        return newInstance(account, "", "", "", Boolean.FALSE, Boolean.FALSE, listener);
    }

    /**
     * account, when given, fills name, phone and code instead of the three strings. customer
     * chooses table main over table account; withPrice shows the sale quantity and price.
     */
    public static AccountCreateDialog newInstance(Subscriber account, String name, String phone, String code,
                                                  Boolean customer, Boolean withPrice, OnAccountCreated listener) {
        AccountCreateDialog fragment = new AccountCreateDialog();
        fragment.setArguments(new Bundle());
        fragment.name = account != null ? account.name : name;
        fragment.phone = account != null ? account.altPhone : phone;
        fragment.code = account != null ? account.phone : code;
        fragment.customer = customer;
        fragment.withPrice = withPrice;
        fragment.listener = listener;
        return fragment;
    }

    private void save() {
        String accountName = AppPrefs.toEnglishDigits(nameInput.getText().toString().trim());
        if (accountName.isEmpty()) {
            nameInput.setError("الاسم مطلوب");
            return;
        }
        Subscriber account = new Subscriber();
        account.name = accountName;
        long id;
        if (customer) {
            // Column mapping of insertContact: phone holds the code, altPhone the phone number.
            account.phone = AppPrefs.toEnglishDigits(codeInput.getText().toString().trim());
            account.altPhone = AppPrefs.toEnglishDigits(phoneInput.getText().toString().trim());
            String qty = AppPrefs.toEnglishDigits(saleQtyInput.getText().toString().trim());
            String price = AppPrefs.toEnglishDigits(salePriceInput.getText().toString().trim());
            account.unitPrice = qty.isEmpty() ? 0 : Double.parseDouble(qty);
            account.discount = price.isEmpty() ? 0 : Double.parseDouble(price);
            if (database.contactExists(account.name, account.altPhone, account.phone)) {
                nameInput.setError("الاسم والرقم موجودين مسبقا");
                return;
            }
            id = database.insertContact(account);
            AppPrefs.contactsChanged = true;
        } else {
            // The type column must not be null, or getAccounts (type != 'o') skips the account;
            // "c" is the column's default.
            account.altPhone = "c";
            account.phone = "";
            id = database.insertAccount(account);
        }
        if (id <= 0) {
            nameInput.setError("الحساب موجود مسبقا");
            return;
        }
        account.setGroupId((int) id);
        AppPrefs.showToast(getActivity(), "تمت الاضافة", Toast.LENGTH_SHORT);
        listener.onAccountCreated(account);
        this.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            save();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_accountedit, container, false);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        database = TahweelDatabase.getInstance(getActivity());

        nameInput = (AutoCompleteTextView) rootView.findViewById(R.id.name);
        phoneInput = (EditText) rootView.findViewById(R.id.phone);
        codeInput = (EditText) rootView.findViewById(R.id.code);
        saleQtyInput = (EditText) rootView.findViewById(R.id.sale_qty);
        salePriceInput = (EditText) rootView.findViewById(R.id.sale_price);
        LinearLayout priceLayout = (LinearLayout) rootView.findViewById(R.id.price);
        CheckBox hideInSuggestions = rootView.findViewById(R.id.chkHideInSuggestions);
        saveButton = (TextView) rootView.findViewById(R.id.save);
        deleteButton = (TextView) rootView.findViewById(R.id.delete);

        // Nothing to delete yet, and insertContact does not store is_show.
        deleteButton.setVisibility(View.GONE);
        hideInSuggestions.setVisibility(View.GONE);
        if (!customer) {
            phoneInput.setVisibility(View.GONE);
            codeInput.setVisibility(View.GONE);
        }
        priceLayout.setVisibility(customer && withPrice ? View.VISIBLE : View.GONE);

        nameInput.setText(name);
        phoneInput.setText(phone);
        codeInput.setText(code);
        saveButton.setOnClickListener(this);
        return rootView;
    }
}
