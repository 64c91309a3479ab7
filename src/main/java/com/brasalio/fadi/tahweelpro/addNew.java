/*
 * Form that adds a Subscriber contact to the database. The "addSource" argument, defaulting to
 * "fast", sets the caller. An optional Statement "profile" extra has a date string whose letters
 * act as flags: "p" shows and requires the phone field, and "c" shows and requires the code field
 * and shows the price row. Saving runs applyFastProfile, which may swap the profile based on the
 * radio choice, then validateInput, which fills defaults and checks required fields and
 * duplicates, then the insert. On success, callers "event" and "pay" also get the shared
 * EditTransferDialog updated before the screen closes.
 */
package com.brasalio.fadi.tahweelpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.model.ArgChecks;
import app.model.ScreenOrientation;
import app.retail.UssdCodes;
import app.retail.UssdProfile;
import toast.ToastHelper;

public class addNew extends Activity implements View.OnClickListener {
    public static int maxNameLength=25;
    Button saveButton;
    TahweelDatabase accountStore;
    AutoCompleteTextView nameField;
    EditText phoneField;
    EditText codeField;
    EditText qtyField;
    EditText priceField;
    /**
     * Its date string is read only for the letters "p" and "c", and its serialNumber becomes the
     * contact's type id.
     */
    Statement profile;
    ImageButton showAccountButton;
    List accounts;
    LinearLayout priceLayout;
    RadioGroup fastChoiceGroup;
    RadioButton unitRadio,billRadio,cashRadio;
    private String source;
    private TransactionRecord callObj;

    /**
     * applyFastProfile must come before validateInput so that the chosen profile decides which
     * fields are required. Field mapping is: code field to phone, phone field to alternate phone,
     * qty to unitPrice, price to discount. Double.valueOf relies on validateInput having replaced
     * empty numbers with "0".
     */
    private void saveNewEntry(){
        applyFastProfile();
        if(!validateInput()) return;
        Subscriber account =new Subscriber();
        account.setPhone(codeField.getText().toString().trim());
        account.setName(AppPrefs.toEnglishDigits(nameField.getText().toString().trim()));
        account.unitPrice =Double.valueOf(qtyField.getText().toString());
        account.discount =Double.valueOf(priceField.getText().toString());
        account.setAltPhone(phoneField.getText().toString().trim());
        account.setTypeId(profile.serialNumber);
        int result=(int)accountStore.insertContact(account);
        // The success path runs only for an id above 1. Otherwise the screen stays open with no
        // message.
        if (result > 1) {
            onSaveSuccess();
        }

    }

