/*
 * Runs once when the application process starts, before any activity or receiver, so DroidNet is
 * set up and the notification channel exists before anything uses them.
 */
package com.player.wavenet;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.droidnet.DroidNet;

/**
 * Gives DroidNet the application context and creates the notification channel "channel2" that
 * StartAtBootReceiver posts on.
 */
public class WaveNetApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DroidNet.init(this);
        // Notification channels exist only from API 26 (O); on older releases notifications are
        // posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel2", "WaveNet Player", NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
