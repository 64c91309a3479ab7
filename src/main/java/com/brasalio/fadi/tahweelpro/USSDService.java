/*
 * An accessibility service that watches window changes in the phone app. It handles only
 * AlertDialog windows, dismisses each one with a Back action, and shows its text again in the
 * app's own mydailog screen. Shared AppPrefs flags decide what else happens: sent marks a transfer
 * reply, whose translated text is stored with updateResponse, while balanceScreen and
 * balanceProfile ask processUssdMessage to parse a balance, insert it as a row and refresh the
 * screen that balanceScreen names. translateMessage cleans and translates the text before it is
 * stored, notified or shown.
 */
package com.brasalio.fadi.tahweelpro;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import app.model.ArgChecks;

import com.brasalio.fadi.tahweelpro.dodo.MyApp;

public class USSDService extends AccessibilityService {

    public static String TAG = "USSD";
    private TahweelDatabase database;
    /**
     * Incremented before each notify, so the first notification uses id 2 and each later one gets
     * a new id instead of replacing the last.
     */
    int notificationId = 1;
    fast fastService;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        Log.d(TAG, "onAccessibilityEvent");

        // getText returns a list, so its toString wraps the text in brackets with commas between
        // items; translateMessage strips those marks.
        String message = event.getText().toString();


