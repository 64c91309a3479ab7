/*
 * Edits the stored USSD transfer profiles and display flags for two SIM operator groups, the
 * m-fields (mPass, mCashPass, mCode) and the s-fields (sPass, sCode), each with a SIM choice, in a
 * retail and a wholesale tab. onCreate binds the views, then loadServices sorts the stored
 * profiles into named keys, and loadRetailFields parses passwords and codes back out of each
 * profile's USSD string. Saving rebuilds those strings from the form for the active tab, writes
 * them through settingsStore.updateProfile and raises the AppPrefs change flags. onStart reloads
 * whenever AppPrefs.profilesChanged is set. Checkbox flags are written as "1"/"0" settings, either
 * on each click or through the checked-change listeners.
 */
package com.brasalio.fadi.tahweelpro;

import android.Manifest;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ArgChecks;
import app.model.AccountRecord;
import toast.ToastHelper;
import app.retail.UssdCodes;
import app.retail.UssdProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class tahweelsetting extends AppCompatActivity implements android.view.View.OnClickListener {
    /**
     * Store that reads and writes both the profiles and the key/value settings; set in onCreate
     * before any other method uses it.
     */
    TahweelDatabase settingsStore;
    /**
     * Raw profile list from settingsStore.getProfiles(""); every loop casts its entries to
     * Statement, and the save methods change those same objects before passing them to
     * updateProfile.
     */
    List statements;
    TextView activateResponse;
    LinearLayout footerLayout;
    /**
     * Active tab, "r" or "w"; saveChanges uses it to pick which profiles to write, onStart to pick
     * which loader to rerun, and the password dialog receives it.
     */
    public String currentTab = "r";
    /**
     * Profiles that loadServices recognised, each tagged with a key name; findServiceCode looks
     * ids up here.
     */
    private List<AccountRecord> serviceItems;
    TextView saveButton;
    TextView mCodeLabel;
    TextView wholesaleTab;
    TextView retailTab;
    TextView showOther;
    LinearLayout retailHeader;

    EditText sPass;
    EditText sCode;
    EditText mCode;
    EditText mCashPass;
    EditText mPass;
    /**
     * The *Value fields cache what was last loaded or saved, so showRetailMode can refill the form
     * without re-reading the store; onCreate sets them all to "" first so their contains checks
     * never see null.
     */
    private String sCodeWholesaleValue;
    private String sCodeValue;
    private String sPassWholesaleValue;
    private String sPassValue;

    RadioButton sSim1;
    RadioButton sSim2;
    RadioButton mSim1;
    RadioButton mSim2;
    RadioButton defaultRetail;
    RadioButton defaultWholesale;
    /**
     * SIM choices cached per tab; a profile whose name is "0" means SIM 1, any other name means
     * SIM 2.
     */
    private boolean sSim1Retail;

    private boolean sSim1Wholesale;
    private boolean sSim2Wholesale;
    private String mPassWholesaleValue;
    private boolean mSim1Wholesale;
    private boolean mSim2Wholesale;

    private boolean mSim2Retail;
    private boolean sSim2Retail;
    private boolean mSim1Retail;
    private String mPassValue;
    private String mCashPassValue;
    private String mCodeWholesaleValue;

    private String mCodeValue;
    CheckBox showOnlyWholesaleCheck;
    LinearLayout mainLayout;
    CheckBox syriatelCashRetailCheck;
    CheckBox syriatelFoateerRetailCheck;
    CheckBox mtnCashRetailCheck;
    CheckBox mtnFoateerRetailCheck;
    CheckBox bluetoothCheck;
    CheckBox updateBalanceCheck;
    CheckBox syriatelUnitWholesaleCheck;
    CheckBox syriatelCashWholesaleCheck;
    CheckBox mtnUnitWholesaleCheck;
    CheckBox mtnCashWholesaleCheck;
    CheckBox mtnFoateerWholesaleCheck;
    TextView autoDetect;
    TextView changePass;
    LinearLayout btnSetting;
    LinearLayout btnJomla;
    LinearLayout btnCustomer;
    LinearLayout btnBackup;
    LinearLayout mLayout;
    LinearLayout sLayout;
    /**
     * Id of the ADSL profile, or -1 when there is none; loadRetailFields must set it before
     * hideCodeFields runs.
     */
    private Integer mtnAdslCode;
    /**
     * Set from the "source" argument in onCreate; saveChanges also treats WHOLESALE as a reason to
     * save the wholesale profiles.
     */
    private UssdProfile.ProfileType mode = UssdProfile.ProfileType.RETAIL;

    /**
     * Fills the password and code fields from USSD strings stored as contact phone numbers.
     * Without the contacts permission it only asks for it and returns; onRequestPermissionsResult
     * then calls it again once the permission is granted. Any exception, for example from a null
     * cursor, is printed and the fields keep their current text.
     */
    private void readContactCodes() {
        try {
            // Runtime permission checks exist only from Android M on; earlier versions grant the
            // permission at install time.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(tahweelsetting.this,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(tahweelsetting.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, 1);
                    return;
                }
            }
            // loadInBackground runs the query on the calling thread, so all contacts are scanned
            // before this method returns.
            CursorLoader cr = new CursorLoader(tahweelsetting.this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            Cursor cursor = cr.loadInBackground();
            int dataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // Every contact is checked, so when several numbers match, the last one read decides
            // the field text.
            while (cursor.moveToNext()) {
                String number = cursor.getString(dataIndex);
                // Example: "*150*5555*p*m#" contains neither "*1*" nor "*2*"; splitting on '*'
                // gives "", "150", "5555", … so index 2, "5555", becomes mPass.
                if (number.contains("*150*") && !number.contains("*1*") && !number.contains("*2*")) {// contact number has the ussd code so thats our pass
                    String[] numArray = number.split("\\*");
                    if (numArray.length >= 3) {
                        mPass.setText(numArray[2]);
                    }
                }

                // Example: "*150*2*777*4321*1#" splits into "", "150", "2", "777", "4321", "1#",
                // so sCode becomes "777" and sPass "4321"; shorter numbers are skipped by the
                // length check.
                if (number.contains("*150*2*")) {
                    String[] numArray = number.split("\\*");
                    if (numArray.length >= 5) {
                        sPass.setText(numArray[4]);
                        sCode.setText(numArray[3]);
                    }
                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up every view, routes their clicks to onClick and must run before any loader, because
     * every later method writes to these fields.
     */
    private void bindViews() {
        footerLayout = (LinearLayout) findViewById(R.id.footerL);
        activateResponse = (TextView) findViewById(R.id.activate_response);
        retailHeader = (LinearLayout) findViewById(R.id.retail_header);
        activateResponse.setOnClickListener(this);
        updateBalanceCheck = (CheckBox) findViewById(R.id.updatebalance);
        showOnlyWholesaleCheck = (CheckBox) findViewById(R.id.chkShowOnlyWholesale);
        syriatelCashRetailCheck = (CheckBox) findViewById(R.id.chkEnableSyriatelCashRetail);
        syriatelFoateerRetailCheck = (CheckBox) findViewById(R.id.chkEnableSyriatelFoateerRetail);
        mtnCashRetailCheck = (CheckBox) findViewById(R.id.chkEnableMtnCashRetail);
        mtnFoateerRetailCheck = (CheckBox) findViewById(R.id.chkEnableMtnFoateerRetail);
        bluetoothCheck = (CheckBox) findViewById(R.id.enablebluetooth);
        syriatelUnitWholesaleCheck = (CheckBox) findViewById(R.id.chkEnableSyriatelUnitWholesale);
        syriatelCashWholesaleCheck = (CheckBox) findViewById(R.id.chkEnableSyriatelCashWholesale);
        mtnUnitWholesaleCheck = (CheckBox) findViewById(R.id.chkEnableMtnUnitWholesale);
        mtnCashWholesaleCheck = (CheckBox) findViewById(R.id.chkEnableMtnCashWholesale);
        mtnFoateerWholesaleCheck = (CheckBox) findViewById(R.id.chkEnableMtnFoateerWholesale);
        retailTab = (TextView) findViewById(R.id.retail);
        wholesaleTab = (TextView) findViewById(R.id.wholesale);
        mCodeLabel = (TextView) findViewById(R.id.m_code_lable);
        showOther = (TextView) findViewById(R.id.showother);
        showOther.setOnClickListener(this);
        showOnlyWholesaleCheck.setOnClickListener(this);

        sSim1 = (RadioButton) findViewById(R.id.s_sim1);
        sSim2 = (RadioButton) findViewById(R.id.s_sim2);
        mSim1 = (RadioButton) findViewById(R.id.m_sim1);
        mSim2 = (RadioButton) findViewById(R.id.m_sim2);
        defaultRetail = (RadioButton) findViewById(R.id.defualt_retail);
        defaultWholesale = (RadioButton) findViewById(R.id.defualt_wholesale);
        mPass = (EditText) findViewById(R.id.m_pass);
        mCashPass = (EditText) findViewById(R.id.m_cash_pass);
        sPass = (EditText) findViewById(R.id.s_pass);
        sCode = (EditText) findViewById(R.id.s_code);
        mCode = (EditText) findViewById(R.id.m_code);
        saveButton = (TextView) findViewById(R.id.save);
        autoDetect = (TextView) findViewById(R.id.auto_detect);
        autoDetect.setOnClickListener(this);
        changePass = (TextView) findViewById(R.id.change_pass);
        changePass.setOnClickListener(this);
        btnSetting = (LinearLayout) findViewById(R.id.btn_setting);
        btnJomla = (LinearLayout) findViewById(R.id.btn_jomla);
        btnCustomer = (LinearLayout) findViewById(R.id.btn_customer);
        btnBackup = (LinearLayout) findViewById(R.id.btn_backup);
        mainLayout = (LinearLayout) findViewById(R.id.main);
        sLayout = (LinearLayout) findViewById(R.id.s_l);
        mLayout = (LinearLayout) findViewById(R.id.m_l);
        saveButton.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        btnJomla.setOnClickListener(this);
        btnCustomer.setOnClickListener(this);
        btnBackup.setOnClickListener(this);
        retailTab.setOnClickListener(this);
        wholesaleTab.setOnClickListener(this);
        mtnCashRetailCheck.setOnClickListener(this);
        mtnFoateerRetailCheck.setOnClickListener(this);
        syriatelCashRetailCheck.setOnClickListener(this);
        syriatelFoateerRetailCheck.setOnClickListener(this);
        syriatelUnitWholesaleCheck.setOnClickListener(this);
        syriatelCashWholesaleCheck.setOnClickListener(this);
        mtnUnitWholesaleCheck.setOnClickListener(this);
        mtnCashWholesaleCheck.setOnClickListener(this);
        mtnFoateerWholesaleCheck.setOnClickListener(this);
        bluetoothCheck.setOnClickListener(this);
        updateBalanceCheck.setOnClickListener(this);
        // Keeps the soft keyboard closed when the screen opens, even though the first field may
        // get focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        // Registered once here, so the layout listener lives as long as the window.
        hideFooterOnKeyboard();
    }

    /**
     * Hides the footer while the soft keyboard is open.
     */
    private void hideFooterOnKeyboard() {

        // The decor view spans the whole window, so its visible frame shrinks when the keyboard
        // covers part of it.
        View rootView = getWindow().getDecorView();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    // Reused on every layout pass so no Rect is allocated per call; lastHeight
                    // keeps the previous pass's height.
                    private final Rect visibleFrame = new Rect();
                    private int lastHeight = 0;

                    @Override
                    public void onGlobalLayout() {

                        rootView.getWindowVisibleDisplayFrame(visibleFrame);

                        int currentHeight = visibleFrame.height();

                        // The first pass only records a baseline, because lastHeight is still 0.
                        if (lastHeight != 0) {

                            // A change of more than 150 pixels counts as the keyboard moving;
                            // smaller resizes are ignored. Example: 1800 to 1000 hides the footer,
                            // and 1000 back to 1800 shows it again.
                            if (currentHeight < lastHeight - 150) {

                                // Keyboard opened → hide footer
                                footerLayout.setVisibility(View.GONE);

                            } else if (currentHeight > lastHeight + 150) {

                                // Keyboard closed → show footer
                                footerLayout.setVisibility(View.VISIBLE);

                            }
                        }

                        lastHeight = currentHeight;
                    }
                });
    }

    /**
     * True only when accessibility is switched on globally and this app's USSDService appears in
     * the enabled-services list.
     */
    private boolean isAccessibilityServiceEnabled(Context context) {
        // The list stores entries as "package/fully.qualified.Class", so the same form is built
        // here for comparison.
        String serviceName = getPackageName() + "/" + USSDService.class.getCanonicalName();
        boolean enabled = false;

        try {
            // A missing ACCESSIBILITY_ENABLED setting throws SettingNotFoundException; it is
            // swallowed and enabled stays false.
            enabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED
            ) == 1;
        } catch (Settings.SettingNotFoundException ignored) {
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        // The enabled list is read only when the global switch is on; otherwise the method returns
        // false.
        if (enabled) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            );

            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String s = splitter.next();
                    // Entries are separated by ':' and compared ignoring case.
                    if (s.equalsIgnoreCase(serviceName)) {
                        return true;
                    }
                }
            }
        }
        // Also reached when the setting is null or no entry matches.
        return false;
    }

    /**
     * Writes every display checkbox to its settings key, then raises the AppPrefs flags that other
     * screens read to know they must refresh.
     */
    private void saveSettings() {
                settingsStore.setSetting("showMtnCashRetail", mtnCashRetailCheck.isChecked() ? "1" : "0");
                settingsStore.setSetting("showMtnFoateerRetail", mtnFoateerRetailCheck.isChecked() ? "1" : "0");
                settingsStore.setSetting("showSyriatelCashRetail", syriatelCashRetailCheck.isChecked() ? "1" : "0");
                settingsStore.setSetting("showSyriatelFoateerRetail", syriatelFoateerRetailCheck.isChecked() ? "1" : "0");


                settingsStore.setSetting("showMtnCashWholesale", mtnCashWholesaleCheck.isChecked() ? "1" : "0");
                settingsStore.setSetting("showMtnFoateerWholesale", mtnFoateerWholesaleCheck.isChecked() ? "1" : "0");
                settingsStore.setSetting("showMtnUnitWholesale", mtnUnitWholesaleCheck.isChecked() ? "1" : "0");

                settingsStore.setSetting("showSyriatelCashWholesale", syriatelCashWholesaleCheck.isChecked() ? "1" : "0");
                settingsStore.setSetting("showSyriatelUnitWholesale", syriatelUnitWholesaleCheck.isChecked() ? "1" : "0");


                if (bluetoothCheck.isChecked()) {
                    settingsStore.setSetting("bluetooth", "1");
                } else {
                    settingsStore.setSetting("bluetooth", "0");
                }

                // Unlike the other flags, off is stored as "-1", and restoreCheckboxes treats any
                // value except "-1" as on.
                if (updateBalanceCheck.isChecked()) {
                    settingsStore.setSetting("updatebalance", "1");
                } else {
                    settingsStore.setSetting("updatebalance", "-1");
                }

                AppPrefs.profilesChanged = true;
                AppPrefs.displayChanged = true;
                // Clears the old list, which every holder of that same list object also sees, then
                // swaps in a fresh list from the store.
                AppPrefs.items.clear();
                AppPrefs.items = settingsStore.getSettings();
                // saveSettings and saveChanges set the same five AppPrefs flags in the same order.
                AppPrefs.debug = true;
                AppPrefs.settingsChanged = true;

    }

    /**
     * Stores the flag at once and sets AppPrefs.profilesChanged, which onStart checks before reloading the
     * profiles.
     */
    private void setShowOnlyWholesale(boolean enabled) {
        // Only profilesChanged is raised, so screens that check only displayChanged do not react
        // to this flag.
        settingsStore.setSetting("showOnlyWholesale", enabled ? "1" : "0");
                
        AppPrefs.profilesChanged = true;

    }

    /**
     * Refills the form from the cached retail values rather than from the store, so it shows what
     * was last loaded or saved in this screen.
     */
    private void showRetailMode() {
        autoDetect.setVisibility(View.VISIBLE);
        currentTab = "r";
        retailTab.setBackgroundColor(getResources().getColor(R.color.LightBlue));
        wholesaleTab.setBackgroundColor(getResources().getColor(R.color.White));

        // Any value holding '&' (codes) or '$' (passwords) is shown as an empty field;
        // saveMtnRetail and saveMtnWholesale store empty m-passwords as runs of '$', and this
        // keeps that text out of the form.
        sCode.setText(sCodeValue.contains("&") ? "" : sCodeValue);
        sPass.setText(sPassValue.contains("$") ? "" : sPassValue);
        mPass.setText(mPassValue.contains("$") ? "" : mPassValue);
        mCashPass.setText(mCashPassValue.contains("$") ? "" : mCashPassValue);
        mCode.setText(mCodeValue.contains("&") ? "" : mCodeValue);
        mSim1.setChecked(mSim1Retail);
        mSim2.setChecked(mSim2Retail);
        sSim1.setChecked(sSim1Retail);
        sSim2.setChecked(sSim2Retail);


        mtnCashRetailCheck.setVisibility(View.VISIBLE);
        mtnFoateerRetailCheck.setVisibility(View.VISIBLE);
        syriatelCashRetailCheck.setVisibility(View.VISIBLE);
        syriatelFoateerRetailCheck.setVisibility(View.VISIBLE);


        syriatelUnitWholesaleCheck.setVisibility(View.GONE);
        syriatelCashWholesaleCheck.setVisibility(View.GONE);
        mtnUnitWholesaleCheck.setVisibility(View.GONE);
        mtnCashWholesaleCheck.setVisibility(View.GONE);
        mtnFoateerWholesaleCheck.setVisibility(View.GONE);

        // Runs last and depends on mtnAdslCode, which loadRetailFields has set by this point.
        hideCodeFields();
    }

    /**
     * Unlike showRetailMode, it re-reads the wholesale profiles from statements on every switch,
     * because the wholesale save methods update no cached fields.
     */
    private void showWholesaleMode() {
        currentTab = "w";
        wholesaleTab.setBackgroundColor(getResources().getColor(R.color.LightBlue));
        retailTab.setBackgroundColor(getResources().getColor(R.color.White));

        // Also hides autoDetect and the m-code field, so contact detection is offered only on the
        // retail tab.
        loadWholesaleFields();

        mtnCashRetailCheck.setVisibility(View.GONE);
        mtnFoateerRetailCheck.setVisibility(View.GONE);
        syriatelCashRetailCheck.setVisibility(View.GONE);
        syriatelFoateerRetailCheck.setVisibility(View.GONE);

        syriatelUnitWholesaleCheck.setVisibility(View.VISIBLE);
        syriatelCashWholesaleCheck.setVisibility(View.VISIBLE);
        mtnUnitWholesaleCheck.setVisibility(View.VISIBLE);
        mtnCashWholesaleCheck.setVisibility(View.VISIBLE);
        mtnFoateerWholesaleCheck.setVisibility(View.VISIBLE);


    }

    /**
     * Hides the m-code field and label without any further condition; the unboxing before that is
     * its only use of mtnAdslCode.
     */
    private void hideCodeFields() {
        // throws if the ADSL id has not been loaded yet
        mtnAdslCode.intValue();
        mCode.setVisibility(View.GONE);
        mCodeLabel.setVisibility(View.GONE);
    }

    /**
     * Each change rewrites both keys from both boxes' current state, so one shared listener serves
     * both checkboxes.
     */
    private android.widget.CompoundButton.OnCheckedChangeListener balanceAndBluetoothListener() {
        return new android.widget.CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only displayChanged is raised here; saveSettings, which onClick also calls for
                // these same boxes, raises the rest.
                AppPrefs.displayChanged = true;

                // "-1" means off for updatebalance but "0" for bluetooth, matching what
                // restoreCheckboxes expects.
                if (updateBalanceCheck.isChecked()) {
                    settingsStore.setSetting("updatebalance", "1");
                } else {
                    settingsStore.setSetting("updatebalance", "-1");
                }

                if (bluetoothCheck.isChecked()) {
                    settingsStore.setSetting("bluetooth", "1");
                } else {
                    settingsStore.setSetting("bluetooth", "0");
                }

            }
        };
    }

    /**
     * Saves which mode opens first ("fastfirst") and shows the wholesale-only checkbox only when
     * wholesale is the default.
     */
    private android.widget.CompoundButton.OnCheckedChangeListener fastFirstListener() {
        return new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking one radio also fires an unchecked event on the other; the isChecked
                // tests make those events do nothing.
                if (buttonView == defaultRetail && isChecked) {
                    settingsStore.setSetting("fastfirst", "1");
                    AppPrefs.showToast(tahweelsetting.this, "لتطبيق الاعدادات يجب اعادة تشغيل التطبيق", Toast.LENGTH_SHORT);
                    showOnlyWholesaleCheck.setVisibility(View.GONE);
                } else if (buttonView == defaultWholesale && isChecked) {
                    settingsStore.setSetting("fastfirst", "0");
                    showOnlyWholesaleCheck.setVisibility(View.VISIBLE);
                    AppPrefs.showToast(tahweelsetting.this, "لتطبيق الاعدادات يجب اعادة تشغيل التطبيق", Toast.LENGTH_SHORT);
                }
            }
        };
    }

    /**
     * Tags each stored profile with a key by matching substrings of its USSD string (held in the
     * date field), so later code finds profiles by role instead of by id.
     */
    private void loadServices() {
        serviceItems = new ArrayList<>();
        statements = new ArrayList<>();
        // The empty list from the line above is replaced at once; statements always ends up as the
        // store's list.
        statements = settingsStore.getProfiles("");

        // The order of tests matters: every wholesale test runs before its retail twin because
        // "*c*p*m#" also contains "*p*m#". Example: "*150*1234*c*p*m#" becomes w_mtn_unit, while
        // "*150*1234*p*m#" reaches r_mtn_unit. A profile that matches nothing is left out.
        for (Object o : statements) {
            Statement s = (Statement) o;
            String date = s.date;

            AccountRecord item = null;
            // Syriatel wholesale
            if (date.contains("*150*3*") && date.contains("*c*c*1*m#")) {
                item = new AccountRecord(this);
                item.name = "w_syriatel_unit";
            } else if (date.contains("*150*13*") && date.contains("*c*c*3*m#")) {
                item = new AccountRecord(this);
                item.name = "w_syriatel_cash";
            } else if (date.contains("*150*1*") && date.contains("*1*m*p*p#")) {
                item = new AccountRecord(this);
                item.name = "r_syriatel_unit";
            } else if (date.contains("*150*10*") && date.contains("*1*m*p*p#")) {
                item = new AccountRecord(this);
                item.name = "r_syriatel_cash";
            } else if (date.contains("*150*1*") && date.contains("*5*m*p*p#")) {
                item = new AccountRecord(this);
                item.name = "r_syriatel_bell";
            } else if (date.contains("*150*") && date.contains("*c*p*m#")) {
                item = new AccountRecord(this);
                item.name = "w_mtn_unit";
            } else if (date.contains("*154*") && date.contains("*c*p*m#")) {
                item = new AccountRecord(this);
                item.name = "w_mtn_bell";
            } else if (date.contains("*151*2*") && date.contains("*c*p*m#")) {
                item = new AccountRecord(this);
                item.name = "w_mtn_cash";
            } else if (date.contains("*154*") && date.contains("*p*m#")) {
                item = new AccountRecord(this);
                item.name = "r_mtn_bell";
            } else if (date.contains("*150*") && date.contains("*p*m#")) {
                item = new AccountRecord(this);
                item.name = "r_mtn_unit";
            } else if (date.contains("*151*1*") && date.contains("*p*m#")) {
                item = new AccountRecord(this);
                item.name = "r_mtn_cash";
            } else if (date.contains("*160*")) {
                item = new AccountRecord(this);
                item.name = "mtn_adsl";
            }

            // The profile's serial number becomes the item id and its USSD string the phone field.
            if (item != null) {
                item.id = s.serialNumber;
                item.phone = s.date;
                serviceItems.add(item);
            }
        }
    }

    /**
     * Copies stored flags into the checkboxes. onCreate calls it before attaching the
     * checked-change listeners, so these programmatic changes write nothing back.
     */
    private void restoreCheckboxes() {
        boolean needBluetooth = AppPrefs.getSimLabel("bluetooth").equals("1");
        bluetoothCheck.setChecked(needBluetooth);

        // Any stored value other than "-1" shows this box checked.
        boolean updateBalance = !AppPrefs.getSimLabel("updatebalance").equals("-1");
        updateBalanceCheck.setChecked(updateBalance);

        // Only "1" selects retail as default; any other value selects wholesale.
        boolean fastFirst = AppPrefs.getSimLabel("fastfirst").equals("1");
        if (fastFirst) {
            defaultRetail.setChecked(true);
            defaultWholesale.setChecked(false);
        } else {
            defaultRetail.setChecked(false);
            defaultWholesale.setChecked(true);
        }

        boolean showMtnCashRetail = AppPrefs.getSimLabel("showMtnCashRetail").equals("1");
        mtnCashRetailCheck.setChecked(showMtnCashRetail);

        boolean showMtnFoateerRetail = AppPrefs.getSimLabel("showMtnFoateerRetail").equals("1");
        mtnFoateerRetailCheck.setChecked(showMtnFoateerRetail);

        boolean showSyriatelCashRetail = AppPrefs.getSimLabel("showSyriatelCashRetail").equals("1");
        syriatelCashRetailCheck.setChecked(showSyriatelCashRetail);

        boolean showSyriatelFoateerRetail = AppPrefs.getSimLabel("showSyriatelFoateerRetail").equals("1");
        syriatelFoateerRetailCheck.setChecked(showSyriatelFoateerRetail);

        boolean showOnlyWholesale = AppPrefs.getSimLabel("showOnlyWholesale").equals("1");
        showOnlyWholesaleCheck.setChecked(showOnlyWholesale);

        boolean showMtnCashWholesale = AppPrefs.getSimLabel("showMtnCashWholesale").equals("1");
        mtnCashWholesaleCheck.setChecked(showMtnCashWholesale);

        boolean showMtnFoateerWholesale = AppPrefs.getSimLabel("showMtnFoateerWholesale").equals("1");
        mtnFoateerWholesaleCheck.setChecked(showMtnFoateerWholesale);

        boolean showMtnUnitWholesale = AppPrefs.getSimLabel("showMtnUnitWholesale").equals("1");
        mtnUnitWholesaleCheck.setChecked(showMtnUnitWholesale);

        boolean showSyriatelCashWholesale = AppPrefs.getSimLabel("showSyriatelCashWholesale").equals("1");
        syriatelCashWholesaleCheck.setChecked(showSyriatelCashWholesale);

        boolean showSyriatelUnitWholesale = AppPrefs.getSimLabel("showSyriatelUnitWholesale").equals("1");
        syriatelUnitWholesaleCheck.setChecked(showSyriatelUnitWholesale);
    }

    /**
     * Saves the active tab's profiles, refreshes the shared AppPrefs state and closes the screen
     * only when closeOnSave is true.
     */
    private void saveChanges(boolean closeOnSave) {
        // Lower-casing with a fixed English locale keeps the comparison the same whatever the
        // device language is.
        if (currentTab.toLowerCase(Locale.ENGLISH).equals("r")) {
            saveMtnRetail();
            saveSyriatelRetail();
        } else if (currentTab.toLowerCase(Locale.ENGLISH).equals("w") || mode == UssdProfile.ProfileType.WHOLESALE) {
            saveMtnWholesale();
            saveSyriatelWholesale();
        }
        // The toast is shown whatever happened above, including when nothing was written because a
        // required field was empty.
        AppPrefs.showToast(tahweelsetting.this, "تم التعديل بنجاح", Toast.LENGTH_SHORT);
        AppPrefs.profilesChanged = true;
        AppPrefs.displayChanged = true;
        // Reloads the shared settings list, as saveSettings does, so other screens see current
        // values.
        AppPrefs.items.clear();
        AppPrefs.items = settingsStore.getSettings();
        AppPrefs.debug = true;
        AppPrefs.settingsChanged = true;
        // Auto-detect and the change-password button pass false so the screen stays open.
        if (closeOnSave) {
            finish();
        }
    }

    /**
     * Rebuilds the three retail s-profiles from sPass and sCode and writes them only when both
     * fields are non-empty. Example: pass "4321", code "777" give unit date "*150*1*4321*1*m*p*p#"
     * and time "*150*2*777*4321*1#".
     */
    public void saveSyriatelRetail() {
        String pass = sPass.getText().toString();
        String scode = sCode.getText().toString();
        Integer unit = findServiceCode("r_syriatel_unit");
        Integer bell = findServiceCode("r_syriatel_bell");
        Integer cash = findServiceCode("r_syriatel_cash");
        // With either field empty nothing is written and the cached values stay as they were.
        if (!pass.isEmpty() && !scode.isEmpty()) {
            for (Object o : statements) {
                Statement s = (Statement) o;
                // Each lookup id is -1 when that profile does not exist, so the matching branch is
                // never taken.
                if (s.serialNumber.equals(unit)) {
                    s.date = String.format("*150*1*%s*1*m*p*p#", pass);
                    s.time = String.format("*150*2*%s*%s*1#", scode, pass);
                    // SIM 1 is saved as "0" and anything else as "1", the encoding the loaders
                    // read back.
                    s.name = sSim1.isChecked() ? "0" : "1";
                    settingsStore.updateProfile(s);
                    sPassValue = pass;
                    sCodeValue = scode;
                    sSim1Retail = sSim1.isChecked();
                    sSim2Retail = sSim2.isChecked();
                } else if (s.serialNumber.equals(bell)) {
                    s.date = String.format("*150*1*%s*5*m*p*p#", pass);
                    s.time = String.format("*150*2*%s*%s*5#", scode, pass);
                    s.name = sSim1.isChecked() ? "0" : "1";
                    settingsStore.updateProfile(s);
                    sPassValue = pass;
                    sCodeValue = scode;
                } else if (s.serialNumber.equals(cash)) {
                    s.date = String.format("*150*10*%s*1*m*p*p#", pass);
                    s.time = String.format("*150*12*%s*%s*3#", scode, pass);
                    s.name = sSim1.isChecked() ? "0" : "1";
                    settingsStore.updateProfile(s);
                    sPassValue = pass;
                    sCodeValue = scode;
                }
            }
        }
    }

    /**
     * Returns the id of the first service item with this key name, or -1 when none has it; callers
     * test for -1 before matching.
     */
    public Integer findServiceCode(String key) {
        for (AccountRecord item : serviceItems) {
            if (item.name.equals(key)) {
                return item.id;
            }
        }
        return -1;
    }

    /**
     * Parses the retail profiles back into the form and the cached values; it reverses the string
     * layouts that saveMtnRetail and saveSyriatelRetail build.
     */
    public void loadRetailFields() {
        Integer mtnUnitId = findServiceCode("r_mtn_unit");
        UssdProfile mtnCashProfile = UssdProfile.MTN_RETAIL_CASH;
        Statement cash = UssdCodes.findCodeForProfile(mtnCashProfile, tahweelsetting.this);
        Integer syrUnitId = findServiceCode("r_syriatel_unit");
        // Must be assigned before hideCodeFields below, which unboxes it.
        mtnAdslCode = findServiceCode("mtn_adsl");

        // When no cash profile is found, mCashPassValue and its field keep their previous
        // contents.
        if (cash != null) {
            // Strip the code's prefix and suffix to get the stored password
            mCashPassValue = cash.date
                    .replace(mtnCashProfile.getUssdCodePrefix(), "")
                    .replace(mtnCashProfile.getUssdCodeSuffix(), "");
            mCashPass.setText(mCashPassValue.contains("$") ? "" : mCashPassValue);
        }

        // Called before the loop, so the code field is already hidden while the loop fills it.
        hideCodeFields();

        // One pass over all profiles handles the unit, ADSL and s-unit matches independently, so
        // one profile may match more than one.
        for (Object o : statements) {
            Statement item = (Statement) o;
            if (item.serialNumber.equals(mtnUnitId)) {
                // Example: "*150*1234*p*m#" loses "*150*" and "*p*m#", leaving "1234".
                mPassValue = item.date.replace("*150*", "").replace("*p*m#", "");
                mPass.setText(mPassValue.contains("$") ? "" : mPassValue);
                if (item.name.equals("0")) {
                    mSim1.setChecked(true);
                    mSim2.setChecked(false);
                    mSim1Retail = true;
                    mSim2Retail = false;
                } else {
                    mSim1.setChecked(false);
                    mSim2.setChecked(true);
                    mSim1Retail = false;
                    mSim2Retail = true;
                }
            }
            // Example: "*160*888*963p*m#", as saveMtnRetail writes it, becomes "888*963p" after
            // both replaces, and the first '*'-separated part "888" is the code.
            if (item.serialNumber.equals(mtnAdslCode)) {
                // split never returns an empty array for a non-empty string, so the length test
                // below passes whenever there is text.
                mCodeValue = item.date.replace("*160*", "").replace("*m#", "");
                if (mCodeValue.split("\\*").length > 0) {
                    mCodeValue = mCodeValue.split("\\*")[0];
                    mCode.setText(mCodeValue.contains("&") ? "" : mCodeValue);
                }
            }
            if (item.serialNumber.equals(syrUnitId)) {
                // Example with pass "4321" and code "777": the date "*150*1*4321*1*m*p*p#" leaves
                // "4321".
                sPassValue = item.date.replace("*150*1*", "").replace("*1*m*p*p#", "");
                sPass.setText(sPassValue.contains("$") ? "" : sPassValue);
                // The time "*150*2*777*4321*1#" first drops its prefix, then "*1#", giving
                // "777*4321", and removing "*4321" leaves "777".
                sCodeValue = item.time.replace("*150*2*", "").replace("*1#", "").replace("*" + sPassValue, "");
                sCode.setText(sCodeValue.contains("&") ? "" : sCodeValue);
                // The s-SIM radios and cached flags follow the unit profile's name, "0" meaning
                // SIM 1.
                if (item.name.equals("0")) {
                    sSim1.setChecked(true);
                    sSim2.setChecked(false);
                    sSim1Retail = true;
                    sSim2Retail = false;
                } else {
                    sSim1.setChecked(false);
                    sSim2.setChecked(true);
                    sSim1Retail = false;
                    sSim2Retail = true;
                }
            }
        }
    }

    /**
     * Loads the wholesale profiles into the form and the wholesale cached values;
     * showWholesaleMode and onStart call it whenever the wholesale tab is shown or refreshed.
     */
    public void loadWholesaleFields() {
        autoDetect.setVisibility(View.GONE);
        Integer mtnUnitId = findServiceCode("w_mtn_unit");
        Integer syrUnitId = findServiceCode("w_syriatel_unit");
        // The wholesale tab has no code field, so the cached code is cleared and the field hidden.
        mCodeWholesaleValue = "";
        mCode.setVisibility(View.GONE);
        mCodeLabel.setVisibility(View.GONE);

        UssdProfile mtnCashProfile = UssdProfile.MTN_WHOLESALE_CASH;
        // The wholesale cash password goes only into the field; no cached value keeps it.
        Statement cash = UssdCodes.findCodeForProfile(mtnCashProfile, tahweelsetting.this);
        if (cash != null) {
            String rawCash = cash.date
                    .replace(mtnCashProfile.getUssdCodePrefix(), "")
                    .replace(mtnCashProfile.getUssdCodeSuffix(), "");
            mCashPass.setText(rawCash.contains("$") ? "" : rawCash);
        }

        // Objects.equals is used here, so a null serial number cannot throw.
        for (Object o : statements) {
            Statement item = (Statement) o;

            // Example: "*150*1234*c*p*m#" loses "*150*" and "*c*p*m#", leaving "1234".
            if (Objects.equals(item.serialNumber, mtnUnitId)) {
                mPassWholesaleValue = item.date.replace("*150*", "").replace("*c*p*m#", "");
                mPass.setText(mPassWholesaleValue.contains("$") ? "" : mPassWholesaleValue);
                if (item.name.equals("0")) {
                    mSim1.setChecked(true);
                    mSim2.setChecked(false);
                    mSim1Wholesale = true;
                    mSim2Wholesale = false;
                } else {
                    mSim1.setChecked(false);
                    mSim2.setChecked(true);
                    mSim1Wholesale = false;
                    mSim2Wholesale = true;
                }
            }
            if (Objects.equals(item.serialNumber, syrUnitId)) {
                // Example: "*150*3*777*4321*c*c*1*m#" becomes "777*4321", where the first part is
                // the code and the second the password.
                String val = item.date.replace("*150*3*", "").replace("*c*c*1*m#", "");
                // The password is read only when both parts are present; otherwise sPass keeps its
                // previous text.
                if (val.split("\\*").length > 1) {
                    sPassWholesaleValue = val.split("\\*")[1];
                    sPass.setText(sPassWholesaleValue.contains("$") ? "" : sPassWholesaleValue);
                }
                // A string without '*' still yields one part, so the code is read whenever there
                // is text.
                if (val.split("\\*").length > 0) {
                    sCodeWholesaleValue = val.split("\\*")[0];
                    sCode.setText(sCodeWholesaleValue.contains("&") ? "" : sCodeWholesaleValue);
                }

                if (item.name.equals("0")) {
                    sSim1.setChecked(true);
                    sSim2.setChecked(false);
                    sSim1Wholesale = true;
                    sSim2Wholesale = false;
                } else {
                    sSim1.setChecked(false);
                    sSim2.setChecked(true);
                    sSim1Wholesale = false;
                    sSim2Wholesale = true;
                }
            }
        }
    }

    /**
     * Rebuilds the retail m-profiles from the form. An empty password field is saved as "$$$$$"
     * and an empty cash field as "$$$$", which every loader then shows as an empty field.
     */
    public void saveMtnRetail() {
        String pass = mPass.getText().toString();
        // Because of this substitution pass is never empty, so the check further down always
        // passes.
        if (pass.isEmpty()) {
            pass = "$$$$$";
        }
        String passCash = mCashPass.getText().toString();
        if (passCash.isEmpty()) {
            passCash = "$$$$";
        }
        Integer adsl = findServiceCode("mtn_adsl");
        Integer bell = findServiceCode("r_mtn_bell");
        Integer unit = findServiceCode("r_mtn_unit");
        Integer cash = findServiceCode("r_mtn_cash");
        // Each profile is tested against unit, bell and cash in turn; the ADSL test below is
        // separate, so it runs for every profile.
        if (!pass.isEmpty()) {
            for (Object o : statements) {
                Statement s = (Statement) o;
                // Example: pass "1234" gives unit "*150*1234*p*m#", bell "*154*1234*p*m#" and cash
                // "*151*1*<cash pass>*p*m#".
                if (s.serialNumber.equals(unit)) {
                    s.date = String.format("*150*%s*p*m#", pass);
                    s.name = mSim1.isChecked() ? "0" : "1";
                    settingsStore.updateProfile(s);
                    mPassValue = pass;
                    mSim1Retail = mSim1.isChecked();
                    mSim2Retail = mSim2.isChecked();
                } else if (s.serialNumber.equals(bell)) {
                    s.date = String.format("*154*%s*p*m#", pass);
                    s.name = mSim1.isChecked() ? "0" : "1";
                    settingsStore.updateProfile(s);
                    mPassValue = pass;
                } else if (s.serialNumber.equals(cash)) {
                    s.date = String.format("*151*1*%s*p*m#", passCash);
                    s.name = mSim1.isChecked() ? "0" : "1";
                    settingsStore.updateProfile(s);
                    mCashPassValue = passCash;
                }
                // The ADSL profile is rewritten only when it exists and the code field holds text,
                // so an empty field keeps the stored code.
                if (adsl != -1 && !mCode.getText().toString().isEmpty()) {
                    if (Objects.equals(s.serialNumber, adsl)) {
                        s.date = String.format("*160*%s*963p*m#", mCode.getText().toString());
                        s.name = mSim1.isChecked() ? "0" : "1";
                        settingsStore.updateProfile(s);
                        mCodeValue = mCode.getText().toString();
                    }
                }
            }
        }
    }

    /**
     * Wholesale twin of saveMtnRetail, using the "*c*p*m#" suffix; it updates no cached values,
     * which is why showWholesaleMode reloads from statements.
     */
    public void saveMtnWholesale() {
        String pass = mPass.getText().toString();
        if (pass.isEmpty()) {
            pass = "$$$$$";
        }
        String passCash = mCashPass.getText().toString();
        if (passCash.isEmpty()) {
            passCash = "$$$$";
        }
        Integer unit = findServiceCode("w_mtn_unit");
        Integer bell = findServiceCode("w_mtn_bell");
        Integer cash = findServiceCode("w_mtn_cash");
        if (!pass.isEmpty()) {
            for (Object o : statements) {
                Statement s = (Statement) o;
                // The -1 checks skip profile types that loadServices did not find.
                if (unit != -1) {
                    if (s.serialNumber.equals(unit)) {
                        s.date = String.format("*150*%s*c*p*m#", pass);
                        s.name = mSim1.isChecked() ? "0" : "1";
                        settingsStore.updateProfile(s);
                    }
                }
                if (bell != -1) {
                    if (s.serialNumber.equals(bell)) {
                        s.date = String.format("*154*%s*c*p*m#", pass);
                        s.name = mSim1.isChecked() ? "0" : "1";
                        settingsStore.updateProfile(s);
                    }
                }
                if (cash != -1) {
                    if (s.serialNumber.equals(cash)) {
                        // The cash profile uses the separate cash password, for example
                        // "*151*2*9999*c*p*m#".
                        s.date = String.format("*151*2*%s*c*p*m#", passCash);

                        s.name = mSim1.isChecked() ? "0" : "1";
                        settingsStore.updateProfile(s);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the wholesale s-profiles, code before password, and writes nothing when either
     * field is empty.
     */
    public void saveSyriatelWholesale() {
        String pass = sPass.getText().toString();
        String scode = sCode.getText().toString();
        Integer unit = findServiceCode("w_syriatel_unit");
        Integer cash = findServiceCode("w_syriatel_cash");
        // Example: code "777" and pass "4321" give unit date "*150*3*777*4321*c*c*1*m#", which
        // loadWholesaleFields splits back into both values.
        if (!pass.isEmpty() && !scode.isEmpty()) {
            for (Object o : statements) {
                Statement s = (Statement) o;
                if (unit != -1) {
                    if (s.serialNumber.equals(unit)) {
                        // The time field holds the same code and password in the shorter
                        // "*150*2*…*1#" form.
                        s.date = String.format("*150*3*%s*%s*c*c*1*m#", scode, pass);
                        s.time = String.format("*150*2*%s*%s*1#", scode, pass);
                        s.name = sSim1.isChecked() ? "0" : "1";
                        settingsStore.updateProfile(s);
                    }
                }
                if (cash != -1) {
                    if (s.serialNumber.equals(cash)) {
                        s.date = String.format("*150*13*%s*%s*c*c*3*m#", scode, pass);
                        s.time = String.format("*150*12*%s*%s*3#", scode, pass);
                        s.name = sSim1.isChecked() ? "0" : "1";
                        settingsStore.updateProfile(s);
                    }
                }
            }
        }
    }

    /**
     * Sends every registered click to one handler by view id; the checkbox clicks handled here run
     * as well as the checked-change listeners set in onCreate.
     */
    @Override
    public void onClick(android.view.View v) {
        // Opens the system accessibility settings so the user can turn on the service, shows two
        // instructions and closes this screen.
        if (v.getId() == R.id.activate_response) {
            startActivityForResult(
                    new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                    0
            );

            AppPrefs.showToast(
                    this,
                    "فعل تحويل من الخدمات في الاسفل",
                    Toast.LENGTH_LONG
            );

            AppPrefs.showToast(
                    this,
                    "بعد التفعيل اعد تشغيل الجهاز",
                    Toast.LENGTH_LONG
            );
            // Closing here means onCreate runs again on return, and checks the accessibility state
            // again.
            this.finish();

        } else if (v.getId() == R.id.retail) {
            showRetailMode();
        } else if (v.getId() == R.id.wholesale) {
            showWholesaleMode();
        } else if (v.getId() == R.id.change_pass) {
            // Both s-fields are required because saveChanges writes the s-profiles only when both
            // hold text.
            if (sPass.getText().toString().isEmpty()) {
                sPass.setError("الحقل مطلوب");
                return;
            }
            if (sCode.getText().toString().isEmpty()) {
                sCode.setError("الحقل مطلوب");
                return;
            }
            // Saves the current form first, then opens the password dialog for the same tab
            // without closing the screen.
            saveChanges(false);
            ChangePasswordFragment.newInstance(currentTab).show(getFragmentManager(), null);

        } else if (v.getId() == R.id.auto_detect) {

            // Asks for confirmation before overwriting the form from contacts.
            ConfirmDialog dialog = new ConfirmDialog(this,
                    "قراءة الرمز السري وكود الموزع من الشرائح",
                    "انتباه !! \n استخدم هذه الميزة اذا كنت تستخدم التطبيق لأول مرة فقط",
                    "متابعة",
                    "الغاء");
            dialog.setListener(new ConfirmDialog.ResponseListener() {
                @Override
                public void onPrimaryAction() {
                    sPass.setError(null);
                    sCode.setError(null);
                    // When the permission still has to be asked for, readContactCodes returns at
                    // once, so this save writes the form as it already stood.
                    readContactCodes();
                    saveChanges(false);
                }

                @Override
                public void onSecondaryAction() {
                }
            });
            dialog.show();


        } else if (v.getId() == R.id.save) {
            // Saves and closes the screen.
            saveChanges(true);

        } else if (v.getId() == R.id.btn_setting) {
            Intent i = new Intent(this, settingapp.class);
            startActivity(i);

        } else if (v.getId() == R.id.btn_jomla) {
            Intent i = new Intent(this, gain_detail.class);
            startActivity(i);

        } else if (v.getId() == R.id.btn_customer) {
            Intent i = new Intent(this, accountedit.class);
            startActivity(i);

        } else if (v.getId() == R.id.btn_backup) {
            startActivity(new Intent(this, backup.class));
            // Only the backup screen closes this one; the other navigation buttons keep it on the
            // back stack.
            this.finish();

        } else if (v.getId() == R.id.showother) {
            Intent i = new Intent(this, ProfileListActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.chkShowOnlyWholesale) {
            // Stored at once rather than on save.
            setShowOnlyWholesale(showOnlyWholesaleCheck.isChecked());

        } else if (v.getId() == R.id.chkEnableMtnCashRetail
                || v.getId() == R.id.chkEnableMtnFoateerRetail
                || v.getId() == R.id.chkEnableSyriatelCashRetail
                || v.getId() == R.id.chkEnableSyriatelFoateerRetail
                || v.getId() == R.id.chkEnableSyriatelCashWholesale
                || v.getId() == R.id.chkEnableSyriatelUnitWholesale
                || v.getId() == R.id.chkEnableMtnCashWholesale
                || v.getId() == R.id.chkEnableMtnUnitWholesale
                || v.getId() == R.id.chkEnableMtnFoateerWholesale) {
            // Every display checkbox rewrites all flags, not only the one clicked.
            saveSettings();
        } else if (v.getId() == R.id.enablebluetooth || v.getId() == R.id.updatebalance) {
            saveSettings();
        }
    }

    /**
     * Order matters: views are bound first, services are classified before any field is parsed,
     * and listeners are attached after restoreCheckboxes so restoring the saved state writes
     * nothing back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tahweelsetting);

        // Fetched through getInstance on each create; every later load and save goes through this
        // store.
        settingsStore = TahweelDatabase.getInstance(this);

        // Empty starting values keep the contains checks in showRetailMode from failing on null
        // before anything has loaded.
        sCodeValue = "";
        sPassValue = "";
        mPassValue = "";
        mCashPassValue = "";
        mCodeValue = "";
        sCodeWholesaleValue = "";
        sPassWholesaleValue = "";
        mPassWholesaleValue = "";
        mCodeWholesaleValue = "";

        bindViews();
        // Builds serviceItems and statements, which every loader and save method needs.
        loadServices();
        // The retail tab is loaded by default, matching the initial currentTab "r".
        loadRetailFields();
        restoreCheckboxes();

        // A new listener object is created for each radio; they hold no state, so this behaves
        // like one shared listener.
        defaultRetail.setOnCheckedChangeListener(fastFirstListener());
        defaultWholesale.setOnCheckedChangeListener(fastFirstListener());

        // Display activate link only when accessibility service is not enabled
        if (!isAccessibilityServiceEnabled(this)) {
            activateResponse.setVisibility(View.VISIBLE);
        } else {
            activateResponse.setVisibility(View.GONE);
        }

        // Attached only after restoreCheckboxes, so restoring these boxes does not rewrite the
        // settings.
        updateBalanceCheck.setOnCheckedChangeListener(balanceAndBluetoothListener());
        bluetoothCheck.setOnCheckedChangeListener(balanceAndBluetoothListener());
        // Without a "source" argument both tabs stay visible and the screen opens on retail.
        Object sourceType = ArgChecks.get("source");
        if (sourceType != null) {
            // Only the exact text "wholesale" selects wholesale; any other non-null value selects
            // retail.
            mode = sourceType.toString().equals("wholesale") ? UssdProfile.ProfileType.WHOLESALE : UssdProfile.ProfileType.RETAIL;
            if (mode == UssdProfile.ProfileType.RETAIL) {
                showRetailMode();
                // INVISIBLE hides the other tab but keeps its space in the layout.
                wholesaleTab.setVisibility(View.INVISIBLE);
            } else {
                showWholesaleMode();
                retailTab.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Request code 1 is the one readContactCodes uses; any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, which Android returns when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    readContactCodes();
                } else {
                    ToastHelper.makeText(tahweelsetting.this, "No Permissions ", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads only when AppPrefs.profilesChanged is set, which saveChanges, saveSettings and
        // setShowOnlyWholesale all set. onStart also runs right after onCreate, so in that case
        // the fields load a second time.
        if (AppPrefs.profilesChanged) {
            loadServices();
            // The loader follows the tab the user last chose; saving wholesale does not update the
            // retail cache, and the reverse is also true.
            if (currentTab.equals("r")) {
                loadRetailFields();
            } else if (currentTab.equals("w")) {
                loadWholesaleFields();
            }
        }
    }

}
