/*
 * Shows the SIM-based device code and lets the user register a store or recover an earlier
 * activation from a server. When activation is confirmed, the app restarts. onCreate binds views,
 * reads the stored identity and the needVer argument, shows the formatted serial with a QR image,
 * derives expectedCode and starts an asynchronous config fetch. From then on, clicks drive the
 * screen. A server serial activates only when its digits match expectedCode's; signup only shows
 * the server's reply. The loaded AppConfig decides whether the update card and purchase button
 * appear, and supplies the purchase screen's extras.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.dodo.APIinterface;
import com.brasalio.fadi.tahweelpro.dodo.AppConfig;
import com.brasalio.fadi.tahweelpro.dodo.AppConfigResponse;
import com.brasalio.fadi.tahweelpro.dodo.Content;
import com.brasalio.fadi.tahweelpro.dodo.DODO;

import app.dialogs.Base64SwapDecoder;
import app.dialogs.BackupTimestamps;
import app.dialogs.QrCodeUtils;
import app.dialogs.StorageUtil;
import app.model.ArgChecks;
import app.model.BaseActivity;
import network.ApiClient;
import toast.ToastHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckDataActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate. Used to read the stored identity and, on activation, to save the new one.
     */
    TahweelDatabase prefs;
    /**
     * Encoded SIM serial, or the encoded device id in verbose mode. A server serial must match its
     * digits to activate.
     */
    String expectedCode;
    private final String constantValue = "123880x033s";
    /**
     * Identity read from settings. In TEST mode it is shown as the serial.
     */
    private String userIdentity = "0";
    /**
     * Taken from the needVer argument. When true, the have-old link is shown and signup uses the
     * update endpoint.
     */
    private boolean needVerification = false;
    private TextView contactUsView;
    private TextView codeView;
    private TextView serialView;
    private EditText storeNameInput;
    private EditText storeOwnerInput;
    private EditText whatsappInput;
    private RadioButton type2Radio;
    private RadioButton type1Radio;
    private TextView haveOldView;
    private Button signupButton;
    private ProgressBar progressBar;
    private TextView deviceNameView;
    private TextView acNoteView;
    private TextView versionView;
    private TextView androidVersionNoteView;
    ScrollView itemsScroll;
    LinearLayout notesLayout;
    private TextView acTermsView;
    Button acceptButton;
    ImageView qrImage;
    private CardView updateLayout;
    private Button updateButton;
    private Button purchaseButton;
    private TextView newVersionView;
    private View statusCard;

    /**
     * Null until loadAppConfig's request succeeds. Each method that reads it checks for null
     * first.
     */
    private AppConfig appConfig;

    /**
     * Must run after setContentView and before any other code touches the view fields. Several
     * labels are set from resource strings passed through Base64SwapDecoder.
     */
    private void bindViews() {
        codeView = findViewById(R.id.code);
        codeView.setOnClickListener(this);
        serialView = findViewById(R.id.sn);
        storeNameInput = findViewById(R.id.storeName);
        storeOwnerInput = findViewById(R.id.storeOwner);
        whatsappInput = findViewById(R.id.whatsapp);
        type2Radio = findViewById(R.id.type2);
        type1Radio = findViewById(R.id.type1);
        haveOldView = findViewById(R.id.haveold);
        haveOldView.setText(Base64SwapDecoder.decodeText(getString(R.string.haveold)));
        signupButton = findViewById(R.id.signup);
        signupButton.setText(Base64SwapDecoder.decodeText(getString(R.string.signup)));
        progressBar = findViewById(R.id.progressBar);
        // Stays invisible until a network request starts.
        progressBar.setVisibility(View.INVISIBLE);
        deviceNameView = findViewById(R.id.txtDeviceName);
        acNoteView = findViewById(R.id.txtAcNote);
        acNoteView.setText(Base64SwapDecoder.decodeText(getString(R.string.ac_note)));
        versionView = findViewById(R.id.txtVer);
        versionView.setText(Base64SwapDecoder.decodeText(getString(R.string.txtVar)));
        contactUsView = findViewById(R.id.contactus);
        contactUsView.setText(Base64SwapDecoder.decodeText(getString(R.string.contactus)));
        contactUsView.setOnClickListener(this);
        androidVersionNoteView = findViewById(R.id.txtAndroidVersionNote);
        haveOldView.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        notesLayout = findViewById(R.id.notes);
        acTermsView = findViewById(R.id.txtAcTerms);
        acTermsView.setText(Base64SwapDecoder.decodeText(getString(R.string.notes)));
        acceptButton = findViewById(R.id.accept);
        acceptButton.setText(Base64SwapDecoder.decodeText(getString(R.string.txtAccept)));
        acceptButton.setOnClickListener(this);
        itemsScroll = findViewById(R.id.items);
        qrImage = findViewById(R.id.imgQr);

        // Update card views
        updateLayout = findViewById(R.id.layoutUpdate);
        updateButton = findViewById(R.id.btnUpdate);
        purchaseButton = findViewById(R.id.btnPurchase);
        newVersionView = findViewById(R.id.txtNewVersion);
        statusCard = findViewById(R.id.cardStatus);

        updateButton.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
    }

    /**
     * Only ever makes views visible, never hides them. Without a config it leaves the screen
     * unchanged.
     */
    private void applyAppConfig() {
        if (appConfig == null) return;

        // The update card needs both a version and a link, since its button opens that link.
        if (appConfig.hasVersion() && appConfig.hasUpdateLink()) {
            String currentAppVersion = getAppVersion(this);

            if (isUpdateRequired(appConfig.applicationVersion, currentAppVersion)) {
                updateLayout.setVisibility(View.VISIBLE);
                newVersionView.setText("الإصدار " + appConfig.applicationVersion);
            }
        }

        // Purchasing is offered only outside TEST access mode.
        if (appConfig.isPaymentEnabled && DeviceIdentity.mode != DeviceIdentity.AccessMode.TEST) {
            purchaseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the form list and the version note showing. Because the list is shown directly, the
     * terms notes are skipped as well.
     */
    private void hideVerificationViews() {
        androidVersionNoteView.setVisibility(View.VISIBLE);
        qrImage.setVisibility(View.GONE);
        codeView.setVisibility(View.GONE);
        haveOldView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        notesLayout.setVisibility(View.GONE);
        itemsScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Delegates the comparison to UpdateActivity, so both screens order versions the same way.
     */
    private boolean isUpdateRequired(String serverVersion, String currentVersion) {
        return UpdateActivity.isNewerVersion(serverVersion, currentVersion);
    }

    /**
     * The SIM serial is always sent as thesn. Every other extra is added only when the config
     * reports it present, so PurchaseActivity can receive any subset of them.
     */
    private void openPurchase() {
        Intent i = new Intent(this, PurchaseActivity.class);
        i.putExtra("thesn", DeviceIdentity.getSimSerial());
        if (appConfig != null) {
            if (appConfig.hasPrice()) {
                i.putExtra("price", appConfig.applicationPrice);
            }
            if (appConfig.hasPaymentMethod() && appConfig.paymentMethod != null) {
                if (appConfig.paymentMethod.hasName()) {
                    i.putExtra("payment_method_name", appConfig.paymentMethod.name);
                }
                if (appConfig.paymentMethod.hasPaymentInfo()) {
                    i.putExtra("payment_info", appConfig.paymentMethod.paymentInfo);
                }
                if (appConfig.paymentMethod.hasQrData()) {
                    i.putExtra("qr_data", appConfig.paymentMethod.qrData);
                }
                if (appConfig.paymentMethod.hasNotes()) {
                    i.putExtra("notes", appConfig.paymentMethod.notes);
                }
                if (appConfig.paymentMethod.hasWhatsapp()) {
                    i.putExtra("whatsapp", appConfig.paymentMethod.whatsapp);
                }
            }
        }
        startActivity(i);
    }

    private void openUpdateLink() {
        // Does nothing when there is no link. If the link cannot be parsed or opened, the
        // exception is caught and only printed.
        if (appConfig == null || !appConfig.hasUpdateLink()) return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appConfig.updateLink));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSimNote() {
        // The SIM counts as detected when the displayed code, without dashes, passes
        // AppPrefs.isAllDigits.
        boolean simDetected = AppPrefs.isAllDigits(codeView.getText().toString().replace("-", ""));

        // SDK level 33 and above takes precedence: the verification views are hidden whatever the
        // SIM state.
        if (Build.VERSION.SDK_INT >= 33) {
            hideVerificationViews();
            androidVersionNoteView.setVisibility(View.VISIBLE);
            androidVersionNoteView.setText(Base64SwapDecoder.decodeText(getString(R.string.android_version_note)));
        } else if (!simDetected) {
            hideVerificationViews();
            androidVersionNoteView.setText(Base64SwapDecoder.decodeText(getString(R.string.check_sim_note)));
        } else {
            androidVersionNoteView.setVisibility(View.GONE);
        }
    }

    private void checkSerialOnServer(String code) {
        // The request is asynchronous, so the progress bar is shown here and hidden in both
        // callbacks.
        progressBar.setVisibility(View.VISIBLE);
        APIinterface api = ApiClient.getClient().create(APIinterface.class);
        api.getDoDo(code, "API").enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                ToastHelper.make(CheckDataActivity.this, getResources().getString(R.string.prob), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onResponse(Call call, Response response) {
                progressBar.setVisibility(View.INVISIBLE);
                Content content = (Content) response.body();
                if (content != null && content.getDODO() != null) {
                    // With a record present there are three outcomes. A null sn1 or "0" each show
                    // a message; any other value is displayed and tried for activation.
                    if (content.getDODO().sn1 == null) {
                        Toast toast = ToastHelper.make(CheckDataActivity.this, Base64SwapDecoder.decodeText(getResources().getString(R.string.dkdk)), Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (!content.getDODO().sn1.equals("0")) {
                        serialView.setText(content.getDODO().sn1);
                        activateAndRestart(content.getDODO().sn1);
                    } else {
                        Toast toast = ToastHelper.make(CheckDataActivity.this, Base64SwapDecoder.decodeText(getResources().getString(R.string.ekekek)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    // An empty body or a missing record shows a message and clears the serial
                    // view.
                    Toast toast = ToastHelper.make(CheckDataActivity.this, Base64SwapDecoder.decodeText(getResources().getString(R.string.dkdkd)), Toast.LENGTH_LONG);
                    toast.show();
                    serialView.setText("");
                }
            }
        });
    }

    private void sendSignup() {
        DODO dODO = new DODO();
        dODO.storeName = storeNameInput.getText().toString();
        dODO.storeOwner = storeOwnerInput.getText().toString();
        dODO.whatsapp = whatsappInput.getText().toString();
        // type is "1" when type1Radio is checked and "2" otherwise. The code is the displayed one
        // with dashes removed.
        dODO.type = type1Radio.isChecked() ? "1" : "2";
        dODO.code = codeView.getText().toString().replace("-", "");
        dODO.simid = DeviceIdentity.getSimSerial();
        dODO.devicename = buildDeviceInfo();
        dODO.deviceversion = Build.VERSION.RELEASE;
        dODO.appversoin = getAppVersion(this);
        dODO.source = "API";
        progressBar.setVisibility(View.VISIBLE);
        APIinterface api = ApiClient.getClient().create(APIinterface.class);
        // The re-install mode ("تثبيت التفعيل") updates the store; otherwise it is registered new.
        // Only the server's message is shown: its answer activates nothing here.
        boolean reinstall = needVerification || DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST;
        (reinstall ? api.storeUpdate(dODO) : api.storeNew(dODO)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                ToastHelper.make(CheckDataActivity.this, getResources().getString(R.string.prob), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onResponse(Call call, Response response) {
                progressBar.setVisibility(View.INVISIBLE);
                Content content = (Content) response.body();
                // Falls back to a resource message when the body or its message is missing.
                String message = content != null && content.getMessage() != null ? content.getMessage()
                        : Base64SwapDecoder.decodeText(getResources().getString(R.string.dkdkd));
                // Success styling needs an explicit TRUE; a null or false flag gets the error
                // style.
                Toast toast = content != null && Boolean.TRUE.equals(content.getSuccess())
                        ? ToastHelper.success(CheckDataActivity.this, message, Toast.LENGTH_LONG)
                        : ToastHelper.error(CheckDataActivity.this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Compares the AppPrefs.extractDigits results of both codes. On a mismatch nothing happens and
     * no message is shown. On a match, the identity, check time and device key are saved first,
     * because restartApp ends the process.
     */
    private void activateAndRestart(String serverCode) {
        String serverDigits = AppPrefs.extractDigits(serverCode);
        String expectedDigits = AppPrefs.extractDigits(expectedCode);
        if (serverDigits.equals(expectedDigits)) {
            prefs.setIdentity(expectedCode);
            BackupTimestamps.recordCheckTime(this);
            StorageUtil.storeDeviceKey(serverDigits, this);
            restartApp();
        }
    }

    private void copyCodeToClipboard() {
        String rawCode = codeView.getText().toString();
        if (rawCode == null || rawCode.isEmpty()) return;
        // The copied text leaves out the dashes added for display.
        String plainCode = rawCode.replace("-", "");
        AppPrefs.copyToClipboard(this, plainCode);
        ToastHelper.make(this, "تم نسخ الكود", Toast.LENGTH_SHORT).show();
    }

    private void loadAppConfig() {
        try {
            APIinterface api = ApiClient.getClient().create(APIinterface.class);
            // A failed request is ignored. appConfig then stays null and applyAppConfig is never
            // called.
            api.getAppConfig().enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                }
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful() && response.body() != null) {
                        AppConfigResponse result = (AppConfigResponse) response.body();
                        // Only a body that reports success replaces appConfig.
                        if (result.isSuccess()) {
                            appConfig = result.data;
                            applyAppConfig();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same string is shown on screen and sent as devicename at signup: manufacturer, model,
     * Android release and app version.
     */
    public String buildDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " [" + Build.VERSION.RELEASE + "] [" + getAppVersion(this) + "]";
    }

    /**
     * Launches the app's entry activity in a fresh task, then ends the process with System.exit.
     * If the package has no launch intent, nothing happens.
     */
    public void restartApp() {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing identity against the bound view fields.
        if (v == acceptButton) {
            notesLayout.setVisibility(View.GONE);
            itemsScroll.setVisibility(View.VISIBLE);
        } else if (v == haveOldView) {
            String code = codeView.getText().toString().replace("-", "");
            boolean isDigits = AppPrefs.isAllDigits(code);
            // The server check runs only when the code is non-empty and its dash-free form passes
            // isAllDigits.
            if (!codeView.getText().toString().isEmpty() && isDigits) {
                checkSerialOnServer(code);
            }
        } else if (v == contactUsView) {
            startActivity(new Intent(this, Dealersactivity.class));
        } else if (v == codeView) {
            copyCodeToClipboard();
        } else if (v == updateButton) {
            openUpdateLink();
        } else if (v == purchaseButton) {
            openPurchase();
        } else if (v == signupButton) {
            sendSignup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_data_activity);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        bindViews();

        prefs = TahweelDatabase.getInstance(this);
        userIdentity = prefs.getSettingValue("identity");

        signupButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));

        needVerification = false;
        // needVer is read through ArgChecks. When present, it is cast to Boolean.
        Object passedValue = ArgChecks.get("needVer");
        if (passedValue != null) {
            needVerification = (Boolean) passedValue;
        }

        // Both needVerification and TEST mode relabel signup for re-install. TEST mode also shows
        // the stored identity as a disabled serial and skips the terms and status card.
        if (needVerification) {
            haveOldView.setVisibility(View.VISIBLE);
            signupButton.setText("تثبيت التفعيل");
            serialView.setText("");
        } else if (DeviceIdentity.mode == DeviceIdentity.AccessMode.TEST) {
            haveOldView.setVisibility(View.GONE);
            signupButton.setText("تثبيت التفعيل");
            serialView.setEnabled(false);
            serialView.setText(userIdentity);
            notesLayout.setVisibility(View.GONE);
            itemsScroll.setVisibility(View.VISIBLE);
            statusCard.setVisibility(View.GONE);
        }

        String sim = DeviceIdentity.getSimSerial();
        // A serial of "0" marks a SIM that cannot be read. The code view then shows an error text,
        // and both views are disabled and coloured red.
        if (sim.equals("0")) {
            codeView.setText("لا يمكن الوصول إلى الشريحة");
            codeView.setEnabled(false);
            codeView.setTextColor(Color.RED);
            serialView.setText("");
            serialView.setEnabled(false);
            serialView.setTextColor(Color.RED);
        } else {
            StringBuilder formatted = new StringBuilder();
            // Inserts a dash after the 4th and 7th characters, so 1234567890 becomes 1234-567-890.
            // The QR image encodes the serial without dashes.
            for (int i = 0; i < sim.length(); i++) {
                formatted.append(sim.charAt(i));
                if (i == 3) formatted.append("-");
                if (i == 6) formatted.append("-");
            }
            codeView.setText(formatted.toString());
            Bitmap qrBitmap = QrCodeUtils.createQrBitmap(formatted.toString().replace("-", ""));
            qrImage.setImageBitmap(qrBitmap);
        }

        // Computed from getSimSerial in every case, including a serial of "0".
        expectedCode = DeviceIdentity.encodeNumber(DeviceIdentity.getSimSerial());

        // In verbose mode the device id replaces the SIM as both the shown code and the expected
        // code. The code turns green when the current serial text already matches.
        if (AppPrefs.verbose) {
            codeView.setText(DeviceIdentity.getDeviceId());
            expectedCode = DeviceIdentity.encodeNumber(DeviceIdentity.getDeviceId());
            if (AppPrefs.extractDigits(serialView.getText().toString()).equals(AppPrefs.extractDigits(expectedCode))) {
                codeView.setTextColor(Color.GREEN);
            }
        }

        // Must run after the code view is filled, since it tests that text.
        updateSimNote();
        deviceNameView.setText(buildDeviceInfo());
        // The config arrives asynchronously and may change the update and purchase views after the
        // screen is already showing.
        loadAppConfig();
    }
}
