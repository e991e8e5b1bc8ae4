/*
 * Tests the boot receiver by broadcasting BOOT_COMPLETED. With Launch_on_Boot set to true it
 * starts Splashscreen and posts an ongoing notification with id 1 on channel2. With no stored
 * value it stores false and neither starts nor posts anything.
 */
package com.player.wavenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class StartAtBootReceiverTest extends PlayerHost {

    void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // advance(0) runs the main looper's pending tasks, which delivers the broadcast without
        // moving the clock.
        advance(0);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startsTheSplashscreenAndPostsTheOngoingNotificationWhenLaunchOnBootIsTrue() {
        store("Launch_on_Boot", "true");
        boot();
        assertEquals("Splashscreen", nextScreen());
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("channel2", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("channel2", notifications().getNotificationChannel("channel2").getId());
    }

    @Test
    public void anUnsetValueIsStoredAsFalseAndNothingStarts() {
        boot();
        assertEquals("false", prefs.getString("Launch_on_Boot", null));
        assertNull(nextScreen());
        assertEquals(0, shadowOf(notifications()).size());
    }
}
