/*
 * Turns the broadcast that send scheduled into a shown notification, reading its id, icon, title,
 * text and target package from string extras. Tapping the notification launches that package and
 * dismisses it.
 */
package com.alsalin.games.worldship;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 显示send设置的推送通知(action "TUISONG")
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id and icon extras are parsed from strings, so a missing or non-numeric one throws
        // NumberFormatException and nothing is shown.
        int id = Integer.parseInt(intent.getStringExtra("id"));
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(intent.getStringExtra("package_name"));
        // The id serves as the request code with FLAG_UPDATE_CURRENT and again in notify, so a
        // later push with the same id replaces the earlier one.
        PendingIntent pi = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(Integer.parseInt(intent.getStringExtra("icon")))
                .setContentTitle(intent.getStringExtra("app_name"))
                .setContentText(intent.getStringExtra("msg"))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }
}
