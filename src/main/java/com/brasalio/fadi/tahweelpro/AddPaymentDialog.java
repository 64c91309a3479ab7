/*
 * Shows a form dialog that creates or edits one payment row. newInstance stores recordId, payType,
 * the existing record, title and source on a new instance and keeps it in the static instance
 * field. onCreateView loads the contact list, binds the views and fills the form from the existing
 * record when recordId is positive. On save, the account and amount text are checked, a
 * TransactionRecord is built and inserted when recordId is 0 or updated otherwise. Delete first
 * checks DeviceIdentity, then asks for confirmation and runs a delete on the pay table.
 */
package com.brasalio.fadi.tahweelpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.Base64SwapDecoder;
import app.dialogs.WidthRatioDialogFragment;
import toast.ToastHelper;

/* Dialog for adding or editing a payment record. */
public class AddPaymentDialog extends WidthRatioDialogFragment implements View.OnClickListener{
    /**
     * Zero means a new payment and a positive value means editing. save overwrites it with
     * whatever insertPayment or updatePayment returns.
     */
    Integer recordId;
    /**
     * Copied into the amount field of the saved record.
     */
    Integer payType;
    EditText noteInput;
    EditText valueInput;
    public TextView headerText,dateText,accountText;
    ImageButton accountButton;
    Button deleteButton,saveButton;
    /**
     * Record being edited, and its date is kept on update. onCreateView replaces it with an empty
     * record when recordId is 0.
     */
    private TransactionRecord existing;
    /**
     * Filled from existing.flag when editing. A value of 0 makes save fall back to
     * selectedAccount.groupId.
     */
    public Integer accountId =0;
    /**
     * Raw list of Subscriber objects from getContactsByName, handed to AccountSearchDialog.
     */
    List accounts;
    String title;
    /**
     * Caller tag. "main" removes one named account from the list, and "pay" reloads the
     * statment_detail activity after a save.
     */
    String source;
    /**
     * newInstance sets its name to "", which makes onCreateView show accountButton.
     */
    public Subscriber selectedAccount =new Subscriber();
    /**
     * Last dialog built by newInstance. The delete confirmation dismisses through it rather than
     * through this.
     */
    public static AddPaymentDialog instance;
    public TahweelDatabase database;
    View rootView;

    /**
     * An empty account text is checked before an empty amount, and only the first empty field gets
     * an error. Either way nothing is saved.
     */
    private void save() {

        if( accountText.getText().toString().isEmpty())
            accountText.setError("\u0627\u0633\u0645 \u0627\u0644\u062d\u0633\u0627\u0628 \u0645\u0637\u0644\u0648\u0628");
        else if( valueInput.getText().toString().isEmpty())
            valueInput.setError("\u0627\u0644\u0645\u0628\u0644\u063a \u0645\u0637\u0644\u0648\u0628");
        else{
            TransactionRecord mainObj=new TransactionRecord();
            mainObj.status =recordId;
            // A nonzero recordId needs a non-null existing passed to newInstance, or reading its
            // date throws.
            mainObj.date =(recordId==0)?AppPrefs.getCurrentHourMinute(): existing.date;
            mainObj .flag  = accountId;
            // With no account id loaded from an existing record, the group id of selectedAccount
            // becomes the flag.
            if(accountId==0) mainObj .flag  = selectedAccount.groupId;
            mainObj .code   = dateText.getText().toString();
            mainObj .amount  =payType;
            // The amount must be a whole number: Integer.valueOf rejects "12.5".
            // Such an amount marks the field like an empty one and saves nothing.
            try {
            mainObj .count  = Integer.valueOf(valueInput.getText().toString());
            } catch (NumberFormatException e) { valueInput.setError("\u0627\u0644\u0645\u0628\u0644\u063a \u0645\u0637\u0644\u0648\u0628"); return; }
            mainObj .title  = noteInput .getText().toString();

            if (recordId ==0) {
                // The insert result is cast to int and becomes recordId. The button text changes
                // whatever the result, but the delete button, toast and selectedIndex only follow
                // a positive id.
                recordId =(int)database.insertPayment(mainObj);
                saveButton .setText("\u062a\u0639\u062f\u064a\u0644");
                if(recordId > 0) {
                    deleteButton .setVisibility(View.VISIBLE);
                    AppPrefs.showToast(getActivity(), "\u062a\u0645\u062a \u0627\u0644\u0627\u0636\u0627\u0641\u0629", Toast.LENGTH_SHORT);
                    AppPrefs.selectedIndex =recordId;
                }
            }
         else {//update
                // On a positive result, existing takes the new object, so a later save reuses the
                // same date.
                recordId= (int)database.updatePayment(mainObj);
                if(recordId  > 0) {
                    deleteButton .setVisibility(View.VISIBLE);
                    AppPrefs.showToast(getActivity(), "\u062a\u0645 \u0627\u0644\u062a\u0639\u062f\u064a\u0644", Toast.LENGTH_SHORT);
                    existing=mainObj;
                }
    }

            // Runs after both branches, even when no positive id came back. Afterwards only source
            // "pay" triggers a reload, and that casts the host activity to statment_detail.
            this.dismiss();
            //tell the parent the update is done
            if(source .equals("pay")) {
                ((statment_detail) getActivity()).reload();
             }else  if(source .equals("main")) {
                }

        }
    }



    private static void  onAccountPicked(Subscriber subscriber, Boolean isOk) {

    }

