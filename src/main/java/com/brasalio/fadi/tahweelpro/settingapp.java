/*
 * Settings screen that shows stored "1"/"0" flags as switches and writes each toggle back to
 * TahweelDatabase. loadSettings must run after bindView. The switch listeners are attached only
 * after loadSettings, so its initial setChecked calls trigger no writes. After each write,
 * reloadSettings refreshes AppPrefs.items from the database, and change flags are set for other
 * screens to read. For the "user" role, a password panel hides the settings until the admin
 * password is typed. Two save buttons store the admin and user passwords, each refusing a value
 * equal to the other password.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class settingapp extends AppCompatActivity implements View.OnClickListener {
    /**
     * Entry field watched in bindView. Typing the stored admin password reveals the settings
     * panel.
     */
    EditText passlogin;
    TextView fast_setting, database, prices;
    Switch isGoToFast, enableperm, showevnet, deleteevent, showtotal, editprofiles, enableNofit, saverecharge, defualtpaid, chkShow,
            chkMuteDialTone, chkShowTotalPrice, chkShowOldSuggestions, chkShowOldCurrency, chkShowPasteButton;
    Boolean enabled = true;
    ImageButton save1, save2;
    EditText pass1, pass2;
    TahweelDatabase store = TahweelDatabase.getInstance(this);
    LinearLayout passL, settingL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingapp);
        bindView();
        loadSettings();
        isGoToFast.setOnCheckedChangeListener(createCheckListener());
        enableNofit.setOnCheckedChangeListener(createCheckListener());
        saverecharge.setOnCheckedChangeListener(createCheckListener());
        enableperm.setOnCheckedChangeListener(createCheckListener());
        showevnet.setOnCheckedChangeListener(createCheckListener());
        deleteevent.setOnCheckedChangeListener(createCheckListener());
        showtotal.setOnCheckedChangeListener(createCheckListener());
        editprofiles.setOnCheckedChangeListener(createCheckListener());

        defualtpaid.setOnCheckedChangeListener(createCheckListener());
        chkShow.setOnCheckedChangeListener(createCheckListener());
        chkMuteDialTone.setOnCheckedChangeListener(createCheckListener());
        chkShowTotalPrice.setOnCheckedChangeListener(createCheckListener());
        chkShowOldSuggestions.setOnCheckedChangeListener(createCheckListener());

        chkShowOldCurrency.setOnCheckedChangeListener(createCheckListener());
        chkShowPasteButton.setOnCheckedChangeListener(createCheckListener());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void loadSettings() {
        // A switch is checked only when its stored value is exactly "1". Any other value leaves it
        // off.
        isGoToFast.setChecked(AppPrefs.getSimLabel("fastfirst").equals("1"));
        enableNofit.setChecked(AppPrefs.getSimLabel("enableNofit").equals("1"));
        saverecharge.setChecked(AppPrefs.getSimLabel("suresend").equals("1"));
        defualtpaid.setChecked(AppPrefs.getSimLabel("defualtpaid").equals("1"));


        chkShow.setChecked(AppPrefs.getSimLabel("show_fast_task").equals("1"));
        chkMuteDialTone.setChecked(AppPrefs.getSimLabel("play_tone").equals("1"));
        chkShowTotalPrice.setChecked(AppPrefs.getSimLabel("show_price").equals("1"));
        chkShowOldSuggestions.setChecked(AppPrefs.getSimLabel("show_old_suggestions").equals("1"));


        chkShowOldCurrency.setChecked(AppPrefs.getSimLabel("show_old_currency").equals("1"));
        chkShowPasteButton.setChecked(AppPrefs.getSimLabel("show_paste_button").equals("1"));


        enableperm.setChecked(AppPrefs.getSimLabel("enableperm").equals("1"));
        showevnet.setChecked(AppPrefs.getSimLabel("showevnet").equals("1"));
        deleteevent.setChecked(AppPrefs.getSimLabel("deleteevent").equals("1"));
        showtotal.setChecked(AppPrefs.getSimLabel("showtotal").equals("1"));
        editprofiles.setChecked(AppPrefs.getSimLabel("editprofiles").equals("1"));
        // Both password fields are prefilled with the stored values, so saving unchanged text
        // rewrites the same password.
        pass1.setText(AppPrefs.getSimLabel("adminpass"));
        pass2.setText(AppPrefs.getSimLabel("userpass"));
        // The settings panel shows at once when no admin password is stored, or when the current
        // adminUser is anything other than "user". The password panel appears only for "user" when
        // an admin password exists.
        if (AppPrefs.getSimLabel("adminpass").isEmpty() || !AppPrefs.adminUser.equals("user")) {
            passL.setVisibility(View.GONE);
            settingL.setVisibility(View.VISIBLE);

        } else {
            passL.setVisibility(View.VISIBLE);
            settingL.setVisibility(View.GONE);

        }
    }

    /**
     * Every switch gets its own listener instance, and each one branches on the button's identity.
     * Each branch writes its own key, then reloadSettings runs and settingsChanged is set.
     */
    private CompoundButton.OnCheckedChangeListener createCheckListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set before any branch, so even a button that matches no branch marks the display
                // as changed.
                AppPrefs.displayChanged = true;
                if (buttonView == isGoToFast) {
                    // Reads the switch's own isChecked() instead of the parameter. The value is
                    // the same, since buttonView is that switch.
                    store.setSetting("fastfirst", isGoToFast.isChecked() ? "1" : "0");
                } else if (buttonView == enableperm) {
                    store.setSetting("enableperm", enableperm.isChecked() ? "1" : "0");
                } else if (buttonView == enableNofit) {
                    store.setSetting("enableNofit", enableNofit.isChecked() ? "1" : "0");
                } else if (buttonView == saverecharge) {
                    store.setSetting("suresend", saverecharge.isChecked() ? "1" : "0");
                } else if (buttonView == showevnet) {
                    store.setSetting("showevnet", showevnet.isChecked() ? "1" : "0");
                } else if (buttonView == deleteevent) {
                    store.setSetting("deleteevent", deleteevent.isChecked() ? "1" : "0");
                } else if (buttonView == showtotal) {
                    store.setSetting("showtotal", showtotal.isChecked() ? "1" : "0");
                } else if (buttonView == editprofiles) {
                    store.setSetting("editprofiles", editprofiles.isChecked() ? "1" : "0");
                } else if (buttonView == defualtpaid) {
                    store.setSetting("defualtpaid", defualtpaid.isChecked() ? "1" : "0");
                } else if (buttonView == chkShow) {
                    store.setSetting("show_fast_task", chkShow.isChecked() ? "1" : "0");
                } else if (buttonView == chkMuteDialTone) {
                    store.setSetting("play_tone", chkMuteDialTone.isChecked() ? "1" : "0");
                } else if (buttonView == chkShowTotalPrice) {
                    store.setSetting("show_price", chkShowTotalPrice.isChecked() ? "1" : "0");
                } else if (buttonView == chkShowOldSuggestions) {
                    // This branch also sets AppPrefs.contactsChanged before the reload and returns
                    // early. Apart from that flag, the result matches the common tail below.
                    store.setSetting("show_old_suggestions", chkShowOldSuggestions.isChecked() ? "1" : "0");
                    AppPrefs.contactsChanged = true;
                    reloadSettings();
                    AppPrefs.settingsChanged = true;
                    return;
                } else if (buttonView == chkShowOldCurrency) {
                    store.setSetting("show_old_currency", chkShowOldCurrency.isChecked() ? "1" : "0");
                } else if (buttonView == chkShowPasteButton) {
                    store.setSetting("show_paste_button", chkShowPasteButton.isChecked() ? "1" : "0");
                } else {
                    reloadSettings();
                    AppPrefs.settingsChanged = true;
                    return;
                }

                reloadSettings();
                AppPrefs.settingsChanged = true;
            }
        };
    }

    private void reloadSettings() {
        // clear() empties the collection the field held before. The field then refers to a fresh
        // result from store.getSettings(), so it reflects the write just made.
        AppPrefs.items.clear();
        AppPrefs.items = store.getSettings();
        AppPrefs.displayChanged = true;
    }

    public void bindView() {
        fast_setting = findViewById(R.id.fast_setting);
        database = findViewById(R.id.database);
        prices = findViewById(R.id.prices);
        passlogin = findViewById(R.id.passlogin);
        passL = findViewById(R.id.passL);
        settingL = findViewById(R.id.settingL);
        isGoToFast = findViewById(R.id.isGoToFast);
        enableNofit = findViewById(R.id.enableNofit);
        saverecharge = findViewById(R.id.suresend);
        defualtpaid = findViewById(R.id.defualtpaid);
        // defualtpaid also gets this click listener. onClick has no branch for its id, so a click
        // ends with intent null and starts nothing.
        defualtpaid.setOnClickListener(this);
        chkShow = findViewById(R.id.ckhShowHelpBarInFast);
        chkMuteDialTone = findViewById(R.id.chkMuteDialTone);
        chkShowTotalPrice = findViewById(R.id.chkShowPriceInUi);
        chkShowOldSuggestions = findViewById(R.id.chkShowOldSuggestions);


        chkShowOldCurrency = findViewById(R.id.chkShowOldCurrency);
        chkShowPasteButton = findViewById(R.id.chkShowPasteButton);
        enableperm = findViewById(R.id.enableperm);
        showevnet = findViewById(R.id.showevnet);
        deleteevent = findViewById(R.id.deleteevent);
        showtotal = findViewById(R.id.showtotal);
        editprofiles = findViewById(R.id.editprofiles);
        save1 = findViewById(R.id.save1);
        save2 = findViewById(R.id.save2);
        save1.setOnClickListener(this);
        save2.setOnClickListener(this);
        pass1 = findViewById(R.id.pass1);
        pass2 = findViewById(R.id.pass2);
        fast_setting.setOnClickListener(this);
        database.setOnClickListener(this);
        prices.setOnClickListener(this);
        passlogin.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length check means an empty field never unlocks. The panels switch as soon
                // as the typed text equals the stored admin password, with no submit step.
                if ((s.length() > 0) && (String.valueOf(s).equals(AppPrefs.getSimLabel("adminpass")))) {
                    passL.setVisibility(View.GONE);
                    settingL.setVisibility(View.VISIBLE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // The fast-setting and prices taps only set the intent. It is started by the null check at
        // the end.
        if (v.getId() == R.id.fast_setting)
            intent = new Intent(this, fast_setting.class);
        else if (v.getId() == R.id.database) {
            // Opens the backup screen with extra "Type" set to 1 and finishes this activity, so
            // Back does not return here.
            Intent i = new Intent(this, backup.class);
            i.putExtra("Type", 1);
            startActivity(i);
            finish();
            return;
        } else if (v.getId() == R.id.prices)
            intent = new Intent(this, gain_detail.class);
        else if (v.getId() == R.id.save1) {
            // The admin password is saved only if it differs from the stored user password.
            // Example: if userpass is "1234" and pass1 holds "1234", the field shows an error and
            // nothing is stored.
            if (!pass1.getText().toString().equals(AppPrefs.getSimLabel("userpass"))) {
                store.setSetting("adminpass", pass1.getText().toString());
                AppPrefs.showToast(this, "تم الحفظ بنجاح", Toast.LENGTH_SHORT);
                reloadSettings();
            } else {
                pass1.setError("كلمتي المرور متشابهتين");
            }
            return;
        } else if (v.getId() == R.id.save2) {
            // Same rule in reverse: the user password is saved only if it differs from the stored
            // admin password. This branch also sets settingsChanged.
            if (!pass2.getText().toString().equals(AppPrefs.getSimLabel("adminpass"))) {
                store.setSetting("userpass", pass2.getText().toString());
                AppPrefs.showToast(this, "تم الحفظ بنجاح", Toast.LENGTH_SHORT);
                reloadSettings();
                AppPrefs.settingsChanged = true;
            } else {
                pass2.setError("كلمتي المرور متشابهتين");
            }
            return;
        }
        if (intent != null)
            startActivity(intent);
    }
}
