/*
 * Dialog for viewing and editing one stored transfer record. newInstance places the record, caller
 * tag, id and view mode in static fields shared by every instance, and onCreateView fills the form
 * from that record. Saving writes the amount, result choice, derived balance, date and notes back
 * and persists them. The add action attaches a contact through AccountPicker, repeat opens
 * TransferFragment with the record's contact, and delete removes the record after an identity
 * check and confirmation. A completed save, pick or delete calls refreshParent and then closes the
 * dialog.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.dialogs.Base64SwapDecoder;
import app.dialogs.WidthRatioDialogFragment;
import app.model.ArgChecks;
import pickers.AccountPicker;

public class EditTransferDialog extends WidthRatioDialogFragment implements View.OnClickListener {


    private View rootView;
    public static EditTransferDialog instance;
    Subscriber draft;
    /**
     * The value 1 is view mode, which hides both delete controls.
     */
    static int viewMode;
    private TahweelDatabase database;
    ArrayAdapter spinnerAdapter;
    TextView dateLabel;
    EditText nameInput;
    TextView qtyText,dateText,timeText,debtTotalText,saveButton,deleteButton, totalPriceText ,nameText ,responseText,addButton    ;
    EditText amountInput,notesInput;
    CheckBox cashCheck ;
    ImageButton saveImage,deleteImage,addImage;
    TextView repeatText;
    ImageButton repeatImage;
    Spinner resultSpinner;
    /**
     * source, record and sourceId are static, so each newInstance call replaces them for every
     * instance of this dialog.
     */
    static String source;
    static TransactionRecord record;
    static String sourceId;
    /**
     * Shows note and name joined by updateNumberText.
     */
    TextView codeText;

    /**
     * Delete controls are hidden only when adminUser is "user" and both the "enableperm" and
     * "deleteevent" labels equal "1", deleteButton also in view mode 1. deleteImage is only
     * ever hidden here, while deleteButton is always set one way or the other.
     */
    private void updateButtons() {
        // hide delete buttons for restricted users
        boolean shouldHideDelete = (Objects.equals(AppPrefs.adminUser, "user") &&
                AppPrefs.getSimLabel("enableperm").equals("1") &&
                AppPrefs.getSimLabel("deleteevent").equals("1"));
        if (shouldHideDelete) deleteImage .setVisibility(View.GONE);
        deleteButton.setVisibility(shouldHideDelete || viewMode == 1 ? View.GONE: View.VISIBLE);


    }

    /**
     * Writes the edited values back to the record and persists them. Spinner position 0 leaves
     * title and kind as they were, 1 sets kind 1 and 2 sets kind 0. The count goes through Double
     * and is then truncated, so "12.7" stores 12. Empty or non-numeric text marks the field and
     * saves nothing.
     */
    private void saveChanges() {
        try {
        record.count=(int)Double.parseDouble(amountInput.getText().toString()) ;
        } catch (NumberFormatException e) { amountInput.setError("\u0627\u0644\u0633\u0639\u0631 \u0645\u0637\u0644\u0648\u0628"); return; }
        int index=resultSpinner.getSelectedItemPosition();
        if(index==1){
        record.title="\u062a\u0645 \u0627\u0644\u062a\u062d\u0648\u064a\u0644 \u0628\u0646\u062c\u0627\u062d \u0628\u062a\u0627\u0643\u064a\u062f \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645";
        record.kind=1; }
        else  if(resultSpinner.getSelectedItemPosition()==2){
            record.title="\u0639\u0645\u0644\u064a\u0629 \u062a\u062d\u0648\u064a\u0644 \u063a\u064a\u0631 \u0646\u0627\u062c\u062d\u0629 \u0628\u062a\u0627\u0643\u064a\u062f \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645";
            record.kind=0;
            }
        // computeAmount reads amountInput again, so the typed price feeds the derived balance as
        // well as count.
        record.balance =computeAmount(database.getProfile(record.level) ,record.amount) ;
        // Date digits are converted by toEnglishDigits before being stored as the code.
        record.code = AppPrefs.toEnglishDigits(dateText.getText().toString());
        record.suffix=notesInput.getText().toString();
        // A checked cash box stores "n" and an unchecked one stores "y", the reverse of how
        // onCreateView reads prefix.
        database.updateEventCash(record, (cashCheck.isChecked())?"n":"y");
        database.setEventCallId(record,record.flag);
        refreshParent();
        dismiss();


    }

    /**
     * An empty note or name is passed to the picker as null instead of as text.
     */
    private void openSelectionDialog() {
        Statement operator =database.getProfile(record.level);
        List<Subscriber> allContacts=database.searchContacts("");

        String number=(record.note.isEmpty()) ?null:record.note;
        String code =(record.name.isEmpty()) ?null:record.name;

        DialogFragment dialog = AccountPicker.newInstance(
                allContacts,
                operator,
                number,
                code,
                (subscriber, isOk) -> applySelection(subscriber,isOk)
        );
        dialog.show(getFragmentManager(),null);
    }

    /**
     * isOk is not checked. The picked subscriber's groupId becomes flag and its name becomes phone
     * before the record is updated.
     */
    private void applySelection(Subscriber subscriber ,Boolean isOk) {
        record.flag =subscriber.groupId;
        record.phone =subscriber.name;
        database.setEventCallId(record,record.flag);
        refreshParent();
        dismiss();
    }

    /**
     * transfer must be non-null. The Bundle is never attached. The draft maps flag to groupId,
     * name to phone, note to altPhone and phone to name, the same mapping the repeat action uses.
     */
    public static EditTransferDialog newInstance(String id, TransactionRecord transfer , Integer mode, String caller) {
        instance = new EditTransferDialog();
        Bundle args = new Bundle();
        record =transfer;
        sourceId=id;
        viewMode=mode;
        source=caller;
        instance.draft= new Subscriber() ;
        instance.draft.groupId =record.flag;
        instance.draft.phone =record.name;
        instance.draft.altPhone =record.note;
        instance.draft.name =record.phone;
        return instance;
    }

    /**
     * operatorPrice is price divided by balance when both are nonzero, and 0 otherwise. Rounding
     * to 2 places wraps the whole result, and any exception, such as non-numeric text or a null
     * operator, returns 0.
     */
    public double computeAmount(Statement operator,double qty) {
        double total = 0.0D;

        try {

            double operatorPrice = 0.0D;
            if (operator.price != 0.0D && operator.balance != 0.0D)
                operatorPrice = operator.price / operator.balance;

            // For kind "f": typed amount (or qty when the field is empty) minus operatorPrice
            // times record.amount. With price 100, balance 50, typed 30 and amount 10, that is 30
            // - 2*10 = 10.00, and it is only computed when total and amount are both nonzero.
            if (operator.phone.equals("f")) {
                if (operator.total != 0.0D && operator.amount != 0.0) {
                    total = AppPrefs.roundTo( ( ( (amountInput.getText().toString().isEmpty()) ? qty : Double.valueOf(amountInput.getText().toString())) - operatorPrice * Double.valueOf(record.amount) ) , 2);
                } else
                    total = 0.0D;
            } else {
                // Otherwise a price row is looked up by quantity: (typed amount or t.amount,
                // divided by t.price, minus operatorPrice) times qty. Typed 30, t.price 10,
                // operatorPrice 2 and qty 5 give (3 - 2) * 5 = 5.00. A missing row gives 0.
                PriceRow t = database.getGainByQty(record.level, qty);
                if(t == null) {total =0.00D ;}
                else  {
                double gain = AppPrefs.roundTo (((Double.parseDouble(String.valueOf((amountInput.getText().toString().isEmpty()) ?t.amount :  amountInput.getText().toString())) / Double.parseDouble(String.valueOf(t.price)) ) - operatorPrice ) * qty, 2);

                    total =gain ;   }



            }
        } catch (Exception e) {
            total = 0.0D;
        }

        return total;
    }

    /**
     * Reloads the screen named by source. getActivity() must be the matching activity class or the
     * cast throws. An unknown source only sets AppPrefs.recordSaved.
     */
    public void refreshParent() {
        // The event list hands on "event" too, with its search text as sourceId.
        if(source.equals("event") && getActivity() instanceof eventlist)
            ((eventlist)getActivity()).refreshList(sourceId);
        else if(source.equals("event") )
            ((eventmain)getActivity()).reloadTotals();
        else  if(source.equals("pay") )
            ((statment_detail)getActivity()).reload();
        else if   (source.equals("fast"))
            ((fast)getActivity()).updateProfileBalances();
        else if   (source.equals("main"))
            ((MainActivity)getActivity()).onProfileIdChanged(((MainActivity)getActivity()).selectedId);

        AppPrefs.recordSaved =true;
    }

    /**
     * Note "A" and name "B" give "A-B". If either one is empty, no dash is added. An exception
     * leaves the label unchanged.
     */
    public void updateNumberText() {

            try {
                String displayText;
                String separator = record.note.isEmpty() || record.name.isEmpty() ? "" : "-";
                displayText = record.note + separator + record.name;
                codeText.setText(displayText);

            } catch (Exception e) {

            }
        }

    @Override
    public void onClick(View v) {
        // Each action has both an image and a text view, so every branch matches two ids.
        if (v.getId() == R.id.btn_savechange || v.getId() == R.id.btn_savechange1) {
            saveChanges();
        }

        else  if (v.getId() == R.id.tdate || v.getId() == R.id.tdate_l )
            AppPrefs.showDatePicker( dateText,getActivity());
        else  if (v.getId() == R.id.repeate1 || v.getId() == R.id.repeate2 ){
            // Repeat hands the record to ArgChecks under "mainObj", builds a contact with the same
            // field mapping as newInstance and passes the caller tag on as callerName.
            ArgChecks.putValue(record,"mainObj");
            Subscriber contact = new Subscriber() ;
            contact.groupId =record.flag;
            contact.phone =record.name;
            contact.altPhone =record.note;
            contact.name =record.phone;

            TransferFragment df = TransferFragment.newInstance(record.level,contact, null);
            df.callerName =source;
            df.show(getFragmentManager(),null);

        }

        else  if (v.getId() == R.id.btn_delete || v.getId() == R.id.btn_delete1 ){
            if(!DeviceIdentity.checkIdentity()){
                AppPrefs.showToast (getActivity(), Base64SwapDecoder.decodeText(getString(R.string.dkdk33k)),0);return ;
            }
            ConfirmDialog dialog = new ConfirmDialog(getActivity(),"\u062d\u0630\u0641 \u0627\u0644\u0633\u062c\u0644","\u0647\u0644 \u0623\u0646\u062a \u0645\u062a\u0627\u0643\u062f \u0645\u0646 \u0647\u0630\u0647 \u0627\u0644\u0639\u0645\u0644\u064a\u0629","\u0646\u0639\u0645","\u0644\u0627") ;
            dialog.setListener(new ConfirmDialog.ResponseListener() {
                @Override
                public void onPrimaryAction() {
                    // Only a positive deleteEvent result shows the toast, refreshes the caller and
                    // closes. Otherwise the dialog stays open without a message.
                    if(database.deleteEvent(record)>0)
                    {
                        AppPrefs.showToast(getActivity(), "\u062a\u0645 \u0627\u0644\u062d\u0630\u0641 \u0628\u0646\u062c\u0627\u062d", Toast.LENGTH_SHORT);
                        refreshParent();
                        getDialog().dismiss();
                    }
                }

                @Override
                public void onSecondaryAction() {
                }

            });
            dialog.show();
        }
        else  if (v.getId() == R.id.btn_add || v.getId() == R.id.btn_add1  ){
            openSelectionDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object across configuration changes instead of recreating it.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dailog_eventobj, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        database = TahweelDatabase.getInstance(getActivity());
        saveButton =(TextView) rootView.findViewById(R.id.btn_savechange1);
        deleteButton =(TextView) rootView.findViewById(R.id.btn_delete1 );
        nameText =(TextView)  rootView. findViewById(R.id.name);

        addButton =(TextView)  rootView. findViewById(R.id.btn_add1);
        repeatText =(TextView)  rootView. findViewById(R.id.repeate1);

        repeatImage =(ImageButton)  rootView. findViewById(R.id.repeate2);
        codeText =(TextView)  rootView. findViewById(R.id.number);
        responseText =(TextView)  rootView. findViewById(R.id.response);
        notesInput =(EditText)  rootView. findViewById(R.id.notes);

        totalPriceText =(TextView)  rootView. findViewById(R.id.tprice);
        amountInput =(EditText)  rootView. findViewById(R.id.mprice);
        cashCheck =(CheckBox)  rootView. findViewById(R.id.iscash);
        saveImage =(ImageButton)  rootView. findViewById(R.id.btn_savechange);
        deleteImage =(ImageButton) rootView.findViewById(R.id.btn_delete );
        addImage =(ImageButton)  rootView. findViewById(R.id.btn_add);
        nameInput=(EditText)rootView.findViewById(R.id.edit_name);
        resultSpinner =(Spinner)  rootView. findViewById(R.id.result);
        // Spinner positions 0, 1 and 2 map to the branches in saveChanges, so this order must
        // match them.
        List<String> list = new ArrayList<String>();
        list.add("\u0628\u062f\u0648\u0646 \u062a\u063a\u064a\u064a\u0631");
        list.add("\u0639\u0645\u0644\u064a\u0629 \u0646\u0627\u062c\u062d\u0629");
        list.add("\u0639\u0645\u0644\u064a\u0629 \u063a\u064a\u0631 \u0646\u0627\u062c\u062d\u0629");
        spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resultSpinner.setAdapter( spinnerAdapter);
        saveImage.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        deleteImage.setOnClickListener(this);
        repeatText.setOnClickListener(this);
        repeatImage.setOnClickListener(this);
        addImage.setOnClickListener(this );
        addButton.setOnClickListener(this);
        qtyText =(TextView)  rootView. findViewById(R.id.tqty);
        dateText =(TextView)  rootView. findViewById(R.id.tdate);
        timeText =(TextView)  rootView. findViewById(R.id.ttime);
        debtTotalText =(TextView)  rootView. findViewById(R.id.debtp_total);
        dateLabel=(TextView)  rootView.findViewById(R.id.tdate_l);
        dateLabel.setOnClickListener(this);
        dateText.setOnClickListener(this);
        // record.count, suffix, title and prefix must be non-null, or building the form throws.
        amountInput.setText(record.count.toString());
        notesInput.setText(record.suffix);
        if(record.title.isEmpty()==false){
            responseText.setText(record.title  );
            // The background uses one color when containsErrorKeyword matches the title and
            // another otherwise. An empty title hides the label instead.
            responseText.setBackgroundColor((record.title.isEmpty()==false && AppPrefs.containsErrorKeyword(record.title))==true ? Color.rgb(254,203,194): Color.rgb(154,205,50));}
        else
            responseText.setVisibility(View.GONE);
       // A prefix of "y" leaves the cash box unchecked, and any other value checks it.
       cashCheck .setChecked(!record.prefix.equals("y"));
        // updateButtons runs afterwards and keeps deleteButton hidden in this mode too.
        if(viewMode ==1){
            deleteImage .setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        qtyText .setText(AppPrefs.doubleToString(record.amount));
        dateText .setText(record.code);
        timeText .setText(record.date);
        totalPriceText .setText(record.count.toString());
        updateButtons();
        updateNumberText();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


}