    /**
     * Needs rootView, so it must run after onCreateView inflates the layout. The date label starts
     * at today and is overwritten when editing, and all five views route clicks to onClick.
     */
    private void bindViews() {

        noteInput =(EditText)  rootView. findViewById(R.id.note );
        accountButton =(ImageButton) rootView.findViewById(R.id.showaccount );
        accountText =(TextView) rootView.findViewById(R.id.showaccount1 );
        valueInput =(EditText) rootView.findViewById(R.id.value );
        dateText =(TextView) rootView.findViewById(R.id.date_from);
        saveButton =(Button) rootView.findViewById(R.id.save);
        deleteButton =(Button) rootView.findViewById(R.id.delete);
        headerText=(TextView) rootView.findViewById(R.id.header );


        dateText.setText(AppPrefs.getCurrentDate());
        dateText.setOnClickListener(this);
        accountText .setOnClickListener(this);
        accountButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

    }

    /**
     * The Bundle stays empty: every value goes straight into fields. A null existing leaves that
     * field unset.
     */
    public static AddPaymentDialog newInstance(Integer recordId,Integer payType ,TransactionRecord existing,String title , String source) {
        instance = new AddPaymentDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        if(existing != null){instance.existing =existing;}
        instance.title =title;
        instance.source =source;
        instance.recordId=recordId;
        instance.payType=payType;
        instance.selectedAccount =new Subscriber();
        instance.selectedAccount .name ="";
        return instance;
    }


    @Override
    public void onClick(View v) {
         if (v.getId() == R.id.save) {
            save();
            
        } else if (v.getId() == R.id.delete) {
             // A failed identity check shows a decoded resource string and returns before any
             // confirmation appears.
             if(!DeviceIdentity.checkIdentity()){
                 AppPrefs.showToast (getActivity(), Base64SwapDecoder.decodeText(getString(R.string.dkdk33k)),0);return ;
             }
            ConfirmDialog dialog = new ConfirmDialog(getActivity(), "\u062d\u0630\u0641 \u0627\u0644\u0633\u062c\u0644", "\u0647\u0644 \u0627\u0646\u062a \u0645\u062a\u0627\u0643\u062f \u0645\u0646 \u0627\u0644\u062d\u0630\u0641", "\u0646\u0639\u0645", "\u0644\u0627");
            dialog.setListener(new ConfirmDialog.ResponseListener() {
                @Override
                public void onPrimaryAction() {
                     // recordId is concatenated into the SQL text. The host activity is then
                     // reloaded as statment_detail whatever source was given, and selectedIndex
                     // resets to 1.
                     database.execute( "delete from pay where ID = " + recordId );
                    AddPaymentDialog.instance .dismiss();
                    AppPrefs.selectedIndex =1;
                    ((statment_detail) getActivity()).reload();
                 }

                @Override
                public void onSecondaryAction() {
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.date_from) {
            AppPrefs.showDatePicker( dateText,getActivity());
        } else if (v.getId() == R.id.showaccount || v.getId() == R.id.showaccount1) {
            // The picker receives the current accounts list. Its result goes to onAccountPicked.
            AccountSearchDialog.newInstance("addpay",accounts,
                    (subscriber, isOk) -> AddPaymentDialog.onAccountPicked(subscriber, isOk) ).
            show(getFragmentManager(),null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_newpay, container, false);
        // In LOCKED mode the bare layout is returned: no views are bound and no listeners are set.
        if(DeviceIdentity.mode ==DeviceIdentity.AccessMode.LOCKED) return rootView;
        // requestFeature has to happen before the dialog shows this view as its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        try {
            database = TahweelDatabase.getInstance(getActivity());
            accounts = new ArrayList();
            accounts =database.getContactsByName();

// when called from main, drop the general customer account
            if(accounts.size()>0 && source.equals("main"))
            {Subscriber toRemove=null;
                for( Object item:accounts)
                    if(((Subscriber) item).name.equals("\u0632\u0628\u0648\u0646 \u0639\u0627\u0645") ){toRemove=(Subscriber) item;break;}
                if(toRemove !=null) accounts .remove(toRemove);
                    }
            bindViews();
            // A null name hides the picker button. An empty name shows it, and a non-empty name is
            // shown as text with the button hidden.
            if (selectedAccount.name ==null) accountButton .setVisibility(View.INVISIBLE);
            else {
accountText .setText(selectedAccount.name);
                if(selectedAccount.name.isEmpty())accountButton .setVisibility(View.VISIBLE);
                else accountButton .setVisibility(View.INVISIBLE); //show textbox

         }

            headerText .setText(title);
            // Delete stays hidden unless the editing branch below finds a non-null existing
            // record.
            deleteButton.setVisibility(View.GONE);
            if(recordId==0) {
                existing = new TransactionRecord();
                deleteButton.setVisibility(View.GONE);
            }
            else  if(recordId >0 ) {
                // Fills the form from the record: phone goes to the account text, flag to
                // accountId, count to the amount and code to the date label.
                if(existing!=null){
                    accountText.setText(existing.phone);
                    accountId=existing.flag;
                    noteInput.setText(existing.title);
                    valueInput.setText(String.valueOf(existing.count));
                    dateText.setText(existing.code);
                    saveButton.setText("\u062a\u0639\u062f\u064a\u0644");
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }}
            catch (NullPointerException ex){
                ToastHelper.makeText(getActivity(), "\u0644\u0645 \u064a\u062a\u0645 \u0627\u0636\u0627\u0641\u0629 \u0627\u064a \u062d\u0633\u0627\u0628 ", Toast.LENGTH_SHORT).show();

            }
        catch (Exception ex){
        }
       // An empty account list adds a second toast after the form is built.
       if(accounts .size()==0)
           ToastHelper.makeText(getActivity(), "\u0644\u0627 \u062a\u0648\u062c\u062f \u062d\u0633\u0627\u0628\u0627\u062a", Toast.LENGTH_SHORT).show();
        return rootView;
    }


}
