/*
 * Home menu with support, settings, play and exit buttons, each of which leaves this screen. Play
 * opens Display_Activity only when the ClaimID and DisplayID read from default shared preferences
 * at creation are both eight characters long; otherwise a toast is shown and WNSettings opens. The
 * screen finishes itself whenever it stops and ignores the back key, and destroying it cancels
 * every notification the app has posted.
 */
package com.player.wavenet;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class WNHome extends AppCompatActivity {

    public void freeMemory() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w_n_home);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getSupportActionBar().hide();
        SharedPreferences Player_Display = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String ScreenOrientationMode = Player_Display.getString("ScreenOrientation", null);
        Global_Functions.setActivityOrientation(this, ScreenOrientationMode);

        // Read once here and captured by the Play handler, so later changes to the stored IDs are
        // not seen by this instance.
        String ClaimID = Player_Display.getString("ClaimID", null);
        String DisplayID = Player_Display.getString("DisplayID", null);

        freeMemory();
        //Create Directories if they do not exist
        Global_Functions.Rebuild_Directories();

        ImageButton ImgBtnSupport = findViewById(R.id.btnsupport);
        ImageButton ImgBtnSettings = findViewById(R.id.btnsettings);
        ImageButton ImgBtnPlay = findViewById(R.id.btnplay);
        ImageButton ImgBtnExit = findViewById(R.id.btnexit);

        ImgBtnSupport.setOnClickListener(view -> {
            startActivity(new Intent(WNHome.this,WNSupport.class));
            finish();
        });
        ImgBtnSettings.setOnClickListener(view ->
                {
                    startActivity(new Intent(WNHome.this,WNSettings.class));
                    finish();
                }
        );
        //Exit App
        ImgBtnExit.setOnClickListener(view ->
                {
                    // finishAffinity closes this activity and the activities below it in the task
                    // that share its affinity, which ends the app's visible screens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        finishAffinity();
                    else
                        ActivityCompat.finishAffinity(WNHome.this);
                }
        );
        ImgBtnPlay.setOnClickListener(view ->
                {
                    Intent intent = new Intent(WNHome.this, Display_Activity.class);
                    try {
                        // A null ID means it was never saved. Example: ClaimID "AB12CD34" with
                        // DisplayID "XY9" fails the length test, so the toast appears and
                        // WNSettings opens.
                        if (ClaimID != null && DisplayID != null) {
                            if (DisplayID.length() != 8 || ClaimID.length() != 8) {
                                Toast.makeText(this, "Please Add A Display ID to continue.", Toast.LENGTH_LONG).show();
                                intent = new Intent(WNHome.this, WNSettings.class);
                            }
                        } else {
                            Toast.makeText(this, "Please Add A Display ID to continue.", Toast.LENGTH_LONG).show();
                            intent = new Intent(WNHome.this, WNSettings.class);
                        }
                    } catch (Exception e) {
                        // Any exception also falls back to WNSettings.
                        Log.e("Exception", "Play button: " + e);
                        Toast.makeText(this, "Please Add A Display ID to continue.", Toast.LENGTH_LONG).show();
                        intent = new Intent(WNHome.this, WNSettings.class);
                    }
                    startActivity(intent);
                    finish();
                }
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means that leaving the app or opening another screen always destroys
        // this one; a fresh instance reads the IDs again.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes all notifications posted by this app, including the ongoing one from
        // StartAtBootReceiver.
        nManager.cancelAll();
    }

    @Override
    public void onBackPressed() {
        // The body is empty, so the back key does not close the menu.
        return;
    }
}
