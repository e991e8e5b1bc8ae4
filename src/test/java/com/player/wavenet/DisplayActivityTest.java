/*
 * Tests Display_Activity against the server. Each test stores a claim ID and a display ID, builds
 * the activity, then changes server keys and runs the clock until the WebView, the preferences or
 * the files in Presentation_Data show the expected result. playLobby waits for the first load of
 * the local Presentation.html, so later server changes act on a display that is already playing.
 * Media files are compared byte for byte with the copies under stubs/server/media.
 */
package com.player.wavenet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DisplayActivityTest extends PlayerHost {
    ActivityController<Display_Activity> display;
    WebView webView;

    /**
     * Both IDs are committed before the activity is built, so onCreate reads them. setup leaves
     * the activity resumed before the WebView is looked up.
     */
    void play(String displayId) {
        store("ClaimID", "WAVECLM1");
        store("DisplayID", displayId);
        display = Robolectric.buildActivity(Display_Activity.class).setup();
        webView = display.get().findViewById(R.id.webview);
    }

    String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static File presentationFile(String name) {
        return new File(folder("Presentation_Data"), name);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    void playLobby() {
        play("LOBBY001");
        runUntil(() -> loaded().endsWith("Presentation.html"));
    }

    @Test
    public void downloadsThePresentationAndItsMediaAndPlaysItFromLocalFiles() throws IOException {
        playLobby();
        String html = read(presentationFile("Presentation.html"));
        assertTrue(html.contains("<img src=\"welcome.png\">"));
        assertTrue(html.contains("<video src=\"intro.mp4\""));
        assertTrue(read(presentationFile("Presentation_Offline.html")).contains("<img src=\"welcome.png\">"));
        for (String media : new String[]{"welcome.png", "intro.mp4", "background.png"}) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media", media)), Files.readAllBytes(presentationFile(media).toPath()));
        }
        // The stored version starts with the server's presentation version, 3 here; the heartbeat
        // test shows it becoming 4#&17# after presentation.welcome.version is set to 4.
        assertEquals("3#&17#", prefs.getString("Presentation_version", null));
    }

    @Test
    public void writesAndPlaysAPresentationWithoutMediaOnAFreshDevice() throws IOException {
        play("NOTICE04");
        runUntil(() -> loaded().endsWith("Presentation.html"));
        assertTrue(read(presentationFile("Presentation.html")).contains("presentation_id=\"18\""));
    }

    @Test
    public void loadsACachedPresentationWithoutDownloadingIt() throws IOException {
        // The stored version equals what the server reports and Presentation.html is already
        // present, so the activity plays the file as it is: its text is unchanged and no media is
        // fetched.
        store("Presentation_version", "3#&17#");
        assertTrue(folder("Presentation_Data").mkdirs());
        Files.write(presentationFile("Presentation.html").toPath(), "<p>cached</p>".getBytes(StandardCharsets.UTF_8));
        playLobby();
        assertEquals("<p>cached</p>", read(presentationFile("Presentation.html")));
        assertFalse(presentationFile("welcome.png").exists());
    }

    @Test
    public void loadsAScheduleUrlAsItIs() {
        play("HALL0002");
        // A schedule display loads the server's own address, so the wait is for an http URL rather
        // than a local file.
        runUntil(() -> loaded().startsWith("http"));
        assertEquals(primary.url() + "media/schedule.html", loaded());
    }

    @Test
    public void goesHomeForAnUnregisteredDisplayOrOneWithNothingAssigned() {
        play("SPARE003");
        assertEquals("WNHome", awaitScreen());
        assertEquals("SPARE003", prefs.getString("DisplayID", null));
        play("UNKNOWN1");
        assertEquals("WNHome", awaitScreen());
        assertEquals("", prefs.getString("DisplayID", null));
    }

    @Test
    public void obeysTheHeartbeatsFrequencyScreenshotRenewalAndNewVersion() throws IOException {
        playLobby();
        primary.set("display.LOBBY001.frequency", "30 SECOND");
        primary.set("display.LOBBY001.screenshots", "1##5");
        primary.set("display.LOBBY001.payment", "1");
        primary.set("presentation.welcome.version", "4");
        primary.set("presentation.welcome.images", "background.png");
        // The four results come from separate heartbeats in no fixed order, so they are awaited
        // together. The frequency 30 SECOND is then checked as 30000 ms.
        runUntil(() -> "4#&17#".equals(prefs.getString("Presentation_version", null)) && loaded().endsWith("Presentation.html")
                && !primary.screenshots("LOBBY001").isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(30000, prefs.getInt("Heartbeat", 0));
        String html = read(presentationFile("Presentation.html"));
        assertTrue(html.contains("<img src=\"background.png\">"));
        assertFalse(html.contains("welcome.png"));
        assertFalse(presentationFile("welcome.png").exists());
        assertTrue(primary.screenshots("LOBBY001").get(0).length > 0);
        AlertDialog renewal = ShadowAlertDialog.getLatestAlertDialog();
        // The renewal dialog shows the server's display message unchanged.
        assertEquals(primary.get("display.LOBBY001.message"), shadowOf(renewal).getMessage().toString());
    }

    @Test
    public void aPageThatFailsToLoadLeavesNoOldPresentationAndNoOpenProgress() {
        playLobby();
        primary.set("display.LOBBY001.presentation", "deleted");
        // Deleting the presentation on the server makes the stored version null#&null#; the wait
        // also needs the progress dialog to be closed, so the asserts never run while it is still
        // open.
        runUntil(() -> "null#&null#".equals(prefs.getString("Presentation_version", null)) && !display.get().progressDialog.isShowing());
        assertFalse(presentationFile("Presentation.html").exists());
        // With no presentation left, the WebView falls back to the bundled logo page.
        assertEquals("file:///android_asset/logo.html", loaded());
    }

    @Test
    public void emptiesTheCacheAndDownloadsThePresentationAgain() throws IOException {
        playLobby();
        File stale = presentationFile("stale.png");
        Files.write(stale.toPath(), new byte[]{1});
        primary.set("display.LOBBY001.deletecache", "1");
        // The server sets deletecache back to 0 once the app has acted on it. The wait then needs
        // the stale file gone and both the presentation and its media written again.
        runUntil(() -> "0".equals(primary.get("display.LOBBY001.deletecache")) && !stale.exists()
                && presentationFile("Presentation.html").exists() && presentationFile("welcome.png").exists());
    }

    @Test
    public void removesTheDisplayIdAndGoesHome() {
        playLobby();
        primary.set("display.LOBBY001.deletedisplay", "1");
        assertEquals("WNHome", awaitScreen());
        assertEquals("", prefs.getString("DisplayID", null));
        assertFalse(presentationFile("welcome.png").exists());
    }

    @Test
    public void downloadsTheNewestApkAndStartsItsInstaller() throws IOException {
        playLobby();
        primary.set("apk.version", "1.1");
        Intent[] install = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the array keeps the one the
        // lambda took.
        runUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        File apk = new File(folder("APK"), "1.1.apk");
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The installer gets a file provider content URI, not a file path, and the read flag lets
        // it open that URI.
        assertEquals("content://com.player.wavenet.fileprovider/apk/1.1.apk", install[0].getData().toString());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/apk/1.1.apk")), Files.readAllBytes(apk.toPath()));
        assertTrue(display.get().isFinishing());
    }

    @Test
    public void backStoresDontcomebackAndGoesHome() {
        playLobby();
        display.get().onBackPressed();
        assertEquals("true", prefs.getString("Dontcomeback", null));
        // Back starts WNHome without any clock step, so nextScreen is read at once.
        assertEquals("WNHome", nextScreen());
    }
}
