/*
 * Runs a retail transfer screen: a typed phone number selects the "mtn" or "syr" source from its
 * first digits, the user enters a quantity and optionally a price, and a button picks one of the
 * profiles listed in profileSettings. submitTransfer validates the input, may ask for
 * confirmation, and submitRecord saves a TransactionRecord in TahweelDatabase and dials the
 * profile's template through AppPrefs.callWithSimOption. State is shared through fields such as
 * selectedProfile, sourceType, repeatMode and the retail unit lists, and through static AppPrefs
 * and ArgChecks values that other screens set and onStart or onResume consume. Input also arrives
 * from a Bluetooth connector, speech, the clipboard, shared text and the schedule fragment, while
 * fetchDoDo checks activation over Retrofit. Most handlers need the fields that onCreate creates
 * only after checkPermissions reports nothing missing.
 */
package com.brasalio.fadi.tahweelpro;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.dodo.APIinterface;
import com.brasalio.fadi.tahweelpro.dodo.Content;
import com.brasalio.fadi.tahweelpro.premium.transfer_scheduled.ScheduleTransferFragment;
import com.brasalio.fadi.tahweelpro.premium.transfer_scheduled.TransferNumber;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import ads.AdHelper;
import bluetooth.BluetoothConnector;
import bluetooth.BluetoothExtras;
import app.dialogs.BackupTimestamps;
import app.dialogs.Base64SwapDecoder;
import app.dialogs.DeviceIdProvider;
import app.dialogs.NumberAnnouncer;
import app.dialogs.PhoneNumberParser;
import app.dialogs.RetailPriceUpdateDialog;
import app.dialogs.StorageUtil;
import app.dialogs.SuggestionAdapter;
import app.dialogs.UnitNotFoundDialog;
import app.dialogs.UpdateChecker;
import app.model.ArgChecks;
import app.model.OnSwipeTouchListener;
import app.model.ScreenOrientation;
import app.model.AccountRecord;
import network.ApiClient;
import pickers.AccountPicker;
import app.retail.UssdCodes;
import app.retail.UssdProfile;
import app.subset.SubsetFragment;
import app.subset.SubsetSolver;
import tags.AppTag;
import toast.ToastHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Receives clicks of the views registered in onCreate through onClick, plus onSelect, onDelete,
 * onCancelRequested, onHighlightChanged, onSelectionUpdated and the transfer callbacks from the
 * adapters and fragments it hands itself to.
 */
