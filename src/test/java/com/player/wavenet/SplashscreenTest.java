/*
 * Tests Splashscreen's start-up. At launch the stored screenshot and APK flags are reset to false,
 * the heartbeat is set to 60000 and the stored orientation is applied. After exactly 5000 ms of
 * clock the next screen is chosen from the stored IDs, the network state and whether
 * Presentation.html is cached, and nothing opens while storage permission is denied.
 */
package com.player.wavenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class SplashscreenTest extends PlayerHost {

    Splashscreen launch() {
        return Robolectric.buildActivity(Splashscreen.class).setup().get();
    }

    void storeIds() {
        store("ClaimID", "WAVECLM1");
        store("DisplayID", "LOBBY001");
    }

    @Test
    public void resetsTheStatusAndOpensHomeAfterFiveSecondsWithNothingStored() {
        store("sending_screenshot", "true");
        store("downloading_apk", "true");
        store("ScreenOrientation", "Portrait");
        Splashscreen splash = launch();
        assertEquals("false", prefs.getString("sending_screenshot", null));
        assertEquals("false", prefs.getString("downloading_apk", null));
        assertEquals(60000, prefs.getInt("Heartbeat", 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        // Advancing 4900 ms and then 100 ms pins the delay at 5000 ms: nothing starts before it,
        // and WNHome starts at it.
        advance(4900);
        assertNull(nextScreen());
        advance(100);
        assertEquals("WNHome", nextScreen());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensTheDisplayWhenBothIdsHaveEightCharacters() {
        storeIds();
        launch();
        advance(5000);
        assertEquals("Display_Activity", nextScreen());
    }

    @Test
    public void offlineOpensTheDisplayOnlyWithACachedPresentation() throws IOException {
        storeIds();
        // With no active network the display opens only if a presentation is cached. The first
        // launch is shown to create the Presentation_Data folder, and after Presentation.html is
        // added a second launch opens Display_Activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        advance(5000);
        assertEquals("WNHome", nextScreen());
        assertTrue(folder("Presentation_Data").isDirectory());
        assertTrue(new File(folder("Presentation_Data"), "Presentation.html").createNewFile());
        launch();
        advance(5000);
        assertEquals("Display_Activity", nextScreen());
    }

    @Test
    public void withoutStoragePermissionAsksAgainAndOpensNothing() {
        // With the permission denied, the splash requests it again and starts no screen, even
        // after the full 5000 ms.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Splashscreen splash = launch();
        advance(5000);
        assertNull(nextScreen());
        assertTrue(Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
