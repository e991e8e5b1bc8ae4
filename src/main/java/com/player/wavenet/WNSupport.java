/*
 * Shows a full-screen support screen with contact details and facts about this player. onCreate
 * reads the preferences and both server URLs, finds the views, and registers for connectivity
 * changes. Each resume and each connectivity change calls Initial_Request, which POSTs to the
 * primary server, tries the backup URL on a network error, and uses string resources if both fail.
 * Paths that read all four response fields, and the double-failure path, call SetTitleTextView to
 * rebuild the label and value columns. Back opens WNHome and finishes this screen.
 */
package com.player.wavenet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.droidnet.DroidListener;
import com.droidnet.DroidNet;

import org.jsoup.internal.StringUtil;

public class WNSupport extends AppCompatActivity implements DroidListener{
    /**
     * Log tag used by getCurrentSsid and onDestroy; other log calls use their own literal tags.
     */
    private static final String TAG = "WNSupport";
    /**
     * Holds the fourth field of the server response; an empty value makes SetTitleTextView show
     * "Not Connected".
     */
    private String IPAddress ="";
    public String DisplayID,Player_Info;
    SharedPreferences Player_Display;
    private Global_Functions Global;
    private String Server_Url,Server_Url_Backup;
    /**
     * Display size in pixels, read once in onCreate and shown as "width X height".
     */
    private int width, height;
    public TextView support_website,support_email,support_Phone,support_info,support_title;
    public RequestQueue requestQueue;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private DroidNet mDroidNet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w_n_support);
        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //Hide only the Toolbar
        getSupportActionBar().hide();
        Player_Display = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //Get global functions and variables
        Global = new Global_Functions(getApplicationContext());
        Server_Url = Global.getUrlVariable();
        Server_Url_Backup = Global.get_Second_UrlVariable();
        //Set Player orientation
        String ScreenOrientationMode =Player_Display.getString("ScreenOrientation", null);
        // The preference may be null when it was never saved, and it is passed on unchanged.
        Global_Functions.setActivityOrientation(this, ScreenOrientationMode);
        //Message queue for web service
        requestQueue = Volley.newRequestQueue(this);
        //Listen for network change
        mDroidNet = DroidNet.getInstance();
        // After registration, onInternetConnectivityChanged fires a fresh Initial_Request.
        mDroidNet.addInternetConnectivityListener(this);
        // Read from the system-wide Resources rather than this activity's.
        width = Resources.getSystem().getDisplayMetrics().widthPixels;
        height = Resources.getSystem().getDisplayMetrics().heightPixels;
        //Text views
        support_website =  findViewById(R.id.support_website);
        support_email =  findViewById(R.id.support_email);
        support_Phone =  findViewById(R.id.support_Phone);
        support_info =  findViewById(R.id.support_info);
        support_title =  findViewById(R.id.support_title);
    }
    @Override protected void onResume() {
        super.onResume();
        // Re-read on every resume so a DisplayID saved elsewhere shows on return; if it was never
        // saved, the null prints as "null".
        DisplayID = Player_Display.getString("DisplayID", null);
        Initial_Request();
    }


    private void Initial_Request() {
        //Make the request url
        String url1 = Server_Url + "WNEngine.php?action=support_info";
        // Request a string response from the provided URL.
        StringRequest stringRequest1 = new StringRequest(Request.Method.POST, url1,
                response -> {
                    Log.d("response",response);
                    try {
                        // The pipes are escaped because split takes a regex, where a bare "|" is
                        // alternation and would not split on the literal "||".
                        String[] Split_array = response.split("\\|\\|");
                        support_website.setText(Split_array[0]);
                        support_email.setText(Split_array[1]);
                        support_Phone.setText(Split_array[2]);
                        IPAddress = Split_array[3];
                        SetTitleTextView(IPAddress);
                    } catch (Exception ex) {
                        Log.e("split",ex.getMessage());
                    }
                }, volleyError -> {
            //If the first Server not responding then call the second Server
            String url12 = Server_Url_Backup + "WNEngine.php?action=support_info";
            // The backup request is queued only from the first request's error callback, so the
            // two servers are tried in turn, never in parallel.
            StringRequest stringRequest12 = new StringRequest(Request.Method.POST, url12,
                    response -> {
                        Log.d("response",response);
                        try {
                            String[] Split_array = response.split("\\|\\|");
                            support_website.setText(Split_array[0]);
                            support_email.setText(Split_array[1]);
                            support_Phone.setText(Split_array[2]);
                            IPAddress=Split_array[3];
                            SetTitleTextView(IPAddress);
                        } catch (Exception ex) {
                            Log.e("split",ex.getMessage());
                        }
                    }, volleyError2 -> {
                // When both servers fail, the bundled defaults are shown and the IP is cleared, so
                // the info block reads "Not Connected".
                support_website.setText(getResources().getString(R.string.support_url));
                support_email.setText(getResources().getString(R.string.support_email));
                support_Phone.setText(getResources().getString(R.string.support_phone));
                IPAddress="";
            SetTitleTextView(IPAddress);
            });
            // Add the request to the RequestQueue.
            requestQueue.add(stringRequest12);
        });
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest1);
    }

    private void SetTitleTextView(String IPAddress) {
        String Connected_SSID = getCurrentSsid(getApplicationContext());
        //If the Player is on Ethernet then Don't add Wireless SSID in the display info
        if (Connected_SSID.equals("")) {
            support_title.setText("IP Address:\nMAC Address:\nSize:\nDisplay ID:\nEthernet");
        } else {
            support_title.setText("IP Address:\nMAC Address:\nSize:\nDisplay ID:\nWireless SSID:");
        }
        //If the Player Not connected to the Server
        if (IPAddress.equals("")) {
            try {
                Player_Info = "Not Connected" +"\n"+Global.getMacAddr()+"\n";
                Player_Info += width + " X " + height + "\n" +
                        DisplayID+"\n"+Connected_SSID;
                support_info.setText(Player_Info);
            } catch (Exception e) {
                Player_Info = "Not Connected" +"\n"+Global.getMacAddr()+"\n";
                Player_Info += width + " X " + height + "\n" +
                        DisplayID+"\n"+Connected_SSID;
                support_info.setText(Player_Info);
            }
        } else {//Connected to the Server
            try {
                Player_Info = IPAddress +"\n"+Global.getMacAddr()+"\n";
                    Player_Info += width + " X " + height + "\n" +
                            DisplayID+"\n"+Connected_SSID+"\n"+
                            "Connected to the Server";
                    support_info.setText(Player_Info);
            } catch (Exception e) {
                Player_Info = IPAddress +"\n"+Global.getMacAddr()+"\n";
                Player_Info += width + " X " + height + "\n" +
                        DisplayID+"\n"+Connected_SSID+"\n"+
                        "Connected to the Server";
                support_info.setText(Player_Info);
            }
        }
    }


    /**
     * Returns "No WiFi!" when there is no active network, or the Wi-Fi SSID when one is reported
     * non-blank. On a connected mobile network it returns a generation label ("?" if the subtype
     * is not listed), "" on Ethernet, and otherwise "No WiFi!".
     */
    public static String getCurrentSsid (Context context){
        // This default is returned when no branch below matches.
        String ssid = "No WiFi!";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (null == networkInfo) {
            return "No WiFi!";
        }
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // The SSID is returned exactly as WifiManager reports it, which on Android is usually
            // wrapped in double quotes.
            if (connectionInfo != null && !StringUtil.isBlank(connectionInfo.getSSID())) {
                return connectionInfo.getSSID();
            }
            // The generation label is reached only when no non-blank SSID was found on a connected
            // network.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int networkType = networkInfo.getSubtype();
                // Each mobile subtype maps to a generation label, e.g. NETWORK_TYPE_HSPA gives
                // "3G"; an unlisted subtype gives "?".
                switch (networkType)
                {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: // NETWORK_TYPE_LTE_CA, hidden from the SDK
                        return "4G";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5G";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return "2G";
                    default:
                        return "?";
                }
            }
        }
        // Reached when the network is not connected, or is connected but is neither mobile nor
        // reporting an SSID.
        Log.e(TAG,"getCurrentSsid: "+ssid);
        // The Ethernet check runs even when the network is not connected, and its "" is what
        // SetTitleTextView uses to choose the Ethernet labels.
        if (networkInfo.getType() ==ConnectivityManager.TYPE_ETHERNET) {
            return "";
        }
        return ssid;
    }


    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        // Runs on every change, connected or not; when offline, both requests fail and the screen
        // falls back to the defaults.
        Initial_Request();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so queued requests are no longer processed after the
        // activity is destroyed.
        requestQueue.stop();
        try {
            // Wrapped so that a failure to unregister is only logged and does not break teardown.
            mDroidNet.removeInternetConnectivityChangeListener(this);
        } catch (Exception ex) {
            Log.e(TAG, "onDestroy: " + ex);
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens WNHome directly instead of returning through the back stack. finish() then
        // removes this screen so it does not stay under WNHome.
        Intent n = new Intent(getApplicationContext(), WNHome.class);
        n.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(n);
        finish();
    }

}
