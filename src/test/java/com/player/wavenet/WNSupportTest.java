/*
 * Robolectric tests of the WNSupport screen's contacts and player details. Each test first sets up
 * the network or stops the servers, then calls open(), which stores the display ID and builds the
 * activity, so those conditions are in place when it starts. The info view is filled later, so
 * every test waits until it has text before checking anything.
 */
package com.player.wavenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class WNSupportTest extends PlayerHost {
    WNSupport support;

    /**
     * Returns the text of a view in the open activity. It works only after open() and only for ids
     * of TextViews; otherwise it throws.
     */
    String text(int id) {
        return ((TextView) support.findViewById(id)).getText().toString();
    }

    void open() {
        store("DisplayID", "LOBBY001");
        support = Robolectric.buildActivity(WNSupport.class).setup().get();
    }

    @Test
    public void showsTheServersContactsAndThePlayersDetails() {
        open();
        runUntil(() -> !text(R.id.support_info).isEmpty());
        assertEquals(primary.get("support.website"), text(R.id.support_website));
        assertEquals(primary.get("support.email"), text(R.id.support_email));
        assertEquals(primary.get("support.phone"), text(R.id.support_Phone));
        // The info lines line up with the title's labels: the IP address is first and the display
        // ID fourth, and the connection status comes last.
        String[] info = text(R.id.support_info).split("\n");
        assertEquals("127.0.0.1", info[0]);
        assertEquals("LOBBY001", info[3]);
        assertEquals("Connected to the Server", info[info.length - 1]);
        assertTrue(text(R.id.support_title).startsWith("IP Address:\nMAC Address:\nSize:\nDisplay ID:"));
    }

    @Test
    public void onANetworkThatIsNotConnectedShowsNoWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network that is still connecting does not count as connected, so the fifth info
        // line, under the last label Wireless SSID, shows No WiFi!.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        open();
        runUntil(() -> !text(R.id.support_info).isEmpty());
        assertTrue(text(R.id.support_title).endsWith("Wireless SSID:"));
        assertEquals("No WiFi!", text(R.id.support_info).split("\n")[4]);
    }

    @Test
    public void withBothServersDownShowsTheBundledContactsAndNotConnected() {
        // Both servers are stopped before open(), so the contacts come from the app's string
        // resources and the status line comes first instead of last.
        primary.stop();
        backup.stop();
        open();
        runUntil(() -> !text(R.id.support_info).isEmpty());
        assertEquals(support.getString(R.string.support_url), text(R.id.support_website));
        assertEquals(support.getString(R.string.support_email), text(R.id.support_email));
        assertEquals(support.getString(R.string.support_phone), text(R.id.support_Phone));
        assertTrue(text(R.id.support_info).startsWith("Not Connected\n"));
    }
}
