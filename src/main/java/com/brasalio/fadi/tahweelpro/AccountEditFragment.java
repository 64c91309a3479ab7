/*
 * Edits or deletes one party record in a dialog fragment. newInstance stores the item in a static
 * field, onCreateView fills the inputs from it and wires both buttons to onClick, and onClick
 * routes to saveEdits or, after an identity check, to deleteAccount. Both paths branch on the
 * item's type: "مورد" rows live in the account table, while "زبون" rows live in main with linked
 * event rows. After a change, the host accountedit activity reloads its list and the dialog
 * closes, so the fragment must be shown from that activity or the cast fails.
 */
package com.brasalio.fadi.tahweelpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.Base64SwapDecoder;
import app.dialogs.WidthRatioDialogFragment;
import app.model.PartyItem;

public class AccountEditFragment
        extends  WidthRatioDialogFragment  implements View.OnClickListener{
    public CheckBox hideInSuggestions;
    View rootView;
    AutoCompleteTextView nameInput;
    EditText phoneInput,codeInput,saleQtyInput,salePriceInput;
    private LinearLayout priceLayout;
    TextView saveButton,deleteButton;
    /**
     * Shared by every instance and set only by newInstance, so onCreateView sees the last item
     * passed there. It is not kept in the arguments Bundle, so it does not survive the process
     * being recreated.
     */
    private static PartyItem selected;
    TahweelDatabase database;

    private List accountList;
    private List nameSuggestions;

    /**
     * Nothing is deleted until the user confirms. An item whose type matches neither label deletes
     * nothing but still shows the toast, sets the changed flag and closes the dialog.
     */
    private void deleteAccount(){
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(),"حذف الحساب","هل أنت متاكد من حذف الرقم  "+"والبيانات المرتبطة به","نعم","لا");
        confirmDialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onPrimaryAction() {

                if (     selected.type.equals(("مورد"))  ){
                    database.deleteAccount(selected.id);
                }else if (selected.type.equals(("زبون"))){
                    database.deleteContactById(selected.id);
                }
                AppPrefs.showToast(getActivity(),"تم الحذف",Toast.LENGTH_SHORT);
                AppPrefs.contactsChanged=true;
                ((accountedit)getActivity()).loadAccounts();
                AccountEditFragment.this.dismiss();
            }

            @Override
            public void onSecondaryAction() {

            }
        });
        confirmDialog.show();

    }

    /**
     * Validates and writes the form, returning false to keep the dialog open. An empty quantity
     * becomes 1000 and an empty price becomes 0 before validation, so only a non-empty,
     * non-numeric value fails. For example, "12." and ".5" pass, while "1,5" fails with an error
     * on its field.
     */
    private boolean saveEdits() {
        if(nameInput.getText().toString().isEmpty()){
            nameInput.setError("الحقل مطلوب");
            return false;
        }
        if(saleQtyInput.getText().toString().isEmpty()){
            saleQtyInput.setText("1000");
        }
        if(salePriceInput.getText().toString().isEmpty()){
            salePriceInput.setText("0");
        }

        String saleQty = saleQtyInput.getText().toString().trim();
        if(!isNumber(saleQty)){
            saleQtyInput.setError("يرجى ادخال رقم");
            return false;
        }
        String salePrice = salePriceInput.getText().toString().trim();
        if(!isNumber(salePrice)){
            salePriceInput.setError("يرجى ادخال رقم");
            return false;
        }

        // The checkbox means hide and the column means show, so checked stores 0 and unchecked
        // stores 1.
        String is_show = hideInSuggestions.isChecked() ? "0" : "1";

        // Text values are quoted into the SQL, so single quotes are doubled
        if(     selected.type.equals(("مورد"))  ){
            // Only the name is saved for this type, and it is not trimmed; the code, phone, price
            // and visibility inputs are ignored.
            String sql = String.format("update account set name = '%s'  where id = %s",nameInput.getText().toString().replace("'", "''"),selected.id);
            database.execute(sql);
        }else if (selected.type.equals(("زبون"))){

            // saleQty and salePrice go into the SQL unquoted, which is why they had to pass
            // isNumber first.
            String sql = String.format("update main set name = '%s' , code = '%s' , phone = '%s' , sale_qty = %s,sale_price = %s ,is_show = %s where id = %s",
                    nameInput.getText().toString().trim().replace("'", "''"),
                    codeInput.getText().toString().replace("'", "''"),
                    phoneInput.getText().toString().replace("'", "''"),
                    saleQty,
                    salePrice,
                    is_show,
                    selected.id);
            database.execute(sql);

            // Copies code, phone and visibility onto the event rows whose callid equals this
            // contact's id, keeping them in step with the main row.
            sql = String.format("update event set code = '%s' ,phone = '%s'   ,is_show = %s where callid = %s",
                    codeInput.getText().toString().replace("'", "''"),
                    phoneInput.getText().toString().replace("'", "''"),
                    is_show,
                    selected.id);
            database.execute(sql);
            AppPrefs.contactsChanged = true;
        }
        return true;
    }

    private static boolean isNumber(String value) {
        // Accepts an optional minus sign, then digits with an optional fraction, or a leading
        // point. "-3", "12." and ".5" match; "", ".", "1e3" and "+2" do not.
        return value.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)");
    }




    // Required empty public constructor
    public AccountEditFragment() {}
    /**
     * Use this factory method to create a new instance of
     * this fragment for the given account.
     *
     * @param item the account to edit.
     * @return A new instance of fragment AccountEditFragment.
     */


    public static AccountEditFragment newInstance( PartyItem item) {
        // The Bundle stays empty because the item is handed over through the static field instead.
        AccountEditFragment fragment = new AccountEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        selected= item;
        return fragment;
    }

    public void onClick(View v)
    {
        if (v.getId()==R.id.save) {

                // A failed validation returns here, leaving the dialog open with the field error
                // showing.
                if (!saveEdits()) return;
                AppPrefs.showToast(getActivity(),"تم التعديل",Toast.LENGTH_SHORT);
                ((accountedit)getActivity()).loadAccounts();
                this.dismiss();
            }


        else if(v.getId() ==R.id.delete)
        {

            // Deletion is refused when the identity check fails. The message is kept encoded in a
            // string resource and decoded only to show it.
            if (!DeviceIdentity.checkIdentity()) {
                // Get encoded message from resources and decode it
                String encryptedMessage = getString(R.string.dkdk33k);
                String message = Base64SwapDecoder.decodeText(encryptedMessage);

                // Show toast
                AppPrefs.showToast(getActivity(), message, 0);
                return;
            }
            deleteAccount();

        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =inflater.inflate(R.layout.fragment_accountedit, container, false);
        // Drops the dialog title bar; this has to happen before the window gets its content.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        database = TahweelDatabase.getInstance(getActivity());

        codeInput = (EditText) rootView.findViewById(R.id.code);
        phoneInput = (EditText) rootView.findViewById(R.id.phone);
        saleQtyInput = (EditText) rootView.findViewById(R.id.sale_qty);
        salePriceInput = (EditText) rootView.findViewById(R.id.sale_price);
        priceLayout = (LinearLayout) rootView.findViewById(R.id.price);
        hideInSuggestions = rootView.findViewById(R.id.chkHideInSuggestions);
        nameInput=(AutoCompleteTextView)rootView.findViewById(R.id.name);
        saveButton = (TextView) rootView.findViewById(R.id.save);
        deleteButton = (TextView) rootView.findViewById(R.id.delete);

        saveButton.setOnClickListener( this);
        deleteButton.setOnClickListener( this);

        // Hidden inputs are still filled below, so a save writes their empty values back as they
        // were.
        if(selected.phone.isEmpty())
            phoneInput.setVisibility(View.GONE);
        if(selected.code.isEmpty())
        {
            codeInput.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        }

        nameInput.setText(AccountEditFragment.selected.name);
        phoneInput.setText(AccountEditFragment.selected.phone);
        codeInput.setText(AccountEditFragment.selected.code);
        salePriceInput.setText(String.valueOf(AccountEditFragment.selected.salePrice));
        saleQtyInput.setText(String.valueOf(AccountEditFragment.selected.saleQty));
        // show is inverted here because the checkbox means hide.
        hideInSuggestions.setChecked(!AccountEditFragment.selected.show);

        nameSuggestions= new ArrayList<>();

        // The raw list is cast to Subscriber, so getContactsByName must return Subscriber items.
        // The entry named "زبون عام" is left out of the name suggestions.
        this.accountList = database.getContactsByName();
        for (Subscriber item: (List<Subscriber>) accountList )
            if(!item.name.equals("زبون عام"))
                nameSuggestions.add(item.name);

        nameInput.setAdapter(
                new ArrayAdapter<> (
                        getActivity(),
                        android.R.layout.simple_list_item_1,
                        nameSuggestions)
        );

    return rootView ;
}

}
