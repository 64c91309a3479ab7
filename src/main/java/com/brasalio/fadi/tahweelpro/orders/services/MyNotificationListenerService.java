/*
 * Keeps an order-system status notification current while running in the foreground. onCreate
 * registers the receiver, creates the channel on Android O and later, then calls startForeground;
 * each later broadcast re-reads AdHelper.isServiceEnabled and reposts under id 1, and onDestroy
 * unregisters the receiver.
 */
package com.brasalio.fadi.tahweelpro.orders.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.brasalio.fadi.tahweelpro.R;

import ads.AdHelper;

import helpers.ServiceHelper;

/**
 * Foreground service that shows an order-system status notification. It rebuilds that notification
 * whenever a "ServiceEnabled" broadcast arrives through LocalBroadcastManager.
 */
public class MyNotificationListenerService extends Service {


    private ServiceHelper serviceHelper;
    private NotificationManager notificationManager;
    private LocalBroadcastManager localBroadcastManager;
  /**
   * Runs on the main thread for each local "ServiceEnabled" broadcast; the intent's extras are
   * ignored and the state is read afresh from AdHelper.
   */
  private final BroadcastReceiver serviceEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification();
        }
    };

    /**
     * Chooses one of two status labels from AdHelper.isServiceEnabled and posts on channel
     * MyServiceChannel with id 1, the id startForeground used, so it replaces the foreground
     * notification instead of adding a second one.
     */
    private void updateNotification() {

        String notificationContent = "نظام الطلبات " + (AdHelper.isServiceEnabled(MyNotificationListenerService.this) ? "يعمل" : "متوقف");

        Notification notification = new NotificationCompat.Builder(this, "MyServiceChannel")

                .setContentTitle("تطبيق التحويل")

                .setContentText(notificationContent)
                .setSmallIcon(R.drawable.ic_launcher)

                .build();

        notificationManager.notify(1, notification);


    }



    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceEnabledReceiver, new IntentFilter("ServiceEnabled"));
        serviceHelper = new ServiceHelper(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26; the channel must be created before
        // startForeground posts on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MyServiceChannel", "My Service", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startForegroundNotification();
    }




    private void startForegroundNotification() {

        // Id 1 matches updateNotification, which later overwrites this initial text.
        startForeground(1,
                new NotificationCompat.Builder(this, "MyServiceChannel")
                        .setContentTitle("تطبيق التحويل")
                        .setContentText("نظام الطلبات يعمل")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .build());

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
     // Pairs with the registration in onCreate so the destroyed service receives no more
     // broadcasts.
     LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceEnabledReceiver);

    }


}
