/*
 * Sets up every test the same way. Before each test it starts both servers, puts their URLs in the
 * system properties the app reads, grants the storage permission and opens the default
 * preferences; after the test it stops the servers. The helper methods drive the main looper's
 * clock while the app's own threads do network and file work in real time. folder gives the app's
 * storage folders under external storage.
 */
package com.player.wavenet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.WaveNetServer;

/**
 * What the tests share: the stand-in server as primary and as backup behind the server setting,
 * the storage permission granted, and the clock of the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerHost {
    WaveNetServer primary;
    WaveNetServer backup;
    Application app;
    SharedPreferences prefs;

    @Before
    public void startServers() throws IOException {
        primary = WaveNetServer.start();
        backup = WaveNetServer.start();
        System.setProperty("wavenet.server", primary.url());
        System.setProperty("wavenet.server.backup", backup.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopServers() {
        primary.stop();
        backup.stop();
    }

    void store(String key, String value) {
        // commit writes synchronously, unlike apply, so the value is stored before the next
        // activity is built.
        prefs.edit().putString(key, value).commit();
    }

    /** Runs the clock, in steps, while the app's threads work, until the condition holds. */
    void runUntil(BooleanSupplier condition) {
        // The 20-second limit is wall-clock time, not the looper's clock, so a condition that
        // never holds fails with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each step moves the looper clock 200 ms and then sleeps 10 ms so background threads
            // can post their results.
            advance(200);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen that the app started next, or null. */
    String nextScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // For a class in the app's own package, getShortClassName gives a name like .WNHome, and
        // removing the dots gives WNHome. An empty queue or an intent without a component gives
        // null.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName().replace(".", "");
    }

    /** Runs the clock until the app starts a screen, and answers it. */
    String awaitScreen() {
        String[] screen = new String[1];
        // The array lets the lambda keep the screen name, because each nextScreen call takes an
        // intent off the queue.
        runUntil(() -> (screen[0] = nextScreen()) != null);
        return screen[0];
    }

    static File folder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Download/Psynage/" + name);
    }
}
