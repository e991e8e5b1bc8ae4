/*
 * Both server URLs go into system properties before any activity is built, so the player reads
 * them from its first screen on. The loop drives the main looper's clock in one-second steps and
 * follows each started intent in turn. The previous controller is paused and stopped before the
 * next screen is built, and it is destroyed only when it has finished itself. Intents that name no
 * component are printed but not opened.
 */
package com.player.wavenet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.WaveNetServer;

/**
 * The start: runs the player as Android would, with Robolectric as its host. It starts the
 * stand-in WaveNet server as primary and as backup, points the player at them, grants the
 * permissions that the app asks for, launches Splashscreen, lets the clock run, starts each
 * activity that the app starts and prints each screen that opens. It ends once no screen has
 * opened for 30 seconds of the clock. Run it with: mvn -B test -Dtest=PlayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        WaveNetServer primary = WaveNetServer.start();
        WaveNetServer backup = WaveNetServer.start();
        System.setProperty("wavenet.server", primary.url());
        System.setProperty("wavenet.server.backup", backup.url());
        Application app = RuntimeEnvironment.getApplication();
        // These grants go to the application shadow before Splashscreen is built, so its
        // permission checks find them already granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.CHANGE_WIFI_STATE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Splashscreen.class);
        ActivityController<? extends Activity> current = open(Splashscreen.class, launch);
        // quiet counts empty steps in a row, and any started intent resets it to 0. For example,
        // an intent found in one step is followed by the loop's increment to 1, so 29 further
        // empty steps end the run.
        for (int quiet = 0; quiet < 30; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // idleFor only advances the main looper's clock; the real 50 ms sleep gives the app's
            // background threads wall-clock time to post their results.
            Thread.sleep(50);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            quiet = 0;
            // An intent with no component names no class to build, so it is only printed; it still
            // counts as activity, because quiet was reset above.
            if (next.getComponent() == null) {
                System.out.println("Intent: " + next.getAction() + " " + next.getData());
                continue;
            }
            // An activity that called finish is destroyed; one that did not is only stopped, so it
            // stays as a paused-and-stopped screen behind the new one.
            if (current.get().isFinishing()) {
                current.pause().stop().destroy();
            } else {
                current.pause().stop();
            }
            // The class is loaded by name and checked to be an Activity, then built with the same
            // intent so the new screen sees its action, data and extras.
            current = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        System.out.println("Ended on " + current.get().getClass().getSimpleName());
        primary.stop();
        backup.stop();
    }

    private static ActivityController<? extends Activity> open(Class<? extends Activity> screen, Intent intent) {
        System.out.println("Screen: " + screen.getSimpleName());
        // setup takes the activity through create, start, resume and visible, so the returned
        // screen is already shown.
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