    /**
     * Has side effects. Empty price and qty become "0", and a null profile is replaced by a
     * default, so saveNewEntry can read profile.serialNumber afterward. The duplicate check uses
     * the values after AppPrefs.toEnglishDigits, which saveNewEntry applies only to the name.
     */
    private boolean validateInput() {

        if(priceField.getText().toString().isEmpty()){
            priceField.setText("0");
        }
        if(qtyField.getText().toString().isEmpty()){
            qtyField.setText("0");
        }
        if(nameField.getText().toString().trim().isEmpty()){
            nameField.setError("الاسم مطلوب");
            nameField.requestFocus();
            return false;
        }

        // The default profile has an empty date string, so neither phone nor code is required and
        // the type id is 0.
        if(profile==null){
            profile=new Statement();
            profile.date="";
            profile.serialNumber=0;
        }

        if (profile.getDate().contains("p")==true) {
            if (phoneField.getText().toString().trim().isEmpty()) {
                phoneField.setError("الرقم مطلوب");
                phoneField.requestFocus();
                return false;
            }
        }
        if (profile.getDate().contains("c")==true) {
            if (codeField.getText().toString().trim().isEmpty()) {
                codeField.setError("الكود مطلوب");
                codeField.requestFocus();
                return false;
            }
        }

        String name = AppPrefs.toEnglishDigits(nameField.getText().toString().trim());
        String phone = AppPrefs.toEnglishDigits(phoneField.getText().toString().trim());
        String code = AppPrefs.toEnglishDigits(codeField.getText().toString().trim());
        if (accountStore.contactExists(name, phone, code)) {
            ToastHelper.error(this, "الاسم والرقم موجودين مسبقا", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void onSaveSuccess() {

        // source is never null here because onCreate defaults it to "fast". These callers need
        // EditTransferDialog.instance to be set. The dialog is refreshed, gets the new name in its
        // code text, and has its add controls hidden.
        if(source.equals("event")||source.equals("pay")) {
            EditTransferDialog.instance.refreshParent();
            EditTransferDialog.instance.codeText.setText(nameField.getText().toString().trim());
            EditTransferDialog.instance.addImage.setVisibility(View.GONE);
            EditTransferDialog.instance.addButton.setVisibility(View.GONE);
        }
        AppPrefs.contactsChanged=true;
        ToastHelper.success(addNew. this,"تمت الاضافة بنجاح",Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Maps the checked radio button and the carrier to one of six UssdProfile constants, where any
     * carrier other than SYRIATEL takes the MTN constant. Returns null when no radio button is
     * checked.
     */
    private Statement resolveProfile(UssdProfile.Carrier carrier) {
        UssdProfile found = null;
        if (unitRadio.isChecked())
            found = (carrier == UssdProfile.Carrier.SYRIATEL) ? UssdProfile.SYRIATEL_RETAIL_UNIT : UssdProfile.MTN_RETAIL_UNIT;
        else if (billRadio.isChecked())
            found = (carrier == UssdProfile.Carrier.SYRIATEL) ? UssdProfile.SYRIATEL_RETAIL_BILL : UssdProfile.MTN_RETAIL_BILL;
        else if (cashRadio.isChecked())
            found = (carrier == UssdProfile.Carrier.SYRIATEL) ? UssdProfile.SYRIATEL_RETAIL_CASH : UssdProfile.MTN_RETAIL_CASH;
        if (found != null) return UssdCodes.findCodeForProfile(found, this);
        return null;
    }

    private void applyFastProfile() {
      if (!source.equals("fast")){
        return; // exit early, nothing else runs
      }
      // Only reached for the "fast" source; without a profile it returns here. The default profile
      // is only created later, in validateInput.
      if (profile == null) return;
      String template = profile.getDate();
      // An undetected carrier keeps the current profile.
      UssdProfile.Carrier carrier = UssdCodes.detectCompany(template);
      if (carrier == null){
        return; // exit early, nothing else runs
      }
      Statement result = resolveProfile(carrier);
      // A null lookup keeps the current profile rather than clearing it.
      if (result != null) {
          profile = result;
      }
    }

    private static void onAccountSelected(Subscriber item, Boolean fromSearch) {
      // Selection is ignored on this screen
    }

    @Override
    public void onClick(View v) {
      if(v.getId()==R.id.addnew_save) {
          saveNewEntry();
      }
      else if(v.getId()==R.id.showaccount) {
          // Opens the search dialog tagged "addnew" over the loaded contacts; the callback ignores
          // the selection.
          AccountSearchDialog.newInstance(
              "addnew",
              accounts,
              (item, fromSearch) -> onAccountSelected(item, fromSearch)
          ).show(getFragmentManager(), null);
      }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ScreenOrientation.setPortrait(this);
        accounts=new ArrayList();
        // May be null; defaulted to "fast" below before its first use.
        source=(String) ArgChecks.get("addSource");
        accountStore=TahweelDatabase.getInstance(this);
        accounts = accountStore.getContactsByName();
        // Removes only the first contact named "زبون عام". The break is required because removing
        // during a for-each would make the next iteration throw ConcurrentModificationException.
        for(Subscriber a: (List<Subscriber>)accounts){
            if(a.name.equals("زبون عام")){
                accounts.remove(a);
                break;
            }
        }
        List accountNames=new ArrayList();
        // Also drops any further entries with that name from the name suggestions, while they stay
        // in accounts.
        for(Subscriber a: (List<Subscriber>)accounts){
            if(!a.name.equals("زبون عام")) {
                accountNames.add(a.name);
            }
        }

        fastChoiceGroup=(RadioGroup)findViewById(R.id.fastchose);
        unitRadio = (RadioButton)findViewById(R.id.unit);
        billRadio=(RadioButton)findViewById(R.id.bell);
        cashRadio=(RadioButton)findViewById(R.id.radioCash);
        if(source==null) source="fast";
        fastChoiceGroup.setVisibility(source.equals("fast")?View.VISIBLE:View.GONE);
        saveButton=(Button)findViewById(R.id.addnew_save);
        nameField =(AutoCompleteTextView) findViewById(R.id.addnew_name);
        phoneField=(EditText)findViewById(R.id.addnew_phone);
        codeField=(EditText)findViewById(R.id.addnew_code);
        qtyField=(EditText)findViewById(R.id.sale_qty);
        priceField=(EditText)findViewById(R.id.sale_price);
        priceLayout=(LinearLayout)findViewById(R.id.price);
        priceLayout.setVisibility(View.GONE);
        showAccountButton=(ImageButton)findViewById(R.id.showaccount);
        showAccountButton.setOnClickListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accountNames);
        nameField .setAdapter(adapter);
        // May be null, in which case the field visibility below is left as the layout and the
        // earlier lines set it.
        profile=(Statement)getIntent().getSerializableExtra("profile");
        callObj=new TransactionRecord();
        // Replaces the fresh object with the ArgChecks value, which may be null. When present, its
        // note fills the phone field and its name fills the code field.
        this.callObj=(TransactionRecord)ArgChecks.get("callObj");
        if(callObj!=null) {
            phoneField.setText(callObj.note!=null?callObj.note:"");
            codeField.setText(callObj.name!=null?callObj.name:"");
        }
        // For a date of "p", the phone field shows, code and price are hidden, and the radio group
        // shows only for the "fast" source. For "pc", phone, code and price all show and the radio
        // group is hidden.
        if(profile!=null) {
            phoneField.setVisibility(profile.date.contains("p") ? View.VISIBLE : View.GONE);
            codeField.setVisibility(profile.date.contains("c") ? View.VISIBLE : View.GONE);
            priceLayout.setVisibility(profile.date.contains("c") ? View.VISIBLE : View.GONE);
            fastChoiceGroup.setVisibility(profile.date.contains("p") && !profile.date.contains("c") && source.equals("fast") ? View.VISIBLE : View.GONE);
        }
        saveButton.setOnClickListener(this);
    }

}
