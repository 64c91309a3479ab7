package com.brasalio.fadi.tahweelpro;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.itextpdf.text.BaseColor;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.model.AccountRecord;
import toast.ToastHelper;

/**
 * The app's shared state and helpers: the settings cache, the flags one screen sets for another to
 * refresh on return, dates and numbers, and the USSD dial.
 */
public abstract class AppPrefs {

    /**
     * What DataLoadTask loads next: totals, a page, the next page or all rows, of events or of a
     * statement.
     */
    public enum DisplayMode {
        getEventTotal, getEvent, getEventMore, GetAllEvent, getPayTotal, getPay, getPayMore, GetAllEvent_PAY
    }

    /** The app folder that holds tahweel.db. */
    public static String appFolder = Environment.getExternalStorageDirectory() + File.separator + "tahweelpro";
    /** Set once per process: the database writes its schema on first open, then clears it. */
    public static boolean schemaPending = true;
    public static String simTag = "";
    public static DisplayMode displayMode = DisplayMode.getEventTotal;
    /** "admin" or "user" once the password panel was passed. */
    public static String adminUser = "";
    public static final BaseColor lightGray = new BaseColor(230, 230, 230);
    /** The oldest event date, the default start of the date filters. */
    public static String defaultDate = "";
    /** The settings rows (AccountRecord: name and value) that getSimLabel reads. */
    public static List<AccountRecord> items = new ArrayList<>();
    /** Details added to the error notification of the next reply. */
    public static String message = "";
    /** The screen ("main" or "fast") whose balance dial waits for its reply. */
    public static String balanceScreen = "";
    /** The profile whose balance was dialled. */
    public static Statement balanceProfile;
    /** Set by a transfer's dial: the next carrier reply belongs to the newest event. */
    public static boolean sent = false;
    public static String pendingNumber = "";
    public static FragmentManager fragmentManager;
    public static int selectedIndex = 0;
    public static boolean verbose = false;
    public static boolean debug = false;

    // Refresh flags: set where the data changes, read and cleared by MainActivity and fast.
    /** Balances changed (a successful reply). */
    public static boolean balancesChanged = false;
    /** The contacts and suggestions changed. */
    public static boolean contactsChanged = false;
    /** The settings changed. */
    public static boolean settingsChanged = false;
    /** The profiles changed. */
    public static boolean profilesChanged = false;
    /** The display switches changed. */
    public static boolean displayChanged = false;
    /** A transfer or purchase was saved. */
    public static boolean recordSaved = false;

    private static final List<String> errorKeywords = new ArrayList<>();

    /** Turns Arabic-Indic digits typed into a field into English ones. */
    public static final InputFilter digitFilter = (source, start, end, dest, dstart, dend) -> {
        String text = source.subSequence(start, end).toString();
        String converted = toEnglishDigits(text);
        return converted.equals(text) ? null : converted;
    };

    /**
     * The value of a setting, or "" when the cache holds none.
     */
    public static String getSimLabel(String key) {
        for (AccountRecord setting : items) {
            if (key.equals(setting.name))
                return setting.phone == null ? "" : setting.phone;
        }
        return "";
    }

    /**
     * The words that mark a carrier reply as a failure.
     */
    public static void initErrorMessages() {
        if (errorKeywords.isEmpty())
            errorKeywords.addAll(Arrays.asList("عذرا", "عذراً", "خطأ", "خطا", "فشل", "غير كاف", "غير صحيح",
                    "لا يمكن", "غير مسجل", "MMI", "يوجد مشكلة", "النظام لا", "error", "Error", "failed", "invalid"));
    }

    public static boolean containsErrorKeyword(String text) {
        if (text == null)
            return false;
        initErrorMessages();
        for (String keyword : errorKeywords) {
            if (text.contains(keyword))
                return true;
        }
        return false;
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Calendar.getInstance().getTime());
    }

    /**
     * Today moved by the given number of days, as yyyy/MM/dd.
     */
    public static String getDateOffset(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(calendar.getTime());
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
    }

    public static String getCurrentHourMinute() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(Calendar.getInstance().getTime());
    }

    public static double currentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Opens a date picker on today; the chosen day is written to the view as yyyy/MM/dd.
     */
    public static void showDatePicker(final TextView dateView, Activity activity) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(activity, (view, year, month, day) ->
                dateView.setText(year + "/" + padTwoDigits(month + 1) + "/" + padTwoDigits(day)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static String padTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    public static String toEnglishDigits(String text) {
        if (text == null)
            return null;
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669')
                c = (char) ('0' + c - '\u0660');
            else if (c >= '\u06F0' && c <= '\u06F9')
                c = (char) ('0' + c - '\u06F0');
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Only the digits of the text, Arabic-Indic ones turned into English.
     */
    public static String extractDigits(String text) {
        return text == null ? "" : toEnglishDigits(text).replaceAll("[^0-9]", "");
    }

    /**
     * Trimmed, with English digits: the form names and numbers are stored in.
     */
    public static String normalizeText(String text) {
        return text == null ? "" : toEnglishDigits(text).trim();
    }

    public static boolean isAllDigits(String text) {
        return text != null && text.matches("[0-9]+");
    }

    public static boolean isInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static double roundTo(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    /**
     * A whole number without decimals, anything else as it is.
     */
    public static String doubleToString(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /**
     * Grouped thousands and at most two decimals, e.g. 12,500.5.
     */
    public static String formatNumber(double value) {
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatWithHighlight(int value) {
        return formatNumber(value);
    }

    /**
     * False, with an error on the field, when it is empty.
     */
    public static boolean validateNotEmpty(EditText field) {
        if (field.getText().toString().trim().isEmpty()) {
            field.setError("مطلوب");
            return false;
        }
        return true;
    }

    public static void showToast(Context context, String text, int duration) {
        ToastHelper.makeText(context, text, duration).show();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", text));
    }

    /**
     * Offers the file to the apps that take it.
     */
    public static void shareFile(String path, Activity activity) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, "مشاركة"));
    }

    /**
     * Dials the USSD URI on the SIM slot the profile's name field holds ("0" is the first SIM).
     */
    public static void callWithSimOption(Statement profile, String telUri, Activity activity) {
        int slot = isInteger(profile.name) ? Integer.parseInt(profile.name) : 0;
        callWithSlot(telUri, slot, activity);
    }

    /**
     * Starts ACTION_CALL of the tel: URI on the given SIM slot. Its reply is an event's answer only
     * where a transfer marks it so after the dial.
     */
    public static void callWithSlot(String telUri, Integer slot, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(telUri));
        intent.putExtra("com.android.phone.extra.slot", slot);
        intent.putExtra("simSlot", slot);
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelecomManager telecom = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
            List<PhoneAccountHandle> accounts = telecom.getCallCapablePhoneAccounts();
            if (slot >= 0 && slot < accounts.size())
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts.get(slot));
        }
        sent = false;
        activity.startActivity(intent);
    }
}
