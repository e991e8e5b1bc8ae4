/*
 * Shows a splash screen, resets a few stored flags, asks for storage, network and install
 * permissions, and five seconds after each resume decides which screen to open. The decision reads
 * ClaimID and DisplayID from default shared preferences. Display_Activity is chosen only when both
 * are eight characters long; otherwise WNHome opens. DroidNet callbacks keep the connected flag
 * current, and Configure_Player uses it to fall back to WNHome when offline and no saved
 * Presentation.html exists. onResume clears hd before posting, and onPause clears it, so at most
 * one launch is pending.
 */
package com.player.wavenet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.droidnet.DroidListener;
import com.droidnet.DroidNet;

import java.io.File;

public class Splashscreen extends AppCompatActivity implements DroidListener {

    private String Retrieved_ClaimID;
    private String Retrieved_DisplayID;
    SharedPreferences Player_Display;
    public Handler hd;
    private Context context;
    private boolean Launch_Display;
    public RequestQueue requestQueue;
    /**
     * Starts true, so until DroidNet reports otherwise the player is treated as online and the
     * offline file check in Configure_Player is skipped.
     */
    private boolean connected = true;

    private DroidNet mDroidNet;

    /**
     * Runs pending finalizers and asks the runtime to collect garbage; the runtime may treat these
     * requests as hints.
     */
    public void freeMemory()
    {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        // Registers for connectivity changes on the shared DroidNet instance; onDestroy removes
        // the listener again.
        mDroidNet = DroidNet.getInstance();
        mDroidNet.addInternetConnectivityListener(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        requestQueue = Volley.newRequestQueue(this);

        hd = new Handler();

        // From Android 6.0 permissions are granted at run time, so the request is made only when
        // at least one of the eight permissions is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED) {

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.CHANGE_WIFI_STATE},
                        1);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.CHANGE_WIFI_STATE},
                    1);
        }
        freeMemory();

        //Create Directories if they do not exist
        Global_Functions.Rebuild_Directories();
        Player_Display = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // These values are reset on every launch, and commit writes each one synchronously, so a
        // value left by an earlier run does not carry over.
        Player_Display.edit().putString("downloading_apk", "false").commit();
        Player_Display.edit().putString("sending_screenshot", "false").commit();
        Player_Display.edit().putInt("Heartbeat", 60000).commit();

        getSupportActionBar().hide();
        String ScreenOrientationMode = Player_Display.getString("ScreenOrientation", null);
        Global_Functions.setActivityOrientation(this, ScreenOrientationMode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try{
            // Drops a launch still queued from an earlier resume, so two delayed launches cannot
            // both start an activity.
            hd.removeCallbacksAndMessages(null);
        }
        catch(Exception e){
            {Log.e("Failed", "onResume: " + e);}
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Without storage permission no launch is posted. The permission dialog pauses this
            // activity, and onResume runs again when it closes, which repeats this check.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                hd.postDelayed(() ->
                {
                    try {
                        //Get Claim ID - nothing is stored until Player is Claimed
                        Retrieved_ClaimID = Player_Display.getString("ClaimID", null);
                        //Get Display ID if it exists
                        Retrieved_DisplayID = Player_Display.getString("DisplayID", null);

                        // A ClaimID that was never saved, or a missing DisplayID after a valid
                        // ClaimID, comes back from getString as null, so equals throws and the
                        // catch below chooses WNHome. Example: ClaimID "AB12CD34" with DisplayID
                        // "1234" gives false, because the display ID has four characters.
                        if(Retrieved_ClaimID.equals("") || Retrieved_ClaimID.length()!=8)
                            Launch_Display = false;
                        else
                            Launch_Display = !Retrieved_DisplayID.equals("") && Retrieved_DisplayID.length() == 8;

                        Configure_Player();
                    }
                    catch(Exception e){
                        // Any failure while reading the IDs still moves on from the splash screen,
                        // opening WNHome instead of staying here.
                        Log.e("e", "onResume: " + e);
                        Launch_Display = false;
                        Configure_Player();
                    }

                }, 5 * 1000);
            }else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.CHANGE_WIFI_STATE},
                        1);
            }
        }
        else{
            hd.postDelayed(() -> {
                try {
                    //Get Claim ID - nothing is stored until Player is Claimed
                    Retrieved_ClaimID = Player_Display.getString("ClaimID", null);
                    //Get Display ID if it exists
                    Retrieved_DisplayID = Player_Display.getString("DisplayID", null);

                    if(Retrieved_ClaimID.equals("") || Retrieved_ClaimID.length()!=8)
                        Launch_Display = false;
                    else
                        Launch_Display = !Retrieved_DisplayID.equals("") && Retrieved_DisplayID.length() == 8;

                    Configure_Player();
                }
                catch(Exception e){
                    Log.e("e", "onResume: " + e);
                    Launch_Display = false;
                    Configure_Player();
                }

            }, 5 * 1000);

        }
    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        // Called by DroidNet on each change; Configure_Player reads the latest value when the
        // delayed launch runs.
        connected = isConnected;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The launch is posted again by onResume.
        hd.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Volley queue created in onCreate and unregisters from DroidNet, so this
        // finished activity gets no more connectivity callbacks.
        requestQueue.stop();
        mDroidNet.removeInternetConnectivityChangeListener(this);
    }

    public void Configure_Player()
    {
        Intent intent;
        if(Launch_Display) {
            intent = new Intent(context, Display_Activity.class);

            // When offline, the display screen opens only if a saved presentation file is present.
            // Example: connected is false and there is no Presentation.html under
            // Download/Psynage/Presentation_Data, so WNHome opens.
            if(!connected) {
                File presentation_html = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/Presentation.html");
                if (!presentation_html.exists())
                    intent = new Intent(context, WNHome.class);
            }
        }
        else
            intent = new Intent(context, WNHome.class);

        // finish removes the splash screen, so the back key does not return to it.
        context.startActivity(intent);
        finish();
    }
}
