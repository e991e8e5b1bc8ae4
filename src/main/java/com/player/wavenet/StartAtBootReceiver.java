/*
 * Reacts to a broadcast by reading the Launch_on_Boot preference. When it is enabled and the
 * broadcast is the boot-completed action, it starts Splashscreen in a fresh task and posts an
 * ongoing high-priority notification that reopens it when tapped.
 */
package com.player.wavenet;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class StartAtBootReceiver extends BroadcastReceiver {
    SharedPreferences Player_Display;
    boolean Launch_on_Boot;

    @Override
    public void onReceive(Context context, Intent intent) {
        Player_Display = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        try {
            // A preference that was never saved comes back null, so length throws and the catch
            // stores "false". A value containing neither word leaves Launch_on_Boot at its prior
            // value, which is false on a new instance.
            String Launch_on_Boot_Val = Player_Display.getString("Launch_on_Boot", null);
            if (Launch_on_Boot_Val.length() > 0) {
                // The value is tested for "true" first, so a value holding both words enables the
                // launch.
                if (Launch_on_Boot_Val.contains("true"))
                    Launch_on_Boot = true;
                else if (Launch_on_Boot_Val.contains("false"))
                    Launch_on_Boot = false;
            }
        } catch (Exception e) {
            Player_Display.edit().putString("Launch_on_Boot", "false").commit();
            Launch_on_Boot = false;
        }

        if (Launch_on_Boot) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent i = new Intent(context, Splashscreen.class);
                // NEW_TASK is required to start an activity from a receiver's context, and
                // CLEAR_TASK drops any activities left in that task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Posted on channel "channel2" with id 1; WNHome's onDestroy cancels all of this
                // app's notifications, which removes it.
                Notification notification = new NotificationCompat.Builder(context, "channel2")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("WaveNet Player Is Now Playing")
                        .setContentText("App is set to run on boot.")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Player is currently running."))
                        .setOngoing(true)
                        .build();
                notificationManager.notify(1, notification);
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }
        }
    }
}
