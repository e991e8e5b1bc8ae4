/*
 * Tests WNHome's buttons by clicking each one on a freshly built activity and reading the screen
 * it starts. Play opens Display_Activity only when a full display ID is stored. With no display
 * ID, or with one as short as LOBBY, it shows a toast and opens WNSettings instead.
 */
package com.player.wavenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WNHomeTest extends PlayerHost {

    /**
     * Each call builds a new resumed WNHome, so every click starts from a fresh activity.
     */
    WNHome click(int button) {
        WNHome home = Robolectric.buildActivity(WNHome.class).setup().get();
        home.findViewById(button).performClick();
        return home;
    }

    @Test
    public void buttonsOpenSupportSettingsAndTheDisplayOrExit() {
        store("ClaimID", "WAVECLM1");
        store("DisplayID", "LOBBY001");
        click(R.id.btnsupport);
        assertEquals("WNSupport", nextScreen());
        click(R.id.btnsettings);
        assertEquals("WNSettings", nextScreen());
        click(R.id.btnplay);
        assertEquals("Display_Activity", nextScreen());
        assertTrue(click(R.id.btnexit).isFinishing());
    }

    @Test
    public void playWithAMissingOrShortIdAsksForOneInSettings() {
        store("ClaimID", "WAVECLM1");
        click(R.id.btnplay);
        assertEquals("WNSettings", nextScreen());
        assertEquals("Please Add A Display ID to continue.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // LOBBY has five characters, which counts as short, unlike the eight of LOBBY001.
        store("DisplayID", "LOBBY");
        click(R.id.btnplay);
        assertEquals("WNSettings", nextScreen());
        assertEquals("Please Add A Display ID to continue.", ShadowToast.getTextOfLatestToast());
    }
}
