/*
 * Runs the main transfer screen. It checks runtime permissions, loads settings and USSD profiles
 * from TahweelDatabase into the shared AppPrefs state, and then shows either a password panel or
 * the carrier tabs with their phone, code, quantity and price inputs. The active profile is a
 * Statement whose date string is a dial template; the characters p, c and m in it mark where the
 * phone, code and amount go. Tabs, the spinner and the wholesale buttons set currentProfile and
 * selectedId before startCallFlow validates, saves a TransactionRecord and dials. Two AsyncTasks
 * fill the code dropdown and the contact list for the active tab. A Retrofit request can switch
 * DeviceIdentity.mode, and lifecycle callbacks reload parts of the screen when AppPrefs change
 * flags are set.
 */
package com.brasalio.fadi.tahweelpro;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.dodo.APIinterface;
import com.brasalio.fadi.tahweelpro.dodo.Content;
import com.brasalio.fadi.tahweelpro.premium.backup.DailyBackupActivity;
import com.squareup.picasso.Picasso;

import ads.AdHelper;
import app.model.AccountAdapter;
import app.model.ArgChecks;
import app.model.ScreenOrientation;
import info.AppInfo;
import network.ApiClient;
import pickers.AccountPicker;
import toast.ToastHelper;
import app.retail.UssdCodes;
import app.retail.UssdProfile;
import app.dialogs.BackupTimestamps;
import app.dialogs.Base64SwapDecoder;
import app.dialogs.KeyboardUtils;
import app.dialogs.NumberAnnouncer;
import app.dialogs.QrCodeUtils;
import app.dialogs.StorageUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every clickable view registered in onCreate reports to onClick, which compares the view id
 * against each handled id in turn. Most of those checks are separate if statements; only the tab
 * and wholesale-button checks at the end form one else-if chain.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    // ==================== الحقول ====================
    public LinearLayout passLayout, settingsLayout;
    TextView loginButton;
    TextView detailLink, detailView;
    TextView dateView;
    TextView addPhoneView;
    TextView cashBalanceView, unitBalanceView, otherBalanceView;
    TextView lastOperView;
    private TextView callCashView, callUnitView, callOtherView, callBillView,
            accountingView;
    private TextView accountNameView;
    private TextView noteView;
    ImageButton callButton, saveButton, getUnitButton;
    private ImageView sayNumberButton;
    ImageButton repeatButton, repeatButton2;
    FragmentManager fragmentManager;
    ImageView detailImage;
    ImageView addPhoneButton;
    private ProgressBar progressBar;
    EditText quantityInput, priceInput, passwordInput;
    LinearLayout mainPanel;
    LinearLayout codeLayout, phoneLayout, accountingLayout;
    /**
     * Contacts of the active tab's profiles. Each RecordsLoadTask replaces the list when it
     * finishes, so it stays unset until the first load completes. saveTransaction scans it to find
     * the group id for the typed phone or code.
     */
    List<Subscriber> records;
    RecyclerView recyclerView;
    ContactAdapter adapter;
    ImageView qrImage;
    CheckBox cashCheckBox, saveOnlyCheckBox;
    TahweelDatabase database;
    List<Statement> profiles;
    /**
     * Serial number of the active profile, stored as the level of each saved TransactionRecord.
     * selectMtnTab, selectSyriatelTab, the spinner listener and the wholesale callbacks set it
     * together with currentProfile.
     */
    int selectedId;
    Spinner profileSpinner;
    AutoCompleteTextView codeInput, phoneInput;
    /**
     * codeSuggestions holds the last list delivered by PhoneSuggestionsTask; saveTransaction
     * reloads suggestions when its "code - name" text is not in it. phoneSuggestions is read once
     * in onCreate; a null or empty list also lets saveTransaction dial.
     */
    List codeSuggestions = new ArrayList<>(), phoneSuggestions;
    /**
     * Per-carrier wholesale profile lists. getProfilesForSelection fills an empty one on first
     * use, and loadWholesaleSettings reloads both.
     */
    private List mtnProfiles = new ArrayList<>();
    private List syriatelProfiles = new ArrayList<>();
    Boolean mtnEnabled = true;
    /**
     * "y" when ArgChecks held isFromFast as "y". That value skips the password panel and the
     * redirect to fast; any other value acts like "n".
     */
    String fromFastFlag = "n";
    /**
     * While true, saveTransaction keeps the phone, code, detail text and cash checkbox after a
     * save, so the next transfer goes to the same target. The repeat buttons in onClick toggle it.
     */
    boolean repeatMode = false;
    Boolean showSyriatelUnit = true, showSyriatelCash = true;
    Boolean showMtnUnit = true, showMtnCash = true, showMtnFoateer = true;
    Boolean syriatelEnabled = true;
    /**
     * Active profile. Its date template decides which inputs are shown and required and how the
     * dial string is built. A phone value of "f" or "g" selects the pricing rule used by
     * computeAmount and computeEquivalent.
     */
    Statement currentProfile;
    private Statement mtnUnitProfile;
    private Statement syriatelUnitProfile;
    /**
     * Contact picked from a dropdown, search, picker or list row. Its name fills accountNameView,
     * and a non-zero group id overrides the one saveTransaction finds in records. saveTransaction
     * sets it to null after a save, while refreshProfileUi replaces it with an empty Subscriber.
     */
    private Subscriber selectedRecord;
    private NumberAnnouncer numberAnnouncer;
    // ثابتات
    private final String defaultMessage = "يرجى ضبط اعدادات التحويل";
    private final int START_COUNT = 0;
    /**
     * Wholesale profiles of both carriers, rebuilt by loadWholesaleSettings. openAccountSearch
     * searches contacts across them, and ManyEventDialog receives them.
     */
    private final List cachedProfiles = new ArrayList<>();
    /**
     * Taken from BackupTimestamps.isBackupOverdue in onCreate. When true, the license request
     * always runs, a failed request stores "0" as the device key, and navigateToCheckData picks
     * the renewal message.
     */
    private boolean licenseValid = false;
    /**
     * True when the setting "fastfirst" is "1". The fast screen then replaces this one unless
     * fromFastFlag is "y", and the tabs are loaded only when this is false or the user came from
     * fast.
     */
    private boolean fastFirst = false;
    /**
     * Set by the first back press and cleared 3000 ms later; a second press inside that window
     * finishes the activity.
     */
    private Boolean backPressedOnce = false;
    // حالة
    private LinearLayout syriatelLayout, mtnLayout, otherServiceLayout, footerLayout,
            chooseServiceLayout;
    int statement_mode = 1;
    /**
     * Carrier of the selected tab. It chooses which profile list, cached unit profile and
     * wholesale code the balance and call buttons use.
     */
    private UssdProfile.Carrier wholesaleType = UssdProfile.Carrier.SYRIATEL;
    /**
     * Captured in onPrepareOptionsMenu. setting1Item stays null until the menu has been prepared,
     * which is why updateMenuVisibility checks it before use.
     */
    private MenuItem statementItem, detailItem, setting1Item, backupItem, accountsItem;
    /**
     * Result of StorageUtil.verifyDeviceKey in onCreate. While false, an empty or failed license
     * response leads to navigateToCheckData.
     */
    private boolean serverCheckDone = false;

    /**
     * Returns the activity most recently assigned in onCreate, or null before any onCreate has
     * run.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        View rootView = findViewById(R.id.mainLayout);

        // Assigned before the permission check, so getInstance returns this object even when the
        // check below finishes the activity.
        instance = this;

        accountNameView = (TextView) this.findViewById(R.id.txtCurrentAccountName);
        noteView = (TextView) this.findViewById(R.id.txtNoteAc);
        // The note text is a string resource passed through Base64SwapDecoder.decodeText, the same
        // way as the title and the locked-mode message.
        noteView.setText(Base64SwapDecoder.decodeText(getString(R.string.phonenumber0)));
        sayNumberButton = (ImageView) this.findViewById(R.id.btnSayNumber);
        sayNumberButton.setOnClickListener(this);
        numberAnnouncer = new NumberAnnouncer(this);
        // Starts as an empty Subscriber, not null. The code field's focus listener looks the code
        // up only when this is null; otherwise it copies altPhone when present.
        selectedRecord = new Subscriber();
        updateAccountName();

        accountingLayout = (LinearLayout) this.findViewById(R.id.btnAc);
        qrImage = (ImageView) this.findViewById(R.id.imgQr);

        // Error messages and the static DeviceIdentity context are set before anything below reads
        // settings or the SIM serial.
        AppPrefs.initErrorMessages();
        DeviceIdentity.appContext = this;

        // ArgChecks carries values between screens. A missing isFromFast entry counts as "n".
        Object from = ArgChecks.get("isFromFast");
        fromFastFlag = (from == null) ? "n" : (String) from;

        // AppPrefs.appFolder receives the app folder path. The folder itself is created only
        // after permissions are granted.
        File storageDir = new File(Environment.getExternalStorageDirectory()
                + File.separator + "tahweelpro");
        AppPrefs.appFolder = storageDir.getPath();

        passwordInput = (EditText) this.findViewById(R.id.passlogin);
        passLayout = (LinearLayout) this.findViewById(R.id.passL);

        cashBalanceView = (TextView) this.findViewById(R.id.btnBalanceCash);
        unitBalanceView = (TextView) this.findViewById(R.id.btnBalanceUnit);
        otherBalanceView = (TextView) this.findViewById(R.id.btnBalanceOther);
        cashBalanceView.setOnClickListener(this);
        unitBalanceView.setOnClickListener(this);
        otherBalanceView.setOnClickListener(this);

        lastOperView = (TextView) this.findViewById(R.id.lastoper);
        lastOperView.setOnClickListener(this);

        detailView = (TextView) this.findViewById(R.id.txtDetail);
        dateView = (TextView) this.findViewById(R.id.daterecorde);
        dateView.setOnClickListener(this);
        dateView.setText(AppPrefs.getCurrentDate());
        detailView.setVisibility(View.GONE);
        detailView.setOnClickListener(this);

        settingsLayout = (LinearLayout) this.findViewById(R.id.settingL);

        // checkPermissions returns true after it has requested permissions and finished the
        // activity. Everything in this branch therefore runs only with all four permissions
        // granted.
        if (!checkPermissions()) {
            database = TahweelDatabase.getInstance(this);

            File backupDir = new File(Environment.getExternalStorageDirectory() + "/tahweelpro");
            if (!backupDir.exists()) {
                backupDir.mkdir();
            }

            // The earliest event date in the database becomes AppPrefs.defaultDate.
            AppPrefs.defaultDate = database.getMinEventDate();

            // Settings are read from the database only when the shared cache is empty. onStart
            // reloads them when displayChanged is set.
            if (AppPrefs.items.size() == 0) {
                AppPrefs.items = database.getSettings();
            }

            // Stored profiles are rewritten before any tab reads them, so loadWholesaleSettings
            // below sees the corrected codes.
            fixUssdCodes();

            // With an admin password stored and "enableperm" equal to "1", the password panel
            // replaces the settings panel and the action bar stays hidden until onClick accepts a
            // password.
            if (!AppPrefs.getSimLabel("adminpass").isEmpty()
                    && AppPrefs.getSimLabel("enableperm").equals("1")) {
                passLayout.setVisibility(View.VISIBLE);
                settingsLayout.setVisibility(View.GONE);
                getSupportActionBar().hide();
            } else {
                passLayout.setVisibility(View.GONE);
                settingsLayout.setVisibility(View.VISIBLE);
                getSupportActionBar().show();
            }

            fastFirst = AppPrefs.getSimLabel("fastfirst").equals("1");

            // Coming back from fast always opens the main panel. Otherwise openFastIfNeeded runs
            // only when no password is required; with the password panel active, the same redirect
            // waits until login succeeds in onClick.
            if (fromFastFlag.equals("y")) {
                passLayout.setVisibility(View.GONE);
                settingsLayout.setVisibility(View.VISIBLE);
                getSupportActionBar().show();
            } else if (AppPrefs.getSimLabel("adminpass").isEmpty()
                    || AppPrefs.getSimLabel("enableperm").equals("0")) {
                openFastIfNeeded();
            }

            // Title is a decoded resource chosen by DeviceIdentity.mode, then the version suffix
            // and getAppVersion. onStart rebuilds it and appends AppPrefs.pendingNumber.
            getSupportActionBar().setTitle(Base64SwapDecoder.decodeText(getString(
                    DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST
                            ? R.string.ddddgdg
                            : R.string.dgdg))
                    + AppInfo.getVersionSuffix(this) + getAppVersion());

            recyclerView = (RecyclerView) this.findViewById(R.id.mainlist);
            progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
            callButton = (ImageButton) this.findViewById(R.id.mmakecall);

            detailImage = (ImageView) this.findViewById(R.id.mbtndetail);
            detailLink = (TextView) this.findViewById(R.id.mbtndetail2);
            detailLink.setOnClickListener(this);

            repeatButton = (ImageButton) this.findViewById(R.id.btn_repeat);
            repeatButton2 = (ImageButton) this.findViewById(R.id.btn_repeat2);

            priceInput = (EditText) this.findViewById(R.id.mprice);
            addPhoneButton = (ImageView) this.findViewById(R.id.add_phone);
            addPhoneView = (TextView) this.findViewById(R.id.add_phone2);

            loginButton = (TextView) this.findViewById(R.id.login);
            loginButton.setOnClickListener(this);

            codeInput = (AutoCompleteTextView) this.findViewById(R.id.mcode);
            quantityInput = (EditText) this.findViewById(R.id.mqty);
            mainPanel = (LinearLayout) this.findViewById(R.id.mmain);
            codeLayout = (LinearLayout) this.findViewById(R.id.codeL);
            phoneLayout = (LinearLayout) this.findViewById(R.id.phoneL);

            getUnitButton = (ImageButton) this.findViewById(R.id.getunit);
            getUnitButton.setOnClickListener(this);

            profileSpinner = (Spinner) this.findViewById(R.id.profile_spinner);
            phoneInput = (AutoCompleteTextView) this.findViewById(R.id.mphone);
            // Recent non-empty phones from stored events fill the phone dropdown. The argument is
            // SQL text that the database method places in its query.
            phoneSuggestions = database.getRecentSuggestions(" WHERE event.phone != ''");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, phoneSuggestions);
            phoneInput.setAdapter(adapter);

            codeInput = (AutoCompleteTextView) this.findViewById(R.id.mcode);
            cashCheckBox = (CheckBox) this.findViewById(R.id.isCash);
            saveOnlyCheckBox = (CheckBox) this.findViewById(R.id.only_save);
            saveButton = (ImageButton) this.findViewById(R.id.btn_save);

            // Save-only records a transfer without dialing, so the date field appears and
            // saveTransaction takes the event date from it.
            saveOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean checked) {
                    dateView.setVisibility(checked ? View.VISIBLE : View.GONE);
                }
            });

            callButton.setOnClickListener(this);
            detailImage.setOnClickListener(this);
            addPhoneButton.setOnClickListener(this);
            addPhoneView.setOnClickListener(this);
            repeatButton.setOnClickListener(this);
            repeatButton2.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            accountingLayout.setOnClickListener(this);

            footerLayout = (LinearLayout) this.findViewById(R.id.linFooter);
            chooseServiceLayout = (LinearLayout) this.findViewById(R.id.linChooseService);

            syriatelLayout = (LinearLayout) this.findViewById(R.id.btnSyriatel);
            mtnLayout = (LinearLayout) this.findViewById(R.id.btnMtn);
            otherServiceLayout = (LinearLayout) this.findViewById(R.id.btnOther);
            syriatelLayout.setOnClickListener(this);
            mtnLayout.setOnClickListener(this);
            otherServiceLayout.setOnClickListener(this);

            callCashView = (TextView) this.findViewById(R.id.btnCallCash);
            callCashView.setOnClickListener(this);

            callUnitView = (TextView) this.findViewById(R.id.btnCallUnit);
            callOtherView = (TextView) this.findViewById(R.id.btnCallOther);
            accountingView = (TextView) this.findViewById(R.id.btnAccounting);
            callUnitView.setOnClickListener(this);
            callOtherView.setOnClickListener(this);
            callBillView = (TextView) this.findViewById(R.id.btnCallBill);
            callBillView.setOnClickListener(this);
            accountingView.setOnClickListener(this);
            accountNameView.setOnClickListener(this);

            setupCodeSuggestions();
            setupPhoneSuggestions();

            ScreenOrientation.setPortrait(this);
            fragmentManager = getFragmentManager();

            // When fast opens first and the user did not come from it, the tabs, spinner and
            // quantity watcher are not set up. In that case the activity has already finished, or
            // will finish right after login.
            if (!fastFirst || fromFastFlag.equals("y")) {
                loadWholesaleSettings();
                loadProfilesSpinner();
                setupQuantityWatcher();
            }

            DeviceIdentity.appContext = this;
            AdHelper.load(this);
            // The activation row is hidden in TEST mode and shown in every other mode;
            // updateLayoutForKeyboard and onStart apply the same rule.
            accountingLayout.setVisibility(
                    DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST ? View.GONE : View.VISIBLE);

            updateMenuVisibility();
            setupPhoneValidation();

            // For templates containing c, leaving a non-empty code field shows its history.
            // Without a selected contact it looks the code up through onPhoneSelected; otherwise
            // it copies the contact's altPhone without opening the dropdown (second argument
            // false).
            codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus && currentProfile.date.contains("c")
                            && !codeInput.getText().toString().isEmpty()) {
                        showNumberDetails();
                        if (selectedRecord == null) {
                            onPhoneSelected(codeInput.getText().toString());
                        } else if (selectedRecord != null && selectedRecord.altPhone != null) {
                            phoneInput.setText(selectedRecord.altPhone, false);
                        }
                    }
                }
            });

            // For templates without c, moving into the quantity field after typing a phone shows
            // that phone's history.
            quantityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && !phoneInput.getText().toString().isEmpty()
                            && !currentProfile.date.contains("c")) {
                        showNumberDetails();
                    }
                }
            });

            // checkBackup may open DailyBackupActivity and start a license request of its own.
            checkBackup();
        } else {
            // the activity is finishing while permissions are requested; the views were never set up
            return;
        }

        // The cash checkbox starts from the "defualtpaid" setting; saveTransaction and the repeat
        // toggle restore the same default.
        cashCheckBox.setChecked(AppPrefs.getSimLabel("defualtpaid").equals("1"));

        // USSDService is started on each creation. isAccessibilityEnabled looks for this same
        // class among the enabled accessibility services.
        Intent ussdServiceIntent = new Intent(this, USSDService.class);
        AppPrefs.fragmentManager = getFragmentManager();
        startService(ussdServiceIntent);

        // The license request is skipped only when the mode is TEST, the stored key verified and
        // no backup check is overdue. Example: TEST, true, false skips it; TEST, false, false runs
        // it.
        serverCheckDone = StorageUtil.verifyDeviceKey(this);
        licenseValid = BackupTimestamps.isBackupOverdue(this);

        if (DeviceIdentity.mode != DeviceIdentity.AccessMode.TEST
                || !serverCheckDone || licenseValid) {
            checkLicense();
        }

        loadQrImage();
        setupPriceWatcher();

        // Clearing all three fields and then requesting focus on the phone field leaves the phone
        // field focused, whichever field focus was restored to. The keyboard is then hidden
        // explicitly.
        phoneInput.clearFocus();
        codeInput.clearFocus();
        quantityInput.clearFocus();
        phoneInput.requestFocus();

        setupKeyboardListener(rootView);

        KeyboardUtils.hideKeyboard(this);
    }

    // ==================== الإكمال التلقائي ====================

    private void setupCodeSuggestions() {
        // Each dropdown entry is either a bare code or "code - name". For "123 - Shop", splitting
        // on "-" gives "123 " and " Shop": the code keeps only digits and dots ("123"), the name
        // is normalized, and the contact matching both becomes selectedRecord. A name containing
        // "-" is cut at its first dash. A bare entry is looked up by code through onPhoneSelected.
        codeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getItemAtPosition(position);
                if (selectedItem.contains("-")) {
                    String[] parts = selectedItem.split("-");
                    if (parts.length > 0) {
                        String phone = parts[0].replaceAll("[^\\d.]", "");
                        codeInput.setText(phone);
                    }
                    if (parts.length > 1) {
                        String name = AppPrefs.normalizeText(parts[1]);
                        String code = parts[0].replaceAll("[^\\d.]", "");
                        selectedRecord = database.findContactByNameAndCode(name, code);

                        // A contact with an alternate phone fills the phone field, and focus jumps
                        // straight to the quantity field.
                        if (selectedRecord != null && selectedRecord.altPhone != null
                                && !selectedRecord.altPhone.isEmpty()) {
                            phoneInput.setText(selectedRecord.altPhone);
                            quantityInput.requestFocus();
                        }
                        updateAccountName();
                    }
                } else {
                    codeInput.setText(selectedItem);
                    onPhoneSelected(selectedItem);
                }
            }
        });
    }

    private void setupPhoneSuggestions() {
        // An entry with a dash keeps only the digits and dots of the part before it, so "0912 -
        // note" becomes "0912". An entry without a dash is copied unchanged.
        phoneInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getItemAtPosition(position);
                if (selectedItem.contains("-")) {
                    String[] parts = selectedItem.split("-");
                    // String.split drops trailing empty strings, so an entry made only of dashes
                    // yields zero parts and the click is ignored.
                    if (parts.length <= 0)
                        return;
                    selectedItem = parts[0].replaceAll("[^\\d.]", "");
                }
                phoneInput.setText(selectedItem);
            }
        });
    }

    /**
     * Returns true when the activity is leaving to request permissions. Returns false when all
     * four are granted, or on SDK levels below 23, where permissions are granted at install.
     */
    private boolean checkPermissions() {
        String[] permissions = {
                Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        return requestPermissionsIfNeeded(permissions);
    }

    // Requests all permissions and closes the activity when one is still missing.
    private boolean requestPermissionsIfNeeded(String[] permissions) {
        List<String> list = new ArrayList<>(Arrays.asList(permissions));
        // Runtime checks exist from API 23. On the first missing permission, all four are
        // requested together with request code 123 and the activity finishes immediately.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : list) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    list.add(permission);
                    requestPermissions(permissions, 123);
                    finish();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Target for the UnitPickerDialog callback; the chosen value is discarded.
     */
    private static void ignoreResult(String s) {
    }

    /**
     * The "other" call button runs the same flow as the main call button, using the profile
     * currently selected in the spinner.
     */
    private void retryCall() {
        startCallFlow();
    }

    // ==================== الأمن ====================

    public boolean checkNotExpired() {
        // In LOCKED mode it shows the decoded message, opens CheckDataActivity and returns false;
        // otherwise it returns true. In this activity only the backup menu item calls it; other
        // handlers repeat the check inline.
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
            AppPrefs.showToast(MainActivity.this, Base64SwapDecoder.decodeText(getString(R.string.ddgdg)),
                    Toast.LENGTH_LONG);
            startActivity(new Intent(MainActivity.this, CheckDataActivity.class));
            return false;
        }
        return true;
    }

    // ==================== المساعدات ====================

    public int dpToPx(int dp) {
        // Rounds dp times the display density. At density 2.75, 50 dp gives 137.5, which rounds to
        // 138 px.
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void fixUssdCodes() {
        // Retail cash profile: a date not starting "*151*1*" gets every "*151*" replaced by
        // "*151*1*", so "*151*p*m#" becomes "*151*1*p*m#". Each "$" becomes "0", and a balance
        // code of "*155*1#" becomes "*151*3#". The profile is saved even when nothing changed.
        Statement mtnRetail = UssdCodes.findCodeForProfile(UssdProfile.MTN_RETAIL_CASH, this);
        if (mtnRetail != null) {
            if (!mtnRetail.date.startsWith("*151*1*")) {
                mtnRetail.date = mtnRetail.date.replace("*151*", "*151*1*");
            }
            if (mtnRetail.date.contains("$")) {
                mtnRetail.date = mtnRetail.date.replace("$", "0");
            }
            if (mtnRetail.time.equals("*155*1#")) {
                mtnRetail.time = "*151*3#";
            }
            database.updateProfile(mtnRetail);
        }

        // The wholesale cash profile gets the same rewrites with "*151*2*" as the required prefix.
        Statement mtnWholesale = UssdCodes.findCodeForProfile(UssdProfile.MTN_WHOLESALE_CASH, this);
        if (mtnWholesale != null) {
            if (!mtnWholesale.date.startsWith("*151*2*")) {
                mtnWholesale.date = mtnWholesale.date.replace("*151*", "*151*2*");
            }
            if (mtnWholesale.time.equals("*155*1#")) {
                mtnWholesale.time = "*151*3#";
            }
            if (mtnWholesale.date.contains("$")) {
                mtnWholesale.date = mtnWholesale.date.replace("$", "0");
            }
            database.updateProfile(mtnWholesale);
        }
    }

    private void dialBalance(Statement profile) {
        // The accessibility prompt comes first, so it can appear even when the dial is then
        // skipped. A SIM serial of "0" or a missing CALL_PHONE permission returns silently.
        showAccessibilityPrompt();
        if (DeviceIdentity.getSimSerial().equals("0"))
            return;

        // The balance code is kept in the profile's time field. Empty, or still holding a $ or &
        // placeholder, counts as unconfigured: the inputs are cleared and the settings screen
        // opens with a toast.
        String callNumber = profile.getTime();
        if (!callNumber.isEmpty() && !callNumber.contains("$") && !callNumber.contains("&")) {
            String uri = "tel:" + Uri.encode(callNumber);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The requesting screen and profile go into shared AppPrefs fields before the call is
            // placed.
            AppPrefs.balanceScreen = "main";
            AppPrefs.balanceProfile = profile;
            AppPrefs.callWithSimOption(profile, uri, MainActivity.this);
        } else {
            quantityInput.setText("");
            phoneInput.setText("");
            priceInput.setText("");
            codeInput.setText("");
            ArgChecks.put("wholesale", "source");
            startActivity(new Intent(MainActivity.this, tahweelsetting.class));
            AppPrefs.showToast(MainActivity.this, defaultMessage, Toast.LENGTH_LONG);
        }
    }

    private List getProfilesForSelection() {
        // For the two carrier tabs it returns that carrier's cached list itself, loaded on first
        // use; for OTHER, a one-element list with currentProfile. Any other tab value gives an
        // empty list. Callers receive the cached list, not a copy.
        List result = new ArrayList<>();
        UssdProfile.Carrier type = this.wholesaleType;

        if (type == UssdProfile.Carrier.SYRIATEL) {
            if (syriatelProfiles.isEmpty()) {
                syriatelProfiles = UssdCodes.getSyriatelWholesaleCodes(this);
            }
            result = syriatelProfiles;
        } else if (type == UssdProfile.Carrier.MTN) {
            if (mtnProfiles.isEmpty()) {
                mtnProfiles = UssdCodes.getMtnWholesaleCodes(this);
            }
            result = mtnProfiles;
        } else if (type == UssdProfile.Carrier.OTHER) {
            result.add(currentProfile);
        }
        return result;
    }

    private Statement getSelectedWholesaleProfile() {
        // Returns the cached unit profile of the tab's carrier. It falls back to currentProfile
        // for OTHER, or when that carrier's unit profile was not found. openAccountPicker uses it
        // as the picker's profile.
        UssdProfile.Carrier type = this.wholesaleType;
        Statement match = null;
        if (type == UssdProfile.Carrier.SYRIATEL) {
            match = syriatelUnitProfile;
        } else if (type == UssdProfile.Carrier.MTN) {
            match = mtnUnitProfile;
        }
        if (match == null) {
            match = currentProfile;
        }
        return match;
    }

    // ==================== إجراءات النداء ====================

    private void startCall() {
        AppPrefs.fragmentManager = getFragmentManager();
        database.getProfileById(selectedId);

        // validateInput returns true on failure, after it has shown the error or opened settings.
        // With "suresend" set to "1", saving waits for the confirm dialog; otherwise the transfer
        // is saved and dialed at once with no extra text.
        if (validateInput(currentProfile)) return;

        if (AppPrefs.getSimLabel("suresend").equals("1")) {
            showConfirmDialog();
        } else {
            saveTransaction("");
        }
    }

    private void startCallFlow() {
        // Shared entry for the call and save buttons, the wholesale callbacks and retryCall.
        // LOCKED mode goes to the activation screen. Save-only saves without any SIM check;
        // otherwise a SIM serial of "0" stops the flow silently.
        AdHelper.load(this);
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
            AppPrefs.showToast(MainActivity.this,
                    Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), Toast.LENGTH_LONG);
            startActivity(new Intent(MainActivity.this, CheckDataActivity.class));
        } else {
            if (saveOnlyCheckBox.isChecked()) {
                saveTransaction("");
            } else if (!DeviceIdentity.getSimSerial().equals("0")) {
                startCall();
            }
        }
    }

    /**
     * Each of the five wholesale callbacks makes the looked-up profile current, records its serial
     * and runs startCallFlow; they differ only in which button led here.
     */
    private void onBillProfileSelected(Statement profile) {
        currentProfile = profile;
        selectedId = profile.serialNumber;
        startCallFlow();
    }

    private void onSyriatelCashSelected(Statement profile) {
        currentProfile = profile;
        selectedId = profile.serialNumber;
        startCallFlow();
    }

    private void onMtnCashSelected(Statement profile) {
        currentProfile = profile;
        selectedId = profile.serialNumber;
        startCallFlow();
    }

    private void onSyriatelUnitSelected(Statement profile) {
        currentProfile = profile;
        selectedId = profile.serialNumber;
        startCallFlow();
    }

    private void onMtnUnitSelected(Statement profile) {
        currentProfile = profile;
        selectedId = profile.serialNumber;
        startCallFlow();
    }

    // ==================== الواجهة ====================

    private void refreshProfileUi() {
        // Rebuilds the input area for currentProfile: it reloads the code suggestions and the
        // contact list, clears the selected contact and every field, sizes the phone field, and
        // shows only the rows whose placeholder appears in the template. A template containing
        // both c and p shows both rows; one with only p hides the code row.
        if (currentProfile.date.contains("p")) {
            refreshRecords();
        }
        if (currentProfile.date.contains("c")) {
            loadPhoneSuggestions();
        }
        loadRecords();
        onProfileIdChanged(selectedId);
        selectedRecord = new Subscriber();
        updateAccountName();

        // This template takes a 15-character entry with its own hint instead of a 10-character
        // phone. It hides quantity and price, because validateInput fills both with "0" for it.
        if (currentProfile.date.contains("*134*1*2*p#")) {
            phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            phoneInput.setHint("ادخل الايمي");
            quantityInput.setVisibility(View.GONE);
            priceInput.setVisibility(View.GONE);
        } else {
            phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            phoneInput.setHint("رقم الموبايل");
            quantityInput.setVisibility(View.VISIBLE);
            priceInput.setVisibility(View.VISIBLE);
        }

        // Templates containing "*160*" keep the 10-character limit but change the hint to ask for
        // a landline number.
        if (currentProfile.date.contains("*160*")) {
            phoneInput.setHint("رقم الارضي");
        }

        quantityInput.setText("");
        codeInput.setText("");
        phoneInput.setText("");
        priceInput.setText("");
        detailView.setText("");
        detailView.setVisibility(View.GONE);

        if (currentProfile.date.contains("c")) {
            codeInput.requestFocus();
        }

        String dialNumber = currentProfile.getDate();

        // A phone value of "g" marks profiles priced from a PriceRow table (see
        // computeEquivalent); only those show the get-unit button.
        if (currentProfile.phone.equals("g")) {
            getUnitButton.setVisibility(View.VISIBLE);
        } else {
            getUnitButton.setVisibility(View.GONE);
        }

        if (dialNumber.contains("c")) {
            codeLayout.setVisibility(View.VISIBLE);
        } else {
            codeLayout.setVisibility(View.GONE);
        }

        if (dialNumber.contains("p")) {
            phoneLayout.setVisibility(View.VISIBLE);
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
    }

    private void updateMenuVisibility() {
        // For a restricted user with "enableperm" on, "showevnet" equal to "1" hides the detail
        // links, the accounting button and the settings item; any other value shows them. Admins,
        // or any user when "enableperm" is off, see everything. Before the menu exists,
        // onPrepareOptionsMenu sets the item's visibility itself.
        if (Objects.equals(AppPrefs.adminUser, "user")
                && AppPrefs.getSimLabel("enableperm").equals("1")) {
            if (!AppPrefs.getSimLabel("showevnet").equals("1")) {
                detailImage.setVisibility(View.VISIBLE);
                detailLink.setVisibility(View.VISIBLE);
                accountingView.setVisibility(View.VISIBLE);
            } else {
                detailImage.setVisibility(View.GONE);
                detailLink.setVisibility(View.GONE);
                accountingView.setVisibility(View.GONE);
                if (setting1Item != null) {
                    setting1Item.setVisible(false);
                }
            }
        } else {
            detailImage.setVisibility(View.VISIBLE);
            detailLink.setVisibility(View.VISIBLE);
            accountingView.setVisibility(View.VISIBLE);
            if (setting1Item != null) {
                setting1Item.setVisible(true);
            }
        }
    }

    // ==================== الأحداث ====================

    private void onSearchResultPicked(Subscriber record, Boolean shouldCall) {
        UssdProfile.Carrier carrier = record.getCarrier();

        // Switching tabs runs refreshProfileUi, which clears the fields and selectedRecord. The
        // contact's values are therefore written only after the switch, so they survive.
        // shouldCall is not used here.
        if (carrier == UssdProfile.Carrier.MTN && wholesaleType != UssdProfile.Carrier.MTN) {
            wholesaleType = UssdProfile.Carrier.MTN;
            selectMtnTab();
        }
        if (carrier == UssdProfile.Carrier.SYRIATEL
                && wholesaleType != UssdProfile.Carrier.SYRIATEL) {
            wholesaleType = UssdProfile.Carrier.SYRIATEL;
            selectSyriatelTab();
        }

        codeInput.setText(record.phone != null ? record.phone : "", false);
        phoneInput.setText(record.altPhone != null ? record.altPhone : "", false);

        mainPanel.setVisibility(View.VISIBLE);
        selectedRecord = record;
        updateAccountName();
        showNumberDetails();
    }

    public void onPhoneSelected(String phone) {
        // Looks the contact up by the normalized code within the current profile. When nothing
        // matches, the account name is left empty.
        selectedRecord = database.getCodeDetails(
                AppPrefs.normalizeText(phone), currentProfile.serialNumber);
        updateAccountName();
    }

    private void onRecordPicked(Subscriber record, Boolean shouldCall) {
        // With shouldCall set, suggestions reload when the record has a code, and the contact list
        // reloads; either way the record becomes the selected contact.
        if (shouldCall) {
            if (record.phone != null && !record.phone.isEmpty()) {
                loadPhoneSuggestions();
            }
            if (record.altPhone != null && !record.altPhone.isEmpty()) {
                refreshRecords();
            }
            loadRecords();
        }
        selectedRecord = record;
        updateAccountName();
    }

    public void onProfileIdChanged(Integer id) {
    }

    // ==================== التحقق ====================

    private boolean validateInput(Statement profile) {
        // Returns true when the transfer must stop. Checks run in order, and focus goes to the
        // first failing field. The identifier template gets "0" for quantity and price and passes
        // with no further checks.
        if (profile.date.contains("*134*1*2*p#")) {
            quantityInput.setText("0");
            priceInput.setText("0");
            return false;
        }

        // A template still holding a $ or & placeholder is resolved through UssdCodes. On success,
        // the configured profile replaces currentProfile, the spinner reloads and the remaining
        // checks use it. On failure, the settings screen opens and the transfer stops.
        if (profile.getDate().contains("$") || profile.getDate().contains("&")) {
            boolean needsSettings = true;
            UssdProfile resolved = UssdCodes.detectProfile(profile.getDate());
            if (resolved != null) {
                Statement configured = UssdCodes.createCashRequest(resolved, this);
                if (configured != null) {
                    currentProfile = configured;
                    loadProfilesSpinner();
                    profile = configured;
                    needsSettings = false;
                }
            }

            if (needsSettings) {
                ArgChecks.put("wholesale", "source");
                startActivity(new Intent(MainActivity.this, tahweelsetting.class));
                AppPrefs.showToast(MainActivity.this,
                        "يرجى ضبط اعدادات التحويل", Toast.LENGTH_LONG);
                return true;
            }
        }

        // Quantity must have digits, price must be non-empty and not exactly "0", then a phone is
        // required for templates with p and a code for templates with c.
        if (getBalanceText().trim().isEmpty()) {
            quantityInput.setError("الرصيد مطلوب");
            quantityInput.requestFocus();
            return true;
        }

        String priceText = getPriceText().trim();
        if (priceText.isEmpty() || priceText.equals("0")) {
            priceInput.setError("السعر مطلوب");
            priceInput.requestFocus();
            return true;
        }

        if (profile.getDate().contains("p") && phoneInput.getText().toString().trim().isEmpty()) {
            phoneInput.setError("الرقم مطلوب");
            phoneInput.requestFocus();
            return true;
        }

        if (profile.getDate().contains("c") && codeInput.getText().toString().trim().isEmpty()) {
            codeInput.setError("الكود مطلوب");
            codeInput.requestFocus();
            return true;
        }

        // All checks passed; the accessibility prompt is offered before the caller saves or dials.
        showAccessibilityPrompt();
        return false;
    }

    // ==================== الحفظ ====================

    private void saveTransaction(String extraInfo) {
        TransactionRecord event = new TransactionRecord();
        // codeDisplay copies the dropdown format, e.g. code "123" and name "Shop" give "123 -
        // Shop". A name equal to the fixed default label is left out. It is compared with
        // codeSuggestions at the end.
        String accountName = accountNameView.getText().toString();
        String codeDisplay = codeInput.getText().toString();

        if (!accountName.isEmpty() && !accountName.equals("زبون عام")) {
            codeDisplay = codeInput.getText().toString() + " - " + accountName;
        }

        // Validation runs again here because the confirm dialog and save-only mode reach this
        // method without going through startCall.
        if (validateInput(currentProfile)) return;

        // event.flag starts as the profile's quantity. A record whose altPhone (templates with p)
        // or phone (templates with c) equals the typed value replaces it, and a selected contact
        // with a non-zero group id wins over both. Example: quantity 1, matching record group 4,
        // selected contact group 7 gives 7.
        event.flag = currentProfile.quantity;

        if (currentProfile.date.contains("p")) {
            for (Subscriber rec : records) {
                if (rec.altPhone != null && !rec.altPhone.isEmpty()
                        && rec.altPhone.equals(phoneInput.getText().toString())) {
                    event.flag = rec.getGroupId();
                    break;
                }
            }
        } else if (currentProfile.date.contains("c")) {
            for (Subscriber rec : records) {
                if (!rec.phone.isEmpty()
                        && rec.phone.equals(codeInput.getText().toString())) {
                    event.flag = rec.getGroupId();
                    break;
                }
            }
        }

        if (selectedRecord != null && selectedRecord.groupId != 0) {
            event.flag = selectedRecord.getGroupId();
        }

        // event.code holds today's date, or in save-only mode the date field converted to English
        // digits; event.date holds the current time.
        event.code = AppPrefs.getCurrentDate();
        if (saveOnlyCheckBox.isChecked()) {
            event.code = AppPrefs.toEnglishDigits(dateView.getText().toString());
        }

        event.date = AppPrefs.getCurrentTime();
        event.note = phoneInput.getText().toString();
        event.name = codeInput.getText().toString();
        // Quantity and price are read as digits only, since the watchers add separators. Price
        // "12,500" gives count 12500, and an empty price gives 0. prefix is "y" unless the cash
        // box is checked, which makes it "n".
        event.amount = getBalanceText().isEmpty() ? 0 : Double.parseDouble(getBalanceText());
        event.level = selectedId;

        event.balance = computeAmount(currentProfile, event.amount);
        event.prefix = "y";
        event.suffix = extraInfo;

        if (cashCheckBox.isChecked()) {
            event.prefix = "n";
        }

        event.count = 0;
        if (!getPriceText().isEmpty()) {
            event.count = (int) Double.parseDouble(getPriceText());
        }

        // The shared details message lists phone, code and quantity, each only when non-empty.
        AppPrefs.message = "- التفاصيل";
        AppPrefs.message += event.note.isEmpty() ? "" : "-الرقم " + event.note;
        AppPrefs.message += event.name.isEmpty() ? "" : "-الكود " + event.name;
        AppPrefs.message += getBalanceText().isEmpty() ? ""
                : "-الرصيد " + getBalanceText();

        // insertEvent is the left operand, so the event is always inserted. The dial and the field
        // reset follow only when it returns more than 1, or when the phone suggestion list is null
        // or empty.
        if (database.insertEvent(event) > 1
                || phoneSuggestions == null || phoneSuggestions.size() == 0) {
            // Save-only stores the event without dialing; otherwise the template is filled and
            // dialed, and AppPrefs.sent is set.
            if (!saveOnlyCheckBox.isChecked()) {
                String callNumber = buildDialUri(currentProfile);
                AppPrefs.callWithSimOption(currentProfile, callNumber, MainActivity.this);
                AppPrefs.sent = true;
            }

            AppPrefs.showToast(MainActivity.this, "تم الحفظ", Toast.LENGTH_LONG);

            // onProfileIdChanged runs after a save-only transfer, or when the accessibility
            // service is off.
            if (saveOnlyCheckBox.isChecked() || !isAccessibilityEnabled(this)) {
                onProfileIdChanged(selectedId);
            }

            // After a save, the contact and quantity are cleared and focus returns to the code
            // field for templates without p, otherwise to the phone field. Outside repeat mode the
            // target fields, the detail text and the cash default are reset too.
            selectedRecord = null;
            updateAccountName();
            quantityInput.setText("");
            if (!currentProfile.date.contains("p")) {
                codeInput.requestFocus();
            } else {
                phoneInput.requestFocus();
            }

            if (!repeatMode) {
                phoneInput.setText("");
                codeInput.setText("");
                detailView.setText("");
                detailView.setVisibility(View.GONE);
                cashCheckBox.setChecked(AppPrefs.getSimLabel("defualtpaid").equals("1"));
            }
        }

        // The contact list refreshes after every call, but suggestions reload only when this "code
        // - name" text is new.
        refreshRecords();
        if (!codeSuggestions.contains(codeDisplay)) {
            loadPhoneSuggestions();
        }

        KeyboardUtils.hideKeyboard(MainActivity.this);
    }

    private String buildDialUri(Statement profile) {
        // Every p becomes the phone, then every c the code, then every m the quantity digits; the
        // order matters because later replacements also scan the inserted text. Template
        // "*150*c*p*m#" with phone "0912", code "55" and amount "1000" gives "*150*55*0912*1000#",
        // and Uri.encode turns "#" into "%23" while keeping "*".
        String uri = profile.getDate();
        String code = codeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String amount = getBalanceText();

        if (uri.contains("p")) {
            uri = uri.replace("p", phone);
        }
        if (uri.contains("c")) {
            uri = uri.replace("c", code);
        }
        if (uri.contains("m")) {
            uri = uri.replace("m", amount);
        }
        return "tel:" + Uri.encode(uri);
    }

    // ==================== Helpers ====================

    public void loadPhoneSuggestions() {
        // Runs PhoneSuggestionsTask. The result arrives later in codeSuggestions and the code
        // field's dropdown.
        new PhoneSuggestionsTask(this).execute();
    }

    private void updateAccountName() {
        if (selectedRecord != null && selectedRecord.name != null) {
            accountNameView.setText(selectedRecord.name);
        } else {
            accountNameView.setText("");
        }
    }

    /**
     * Shows a QR code of the SIM serial.
     */
    private void loadQrImage() {
        Bitmap qrBitmap = QrCodeUtils.createQrBitmap(DeviceIdentity.getSimSerial());
        qrImage.setImageBitmap(qrBitmap);
    }

    private void openAccountPicker() {
        // Needs a typed phone or code; an empty field becomes a null filter. The picker lists
        // every contact (empty search text), and a pick goes to onRecordPicked.
        List accounts = database.searchContacts("");
        String phoneFilter = phoneInput.getText().toString().isEmpty() ? null : phoneInput.getText().toString();
        String codeFilter = codeInput.getText().toString().isEmpty() ? null : codeInput.getText().toString();

        if (phoneFilter == null && codeFilter == null) {
            ToastHelper.create(MainActivity.this,
                    "ادخل بيانات التحويل اولا", Toast.LENGTH_SHORT, true).show();
            return;
        }

        AccountPicker.newInstance(accounts, getSelectedWholesaleProfile(),
                phoneFilter, codeFilter,
                (rec, shouldCall) -> onRecordPicked(rec, shouldCall))
                .show(getFragmentManager(), null);
    }

    private void openAccountSearch() {
        // Searches contacts across both carriers' profiles. A pick may switch tabs through
        // onSearchResultPicked.
        AccountSearchDialog.newInstance("main_activity",
                database.searchProfileContacts("", cachedProfiles),
                (rec, shouldCall) -> onSearchResultPicked(rec, shouldCall))
                .show(getFragmentManager(), null);
    }

    private void updateLayoutForKeyboard() {
        // Undoes what the keyboard listener collapses. The action bar returns only while the
        // password panel is hidden, the footer shows, the service bar goes back to 50 dp, and the
        // activation row follows the mode.
        if (getSupportActionBar() != null) {
            if (passLayout.getVisibility() == View.GONE) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
        footerLayout.setVisibility(View.VISIBLE);
        chooseServiceLayout.getLayoutParams().height = dpToPx(50);
        accountingLayout.setVisibility(
                DeviceIdentity.mode != DeviceIdentity.AccessMode.TEST ? View.VISIBLE : View.GONE);
    }

    public String getAppVersion() {
        return "78.6";
    }

    private void checkBackup() {
        // When no backup was taken today, it opens DailyBackupActivity and runs the license
        // request.
        if (!BackupTimestamps.isBackupTakenToday(this)) {
            startActivity(new Intent(MainActivity.this, DailyBackupActivity.class));
            checkLicense();
        }
    }

    private void callBillWholesale() {
        // Only the tab opened by selectMtnTab shows the bill button, and this method acts only for
        // that carrier.
        if (wholesaleType == UssdProfile.Carrier.MTN) {
            UssdCodes.findCodeAndNotify(
                    UssdProfile.MTN_WHOLESALE_BILL, this,
                    (profile) -> onBillProfileSelected(profile));
        }
    }

    private void callCashWholesale() {
        // findCodeAndNotify gets the carrier's wholesale cash profile and hands it to a callback
        // that makes it current and starts the call flow. The OTHER tab does nothing.
        if (wholesaleType == UssdProfile.Carrier.SYRIATEL) {
            UssdCodes.findCodeAndNotify(
                    UssdProfile.SYRIATEL_WHOLESALE_CASH, this,
                    (profile) -> onSyriatelCashSelected(profile));
        } else if (wholesaleType == UssdProfile.Carrier.MTN) {
            UssdCodes.findCodeAndNotify(
                    UssdProfile.MTN_WHOLESALE_CASH, this,
                    (profile) -> onMtnCashSelected(profile));
        }
    }

    private void callUnitWholesale() {
        // Same as the cash path, but with each carrier's wholesale unit profile.
        if (wholesaleType == UssdProfile.Carrier.SYRIATEL) {
            UssdCodes.findCodeAndNotify(
                    UssdProfile.SYRIATEL_WHOLESALE_UNIT, this,
                    (profile) -> onSyriatelUnitSelected(profile));
        } else if (wholesaleType == UssdProfile.Carrier.MTN) {
            UssdCodes.findCodeAndNotify(
                    UssdProfile.MTN_WHOLESALE_UNIT, this,
                    (profile) -> onMtnUnitSelected(profile));
        }
    }

    // ==================== التبويبات ====================

    private void selectMtnTab() {
        // Highlights this tab and shows bill, unit and cash buttons per the loaded flags. The unit
        // profile becomes current, and the input area is rebuilt only when that profile exists.
        mtnLayout.setBackgroundResource(R.drawable.back_selected);
        syriatelLayout.setBackgroundResource(R.drawable.back_unselected);
        otherServiceLayout.setBackgroundResource(R.drawable.back_unselected);

        callBillView.setVisibility(showMtnFoateer ? View.VISIBLE : View.GONE);
        callUnitView.setVisibility(showMtnUnit ? View.VISIBLE : View.GONE);
        callCashView.setVisibility(showMtnCash ? View.VISIBLE : View.GONE);

        otherBalanceView.setVisibility(View.GONE);
        unitBalanceView.setVisibility(View.VISIBLE);
        cashBalanceView.setVisibility(View.VISIBLE);

        wholesaleType = UssdProfile.Carrier.MTN;
        currentProfile = UssdCodes.findCodeForProfile(
                UssdProfile.MTN_WHOLESALE_UNIT, this);

        if (currentProfile != null) {
            selectedId = currentProfile.serialNumber;
            refreshProfileUi();
            callOtherView.setVisibility(View.GONE);
            profileSpinner.setVisibility(View.GONE);
        }
    }

    private void selectSyriatelTab() {
        // Unit and cash balance views follow the same flags as their call buttons; the bill and
        // other-service controls are hidden.
        syriatelLayout.setBackgroundResource(R.drawable.back_selected);
        mtnLayout.setBackgroundResource(R.drawable.back_unselected);
        otherServiceLayout.setBackgroundResource(R.drawable.back_unselected);

        callBillView.setVisibility(View.GONE);
        otherBalanceView.setVisibility(View.GONE);

        callUnitView.setVisibility(showSyriatelUnit ? View.VISIBLE : View.GONE);
        unitBalanceView.setVisibility(showSyriatelUnit ? View.VISIBLE : View.GONE);
        callCashView.setVisibility(showSyriatelCash ? View.VISIBLE : View.GONE);
        cashBalanceView.setVisibility(showSyriatelCash ? View.VISIBLE : View.GONE);

        callOtherView.setVisibility(View.GONE);
        profileSpinner.setVisibility(View.GONE);

        wholesaleType = UssdProfile.Carrier.SYRIATEL;
        currentProfile = UssdCodes.findCodeForProfile(
                UssdProfile.SYRIATEL_WHOLESALE_UNIT, this);

        if (currentProfile != null) {
            selectedId = currentProfile.serialNumber;
            refreshProfileUi();
        }
    }

    private void selectOtherTab() {
        // Shows the spinner and the other-service controls. The extra codes become the spinner's
        // items and the first one becomes current. With no extra codes, the settings screen opens
        // with a toast and this activity finishes.
        otherServiceLayout.setBackgroundResource(R.drawable.back_selected);
        syriatelLayout.setBackgroundResource(R.drawable.back_unselected);
        mtnLayout.setBackgroundResource(R.drawable.back_unselected);

        callBillView.setVisibility(View.GONE);
        callUnitView.setVisibility(View.GONE);
        cashBalanceView.setVisibility(View.GONE);
        unitBalanceView.setVisibility(View.GONE);
        otherBalanceView.setVisibility(View.VISIBLE);
        callCashView.setVisibility(View.GONE);
        callOtherView.setVisibility(View.VISIBLE);
        profileSpinner.setVisibility(View.VISIBLE);

        profiles = UssdCodes.getExtraCodes(this);
        if (!profiles.isEmpty()) {
            currentProfile = profiles.get(0);
            profileSpinner.setAdapter(new AccountAdapter(this,
                    R.layout.prfile_obj, profiles, getLayoutInflater(), this));
            wholesaleType = UssdProfile.Carrier.OTHER;
            refreshProfileUi();
        } else {
            startActivity(new Intent(MainActivity.this, tahweelsetting.class));
            ToastHelper.create(MainActivity.this,
                    "يرجى تحديد شركة واحدة على الأقل", Toast.LENGTH_SHORT, true).show();
            finish();
        }
    }

    // ==================== Dialogs ====================

    private void showConfirmDialog() {
        // The warning line appears when the stored balance is at or below the profile's response
        // threshold and the threshold is non-zero. Threshold "500" with balance 300 warns;
        // threshold "0" never does.
        String statusMsg = (database.getProfileBalance(currentProfile.serialNumber) <= Integer.valueOf(currentProfile.response)
                && Integer.valueOf(currentProfile.response) != 0)
                ? "بلغ رصيدك الحد الأدنى\n" : "";

        statusMsg += "هل انت متاكد من تحويل رصيد " + getBalanceText() + "\n";
        statusMsg += " الى  " + (phoneInput.getText().toString().isEmpty() ? "" : phoneInput.getText().toString());
        statusMsg += (!codeInput.getText().toString().isEmpty()) ? " - " + codeInput.getText().toString() : "";

        ConfirmTransactionDialog dialog = new ConfirmTransactionDialog(this,
                "تاكيد التحويل", statusMsg, "نعم", "لا", currentProfile);
        // On confirm, the dialog's extra text is passed to saveTransaction, which stores it as
        // event.suffix; cancel does nothing.
        dialog.setListener(new ConfirmTransactionDialog.ConfirmListener() {
            @Override
            public void onConfirm(String extra) {
                saveTransaction(extra);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    private void showAccessibilityPrompt() {
        // Shown only while the service is off and the user has not declined. "Enable" opens the
        // system settings, and declining stores isshow=false in "enableacc", so the prompt never
        // appears again.
        if (isAccessibilityEnabled(this)) return;

        SharedPreferences prefs = getSharedPreferences("enableacc", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("isshow", true)) return;

        ConfirmDialog dialog = new ConfirmDialog(this,
                "تاكيد التحويل",
                "ليتمكن التطبيق من عرض الرصيد في الشاشة " +
                        " وتمييز التحويلات الناجحة والفاشلة يجب تفعيل امكانية الوصول",
                "تفعيل", "لا اريد");
        dialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onPrimaryAction() {
                requestAccessibility();
            }

            @Override
            public void onSecondaryAction() {
                SharedPreferences.Editor editor = getSharedPreferences("enableacc", Context.MODE_PRIVATE).edit();
                editor.putBoolean("isshow", false);
                editor.apply();
            }
        });
        dialog.show();
    }

    // ==================== Listeners ====================

    // Collapses the footer and the service bar while the soft keyboard covers the input fields.
    private void setupKeyboardListener(View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A height gap over 200 dp counts as an open keyboard, and the layout collapses
                // only while one of the four inputs has focus. At density 3 with a 2000 px root
                // and a 1200 px view, the gap is 800 px, which exceeds 600 px.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > dpToPx(200)) {
                    if (codeInput.hasFocus() || phoneInput.hasFocus()
                            || quantityInput.hasFocus() || priceInput.hasFocus()) {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().hide();
                        }
                        footerLayout.setVisibility(View.GONE);
                        footerLayout.setVisibility(View.GONE);
                        chooseServiceLayout.getLayoutParams().height = dpToPx(25);
                        accountingLayout.setVisibility(View.GONE);
                    }
                } else {
                    updateLayoutForKeyboard();
                }
            }
        });
    }

    private void setupPhoneValidation() {
        // Exactly 10 characters turns the text green and adds the check icon, except for the
        // identifier template; any other length turns it red. An empty field hides the history for
        // templates without c. Any exception is printed and ignored.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (s.length() == 0 && !currentProfile.date.contains("c")) {
                        detailView.setVisibility(View.GONE);
                    }
                    if (s.length() == 10 && !currentProfile.date.contains("*134*1*2*p#")) {
                        phoneInput.setTextColor(Color.rgb(69, 157, 11));
                        phoneInput.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.checkicon, 0, 0, 0);
                    } else {
                        phoneInput.setTextColor(Color.RED);
                        phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Quantity text after AppPrefs.extractDigits, used wherever the value is parsed or dialed,
     * since the watcher adds comma separators.
     */
    private String getBalanceText() {
        return AppPrefs.extractDigits(quantityInput.getText().toString());
    }

    /**
     * Price text after AppPrefs.extractDigits, for the same reason as getBalanceText.
     */
    private String getPriceText() {
        return AppPrefs.extractDigits(priceInput.getText().toString());
    }

    private void setupPriceWatcher() {
        // Keeps only the digits and reformats with US grouping, so "12500a" shows as "12,500" with
        // the cursor at the end. The listener is detached while setText runs, so formatting does
        // not re-enter itself, and text equal to the last output is left untouched.
        priceInput.addTextChangedListener(new TextWatcher() {
            private String formatted = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(formatted)) {
                    priceInput.removeTextChangedListener(this);
                    String clean = s.toString().replaceAll("[^\\d]", "");
                    if (!clean.isEmpty()) {
                        double value = Double.parseDouble(clean);
                        formatted = NumberFormat.getNumberInstance(Locale.US).format(value);
                        priceInput.setText(formatted);
                        priceInput.setSelection(formatted.length());
                    } else {
                        formatted = "";
                        priceInput.setText("");
                    }
                    priceInput.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void setupQuantityWatcher() {
        // Each change first writes the price for the new quantity, then formats the quantity the
        // same way as the price. With an "f" profile whose total is 2000 and amount 1000, quantity
        // "500" sets price "1000", which the price watcher shows as "1,000".
        quantityInput.addTextChangedListener(new TextWatcher() {
            private String formatted = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    String equiv = computeEquivalent(currentProfile, (int) Double.parseDouble(getBalanceText()));
                    priceInput.setText(equiv);
                } else {
                    priceInput.setText("");
                }

                if (!s.toString().equals(formatted)) {
                    quantityInput.removeTextChangedListener(this);
                    String clean = s.toString().replaceAll("[^\\d]", "");
                    if (!clean.isEmpty()) {
                        double value = Double.parseDouble(clean);
                        formatted = NumberFormat.getNumberInstance(Locale.US).format(value);
                        quantityInput.setText(formatted);
                        quantityInput.setSelection(formatted.length());
                    } else {
                        formatted = "";
                        quantityInput.setText("");
                    }
                    quantityInput.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private boolean isAccessibilityEnabled(Context ctx) {
        // Reads ACCESSIBILITY_ENABLED, where a missing setting counts as 0. When it is 1, the
        // enabled-services list is split on ':' and each entry is compared, ignoring case, with
        // "<package>/<canonical USSDService class>".
        String servicePath = getPackageName() + "/" + USSDService.class.getCanonicalName();
        int accessibilityEnabled = 0;

        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    ctx.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v("aaa:", "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("aaa:", "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v("aaa:", "***ACCESSIBILITY IS ENABLED*** -----------------");
            String enabledServices = Settings.Secure.getString(
                    ctx.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabledServices != null) {
                splitter.setString(enabledServices);
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();
                    Log.v("aaa:", "-------------- > accessibilityService :: "
                            + accessibilityService + " " + servicePath);
                    if (accessibilityService.equalsIgnoreCase(servicePath)) {
                        Log.v("aaa:", "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v("aaa:", "***ACCESSIBILITY IS DISABLED***");
        }
        return false;
    }

    private void requestAccessibility() {
        // Opens the system accessibility settings with request code 0 and shows two long toasts
        // with instructions.
        if (!isAccessibilityEnabled(this)) {
            startActivityForResult(
                    new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
            AppPrefs.showToast(MainActivity.this, "فعل تحويل من الخدمات في الاسفل", Toast.LENGTH_LONG);
            AppPrefs.showToast(MainActivity.this, "بعد التفعيل اعد تشغيل الجهاز", Toast.LENGTH_LONG);
        }
    }

    public double computeAmount(Statement profile, double amount) {
        // Produces event.balance. The discount is profile price divided by balance, or 0 when
        // either is zero. For "f" profiles the result is price minus discount×amount, where price
        // is the typed price or else the amount; price 900 and balance 1000 give 0.9, so typed
        // 1000 for amount 1000 yields 100. Any exception yields 0.
        try {
            double discount = 0;
            if (profile.price != 0 && profile.balance != 0) {
                discount = (double) profile.price / (double) profile.balance;
            }
            double result = 0;

            if (profile.phone.equals("f")) {
                if (profile.total == 0 || profile.amount == 0) {
                    return 0.0;
                }
                profile.total.doubleValue();
                profile.amount.doubleValue();
                double price = getPriceText().isEmpty() ? Double.valueOf(amount) : Double.valueOf(getPriceText());
                result = AppPrefs.roundTo((price - discount * Double.valueOf(amount)), 2);
            } else {
                // Other profiles use the PriceRow for the quantity: (typed price, or row.amount,
                // divided by row.price, minus the discount) times the amount, to two places. Row
                // price 1000, typed 1100, no discount and amount 1000 give 1100. With no row the
                // result is 0.
                PriceRow row = database.getGainByQty(currentProfile.getSerialNumber(), amount);
                if (row == null) {
                    return 0.0;
                }
                String priceText = getPriceText().isEmpty() ? String.valueOf(row.amount) : getPriceText();
                result = AppPrefs.roundTo(
                        (Double.parseDouble(priceText) / Double.parseDouble(String.valueOf(row.price)) - discount) * amount, 2);
            }
            return result;
        } catch (Exception e) {
            return 0.0;
        }
    }

    public String computeEquivalent(Statement profile, int quantity) {
        // Gives the suggested price for a quantity as whole-number text. "f" profiles use the
        // selected contact's discount/unitPrice for code templates when both are non-zero,
        // otherwise total/amount, times the quantity. "g" profiles use the PriceRow amount. Any
        // other phone value gives "0"; a missing row, zero fields or an exception give "".
        try {
            if (profile.price != 0 && profile.balance != 0) {
                profile.price.doubleValue();
                profile.balance.doubleValue();
            }
            double result = 0;

            if (profile.phone.equals("f")) {
                if (profile.total == 0 || profile.amount == 0)
                    return "";

                if (selectedRecord != null && selectedRecord.altPhone != null
                        && selectedRecord.discount != 0 && selectedRecord.unitPrice != 0
                        && profile.date.contains("c")) {
                    result = AppPrefs.roundTo(
                            selectedRecord.discount / selectedRecord.unitPrice * quantity, 0);
                } else {
                    result = AppPrefs.roundTo(profile.total / profile.amount * quantity, 0);
                }
            } else if (profile.phone.equals("g")) {
                PriceRow row = database.getGainByQty(currentProfile.getSerialNumber(), quantity);
                if (row == null)
                    return "";
                result = row.amount;
            }
            return String.valueOf((int) result);
        } catch (Exception e) {
            return "";
        }
    }

    private void checkLicense() {
        // Sends the SIM serial asynchronously. A matching sn1, compared by digits with
        // encodeNumber of the serial, stores the identity, key and check time and sets the mode to
        // TEST. A mismatch changes nothing. An sn1 of null clears the key when checkIdentity
        // holds, else falls to the LOCKED redirect.
        String serial = DeviceIdentity.getSimSerial();
        APIinterface apiService = ApiClient.getClient().create(APIinterface.class);
        String apiKeyHeader = "API";

        apiService.getDoDo(serial, apiKeyHeader).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                Content content = (Content) response.body();
                if (content != null && content.getDODO() != null) {
                    if (DeviceIdentity.checkIdentity() && content.getDODO().sn1 == null) {
                        StorageUtil.storeDeviceKey("0", MainActivity.this);
                        navigateToCheckData();
                        return;
                    }

                    if (content.getDODO().sn1 != null) {
                        String expected = DeviceIdentity.encodeNumber(
                                DeviceIdentity.getSimSerial());
                        String received = AppPrefs.extractDigits(content.getDODO().sn1);

                        if (received.equals(expected)) {
                            database.setIdentity(content.getDODO().sn1);
                            StorageUtil.storeDeviceKey(content.getDODO().sn1, MainActivity.this);
                            BackupTimestamps.recordCheckTime(MainActivity.this);
                            accountingLayout.setVisibility(View.GONE);
                            AdHelper.load(MainActivity.this);
                            DeviceIdentity.mode = DeviceIdentity.AccessMode.TEST;
                        }
                    } else {
                        redirectIfBlocked();
                    }
                } else if (!serverCheckDone) {
                    navigateToCheckData();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // On failure the activation screen opens while the key is unverified, an overdue
                // backup check stores "0" as the key, and LOCKED mode redirects.
                if (!serverCheckDone) {
                    navigateToCheckData();
                }
                if (licenseValid) {
                    StorageUtil.storeDeviceKey("0", MainActivity.this);
                }
                redirectIfBlocked();
            }

            private void navigateToCheckData() {
                // Returns early unless the mode is TEST. Otherwise it sets needVer, toasts a
                // message chosen by licenseValid, finishes and opens CheckDataActivity.
                if (DeviceIdentity.mode != DeviceIdentity.AccessMode.TEST)
                    return;
                ArgChecks.put(true, "needVer");

                String msg = licenseValid
                        ? "يرجى الاتصال بالانترنت وضغط لدي تفعيل سابق لتجديد التفعيل"
                        : "التفعيل الخاص بكم يحتاج إلى تثبيت";
                AppPrefs.showToast(MainActivity.this, msg, Toast.LENGTH_LONG);
                finish();
                startActivity(new Intent(MainActivity.this, CheckDataActivity.class));
            }
        });
    }

    private void redirectIfBlocked() {
        // Only LOCKED mode shows the decoded message and opens the activation screen.
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
            AppPrefs.showToast(MainActivity.this,
                    Base64SwapDecoder.decodeText(getString(R.string.ddgdg)),
                    Toast.LENGTH_LONG);
            startActivity(new Intent(MainActivity.this, CheckDataActivity.class));
        }
    }

    private void openFastIfNeeded() {
        // Replaces this activity with fast when fastFirst is set.
        if (fastFirst) {
            startActivity(new Intent(MainActivity.this, fast.class));
            finish();
        }
    }

    public void loadWholesaleSettings() {
        // A flag is on only when its setting is "1", and a carrier tab is enabled when any of its
        // buttons is. Only the bill flag on still enables the second tab, with just that button.
        // The first enabled tab opens, else the other-service tab. Both lists, both unit profiles
        // and cachedProfiles are then reloaded.
        showMtnCash = AppPrefs.getSimLabel("showMtnCashWholesale").equals("1");
        showMtnFoateer = AppPrefs.getSimLabel("showMtnFoateerWholesale").equals("1");
        showMtnUnit = AppPrefs.getSimLabel("showMtnUnitWholesale").equals("1");
        showSyriatelCash = AppPrefs.getSimLabel("showSyriatelCashWholesale").equals("1");
        showSyriatelUnit = AppPrefs.getSimLabel("showSyriatelUnitWholesale").equals("1");
        syriatelEnabled = showSyriatelCash || showSyriatelUnit;
        mtnEnabled = showMtnCash || showMtnFoateer || showMtnUnit;

        if (syriatelEnabled) {
            selectSyriatelTab();
        } else if (mtnEnabled) {
            selectMtnTab();
        } else {
            selectOtherTab();
        }

        syriatelLayout.setVisibility(syriatelEnabled ? View.VISIBLE : View.GONE);
        mtnLayout.setVisibility(mtnEnabled ? View.VISIBLE : View.GONE);

        syriatelProfiles = UssdCodes.getSyriatelWholesaleCodes(this);
        mtnProfiles = UssdCodes.getMtnWholesaleCodes(this);
        syriatelUnitProfile = UssdCodes.findCodeForProfile(
                UssdProfile.SYRIATEL_WHOLESALE_UNIT, this);
        mtnUnitProfile = UssdCodes.findCodeForProfile(
                UssdProfile.MTN_WHOLESALE_UNIT, this);

        cachedProfiles.clear();
        cachedProfiles.addAll(syriatelProfiles);
        cachedProfiles.addAll(mtnProfiles);
    }

    public void loadRecords() {
        // Starts RecordsLoadTask, which hides the list behind the progress bar until the contacts
        // arrive.
        new RecordsLoadTask(this).execute();
    }

    public void loadProfilesSpinner() {
        // The extra codes fill the spinner; picking an item makes it the current profile and
        // rebuilds the input area.
        profiles = UssdCodes.getExtraCodes(this);
        profileSpinner.setAdapter(new AccountAdapter(this,
                R.layout.prfile_obj, profiles, getLayoutInflater(), this));

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedId = profiles.get(position).getSerialNumber();
                currentProfile = profiles.get(position);
                refreshProfileUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void showNumberDetails() {
        // Code history takes precedence when a code is typed and the template has c; otherwise
        // phone history. An empty summary leaves the detail view as it was.
        String historySummary = "";
        if (!codeInput.getText().toString().isEmpty() && currentProfile.date.contains("c")) {
            historySummary = database.getCodeHistorySummary(codeInput.getText().toString());
        } else if (!phoneInput.getText().toString().isEmpty()) {
            historySummary = database.getPhoneHistorySummary(phoneInput.getText().toString());
        }
        if (!historySummary.isEmpty()) {
            detailView.setVisibility(View.VISIBLE);
            detailView.setText(historySummary);
        }
    }

    public void refreshRecords() {
    }

    // ==================== دورة الحياة ====================

    @Override
    public void onResume() {
        super.onResume();
        // Each AppPrefs flag is set elsewhere and cleared once handled. The balance flag waits
        // until a current profile with a serial exists.
        if (AppPrefs.balancesChanged && currentProfile != null && currentProfile.serialNumber != null) {
            onProfileIdChanged(currentProfile.serialNumber);
            AppPrefs.balancesChanged = false;
        }
        if (AppPrefs.contactsChanged) {
            refreshRecords();
            loadPhoneSuggestions();
            AppPrefs.contactsChanged = false;
            loadRecords();
        }
        if (AppPrefs.settingsChanged) {
            loadWholesaleSettings();
            AppPrefs.settingsChanged = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On each start the permission check repeats. When a permission is missing, the check has
        // already requested them and finished this activity, and fast is started in a fresh task.
        if (!checkPermissions()) {
            if (AppPrefs.profilesChanged) {
                loadProfilesSpinner();
                AppPrefs.profilesChanged = false;
            }
            // contactsChanged is handled here and in onResume; whichever runs first clears it.
            if (AppPrefs.contactsChanged) {
                refreshRecords();
                loadPhoneSuggestions();
                AppPrefs.contactsChanged = false;
                loadRecords();
            }

            onProfileIdChanged(selectedId);

            // Display changes reload the settings cache from the database and reapply menu
            // visibility.
            if (AppPrefs.displayChanged) {
                AppPrefs.items = database.getSettings();
                updateMenuVisibility();
                AppPrefs.displayChanged = false;
            }

            getSupportActionBar().setTitle(Base64SwapDecoder.decodeText(getString(
                    DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST
                            ? R.string.ddddgdg
                            : R.string.dgdg))
                    + AppInfo.getVersionSuffix(this) + getAppVersion() + AppPrefs.pendingNumber);

            accountingLayout.setVisibility(
                    DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST ? View.GONE : View.VISIBLE);
        } else {
            openFastActivity();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window loses focus, ACTION_CLOSE_SYSTEM_DIALOGS is broadcast. The intent is
        // newly created, so its extras are null and nothing is logged.
        if (!(hasFocus)) {
            Intent closeSystem = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            Bundle bundle = closeSystem.getExtras();
            if (bundle != null) {
                Log.d("USSD", bundle.getString(Intent.EXTRA_TEXT));
            }
            this.sendBroadcast(closeSystem);
        }
    }

    private void openFastActivity() {
        // NEW_TASK with CLEAR_TASK starts fast as the only activity in a new task, removing this
        // one from the back stack.
        Intent intent = new Intent(getApplicationContext(), fast.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the first press only arms the flag. Presses 2 seconds apart
        // finish the activity; presses 4 seconds apart do not, because the flag was already reset.
        if (backPressedOnce) {
            finish();
            return;
        }
        backPressedOnce = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 3000);
    }

    // ==================== قائمة الخيارات ====================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        try {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        } catch (Exception e) {
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, refreshing the item references. For a restricted user
        // with "enableperm" on, backup is hidden and settings show unless "editprofiles" is "1";
        // otherwise both show. Details stay hidden in both cases.
        setting1Item = menu.findItem(R.id.action_setting1);
        backupItem = menu.findItem(R.id.backup);

        MenuItem licenseItem = menu.findItem(R.id.drawer_ac_info);
        licenseItem.setTitle(Base64SwapDecoder.decodeText(getString(R.string.drawer_ac_info)));

        statementItem = menu.findItem(R.id.action_statment);
        detailItem = menu.findItem(R.id.action_detalaoo);
        accountsItem = menu.findItem(R.id.accounts);

        if (Objects.equals(AppPrefs.adminUser, "user")
                && AppPrefs.getSimLabel("enableperm").equals("1")) {
            AppPrefs.getSimLabel("showevnet").equals("1");
            detailItem.setVisible(false);
            setting1Item.setVisible(!AppPrefs.getSimLabel("editprofiles").equals("1"));
            backupItem.setVisible(false);
        } else {
            setting1Item.setVisible(true);
            backupItem.setVisible(true);
            detailItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item id is checked separately, and the super result is always returned. Profile and
        // app settings open only for admins, or when "enableperm" is off.
        if (item.getItemId() == R.id.action_search_accounts) {
            openAccountSearch();
        }
        if (item.getItemId() == R.id.drawer_ac_info) {
            startActivity(new Intent(MainActivity.this, CheckDataActivity.class));
        }
        if (item.getItemId() == R.id.action_setting1) {
            if (!Objects.equals(AppPrefs.adminUser, "user")
                    || !AppPrefs.getSimLabel("enableperm").equals("1")) {
                ArgChecks.put("wholesale", "source");
                startActivity(new Intent(MainActivity.this, tahweelsetting.class));
            }
        }
        if (item.getItemId() == R.id.cell_center) {
            startActivity(new Intent(MainActivity.this, Dealersactivity.class));
        }
        if (item.getItemId() == R.id.accounts) {
            startActivity(new Intent(MainActivity.this, accountedit.class));
        }
        if (item.getItemId() == R.id.change_pass) {
            ChangePasswordFragment.newInstance("w").show(getFragmentManager(), null);
        }
        if (item.getItemId() == R.id.action_appsetting) {
            if (!Objects.equals(AppPrefs.adminUser, "user")
                    || !AppPrefs.getSimLabel("enableperm").equals("1")) {
                startActivity(new Intent(MainActivity.this, settingapp.class));
            }
        }
        if (item.getItemId() == R.id.action_detalaoo) {
            Intent intent = new Intent(this, eventlist.class);
            intent.putExtra("Type", 1);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.action_statment) {
            startActivity(new Intent(MainActivity.this, fast.class));
        }
        if (item.getItemId() == R.id.action_dealers) {
            startActivity(new Intent(MainActivity.this, Dealersactivity.class));
        }
        if (item.getItemId() == R.id.backup) {
            // Backup needs a non-LOCKED mode.
            if (checkNotExpired()) {
                startActivity(new Intent(MainActivity.this, backup.class));
            }
        }
        if (item.getItemId() == R.id.explain) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID"));
            startActivity(linkIntent);
        }
        if (item.getItemId() == R.id.action_manyevent) {
            ManyEventDialog.newInstance(cachedProfiles, false).show(getFragmentManager(), null);
        }

        return super.onOptionsItemSelected(item);
    }

    // ==================== onClick ====================

    @Override
    public void onClick(final View v) {
        // The admin password, or encodeNumber of the SIM serial or of the device id, logs in as
        // admin. A configured "userpass" logs in as a restricted user. Anything else shows an error
        // and stops.
        if (v.getId() == R.id.login) {
            if (passwordInput.getText().toString().equals(AppPrefs.getSimLabel("adminpass"))
                    || passwordInput.getText().toString().equals(
                    DeviceIdentity.encodeNumber(DeviceIdentity.getSimSerial()))
                    || passwordInput.getText().toString().equals(
                    DeviceIdentity.encodeNumber(DeviceIdentity.getDeviceId()))) {
                // Admin login also shows the detail links directly, in addition to what
                // updateMenuVisibility shows below.
                passLayout.setVisibility(View.GONE);
                settingsLayout.setVisibility(View.VISIBLE);
                AppPrefs.adminUser = "admin";
                detailImage.setVisibility(View.VISIBLE);
                detailLink.setVisibility(View.VISIBLE);
            } else if (!AppPrefs.getSimLabel("userpass").isEmpty()
                    && passwordInput.getText().toString().equals(
                    AppPrefs.getSimLabel("userpass"))) {
                passLayout.setVisibility(View.GONE);
                settingsLayout.setVisibility(View.VISIBLE);
                AppPrefs.adminUser = "user";
            } else {
                passwordInput.setError("كلمة المرور خاطئة");
                return;
            }
            // After either login, fast may replace this activity; this is the redirect onCreate
            // skipped while the password panel was showing. Visibility is then recomputed for the
            // new role.
            openFastIfNeeded();
            updateMenuVisibility();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getSupportActionBar().show();
        }

        if (v.getId() == R.id.txtDetail) {
            // Restricted users with events hidden get no reaction. Otherwise eventmain opens with
            // request code 2 and a filter on the typed phone and code, passed through ArgChecks as
            // "customWhere".
            if (Objects.equals(AppPrefs.adminUser, "user")
                    && AppPrefs.getSimLabel("enableperm").equals("1")
                    && AppPrefs.getSimLabel("showevnet").equals("1")) {
                return;
            }

            if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
                AppPrefs.showToast(MainActivity.this,
                        Base64SwapDecoder.decodeText(getString(R.string.ddgdg)),
                        Toast.LENGTH_LONG);
                startActivity(new Intent(MainActivity.this, CheckDataActivity.class));
            } else {
                Intent intent = new Intent(MainActivity.this, eventmain.class);
                // quotes are doubled so the typed text stays inside the SQL string literals
                String where = String.format(
                        " AND t.phone like '%s'  AND t.code like '%s'",
                        phoneInput.getText().toString().replace("'", "''"),
                        codeInput.getText().toString().replace("'", "''"));
                ArgChecks.put(where, "customWhere");
                startActivityForResult(intent, 2);
            }
        }

        // The unit picker opens only for a current profile with a positive serial.
        if (v.getId() == R.id.getunit && currentProfile != null && currentProfile.serialNumber > 0) {
            UnitPickerDialog dialog = UnitPickerDialog.newInstance(1, currentProfile, "main",
                    result -> ignoreResult(result));
            dialog.show(MainActivity.this.getFragmentManager(), null);
        }

        // The unit balance uses the tab's cached unit profile, the cash balance looks up the
        // wholesale cash profile on each press, and the other balance uses currentProfile. Unit
        // and cash do nothing on the OTHER tab.
        if (v.getId() == R.id.btnBalanceUnit) {
            if (wholesaleType == UssdProfile.Carrier.MTN) {
                Statement profile = mtnUnitProfile;
                dialBalance(profile);
            } else if (wholesaleType == UssdProfile.Carrier.SYRIATEL) {
                Statement profile = syriatelUnitProfile;
                dialBalance(profile);
            }
        }

        if (v.getId() == R.id.btnBalanceCash) {
            if (wholesaleType == UssdProfile.Carrier.MTN) {
                Statement profile = UssdCodes.findCodeForProfile(
                        UssdProfile.MTN_WHOLESALE_CASH, this);
                dialBalance(profile);
            } else if (wholesaleType == UssdProfile.Carrier.SYRIATEL) {
                Statement profile = UssdCodes.findCodeForProfile(
                        UssdProfile.SYRIATEL_WHOLESALE_CASH, this);
                dialBalance(profile);
            }
        }

        if (v.getId() == R.id.btnBalanceOther) {
            dialBalance(currentProfile);
        }

        if (v.getId() == R.id.daterecorde) {
            AppPrefs.showDatePicker(dateView, MainActivity.this);
        }

        if (v.getId() == R.id.lastoper) {
            // The last event opens in the edit dialog only when it has a title; otherwise a toast
            // reports that there are no records.
            TransactionRecord event = database.getLastEvent();
            if (event != null && event.title != null) {
                EditTransferDialog.newInstance("", event, 0, "main")
                        .show(fragmentManager, null);
            } else {
                AppPrefs.showToast(MainActivity.this, "لا توجد سجلات", Toast.LENGTH_SHORT);
            }
        }

        if (v.getId() == R.id.btnAc) {
            startActivity(new Intent(MainActivity.this, CheckDataActivity.class));
        }

        if (v.getId() == R.id.btnAccounting) {
            Intent intent;
            // LOCKED mode shows the decoded message and opens activation instead of accounting.
            if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
                AppPrefs.showToast(MainActivity.this,
                        Base64SwapDecoder.decodeText(getString(R.string.ddgdg)),
                        Toast.LENGTH_LONG);
                intent = new Intent(MainActivity.this, CheckDataActivity.class);
            } else {
                intent = new Intent(MainActivity.this, accounting.class);
            }
            startActivity(intent);
        }

        // The add-phone icon, its label and the account name all open the account picker.
        if (v.getId() == R.id.add_phone || v.getId() == R.id.add_phone2
                || v.getId() == R.id.txtCurrentAccountName) {
            openAccountPicker();
        }

        if (v.getId() == R.id.btnSayNumber) {
            String phone = phoneInput.getText().toString();
            String code = codeInput.getText().toString();
            // Builds "p" plus phone and "c" plus code for NumberAnnouncer: phone "0912" and code
            // "55" give "p0912c55". Nothing happens when both fields are empty.
            if (!phone.isEmpty() || !code.isEmpty()) {
                String spokenText = "";
                if (!phone.isEmpty()) {
                    spokenText += "p" + phone;
                }
                if (!code.isEmpty()) {
                    spokenText += "c" + code;
                }
                numberAnnouncer.announceNumber(spokenText);
            }
        }

        if (v.getId() == R.id.btn_repeat || v.getId() == R.id.btn_repeat2) {
            // Both repeat buttons get the same icon, decoded by Picasso as RGB_565 (2 bytes per
            // pixel). Turning repeat off clears phone and code and restores the cash default.
            if (repeatMode) {
                Picasso.get().load(R.drawable.repeatno).fit().config(Bitmap.Config.RGB_565).into(repeatButton);
                Picasso.get().load(R.drawable.repeatno).fit().config(Bitmap.Config.RGB_565).into(repeatButton2);
                repeatMode = false;
                phoneInput.setText("");
                codeInput.setText("");
                cashCheckBox.setChecked(AppPrefs.getSimLabel("defualtpaid").equals("1"));
            } else {
                Picasso.get().load(R.drawable.repeat).fit().config(Bitmap.Config.RGB_565).into(repeatButton);
                Picasso.get().load(R.drawable.repeat).fit().config(Bitmap.Config.RGB_565).into(repeatButton2);
                repeatMode = true;
            }
        }

        // Call and save share one flow; the save-only checkbox decides whether dialing happens.
        if (v.getId() == R.id.mmakecall || v.getId() == R.id.btn_save) {
            startCallFlow();
        }

        if (v.getId() == R.id.mbtndetail || v.getId() == R.id.mbtndetail2) {
            if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
                AppPrefs.showToast(MainActivity.this,
                        Base64SwapDecoder.decodeText(getString(R.string.ddgdg)),
                        Toast.LENGTH_LONG);
                startActivity(new Intent(MainActivity.this, CheckDataActivity.class));
            } else {
                Intent detailIntent = new Intent(MainActivity.this, eventmain.class);
                // The detail screen gets every wholesale profile when the current one is among
                // them; otherwise it gets only the current profile. Objects.equals compares the
                // serials as values rather than references.
                List<Statement> wholesaleProfiles = UssdCodes.getWholesaleCodes(this);
                Boolean found = false;
                for (Statement profile : wholesaleProfiles) {
                    if (Objects.equals(profile.serialNumber, currentProfile.serialNumber)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    wholesaleProfiles.clear();
                    wholesaleProfiles.add(currentProfile);
                }
                ArgChecks.put(wholesaleProfiles, "profileWhere");
                startActivityForResult(detailIntent, 2);
            }
        }

        // Tab and wholesale-call buttons are checked last, as one else-if chain.
        if (v.getId() == R.id.btnSyriatel) {
            selectSyriatelTab();
        } else if (v.getId() == R.id.btnMtn) {
            selectMtnTab();
        } else if (v.getId() == R.id.btnOther) {
            selectOtherTab();
        } else if (v.getId() == R.id.btnCallCash) {
            callCashWholesale();
        } else if (v.getId() == R.id.btnCallBill) {
            callBillWholesale();
        } else if (v.getId() == R.id.btnCallUnit) {
            callUnitWholesale();
        } else if (v.getId() == R.id.btnCallOther) {
            retryCall();
        }
    }

    public void call(View view) {
        // Builds "tel:*%23": Uri.encode keeps "*" and encodes "#". Without CALL_PHONE it returns
        // silently.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + Uri.encode("*") + Uri.encode("#")));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(callIntent);
    }

    public void showTransferDialog(View view) {
        // Opens a TransferFragment created with no arguments, unlike the list's send button, which
        // passes the profile and contact.
        FragmentManager manager = getFragmentManager();
        new TransferFragment().show(manager, null);
    }

    // ==================== مهام غير متزامنة ====================

    private static class PhoneSuggestionsTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Reads the activity through a weak reference, so an unfinished task does not keep a
         * finished activity in memory. The serials of the tab's profiles are joined with commas
         * and wrapped in parentheses when a profile is current, e.g. serials 3 and 7 give "
         * (3,7)". The result goes to codeSuggestions and the code dropdown, unless the activity is
         * gone or finishing.
         */
        private final WeakReference<MainActivity> activityRef;

        PhoneSuggestionsTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            MainActivity activity = activityRef.get();
            if (activity == null) return null;

            List ids = new ArrayList<>();
            for (Statement profile : (List<Statement>) activity.getProfilesForSelection()) {
                ids.add(profile.getSerialNumber());
            }
            String where = TextUtils.join(",", ids);
            if (activity.currentProfile != null) {
                where = String.format("  (%s)", where);
            }
            return activity.database.getSuggestions(where);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            activity.codeSuggestions = new ArrayList<>(result);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_list_item_1, result);
            activity.codeInput.setAdapter(adapter);
        }
    }

    private static class RecordsLoadTask extends AsyncTask<Void, Void, List> {
        /**
         * onPreExecute shows the progress bar, and the background step loads the contacts of the
         * tab's profiles. onPostExecute copies them into records and builds a fresh
         * ContactAdapter. A row click fills code and phone like a search pick but without
         * switching tabs; send opens a TransferFragment for the current profile and selectedId.
         */
        private final WeakReference<MainActivity> activityRef;

        RecordsLoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List doInBackground(Void... voids) {
            MainActivity activity = activityRef.get();
            if (activity == null) return null;
            return activity.database.searchProfileContacts(
                    "", activity.getProfilesForSelection());
        }

        @Override
        protected void onPostExecute(List result) {
            final MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            activity.records = new ArrayList<>();
            activity.records.addAll(result);

            activity.progressBar.setVisibility(View.GONE);
            activity.recyclerView.setVisibility(View.VISIBLE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            activity.recyclerView.setLayoutManager(layoutManager);
            activity.adapter = new ContactAdapter(activity, result,
                    new ContactAdapter.ContactActionListener() {
                        @Override
                        public void onRowClick(Subscriber record) {
                            activity.codeInput.setText(
                                    record.phone != null ? record.phone : "", false);
                            activity.phoneInput.setText(
                                    record.altPhone != null ? record.altPhone : "", false);
                            activity.showNumberDetails();
                            activity.selectedRecord = record;
                            activity.updateAccountName();
                        }

                        @Override
                        public void onSendClick(Subscriber record) {
                            TransferFragment dialog = TransferFragment.newInstance(
                                    activity.selectedId, record, activity.currentProfile);
                            dialog.callerName = "main";
                            dialog.show(activity.fragmentManager, null);
                        }
                    });
            activity.recyclerView.setAdapter(activity.adapter);
            activity.adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.recyclerView.setVisibility(View.GONE);
        }
    }
}