public class fast extends AppCompatActivity implements View.OnClickListener, SuggestionAdapter.SuggestionListener,
        SubsetFragment.SubsetCallback, ScheduleTransferFragment.OnTransferActionListener {
    /**
     * Set in onCreate before the permission check and returned by getInstance, so it points at the
     * most recently created screen, even one that finished early for a missing permission.
     */
    static fast instance;
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    AutoCompleteTextView phoneField;
    AutoCompleteTextView codeField;
    EditText qtyField;
    EditText priceField;
    TextView qtyHelper;

    TextView profile1Label;
    private TextView profile2Label;
    TextView profile3Label;
    TextView profile4Label;
    TextView profile1Value, profile2Value, profile3Value, profile4Value;

    MenuItem activateItem;
    MenuItem goFastItem;
    MenuItem deptItem;
    MenuItem settingItem;
    MenuItem accountingItem;
    MenuItem backupItem;
    MenuItem appUpdateItem;

    TextView repeatCount;
    ImageButton makeCallButton;
    ImageButton saveButton;
    ImageButton drawerMenuButton;
    ImageView mbtnDetailImage;
    TextView menuButton;
    ImageView addPhoneButton;
    TextView tasksText;
    ImageButton repeatButton;
    TextView renewText;
    ImageButton lastResponseButton;
    LinearLayout extraLayout;
    List<String> accountSuggestions;
    ArrayList speechResults;
    ImageView sendSmsButton;
    TextView repeatText;
    private EditText bluetoothOutput;
    TextView lastResponseText;
    LinearLayout settingLayout;
    /**
     * Recreated on each connectBluetooth call; sendBluetoothText empties it after each write.
     */
    private StringBuffer bluetoothBuffer;
    List accountsList;
    private TextView mbtnDetailText;
    private TextView addPhoneText;
    /**
     * Opened in onCreate only on the path with all permissions; every query method below relies on
     * it.
     */
    TahweelDatabase database;
    /**
     * Slots read by index: 0 and 2 back the unit buttons of "mtn" and "syr", 1 and 3 their bill
     * buttons, 5 and 4 their cash buttons. Each entry's balance field holds a profile serial that
     * findProfile resolves, not an amount.
     */
    private List<AccountRecord> profileSettings;
    FragmentManager fragmentManager;
    private TextView change2Text;
    LinearLayout mainRow;
    private TextView bluetoothStatusText;
    LinearLayout btnAcLayout;
    private Switch oldCurrencySwitch;
    CheckBox isCashCheck;
    CheckBox onlySaveCheck;
    public TextView detailText;
    public TextView nameText;
    public ToneGenerator toneGenerator;
    TextView priceNoteText;
    TextView balanceInfoText;
    TextView priceNewText;
    TextView priceOldText;
    ImageButton micButton;
    LinearLayout mainLayout;
    LinearLayout priceNoteLayout;
    LinearLayout chipsLayout;
    private ImageView showAccountImage;
    private ImageView sayNumberImage;
    private ImageView pasteImage;
    private ImageView cancelImage;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    ViewGroup toolbarView;
    TextView chipsBalanceText, chipsPriceNewText, chipsPriceOldText;
    FrameLayout scheduleContainer;
    FrameLayout subsetContainer;
    ImageButton logoButton;
    List profiles;
    /**
     * Serial of the slot last chosen by a source selection or a submit button.
     */
    int selectedProfileId;
    /**
     * Profile a transfer uses. It is null until a phone prefix or the logo selects a source and
     * again after resetProfile; the submit buttons overwrite it from profileSettings just before
     * submitting, and validateProfile may replace it with a generated cash request.
     */
    Statement selectedProfile;
    ImageView changeNameImage;
    TextView changeNameText;
    ImageView subsetButton;
    ImageView subsetPriceButton;
    private ArrayAdapter suggestionAdapter;
    TextView mtnCashBalance;
    TextView syriatelCashBalance;
    ImageButton mmakecall3Button;
    TextView noteText;
    TextView mmakecall2Text, mmakecall4Text, mmakecall5Text;
    TextView balanceNote;
    private NumberAnnouncer announcer;
    LinearLayout balanceBack, balanceBack2;
    ImageView getUnitImage;
    RecyclerView mainList;
    /**
     * Retail profiles looked up once in onCreate through UssdCodes. Each may be null when no
     * matching code is configured, and every use checks for that first.
     */
    private Statement syriatelRetailCash;
    private Statement mtnRetailCash;
    private Statement mtnRetailUnit;
    private Statement syriatelRetailUnit;

    private final String setupHint = "يرجى ضبط اعدادات التحويل";
    /**
     * One id for every Bluetooth notification, so a newer message replaces the previous one and
     * submitRecord can cancel it after a save.
     */
    int notificationId = 13939;
    int counter = 0;
    int retryCount = 0;
    /**
     * Contact chosen for the current transfer; fillContact prefers its group id, addSuggestion
     * appends its name, and submitRecord clears it after a save.
     */
    Subscriber selectedSubscriber = null;
    List subscribers = new ArrayList<>();
    /**
     * While on, successful saves keep the phone number and sessionTotal accumulates each dialed
     * quantity shown in repeatCount.
     */
    boolean repeatMode = false;
    boolean subsetMode = true;
    /**
     * Becomes "mtn" or "syr" once a phone prefix or the logo chooses a source. It starts as "none"
     * and resetProfile sets "n"; both values fall into the no-source branches of every comparison
     * in this class.
     */
    String sourceType = "none";
    /**
     * Running sum of whole quantities dialed in the current repeat session; setRepeatOn resets it
     * to zero.
     */
    int sessionTotal = 0;
    /**
     * Set by handler message 4 and shown in the connected title of message 1.
     */
    String deviceName = null;
    private BluetoothAdapter btAdapter = null;
    /**
     * Parallel lists for the two retail unit profiles, filled in onCreate from getGainQuantities
     * and getGainPrices. The quantity watcher pairs a quantity with the price at the same index,
     * and both lists stay empty when the unit profile is missing.
     */
    private ArrayList mtnQuantities = new ArrayList<>();
    private ArrayList mtnPrices = new ArrayList<>();
    private ArrayList syrQuantities = new ArrayList<>();
    private ArrayList syrPrices = new ArrayList<>();
    private BluetoothConnector bluetoothConnector = null;

    /**
     * Receives BluetoothConnector messages on the main thread, keyed by what: 1 is a connection
     * state in arg1, 2 a received buffer holding arg1 valid bytes, 4 the connected device name, 5
     * a toast text; 3 is ignored.
     */
    private final Handler bluetoothHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // State 3 shows the connected title with deviceName, state 2 the connecting text, and
            // 0 or 1 the not-connected text. The same numbers are compared with getState
            // elsewhere, where 3 means connected.
            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        case 3:
                            setBluetoothText(getString(R.string.title_connected_to, deviceName));
                            break;
                        case 2:
                            setBluetoothStatus(R.string.title_connecting);
                            break;
                        case 1:
                        case 0:
                            setBluetoothStatus(R.string.title_not_connected);
                            break;
                    }
                    break;
                case 3:
                    break;
                case 2:
                    // construct a string from valid bytes in the buffer
                    try {
                        if (fast.this != null) {
                            byte[] readBuf = (byte[]) msg.obj;
                            String readMessage = new String(readBuf, 0, msg.arg1);
                            showNotification(readMessage);
                            detailText.setVisibility(View.GONE);
                            detailText.setText("");
                            mbtnDetailText.setVisibility(View.GONE);
                            phoneField.requestFocus();
                            // The text has the form "phone#quantity": "0940000000#500" puts the
                            // digits of the first part in the phone field and 500 in the quantity
                            // field, and text without # sets only the phone. Any exception here is
                            // printed and the message is dropped.
                            String[] parts = readMessage.split("#");
                            phoneField.setText(AppPrefs.extractDigits(parts[0]));
                            if (parts.length > 1)
                                qtyField.setText(parts[1]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    // save the connected device's name
                    deviceName = msg.getData().getString("device_name");
                    ToastHelper.makeInfo(fast.this, "تم الاتصال بالجهاز الملحق " + deviceName,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    ToastHelper.makeInfo(fast.this, msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Sends the field's text over Bluetooth when the editor reports IME_NULL with a key-up event.
     * It returns true for every action, so the field's default editor handling never runs.
     */
    private final TextView.OnEditorActionListener editorListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // If the action is a key-up event on the return key, send the message
                    if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                        String message = view.getText().toString();
                        sendBluetoothText(message);
                    }
                    return true;
                }
            };

    /**
     * Slot a dial belongs to: 0 to 3 for the four profile rows, a cash profile's serial for the
     * cash balance views, and -1 before any choice. refreshProfileBalances and showConfirmDialog
     * act only on 0 to 3.
     */
    private int selectedIndex = -1;
    /**
     * Last balances read from the database for the four profile rows; a value at or below zero is
     * shown as an empty text.
     */
    int profile1Balance = 0;
    int profile2Balance = 0;
    int profile3Balance = 0;
    int profile4Balance = 0;
    /**
     * Set in onCreate from StorageUtil.verifyDeviceKey and read by fetchDoDo's callbacks to decide
     * whether activation is required.
     */
    private boolean deviceKeyValid = false;
    private boolean playTone = false;
    private boolean showFastTask = true;
    /**
     * Set in onCreate from BackupTimestamps; it chooses the activation message and, on a failed
     * call, whether the stored key is overwritten.
     */
    private boolean backupOverdue = false;
    /**
     * Armed by the first back press for three seconds; see onBackPressed.
     */
    private boolean backPressed = false;

    /**
     * In repeat mode the whole part of the quantity is added before dialing: a total of 500 and
     * quantity "250.7" show 750. The quantity must parse, which validateProfile has ensured is not
     * empty. AppPrefs.sent is set after the URI is handed to callWithSimOption.
     */
    private void dialWithSim(Statement profile, String telUri) {
        if (repeatMode) {
            sessionTotal += (int) Double.parseDouble(getAmountText());
            repeatCount.setText(String.valueOf(sessionTotal));
            repeatCount.setVisibility(View.VISIBLE);
        }
        AppPrefs.callWithSimOption(profile, telUri, this);
        AppPrefs.sent = true;
    }

    private void setBluetoothStatus(int resId) {
        bluetoothStatusText.setText(resId);
    }

    /**
     * Builds the confirmation text and hands the answer to submitRecord. For slots 0 to 3 the
     * low-balance warning stays only when the slot balance is at or below the threshold parsed
     * from selectedProfile.response and that threshold is not zero: balance 300 with response
     * "500" warns and appends the balance, balance 800 drops the warning but still appends it.
     * response must parse as an int there; any other selectedIndex shows no warning.
     */
    private void showConfirmDialog(Statement profile) {
        String warning = "بلغ رصيدك الحد الأدنى\n";
        if (selectedIndex == 0) {
            if (profile1Balance > Integer.parseInt(selectedProfile.response)
                    || Integer.parseInt(selectedProfile.response) == 0)
                warning = "";
            if (profile1Balance > 0)
                warning = warning + "رصيدك الحالي هو " + profile1Balance + "\n";
        } else if (selectedIndex == 1) {
            if (profile2Balance > Integer.parseInt(selectedProfile.response)
                    || Integer.parseInt(selectedProfile.response) == 0)
                warning = "";
            if (profile2Balance > 0)
                warning = warning + "رصيدك الحالي هو " + profile2Balance + "\n";
        } else if (selectedIndex == 2) {
            if (profile3Balance > Integer.parseInt(selectedProfile.response)
                    || Integer.parseInt(selectedProfile.response) == 0)
                warning = "";
            if (profile3Balance > 0)
                warning = warning + "رصيدك الحالي هو " + profile3Balance + "\n";
        } else if (selectedIndex == 3) {
            if (profile4Balance > Integer.parseInt(selectedProfile.response)
                    || Integer.parseInt(selectedProfile.response) == 0)
                warning = "";
            if (profile4Balance > 0)
                warning = warning + "رصيدك الحالي هو " + profile4Balance + "\n";
        } else {
            warning = "";
        }
        String message = warning + "هل انت متاكد من تحويل رصيد " + qtyField.getText().toString() + "\n";
        message = message + " الى  "
                + (phoneField.getText().toString().isEmpty() ? "" : phoneField.getText().toString());
        message = message
                + (!codeField.getText().toString().isEmpty() ? " - " + codeField.getText().toString() : "");
        // The dialog receives selectedProfile; its confirm answer becomes the record's suffix in
        // submitRecord, and cancelling saves nothing.
        ConfirmTransactionDialog dialog = new ConfirmTransactionDialog(this, "تاكيد التحويل", message, "نعم", "لا",
                selectedProfile);
        dialog.setListener(new ConfirmTransactionDialog.ConfirmListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String response) {
                submitRecord(response);
            }
        });
        dialog.show();
    }

    private void setBluetoothText(CharSequence text) {
        bluetoothStatusText.setText(text);
    }

    /**
     * Acts only while this app's service is off: opens the system accessibility settings with
     * request code 0 and shows two long toasts. No case in onActivityResult handles code 0.
     */
    private void checkAccessibility() {
        if (!isAccessibilityEnabled(this)) {
            Intent serviceIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivityForResult(serviceIntent, 0);
            AppPrefs.showToast(this, "فعل تحويل من الخدمات في الاسفل",
                    Toast.LENGTH_LONG);
            AppPrefs.showToast(this, "بعد التفعيل اعد تشغيل الجهاز",
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Reads the "1"-or-other flags from AppPrefs.getSimLabel: key-press tone, the extra task row,
     * the price field, and through updatePasteButton the paste or say-number button. Runs at
     * creation and from onResume when settingsChanged is set.
     */
    private void applySettingsFlags() {
        playTone = AppPrefs.getSimLabel("play_tone").equals("1");
        showFastTask = AppPrefs.getSimLabel("show_fast_task").equals("1");
        extraLayout.setVisibility(showFastTask ? View.VISIBLE : View.GONE);
        boolean showPrice = AppPrefs.getSimLabel("show_price").equals("1");
        priceField.setVisibility(showPrice ? View.VISIBLE : View.GONE);
        updatePasteButton();
    }

    /**
     * Connects to the device saved under "mac". An empty value means no device was chosen, so the
     * user picks one of the paired devices, which is saved there. State 3 means already connected.
     */
    private void connectBluetooth() {
        if (btAdapter == null)
            return;

        // A new connector bound to bluetoothHandler replaces any earlier one, and the buffer is
        // reset with it.
        bluetoothConnector = new BluetoothConnector(fast.this, bluetoothHandler);
        bluetoothBuffer = new StringBuffer();

        if (bluetoothConnector.getState() == 3)
            return;

        SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(this);
        String mac = prefSettings.getString("mac", "");

        if (!mac.isEmpty()) {
            BluetoothDevice device = btAdapter.getRemoteDevice(mac);
            bluetoothConnector.connect(device, true);
        } else {
            final List<BluetoothDevice> paired = new ArrayList<>(btAdapter.getBondedDevices());
            String[] names = new String[paired.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = paired.get(i).getName() + "\n" + paired.get(i).getAddress();
            // Choosing an entry saves its address under "mac", so later calls connect directly
            // without the list; dismissing the list connects nothing.
            new android.app.AlertDialog.Builder(this).setTitle("اختر جهاز البلوتوث").setItems(names, (dialog, which) -> {
                prefSettings.edit().putString("mac", paired.get(which).getAddress()).apply();
                bluetoothConnector.connect(paired.get(which), true);
            }).show();
        }
    }

    /**
     * True means a permission was missing, the request was made and the activity is finishing;
     * onCreate and onStart branch on this result.
     */
    private Boolean checkPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        return requestPermissionsIfNeeded(permissions);
    }

    /**
     * Needs at least three characters in the phone field. Opens AccountPicker over the contacts
     * returned for an empty extra condition, passing the current phone and code, or null for an
     * empty field; the chosen contact reaches onContactSelected, which only shows its name.
     */
    private void searchAccount() {
        if (phoneField.getText().toString().length() < 3) {
            ToastHelper.makeText(this, "ادخل الرقم", Toast.LENGTH_SHORT).show();
            return;
        }
        collectProfileIds();
        List accounts = database.searchContacts("");

        AccountPicker.newInstance(accounts, selectedProfile,
                !phoneField.getText().toString().isEmpty() ? phoneField.getText().toString() : null,
                !codeField.getText().toString().isEmpty() ? codeField.getText().toString() : null,
                (subscriber, selected) -> onContactSelected(subscriber, selected))
                .show(getFragmentManager(), null);
    }

    /**
     * Keeps priceField in step with the quantity: for a retail unit profile the price at the
     * quantity's index in the matching list is filled in, and in every other case the price is
     * cleared.
     */
    private void setupQtyWatcher() {
        qtyField.addTextChangedListener(new TextWatcher() {
            private int previousLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Remembered so onTextChanged plays the key sound only when the text grows, not
                // when it shrinks.
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > previousLength)
                    playKeySound();

                if (s.length() > 0 && selectedProfile != null) {
                    try {
                        // The quantity is truncated to a whole number and boxed as a Double for
                        // indexOf, so "2000.9" looks up 2000.0. Text that does not parse ends in
                        // the catch and falls through to clearing the price.
                        int q = (int) Double.parseDouble(getAmountText());

                        boolean found = true;
                        int price = 0;

                        // Example: quantities [1000.0, 2000.0] with prices [1100.0, 2150.0] and
                        // quantity 2000 give index 1 and price 2150, while 1500 is not found and
                        // the price is cleared. An index past the end of the price list also
                        // counts as not found.
                        if (mtnRetailUnit != null && Objects.equals(selectedProfile.serialNumber, mtnRetailUnit.serialNumber)
                                && mtnQuantities != null) {
                            int index = mtnQuantities.indexOf((double) q);
                            if (index >= 0 && index < mtnPrices.size()) {
                                price = ((Double) mtnPrices.get(index)).intValue();
                            } else {
                                found = false;
                            }
                        } else if (syriatelRetailUnit == null) {
                            found = false;
                        } else if (!Objects.equals(selectedProfile.serialNumber, syriatelRetailUnit.serialNumber) || syrQuantities == null) {
                            found = false;
                        } else {
                            int index = syrQuantities.indexOf((double) q);
                            if (index < 0 || index >= syrPrices.size()) {
                                found = false;
                            } else {
                                price = ((Double) syrPrices.get(index)).intValue();
                            }
                        }

                        if (found) {
                            // With the old-currency switch on the price is multiplied by 100, so
                            // 2150 becomes 215000.
                            if (isPriceScaled())
                                price = price * 100;
                            priceField.setText(String.valueOf(price));
                            return;
                        }
                        priceField.setText("");
                        return;
                    } catch (NumberFormatException e) {
                    }
                }
                priceField.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every change, including when onTextChanged returned early after
                // setting the price.
                updateQtyHelper();
            }
        });
    }

    /**
     * Lists contacts whose phonecall column is one of the ids from collectProfileIds and whose
     * code is empty; ids 5, 7 and 9 give " AND phonecall  in (5,7,9) AND code =''". The chosen
     * contact's alternate phone fills the phone field through onContactSelectedForName.
     */
    private void showAccountSearch() {
        String where = String.format(" AND phonecall  in (%s) AND code =''", TextUtils.join(",", collectProfileIds()));
        AccountSearchDialog.newInstance("fast", database.searchContacts(where),
                (subscriber, selected) -> onContactSelectedForName(subscriber, selected))
                .show(getFragmentManager(), null);
    }

    /**
     * Fills the profile's template from getDate by replacing every "p" with the phone, then every
     * "c" with the code, then every "m" with the quantity; later replacements also see text
     * inserted by earlier ones. Template "*1*p*m#" with phone 0940000000 and quantity 500 gives
     * "*1*0940000000*500#", and Uri.encode turns the # into %23 for the tel URI. Storing the
     * FragmentManager in AppPrefs is a side effect of every call.
     */
    private String buildTelUri(Statement profile) {
        AppPrefs.fragmentManager = getFragmentManager();

        String text = profile.getDate();
        String code = codeField.getText().toString();
        String number = phoneField.getText().toString();
        String value = getAmountText();
        if (text.contains("p")) {
            text = text.replace("p", number);
        }
        if (text.contains("c")) {
            text = text.replace("c", code);
        }
        if (text.contains("m")) {
            text = text.replace("m", value);
        }
        return "tel:" + Uri.encode(text);
    }

    /**
     * Restores the panels watchKeyboard hid. The Bluetooth status is only shown here, never
     * hidden, and the activation button stays hidden in TEST mode.
     */
    private void showMainControls() {
        if (AppPrefs.getSimLabel("bluetooth").equals("1"))
            bluetoothStatusText.setVisibility(View.VISIBLE);
        extraLayout.setVisibility(showFastTask ? View.VISIBLE : View.GONE);

        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST)
            btnAcLayout.setVisibility(View.GONE);
        else
            btnAcLayout.setVisibility(View.VISIBLE);
        balanceBack.setVisibility(View.VISIBLE);
        balanceBack2.setVisibility(View.VISIBLE);
    }

    /**
     * Stores "y" under "isFromFast" in ArgChecks, starts MainActivity and finishes this screen.
     */
    private void openHome() {
        ArgChecks.put("y", "isFromFast");
        AppPrefs.showToast(fast.this, "يمكنك جعل واجهة الجملة الافتراضية \n من اعدادات التطبيق",
                Toast.LENGTH_LONG);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the cash and bill buttons from four display flags. A button is hidden when both of its
     * flags are off; otherwise it follows the flag of the current source, and with no source it is
     * shown. With only the "mtn" cash flag on, the cash button hides for "syr" and shows for "mtn"
     * or no source.
     */
    private void updateProfileButtons() {
        boolean showmtncash = AppPrefs.getSimLabel("showMtnCashRetail").equals("1");
        boolean showmtngift = AppPrefs.getSimLabel("showMtnFoateerRetail").equals("1");
        boolean showsycash = AppPrefs.getSimLabel("showSyriatelCashRetail").equals("1");
        boolean showsygift = AppPrefs.getSimLabel("showSyriatelFoateerRetail").equals("1");

        if (!showmtncash && !showsycash)
            mmakecall5Text.setVisibility(View.GONE);
        else {
            if (sourceType.equals("syr"))
                mmakecall5Text.setVisibility(showsycash ? View.VISIBLE : View.GONE);
            else if (sourceType.equals("mtn"))
                mmakecall5Text.setVisibility(showmtncash ? View.VISIBLE : View.GONE);
            else
                mmakecall5Text.setVisibility(View.VISIBLE);
        }

        if (!showmtngift && !showsygift)
            mmakecall2Text.setVisibility(View.GONE);
        else {
            if (sourceType.equals("syr"))
                mmakecall2Text.setVisibility(showsygift ? View.VISIBLE : View.GONE);
            else if (sourceType.equals("mtn"))
                mmakecall2Text.setVisibility(showmtngift ? View.VISIBLE : View.GONE);
            else
                mmakecall2Text.setVisibility(View.VISIBLE);
        }
        profile2Label.setVisibility(showmtngift ? View.VISIBLE : View.GONE);
        profile2Value.setVisibility(showmtngift ? View.VISIBLE : View.GONE);
        profile4Label.setVisibility(showsygift ? View.VISIBLE : View.GONE);
        profile4Value.setVisibility(showsygift ? View.VISIBLE : View.GONE);
        // When only one cash flag is on, the other balance view is INVISIBLE so the row keeps its
        // spacing; with both off both are removed.
        if (!showmtncash && !showsycash) {
            mtnCashBalance.setVisibility(View.GONE);
            syriatelCashBalance.setVisibility(View.GONE);
        } else {
            mtnCashBalance.setVisibility(showmtncash ? View.VISIBLE : View.INVISIBLE);
            syriatelCashBalance.setVisibility(showsycash ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Offered when the quantity is not a known unit category; confirming in the dialog still
     * submits through submitFromDialog.
     */
    private void showUnitNotFound() {
        UnitNotFoundDialog.newInstance(() -> submitFromDialog())
                .show(getFragmentManager(), "unit_not_found_dialog");
    }

    /**
     * Re-reads only the balance of the slot last dialed; -1, a cash serial or any other value
     * outside 0 to 3 changes nothing.
     */
    private void refreshProfileBalances() {
        switch (selectedIndex) {
            case 0:
                profile1Balance = database.getProfileBalance(profileSettings.get(0).balance);
                profile1Value.setText(profile1Balance > 0 ? String.valueOf(profile1Balance) : "");
                break;
            case 1:
                profile2Balance = database.getProfileBalance(profileSettings.get(1).balance);
                profile2Value.setText(profile2Balance > 0 ? String.valueOf(profile2Balance) : "");
                break;
            case 2:
                profile3Balance = database.getProfileBalance(profileSettings.get(2).balance);
                profile3Value.setText(profile3Balance > 0 ? String.valueOf(profile3Balance) : "");
                break;
            case 3:
                profile4Balance = database.getProfileBalance(profileSettings.get(3).balance);
                profile4Value.setText(profile4Balance > 0 ? String.valueOf(profile4Balance) : "");
                break;
        }
    }

    // Switches the selected company: Syriatel goes to MTN and MTN goes to Syriatel
    private void onLogoClicked() {
        // Nothing switches before a source is chosen, and a profile matching neither slot keeps
        // its source, though the buttons are still refreshed.
        if (selectedProfile == null) {
            return;
        } else if (Objects.equals(selectedProfile.serialNumber, profileSettings.get(2).balance)) {
            selectMtnProfile();
        } else if (Objects.equals(selectedProfile.serialNumber, profileSettings.get(0).balance)) {
            selectSyriatelProfile();
        }
        updateProfileButtons();
    }

    /**
     * showSubsetPanel and onCancelRequested set repeatMode first and then call this, which forces
     * repeat on or off.
     */
    private void toggleRepeat() {
        if (repeatMode)
            setRepeatOff();
        else
            setRepeatOn();
    }

    /**
     * Makes slot 0 the current profile and marks the source "mtn"; an empty profileSettings
     * changes nothing. findProfile returns null when no loaded profile has that serial.
     */
    private void selectMtnProfile() {
        if (profileSettings.size() > 0) {
            selectedProfileId = (profileSettings.get(0).balance);
            selectedProfile = findProfile(selectedProfileId);

            logoButton.setVisibility(View.VISIBLE);
            sourceType = "mtn";
            Picasso.get().load(R.mipmap.mtn).fit().config(Bitmap.Config.RGB_565)
                    .into(logoButton);
        }
    }

    /**
     * Called once at the end of onCreate; getAppVersion supplies the running version that is
     * compared with the saved one.
     */
    private void checkForUpdates() {
        String cv = getAppVersion();

        // The saved update version is the running one: clear the update state
        String saved = UpdateChecker.getSavedVersion(this);
        if (!saved.isEmpty() && cv.equals(saved)) {
            UpdateChecker.clearUpdateStatus(this);
            refreshUpdateStatus();
        }
        UpdateChecker checker = new UpdateChecker(this, cv);
        checker.checkForUpdate();
    }

    /**
     * Both views exist only after onCreate and setupToolbar, so earlier calls return. A pending
     * update with a saved version relabels the drawer item and the menu button in green and adds
     * the red badge; otherwise the default texts come back and the badge is removed.
     */
    private void refreshUpdateStatus() {
        if (appUpdateItem == null || menuButton == null) return;
        boolean hasUpdate = UpdateChecker.hasUpdate(this);
        String saved = UpdateChecker.getSavedVersion(this);
        if (hasUpdate && !saved.isEmpty()) {
            appUpdateItem.setTitle("تحديث متوفر - " + saved);
            menuButton.setText("تحديث متوفر");
            menuButton.setTextColor(Color.rgb(76, 175, 80));
            setUpdateBadge(true);
        } else {
            appUpdateItem.setTitle("تحقق من التحديثات");
            menuButton.setText("القائمة");
            menuButton.setTextColor(Color.rgb(0, 0, 0));
            setUpdateBadge(false);
        }
    }

    /**
     * Runs while the phone field has fewer than three characters: hides the logo, removes the
     * check icon, drops the selected profile and sets sourceType to "n".
     */
    private void resetProfile() {
        Picasso.get().load(R.mipmap.blankback).fit().config(Bitmap.Config.RGB_565)
                .into(logoButton);
        phoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        logoButton.setVisibility(View.INVISIBLE);
        sourceType = "n";
        selectedProfile = null;
        phoneField.setTextColor(Color.RED);
    }

    /**
     * Shows the retail price dialog on creation unless the gain table already holds the fixed
     * value checked here or the user chose not to see it again.
     */
    private void showPriceUpdate() {
        if (database.gainExists(240384.0)) return;
        SharedPreferences dontShowPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (dontShowPref.getBoolean("dont_show_price_update", false)) return;
        RetailPriceUpdateDialog.newInstance().show(getFragmentManager(), "retail_price_update");
    }

    /**
     * Shows the amount that arrives: for "syr" the quantity divided by 100, so 1500 shows 15, and
     * for "mtn" the quantity itself. With no source, or an empty or unparsable quantity, the line
     * is hidden.
     */
    private void updateBalanceInfo() {
        if (balanceInfoText == null) return;
        String amountStr = getAmountText();
        if (!amountStr.isEmpty()) {
            try {
                double balance = Double.parseDouble(amountStr);
                if (sourceType.equals("syr")) {
                    double bal = balance / 100;
                    balanceInfoText.setText("\uD83D\uDCB3 بيوصل:" + AppPrefs.formatNumber(bal));
                    balanceInfoText.setTextColor(Color.rgb(156, 39, 176));
                } else if (sourceType.equals("mtn")) {
                    balanceInfoText.setText("\uD83D\uDCB3 بيوصل:" + AppPrefs.formatNumber(balance));
                    balanceInfoText.setTextColor(Color.rgb(255, 193, 7));
                } else {
                    balanceInfoText.setVisibility(View.GONE);
                    return;
                }
                balanceInfoText.setVisibility(View.VISIBLE);
                return;
            } catch (NumberFormatException ignored) {
            }
        }
        balanceInfoText.setVisibility(View.GONE);
    }

    /**
     * A "user" with enableperm "1" and showevnet "1" loses the detail buttons, the tasks text and
     * five drawer items; every other case shows them. The menu items must already be found by
     * setupToolbar.
     */
    private void updateMenuVisibility() {
        if (Objects.equals(AppPrefs.adminUser, "user")
                && AppPrefs.getSimLabel("enableperm").equals("1")) {
            if (AppPrefs.getSimLabel("showevnet").equals("1")) {
                mbtnDetailImage.setVisibility(View.GONE);
                mbtnDetailText.setVisibility(View.GONE);
                deptItem.setVisible(false);
                tasksText.setVisibility(View.GONE);
                goFastItem.setVisible(false);
                settingItem.setVisible(false);
                accountingItem.setVisible(false);
                backupItem.setVisible(false);
            } else {
                mbtnDetailImage.setVisibility(View.VISIBLE);
                mbtnDetailText.setVisibility(View.VISIBLE);
                tasksText.setVisibility(View.VISIBLE);
                deptItem.setVisible(true);
                goFastItem.setVisible(true);
                settingItem.setVisible(true);
                accountingItem.setVisible(true);
                backupItem.setVisible(true);
            }
            AppPrefs.getSimLabel("editprofiles").equals("1");
        } else {
            mbtnDetailImage.setVisibility(View.VISIBLE);
            mbtnDetailText.setVisibility(View.VISIBLE);
            deptItem.setVisible(true);
            tasksText.setVisibility(View.VISIBLE);
            goFastItem.setVisible(true);
            settingItem.setVisible(true);
            accountingItem.setVisible(true);
            backupItem.setVisible(true);
        }
    }

    /**
     * Checks the quantity against the unit list of the selected retail unit profile. A known
     * quantity submits at once; an unknown one, or any profile that is neither unit profile, opens
     * showUnitNotFound first. With list [1000.0, 2000.0], "1000" submits and "1500" asks;
     * unparsable text marks the field.
     */
    private void onSubmitAmount() {
        if (getAmountText().isEmpty()) {
            qtyField.setError("ادخل الكمية");
            return;
        }
        try {
            boolean known = false;
            double q = Double.parseDouble(getAmountText());
            if (mtnRetailUnit != null && Objects.equals(selectedProfile.serialNumber, mtnRetailUnit.serialNumber)
                    && mtnQuantities != null) {
                known = mtnQuantities.contains(q);
            } else if (syriatelRetailUnit != null && Objects.equals(selectedProfile.serialNumber, syriatelRetailUnit.serialNumber)) {
                if (syrQuantities != null) {
                    known = syrQuantities.contains(q);
                }
            }

            if (!known)
                showUnitNotFound();
            else
                submitTransfer();
        } catch (NumberFormatException ex) {
            qtyField.setError("كمية غير صحيحة");
        }
    }

    /**
     * Suggests gain entries adding up to quantity and shows their totals. In unit mode
     * SubsetSolver works on unit values, otherwise on prices.
     */
    private void showChipSummary(int quantity, List totals, boolean isUnit) {
        int totalPriceNew = 0;
        int totalPriceOld = 0;
        List<Integer> quantities = new ArrayList<>();
        // Candidate chips are units in unit mode and prices otherwise
        if (isUnit) {
            for (PriceRow t : (List<PriceRow>) totals) {
                quantities.add((int) t.getPrice());
            }
        } else {
            for (PriceRow t : (List<PriceRow>) totals) {
                quantities.add((int) t.getAmount());
            }
        }

        // Each value the solver returns is looked up again in totals to pair it with its other
        // value, and the first row whose truncated value is equal wins.
        List<Integer> results = SubsetSolver.findOptimalCombination(quantity, 0, quantities);

        // totalPriceNew sums the units, totalPriceOld sums the prices
        for (int v : results) {
            if (isUnit) {
                totalPriceNew += v;
                for (PriceRow entry : (List<PriceRow>) totals) {
                    if (((int) entry.getPrice()) == v) {
                        totalPriceOld += (int) entry.getAmount();
                        break;
                    }
                }
            } else {
                totalPriceOld += v;
                for (PriceRow entry : (List<PriceRow>) totals) {
                    if (((int) entry.getAmount()) == v) {
                        totalPriceNew += (int) entry.getPrice();
                        break;
                    }
                }
            }
        }
        // Example in unit mode with rows (1000 units, price 1100) and (2000, 2150): if the solver
        // returns [1000, 2000], totalPriceNew is 3000 and totalPriceOld 3250, and for "syr" the
        // balance shows 30. The old-price text is totalPriceOld times 100.
        String chipstext;
        if ("syr".equals(sourceType))
            chipstext = "💳بيوصل:" + AppPrefs.formatNumber(totalPriceNew / 100.0);
        else
            chipstext = "💳بيوصل:" + totalPriceNew;
        chipsBalanceText.setText(chipstext);
        chipsPriceNewText.setText(" السعر عالجديد: " + totalPriceOld);
        chipsPriceOldText.setText(" قديمة: " + (totalPriceOld * 100));
    }

    /**
     * Mirror of selectMtnProfile for slot 2 and source "syr"; the size check only rules out an
     * empty list, so profileSettings needs at least three entries here.
     */
    private void selectSyriatelProfile() {
        if (profileSettings.size() > 0) {
            selectedProfileId = (profileSettings.get(2).balance);
            selectedProfile = findProfile(selectedProfileId);
            logoButton.setVisibility(View.VISIBLE);
            Picasso.get().load(R.mipmap.syriatel).fit()
                    .config(Bitmap.Config.RGB_565).into(logoButton);
            sourceType = "syr";
        }
    }

    /**
     * Adds or removes a red dot tagged "update_badge" beside the drawer button. Adding runs
     * through post(), so the button already has a parent, and the tag lookup stops a second dot.
     */
    private void setUpdateBadge(boolean visible) {
        if (drawerMenuButton == null) return;
        if (visible) {
            drawerMenuButton.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = (ViewGroup) drawerMenuButton.getParent();
                    if (parent == null) return;
                    if (parent.findViewWithTag("update_badge") != null) return;
                    TextView dot = new TextView(fast.this);
                    dot.setTag("update_badge");
                    dot.setText("●");
                    dot.setTextColor(Color.rgb(244, 67, 54));
                    dot.setTextSize(16);
                    dot.setGravity(Gravity.CENTER);
                    dot.setClickable(false);
                    dot.setFocusable(false);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.TOP | Gravity.END;
                    lp.setMargins(0, dpToPx(0), dpToPx(0), 0);
                    dot.setLayoutParams(lp);
                    if (parent instanceof FrameLayout) {
                        ((FrameLayout) parent).addView(dot);
                    } else if (parent instanceof LinearLayout) {
                        // Wrap the ImageButton so the badge overlays it
                        int idx = parent.indexOfChild(drawerMenuButton);
                        // The button moves into a new FrameLayout at its old index with its old
                        // layout params, so the dot can sit over its top end corner; later calls
                        // then find a FrameLayout parent.
                        parent.removeView(drawerMenuButton);
                        FrameLayout fl = new FrameLayout(fast.this);
                        fl.setLayoutParams(drawerMenuButton.getLayoutParams());
                        fl.addView(drawerMenuButton);
                        fl.addView(dot);
                        parent.addView(fl, idx);
                    }
                }
            });
        } else {
            // Removal runs at once and finds the dot by its tag in the button's current parent.
            ViewGroup parent = (ViewGroup) drawerMenuButton.getParent();
            if (parent == null) return;
            View dot = parent.findViewWithTag("update_badge");
            if (dot != null) {
                if (parent instanceof FrameLayout) {
                    ((FrameLayout) parent).removeView(dot);
                } else {
                    ViewGroup grandParent = (ViewGroup) drawerMenuButton.getParent();
                    if (grandParent != null) {
                        View badge = grandParent.findViewWithTag("update_badge");
                        if (badge != null) grandParent.removeView(badge);
                    }
                }
            }
        }
    }

    /**
     * Asks the API for the record of serial sn; Retrofit delivers onResponse or onFailure later on
     * the main thread, after onCreate has built the screen.
     */
    private void fetchDoDo(String sn) {
        Retrofit retrofit = ApiClient.getClient();
        APIinterface apiService = retrofit.create(APIinterface.class);
        Call<Content> call2 = apiService.getDoDo(sn, "API");
        call2.enqueue(new Callback<Content>() {
            // Acts only in TEST mode: sets "needVer", shows a message chosen by backupOverdue,
            // finishes this screen and opens CheckDataActivity.
            private void requireActivation() {
                // التحقق من وضع الجهاز
                if (DeviceIdentity.mode != DeviceIdentity.AccessMode.TEST) return;
                ArgChecks.put(Boolean.TRUE, "needVer");
                String rawMessage = backupOverdue
                        ? "يرجى الاتصال بالانترنت وضغط لدي تفعيل سابق لتجديد التفعيل"
                        : "التفعيل الخاص بكم يحتاج إلى تثبيت";
                AppPrefs.showToast(fast.this, rawMessage, Toast.LENGTH_LONG);
                finish();
                Intent intent = new Intent(fast.this, CheckDataActivity.class);
                startActivity(intent);
            }

            @Override
            public void onResponse(Call<Content> call, Response<Content> response) {
                // For a body with a record: no sn1 while checkIdentity holds writes "0" as the
                // device key and requires activation; an sn1 whose digits equal the encoded SIM
                // serial is stored, hides the activation button and sets TEST mode; a non-matching
                // sn1 changes nothing; otherwise only the locked redirect runs. An empty body
                // requires activation unless the stored key verified.
                Content doc = response.body();
                if (doc != null && doc.getDODO() != null) {
                    if (DeviceIdentity.checkIdentity() && doc.getDODO().sn1 == null) {
                        StorageUtil.storeDeviceKey("0", fast.this);
                        requireActivation();
                    } else if (doc.getDODO().sn1 != null) {
                        String ini4 = DeviceIdentity.encodeNumber(DeviceIdentity.getSimSerial());
                        if (AppPrefs.extractDigits(doc.getDODO().sn1).equals(ini4)) {
                            database.setIdentity(doc.getDODO().sn1);
                            StorageUtil.storeDeviceKey(doc.getDODO().sn1, fast.this);
                            btnAcLayout.setVisibility(View.GONE);
                            BackupTimestamps.recordCheckTime(fast.this);
                            AdHelper.load(fast.this);
                            DeviceIdentity.mode = DeviceIdentity.AccessMode.TEST;
                        }
                    } else {
                        redirectIfLocked();
                    }
                } else {
                    if (!deviceKeyValid)
                        requireActivation();
                }
            }

            // A failed call requires activation when the stored key did not verify, writes "0" as
            // the device key when a backup is overdue, and redirects when the mode is LOCKED.
            @Override
            public void onFailure(Call<Content> call, Throwable t) {
                if (!deviceKeyValid)
                    requireActivation();
                if (backupOverdue) {
                    StorageUtil.storeDeviceKey("0", fast.this);
                }
                redirectIfLocked();
            }
        });
    }

    /**
     * Clearing the phone also drops the source, since the phone watcher calls resetProfile below
     * three characters.
     */
    private void clearInputs() {
        priceField.setText("");
        qtyField.setText("");
        phoneField.setText("");
    }

    /**
     * Exactly one of the paste and say-number buttons is visible, chosen by show_paste_button.
     */
    private void updatePasteButton() {
        boolean showPaste = AppPrefs.getSimLabel("show_paste_button").equals("1");
        pasteImage.setVisibility(showPaste ? View.VISIBLE : View.GONE);
        sayNumberImage.setVisibility(showPaste ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true at the first permission that is denied. In that case
     * it first requests all of perms and finishes this activity. Below API 23 it always returns
     * false. A permission denied once before is asked for again too. onCreate
     * builds its data only on false, and onStart restarts the app on true.
     */
    private boolean requestPermissionsIfNeeded(String[] perms) {
        List<String> remaining = new ArrayList<>(Arrays.asList(perms));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : remaining) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    remaining.add(permission);
                    requestPermissions(perms, 123);
                    finish();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Connects to the address a device list returned; needs the bluetoothConnector made by
     * connectBluetooth and an intent carrying EXTRA_DEVICE_ADDRESS.
     */
    private void handleBluetoothResult(Intent data, boolean secure) {
        if (btAdapter == null) return;

        String address = data.getExtras().getString(BluetoothExtras.EXTRA_DEVICE_ADDRESS);
        BluetoothDevice device = btAdapter.getRemoteDevice(address);
        bluetoothConnector.connect(device, secure);
    }

    /**
     * Runs on every price change: shows the price and, as the old price, the price times 100, so
     * 15 gives 1500, and refreshes the arrival line. Empty or unparsable text clears both and
     * hides the arrival line.
     */
    private void updatePriceInfo(String priceText) {
        if (balanceInfoText == null || priceNewText == null || priceOldText == null) return;
        if (priceText != null && !priceText.isEmpty()) {
            try {
                double price = Double.parseDouble(priceText);
                String newstring = AppPrefs.formatNumber(price);
                String oldstring = AppPrefs.formatNumber(100.0 * price);
                updateBalanceInfo();
                priceNewText.setText("\uD83C\uDFF7\uFE0F السعر عالجديد: " + newstring);
                priceOldText.setText("قديمة: " + oldstring);
                return;
            } catch (NumberFormatException ignored) {
            }
        }
        balanceInfoText.setVisibility(View.GONE);
        priceNewText.setText("");
        priceOldText.setText("");
    }

    /**
     * Posts the Bluetooth text as a high-priority notification under notificationId;
     * FLAG_CANCEL_CURRENT drops the earlier PendingIntent before a new one is made.
     */
    private void showNotification(String message) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setContentTitle("تطبيق تحويل الرصيد")
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLights(Color.BLUE, 500, 500)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        Intent intent = new Intent(this, fast.class);
        // To prevent multiple instances of the main activity in the stack
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Kept under "notify" so onResume can put the text back into the fields.
        ArgChecks.put(message, "notify");
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Clears the number, name, quantity and price and resets the cash box to the defualtpaid
     * default; repeatCount stays visible but empty.
     */
    private void setRepeatOff() {
        Picasso.get().load(R.drawable.repeatno).fit()
                .config(Bitmap.Config.RGB_565).into(repeatButton);

        repeatMode = false;
        phoneField.setText("");
        detailText.setVisibility(View.GONE);
        nameText.setText("");
        nameText.setVisibility(View.GONE);
        qtyField.setText("");
        priceField.setText("");
        isCashCheck.setChecked(AppPrefs.getSimLabel("defualtpaid").equals("1"));
        repeatCount.setVisibility(View.VISIBLE);
        repeatCount.setText("");
    }

    /**
     * Shows the quantity divided by 100 under the field when it counts in hundredths: for source
     * "syr", or when the selected profile is the "syr" retail unit or cash profile. It needs more
     * than two characters and a whole number: "1500" shows 15, while "12" and "15.5" hide the
     * helper.
     */
    private void updateQtyHelper() {
        boolean iscalc = false;
        if (!sourceType.equals("syr")) {
            if (selectedProfile != null) {
                if (Objects.equals(selectedProfile.serialNumber, syriatelRetailUnit != null ?
                        syriatelRetailUnit.serialNumber : null)) {
                    iscalc = true;
                } else if (Objects.equals(selectedProfile.serialNumber, syriatelRetailCash != null ?
                        syriatelRetailCash.serialNumber : null)) {
                    iscalc = true;
                }
            }
        } else {
            iscalc = true;
        }
        String qtyText = getAmountText();
        if (iscalc && qtyText.length() > 2) {
            try {
                double v = Integer.parseInt(qtyText) / 100.0;
                qtyHelper.setText(AppPrefs.formatNumber(v));
                qtyHelper.setVisibility(View.VISIBLE);
                return;
            } catch (NumberFormatException ignored) {
            }
        }
        qtyHelper.setVisibility(View.GONE);
    }

    /**
     * Only a left swipe acts: a locked device goes to CheckDataActivity, otherwise contacts with
     * balances open in a "dept" list whose selection does nothing here, or a toast says the list
     * is empty.
     */
    private OnSwipeTouchListener createSwipeListener() {
        return new OnSwipeTouchListener(fast.this) {
            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeLeft() {
                if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
                    AppPrefs.showToast(fast.this, Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), Toast.LENGTH_LONG);
                    Intent intent = new Intent(fast.this, CheckDataActivity.class);
                    startActivity(intent);
                    return;
                }

                List totals = database.getContactBalances();

                if (totals.size() == 0) {
                    AppPrefs.showToast(fast.this, "لا توجد هناك ديون", Toast.LENGTH_SHORT);
                } else {
                    AccountSearchDialog.newInstance("dept", totals,
                            (subscriber, selected) -> {
                            }).show(getFragmentManager(), null);
                }
            }

            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeDown() {
            }
        };
    }

    /**
     * Starts a new repeat session at zero; the count stays invisible until dialWithSim adds the
     * first quantity.
     */
    private void setRepeatOn() {
        repeatCount.setVisibility(View.INVISIBLE);
        Picasso.get().load(R.drawable.repeat).fit().config(Bitmap.Config.RGB_565)
                .into(repeatButton);
        repeatMode = true;
        sessionTotal = 0;
        repeatCount.setText("0");
    }

    private void redirectIfLocked() {
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
            AppPrefs.showToast(fast.this, Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), Toast.LENGTH_LONG);
            Intent intent = new Intent(fast.this, CheckDataActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Dials the code held in the profile's time field after the accessibility prompt and a tone. A
     * plain code is dialed at once, with this screen and the profile stored in AppPrefs as
     * balanceScreen and balanceProfile; an empty code or one containing $ or & opens the transfer
     * settings instead. A null profile shows a toast, and a SIM serial of "0" stops silently.
     */
    private void dialProfile(Statement profile) {
        showAccessibilityPrompt();
        playTone(fast.this, 100);

        if (DeviceIdentity.getSimSerial().equals("0"))
            return;
        if (profile == null) {
            ToastHelper.makeText(this, "النموذج غير موجود يرجى اضافته من اعدادات التحويل", Toast.LENGTH_LONG).show();
            return;
        }
        String profileCode = profile.time;
        if (!profileCode.isEmpty() && !profileCode.contains("$") && !profileCode.contains("&")) {
            String tel = "tel:" + Uri.encode(profileCode);
            AppPrefs.balanceScreen = "fast";
            AppPrefs.balanceProfile = profile;
            AppPrefs.callWithSimOption(profile, tel, this);
            return;
        }
        ArgChecks.put("retail", "source");
        startActivity(new Intent(this, tahweelsetting.class));
        AppPrefs.showToast(fast.this, "يرجى ضبط اعدادات التحويل", Toast.LENGTH_LONG);
    }

    /**
     * Asks only while the service is off and "isshow" in the "enableacc" preferences is still
     * true. Declining sets that flag false for good; accepting runs checkAccessibility.
     */
    private void showAccessibilityPrompt() {
        if (isAccessibilityEnabled(this))
            return;
        SharedPreferences prefs = getSharedPreferences("enableacc", MODE_PRIVATE);
        boolean data = prefs.getBoolean("isshow", true);
        if (!data)
            return;

        ConfirmDialog dialog = new ConfirmDialog(this, "تاكيد التحويل",
                "ليتمكن التطبيق من عرض الرصيد في الشاشة " +
                        " وتمييز التحويلات الناجحة والفاشلة يجب تفعيل امكانية الوصول", "تفعيل", "لا اريد");
        dialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onSecondaryAction() {
                SharedPreferences settings = getSharedPreferences("enableacc", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isshow", false);
                editor.apply();
            }

            @Override
            public void onPrimaryAction() {
                checkAccessibility();
            }
        });

        dialog.show();
    }

    /**
     * Every quantity read goes through here; spaces are removed and the rest trimmed, so " 1 500 "
     * becomes "1500".
     */
    private String getAmountText() {
        return qtyField.getText().toString().replace(" ", "").trim();
    }

    /**
     * Opens eventmain with the retail profile list under "profileWhere" and request code 2 unless
     * locked.
     */
    private void openEvents() {
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
            AppPrefs.showToast(fast.this, Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), Toast.LENGTH_LONG);
            Intent intent = new Intent(fast.this, CheckDataActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(fast.this, eventmain.class);
            ArgChecks.put(getRetailProfiles(), "profileWhere");
            startActivityForResult(intent, 2);
        }
    }

    public static fast getInstance() {
        return instance;
    }

    private void showDebtDialog() {
        ManyEventDialog.newInstance(profiles, Boolean.TRUE)
                .show(getFragmentManager(), null);
    }

    /**
     * A phone without a contact leaves the current name on screen.
     */
    void loadContactName(String phone) {
        selectedSubscriber = database.getContactByPhone(phone);
        if (selectedSubscriber != null) {
            nameText.setVisibility(View.VISIBLE);
            nameText.setText(selectedSubscriber.getName());
        }
    }

    /**
     * A last record with status 0 counts as no earlier transfer, and one without a title opens
     * nothing.
     */
    private void showLastResponse() {
        TransactionRecord item = database.getLastEvent();
        if (item.status == 0) {
            AppPrefs.showToast(fast.this, "لا توجد تحويلات سابقة", Toast.LENGTH_SHORT);
            return;
        }
        if (item.title != null) {
            EditTransferDialog.newInstance("", item, 0, "fast").show(fragmentManager, null);
        }
    }

    /**
     * Returns true to stop the submit after showing why, false when the transfer may go ahead.
     */
    private boolean validateProfile(Statement profileModel) {
        if (profileModel == null) {
            AppPrefs.showToast(this,
                    "لا توجد نماذج مخصصة لهذه الشركة\nيرجى التاكد من اعادات التحويل",
                    Toast.LENGTH_LONG);
            return true;
        }
        // A template with $ or & is not dialed as it stands: when UssdCodes recognises it and
        // builds a cash request, that request replaces selectedProfile, the profiles are reloaded
        // and checking continues with it; otherwise the settings open and the submit stops.
        if (profileModel.getDate().contains("$") || profileModel.getDate().contains("&")) {
            hideKeyboard();
            UssdProfile profile = UssdCodes.detectProfile(profileModel.getDate());
            boolean goToSetting = true;
            Statement cashRequest;
            if (profile != null) {
                cashRequest = UssdCodes.createCashRequest(profile, this);
                if (cashRequest != null) {
                    goToSetting = false;
                    selectedProfile = cashRequest;
                    loadProfiles();
                    profileModel = cashRequest;
                }
            }
            if (goToSetting) {
                ArgChecks.put("retail", "source");
                Intent intent = new Intent(fast.this, tahweelsetting.class);
                startActivity(intent);
                AppPrefs.showToast(this, "يرجى ضبط اعدادات التحويل", Toast.LENGTH_LONG);
                return true;
            }
        }

        if (getAmountText().trim().isEmpty()) {
            qtyField.setError("الرصيد مطلوب");
            qtyField.requestFocus();
            return true;
        }
        // An empty price is filled with the quantity, so submitRecord then stores the quantity as
        // the price.
        if (priceField.getText().toString().trim().isEmpty())
            priceField.setText(getAmountText());

        // The phone is required only when the template uses "p" and the code only when it uses
        // "c", the placeholders buildTelUri replaces.
        if (profileModel.getDate().contains("p") && phoneField.getText().toString().trim().isEmpty()) {
            phoneField.setError("الرقم مطلوب");
            phoneField.requestFocus();
            return true;
        }

        if (profileModel.getDate().contains("c") && codeField.getText().toString().trim().isEmpty()) {
            codeField.setError("الكود مطلوب");
            codeField.requestFocus();
            return true;
        }
        showAccessibilityPrompt();
        return false;
    }

    /**
     * Requests one free-form result in the "ar-EG" language with request code 101 for
     * onActivityResult; any failure to start, such as a missing recognizer, is swallowed.
     */
    private void startVoiceRecognition() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
            intent.putExtra("android.speech.extra.DICTATION_MODE", true);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 15000);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            startActivityForResult(intent, 101);
        } catch (Exception ex) {
        }
    }

    private List getRetailProfiles() {
        return UssdCodes.getRetailCodes(this);
    }

    /**
     * Gathers the serials of the retail cash profiles that exist, then up to four slot ids from
     * profileSettings; with no cash profiles and slots holding 5 and 7 the list is [5, 7].
     */
    private List<Integer> collectProfileIds() {
        Statement mtnCash = UssdCodes.findCodeForProfile(UssdProfile.MTN_RETAIL_CASH, this);
        Statement syrCash = UssdCodes.findCodeForProfile(UssdProfile.SYRIATEL_RETAIL_CASH, this);

        List<Integer> profileIds = new ArrayList<>();

        if (mtnCash != null)
            profileIds.add(mtnCash.serialNumber);

        if (syrCash != null)
            profileIds.add(syrCash.serialNumber);

        if (profileSettings.size() > 0)
            profileIds.add(profileSettings.get(0).balance);

        if (profileSettings.size() > 1)
            profileIds.add(profileSettings.get(1).balance);

        if (profileSettings.size() > 2)
            profileIds.add(profileSettings.get(2).balance);

        if (profileSettings.size() > 3)
            profileIds.add(profileSettings.get(3).balance);

        return profileIds;
    }

    // Splits "number-name" text into the phone and contact name fields
    private void applyNumberText(String text) {
        if (text.contains("-")) {
            String[] parts = text.split("-");
            // Only exactly two parts count, as in a suggestion "0940000000 - name" built by
            // addSuggestion; "a-b-c" changes nothing. The text after the dash is shown unchanged
            // and used for the contact lookup.
            if (parts.length == 2) {
                nameText.setVisibility(View.VISIBLE);
                String phone = AppPrefs.extractDigits(parts[0]);
                phoneField.setText(phone);
                String contactName = parts[1];
                selectedSubscriber = database.getContactByName(contactName);
                nameText.setText(contactName);
            }
        } else {
            if (!text.isEmpty()) {
                nameText.setVisibility(View.GONE);
                phoneField.setText(AppPrefs.extractDigits(text));
            } else {
                nameText.setVisibility(View.GONE);
            }
            nameText.setText("");
        }
    }

    /**
     * Only ACTION_SEND intents with a MIME type are handled; called at the end of onCreate and
     * from onNewIntent.
     */
    private void handleSharedIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            handleSharedText(intent);
        }
    }

    /**
     * The phone is taken only when the parser returns more than one entry. The quantity is taken
     * only when the second one is not null.
     */
    private void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            Log.d("sharedText", sharedText);
            String[] result = PhoneNumberParser.extractPhoneNumbers(AppPrefs.toEnglishDigits(sharedText));
            if (result != null) {
                if (result.length > 1) {
                    System.out.println("Mobile: " + result[0]);
                    phoneField.setText(AppPrefs.extractDigits(result[0]));
                }
                if (result.length > 1 && result[1] != null) {
                    System.out.println("Value: " + result[1]);
                    qtyField.setText(result[1]);
                }
            } else {
                System.out.println("Mobile not found.");
            }
        }
    }

    /**
     * Puts a new ScheduleTransferFragment into its container on each creation, replacing any
     * earlier one; its callbacks arrive in the transfer methods at the end of this class.
     */
    private void showScheduleFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainerSchedule, ScheduleTransferFragment.newInstance())
                .commit();
    }

    /**
     * Opens the subset calculator for units or for prices when canUseSubset allows it; otherwise
     * warns and restores the price note.
     */
    private void showSubsetPanel(boolean isUnit) {
        subsetMode = isUnit;
        if (canUseSubset(isUnit)) {
            subsetContainer.setVisibility(View.VISIBLE);
            priceNoteLayout.setVisibility(View.GONE);
            chipsLayout.setVisibility(View.VISIBLE);
            // Setting repeatMode false before toggleRepeat always turns repeat on, starting a
            // session at zero.
            repeatMode = false;
            toggleRepeat();
            ArrayList totals;
            // Only the two retail unit profiles supply gain rows here; any other profile brings
            // the price note back and stops.
            if (mtnRetailUnit != null && Objects.equals(selectedProfile.serialNumber, mtnRetailUnit.serialNumber)) {
                totals = database.getGains(mtnRetailUnit.serialNumber);
            } else if (syriatelRetailUnit != null && Objects.equals(selectedProfile.serialNumber, syriatelRetailUnit.serialNumber)) {
                totals = database.getGains(syriatelRetailUnit.serialNumber);
            } else {
                priceNoteLayout.setVisibility(View.VISIBLE);
                chipsLayout.setVisibility(View.GONE);
                return;
            }

            String qtyStr = getAmountText();
            String priceStr = priceField.getText().toString();

            int initialValue = 0;
            if (isUnit) {
                if (AppPrefs.isInteger(qtyStr)) {
                    initialValue = Integer.parseInt(qtyStr);
                }
            } else if (AppPrefs.isInteger(priceStr)) {
                initialValue = Integer.parseInt(priceStr);
            }

            // The start value is the whole-number quantity in unit mode and the price otherwise;
            // zero or a non-integer text shows neither the fragment nor the chip totals.
            if (initialValue != 0) {
                SubsetFragment fragment = SubsetFragment.newInstance(initialValue, totals, isUnit,
                        phoneField.getText().toString(), sourceType);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainerSubset, fragment, "subsetFragment")
                        .commit();

                showChipSummary(initialValue, totals, isUnit);
            }
            return;
        }
        String errorMessage = isUnit
                ? "تستخدم الحاسبة للمساعدة في حال كانت فئة التحويل غير موجودة"
                : "ادخل السعر لاحتساب الفئات المناسبة";
        ToastHelper.makeWarning(this, errorMessage, Toast.LENGTH_LONG).show();
        subsetContainer.setVisibility(View.GONE);
        priceNoteLayout.setVisibility(View.VISIBLE);
        chipsLayout.setVisibility(View.GONE);
    }

    /**
     * True only when accessibility is on and the colon-separated list of enabled services holds
     * this app's USSDService entry, compared ignoring case; a missing setting counts as off.
     */
    private boolean isAccessibilityEnabled(Context context) {
        String serviceName = getPackageName() + "/" + USSDService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED
            );
            Log.v("BluetoothChatFragment", "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("BluetoothChatFragment", "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v("BluetoothChatFragment", "***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            );

            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();
                    Log.v("BluetoothChatFragment",
                            "-------------- > accessibilityService :: " + accessibilityService + " " + serviceName);
                    if (accessibilityService.equalsIgnoreCase(serviceName)) {
                        Log.v("BluetoothChatFragment", "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v("BluetoothChatFragment", "***ACCESSIBILITY IS DISABLED***");
        }

        return false;
    }

    // In unit mode the calculator is offered only when the entered quantity is not a known category
    private Boolean canUseSubset(boolean isUnit) {
        if (selectedProfile == null)
            return false;
        if (mtnQuantities == null || syrQuantities == null)
            return false;

        if (selectedProfile.serialNumber == null) {
            return false;
        }
        String quantityStr = getAmountText();
        double quantity = AppPrefs.isNumber(quantityStr) ? Double.parseDouble(quantityStr) : 0;

        String priceStr = priceField.getText().toString();
        double price = AppPrefs.isNumber(priceStr) ? Double.parseDouble(priceStr) : 0;
        // In price mode any positive price is enough. In unit mode, with the "mtn" unit list
        // [1000.0, 2000.0], a quantity of 1500 allows the calculator while 1000 or 0 does not.
        if (!isUnit && price > 0) {
            return true;
        }
        boolean isMissing = false;
        if (isUnit) {
            isMissing = (quantity != 0 && !mtnQuantities.contains(quantity) && mtnRetailUnit != null
                    && Objects.equals(selectedProfile.serialNumber, mtnRetailUnit.serialNumber))
                    || (quantity != 0 && !syrQuantities.contains(quantity) && syriatelRetailUnit != null
                    && Objects.equals(selectedProfile.serialNumber, syriatelRetailUnit.serialNumber));
        }
        return isMissing;
    }

    /**
     * Treats a height gap above 200dp between the root view and this view as an open keyboard,
     * e.g. 400px at density 2.0. While it is open and an input has focus, the extra panels are
     * hidden. Whenever it is closed, showMainControls shows them again, the fast tasks only when
     * their setting is on.
     */
    private void watchKeyboard(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                int keyboardThreshold = dpToPx(200);
                boolean keyboardIsOpen = heightDiff > keyboardThreshold;
                if (keyboardIsOpen) {
                    if (phoneField.hasFocus() || qtyField.hasFocus() || priceField.hasFocus()) {
                        bluetoothStatusText.setVisibility(View.GONE);
                        extraLayout.setVisibility(View.GONE);
                        balanceNote.setVisibility(View.GONE);
                        btnAcLayout.setVisibility(View.GONE);
                        balanceBack.setVisibility(View.GONE);
                        balanceBack2.setVisibility(View.GONE);
                    }
                } else {
                    showMainControls();
                }
            }
        });
    }

    /**
     * Receives the unit chosen in UnitPickerDialog and discards it.
     */
    private static void noop(String ignored) {
    }

    /**
     * Colors the price hint orange while old currency is on and, when a quantity exists,
     * recomputes the price for its whole part; computeSuggestedPrice reads the switch, so a gain
     * price of 1100 becomes 110000.
     */
    private void onOldCurrencyToggled(CompoundButton buttonView, boolean isChecked) {
        int hintColor = isChecked ? Color.rgb(255, 152, 0) : Color.GRAY;
        priceField.setHintTextColor(hintColor);
        if (!getAmountText().isEmpty()) {
            int qty = (int) Double.parseDouble(getAmountText());
            String suggestedPrice = computeSuggestedPrice(selectedProfile, qty);
            priceField.setText(suggestedPrice);
        }
    }

    private void onContactSelected(Subscriber chosen, Boolean saved) {
        selectedSubscriber = chosen;
        nameText.setText(chosen.name);
        nameText.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the phone with the digits of the contact's alternate phone; the phone watcher then
     * picks the source.
     */
    private void onContactSelectedForName(Subscriber chosen, Boolean saved) {
        selectedSubscriber = chosen;
        phoneField.setText(AppPrefs.extractDigits(chosen.altPhone));
        phoneField.setVisibility(View.VISIBLE);
    }

    private void submitFromDialog() {
        submitTransfer();
    }

    /**
     * Takes the first clip item, swaps "+963" for "0" when the text starts with it and keeps only
     * digits: "+963 940 000 000" becomes "0940000000". The cursor moves to the end.
     */
    private void pasteFromClipboard() {
        ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        if (clip != null) {
            String text = AppPrefs.toEnglishDigits(clip.getItemAt(0).getText().toString());
            String digits = (text.startsWith("+963") ? text.replace("+963", "0") : text).replaceAll("[^0-9]", "");
            phoneField.setText(digits);
            phoneField.setSelection(phoneField.getText().length());
        }
    }

    /**
     * After validation, a checked only-save box or any suresend value other than "1" saves at once
     * with an empty response; "1" asks in showConfirmDialog first.
     */
    private void submitTransfer() {
        if (validateProfile(selectedProfile)) return;
        if (onlySaveCheck.isChecked() || !AppPrefs.getSimLabel("suresend").equals("1")) {
            submitRecord("");
        } else {
            showConfirmDialog(selectedProfile);
        }
    }

    private void playKeySound() {
        if (!playTone)
            return;
        announcer.playSound(R.raw.cell_phone);
    }

    /**
     * The custom toolbar is inflated without a parent and only handed to the drawer toggle in
     * setupDrawer.
     */
    private void setupToolbar() {
        toolbarView = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.custom_toolbar, null);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.shitstuff);
        View headerView = navigationView.getHeaderView(0);
        TextView headerText = (TextView) headerView.findViewById(R.id.drawer_header);
        LinearLayout mainHeader = (LinearLayout) headerView.findViewById(R.id.main_header);
        mainHeader.setOnClickListener(this);
        headerText.setText(
                Base64SwapDecoder.decodeText(getString(
                        DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST ? R.string.ddddgdg : R.string.dgdg)) +
                        " - " +
                        getAppVersion());
        // The items must be found before refreshUpdateStatus and updateMenuVisibility run below,
        // since both depend on them.
        Menu menu = navigationView.getMenu();
        activateItem = menu.findItem(R.id.activate_response);
        goFastItem = menu.findItem(R.id.gofast);
        deptItem = menu.findItem(R.id.dept);
        settingItem = menu.findItem(R.id.setting);
        accountingItem = menu.findItem(R.id.main_accounting);
        backupItem = menu.findItem(R.id.backup);
        activateItem = menu.findItem(R.id.activate_response);
        appUpdateItem = menu.findItem(R.id.app_update);

        menu.findItem(R.id.drawer_ac_info)
                .setTitle(Base64SwapDecoder.decodeText(
                        getString(R.string.drawer_ac_info)));
        refreshUpdateStatus();
        checkAccessibilityStatus();
        updateMenuVisibility();
        setupDrawer();
    }

    /**
     * Creates a ToneGenerator on demand, plays toneType for 200 ms and releases it 200 ms later on
     * the main looper, so most calls build a new generator; errors are only logged.
     */
    private void playTone(Context context, int toneType) {
        Log.d("BluetoothChatFragment", "playTone");
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }

            toneGenerator.startTone(toneType, 200);

            // Release the generator once the tone has finished
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toneGenerator != null) {
                        Log.d("BluetoothChatFragment", "ToneGenerator released");
                        toneGenerator.release();
                        toneGenerator = null;
                    }
                }
            }, 200);
        } catch (Exception e) {
            Log.d("BluetoothChatFragment", "Exception while playing sound:" + e);
        }
    }

    /**
     * Needs a phone number. Hands addNew a TransactionRecord with the code as name and the phone
     * as note under "callObj", marks "fast" as the source and adds the selected profile as an
     * extra; a locked device opens CheckDataActivity instead.
     */
    private void openAddNew() {
        Intent intent;
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
            AppPrefs.showToast(fast.this, Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), Toast.LENGTH_LONG);
            intent = new Intent(fast.this, CheckDataActivity.class);
        } else {
            if (phoneField.getText().toString().isEmpty()) {
                ToastHelper.makeText(this, "ادخل الرقم", Toast.LENGTH_SHORT).show();
                return;
            }
            intent = new Intent(fast.this, addNew.class);
            ArgChecks.put("fast", "addSource");
            TransactionRecord item = new TransactionRecord();
            item.name = codeField.getText().toString();
            item.note = phoneField.getText().toString();
            ArgChecks.put(item, "callObj");
            intent.putExtra("profile", selectedProfile);
        }
        startActivity(intent);
    }

    /**
     * Saves one transfer and, unless only-save is checked, dials it; the response is empty or the
     * confirm dialog's answer.
     */
    private void submitRecord(String response) {
        playTone(fast.this, 100);
        TransactionRecord record = new TransactionRecord();
        fillContact(record);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The current date goes into code and the current time into date.
        record.code = AppPrefs.getCurrentDate();
        record.date = AppPrefs.getCurrentTime();
        record.note = phoneField.getText().toString();
        record.name = codeField.getText().toString();
        record.suffix = response;
        // The quantity must parse here. For "syr" it is stored in hundredths, so 1500 is saved as
        // 15.0, and computeProfit receives that value.
        record.amount = Double.parseDouble(getAmountText());
        if (sourceType.equals("syr"))
            record.amount = record.amount / 100.0;
        record.level = selectedProfile.serialNumber;
        record.balance = computeProfit(selectedProfile, record.amount);
        // prefix is "y" by default and "n" when the cash box is checked.
        record.prefix = "y";
        if (isCashCheck.isChecked())
            record.prefix = "n";
        record.count = 0;
        // The entered price is used, truncated. Without one, a profile of type "g" derives it from
        // the gain row for the amount: amount 1100 over price 1000 times 2000 gives 2200, or
        // 220000 with old currency on. Otherwise it stays 0.
        if (!priceField.getText().toString().isEmpty()) {
            record.count = (int) Double.parseDouble(priceField.getText().toString());
        } else if (selectedProfile.phone.equals("g")) {
            PriceRow result = database.getGainByQty(selectedProfile.getSerialNumber(), record.amount);
            if (result != null) {
                double total = result.amount / result.price * record.amount;
                record.count = (int) (isPriceScaled() ? total * 100.0 : total);
            }
        }
        // The stored Bluetooth text is cleared before the insert so onResume will not refill the
        // fields.
        ArgChecks.put("", "notify");
        // An insert id above 1 counts as saved; an id of 1 or less is accepted only when
        // accountSuggestions is empty. When not accepted, only the focus returns to the phone
        // field.
        if (database.insertEvent(record) > 1L || accountSuggestions.size() == 0) {
            String telUri = buildTelUri(selectedProfile);
            if (!onlySaveCheck.isChecked())
                dialWithSim(selectedProfile, telUri);
            AppPrefs.showToast(fast.this, "تم الحفظ", Toast.LENGTH_SHORT);
            // Balances are re-read here only while the accessibility service is off.
            if (!isAccessibilityEnabled(fast.this))
                refreshProfileBalances();
            addSuggestion(record.note);
            // Repeat mode keeps the phone number, the cash box and the running count; the code,
            // quantity, details and name are cleared either way.
            if (!repeatMode) {
                phoneField.setText("");
                detailText.setVisibility(View.GONE);
                nameText.setText("");
                nameText.setVisibility(View.GONE);
                isCashCheck.setChecked(AppPrefs.getSimLabel("defualtpaid").equals("1"));
                repeatCount.setVisibility(View.GONE);
            }
            codeField.setText("");
            qtyField.setText("");
            detailText.setText("");
            detailText.setVisibility(View.GONE);
            nameText.setText("");
            nameText.setVisibility(View.GONE);
            selectedSubscriber = null;
            // The Bluetooth notification is removed once the transfer is saved.
            final NotificationManager notificationManager2 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager2.cancel(notificationId);
        }
        phoneField.requestFocus();
    }

    /**
     * Writes the message bytes only while the connector is in state 3; otherwise an error toast.
     * bluetoothConnector must already exist.
     */
    private void sendBluetoothText(String message) {
        // Check that we're actually connected before trying anything
        if (bluetoothConnector.getState() != 3) {
            ToastHelper.makeError(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            byte[] send = message.getBytes();
            bluetoothConnector.write(send);

            // Reset out string buffer to zero and clear the edit text field
            bluetoothBuffer.setLength(0);
            bluetoothOutput.setText(bluetoothBuffer);
        }
    }

    // Links the record to the chosen contact, or to a contact matching the phone or code
    private void fillContact(TransactionRecord record) {
        if (selectedSubscriber != null) {
            record.flag = selectedSubscriber.getGroupId();
            return;
        }
        // Without a chosen contact the profile's quantity is the fallback group. A "p" template
        // matches the phone against each contact's altPhone and a "c" template matches the code
        // against phone; the first match wins, and a "p" template never checks the code.
        record.flag = selectedProfile.quantity;
        if (selectedProfile.date.contains("p")) {
            for (Object item : accountsList) {
                Subscriber contact = (Subscriber) item;
                if (!contact.altPhone.isEmpty() && contact.altPhone.equals(phoneField.getText().toString())) {
                    record.flag = contact.getGroupId();
                    return;
                }
            }
        } else if (selectedProfile.date.contains("c")) {
            for (Object item : accountsList) {
                Subscriber contact = (Subscriber) item;
                if (!contact.phone.isEmpty() && contact.phone.equals(codeField.getText().toString())) {
                    record.flag = contact.getGroupId();
                    return;
                }
            }
        }
    }

    /**
     * Shows the database's history summary for the typed phone, hiding the line when the phone is
     * empty or has no summary.
     */
    public void updatePhoneHistory() {
        String summary = "";
        if (!phoneField.getText().toString().isEmpty()) {
            summary = database.getPhoneHistorySummary(phoneField.getText().toString());
        }
        if (!summary.isEmpty()) {
            detailText.setVisibility(View.VISIBLE);
            detailText.setText(summary);
        } else {
            detailText.setVisibility(View.GONE);
            detailText.setText("");
        }
    }

    /**
     * Re-reads the balances of slots 0 to 3, skipping any whose id is null; once profileSettings
     * is not empty it must hold at least four entries.
     */
    public void updateProfileBalances() {
        if (profileSettings != null && profileSettings.size() > 0) {
            if (profileSettings.get(0).balance != null) {
                profile1Balance = database.getProfileBalance(profileSettings.get(0).balance);
                profile1Value.setText(profile1Balance <= 0 ? "" : String.valueOf(profile1Balance));
            }
            if (profileSettings.get(1).balance != null) {
                profile2Balance = database.getProfileBalance(profileSettings.get(1).balance);
                profile2Value.setText(profile2Balance <= 0 ? "" : String.valueOf(profile2Balance));
            }
            if (profileSettings.get(2).balance != null) {
                profile3Balance = database.getProfileBalance(profileSettings.get(2).balance);
                profile3Value.setText(profile3Balance <= 0 ? "" : String.valueOf(profile3Balance));
            }
            if (profileSettings.get(3).balance != null) {
                profile4Balance = database.getProfileBalance(profileSettings.get(3).balance);
                profile4Value.setText(profile4Balance > 0 ? String.valueOf(profile4Balance) : "");
            }
        }
    }

    /**
     * Reloads the visible contacts into accountsList, which fillContact searches, appends them to
     * subscribers, and hides the list view when there are none.
     */
    public void loadPendingList() {
        ArrayList contacts = (ArrayList) (accountsList = database.getVisibleContacts());
        subscribers.addAll(contacts);
        if (accountsList.size() == 0)
            mainList.setVisibility(View.GONE);
        else
            mainList.setVisibility(View.VISIBLE);
    }

    public void checkAccessibilityStatus() {
        isAccessibilityEnabled(fast.this);
    }

    /**
     * Returns false after redirecting a locked device to CheckDataActivity, true otherwise.
     */
    public boolean checkNotBlocked() {
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
            AppPrefs.showToast(fast.this, Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), Toast.LENGTH_LONG);
            Intent intent = new Intent(fast.this, CheckDataActivity.class);
            startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Starts a fresh fast in a new task and clears the existing task; onStart uses it when a
     * permission is still missing.
     */
    public void restartApp() {
        Intent intent = new Intent(getApplicationContext(), fast.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Rounds dp times the display density: 24 dp at 1.5 gives 36 px.
     */
    public int dpToPx(int dp) {
        Resources r = getApplicationContext().getResources();
        return Math.round(dp * r.getDisplayMetrics().density);
    }

    /**
     * Quotes every slot id into the filter: ids 5 and 7 give "  WHERE event.profilename in
     * ('5','7')", the appended "#" letting the trailing comma go by replacing ",#". With no slots
     * the filter is empty. The adapter is rebuilt and attached to the phone field.
     */
    public void updateSuggestions() {
        String profileIds = "";
        if (profileSettings != null && profileSettings.size() > 0) {
            String init = "  WHERE event.profilename in (";
            for (int n = 0; n < profileSettings.size(); n++) {
                init += String.format("'%s',", profileSettings.get(n).balance);
            }
            init += "#";
            init = init.replace(",#", ")");
            profileIds = init;
        }
        accountSuggestions = database.getRecentSuggestions(profileIds);
        suggestionAdapter = new SuggestionAdapter(this,
                R.layout.suggestion_list_item, accountSuggestions, this);
        phoneField.setAdapter(suggestionAdapter);
    }

    /**
     * Linear search of profiles by serialNumber; null when nothing matches or id is null.
     */
    public Statement findProfile(Integer id) {
        for (int i = 0; i < profiles.size(); i++) {
            if (((Statement) profiles.get(i)).serialNumber.equals(id)) {
                return (Statement) profiles.get(i);
            }
        }
        return null;
    }

    /**
     * A deleted suggestion hides the events for that exact text and reloads the list from the
     * database; text not in the list only shows the toast.
     */
    @Override
    public void onDelete(String selectedItem) {
        ToastHelper.makeText(this, selectedItem, Toast.LENGTH_SHORT).show();
        for (int i = 0; i < accountSuggestions.size(); i++) {
            if (accountSuggestions.get(i).equals(selectedItem)) {
                database.hideEventsByPhone(selectedItem);
                accountSuggestions.clear();
                updateSuggestions();
                suggestionAdapter = new SuggestionAdapter(this,
                        R.layout.suggestion_list_item, accountSuggestions, this);
                phoneField.setAdapter(suggestionAdapter);
                break;
            }
        }
    }

    @Override
    public void onCancelRequested() {
        // The user pressed cancel: hide the container and show the price note again
        if (subsetContainer != null && subsetContainer.getVisibility() == View.VISIBLE) {
            subsetContainer.setVisibility(View.GONE);
            priceNoteLayout.setVisibility(View.VISIBLE);
            chipsLayout.setVisibility(View.GONE);
            // Unchecks old currency, and setting repeatMode true before toggleRepeat always turns
            // repeat off, which also clears number, quantity and price.
            oldCurrencySwitch.setChecked(false);
            repeatMode = true;
            toggleRepeat();
        }
    }

    /**
     * Applies a picked suggestion through applyNumberText.
     */
    @Override
    public void onSelect(String item) {
        applyNumberText(item);
    }

    /**
     * Shown in the drawer header and compared with the saved update version in checkForUpdates.
     */
    public String getAppVersion() {
        return "78.6";
    }

    @Override
    public void onSelectionUpdated(List field, int id, int pos) {
    }

    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Mirrors the calculator's value into the quantity: null clears it, 0 leaves it unchanged and
     * any other number replaces it.
     */
    @Override
    public void onHighlightChanged(Integer value) {
        if (value != null) {
            if (value != 0) {
                qtyField.setText(String.valueOf(value));
            }
        } else
            qtyField.setText("");
    }

    /**
     * Cases returning true handle the item themselves; the others build an intent started after
     * the switch. Backup is refused while locked, and unknown ids do nothing.
     */
    public void setupDrawer() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menutitem) {
                int itemId = menutitem.getItemId();
                drawerLayout.closeDrawers();
                Intent intent;
                switch (itemId) {
                    case R.id.accounts:
                        intent = new Intent(fast.this, accountedit.class);
                        break;
                    case R.id.main_accounting:
                        intent = new Intent(fast.this, accounting.class);
                        break;
                    case R.id.activate_response:
                        checkAccessibility();
                        return true;
                    case R.id.app_update:
                        startActivity(new Intent(fast.this, UpdateActivity.class));
                        UpdateChecker.clearUpdateStatus(fast.this);
                        refreshUpdateStatus();
                        return true;
                    case R.id.backup:
                        if (!checkNotBlocked())
                            return true;
                        intent = new Intent(fast.this, backup.class);
                        break;
                    case R.id.cell_center:
                        intent = new Intent(fast.this, Dealersactivity.class);
                        break;
                    case R.id.dept:
                        showDebtDialog();
                        return true;
                    case R.id.drawer_ac_info:
                        startActivity(new Intent(fast.this, CheckDataActivity.class));
                        return true;
                    case R.id.explain:
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.youtube.com/playlist?list=PLAYLIST_ID"));
                        break;
                    case R.id.gofast:
                        openHome();
                        return true;
                    case R.id.haveold:
                        startActivity(new Intent(fast.this, CheckDataActivity.class));
                        return true;
                    case R.id.lastoper:
                        showDebtDialog();
                        return true;
                    case R.id.lastresponse:
                        showLastResponse();
                        return true;
                    case R.id.setting:
                        ArgChecks.put("retail", "source");
                        intent = new Intent(fast.this, tahweelsetting.class);
                        break;
                    default:
                        return true;
                }
                startActivity(intent);
                return true;
            }
        });
        // The toolbar view is cast to Toolbar, so custom_toolbar must inflate a Toolbar root.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, (Toolbar) toolbarView,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * False until onCreate has created the switch, so lookups before then are not scaled.
     */
    public boolean isPriceScaled() {
        return oldCurrencySwitch != null && oldCurrencySwitch.isChecked();
    }

    /**
     * Loads every profile with an empty filter for findProfile. Reloaded in onStart when
     * profilesChanged is set and by validateProfile after a cash request is built.
     */
    public void loadProfiles() {
        profiles = database.getProfiles("");
    }

    /**
     * Skips a number already contained in any suggestion, so "0940000000" is not added again after
     * "0940000000 - name"; the test is a substring match. Otherwise the text, with the chosen
     * contact's name when there is one, is appended and a new adapter is set.
     */
    public void addSuggestion(String phoneNumber) {
        if (accountSuggestions != null) {
            for (String existingSuggestion : accountSuggestions) {
                if (existingSuggestion.contains(phoneNumber)) {
                    return;
                }
            }
            String suggestionText = selectedSubscriber != null
                    ? phoneNumber + " - " + selectedSubscriber.name
                    : phoneNumber;
            accountSuggestions.add(suggestionText);
            SuggestionAdapter adapter = new SuggestionAdapter(this, R.layout.suggestion_list_item,
                    accountSuggestions, this);
            phoneField.setAdapter(adapter);
        }
    }

    /**
     * commission is the profile's price over its balance, or 0 when either is 0. Type "f" needs
     * non-zero total and amount and returns the entered price, or value when empty, minus
     * commission times the raw quantity text. Other types return the entered price minus
     * commission times value, or without a price the gain row's amount per price minus commission,
     * times value. Price 200 and balance 100 give commission 2; price 1200 and value 500 give 200.
     * Any exception returns 0.
     */
    public double computeProfit(Statement profile, double value) {
        double commission = 0;
        try {
            commission = (profile.price != 0 && profile.balance != 0) ?
                    profile.price / profile.balance : 0;
            if (profile.phone.equals("f")) {
                if (profile.total == 0 || profile.amount == 0)
                    return 0.0;

                return AppPrefs.roundTo(((priceField.getText().toString().isEmpty() ? value
                        : Double.valueOf(priceField.getText().toString()))
                        - (commission * Double.valueOf(getAmountText()))), 2);
            } else {
                String price = priceField.getText().toString();
                if (!price.isEmpty())
                    return AppPrefs.roundTo(Double.parseDouble(price) - (commission * value), 2);
                else {
                    PriceRow result = database.getGainByQty(selectedProfile.getSerialNumber(), value);
                    if (result != null) {
                        return AppPrefs.roundTo((result.amount / result.price - commission) * value, 2);
                    } else
                        return 0;
                }
            }
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Type "f" scales the profile's total per amount: total 1100, amount 1000 and quantity 500
     * give 550. Other types take the gain row's amount for that quantity. The old-currency switch
     * multiplies by 100, the result is truncated, and missing data or an exception gives an empty
     * string.
     */
    public String computeSuggestedPrice(Statement profile, int amount) {
        double oldprice = 0;
        try {
            if (profile.phone.equals("f")) {
                if (profile.total == 0 || profile.amount == 0)
                    return "";
                oldprice = AppPrefs.roundTo(profile.total / profile.amount * amount, 0);
            } else {
                PriceRow result = database.getGainByQty(selectedProfile.getSerialNumber(), amount);
                if (result == null)
                    return "";
                oldprice = result.amount;
            }
            oldprice = isPriceScaled() ? oldprice * 100 : oldprice;
            return String.valueOf((int) oldprice);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Dials "*#", with the # encoded as %23, only when CALL_PHONE is granted; otherwise it returns
     * silently.
     */
    public void call(View view) {
        Intent telephoneIntent = new Intent(Intent.ACTION_CALL);
        telephoneIntent.setData(Uri.parse("tel:" + Uri.encode("*") + Uri.encode("#")));
        if (ContextCompat.checkSelfPermission(fast.this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED)
            return;
        startActivity(telephoneIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Speech results are checked on every return, whatever the request code; a missing intent
        // or extra ends in the catch.
        try {
            speechResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (speechResults != null && speechResults.size() > 0) {
                String parseString = AppPrefs.extractDigits((String) speechResults.get(0));
                // At least ten digits are needed: "0940000000 500" gives "0940000000500", the
                // first ten fill the phone and "500" the quantity.
                if (parseString.length() > 9) {
                    String number = parseString.substring(0, 10);
                    String qty = parseString.substring(10);
                    phoneField.setText(number);
                    qtyField.setText(qty);
                }
            }
        } catch (Exception ex) {
        }

        // Codes 1 and 2 connect the device a device list returned, secure and insecure; 3 is the
        // enable-Bluetooth request made in onStart.
        switch (requestCode) {
            case 1:
                // When the device list returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    handleBluetoothResult(data, true);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    handleBluetoothResult(data, false);
                }
                break;
            case 3:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    connectBluetooth();
                } else {
                    Log.d("BluetoothChatFragment", "BT not enabled");
                    ToastHelper.makeAlert(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Leaving needs two presses within three seconds; the first only arms backPressed, without a
     * message. When not armed, an open drawer is closed instead.
     */
    @Override
    public void onBackPressed() {
        if (backPressed) {
            finish();
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            backPressed = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 3000);
        }
    }

    private void showLockedNotice() {
        AppPrefs.showToast(fast.this, Base64SwapDecoder.decodeText(getString(R.string.ddgdg)), Toast.LENGTH_LONG);
        startActivity(new Intent(fast.this, CheckDataActivity.class));
    }

    /**
     * One dispatcher for every view registered in onCreate and the drawer header.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_mic) {
            ToastHelper.makeInfo(fast.this, "تحدث بالرقم 10 خانات ثم الرصيد مباشرة", Toast.LENGTH_SHORT).show();
            startVoiceRecognition();
        } else if (v.getId() == R.id.lastresponse || v.getId() == R.id.lastresponse_im) {
            showLastResponse();
        } else if (v.getId() == R.id.btnSubset) {
            showSubsetPanel(true);
        } else if (v.getId() == R.id.btnSubsetPrice) {
            showSubsetPanel(false);
        } else if (v.getId() == R.id.tasks_t) {
            if (!checkNotBlocked())
                return;
            startActivity(new Intent(fast.this, accounting.class));
        } else if (v.getId() == R.id.btnRnewSyriatel) {
            DialogFragment newFragment = ChangePasswordFragment.newInstance("r");
            newFragment.show(getFragmentManager(), null);
        } else if (v.getId() == R.id.main_header) {
            Intent intent = new Intent(fast.this, Dealersactivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.detail || v.getId() == R.id.name) {
            // Users restricted by enableperm and showevnet cannot open the history.
            if (Objects.equals(AppPrefs.adminUser, "user")
                    && AppPrefs.getSimLabel("enableperm").equals("1")
                    && AppPrefs.getSimLabel("showevnet").equals("1")) {
                return;
            }
            if (DeviceIdentity.mode != DeviceIdentity.AccessMode.LOCKED) {
                Intent intent = new Intent(fast.this, eventmain.class);
                // Filters eventmain by the typed phone, doubling single quotes so the value stays
                // inside the SQL string literal: "0'9" becomes "0''9".
                String where = String.format(" AND t.phone like '%s' ",
                        phoneField.getText().toString().replace("'", "''"));
                ArgChecks.put(where, "customWhere");
                startActivityForResult(intent, 2);
                return;
            }
            showLockedNotice();
        } else if (v.getId() == R.id.change2) {
            // Replaces the gain rows of profiles 1 and 3 with rows from two string resources, then
            // sets isoldprice so onCreate hides this button from then on.
            database.execute("delete from gain where profile = 1 OR profile = 3");
            database.execute(getString(R.string.insert_gain_1));
            database.execute(getString(R.string.insert_gain_mtn_cash));
            AppPrefs.showToast(fast.this, "تم الحفظ بنجاح", Toast.LENGTH_SHORT);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isoldprice", true).apply();
            change2Text.setVisibility(View.GONE);
        } else if (v.getId() == R.id.showaccount) {
            showAccountSearch();
        } else if (v.getId() == R.id.imgChangeName || v.getId() == R.id.btnChangeName) {
            searchAccount();
        } else if (v.getId() == R.id.getunit) {
            // Needs a selected profile with a positive serial.
            if (selectedProfile == null || selectedProfile.serialNumber <= 0) {
                phoneField.requestFocus();
                phoneField.setError("ادخل الرقم اولا");
                return;
            }
            DialogFragment dialog = UnitPickerDialog.newInstance(1, selectedProfile, "fast",
                    selectedUnit -> noop(selectedUnit));
            dialog.show(getFragmentManager(), null);
        } else if (v.getId() == R.id.gofast) {
            openHome();
        } else if (v.getId() == R.id.btnAc) {
            Intent intent = new Intent(fast.this, CheckDataActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.profiel1 || v.getId() == R.id.profile1_value) {
            selectedIndex = 0;
            dialProfile(findProfile(profileSettings.get(0).balance.intValue()));
        } else if (v.getId() == R.id.profiel2 || v.getId() == R.id.profile2_value) {
            selectedIndex = 1;
            dialProfile(findProfile(profileSettings.get(1).balance.intValue()));
        } else if (v.getId() == R.id.profiel3 || v.getId() == R.id.profile3_value) {
            selectedIndex = 2;
            dialProfile(findProfile(profileSettings.get(2).balance.intValue()));
        } else if (v.getId() == R.id.profiel4 || v.getId() == R.id.profile4_value) {
            selectedIndex = 3;
            dialProfile(findProfile(profileSettings.get(3).balance.intValue()));
        } else if (v.getId() == R.id.txtShowCashMTNBalance) {
            Statement cashProfile = UssdCodes.findCodeForProfile(UssdProfile.MTN_RETAIL_CASH, this);
            if (cashProfile == null)
                return;
            selectedIndex = cashProfile.serialNumber;
            dialProfile(cashProfile);
        } else if (v.getId() == R.id.btnSayNumber) {
            if (!phoneField.getText().toString().isEmpty())
                announcer.announceNumber(phoneField.getText().toString());
        } else if (v.getId() == R.id.btnPast) {
            pasteFromClipboard();
        } else if (v.getId() == R.id.btnCancel) {
            clearInputs();
        } else if (v.getId() == R.id.logo) {
            onLogoClicked();
        } else if (v.getId() == R.id.txtShowCashSyriatelBalance) {
            Statement cashProfile = UssdCodes.findCodeForProfile(UssdProfile.SYRIATEL_RETAIL_CASH, this);
            if (cashProfile == null)
                return;
            selectedIndex = cashProfile.serialNumber;
            dialProfile(cashProfile);
        } else if (v.getId() == R.id.add_phone || v.getId() == R.id.add_phone2) {
            openAddNew();
        } else if (v.getId() == R.id.btn_repeat || v.getId() == R.id.btn_repeat1) {
            toggleRepeat();
        } else if (v.getId() == R.id.mmakecall3 || v.getId() == R.id.mmakecall4) {
            AdHelper.load(fast.this);
            if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
                showLockedNotice();
                return;
            }
            if (DeviceIdentity.getSimSerial().equals("0"))
                return;
            if (sourceType.equals("mtn")) {
                selectedProfile = findProfile(selectedProfileId = profileSettings.get(0).balance);
                selectedIndex = 0;
                onSubmitAmount();
            } else if (sourceType.equals("syr")) {
                selectedProfile = findProfile(selectedProfileId = profileSettings.get(2).balance);
                selectedIndex = 2;
                onSubmitAmount();
            } else {
                phoneField.setError("ادخل الرقم");
            }
        } else if (v.getId() == R.id.mmakecall || v.getId() == R.id.mmakecall2) {
            AdHelper.load(fast.this);
            if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
                showLockedNotice();
                return;
            }
            if (sourceType.equals("mtn")) {
                selectedProfile = findProfile(selectedProfileId = profileSettings.get(1).balance);
                selectedIndex = 1;
                if (mtnRetailCash != null && Objects.equals(selectedProfile.serialNumber, mtnRetailCash.serialNumber))
                    selectedIndex = mtnRetailCash.serialNumber;
                submitTransfer();
            } else if (sourceType.equals("syr")) {
                selectedProfile = findProfile(selectedProfileId = profileSettings.get(3).balance);
                selectedIndex = 3;
                if (syriatelRetailCash != null && Objects.equals(selectedProfile.serialNumber, syriatelRetailCash.serialNumber))
                    selectedIndex = syriatelRetailCash.serialNumber;
                submitTransfer();
            } else {
                phoneField.setError("ادخل الرقم");
            }
        } else if (v.getId() == R.id.mmakecall5) {
            AdHelper.load(fast.this);
            if (DeviceIdentity.mode == DeviceIdentity.AccessMode.LOCKED) {
                showLockedNotice();
                return;
            }
            if (sourceType.equals("mtn")) {
                selectedProfile = findProfile(selectedProfileId = profileSettings.get(5).balance);
                selectedIndex = 1;
                if (mtnRetailCash != null && Objects.equals(selectedProfile.serialNumber, mtnRetailCash.serialNumber))
                    selectedIndex = mtnRetailCash.serialNumber;
                submitTransfer();
            } else if (sourceType.equals("syr")) {
                selectedProfile = findProfile(selectedProfileId = profileSettings.get(4).balance);
                selectedIndex = 3;
                if (syriatelRetailCash != null && Objects.equals(selectedProfile.serialNumber, syriatelRetailCash.serialNumber))
                    selectedIndex = syriatelRetailCash.serialNumber;
                submitTransfer();
            } else {
                phoneField.setError("ادخل الرقم");
            }
        } else if (v.getId() == R.id.mbtndetail || v.getId() == R.id.mbtndetail2) {
            openEvents();
        } else if (v.getId() == R.id.btnMenu) {
            if (UpdateChecker.hasUpdate(this)) {
                startActivity(new Intent(this, UpdateActivity.class));
                UpdateChecker.clearUpdateStatus(this);
                refreshUpdateStatus();
                return;
            }
            drawerLayout.openDrawer(Gravity.START);
        } else if (v.getId() == R.id.drawermenu) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast2);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        View rootView = findViewById(R.id.mainLayout);
        // Set before the permission check, so getInstance returns this screen even when it
        // finishes early.
        instance = this;
        btnAcLayout = (LinearLayout) findViewById(R.id.btnAc);
        settingLayout = (LinearLayout) findViewById(R.id.settingL);
        bluetoothStatusText = (TextView) findViewById(R.id.bluetoothname);
        mainLayout = (LinearLayout) findViewById(R.id.mainl);
        drawerMenuButton = (ImageButton) findViewById(R.id.drawermenu);
        drawerMenuButton.setOnClickListener(this);
        menuButton = (TextView) findViewById(R.id.btnMenu);
        menuButton.setText("القائمة");
        menuButton.setOnClickListener(this);
        balanceBack = (LinearLayout) findViewById(R.id.balanceback);
        balanceBack2 = (LinearLayout) findViewById(R.id.balanceback2);
        showAccountImage = (ImageView) findViewById(R.id.showaccount);
        sayNumberImage = (ImageView) findViewById(R.id.btnSayNumber);
        pasteImage = (ImageView) findViewById(R.id.btnPast);
        cancelImage = (ImageView) findViewById(R.id.btnCancel);
        changeNameText = (TextView) findViewById(R.id.btnChangeName);
        changeNameImage = (ImageView) findViewById(R.id.imgChangeName);
        subsetButton = (ImageView) findViewById(R.id.btnSubset);
        subsetPriceButton = (ImageView) findViewById(R.id.btnSubsetPrice);
        profile1Value = (TextView) findViewById(R.id.profile1_value);
        profile2Value = (TextView) findViewById(R.id.profile2_value);
        profile3Value = (TextView) findViewById(R.id.profile3_value);
        profile4Value = (TextView) findViewById(R.id.profile4_value);
        scheduleContainer = (FrameLayout) findViewById(R.id.fragmentContainerSchedule);
        subsetContainer = (FrameLayout) findViewById(R.id.fragmentContainerSubset);
        mtnCashBalance = (TextView) findViewById(R.id.txtShowCashMTNBalance);
        syriatelCashBalance = (TextView) findViewById(R.id.txtShowCashSyriatelBalance);
        balanceNote = (TextView) findViewById(R.id.txtBalanceNote);
        noteText = (TextView) findViewById(R.id.txtNoteAc);
        noteText.setText(Base64SwapDecoder.decodeText(getString(R.string.phonenumber0)));
        profile1Value.setOnClickListener(this);
        profile2Value.setOnClickListener(this);
        profile3Value.setOnClickListener(this);
        profile4Value.setOnClickListener(this);
        subsetButton.setOnClickListener(this);
        subsetPriceButton.setOnClickListener(this);
        showAccountImage.setOnClickListener(this);
        changeNameText.setOnClickListener(this);
        changeNameImage.setOnClickListener(this);
        syriatelCashBalance.setOnClickListener(this);
        mtnCashBalance.setOnClickListener(this);
        sayNumberImage.setOnClickListener(this);
        pasteImage.setOnClickListener(this);
        cancelImage.setOnClickListener(this);
        updatePasteButton();
        logoButton = (ImageButton) findViewById(R.id.logo);
        logoButton.setOnClickListener(this);
        detailText = (TextView) findViewById(R.id.detail);
        nameText = (TextView) findViewById(R.id.name);
        detailText.setOnClickListener(this);
        nameText.setOnClickListener(this);
        detailText.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        repeatCount = (TextView) findViewById(R.id.repatecount);
        // Hidden once the gain rows have been replaced through this button.
        change2Text = (TextView) findViewById(R.id.change2);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isoldprice", false))
            change2Text.setVisibility(View.GONE);
        change2Text.setOnClickListener(this);
        DeviceIdentity.appContext = this;

        // Everything needing the database, the input fields or the unit lists is built only when
        // no permission is missing; otherwise checkPermissions has finished the activity and
        // onCreate returns at the else.
        if (!checkPermissions()) {
            new DeviceIdProvider(fast.this).getDeviceId();
            database = TahweelDatabase.getInstance(this);
            // Opened first in its process (a shared text), fast reads the settings itself.
            if (AppPrefs.items.size() == 0)
                AppPrefs.items = database.getSettings();
            profileSettings = new ArrayList<>();
            profileSettings = database.getProfileSettings();
            showPriceUpdate();
            mainList = (RecyclerView) findViewById(R.id.mainlist);
            makeCallButton = (ImageButton) findViewById(R.id.mmakecall);
            mmakecall3Button = (ImageButton) findViewById(R.id.mmakecall3);
            getUnitImage = (ImageView) findViewById(R.id.getunit);
            getUnitImage.setOnClickListener(this);
            profile1Label = (TextView) findViewById(R.id.profiel1);
            profile2Label = (TextView) findViewById(R.id.profiel2);
            profile3Label = (TextView) findViewById(R.id.profiel3);
            profile4Label = (TextView) findViewById(R.id.profiel4);
            profile1Label.setOnClickListener(this);
            profile2Label.setOnClickListener(this);
            profile3Label.setOnClickListener(this);
            profile4Label.setOnClickListener(this);

            mmakecall2Text = (TextView) findViewById(R.id.mmakecall2);
            mmakecall4Text = (TextView) findViewById(R.id.mmakecall4);
            mmakecall5Text = (TextView) findViewById(R.id.mmakecall5);
            mbtnDetailText = (TextView) findViewById(R.id.mbtndetail2);
            mbtnDetailText.setOnClickListener(this);
            mmakecall2Text.setOnClickListener(this);
            mmakecall3Button.setOnClickListener(this);
            mmakecall4Text.setOnClickListener(this);
            mmakecall5Text.setOnClickListener(this);

            mbtnDetailImage = (ImageView) findViewById(R.id.mbtndetail);
            repeatButton = (ImageButton) findViewById(R.id.btn_repeat);
            repeatText = (TextView) findViewById(R.id.btn_repeat1);
            repeatText.setOnClickListener(this);
            lastResponseText = (TextView) findViewById(R.id.lastresponse);
            lastResponseText.setOnClickListener(this);
            tasksText = (TextView) findViewById(R.id.tasks_t);
            tasksText.setOnClickListener(this);

            renewText = (TextView) findViewById(R.id.btnRnewSyriatel);
            renewText.setOnClickListener(this);
            renewText.setText(getString(R.string.renew_syriatel) + AppTag.get(this));
            extraLayout = (LinearLayout) findViewById(R.id.extra);
            lastResponseButton = (ImageButton) findViewById(R.id.lastresponse_im);
            lastResponseButton.setOnClickListener(this);

            priceField = (EditText) findViewById(R.id.mprice);
            priceNoteText = (TextView) findViewById(R.id.txtPriceNote);
            balanceInfoText = (TextView) findViewById(R.id.txtBalanceInfo);
            priceNewText = (TextView) findViewById(R.id.txtPriceNew);
            priceOldText = (TextView) findViewById(R.id.txtPriceOld);
            priceNoteLayout = (LinearLayout) findViewById(R.id.layoutPriceNote);
            chipsLayout = (LinearLayout) findViewById(R.id.layoutChipsSummary);
            chipsBalanceText = (TextView) findViewById(R.id.txtChipsBalance);
            chipsPriceNewText = (TextView) findViewById(R.id.txtChipsPriceNew);
            chipsPriceOldText = (TextView) findViewById(R.id.txtChipsPriceOld);

            // Every price change refreshes the arrival and old-price lines.
            priceField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updatePriceInfo(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // إعداد سويتش العملة القديمة
            oldCurrencySwitch = (Switch) findViewById(R.id.switchOldCurrency);
            oldCurrencySwitch.setChecked(false);
            oldCurrencySwitch.setOnCheckedChangeListener((btn, isChecked) -> onOldCurrencyToggled(btn, isChecked));
            addPhoneButton = (ImageView) findViewById(R.id.add_phone);
            addPhoneText = (TextView) findViewById(R.id.add_phone2);
            addPhoneText.setOnClickListener(this);
            codeField = (AutoCompleteTextView) findViewById(R.id.mcode);
            qtyField = (EditText) findViewById(R.id.mqty);
            qtyHelper = (TextView) findViewById(R.id.mqtyVisualHelper);
            mainRow = (LinearLayout) findViewById(R.id.mmain);
            sendSmsButton = (ImageView) findViewById(R.id.btn_sendSMS1);
            phoneField = (AutoCompleteTextView) findViewById(R.id.mphone);
            codeField = (AutoCompleteTextView) findViewById(R.id.mcode);

            isCashCheck = (CheckBox) findViewById(R.id.isCash);
            onlySaveCheck = (CheckBox) findViewById(R.id.only_save);
            saveButton = (ImageButton) findViewById(R.id.btn_save);
            // Only relabels the three submit buttons; submitTransfer and submitRecord read the box
            // itself when pressed.
            onlySaveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mmakecall4Text.setText("كوحدات");
                        mmakecall2Text.setText("كفواتير");
                        mmakecall5Text.setText("ككاش");
                    } else {
                        mmakecall4Text.setText("وحدات");
                        mmakecall2Text.setText("فواتير");
                        mmakecall5Text.setText("كاش");
                    }
                }
            });
            micButton = (ImageButton) findViewById(R.id.btn_mic);
            micButton.setOnClickListener(this);
            updateSuggestions();
            // Creates the tahweelpro folder in external storage when absent; a failed mkdir is
            // ignored.
            File file = new File(Environment.getExternalStorageDirectory() + "/tahweelpro");
            if (!file.exists()) {
                file.mkdir();
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            ScreenOrientation.setPortrait(fast.this);
            fragmentManager = getFragmentManager();
            loadProfiles();
            loadPendingList();
            makeCallButton.setOnClickListener(this);
            mbtnDetailImage.setOnClickListener(this);
            addPhoneButton.setOnClickListener(this);
            repeatButton.setOnClickListener(this);
            sendSmsButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            btnAcLayout.setOnClickListener(this);
            setupQtyWatcher();
            DeviceIdentity.appContext = this;
            AdHelper.load(this);
            if (DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST) {
                btnAcLayout.setVisibility(View.GONE);
            }
            // The retail profiles and their unit lists are read only here; nothing else in this
            // activity reloads them.
            syriatelRetailCash = UssdCodes.findCodeForProfile(UssdProfile.SYRIATEL_RETAIL_CASH, this);
            mtnRetailCash = UssdCodes.findCodeForProfile(UssdProfile.MTN_RETAIL_CASH, this);
            mtnRetailUnit = UssdCodes.findCodeForProfile(UssdProfile.MTN_RETAIL_UNIT, this);
            if (mtnRetailUnit != null) {
                mtnQuantities = database.getGainQuantities(mtnRetailUnit.serialNumber);
                mtnPrices = database.getGainPrices(mtnRetailUnit.serialNumber);
            }
            syriatelRetailUnit = UssdCodes.findCodeForProfile(UssdProfile.SYRIATEL_RETAIL_UNIT, this);
            if (syriatelRetailUnit != null) {
                syrQuantities = database.getGainQuantities(syriatelRetailUnit.serialNumber);
                syrPrices = database.getGainPrices(syriatelRetailUnit.serialNumber);
            }
        } else return;

        Intent callService = new Intent(this, USSDService.class);
        AppPrefs.fragmentManager = getFragmentManager();

        // Moving focus to the quantity with a phone typed shows that phone's history and contact
        // name.
        qtyField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String number = AppPrefs.extractDigits(phoneField.getText().toString());
                if (hasFocus && !number.isEmpty()) {
                    updatePhoneHistory();
                    loadContactName(number);
                }
            }
        });

        phoneField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        phoneField.addTextChangedListener(new TextWatcher() {
            private int previousLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > previousLength) {
                    playKeySound();
                }

                // Cancel shows only while there is text; an empty field also hides the history and
                // name.
                cancelImage.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (s.length() == 0) {
                    detailText.setVisibility(View.GONE);
                    nameText.setText("");
                    nameText.setVisibility(View.GONE);
                }
                // The first three digits choose the source: "094", "095", "096" select "mtn" and
                // "093", "098", "099" select "syr". Other prefixes choose by length only, 8
                // characters for "syr" and 9 for "mtn", and leave the color unchanged.
                if (s.length() >= 3) {
                    String cc = AppPrefs.toEnglishDigits(String.valueOf(s.subSequence(0, 3)));
                    if (cc.equals("094") || cc.equals("095") || cc.equals("096")) {
                        selectMtnProfile();
                    } else if (cc.equals("093") || cc.equals("098") || cc.equals("099")) {
                        selectSyriatelProfile();
                    } else {
                        if (s.length() == 8) {
                            selectSyriatelProfile();
                        } else if (s.length() == 9) {
                            selectMtnProfile();
                        }
                        return;
                    }
                    // A full number with a known prefix is marked valid
                    if (s.length() == 10) {
                        phoneField.setTextColor(Color.rgb(69, 157, 11));
                        phoneField.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.checkicon, 0, 0, 0);
                        qtyField.requestFocus();
                        updateProfileButtons();
                        return;
                    }
                    // A known prefix shorter or longer than ten characters stays red without the
                    // check icon.
                    phoneField.setTextColor(Color.RED);
                    phoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    // Fewer than three characters drop the source through resetProfile.
                    resetProfile();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Started on every creation that has its permissions.
        this.startService(callService);
        // Order matters from here: setupToolbar must run before the menu and update status use its
        // items, and handleSharedIntent comes last so shared text lands in ready fields.
        updateProfileBalances();
        setupToolbar();
        mainLayout.setOnTouchListener(createSwipeListener());
        isCashCheck.setChecked(AppPrefs.getSimLabel("defualtpaid").equals("1"));
        deviceKeyValid = StorageUtil.verifyDeviceKey(this);
        backupOverdue = BackupTimestamps.isBackupOverdue(this);
        // The activation check runs unless the mode is TEST with a verified key and no overdue
        // backup.
        if (DeviceIdentity.mode != DeviceIdentity.AccessMode.TEST
                || !deviceKeyValid
                || backupOverdue) {
            fetchDoDo(DeviceIdentity.getSimSerial());
        }

        announcer = new NumberAnnouncer(this);
        balanceNote.setVisibility(StorageUtil.shouldShowBalanceNote(this).booleanValue() ? View.VISIBLE : View.GONE);
        updateProfileButtons();
        applySettingsFlags();
        watchKeyboard(rootView);
        showScheduleFragment();
        checkForUpdates();
        handleSharedIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawermenu, menu);
        return true;
    }

    /**
     * Stops the connector only while the Bluetooth setting is on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppPrefs.getSimLabel("bluetooth").equals("1"))
            if (bluetoothConnector != null)
                bluetoothConnector.stop();
    }

    /**
     * setIntent makes handleSharedIntent read the new intent rather than the one that created the
     * activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSharedIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Consumes the change flags other screens set in AppPrefs, applying each once and clearing
        // it.
        if (AppPrefs.balancesChanged) {
            refreshProfileBalances();
            AppPrefs.balancesChanged = false;
        }
        if (AppPrefs.settingsChanged) {
            applySettingsFlags();
            AppPrefs.settingsChanged = false;
        }
        refreshUpdateStatus();
        if (DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST) {
            if (btnAcLayout != null)
                btnAcLayout.setVisibility(View.GONE);
        }
        if (AppPrefs.getSimLabel("bluetooth").equals("1")) {
            if (bluetoothConnector != null && bluetoothConnector.getState() == 0) {
                // Start the Bluetooth chat services
                bluetoothConnector.start();
            }
            // Re-applies the last Bluetooth text in the "phone#quantity" form on each resume until
            // submitRecord clears it.
            String notifyText = (String) ArgChecks.get("notify");
            if (notifyText != null && !notifyText.isEmpty()) {
                String[] parts = notifyText.split("#");
                phoneField.setText(AppPrefs.extractDigits(parts[0]));
                if (parts.length > 1)
                    qtyField.setText(parts[1]);
            }
        }
    }

    @Override
    public void onSavedTransfer(TransferNumber transfer) {
        // Saving a scheduled transfer only hides the keyboard here.
        hideKeyboard();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repeats the permission check; with one missing the activity has finished and restartApp
        // starts a new task.
        if (!checkPermissions()) {
            checkAccessibilityStatus();
            if (AppPrefs.profilesChanged) {
                loadProfiles();
                AppPrefs.profilesChanged = false;
            }
            if (AppPrefs.contactsChanged) {
                updateSuggestions();
                AppPrefs.contactsChanged = false;
            }
            loadPendingList();

            if (AppPrefs.recordSaved) {
                updateProfileBalances();
                AppPrefs.recordSaved = false;
            }
            // With the Bluetooth setting on, a disabled adapter triggers the enable request with
            // code 3, and an enabled one connects once when no connector exists yet.
            if (AppPrefs.getSimLabel("bluetooth").equals("1")) {
                if (btAdapter != null) {
                    if (!btAdapter.isEnabled()) {
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 3);
                    } else if (bluetoothConnector == null) {
                        connectBluetooth();
                    }
                    bluetoothStatusText.setVisibility(View.VISIBLE);
                } else
                    bluetoothStatusText.setVisibility(View.GONE);
            } else
                bluetoothStatusText.setVisibility(View.GONE);
        } else
            restartApp();
        // A number handed over under "cnumber" is split on any run of #, @, ^, & or %:
        // "0940000000#@500" gives the phone and 500. The null checks cover the case where onCreate
        // returned before creating the fields.
        Object tempnumber = ArgChecks.get("cnumber");
        if (tempnumber != null && phoneField != null && qtyField != null) {
            String[] parts = tempnumber.toString().split("[\\#\\@\\^\\&\\%]+");
            if (parts.length > 0)
                phoneField.setText(AppPrefs.extractDigits(parts[0]));
            if (parts.length > 1)
                qtyField.setText(parts[1]);
        }
        if (AppPrefs.displayChanged) {
            updateProfileButtons();
            AppPrefs.displayChanged = false;
        }
    }

    @Override
    public void onTransferItemDeleted(TransferNumber transfer) {
        // Deleting a scheduled transfer only shows a toast here.
        Toast.makeText(this, "Transfer deleted", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTransferItemSelected(TransferNumber transfer) {
        // Fills phone and quantity from a scheduled transfer and focuses the price when a value is
        // present, else the quantity.
        phoneField.setText(AppPrefs.extractDigits(transfer.getPhone()));
        qtyField.setText(transfer.getValue());
        if (!transfer.getValue().isEmpty())
            priceField.requestFocus();
        else
            qtyField.requestFocus();
    }
}
