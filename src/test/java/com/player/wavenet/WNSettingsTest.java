/*
 * Tests WNSettings by typing IDs into its two fields, clicking its buttons and reading the
 * preferences, toasts, field errors, list and next screen. Actions that reach the server are
 * awaited with runUntil; actions that need no server are checked at once. Choosing a new display
 * empties Presentation_Data, and cachedFile places a file there to prove it. The connectivity
 * tests drop the active network and broadcast the change to bring up the offline warning.
 */
package com.player.wavenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

public class WNSettingsTest extends PlayerHost {
    ActivityController<WNSettings> controller;
    WNSettings settings;

    WNSettings open() {
        controller = Robolectric.buildActivity(WNSettings.class).setup();
        settings = controller.get();
        return settings;
    }

    EditText claim() {
        return settings.findViewById(R.id.txtClaimID);
    }

    EditText display() {
        return settings.findViewById(R.id.txtDisplayid);
    }

    void enter(String claimId, String displayId) {
        claim().setText(claimId);
        display().setText(displayId);
    }

    void click(int button) {
        settings.findViewById(button).performClick();
    }

    ListView list() {
        return settings.findViewById(R.id.lv);
    }

    /** A file that a newly chosen display must empty out. */
    File cachedFile() throws IOException {
        // mkdirs answers false when the folder already exists, so each test calls this at most
        // once.
        assertTrue(folder("Presentation_Data").mkdirs());
        File file = new File(folder("Presentation_Data"), "old.png");
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void applyLooksUpTheClaimOfADisplayIdAndOpensTheDisplay() {
        open();
        // A lower-case display ID and an empty claim show that Apply upper-cases the ID and fills
        // in the claim from the server's reply.
        enter("", "lobby001");
        click(R.id.btnApply);
        runUntil(() -> "WAVECLM1".equals(claim().getText().toString()));
        assertEquals("LOBBY001", display().getText().toString());
        assertEquals("WAVECLM1", prefs.getString("ClaimID", null));
        assertEquals("LOBBY001", prefs.getString("DisplayID", null));
        assertNull(nextScreen());
        // Display_Activity starts only after a further 2000 ms of clock, not as soon as the claim
        // is filled in.
        advance(2000);
        assertEquals("Display_Activity", nextScreen());
    }

    @Test
    public void applySavesAnEightCharacterClaimAndOpensTheDisplayOnlyForAnEightCharacterDisplayId() {
        // Apply resets the stored Dontcomeback to false.
        store("Dontcomeback", "true");
        open();
        enter("waveclm1", "");
        click(R.id.btnApply);
        assertEquals("WAVECLM1", prefs.getString("ClaimID", null));
        // An empty display ID is stored as empty and opens nothing. Only the eight-character
        // hall0002 opens the display, and it is stored upper-cased.
        assertEquals("", prefs.getString("DisplayID", null));
        assertEquals("false", prefs.getString("Dontcomeback", null));
        assertEquals("Saved Current DisplayID and ClaimID", ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen());
        enter("waveclm1", "hall0002");
        click(R.id.btnApply);
        assertEquals("HALL0002", prefs.getString("DisplayID", null));
        assertEquals("Display_Activity", nextScreen());
    }

    @Test
    public void createRegistersANewDisplayUnderTheClaimAndOpensIt() throws IOException {
        open();
        File cached = cachedFile();
        enter("WAVECLM1", "");
        click(R.id.btnCreateNewDisplay);
        assertEquals("Display_Activity", awaitScreen());
        String created = prefs.getString("DisplayID", null);
        // The server creates an eight-character ID and appends it, after a space, to the claim's
        // display list.
        assertEquals(8, created.length());
        assertTrue(primary.get("claim.WAVECLM1.displays").endsWith(" " + created));
        assertEquals("WAVECLM1", prefs.getString("ClaimID", null));
        assertFalse(cached.exists());
    }

    @Test
    public void createRefusesAnEmptyShortOrUnknownClaimId() {
        open();
        enter("", "");
        click(R.id.btnCreateNewDisplay);
        // An empty claim and the four-character WAVE are refused before any request is sent.
        assertEquals("Claim ID can't be empty", claim().getError().toString());
        enter("WAVE", "");
        click(R.id.btnCreateNewDisplay);
        assertEquals("Claim ID is not Valid!", claim().getError().toString());
        // NOCLAIM1 has eight characters, so it reaches the server, which sets the same error
        // later; clearing the old error first is what lets the wait see the new one.
        enter("NOCLAIM1", "");
        claim().setError(null);
        click(R.id.btnCreateNewDisplay);
        runUntil(() -> claim().getError() != null);
        assertEquals("Claim ID is not Valid!", claim().getError().toString());
        assertNull(prefs.getString("DisplayID", null));
        assertNull(nextScreen());
    }

    @Test
    public void createWithASavedDisplayIdOpensItWithoutAsking() {
        store("DisplayID", "LOBBY001");
        open();
        enter("WAVECLM1", "");
        // With the primary stopped, the immediate start shows that a saved display ID is opened
        // without any server call.
        primary.stop();
        click(R.id.btnCreateNewDisplay);
        assertEquals("Display_Activity", nextScreen());
        assertEquals("Display ID is already available LOBBY001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadListsTheDisplaysOfTheClaimAndOpensTheClickedOne() throws IOException {
        open();
        File cached = cachedFile();
        enter("WAVECLM1", "");
        click(R.id.btnLoadDisplay);
        // The list shows display names, not IDs. Clicking item 1 stores HALL0002 and empties the
        // cache before the display opens.
        runUntil(() -> list().getAdapter() != null && list().getAdapter().getCount() == 4);
        assertEquals("Lobby", list().getAdapter().getItem(0));
        assertEquals("Notice board", list().getAdapter().getItem(3));
        shadowOf(list()).performItemClick(1);
        assertEquals("HALL0002", prefs.getString("DisplayID", null));
        assertEquals("WAVECLM1", prefs.getString("ClaimID", null));
        assertFalse(cached.exists());
        assertEquals("Display_Activity", nextScreen());
    }

    @Test
    public void loadOfAClaimWithoutDisplaysSaysNoneIsAvailable() {
        open();
        enter("EMPTYCLM", "");
        click(R.id.btnLoadDisplay);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No Pre-set Display Available, Try Creating a new one!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void loadAsksTheBackupServerWhenThePrimaryIsDown() {
        open();
        primary.stop();
        // Only the backup knows this single display, so a one-item list named Hall shows the
        // request went to the backup.
        backup.set("claim.WAVECLM1.displays", "HALL0002");
        enter("WAVECLM1", "");
        click(R.id.btnLoadDisplay);
        runUntil(() -> list().getAdapter() != null && list().getAdapter().getCount() == 1);
        assertEquals("Hall", list().getAdapter().getItem(0));
    }

    @Test
    public void loadWithDontcomebackTrueJumpsToTheDisplayOnce() {
        // With Dontcomeback true, Load opens the display at once, with no server reply, and resets
        // the flag to false.
        store("Dontcomeback", "true");
        open();
        enter("WAVECLM1", "");
        click(R.id.btnLoadDisplay);
        assertEquals("Display_Activity", nextScreen());
        assertEquals("false", prefs.getString("Dontcomeback", null));
        // The flag is now false, so the second Load lists the displays and opens nothing.
        open();
        enter("WAVECLM1", "");
        click(R.id.btnLoadDisplay);
        runUntil(() -> list().getAdapter() != null);
        assertNull(nextScreen());
    }

    @Test
    public void storesAndRestoresTheOrientationAndStartAtBoot() {
        open();
        Spinner spinner = settings.findViewById(R.id.spinner1);
        ToggleButton boot = settings.findViewById(R.id.ToggleStartAtBoot);
        // With nothing saved, the activity stores Landscape when it opens.
        assertEquals("Landscape", prefs.getString("ScreenOrientation", null));
        // Position 2 is Reverse Portrait; advance(0) lets the spinner's selection callback run.
        spinner.setSelection(2);
        advance(0);
        assertEquals("Reverse Portrait", prefs.getString("ScreenOrientation", null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, settings.getRequestedOrientation());
        boot.performClick();
        assertEquals("true", prefs.getString("Launch_on_Boot", null));
        // A new WNSettings restores both the spinner position and the toggle from the preferences,
        // and applies the orientation again.
        open();
        assertEquals(2, ((Spinner) settings.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertTrue(((ToggleButton) settings.findViewById(R.id.ToggleStartAtBoot)).isChecked());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, settings.getRequestedOrientation());
    }

    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // advance(0) runs whatever the click posted to the main looper.
        advance(0);
    }

    AlertDialog loseConnection() {
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The broadcast makes the activity recheck the network, which now has no active
        // connection, so it shows the warning.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Please Connect to the internet or your app will be disabled", shadowOf(warning).getMessage().toString());
        return warning;
    }

    @Test
    public void offlineWarningPlaysFromCacheOnlyWhenAPresentationIsCached() throws IOException {
        press(loseConnection(), AlertDialog.BUTTON_POSITIVE);
        // The positive button plays from cache only when Presentation.html exists, so an empty
        // cache gives this toast and no screen.
        assertEquals("Cache is Empty!", ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen());
        assertTrue(folder("Presentation_Data").mkdirs());
        assertTrue(new File(folder("Presentation_Data"), "Presentation.html").createNewFile());
        // Clearing the earlier dialog makes the latest one come from the new activity, which shows
        // the warning on opening because the network is still down.
        ShadowAlertDialog.reset();
        open();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Display_Activity", nextScreen());
    }

    @Test
    public void offlineWarningContactSupportOpensSupport() {
        // The negative button opens WNSupport.
        press(loseConnection(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("WNSupport", nextScreen());
    }
}
