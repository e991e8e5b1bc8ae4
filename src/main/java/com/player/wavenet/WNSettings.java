/*
 * Settings screen where a player device picks its claim ID and display ID, its screen orientation
 * and its start-at-boot choice, all kept as strings in the default SharedPreferences. The buttons
 * either reuse saved IDs, create a display ID for a claim ID, load the claim's displays into the
 * list for the user to pick, or look up the claim ID for a typed display ID. Each server call goes
 * to the primary URL and, on any Volley error, repeats once against the backup URL, and success
 * stores the IDs and launches Display_Activity. onCreate wires views and listeners, onResume
 * reloads saved values into them, and DroidNet connectivity changes show or hide a blocking
 * warning dialog.
 */
package com.player.wavenet;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.droidnet.DroidListener;
import com.droidnet.DroidNet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered with DroidNet in onCreate and removed in onDestroy, so connectivity callbacks are
 * tied to this activity's lifetime.
 */
public class WNSettings extends AppCompatActivity implements DroidListener {
    private String TAG = "Settings";
    /**
     * Base URLs used as plain prefixes directly before "WNEngine.php?action=...", so each must end
     * with its own path separator; both are re-read from Global_Functions in onResume.
     */
    private String Server_Url;
    private String Server_Url_Backup;
    public RequestQueue requestQueue;
    private Button btn_apply, btn_cancel;
    private Button create_Display,load_Display;
    private EditText claimid_preview,displayid_preview;
    private String DoIGoBack;
    private ToggleButton SelectedBootOption;
    private Spinner Orientation_Spinner;
    /**
     * Assigned only in onResume; the variable of the same name in onCreate is a local that shadows
     * this field.
     */
    public String ScreenOrientationMode;
    /**
     * ActivityInfo orientation constant matching ScreenOrientationMode, chosen in onResume's
     * switch.
     */
    public int PlayerScreenMode;
    /**
     * Built once in onCreate from conndialog, then only shown or dismissed by the connectivity
     * callbacks.
     */
    public AlertDialog Connection_dialog;
    public AlertDialog.Builder conndialog;
    private DroidNet mDroidNet;
    //Shared vars
    SharedPreferences Player_Display; //Shared locally w the app
    //Shared Keys
    private String Retrieved_ClaimID;
    private String Retrieved_DisplayID;
    private Global_Functions Global;
    private ListView listView;
    ArrayAdapter<String> arrayAdapter;
    /**
     * Parallel lists filled by responseSplit: index i holds a display name here and its display ID
     * in array_list_value, and a list-item click uses the same position to read the ID.
     */
    ArrayList<String> array_list = new ArrayList<String>();
    ArrayList<String> array_list_value = new ArrayList<String>();
    /**
     * Swallows the first Spinner selection callback, which the Spinner delivers for its initial
     * selection after layout, so restoring the saved orientation in onResume neither toasts nor
     * re-saves.
     */
    boolean triggered_once=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w_n_settings);
        // For DroidNet network health checker
        mDroidNet = DroidNet.getInstance();
        // Paired with the listener removal in onDestroy.
        mDroidNet.addInternetConnectivityListener(this);

        //Fullscreen without top status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        Global_Functions.Setup_SharedPreferences(getApplicationContext());
        Player_Display = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //Global helper for the server urls
        Global = new Global_Functions(getApplicationContext());

        Server_Url = Global.getUrlVariable();
        Server_Url_Backup = Global.get_Second_UrlVariable();
        //init views
        create_Display = findViewById(R.id.btnCreateNewDisplay);
        load_Display = findViewById(R.id.btnLoadDisplay);
        btn_apply = findViewById(R.id.btnApply);
        btn_cancel = findViewById(R.id.btnCancel);
        SelectedBootOption = findViewById(R.id.ToggleStartAtBoot);
        Orientation_Spinner = findViewById(R.id.spinner1);
        listView = findViewById(R.id.lv);
        claimid_preview = findViewById(R.id.txtClaimID);
        displayid_preview = findViewById(R.id.txtDisplayid);
        // One queue per activity instance, stopped in onDestroy; every primary and backup request
        // below goes through it.
        requestQueue = Volley.newRequestQueue(this);

        conndialog = new AlertDialog.Builder(WNSettings.this);
        conndialog.setMessage("Please Connect to the internet or your app will be disabled");
        conndialog.setTitle("Warning!");
        // Not cancelable, so Back or an outside touch will not close it; only its two buttons or
        // netIsOn dismiss it.
        conndialog.setCancelable(false);

        conndialog.setPositiveButton("Play From Cache",

                (dialog, id) ->{
                    // Playing from cache is only allowed when the cached Presentation.html exists
                    // on external storage; either way the dialog closes, because AlertDialog
                    // buttons dismiss it.
                    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/Psynage/Presentation_Data/Presentation.html");
                    if(f.exists()){
                        Intent intent = new Intent(WNSettings.this, Display_Activity.class);
                        startActivity(intent);
                    } else{
                        Toast.makeText(WNSettings.this, "Cache is Empty!", Toast.LENGTH_LONG).show();
                    }
                });
        conndialog.setNegativeButton("Contact Support",
                (dialog, id) ->{
                    Intent Support = new Intent(WNSettings.this, WNSupport.class);
                    startActivity(Support);
                    // finish() removes settings from the back stack so Back from the support
                    // screen does not return here.
                    finish();
                });

        Connection_dialog = conndialog.create();


        // apply the saved screen orientation
        String ScreenOrientationMode = Player_Display.getString("ScreenOrientation", null);
        Global_Functions.setActivityOrientation(WNSettings.this, ScreenOrientationMode);

        // Order matters: positions 0 to 3 are what onResume passes to setSelection for each saved
        // label, and the label text is what gets saved and matched in onResume's switch.
        String[] arraySpinner = new String[] {
                "Portrait", "Landscape", "Reverse Portrait", "Reverse Landscape"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arraySpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Orientation_Spinner.setAdapter(adapter);

        // Stores the flag as the string "true" or "false"; when onResume's setChecked changes the
        // state, this listener fires and rewrites the stored value.
        SelectedBootOption.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Player_Display.edit().putString("Launch_on_Boot", "true").commit();

            } else {
                Player_Display.edit().putString("Launch_on_Boot", "false").commit();
            }
        });

        btn_cancel.setOnClickListener(v -> {
            Intent i = new Intent(WNSettings.this, WNHome.class);
            startActivity(i);
            finish();
        });
        // Saves locally when the claim ID has 8 characters or the display ID is empty, otherwise
        // asks the server for the claim ID. Examples: claim "ABCD1234" with display "" saves both
        // and stays here; claim "ABCD1234" with display "WXYZ5678" saves and opens the display;
        // claim "AB" with display "WXYZ5678" goes to getClaimID; claim "" with display "" saves
        // two empty strings.
        btn_apply.setOnClickListener(v -> {
            String ClaimID = claimid_preview.getText().toString();
            String DisplayID = displayid_preview.getText().toString();
            if (ClaimID.length() == 8 || DisplayID.length() == 0) {
                // The hint appears when a display list has been loaded, but the typed values below
                // are still saved.
                if(!array_list_value.isEmpty()) {
                    Toast.makeText(WNSettings.this, "Please Click Desired Display ID from the List", Toast.LENGTH_LONG).show();
                }
                    Player_Display.edit().putString("ClaimID", ClaimID.toUpperCase()).commit();
                    Player_Display.edit().putString("DisplayID", DisplayID.toUpperCase()).commit();
                    Toast.makeText(WNSettings.this, "Saved Current DisplayID and ClaimID", Toast.LENGTH_LONG).show();
                // An empty display ID resets Dontcomeback; only an 8-character display ID leaves
                // for Display_Activity, so other lengths are saved and the screen stays open.
                if(DisplayID.length() == 0){
                    Player_Display.edit().putString("Dontcomeback", "false").commit();
                }
                if(DisplayID.length() == 8) {
                    Intent i = new Intent(WNSettings.this, Display_Activity.class);
                    startActivity(i);
                    finish();
                }
            } else {
                // Reached when the claim ID is not 8 characters and the display ID is non-empty,
                // whatever its length.
                getClaimID(DisplayID);
            }
        });

        //get-display-id
        create_Display.setOnClickListener(v -> {
            // Length checks use the EditText's current text; only exactly 8 characters passes.
            if (claimid_preview.length() == 0) {
                claimid_preview.setError("Claim ID can't be empty");
            } else if (!(claimid_preview.length() == 8)) {
                claimid_preview.setError("Claim ID is not Valid!");

            } else {
                try {
                    final String inputClaimId = claimid_preview.getText().toString();
                    // reuse a display ID that is already saved
                    Retrieved_DisplayID = Player_Display.getString("DisplayID", null);
                    if (Retrieved_DisplayID != null && Retrieved_DisplayID.length() == 8) {
                        Toast.makeText(WNSettings.this, "Display ID is already available " +Retrieved_DisplayID, Toast.LENGTH_LONG).show();
                        Intent i = new Intent(WNSettings.this, Display_Activity.class);
                        startActivity(i);
                        finish();
                    } else {

                        // Primary server call; the claim ID travels as form field ClaimIDvalue
                        // through ClaimIdValueRequest.
                        String url_one = Server_Url + "WNEngine.php?action=GetDisplayID";
                        StringRequest GetDisplayID = new ClaimIdValueRequest(WNSettings.this, Request.Method.POST, url_one, response -> {

                            // Server replies are plain text: the two known error phrases are
                            // matched with case-sensitive contains, and any other body is treated
                            // as the new display ID.
                            if (response.contains("Try again display id might be a duplicate")) {
                                Toast.makeText(WNSettings.this, "Try again Display ID might be a duplicate.", Toast.LENGTH_LONG).show();
                            }
                            if (response.contains("Claim ID is NOT valid.")) {
                                claimid_preview.setError("Claim ID is not Valid!");
                            }
                            if (!response.contains("Claim ID is NOT valid.") && !response.contains("Try again display id might be a duplicate")) {
                                Player_Display.edit().putString("ClaimID", inputClaimId.toUpperCase()).commit();
                                // The display ID is stored exactly as returned, neither uppercased
                                // nor trimmed, unlike the claim ID.
                                Player_Display.edit().putString("DisplayID", response).commit();
                                // start the display with the new ID
                                Global_Functions.Empty_All_Folders();
                                Intent i = new Intent(WNSettings.this, Display_Activity.class);
                                startActivity(i);
                                finish();
                            }

                        }, error -> {
//backup
                            String bup_url_one = Server_Url_Backup + "WNEngine.php?action=GetDisplayID";
                            StringRequest BackupGetDisplayID = new ClaimIdValueBackupRequest(WNSettings.this, Request.Method.POST, bup_url_one, response -> {

                                if (response.contains("Try again display id might be a duplicate")) {
                                    Toast.makeText(WNSettings.this, "Try again display id might be a duplicate.", Toast.LENGTH_LONG).show();
                                }
                                if (response.contains("Claim ID is NOT valid.")) {
                                    claimid_preview.setError("Claim ID is not Valid!");
                                }
                                if (!response.contains("Claim ID is NOT valid.") && !response.contains("Try again display id might be a duplicate")) {

                                    Player_Display.edit().putString("ClaimID", inputClaimId.toUpperCase()).commit();
                                    Player_Display.edit().putString("DisplayID", response).commit();
                                    // start the display with the new ID
                                    Global_Functions.Empty_All_Folders();
                                    Intent i = new Intent(WNSettings.this, Display_Activity.class);
                                    startActivity(i);
                                    finish();
                                }

                            }, error12 -> {
                                // Both servers failed; nothing is saved on this path.
                                Toast.makeText(WNSettings.this, "Can't Create a new Display ID try again later!", Toast.LENGTH_LONG).show();
                            }, inputClaimId);
                            requestQueue.add(BackupGetDisplayID);
                            //end backup
                        }, inputClaimId);
                        requestQueue.add(GetDisplayID);
                    } //END OF CHECK

                } catch (Exception e) {
                    Log.e("Exception", "onCreate: " + e);
                }
            }

        });
        // load display ids
        load_Display.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check already made claimid and displayid in shared preferences
                Retrieved_ClaimID = Player_Display.getString("ClaimID", null);
                Retrieved_DisplayID = Player_Display.getString("DisplayID", null);

                // Dontcomeback is a one-shot flag: a missing or empty value is normalized to
                // "false", and a value containing "true" is reset to "false" before the display
                // opens directly, so the next click takes the normal path.
                DoIGoBack =  Player_Display.getString("Dontcomeback",null);
                if (DoIGoBack == null || DoIGoBack.equals("") || DoIGoBack.length() == 0) {
                    Player_Display.edit().putString("Dontcomeback","false").commit();
                    DoIGoBack = "false";
                }
                 if(DoIGoBack.contains("true")){
                        try {
                            Player_Display.edit().putString("Dontcomeback","false").commit();
                            Intent i = new Intent(WNSettings.this, Display_Activity.class);
                            startActivity(i);
                            finish();
                        } catch (Exception e) {
                            Log.e("Exception", "onClick: " + e);
                        }
                } else {
                // Without an 8-character claim ID, only an 8-character display ID can proceed, by
                // looking up its claim ID on the server.
                if (claimid_preview.length()!= 8){
                    if (displayid_preview.length() == 8) {
                        String DisplayID = displayid_preview.getText().toString();
                        if (DisplayID.length() == 0) {
                            // pass
                        } else {
                            getClaimID(DisplayID);
                        }
                    } else {
                        Toast.makeText(WNSettings.this, "Please Add a Display ID to continue.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    try {
                        final String inputClaimId = claimid_preview.getText().toString();

                    // Claim ID present: fetch all displays for it; the claim ID is saved before
                    // parsing, so it persists even when the list turns out empty.
                    String url_one = Server_Url + "WNEngine.php?action=LoadDisplays";
                    StringRequest LoadDisplayID = new ClaimIdRequest(WNSettings.this, Request.Method.POST, url_one, response -> {
                        try {

                            Player_Display.edit().putString("ClaimID", inputClaimId.toUpperCase()).commit();
                            Log.e("volley", "loaded all displays:  "+response);
                            // responseSplit throws ArrayIndexOutOfBoundsException when any chunk
                            // lacks the ":&:&" separator, which the catch below reads as no
                            // displays being available.
                            responseSplit(response);
                            Toast.makeText(WNSettings.this, "Select Desired Display ID from the list", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // Clearing here also drops entries responseSplit added before reaching
                            // a bad chunk; for example, "ID1:&:&Lobby::::none" adds Lobby, then
                            // throws on "none".
                            if (e instanceof ArrayIndexOutOfBoundsException) {
                                Toast.makeText(WNSettings.this, "No Pre-set Display Available, Try Creating a new one!", Toast.LENGTH_LONG).show();
                                array_list.clear();
                                array_list_value.clear();
                                arrayAdapter = new ArrayAdapter <String> (WNSettings.this, R.layout.listview_color, array_list);
                                listView.setAdapter(arrayAdapter);
                            } else {
                                Log.e("Exception", "onCreate: " + e);
                            }

                        }
                    }, error -> {
//backup
                        String bup_url_one = Server_Url_Backup + "WNEngine.php?action=LoadDisplays";
                        StringRequest BackupGetDisplayID = new ClaimIdBackupRequest(WNSettings.this, Request.Method.POST, bup_url_one, response -> {

                            try {

                                Player_Display.edit().putString("ClaimID", inputClaimId.toUpperCase()).commit();
                                Log.e("volley", "loaded all displays:  "+response);
                                responseSplit(response);
                                Toast.makeText(WNSettings.this, "Select Desired Display ID from the list", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                if (e instanceof ArrayIndexOutOfBoundsException) {
                                    Toast.makeText(WNSettings.this, "No Pre-set Display Available, Try Creating a new one!", Toast.LENGTH_LONG).show();
                                    array_list.clear();
                                    array_list_value.clear();
                                    arrayAdapter = new ArrayAdapter <String> (WNSettings.this, R.layout.listview_color, array_list);
                                    listView.setAdapter(arrayAdapter);
                                } else {
                                    Log.e("Exception", "onCreate: " + e);
                                }
                            }
                        }, error12 -> {
                            // Both servers failed; the claim ID is not saved on this path.
                            Toast.makeText(WNSettings.this, "Can't Load Display IDs. Try again later!", Toast.LENGTH_SHORT).show();
                        }, inputClaimId);
                        requestQueue.add(BackupGetDisplayID);
                        //end backup
                    }, inputClaimId);
                    requestQueue.add(LoadDisplayID);
                    } catch(Exception e){
                        Log.e("ERROR ON LOAD", "onClick: "+e );
                    }
                }
                }
            }
        });

    }

    /**
     * Reloads URLs, preferences and all widget states on every resume, so values changed elsewhere
     * show up when returning to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Global helper for the server urls
        Global = new Global_Functions(getApplicationContext());

        Server_Url = Global.getUrlVariable();
        Server_Url_Backup = Global.get_Second_UrlVariable();
        Player_Display = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {
        ScreenOrientationMode = Player_Display.getString("ScreenOrientation", null);
        // Switching on a null string throws NullPointerException, so a first run with nothing
        // saved lands in the catch, which falls back to Landscape just as the default case does
        // for unknown labels.
        switch (ScreenOrientationMode) {
            case "Portrait":
                PlayerScreenMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                Orientation_Spinner.setSelection(0);
                break;
            case "Landscape":
                PlayerScreenMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                Orientation_Spinner.setSelection(1);
                break;
            case "Reverse Portrait":
                PlayerScreenMode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                Orientation_Spinner.setSelection(2);
                break;
            case "Reverse Landscape":
                PlayerScreenMode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                Orientation_Spinner.setSelection(3);
                break;
            default:
                PlayerScreenMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                Orientation_Spinner.setSelection(1); // Landscape
                Player_Display.edit().putString("ScreenOrientation","Landscape").commit();
                ScreenOrientationMode =  "Landscape";
        }
        } catch (Exception e){
            Player_Display.edit().putString("ScreenOrientation","Landscape").commit();
            ScreenOrientationMode =  "Landscape";
            Orientation_Spinner.setSelection(1);
        }

            // Attached after setSelection; the Spinner still reports the restored selection once
            // after layout, and triggered_once absorbs that callback.
            Orientation_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                    // value of item that is clicked
                    if(triggered_once)
                    {
                        String item = arg0.getItemAtPosition(position).toString();
                        Toast.makeText(WNSettings.this,"Orientation: " + item, Toast.LENGTH_SHORT).show();
                        //Set Value Cache -Apply
                        Player_Display.edit().putString("ScreenOrientation",item).commit();
                        Global_Functions.setActivityOrientation(WNSettings.this, item);
                    } else {
                        triggered_once=true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });


        try {
       // getString returns null when nothing was saved, and calling length() on null throws into
       // the catch, which stores "false"; a value containing neither "true" nor "false" leaves the
       // toggle unchanged.
       String Launch_on_Boot_Val = Player_Display.getString("Launch_on_Boot", null);
            if (Launch_on_Boot_Val.length() > 0) {
                 if (Launch_on_Boot_Val.contains("true")) {
                    SelectedBootOption.setChecked(true);
                } else if (Launch_on_Boot_Val.contains("false")) {
                    SelectedBootOption.setChecked(false);
                 }
            }
        } catch (Exception e) {
            Player_Display.edit().putString("Launch_on_Boot", "false").commit();
            SelectedBootOption.setChecked(false);
        }
        try {
        //check already made claimid and displayid in shared preferences
        Retrieved_ClaimID = Player_Display.getString("ClaimID", null);
            claimid_preview.setText(Retrieved_ClaimID.toUpperCase());
        } catch (Exception e) {
            Log.e("Exception", "onCreate: " + e);
            claimid_preview.setText("");
        }
        try {
        Retrieved_DisplayID = Player_Display.getString("DisplayID", null);
            displayid_preview.setText(Retrieved_DisplayID.toUpperCase());
        } catch ( Exception e) {
           displayid_preview.setText("");
        }

    }


    /**
     * Looks up the claim ID that owns a display ID, posting it as form field displayid to the
     * primary server and, on error, to the backup through DisplayIdRequest. Any non-null body,
     * even an empty one, is accepted as the claim ID. Both IDs are shown uppercased and saved,
     * Dontcomeback is reset, and Display_Activity opens after a 2-second delay so the filled
     * fields stay visible.
     */
    public void getClaimID(String DisplayID) {
        try {

                    String url_one = Server_Url + "WNEngine.php?action=get_claim_id";
                    StringRequest GetClaimID = new StringRequest(Request.Method.POST, url_one, response -> {
                         if (response != null) {
                            claimid_preview.setText(response.toUpperCase());
                            displayid_preview.setText(DisplayID.toUpperCase());
                            Player_Display.edit().putString("ClaimID", response.toUpperCase()).commit();
                            Player_Display.edit().putString("DisplayID", DisplayID.toUpperCase()).commit();
                            Player_Display.edit().putString("Dontcomeback", "false").commit();
                            // Handler() binds to the calling thread's looper; Volley delivers
                            // responses on the main thread, so the delayed launch runs there too.
                            Handler hd = new Handler();
                            hd.postDelayed(() -> {
                                // This method will be executed once the timer is over
                                Intent i = new Intent(WNSettings.this, Display_Activity.class);
                                startActivity(i);
                                finish();
                            }, 2000);
                        } else {
                            claimid_preview.setError("Claim ID can't be retrieved");
                        }

                    }, error -> {
//backup

                        String bup_url_one = Server_Url_Backup + "WNEngine.php?action=get_claim_id";
                        StringRequest BackupGetclaimid = new DisplayIdRequest( WNSettings.this, Request.Method.POST, bup_url_one, response -> {
                          if (response != null) {
                                    claimid_preview.setText(response.toUpperCase());
                                    displayid_preview.setText(DisplayID.toUpperCase());
                                    Player_Display.edit().putString("ClaimID", response.toUpperCase()).commit();
                                    Player_Display.edit().putString("DisplayID", DisplayID.toUpperCase()).commit();
                                    Player_Display.edit().putString("Dontcomeback", "false").commit();
                                    Handler hd = new Handler();
                                    hd.postDelayed(() -> {
                                        // This method will be executed once the timer is over
                                        Intent i = new Intent(WNSettings.this, Display_Activity.class);
                                        startActivity(i);
                                        finish();
                                    }, 2000);
                            } else {
                              claimid_preview.setError("Claim ID can't be retrieved");
                            }
                        }, error2 -> { claimid_preview.setError( "Claim ID can't be retrieved");
                        }, DisplayID);
                        requestQueue.add(BackupGetclaimid);
                        //end backup
                    }){
                        // The anonymous override supplies the same displayid field that
                        // DisplayIdRequest sends for the backup call.
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("displayid",DisplayID);
                            return params;
                        }
                    };

        requestQueue.add(GetClaimID);
        } catch(Exception e){
            claimid_preview.setError( "Claim ID can't be retrieved");
        }
    }

    /**
     * Expects id:&:&name chunks joined by "::::". Example: "A1B2C3D4:&:&Lobby::::E5F6G7H8:&:&Hall"
     * gives names [Lobby, Hall] and IDs [A1B2C3D4, E5F6G7H8]. String.split drops trailing empty
     * strings, so a trailing "::::" adds no chunk, but an empty response yields one empty chunk,
     * and pairing[1] then throws ArrayIndexOutOfBoundsException to the caller. Text after a second
     * ":&:&" in a chunk is ignored.
     */
    public void responseSplit(String response) {
        //split response and show display names in the listview, keeping their display ids
        array_list.clear();
        array_list_value.clear();
        String[] split_id = response.split("::::");
        for (int i = 0; i < split_id.length; i++) {
            String[] pairing = split_id[i].split(":&:&");
            array_list.add(pairing[1]);
            array_list_value.add(pairing[0]);
        }
        arrayAdapter = new ArrayAdapter <String> (WNSettings.this, R.layout.listview_color, array_list);
        listView.setAdapter(arrayAdapter);
        //ListViewCLick

        listView.setOnItemClickListener((parent, view, position, id) -> {
            //save the chosen display id and open the display
            try {
                final String inputClaimId = claimid_preview.getText().toString();

                Player_Display.edit().putString("ClaimID", inputClaimId.toUpperCase()).commit();
                Player_Display.edit().putString("DisplayID", array_list_value.get(position)).commit();
                Global_Functions.Empty_All_Folders();
                Intent i = new Intent(WNSettings.this, Display_Activity.class);
                startActivity(i);
                finish();
            } catch (Exception e) {
                Log.e("ERROR LOADING", "onItemClick: "+e );
            }

        });

        }

    //BACK PRESSED in Settings
    @Override
    public void onBackPressed()
    {
        // Back always goes to WNHome and finishes this activity instead of popping the back stack.
        Intent intent = new Intent(getApplicationContext(), WNHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no further queued requests are processed for this
        // finished activity.
        requestQueue.stop();
        mDroidNet.removeInternetConnectivityChangeListener(this);
    }

    /**
     * Losing the network shows the blocking warning dialog, and getting it back dismisses it.
     */
    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            netIsOn();
        } else {
            netIsOff();
        }
    }

    /**
     * Dialog calls are wrapped because show() and dismiss() can throw when the activity's window
     * is no longer valid, for example after finish().
     */
    private void netIsOn(){
        try {
            Connection_dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "netIsOn: "+e);
        }
    }
    private void netIsOff() {
        try {
            Connection_dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "netIsOff: "+e);
        }
    }

}
