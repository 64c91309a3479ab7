/*
 * Runs a dialog for one account (Subscriber) under one transfer profile (Statement) whose date
 * field is a template of letters. newInstance stores the account, the profile id and the static
 * instance. onCreateView reloads the profile, may swap the account for its code details, prefills
 * from a "mainObj" preset, then wires listeners. While the user types a quantity, a watcher
 * estimates the price (estimateAmount) and adds thousand separators. Save or call goes through
 * onClick, then saveOrConfirm or saveTransaction. That path validates with isInputInvalid, stores
 * a TransactionRecord that carries calculateMargin's result, dials the number buildTelUri makes
 * from the template, refreshes the calling activity and dismisses. setAccount must come before
 * onCreateView, which reads account fields straight away.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.dialogs.Base64SwapDecoder;
import app.dialogs.WidthRatioDialogFragment;
import app.model.ArgChecks;
import ads.AdHelper;

public class TransferFragment extends WidthRatioDialogFragment implements View.OnClickListener{
    /**
     * Replaced in onCreateView by the code-details record when the template contains "c". Its
     * group id and name are carried over to the new record.
     */
    Subscriber account;
    TextView nameText,codeText,phoneText,deleteButton1,addButton1;
    private TextView dateText;
    ImageButton addButton;
    TextView callButton,detailButton,saveButton;
    EditText quantityInput,priceInput,notesInput,nameInput;
    int profileId;
    TahweelDatabase database;
    ImageButton deleteButton;
    /**
     * The template letters in its date field decide the rules: "p" needs a phone, "c" needs a
     * code, "m" stands for the quantity, and "$$$$$" marks a profile for one use. Its phone field
     * picks the pricing mode: "f" means fixed ratio and "g" shows the unit picker.
     */
    Statement profile;
    CheckBox cashCheck,saveOnlyCheck;
    ImageView unitIcon;
    View rootView;
    TransactionRecord savedTransaction;
    /**
     * Compared with "main", "event" and "pay" in saveTransaction. The empty default matches none
     * of them.
     */
    String callerName="";

    private void saveOrConfirm() {
        // isInputInvalid returns true when input is rejected.
        if (isInputInvalid()) return;
        AppPrefs.fragmentManager = getFragmentManager();


        // Confirmation is asked only when the "suresend" label is exactly "1". Any other value
        // saves at once.
        String sureSend="0";


            sureSend = AppPrefs.getSimLabel("suresend");


        if(!sureSend.equals("1"))
        {
            saveTransaction();
            return;
        }
        showConfirmTransfer();
    }
    /**
     * The message lists the quantity text, the phone and, if present, the code. Declining does
     * nothing and leaves the dialog open. Accepting calls saveTransaction, which validates the
     * input again.
     */
    private void showConfirmTransfer() {

            String message="";
            message="هل انت متاكد من تحويل رصيد "+quantityInput.getText().toString()+"\n";
            message+=" الى  "+(phoneText.getText().toString().isEmpty()?"":phoneText.getText().toString());
            message+=(!codeText.getText().toString().isEmpty()?" - "+codeText.getText().toString():"");
            ConfirmDialog confirmDialog=new ConfirmDialog(getActivity(),"تاكيد التحويل",message,"نعم","لا");
            confirmDialog.setListener(new ConfirmDialog.ResponseListener() {
                @Override
                public void onSecondaryAction() {

                }
                @Override
                public void onPrimaryAction() {
                    saveTransaction();
                }
            });
            confirmDialog.show();

    }
    /**
     * Two steps run on each edit: onTextChanged estimates the price from the raw text, then
     * afterTextChanged rewrites the text with thousand separators.
     */
    private void attachAmountWatchers() {
        quantityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // nothing to do here
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                int qty;
                if (s.length() > 0) {
                    // Only the integer part drives the estimate, so "1,500.7" gives 1500.
                    // A lone "." is no number yet and clears the price like an empty field.
                    try {
                    String text = quantityInput.getText().toString().replace(",", "");
                    double raw = Double.parseDouble(text);
                    qty = (int) raw;

                    // estimateAmount returns "" when it has no estimate, so the price field is
                    // cleared rather than left stale.
                    String estimatedPrice = estimateAmount(profile, qty);
                    priceInput.setText(estimatedPrice);
                    } catch (NumberFormatException e) {
                        priceInput.setText("");
                    }
                } else {
                    priceInput.setText("");
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached during its own setText, or that call would run this
                // watcher again without end. With it detached, the reformat also does not trigger
                // a second estimate.
                quantityInput.removeTextChangedListener(this);
                try {
                    String input = s.toString();
                    if (input.contains(",")) {
                        input = input.replaceAll(",", "");
                    }
                    // Any decimal text such as "12.5" fails here, so the field keeps its text as
                    // typed and is not grouped. "1234567" becomes "1,234,567".
                    Long longval = Long.parseLong(input);
                    // using the US local because it uses commas in the thousands
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    formatter.applyPattern("###,###,###,###");
                    String formattedString = formatter.format(longval);
                    quantityInput.setText(formattedString);
                    // setText moves the caret to the start, so it is put back at the end for
                    // continued typing.
                    quantityInput.setSelection(quantityInput.getText().length());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                quantityInput.addTextChangedListener(this);
            }
        });
    }
    /**
     * Builds the dial string from the profile template, reloaded from the database by id. Each "p"
     * becomes the alternate phone, with "0" added in front when it starts with '9'. Each "c"
     * becomes the account phone, and each "m" becomes the quantity without commas. For example
     * "*m*p#" with phone "912" and quantity "1,500" becomes "*1500*0912#" before Uri.encode, which
     * sends '#' as %23.
     */
    private String buildTelUri() {
        Statement profile = database.getProfileById(profileId);
        String rawNumber = profile.getDate();

        if (rawNumber.contains("p")) {
            String phone = account.getAltPhone().charAt(0) == '9'
                    ? "0" + account.getAltPhone()
                    : account.getAltPhone();
            rawNumber = rawNumber.replace("p", phone);
        }
        if (rawNumber.contains("c")) {
            rawNumber = rawNumber.replace("c", account.getPhone());
        }
        if (rawNumber.contains("m")) {
            rawNumber = rawNumber.replace("m", stripCommas(quantityInput.getText().toString()));
        }
        return "tel:" + Uri.encode(rawNumber);
    }
    /**
     * Every button is shown unless the admin user is "user" and the "enableperm" label is "1".
     * Only then do the "showevnet" and "deleteevent" labels decide, and a value of "1" hides the
     * detail button or both delete buttons.
     */
    private void updateButtonVisibility() {
        if (!Objects.equals(AppPrefs.adminUser, "user") || !AppPrefs.getSimLabel("enableperm").equals("1")) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton1.setVisibility(View.VISIBLE);
            detailButton.setVisibility(View.VISIBLE);
            return;
        }
        String showHistoryPermission = AppPrefs.getSimLabel("showevnet");
        if (showHistoryPermission.equals("1")) {
            detailButton.setVisibility(View.GONE);
        } else {
            detailButton.setVisibility(View.VISIBLE);
        }
        String deleteAccountPermission = AppPrefs.getSimLabel("deleteevent");
        if (deleteAccountPermission.equals("1")) {
            deleteButton.setVisibility(View.GONE);
            deleteButton1.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton1.setVisibility(View.VISIBLE);
        }
    }
    private void confirmDeleteAccount() {

                String message="هل أنت متاكد من حذف الحساب";
                ConfirmDialog confirmDialog=new ConfirmDialog(getActivity(),"حذف حساب",message,"نعم","لا");
                confirmDialog.setListener(new ConfirmDialog.ResponseListener() {
                    @Override
                    public void onSecondaryAction() {

                    }

                    @Override
                    public void onPrimaryAction() {
                        // Deletes the account record and closes this dialog. Declining leaves
                        // everything as it is.
                        database.deleteContact(account);
                        dismiss();
                    }
                });
                confirmDialog.show();

    }
    /**
     * Holds the most recently created dialog. Each newInstance call replaces it.
     */
    public static TransferFragment instance;
    /**
     * The profile id goes into both the arguments bundle and the field. A non-null profile is
     * stored here, but onCreateView reloads it by id anyway.
     */
    public static TransferFragment newInstance(int id, Subscriber account,Statement profile) {
        instance=new TransferFragment();
        Bundle args = new Bundle();
        args.putInt("profile", id);
        instance.setArguments(args);
        instance.setAccount(account);
        instance.profileId=id;
        if (profile != null) {
            instance.profile = profile;
        }
        return instance;
    }
    /**
     * Maps the form onto a TransactionRecord. Group id goes to flag, the date (today, or the
     * picked date when save-only is checked) to code, the code text to name, the time to date, the
     * quantity to amount, the phone text to note and the profile id to level. Notes go to suffix,
     * and the price goes to count.
     */
    private void saveTransaction() {
        if (isInputInvalid()) return;
        TransactionRecord statementRow = new TransactionRecord();
        statementRow.flag = account.getGroupId();
        statementRow.code = AppPrefs.getCurrentDate();
        if (saveOnlyCheck.isChecked()) {
            // The picked date is converted to English digits before storing, because the date text
            // may use other digits.
            statementRow.code = AppPrefs.toEnglishDigits(dateText.getText().toString());
        }
        statementRow.name = codeText.getText().toString();
        statementRow.date = AppPrefs.getCurrentTime();
        statementRow.amount = Double.parseDouble(stripCommas(quantityInput.getText().toString()));
        statementRow.note = phoneText.getText().toString();
        statementRow.level = profileId;
        // calculateMargin reads the price field directly. isInputInvalid has already filled it with
        // the quantity when it was empty.
        statementRow.balance = calculateMargin(profile, statementRow.amount);
        // "y" by default, and "n" when the cash box is checked.
        statementRow.prefix = "y";
        statementRow.suffix = notesInput.getText().toString();
        if (cashCheck.isChecked()) {
            statementRow.prefix = "n";
        }
        statementRow.count = 0;
        if(!priceInput.getText().toString().isEmpty())
        {
            // The count keeps only the integer part of the price, so "1,250.9" is stored as 1250.
            statementRow.count = (int)Double.parseDouble(priceInput.getText().toString().replace(",", ""));
        }
        long newRowId = database.insertEvent(statementRow);
        // Dialing, refresh and dismissal happen only when insertEvent returns a row id (-1 on error).
        if (newRowId > 0) {
            // Save-only stores the record without dialing. Otherwise the template number is called
            // through the profile's SIM option and the sent flag is raised.
            if (!saveOnlyCheck.isChecked()) {
                String telUri = buildTelUri();
                AppPrefs.callWithSimOption(profile, telUri, getActivity());
                AppPrefs.sent = true;
            }
            AppPrefs.recordSaved = true;
            AppPrefs.showToast(getActivity(), "تم الحفظ بنجاح", Toast.LENGTH_SHORT);
            // The main activity reloads its phone suggestions for "c" templates and its records
            // for "p" templates. Both run when the template holds both letters.
            if (callerName != null && callerName.equals("main")) {
                if (profile.date.contains("c")) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.loadPhoneSuggestions();
                    }
                }
                if (profile.date.contains("p")) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.refreshRecords();
                    }
                }
            }
            quantityInput.setText("");
            priceInput.setText("");
            // With no preset transaction, or a preset without a phone, the dialog tells the main
            // caller the profile id and closes. A preset with a phone falls through to the "event"
            // and "pay" refreshes. Every success path ends in dismiss.
            if (savedTransaction == null || savedTransaction.phone == null) {
                if (callerName.equals("main")) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.onProfileIdChanged(profile.serialNumber);
                    }
                }
                dismiss();
                return;
            }
            if (callerName.equals("event")) {
                try {
                    eventmain eventActivity = (eventmain) getActivity();
                    if (eventActivity != null) {
                        eventActivity.reloadTotals();
                    }
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (callerName.equals("pay")) {
                try {
                    statment_detail detailActivity = (statment_detail) getActivity();
                    if (detailActivity != null) {
                        detailActivity.reload();
                    }
                    dismiss();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            dismiss();
        }
    }
    /**
     * Checks run in order and stop at the first failure, which shows an error and takes focus. The
     * order is: one-use template, quantity, phone for "p", then code for "c". An empty price field
     * is also filled as a side effect.
     */
    private boolean isInputInvalid() {
        // A template containing "$$$$$" may only be saved with save-only checked. Otherwise
        // the profile editor (ProfileEditFragment) is shown instead.
        if (profile.getDate().contains("$$$$$") && !saveOnlyCheck.isChecked()) {
            AppPrefs.showToast(getActivity(), "هذا الإعداد لمرة واحدة فقط", Toast.LENGTH_LONG);
            ProfileEditFragment.newInstance(1, profile,profile.getDate().contains("$$$$$")).show(getFragmentManager(),null);
            return true;
        }
        // After commas and dots are removed, text such as "", "," or "." counts as missing.
        if (stripCommas(quantityInput.getText().toString()).replace(".", "").trim().isEmpty()) {
            quantityInput.setError("الرصيد مطلوب");
            quantityInput.requestFocus();
            return true;
        }
        if (priceInput.getText().toString().replace(".", "").isEmpty()) {
            // An empty price, or a lone ".", defaults to the quantity text, commas included.
            priceInput.setText(quantityInput.getText().toString());
        }
        if (profile.getDate().contains("p")) {
            if (phoneText.getText().toString().trim().isEmpty()) {
                phoneText.setError("الرقم مطلوب");
                phoneText.requestFocus();
                return true;
            }
        }
        if (profile.getDate().contains("c")) {
            if (codeText.getText().toString().trim().isEmpty()) {
                codeText.setError("الكود مطلوب");
                codeText.requestFocus();
                return true;
            }
        }
        return false;
    }
    /**
     * Used as the unit picker's callback, so a picked value lands in the quantity field and the
     * watcher then re-estimates the price.
     */
    private void setQuantity(String quantity) {
        quantityInput.setText(String.valueOf(quantity));
    }

    /**
     * unitCost is price ÷ balance when both are non-zero, otherwise 0. In "f" mode it returns 0 if
     * total or amount is 0. Otherwise it returns the price field (or the quantity argument when
     * that field is empty) minus unitCost × the quantity field. In other modes a non-empty price
     * field gives price − unitCost × quantity. For example price 2000, balance 1000, price field
     * 2500 and quantity 1000 give 500.
     */
    public double calculateMargin(Statement statementRule, double quantity) {
        try {
            double unitCost = 0;
            if (statementRule.price != 0 && statementRule.balance != 0) {
                unitCost = statementRule.price / statementRule.balance;
            }
            if (statementRule.phone.equals("f")) {
                if (statementRule.total == 0 || statementRule.amount == 0) {
                    return 0;
                }

                String rawPrice = priceInput.getText().toString().replace(",", "");
                double priceAmount = rawPrice.isEmpty() ? quantity
                        : Double.valueOf(rawPrice);

                return AppPrefs.roundTo(priceAmount
                        - unitCost * Double.valueOf(quantityInput.getText().toString().replace(",", "")), 2);
            }
            PriceRow priceRow = database.getGainByQty(statementRule.getSerialNumber(), quantity);
            String rawPrice = priceInput.getText().toString().replace(",", "");
            if (!rawPrice.isEmpty()) {
                return AppPrefs.roundTo(Double.parseDouble(rawPrice) - unitCost * quantity, 2);
            }
            // No matching price row and no price means no margin. Otherwise the row's amount ÷
            // price gives the selling rate per unit.
            if (priceRow == null) return 0;
            return AppPrefs.roundTo((priceRow.amount / priceRow.price - unitCost) * quantity, 2);

        } catch (Exception e) {
            // Any parse or lookup failure gives a margin of 0 instead of stopping the save.
            return 0;
        }
    }

    /**
     * In "f" mode the rate per unit is the account's discount ÷ unitPrice. When either of those is
     * 0, the profile's total ÷ amount is used instead. The rate × quantity is rounded to a whole
     * number, so total 200 and amount 100 with quantity 500 give "1000". In other modes the result
     * is the amount of the price row matching the quantity, and "" means there is no estimate.
     */
    public String estimateAmount(Statement statementRule, int quantity) {
        try {
            double cost = 0;
            if (statementRule.price != 0 && statementRule.balance != 0) {
                cost = statementRule.price / statementRule.balance;
            }
            double receiveUnit=0;
            if (statementRule.phone.equals("f")) {
                if (statementRule.total == 0 || statementRule.amount == 0) {
                    return "";
                }
                receiveUnit=account.discount/account.unitPrice;
                if(account.discount==0||account.unitPrice==0)
                {
                    receiveUnit =( statementRule.total / statementRule.amount);
                }
                return String.valueOf((int) (AppPrefs.roundTo(receiveUnit * quantity, 0)));
            }
            PriceRow priceRow = database.getGainByQty(profile.getSerialNumber(), quantity);
            if (priceRow == null) {
                return "";
            } else {
                return String.valueOf((int) (priceRow.amount));
            }
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Returns the quantity field's text with every comma removed.
     */
    public String stripCommas(String input) {
        String result = (quantityInput.getText().toString()).replaceAll("\\,", "");
        return result;
    }
    public void setAccount(Subscriber contact) {
        this.account = contact;
    }
    @Override
    public void onClick(View view) {
        // Call and save share this path. A locked device is sent to CheckDataActivity, save-only
        // saves at once, and otherwise saveOrConfirm runs only when the SIM serial is not "0".
        if(view.getId()==R.id.makecall||view.getId()==R.id.btn_save) {
            AdHelper.show(getActivity());
            Intent intent;
            if(DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
                AppPrefs.showToast(getActivity(),Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), Toast.LENGTH_LONG);
                intent = new Intent(getActivity(), CheckDataActivity.class);
                startActivity(intent);
            }  else  if(saveOnlyCheck.isChecked())
            {
                 saveTransaction();
            }else
            {
                if(!DeviceIdentity.getSimSerial().equals("0")&&!saveOnlyCheck.isChecked())
                {
                    saveOrConfirm();
                }
            }
        }
        else if(view.getId()==R.id.btndetail)
        {
             Intent intent = new Intent(getActivity(), eventmain.class);
             List profileWhere=new ArrayList();
                profileWhere.add(profile);
                // The profile and the group id reach eventmain through ArgChecks under these keys,
                // not through intent extras.
                ArgChecks.put(profileWhere,"profileWhere");
                ArgChecks.put(String.valueOf(account.groupId),"account");
                startActivityForResult(intent, 2);
        }
        else if(view.getId()==R.id.btn_delete||view.getId()==R.id.btn_delete1)
        {
            // Deletion goes ahead only after the device identity check passes.
            if (!DeviceIdentity.checkIdentity()) {
                AppPrefs.showToast(getActivity(),Base64SwapDecoder.decodeText(getString(R.string.dkdk33k)), Toast.LENGTH_SHORT);
                return;
            }
            confirmDeleteAccount();
        }
        else if(view.getId()==R.id.btn_add||view.getId()==R.id.btn_add1)
        {
            // Tells the addNew screen who opened it, and the account travels as the "C1" extra.
            ArgChecks.put("bigfragment","caller_name");
            Intent intent = new Intent(getActivity(), addNew.class);
            intent.putExtra("C1",account);
            startActivity(intent);
        } else if (view.getId() == R.id.daterecorde) {
            AppPrefs.showDatePicker(dateText,getActivity());
        }
        else if (view.getId() == R.id.getunit) {
            // The unit picker needs a saved profile with a positive serial number. Otherwise the
            // tap is ignored.
            if(profile == null||profile.serialNumber<=0)
            {
                return;
            }
            UnitPickerDialog.newInstance(1,profile,"main_dialog_fragment",qt->setQuantity(qt)).show(getFragmentManager(),null);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object across configuration changes, so its fields survive rotation.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bigobject, container, false);
        // Must run before the dialog window sets up its content, or the title feature can no
        // longer be removed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        database =  TahweelDatabase.getInstance(getActivity());

        nameText = (TextView) rootView.findViewById(R.id.fname);
        codeText = (TextView) rootView.findViewById(R.id.fcode);
        phoneText = (TextView) rootView.findViewById(R.id.fphone);
        callButton = (TextView) rootView.findViewById(R.id.makecall);
        cashCheck = (CheckBox) rootView.findViewById(R.id.isCash);
        priceInput = (EditText) rootView.findViewById(R.id.mprice);
        saveButton = (TextView) rootView.findViewById(R.id.btn_save);
        saveOnlyCheck=(CheckBox) rootView.findViewById(R.id.only_save);
        detailButton = (TextView) rootView.findViewById(R.id.btndetail);
        unitIcon = (ImageView) rootView.findViewById(R.id.getunit);
        quantityInput = (EditText) rootView.findViewById(R.id.qty);
        notesInput = (EditText) rootView.findViewById(R.id.notes);
        nameInput = (EditText) rootView.findViewById(R.id.edit_name);
        addButton1 = (TextView)rootView.findViewById(R.id.btn_add1);
        deleteButton1 = (TextView) rootView.findViewById(R.id.btn_delete1);
        addButton = (ImageButton) rootView.findViewById(R.id.btn_add);
        deleteButton = (ImageButton) rootView.findViewById(R.id.btn_delete);
        dateText = (TextView) rootView.findViewById(R.id.daterecorde);
        dateText.setOnClickListener(this);
        unitIcon.setOnClickListener(this);
        dateText.setText(AppPrefs.getCurrentDate());
        // The profile is always reloaded by id, which replaces any profile passed to newInstance.
        profile = database.getProfileById(profileId);
        // Group id and name are saved first because the code-details record loaded below replaces
        // the account object.
        Integer groupId=account.groupId;
        String name=account.name;
        if(profile.date.contains("c")) {
            account = database.getCodeDetails(account.phone,profile.serialNumber);
            account.typeId=profile.serialNumber;
            account.groupId=groupId;
            account.name=name;

        }
        savedTransaction = new TransactionRecord();
        // Stays null unless a preset "mainObj" was handed on. It is cleared here, so it prefills the
        // quantity and estimated price of this opening only.
        savedTransaction = (TransactionRecord) ArgChecks.remove("mainObj");
        if(savedTransaction!=null)
        {
            quantityInput.setText(AppPrefs.doubleToString(savedTransaction.amount));
            // The price is estimated here by hand because the watchers are attached only later, at
            // attachAmountWatchers, and so do not react to this prefill.
            String price = estimateAmount(profile, (int) Double.parseDouble(quantityInput.getText().toString().replace(",", "")));
            priceInput.setText(price);
        }
        if (profile.getDate().contains("c")) {
            codeText.setVisibility(View.VISIBLE);
        } else {
            codeText.setVisibility(View.GONE);
        }
        nameText.setText(account.getName());
        codeText.setText(account.getPhone());
        phoneText.setText(account.getAltPhone());
        callButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        deleteButton1.setOnClickListener(this);
        addButton.setOnClickListener(this);
        addButton1.setOnClickListener(this);
        // Accounts without an alternate phone hide the phone line completely.
        if(phoneText.getText().toString().isEmpty())
        {
            phoneText.setVisibility(View.GONE);
        }
        detailButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        rootView.requestFocus();
        attachAmountWatchers();
        // The unit picker icon is shown only for profiles in "g" mode.
        if (profile.phone.equals("g")) {
            unitIcon.setVisibility(View.VISIBLE);
        } else {
            unitIcon.setVisibility(View.GONE);
        }
        addButton.setVisibility(View.GONE);
        addButton1.setVisibility(View.GONE);
        // Save-only shows the save button and date field in place of the call button. Unchecking
        // restores the call button and hides the date.
        saveOnlyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    saveButton.setVisibility(View.VISIBLE);
                    callButton.setVisibility(View.GONE);
                    dateText.setVisibility(View.VISIBLE);
                }else
                {
                    saveButton.setVisibility(View.GONE);
                    callButton.setVisibility(View.VISIBLE);
                    dateText.setVisibility(View.GONE);
                }
            }
        });
        // Runs last so that permission labels override the default visibility set above.
        updateButtonVisibility();
        return rootView;
    }

}
