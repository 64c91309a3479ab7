/*
 * A dialog that creates, edits or deletes one transaction record through `TahweelDatabase`.
 * `newInstance` supplies a record id (0 for new, positive for existing), a type code, a starting
 * record, a title and a source tag. `onCreateView` binds the views, loads profiles and accounts,
 * fills the fields from the starting record and hides fields according to the type ("h", "u",
 * "o"). `save` resolves the typed account name to an id, validates the fields, builds a
 * `TransactionRecord` and inserts or updates it. It then sets
 * `AppPrefs.selectedIndex`/`recordSaved`, dismisses, and reloads the host when the source is
 * "purch". An unknown account name opens a confirmation that inserts the account and re-runs
 * `save`.
 */
package com.brasalio.fadi.tahweelpro;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.model.AccountAdapter;
import app.dialogs.WidthRatioDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class PurchaseDialog  extends WidthRatioDialogFragment implements View.OnClickListener {


    public TextView headerView;
    public AutoCompleteTextView accountInput;
    public TextView profileLabel;
    public RadioButton cashRadio;

    public RadioButton laterRadio;
    /**
     * `groupId` 0 means no account resolved yet. A `groupId` of 1 is kept as-is by `save`, which
     * then skips `resolveAccount`.
     */
    public Subscriber selectedAccount = new   Subscriber();
    public TahweelDatabase database;
    public TextView dateView;
    public RadioGroup cashTypeGroup;
    /**
     * The last dialog built by `newInstance`. The delete handler dismisses through it.
     */
    public static PurchaseDialog instance;
    public Integer accountId = 0;
    View rootView;
    Button saveButton;
    Button deleteButton;
    ImageButton accountButton;
    /**
     * 0 while the record is new. After `save` it holds the id returned by the insert or update
     * call.
     */
    Integer recordId;
    EditText valueInput;
    EditText noteInput;
    EditText priceInput;
    List accounts;
    Spinner profileSpinner;
    String title;
    String type;

    String source;
    private List profiles;
    private Statement selectedProfile;

    /**
     * Supplies the prefilled values and, for edits, the stored date. It must be non-null when the
     * id is 0, because `onCreateView` reads its `flag` and `save` writes its `date`.
     */
    private TransactionRecord initialPurchase;

    /**
     * Derives the price from the typed value using the selected profile's price-to-balance ratio,
     * rounded to 0 places. Example: price 2000 and balance 1000 give ratio 2, so "5" becomes "10".
     * A zero price or balance leaves the price untouched. Non-integer input clears it.
     */
    private void updatePrice(String input) {
        if (AppPrefs.isInteger(input)) {
            if (selectedProfile.price == 0 || selectedProfile.balance == 0) {
                return;
            }
            double ratio = selectedProfile.price / selectedProfile.balance;
            double x = (AppPrefs.roundTo(Double.valueOf(input) * ratio, 0));
            priceInput.setText(String.valueOf((int) x));
        } else {
            priceInput.setText("");
        }
    }

    private void setupProfileSpinner() {
        // Placeholder profile with `serialNumber` 0, used by `save` until the spinner reports a
        // selection.
        selectedProfile = new Statement();
        selectedProfile.serialNumber = 0;
        profiles = database.getProfiles("");
        profileSpinner.setAdapter(new AccountAdapter(getActivity(), R.layout.prfile_obj, profiles, getActivity().getLayoutInflater(), getActivity()));
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedProfile = (Statement) profiles.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Validation order: account, then value, then price (price is not required for type "o"). The
     * first failure sets an error on its field and returns.
     */
    private void save() {
        // For an unknown name, `resolveAccount` returns 0 and opens a confirmation, so this pass
        // stops at the account check. The confirmed path calls `save` again.
        if (selectedAccount.groupId !=1)
          selectedAccount.groupId = resolveAccount();
        String error = "اسم الحساب مطلوب";
        TextView tvError = accountInput;
        if ( selectedAccount.groupId == 0 || accountInput.getText().toString().isEmpty() ) {
            tvError.setError(error);
            return;
        } else if (valueInput.getText().toString().isEmpty()) {
            tvError = valueInput;
            error = "الرصيد مطلوب";
            tvError.setError(error);
            return;
        } else if (priceInput.getText().toString().isEmpty() && !type.equals("o")) {
            tvError = priceInput;
            error = "السعر مطلوب";
            tvError.setError(error);
            return;
        }  else if (!accountInput.getText().toString().isEmpty())  {
            TransactionRecord u = new TransactionRecord();
            // `status` carries the current `recordId` into the insert or update call.
            u.status = recordId;

            // New records are stamped with the current hour-minute, which is also copied into
            // `initialPurchase`. Edits reuse the stored date.
            if (recordId == 0) {
                u.date = AppPrefs.getCurrentHourMinute();
                initialPurchase.date = AppPrefs.getCurrentHourMinute();
            }
            else
                u.date = AppPrefs.toEnglishDigits(initialPurchase.date)  ;

            u.flag = selectedAccount.groupId;

            u.code = AppPrefs.toEnglishDigits(dateView.getText().toString());
            u.reference = AppPrefs.toEnglishDigits(type);

            // Type "o" hides the price field, so the value is copied into it. For example, value
            // "50" gives `count` 50.
            if (type.equals("o")) {
                priceInput.setText(AppPrefs.toEnglishDigits(valueInput.getText().toString()));
            }
            // The price is truncated to an int: "12.7" gives 12.
            u.count = (int) Double.parseDouble(AppPrefs.toEnglishDigits(priceInput.getText().toString())) ;
            u.amount = Double.parseDouble(AppPrefs.toEnglishDigits(valueInput.getText().toString()));
            u.level = selectedProfile.serialNumber;
            u.title = AppPrefs.toEnglishDigits(noteInput.getText().toString());
            u.prefix = cashRadio.isChecked()?"y":"n";
            u.note = AppPrefs.toEnglishDigits(type);
            // Types "h" and "u" keep only the price as the amount. Their prefix is "n" or "p",
            // level and amount become 0, and note becomes "c".
            if (type.equals("h")|| type.equals("u")) {
                if (type.equals("u")) u.prefix = "p";
                if (type.equals("h")) u.prefix = "n";
                u.level = 0;
                u.amount = 0;
                u.note = "c";
            }

            // The id returned by insertPurchase becomes recordId. Only a positive id shows the
            // delete button and publishes the id through AppPrefs.selectedIndex.
            if (recordId == 0) {
                // Only a positive id shows the delete button and updates `AppPrefs`.
                recordId = (int) database.insertPurchase(u);
                saveButton.setText("تعديل");
                if (recordId > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                    AppPrefs.showToast(getActivity(), "تمت الاضافة", Toast.LENGTH_SHORT);
                    AppPrefs.selectedIndex = recordId;
                    AppPrefs.recordSaved = true;
                }
            } else {
                // The update call's return value replaces `recordId`. A value of 0 or less gives
                // no toast and no `recordSaved`.
                recordId = (int) database.updatePurchase(u);
                if (recordId > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                    AppPrefs.showToast(getActivity(), "تم التعديل", Toast.LENGTH_SHORT);
                    AppPrefs.recordSaved = true;
                }
            }
            // Dismisses first, then reloads the host only for the "purch" source. The "main"
            // source does nothing more.
            this.dismiss();

            if (source.equals("purch"))
                ((statment_detail) getActivity()).reload();
            else if (source.equals("main"))
                {}

        }
    }


    private static void onAccountChosen(Subscriber account, Boolean saved) {

    }

    /**
     * The Bundle stays empty, and every value lives in fields. A null `rec` leaves
     * `initialPurchase` unset.
     */
    public static PurchaseDialog newInstance(Integer id, String type, TransactionRecord rec, String title, String source) {
        instance = new PurchaseDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        if (rec != null)
            instance.initialPurchase = rec;
        instance.title = title;
        instance.source = source;
        instance.recordId = id;
        instance.type = type;
        return instance;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.save) {
            save();
        }
        else if (view.getId() == R.id.delete) {

            // Deletion waits for confirmation. The primary action removes the row with id
            // `recordId` from the purch table, closes the dialog, sets `selectedIndex` to 1 and
            // reloads the host.
            ConfirmDialog r = new ConfirmDialog(getActivity(), "حذف السجل", "هل انت متاكد من الحذف", "نعم", "لا");

            r.setListener(new ConfirmDialog.ResponseListener() {
                @Override
                public void onSecondaryAction() {}
                @Override
                public void onPrimaryAction() {
                    database.execute("delete from purch where ID = " + recordId);
                    PurchaseDialog.instance.dismiss();
                    AppPrefs.selectedIndex = 1;

                    ((statment_detail) getActivity()).reload();
                    AppPrefs.recordSaved = true;
                    PurchaseDialog.this.dismiss();

                }
            });
            r.show();

        }
        else if (view.getId() == R.id.date_from) {
            // The picker writes into `dateView`, whose text `save` stores in `code`.
            AppPrefs.showDatePicker(dateView, getActivity());
        } else if (view.getId() == R.id.showaccount) {
            // The picker opens only when at least one account exists.
            if (accounts.size() != 0)
                AccountSearchDialog.newInstance("addpurch", accounts, (sbc, bl) -> onAccountChosen(sbc, bl)).show(getFragmentManager(), null);
            else accountInput.setError("لا توجد حسابات سابقة");
        }

    }

    /**
     * Returns the `groupId` of the first account whose name exactly matches the field, or 0 for an
     * empty field. For any other name it shows a confirmation and returns 0 at once. On "yes" it
     * inserts an account with that name (`altPhone` set to the type), appends it to `accounts` and
     * calls `save` again, which now finds the name.
     */
    public Integer resolveAccount() {
        String name = accountInput.getText().toString();
        Integer id = 0;
        if (name.isEmpty()) return id;
        for (Subscriber a : (List<Subscriber>)accounts) {
            if (a.name.equals(name)) {
                return a.groupId;
            }
        }
        // بدنا نضيف حساب
        ConfirmDialog r = new ConfirmDialog(getActivity(), "اضافة حساب", "الحساب غير موجود هل تريد اضافته", "نعم", "لا");
        r.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onSecondaryAction() {}

            @Override
            public void onPrimaryAction() {
                Subscriber sb = new Subscriber();
                sb.name = name;
                sb.altPhone = type;
                sb.groupId = (int)database.insertAccount(sb);
                accounts.add(sb);
                accountInput.setError(null);
                PurchaseDialog.this.save();
            }});
        r.show();
        return id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = rootView = inflater.inflate(R.layout.fragment_newpurch, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        try {
            // In LOCKED mode the layout is returned without binding, so none of its buttons
            // respond.
            if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED)
                return view;

            database = TahweelDatabase.getInstance(getActivity());
            accounts = new ArrayList<>();

            bindViews();
            setupProfileSpinner();

            headerView.setText(title);

            selectedAccount = new Subscriber();
            // Replaces the placeholder list. The autocomplete names are built from it in the same
            // order.
            accounts = database.getAccounts();
            List<String> names = new ArrayList<>();
            for (Subscriber a : (List<Subscriber>)accounts) {
                names.add(a.name);
            }
            accountInput.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));

           // A new record defaults to cash payment. A starting record with `flag` > 0 fixes the
           // account: its `phone` becomes the name, and the account and cash-type inputs are
           // hidden.
           if (recordId == 0) {
                deleteButton.setVisibility(View.GONE);
                cashRadio.setChecked(true);
               if (initialPurchase.flag > 0)  {
                   selectedAccount.groupId = initialPurchase.flag;
                   selectedAccount.name = (initialPurchase.phone);
                   accountInput.setVisibility(View.GONE);
                   cashTypeGroup.setVisibility(View.GONE);
                   accountInput.setText(initialPurchase.phone, false);

               }
            }

            else if (recordId > 0) {
                // Editing fills every field from the stored record, and its `reference` replaces
                // the type passed to `newInstance`. `setText(..., false)` avoids opening the
                // autocomplete dropdown.
                if (initialPurchase != null) {

                    accountInput.setText(initialPurchase.phone, false);
                    selectedAccount.groupId = initialPurchase.flag;
                    selectedAccount.name = initialPurchase.phone;
                    noteInput.setText(initialPurchase.title);
                    valueInput.setText(AppPrefs.doubleToString(initialPurchase.amount));
                    priceInput.setText(String.valueOf(initialPurchase.count));
                    type = initialPurchase.reference;
                    cashRadio.setChecked(initialPurchase.prefix.equals("y") ? true : false);
                    laterRadio.setChecked(initialPurchase.prefix.equals("n") ? true : false);
                    accountInput.setText(selectedAccount.name, false);
                    dateView.setText(initialPurchase.code);
                    saveButton.setText("تعديل");
                }
            }

            // Types "h" and "u" hide the value and profile fields. The value is set to "0" so the
            // value check in `save` still passes.
            if (type.equals("h") || type.equals("u")) {
                cashTypeGroup.setVisibility(View.GONE);
                valueInput.setVisibility(View.GONE);
                profileSpinner.setVisibility(View.GONE);
                profileLabel.setVisibility(View.GONE);
                laterRadio.setChecked(type.equals("h"));
                cashRadio.setChecked(type.equals("u"));
                valueInput.setText("0");
                priceInput.setHint("المبلغ");
            }

            // The account-picker button is shown only when no account name was preset.
            if (selectedAccount.name == null)
                accountButton.setVisibility(View.VISIBLE);
            else {
                accountButton.setVisibility(View.GONE);
                if (selectedAccount.groupId == 1)
                    accountButton.setVisibility(View.GONE);
            }

            if (type.equals("o")) {
                priceInput.setVisibility(View.GONE);
                accountInput.setVisibility(View.GONE);
                cashTypeGroup.setVisibility(View.GONE);
            }

            // The watcher is added after the prefill, so loading an existing value does not
            // recompute its stored price.
            valueInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updatePrice(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } catch (Exception ex) {}
        return view;
    }

    /**
     * Must run before `setupProfileSpinner` and the prefill, which use these fields. It also
     * resets the date to today and routes the four clickable views to `onClick`.
     */
    private void bindViews() {
        noteInput = (EditText) rootView.findViewById(R.id.note);
        accountButton = (ImageButton) rootView.findViewById(R.id.showaccount);
        cashRadio = rootView.findViewById(R.id.cash);
        laterRadio = rootView.findViewById(R.id.later);
        cashTypeGroup = rootView.findViewById(R.id.cashtype);
        profileLabel = rootView.findViewById(R.id.profilelable);
        profileSpinner = rootView.findViewById(R.id.profile);
        accountInput = rootView.findViewById(R.id.showaccount1);
        valueInput = (EditText) rootView.findViewById(R.id.value);
        priceInput = (EditText) rootView.findViewById(R.id.price);
        dateView = rootView.findViewById(R.id.date_from);
        saveButton = (Button) rootView.findViewById(R.id.save);
        deleteButton = (Button) rootView.findViewById(R.id.delete);
        headerView = rootView.findViewById(R.id.header);
        dateView.setText(AppPrefs.getCurrentDate());
        dateView.setOnClickListener(this);
        accountButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

}