        String ussdDialogClassName = "android.app.AlertDialog";
        if (!event.getClassName().equals(ussdDialogClassName)) {
            return;
        }
        // Back is sent before any handling so the system dialog closes; the text was already
        // copied above.
        performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);

        // A transfer's dial sets sent, a balance dial sets balanceScreen; any other reply is only
        // shown: nothing is stored, notified or parsed.
        if (!AppPrefs.sent && AppPrefs.balanceScreen.isEmpty()) {
            showMessageDialog(message);
            return;
        }

        boolean transfer = AppPrefs.sent;
        // Cleared at once so the next dialog is not taken for a transfer reply.
        AppPrefs.sent = false;
        // Prepare the broadcast using intent filter
        Intent refreshReportsFragment = new Intent("com.times.ussd.action.REFRESH");

        refreshReportsFragment.putExtra(
            "message",
            message);

        String response = translateMessage(message);

        database = TahweelDatabase.getInstance(this);

        if (transfer)
            database.updateResponse(response, 1);

        int flag = 0;
        // Needs the enableNofit label set to "1" and an error keyword; flag stays 0, so
        // showNotification picks the red icon.
        if (AppPrefs.getSimLabel("enableNofit").equals("1") && AppPrefs.containsErrorKeyword(message)) {
            showNotification(message, flag);
        }
        // Balance parsing needs updatebalance not "-1", a balanceScreen and a balanceProfile.
        // processUssdMessage clears the last two.
        if (!AppPrefs.getSimLabel("updatebalance").equals("-1") && !AppPrefs.balanceScreen.isEmpty() && AppPrefs.balanceProfile != null) {
            processUssdMessage(message);
        }
        showMessageDialog(message);

    }

    /**
     * Reads the balance from the operator's reply, stores it as an automatic
     * update row and refreshes the active screen.
     */
    private void processUssdMessage(String message) {
        // A message with neither keyword returns before the reset at the end, leaving
        // balanceProfile and balanceScreen set for the next dialog.
        if (message.contains("مسبق الدفع")) {
            TransactionRecord statementRow = new TransactionRecord();

            statementRow.flag = 1;
            statementRow.code = AppPrefs.getCurrentDate();
            statementRow.date = AppPrefs.getCurrentHourMinute();
            statementRow.note = "o";

            String amount;

            String[] parts = message.split("الدفع");  // تقسيم الرسالة عند كلمة "الدفع"

            // Exactly three parts means the word occurs twice with text after the second. Any
            // other count skips parsing but still reaches the reset below.
            if (parts.length == 3) {
                String segment = "";
                // The balance profile's time text picks the part: *150* takes the text between the
                // two occurrences and *154* the text after the second. Any other code, like an
                // empty amount, returns without the reset.
                if (AppPrefs.balanceProfile.time.contains("*150*")) {
                    segment = parts[1];
                    // All digits and dots in the segment are joined, so "for 3 days 50.5" yields
                    // "350.5".
                    // Dots not between two digits, as in "S.P." or a full stop, are dropped.
                    amount = segment.replaceAll("[^\\d.]|(?<!\\d)\\.|\\.(?!\\d)", "");  // إزالة جميع الحروف ماعدا الأرقام والنقطة العشرية
                } else if (AppPrefs.balanceProfile.time.contains("*154*")) {
                    segment = parts[2];
                    amount = segment.replaceAll("[^\\d.]|(?<!\\d)\\.|\\.(?!\\d)", "");  // Remove non-numeric characters
                } else
                    return;
                if (amount.isEmpty())
                    return;
                if (amount.contains(",")) {
                    amount = amount.replace(",", ".");
                }

                statementRow.amount = Double.valueOf(amount);
                // count keeps the integer part by truncation, so 350.5 gives 350.
                statementRow.count = (int) Double.parseDouble(amount);

                statementRow.level = AppPrefs.balanceProfile.serialNumber;
                statementRow.title = "تحديث تلقائي";
                statementRow.prefix = "y";
                database.insertOpeningPurchase(statementRow);

                // refresh list
                if (AppPrefs.balanceScreen.equals("fast")) {
                    // Each target screen is reached through its static getInstance; when that
                    // returns null the row is still stored but nothing is refreshed.
                    fastService = fast.getInstance();
                    if (fastService != null)
                        fastService.updateProfileBalances();
                } else if (AppPrefs.balanceScreen.equals("main")) {
                    new MainActivity();
                    MainActivity mainActivity = MainActivity.getInstance();

                    if (mainActivity != null) {
                        mainActivity.onProfileIdChanged(AppPrefs.balanceProfile.serialNumber);
                    }
                }
            }
        } else if (message.contains("رصيدك")) {
            TransactionRecord statementRow = new TransactionRecord();

            statementRow.flag = 1;
            statementRow.code = AppPrefs.getCurrentDate();
            statementRow.date = AppPrefs.getCurrentHourMinute();
            statementRow.note = "o";
            // The amount is the first number after the word; grouping commas are dropped first.
            String amount = message.replace(",", "").replaceAll("(?s).*?رصيدك\\D*(\\d+(\\.\\d+)?)?.*", "$1");
            if (amount.isEmpty())
                return;
            if (amount.contains(",")) {
                amount = amount.replace(",", ".");
            }
            // For "رصيدك 1,250.75" the comma is removed and $1 yields 1250.75, so count is 1250.
            // With no digits after the word the optional group is empty and the method returns.
            statementRow.amount = Double.valueOf(amount);
            statementRow.count = (int) Double.parseDouble(amount);


            statementRow.level = AppPrefs.balanceProfile.serialNumber;
            statementRow.title = "تحديث تلقائي";
            statementRow.prefix = "y";
            database.insertOpeningPurchase(statementRow);

            // refresh list
            if (AppPrefs.balanceScreen.equals("fast")) {
                fastService = new fast();
                fastService = fast.getInstance();
                if (fastService != null)
                    fastService.updateProfileBalances();
            } else if (AppPrefs.balanceScreen.equals("main")) {
                new MainActivity();
                MainActivity mainActivity = MainActivity.getInstance();

                if (mainActivity != null) {
                    mainActivity.onProfileIdChanged(AppPrefs.balanceProfile.serialNumber);
                }
            }

        } else
            return;

        // Reached after a stored row, or from the first branch when the split gave other than
        // three parts; after this the next dialog is not parsed as a balance.
        AppPrefs.balanceProfile = null;
        AppPrefs.balanceScreen = "";
    }

    private void showMessageDialog(String message) {

        try {
            // Create an intent to start the dialog activity
            Intent intent = new Intent(this, mydailog.class);
            // The translated text reaches mydailog under "msg" through ArgChecks, not as an Intent
            // extra.
            ArgChecks.putValue(translateMessage(message), "msg");
            // NEW_TASK is required to start an activity from a service; any failure to start is
            // swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception ex) {
        }
    }


    /**
     * AppPrefs.message is appended once and then cleared, so it does not repeat in the next
     * notification.
     */
    private void showNotification(String reply, int icon) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher)

            .setContentTitle("تطبيق تحويل الرصيد")
            .setAutoCancel(true)
            .setContentText(translateMessage(reply) + AppPrefs.message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(translateMessage(reply) + AppPrefs.message));
        notificationId++;
        AppPrefs.message = "";

        Intent intent = new Intent(this, eventmain.class);
        // showErorr is set when the notification is built, not when it is tapped.
        ArgChecks.putValue("yes", "showErorr");

        // to be able to launch your activity from the notification
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the pending intent of any earlier
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setContentIntent(pendingIntent);
        if (AppPrefs.containsErrorKeyword(reply))
            notification.setSubText("يرجى التاكد من التحويل");
        if (icon == 1)
            notification.setSmallIcon(R.mipmap.ic_launcher);
        else
            notification.setSmallIcon(R.mipmap.ic_luncher_red);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification.build());
    }

    @Override
    public void onInterrupt() {

    }


    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        Log.d(TAG, "onServiceConnected");

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = AccessibilityServiceInfo.DEFAULT;
        // Only the phone app's window state changes reach onAccessibilityEvent, where the
        // AlertDialog check narrows them further.
        info.packageNames = new String[]{"com.android.phone"};
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        this.setServiceInfo(info);
    }

    public String translateMessage(String str) {
        // Removes the list's brackets and commas, "OK" and "موافق" before translating; commas
        // inside numbers go too, so 1,250 becomes 1250.
        String strUpdated = str.replace("[", "").replace("]", "").replace("OK", "").replace(",", "")
            .replace("موافق", "");
        return MyApp.getTranslator().translate(strUpdated);

    }

}
