/*
 * Runs a full-screen signage player in which a WebView shows a local HTML presentation and a timed
 * heartbeat polls a server for the schedule, settings and remote commands. On every resume,
 * init_Presentation picks a reachable server and registers the display. It then decides whether to
 * load the cached presentation, download a new one, or load a URL that the server returns.
 * Download_Presentation fetches two HTML variants with Jsoup, rewrites media sources to bare file
 * names and queues each file through PR_Download_Files. The callbacks of those downloads share
 * file_count, downloaded_file_count and the Downloads map, and use them to decide when to write
 * the HTML and load it. HeartBeatRoutine schedules the next tick through heartbeat(), and
 * mStatusChecker re-arms the chain when no settings reply has arrived within the stored interval.
 */
package com.player.wavenet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.droidnet.DroidListener;
import com.droidnet.DroidNet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Activity that holds all player state. Most of its work happens in Volley callbacks, which Volley
 * delivers on the main thread, in one worker thread inside Download_Presentation, and in the
 * doInBackground of the two AsyncTasks. It implements DroidListener only so that connectivity
 * changes can update connected_to_internet.
 */
public class Display_Activity extends AppCompatActivity implements DroidListener {
    private final String TAG = "Display_activity";
    /**
     * Main-thread handler that carries the single pending heartbeat tick (runnableCode) and the
     * timed progress-dialog steps. Every exit path calls removeCallbacks(runnableCode) on it
     * before finish(), and that call is what stops the heartbeat.
     */
    private final Handler handler = new Handler();
    public Handler   Con_handler;
    private Global_Functions Global;
    private DroidNet mDroidNet;
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    /**
     * Built on each init_Presentation run and shown by the heartbeat when the settings reply has
     * no presentation fields; updatePresentation dismisses it once a presentation version arrives.
     */
    public AlertDialog EmptyPresDialog;
    public AlertDialog.Builder EmptyPresDialogBuilder;
    /**
     * Shared horizontal bar with a range of 0 to 100, created in init_Presentation.onPreExecute.
     * Until it exists, calls on it throw NullPointerException, so most uses are wrapped in try
     * blocks that swallow that case.
     */
    public ProgressDialog progressDialog;
    /**
     * Default shared preferences. Keys used here are DisplayID, Heartbeat (int milliseconds),
     * Presentation_version, New_version, Crash_number and Crashed (stored as strings),
     * downloading_apk and Dontcomeback.
     */
    SharedPreferences Player_Display;
    /**
     * Heartbeat interval in milliseconds, set by heartbeatFrequency(String) and also persisted
     * under the Heartbeat key; readers default to 60000.
     */
    public int heartbeatFrequency;
    public PackageInfo pInfo;
    public String version;
    public RequestQueue requestQueue;
    /**
     * Latest heartbeat task. A new one replaces it on every tick, so onDestroy can only cancel the
     * most recent one.
     */
    private HeartBeatRoutine HBR;
    /**
     * Maps each media file name to its full download URL for the presentation being fetched. It is
     * keyed by the last path segment, so two URLs that end in the same name keep only the later
     * URL.
     */
    public Map<String, String> map = new HashMap<>();
    /**
     * Maps file name to PRDownloader id for presentation downloads that have started but not
     * completed. An entry is removed on completion, so whatever remains is what Fix_missing_files
     * retries; APK downloads are never added.
     */
    public Map<String, Integer> Downloads = new HashMap<>();
    boolean sending_screenshot = false;
    /**
     * Blocks a second APK download in Update_Application. It is cleared when the APK download
     * fails or is cancelled, or when the file is absent after completion.
     */
    boolean downloading_apk = false;
    /**
     * file_count is how many media files the current batch expects, and downloaded_file_count is
     * how many of them completed. Download_Presentation accepts a new fetch only when the second
     * has caught up with the first or nothing is expected.
     */
    public int file_count = 0;
    public int downloaded_file_count = 0;
    private final String Logo = "file:///android_asset/logo.html";
    private final String Presentation_File_Online = "file:///" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/Presentation.html";
    private final String Presentation_File_Offline = "file:///" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/Presentation_Offline.html";
    /**
     * Last known presentation version, compared with the server's value. An empty string marks the
     * local copy as outdated, so the next schedule check downloads.
     */
    private String Presentation_version = "1.0.0";
    /**
     * Presentation HTML after media sources were rewritten. The Download_Presentation worker
     * thread sets it, and it is written to disk once all files are present; after a failed fetch
     * both fields are empty strings.
     */
    private String Online;
    private String Offline;
    private init_Presentation init;
    /**
     * Primary and fallback base URLs. Server_Url is the one chosen by the last probe, and it
     * prefixes every request path.
     */
    private String Server_1 = "";
    private String Server_2 = "";
    private String Server_Url;
    /**
     * Set in onDestroy before cancelAll, so the cancel listener does not treat those cancellations
     * as lost files and start retries.
     */
    private boolean UserCancelled = false;
    /**
     * Updated by the DroidNet callback and read only when init chooses between downloading and
     * loading the offline HTML.
     */
    private boolean connected_to_internet = true;
    /**
     * Last URL loaded from a schedule reply that was not a presentation; the page is reloaded only
     * when the server returns a different string.
     */
    private String heartbeat_url = "";
    /**
     * Shots still to take and seconds between shots for the current screenshot series.
     */
    private int screenshot_count = 0;
    private int screenshot_frequency = 0;
    /**
     * Period of the watchdog mStatusChecker.
     */
    private int mInterval = 180000; // 3 minutes
    private Handler mHandler;
    /**
     * Time of the last settings reply, or of onCreate before the first one; the watchdog compares
     * it with the stored heartbeat interval.
     */
    private long heartbeat_reset;
    /**
     * One heartbeat tick, which starts a new HeartBeatRoutine. That routine posts the next tick
     * itself, through heartbeatFrequency and heartbeat(), when its settings reply arrives.
     */
    private final Runnable runnableCode = () -> {
        HBR = new HeartBeatRoutine();
        HBR.execute();
    };
    /**
     * Watchdog that restarts the heartbeat chain when it has stalled, for example after a failed
     * request left no tick queued. Example: with Heartbeat at 60000 and the last settings reply
     * 200000 ms ago, the check is reset < now - 60000, which is true, so heartbeat() posts a new
     * tick after heartbeatFrequency.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                long new_timer_reset = System.currentTimeMillis();
                int heartbeat = Player_Display.getInt("Heartbeat", 60000);
                Log.e(TAG, "run: " + heartbeat_reset + " < " + (new_timer_reset - heartbeat));
                if (heartbeat_reset < (new_timer_reset - heartbeat)) {
                    heartbeat(heartbeatFrequency);
                }
            } finally {
                // Posting in finally keeps the watchdog alive even when the check throws. It needs
                // mHandler to be set, and it repeats until stopRepeatingTask removes it.
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * Loads every navigated URL in the same WebView instead of handing it to another app. A later
     * setWebViewClient call in onCreate replaces this client.
     */
    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Force links to be opened inside WebView and not in Default Browser
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Acts only when the restart field is "1". It asks the server to clear the restart flag for
     * this display and restarts the application only after that request succeeds. A failed request
     * is only logged, and nothing restarts.
     */
    public void restartApp(String Flag, String DisplayId) {
        if (Flag.equals("1")) {
            try {
                String url = (Server_Url + "WNEngine.php?action=removerestartflag&displayid=" + DisplayId);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                    // response
                    Log.e("restartApp", "onResponse: " + response);
                    Global.restartApplication(getApplicationContext());
                }, error -> {
                    // error
                    Log.e("Restart App", "message ERROR: " + error);
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        final Map<String, String> params = new HashMap<>();
                        // The body carries a fixed placeholder pair; the action and display id
                        // travel in the query string.
                        params.put("data", "data");
                        return params;
                    }
                };
                requestQueue.add(stringRequest);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reports an issue to the server, and only after the server answers does it append a
     * timestamped line to Log.txt in external storage. A network error writes nothing locally. The
     * text goes into the query string unencoded and also into the POST body as data.
     */
    public void appendLog(String text) {
        String DisplayId = Player_Display.getString("DisplayID", null);
        String url = (Server_Url + "WNEngine.php?action=report_issue&displayid=" + DisplayId + "&issue=" + text);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            Date now = new Date();
            android.text.format.DateFormat.format("yyyy:MM:dd:hh:mm:ss", now);
            File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Log.txt");
            // createNewFile is tried only when the file is absent; a failure is ignored, and
            // FileWriter in append mode would create the file anyway.
            if (!logFile.exists()) {
                try {
                    boolean create_File = logFile.createNewFile();
                    Log.e("create_File", "onReceive: logFile:" + create_File);
                } catch (IOException ignored) {
                }
            }
            try {
                //BufferedWriter for performance, true to set append to file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                // Each entry is the Date's default toString, then " :" and the text, one entry per
                // line.
                buf.append(String.valueOf(now)).append(" :").append(text);
                buf.newLine();
                buf.close();
            } catch (IOException ignored) {
            }
        }, error -> {
            // error
            Log.e("Append Log", "message ERROR: " + error);
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("data", text);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Maps the server's frequency label to milliseconds, persists it under Heartbeat and
     * reschedules the next tick. Every settings reply calls it, so this is also what keeps the
     * heartbeat repeating.
     */
    public void heartbeatFrequency(String Frequency) {
        switch (Frequency) {
            case "30 SECOND":
                heartbeatFrequency = 30000;
                Player_Display.edit().putInt("Heartbeat", heartbeatFrequency).commit();
                heartbeat(heartbeatFrequency);
                break;
            case "1 MINUTE":
                heartbeatFrequency = 60000;
                Player_Display.edit().putInt("Heartbeat", heartbeatFrequency).commit();
                heartbeat(heartbeatFrequency);
                break;
            case "5 MINUTE":
                heartbeatFrequency = 300000;
                Player_Display.edit().putInt("Heartbeat", heartbeatFrequency).commit();
                heartbeat(heartbeatFrequency);
                break;
            case "10 MINUTE":
                heartbeatFrequency = 600000;
                Player_Display.edit().putInt("Heartbeat", heartbeatFrequency).commit();
                heartbeat(heartbeatFrequency);
                break;
            case "1 HOUR":
                heartbeatFrequency = 3600000;
                Player_Display.edit().putInt("Heartbeat", heartbeatFrequency).commit();
                heartbeat(heartbeatFrequency);
                break;
            case "5 HOUR":
                heartbeatFrequency = 18000000;
                Player_Display.edit().putInt("Heartbeat", heartbeatFrequency).commit();
                heartbeat(heartbeatFrequency);
                break;
            case "1 DAY":
                heartbeatFrequency = 86400000;
                Player_Display.edit().putInt("Heartbeat", heartbeatFrequency).commit();
                heartbeat(heartbeatFrequency);
                break;
            // Any other label, including an empty one, behaves like "1 MINUTE".
            default:
                heartbeatFrequency = 60000;
                Player_Display.edit().putInt("Heartbeat", heartbeatFrequency).commit();
                heartbeat(heartbeatFrequency);
                break;
        }
    }

    /**
     * When the flag is "1", asks the server to clear its delete flag, and only after success wipes
     * the local folders and shows the logo. It then rebuilds the directories after 2 s and
     * downloads again after 5 s. The delays order the steps: folders are emptied first, then
     * recreated, then Download_Presentation writes into them.
     */
    private void deleteCache(String Flag, String DisplayId) {
        if (Flag.equals("1")) {
            try {
                String url = (Server_Url + "WNEngine.php?action=removedeleteflag&displayid=" + DisplayId);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                    Log.e("deleteCache", "onResponse: " + response);
                    Global_Functions.Empty_All_Folders();
                    webView.loadUrl(Logo);
                    Handler hd = new Handler();
                    hd.postDelayed(Global_Functions::Rebuild_Directories, 2000);
                    hd.postDelayed(() -> {
                        try {
                            // The dialog may already be visible from another download, so it is
                            // shown and relabelled only when hidden.
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                                progressDialog.setMessage("Downloading files");
                            }
                            // Download_Presentation ignores this call if an earlier batch still
                            // has files outstanding.
                            Download_Presentation(DisplayId);
                        } catch (Exception e) {
                            Log.e(TAG, "deleteCache: " + e);
                        }
                    }, 5000);
                }, error -> {
                    // error
                    Log.e("Delete Cache", "message ERROR: " + error);
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        final Map<String, String> params = new HashMap<>();
                        params.put("data", "data");
                        return params;
                    }
                };
                requestQueue.add(stringRequest);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * When the flag is "1", fetches a message for the display and shows it in a dialog. Contact
     * Support opens WNSupport, stops the heartbeat and finishes the activity.
     */
    public void PaymentMessage(String PaymentFlag) {
        if (PaymentFlag.equals("1")) {
            String DisplayID = Player_Display.getString("DisplayID", null);
            String url = (Server_Url + "WNEngine.php?action=renewal_message&displayid=" + DisplayID);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(response);
                dialog.setTitle("New Message Available!");
                dialog.setCancelable(true);
                dialog.setPositiveButton("OK", null);
                dialog.setNegativeButton("Contact Support", (dialog1, which) -> {
                    startActivity(new Intent(this, WNSupport.class));
                    handler.removeCallbacks(runnableCode);
                    finish();
                });
                AlertDialog alert = dialog.create();
                alert.show();
                // The dialog closes itself after 60 s. The dismiss listener removes that pending
                // close, so a manual dismiss leaves nothing queued.
                Handler handler_payment = new Handler();
                final Runnable runnable_payment = () -> {
                    if (alert.isShowing()) {
                        alert.dismiss();
                    }
                };
                alert.setOnDismissListener(dialog1 -> handler_payment.removeCallbacks(runnable_payment));
                handler_payment.postDelayed(runnable_payment, 60000);
            }, error -> {
                // error
                Log.e("message", "PaymentMessage: " + error);
            });
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Captures nonVideoLayout, saves it under ScreenShot and uploads it. From a heartbeat, Flag
     * must be "count##seconds"; without "##" the method returns at once, and non-numeric parts
     * throw NumberFormatException to the caller. Follow-up calls pass false and continue from the
     * fields, ignoring Flag. Example "3##20": a shot now leaves count 2, then next in 20000 ms, a
     * shot leaves 1, then next, a shot leaves 0, and the series stops.
     */
    public void takeScreenshot(String Flag, boolean heartbeat) {
        if (heartbeat) {
            if (!Flag.contains("##")) { // No screenshot is needed, simple heartbeat
                return;
            }
            // Only the first two parts are read; "##5" splits into "" and "5", and the empty part
            // throws in valueOf.
            String[] string_array = Flag.split("##");
            screenshot_count = Integer.valueOf(string_array[0]);
            screenshot_frequency = Integer.valueOf(string_array[1]);
        }
        // mkdir creates only the last folder. If the parent is absent it returns false, and the
        // later file write fails inside its own catch.
        File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/ScreenShot/"); // PathName
        try {
            if (!file2.exists()) {
                boolean file2Exists = file2.mkdir();
                Log.e("fileExists", "takeScreenshot:" + file2Exists);
            }
        } catch (Exception e) {
            Log.e("ERROR", "takeScreenshot: " + e);
        }
        String DisplayId = Player_Display.getString("DisplayID", null);
        try {
            // Seconds since the epoch name both the saved file and the image_tag field, so two
            // shots within one second share a name.
            long tsLong = System.currentTimeMillis() / 1000;
            String ts = Long.toString(tsLong);
            // JavaScript timers and WebView rendering are paused only for the capture and resumed
            // right after it, in reverse order.
            webView.pauseTimers();
            webView.onPause();
            View nonVideoLayout = findViewById(R.id.nonVideoLayout);
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, and has no alpha channel.
            Bitmap bm = Global_Functions.Take_Screenshot(nonVideoLayout, Bitmap.Config.RGB_565);
            webView.onResume();
            webView.resumeTimers();

            if (bm != null) {
                try {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/ScreenShot/"; // PathName
                    File file = new File(path, ts + ".jpg");  //ImageName
                    // The file gets a .jpg name, and the stream is closed explicitly inside the
                    // same try.
                    OutputStream fOut = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.PNG, 50, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                    Log.e("ERROR", "takeScreenshot: " + e);
                }
            }
            // Stays true while the upload is pending; either Volley callback clears it.
            sending_screenshot = true;
            String url = (Server_Url + "WNEngine.php?action=playerscreenshot&displayid=" + DisplayId);
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
                //This code is executed if the server responds, whether or not the response contains data.
                //The String 'response' contains the server's response.
                Log.e("takeScreenshot", "onResponse: " + response);
                sending_screenshot = false;
            }, error -> {
                //This code is executed if there is an error.
                Log.e("takeScreenshot", "error: " + error);
                sending_screenshot = false;
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> MyData = new HashMap<>();
                    MyData.put("image_tag", ts);
                    // getParams runs when Volley builds the request body; a null bitmap throws
                    // here, so no image data is sent.
                    if (bm == null)
                        throw new AssertionError();
                    MyData.put("image_data", Global.getStringImage(bm));
                    return MyData;
                }
            };
            // A 0 ms initial timeout is passed with the default retry count and backoff
            // multiplier, which leaves the connection without a socket timeout.
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(MyStringRequest);
        } catch (Exception error) {
            Log.e("ERROR", "takeScreenshot: " + error);
        }
        // The decrement happens even when the capture or upload threw, so a failing series still
        // ends after count attempts.
        screenshot_count--;
        // A frequency of 60 stops after one shot whatever the count; otherwise the next call is
        // posted on a new main-thread Handler after frequency × 1000 ms.
        if ((screenshot_frequency != 60) && (screenshot_count > 0)) {
            Handler hd = new Handler();
            hd.postDelayed(() -> takeScreenshot(screenshot_count + "##" + screenshot_frequency, false), screenshot_frequency * 1000);
        }
    }

    /**
     * Starts an APK download when the server's version string differs in any way from versionName,
     * not only when it is newer. The APK named after the running version is removed first.
     * New_version is persisted so the download callbacks can recognise the file. Example: running
     * 2.0 with the server reporting 2.1, the method fetches 2.1.apk into the APK folder and sets
     * downloading_apk.
     */
    public void Update_Application(String New_version) {
        try {
            if (!New_version.equals(version)) {
                if (!downloading_apk) {
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/APK/" + version + ".apk");
                    if (file.exists()) {
                        Global_Functions.deleteDir(file);
                    }
                    Toast.makeText(this, "Downloading The Newest Version Of The Application. ", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Downloading Application Newest Version " + New_version);
                    // The URL is the APK base from Global, then the version, then .apk; the .apk
                    // suffix is what routes PR_Download_Files to the APK folder.
                    String UrlReal = Global.getAPKUrlVariable(Server_Url) + New_version + ".apk";
                    String Title = New_version + ".apk";
                    Player_Display.edit().putString("New_version", New_version).commit();
                    downloading_apk = true;
                    PR_Download_Files(UrlReal, Title);
                }
            }
        } catch (Exception e) {
            Log.e("Update_Application", "Update error! " + e.getMessage() + "\n");
        }
    }

    /**
     * When the flag is "1", empties Presentation_Data, clears the stored DisplayID and returns to
     * WNHome. The heartbeat is stopped before finish() so no tick runs against the finished
     * activity.
     */
    public void deleteDisplayId(String Flag) {
        if (Flag.equals("1")) {
            try {
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/");
                if (file.exists()) {
                    Global_Functions.deleteDir(file);
                }
                // Recreates the folder empty after deleteDir so later downloads have a target.
                boolean fileExists = file.mkdir();
                Log.e("fileExists", "deleteDisplayId: " + fileExists);
                webView.loadUrl(Logo);
            } catch (Exception e) {
                Log.e("Exception", "updatePresentation: " + e);
            }
            Player_Display.edit().putString("DisplayID", "").commit();
            Intent intent = new Intent(this, WNHome.class);
            startActivity(intent);
            handler.removeCallbacks(runnableCode);
            finish();
        }
    }

    /**
     * Takes the "versions&ids" string that the heartbeat builds from reply fields 7 and 8. A
     * different value (case ignored) deletes the stored presentation, shows the logo and progress,
     * stores the new value and downloads. An equal value only rewrites Presentation.html from the
     * last fetched HTML when that file is absent.
     */
    public void updatePresentation(String new_Version_PresentationId, String DisplayId) {
        try {
            // Comparing local version with server version.
            Log.e("Presentation_ID", "updatePresentation: " + new_Version_PresentationId + " and old: " + Presentation_version);
            if (!Presentation_version.equalsIgnoreCase(new_Version_PresentationId)) {
                Log.e(TAG, "updatePresentation: Entered: versions are different");
                //try to hide the  empty presentation dialog notification
                try {
                    // EmptyPresDialog is null until init has run, and the catch covers that case.
                    if (EmptyPresDialog.isShowing()) {
                        EmptyPresDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
                //if we have a new Presentation in the server, switch the webview to the loading page and delete the current presentation
                try {
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/");
                    if (file.exists()) {
                        Global_Functions.deleteDir(file);
                    }
                    boolean fileExists = file.mkdir();
                    Log.e("fileExists", "deleteDisplayId: " + fileExists);
                    // Clearing the WebView cache keeps files of the old presentation from being
                    // served again under the same names.
                    webView.clearCache(true);
                    webView.loadUrl(Logo);
                    try {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                            progressDialog.setMessage("Downloading files");
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    Log.e("Exception", "updatePresentation: " + e);
                }
                // The value is stored before the download starts, so the next heartbeat with the
                // same value takes the else branch.
                Player_Display.edit().putString("Presentation_version", new_Version_PresentationId).commit();
                Presentation_version = new_Version_PresentationId;
                Download_Presentation(DisplayId);
            } else {
                // versions are the same: recreate the presentation file if it is missing
                File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/Presentation.html");
                // Online and Offline still hold the last fetched HTML; if both are empty,
                // Create_Presentation_Files starts a new download instead.
                if (!f.exists()) {
                    Create_Presentation_Files(Online, Offline);
                }
            }
        } catch (Exception e) {
            Log.e("Presentation Update", "updatePresentation: " + e);
        }
    }

    /**
     * Keeps at most one pending tick: any queued runnableCode is removed before the new one is
     * posted after the given delay.
     */
    public void heartbeat(int heartbeatFrequency) {
        handler.removeCallbacks(runnableCode);
        handler.postDelayed(runnableCode, heartbeatFrequency);
    }

    /**
     * On a new thread, fetches the online and offline presentation HTML for this display and
     * screen size. It collects every video, img and image-placeholder URL into map, keyed by file
     * name. It also rewrites src attributes to that bare name, so the saved HTML finds its files
     * beside it in Presentation_Data. Downloads then start on the UI thread; when there are none,
     * the HTML is written and loaded straight away with a staged progress animation.
     */
    public void Download_Presentation(String DisplayID) {
        Log.e(TAG, "Download_Presentation: " + DisplayID);
        try {
            progressDialog.setProgress(0);
        } catch (Exception e) {
            Log.e(TAG, "Download_Presentation: " + e);
        }
        // Runs only when no earlier batch is outstanding, meaning all counted files are done or
        // none were counted; otherwise the call does nothing. The counters and both maps are reset
        // here for the new batch.
        if (downloaded_file_count >= file_count || (file_count == 0)) {
            Downloads = new HashMap<>();
            map = new HashMap<>();
            downloaded_file_count = 0;
            file_count = 0;
            // Width and height let the server lay the page out for this screen; the same query
            // with status=1 returns the offline variant.
            String Online_Presentation_URL = Server_Url + "views/WaveNetEditor/presentation.php?DisplayID=" + DisplayID + "&width=" + Global_Functions.getScreenWidth() + "&height=" + Global_Functions.getScreenHeight();
            String Offline_Presentation_URL = Online_Presentation_URL + "&status=1";
            new Thread(() -> {
                try {
                    // Jsoup's get throws on network errors and on non-success status codes, which
                    // lands in the catch below.
                    Document Online_Presentation = Jsoup.connect(Online_Presentation_URL).get();
                    Document Offline_Presentation = Jsoup.connect(Offline_Presentation_URL).get();
                    StringBuilder Version_PresentationId = new StringBuilder("");
                    Elements linksVersion = Online_Presentation.getElementsByClass("fullpage");
                    for (Element element : linksVersion) {
                        String version = element.attr("version");
                        Version_PresentationId.append(version);
                        Version_PresentationId.append("#");
                    }
                    Version_PresentationId.append("&");
                    Elements linksPresentationId = Online_Presentation.getElementsByClass("fullpage");
                    for (Element element : linksPresentationId) {
                        String PresentationId = element.attr("presentation_id");
                        Version_PresentationId.append(PresentationId);
                        Version_PresentationId.append("#");
                    }
                    Elements Videos_Online = Online_Presentation.getElementsByTag("video");
                    for (Element link : Videos_Online) {
                        // The last path segment becomes the local name: a src ending in
                        // /media/intro.mp4 becomes intro.mp4 in both map and the HTML.
                        String[] splits = link.attr("src").split("/");
                        String Name = splits[splits.length - 1];
                        map.put(Name, link.attr("src"));
                        link.attr("src", Name);
                    }
                    Elements Images_Online = Online_Presentation.getElementsByTag("img");
                    for (Element link : Images_Online) {
                        String[] splits = link.attr("src").split("/");
                        String Name = splits[splits.length - 1];
                        map.put(Name, link.attr("src"));
                        link.attr("src", Name);
                    }
                    // Placeholder images are queued for download, but their attribute keeps its
                    // original URL.
                    Elements image_placeholder = Online_Presentation.getElementsByAttribute("image-placeholder");
                    for (Element link : image_placeholder) {
                        String[] splits = link.attr("image-placeholder").split("/");
                        String Name = splits[splits.length - 1];
                        map.put(Name, link.attr("image-placeholder"));
                    }
                    // The offline document only has its sources rewritten and adds nothing to map,
                    // so only files named in the online document are downloaded.
                    Elements Videos_Offline = Offline_Presentation.getElementsByTag("video");
                    for (Element link : Videos_Offline) {
                        String[] splits = link.attr("src").split("/");
                        String Name = splits[splits.length - 1];
                        link.attr("src", Name);
                    }
                    Elements Images_Offline = Offline_Presentation.getElementsByTag("img");
                    for (Element link : Images_Offline) {
                        String[] splits = link.attr("src").split("/");
                        String Name = splits[splits.length - 1];
                        link.attr("src", Name);
                    }
                    // With pretty printing off, the markup is written without added indentation or
                    // line breaks, so inline layout stays as served.
                    Online_Presentation.outputSettings().indentAmount(0).prettyPrint(false);
                    Offline_Presentation.outputSettings().indentAmount(0).prettyPrint(false);
                    Online = Online_Presentation.toString();
                    Offline = Offline_Presentation.toString();
                } catch (Exception e) {
                    Log.e(TAG, "Download_Presentation: " + e);
                    // On any failure both strings are cleared and the dialog is closed; a later
                    // Create_Presentation_Files call with these empty strings starts another
                    // download.
                    Online = "";
                    Offline = "";
                    runOnUiThread(progressDialog::dismiss);
                    return;
                }
                // Downloads start on the UI thread. file_count rises for each map entry before its
                // download starts, so every completion compares against the full total. On API 23
                // and above, without storage permission, an entry is counted but only a permission
                // request is made.
                runOnUiThread(() -> {
                    try {
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            file_count++;
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    PR_Download_Files(value, key);
                                } else {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            } else {
                                PR_Download_Files(value, key);
                            }
                        }
                        if (file_count != 0) {
                            if (file_count == 1) {
                                progressDialog.setMessage("Downloading 1 file");
                            } else {
                                progressDialog.setMessage("Downloading " + file_count + " files");
                            }
                        } else { // no files found
                            // With no media, the HTML is written at once and loaded after 3 s. The
                            // later delays only step the bar through 18, 37, 62, 78, 95 and 100,
                            // and the dialog closes about 7.8 s after this point.
                            progressDialog.setMessage("Initializing the Presentation Display.");
                            Create_Presentation_Files(Online, Offline);
                            progressDialog.setProgress(5);
                            handler.postDelayed(() -> {
                                progressDialog.setProgress(18);
                                Load_Presentation();
                                progressDialog.setMessage("Loading the Presentation to the Player.");
                                handler.postDelayed(() -> {
                                    progressDialog.setProgress(37);
                                    handler.postDelayed(() -> {
                                        progressDialog.setProgress(62);
                                        handler.postDelayed(() -> {
                                            progressDialog.setProgress(78);
                                            handler.postDelayed(() -> {
                                                progressDialog.setProgress(95);
                                                progressDialog.setMessage("Finishing Setup...");
                                                handler.postDelayed(() -> {
                                                    progressDialog.setProgress(100);
                                                    try {
                                                        if (progressDialog.isShowing()) {
                                                            progressDialog.dismiss();
                                                        }
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Download_Presentation: " + e);
                                                    }
                                                }, 1000);
                                            }, 500);
                                        }, 800);
                                    }, 1000);
                                }, 1500);
                            }, 3000);
                        }
                    } catch (Exception ignored) {
                    }
                });
            }).start();
        }
    }

    /**
     * Loads Presentation.html only if it exists; otherwise the current page stays.
     */
    private void Load_Presentation() {
        File Presentation_Online = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/Presentation.html");
        if (Presentation_Online.exists()) {
            webView.loadUrl(Presentation_File_Online);
        }
    }

    /**
     * Retries every file still listed in Downloads, which means every file not yet completed, and
     * counts each one into file_count again. PRDownloader.cleanUp(0) is called first. An entry's
     * id is replaced when PR_Download_Files stores the new one.
     */
    private void Fix_missing_files() {
        PRDownloader.cleanUp(0);
        progressDialog.setMessage("Re-downloading missing Files...");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (Downloads.get(key) != null) {
                file_count++;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        PR_Download_Files(value, key);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                } else {
                    PR_Download_Files(value, key);
                }
            }
        }
    }

    /**
     * Downloads one file with PRDownloader, into the APK folder when the title ends in .apk and
     * into Presentation_Data otherwise. Its callbacks drive both the presentation batch and the
     * app update. A title that does not resolve inside that folder is refused: it is dropped from
     * the count, or the APK flag is cleared, and nothing starts. Paused downloads resume after 5
     * s. Failed or cancelled presentation files lower file_count and may start Fix_missing_files.
     */
    public void PR_Download_Files(String url, String Title) {
        final String dirPath;
        if (Title.endsWith(".apk")) {
            dirPath = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/APK/");
        } else {
            dirPath = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/");
        }
        // Example: a title of ".." resolves to the parent folder and an empty title resolves to
        // the folder itself, so both are refused here.
        if (!isInsideFolder(dirPath, Title)) {
            Log.e(TAG, "PR_Download_Files: invalid file name: " + Title);
            if (Title.endsWith(".apk")) {
                downloading_apk = false;
            } else {
                // Removing the refused file from the count keeps file_count reachable by
                // downloaded_file_count.
                file_count--;
            }
            return;
        }
        int downloadId = PRDownloader.download(url, dirPath, Title).build().setOnStartOrResumeListener(() -> Log.e(TAG, "PR_Download_Files: setOnStartOrResumeListener=" + Title)).setOnPauseListener(() -> {
            Log.e(TAG, "PR_Download_Files: setOnPauseListener=" + Title);
            // Looks up the id stored in Downloads for this title and resumes that download 5 s
            // later.
            int id = Downloads.get(Title);
            // resume the paused download after a delay
            handler.postDelayed(() -> {
                try {
                    PRDownloader.resume(id);
                } catch (Exception e) {
                    Log.e(TAG, "PR_Download_Files: Paused" + e);
                }
            }, 5000);
        }).setOnCancelListener(() -> {
            Log.e(TAG, "PR_Download_Files: setOnCancelListener=" + Title);
            if (!UserCancelled) {
                String New_version = Player_Display.getString("New_version", null);
                // Compares the title with the stored New_version to tell the APK from presentation
                // files; when no version is stored, the compared text is "null.apk".
                if (Title.contains(New_version + ".apk")) {
                    Player_Display.edit().putString("downloading_apk", "false").commit();
                    downloading_apk = false;
                } else {
                    // A lost presentation file lowers the expected total. If the files left are
                    // all downloaded already, or none are left, Fix_missing_files retries whatever
                    // is still in Downloads.
                    file_count--;
                    if (file_count != 0) {
                        if (downloaded_file_count == file_count) {
                            Fix_missing_files();
                        } else {
                            progressDialog.setMessage("Downloading " + file_count + " Files.");
                        }
                    } else {
                        Fix_missing_files();
                    }
                }
            }
        }).setOnProgressListener(progress -> {
            float currentBytes = progress.currentBytes;
            float totalBytes = progress.totalBytes;
            // Percentage of the current file only: 2.5 MB of 10 MB gives 25. With a total of 0,
            // the float division gives NaN or Infinity, which the int cast turns into 0 or
            // Integer.MAX_VALUE.
            float percentage = (currentBytes / totalBytes) * 100;
            progressDialog.setProgress((int) percentage);
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Presence in Downloads marks a presentation file of the current batch; APK
                // downloads are never in it and take the else branch.
                if (Downloads.get(Title) != null) {
                    Log.e(TAG, "onDownloadComplete: Download ID" + Downloads.get(Title));
                    downloaded_file_count++;
                    Log.e(TAG, "PR_Download_Files: onDownloadComplete=" + Title);
                    progressDialog.setMessage("Download Finished For: " + Title);
                    // Removing the entry tells both Fix_missing_files and the isEmpty check below
                    // that this file is done.
                    Downloads.remove(Title);
                    // The running count replaces the per-file message 1 s later.
                    handler.postDelayed(() -> { // to let users know of the progress with the downloading files
                        if (file_count != 0 && downloaded_file_count <= file_count) {
                            progressDialog.setMessage("Downloaded " + downloaded_file_count + " out of " + file_count + " files");
                        } else {
                            if (downloaded_file_count != 0) {
                                progressDialog.setMessage("Downloaded " + downloaded_file_count + " files");
                            }
                        }
                    }, 1000);
                    // Handles the last file of the batch. If Downloads is empty, the HTML is
                    // written and loaded through a chain of three 1 s steps, and 5 s later the
                    // dialog closes and the heartbeat restarts. If entries remain, counting
                    // restarts from 0 and they are retried after 2 s.
                    if (file_count == downloaded_file_count) {
                        if (Downloads.isEmpty()) {
                            try {
                                Create_Presentation_Files(Online, Offline);
                                handler.postDelayed(() -> {  // an artificial delayed to make the progress make slower before loading the presentation.
                                    progressDialog.setMessage("Checking Downloaded files...");
                                    handler.postDelayed(() -> {
                                        progressDialog.setMessage("Setting up the presentation files");
                                        handler.postDelayed(() -> {
                                            // The counters are zeroed before loading so that the
                                            // next Download_Presentation call is accepted.
                                            downloaded_file_count = 0;
                                            file_count = 0;
                                            webView.loadUrl(Presentation_File_Online);
                                            handler.postDelayed(() -> {
                                                try {
                                                    if (progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    // The heartbeat is rescheduled from the stored
                                                    // interval once the presentation is showing.
                                                    heartbeatFrequency = Player_Display.getInt("Heartbeat", 60000);
                                                    heartbeat(heartbeatFrequency);
                                                } catch (Exception ignored) {
                                                }
                                            }, 5000);
                                        }, 1000);
                                    }, 1000);
                                }, 1000);
                            } catch (Exception e) {
                                Log.e("Exception", "onReceive: " + e);
                            }
                        } else {
                            handler.postDelayed(() -> {
                                file_count = 0;
                                Fix_missing_files();
                            }, 2000);
                        }
                    }
                } else {
                    if (downloading_apk) {
                        try {
                            String New_version = Player_Display.getString("New_version", null);
                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/APK/" + New_version + ".apk"); // PathName
                            if (file.exists()) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                String type = "application/vnd.android.package-archive";
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    intent.setDataAndType(FileProvider.getUriForFile(Display_Activity.this, getPackageName() + ".fileprovider", file), type);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    intent.setDataAndType(Uri.fromFile(file), type);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                startActivity(intent);
                                Log.e(TAG, "onReceive: Update open");
                                handler.removeCallbacks(runnableCode);
                                finish();
                            } else {
                                Player_Display.edit().putString("downloading_apk", "false").commit();
                                downloading_apk = false;
                                Log.e(TAG, "onReceive: APK file doesn't exist!");
                            }
                        } catch (Exception e) {
                            Log.e("downloading_apk", "onReceive: Error Installing" + e);
                        }
                    }
                }
            }

            @Override
            public void onError(com.downloader.Error error) {
                Log.e(TAG, "PR_Download_Files: onError=" + Title + "\nerror: " + error);
                String New_version = Player_Display.getString("New_version", null);
                if (Title.contains(New_version + ".apk")) {
                    Player_Display.edit().putString("downloading_apk", "false").commit();
                    downloading_apk = false;
                } else {
                    file_count--;
                    if (file_count != 0) {
                        if (downloaded_file_count == file_count) {
                            Fix_missing_files();
                        } else {
                            progressDialog.setMessage("Downloading " + file_count + " Files.");
                        }
                    } else {
                        Fix_missing_files();
                    }
                }
            }
        });
        // The id is stored after start() so the pause, resume and completion logic can find it by
        // title.
        if (!Title.endsWith(".apk")) {
            Downloads.put(Title, downloadId);
        }
        Log.e(TAG, "PR_Download_Files: downloadId: " + downloadId + " TITLE: " + Title);
    }

    /**
     * Returns true only if dirPath/name lies strictly below dirPath after ".", ".." and links are
     * resolved. Example: "a.mp4" gives base/a.mp4 and passes, while ".." and "" fail. An
     * IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(String dirPath, String name) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(dirPath, name).getCanonicalPath();
            // Appending the separator stops a sibling folder such as Presentation_Data2 from
            // matching the Presentation_Data prefix.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the online and offline HTML to Presentation_Data, each only when it is non-empty, and
     * overwrites any earlier file. When both are empty, which is what a failed fetch leaves, it
     * calls Download_Presentation with the stored DisplayID instead.
     */
    public void Create_Presentation_Files(String Online_str, String Offline_str) {
        File Presentation_Online = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/Presentation.html");
        File Presentation_Offline = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/Presentation_Offline.html");
        if (Online_str.length() > 0) {
            try {
                boolean create_File = Presentation_Online.createNewFile();
                Log.e(TAG, "Create_Presentation_Files: create_File: " + create_File);
                // FileOutputStream truncates the file, so the result of createNewFile does not
                // matter; the writer uses the platform default charset, which on Android is UTF-8.
                FileOutputStream out = new FileOutputStream(Presentation_Online);
                OutputStreamWriter outputWriter = new OutputStreamWriter(out);
                outputWriter.write(Online_str);
                outputWriter.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.e(TAG, "Create_Presentation_Files: " + e);
            }
        }
        if (Offline_str.length() > 0) {
            try {
                boolean create_File = Presentation_Offline.createNewFile();
                Log.e(TAG, "Create_Presentation_Files: create_File: " + create_File);
                FileOutputStream out = new FileOutputStream(Presentation_Offline);
                OutputStreamWriter outputWriter = new OutputStreamWriter(out);
                outputWriter.write(Offline_str);
                outputWriter.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.e(TAG, "Create_Presentation_Files: " + e);
            }
        }
        if (Online_str.equals("") && Offline_str.equals("")) {
            String DisplayID = Player_Display.getString("DisplayID", null);
            Download_Presentation(DisplayID);
        }
    }

    /**
     * Runs on every onResume. It builds the dialogs on the UI thread, then in the background picks
     * a server, reads the app version and queues the display_info request, whose callbacks decide
     * what to show. onPostExecute starts connectivity tracking and the heartbeat without waiting
     * for those callbacks.
     */
    public class init_Presentation extends AsyncTask {
        /**
         * Read when the task object is created in onResume, so a DisplayID changed later during
         * this run is not seen here.
         */
        final String DisplayId = Player_Display.getString("DisplayID", null);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EmptyPresDialogBuilder = new AlertDialog.Builder(Display_Activity.this);
            EmptyPresDialogBuilder.setTitle("Presentation Not Available");
            EmptyPresDialogBuilder.setMessage("Display is Not currently assigned any presentation. You can wait for a presentation to be assigned or go back to the configuration page.");
            EmptyPresDialogBuilder.setCancelable(false);
            // Opens WNSettings and stops the heartbeat, but leaves this activity open.
            EmptyPresDialogBuilder.setPositiveButton("Go Back to Settings", (dialog, id) -> {
                Intent intent = new Intent(Display_Activity.this, WNSettings.class);
                startActivity(intent);
                handler.removeCallbacks(runnableCode);
                dialog.cancel();
            });
            EmptyPresDialog = EmptyPresDialogBuilder.create();
            try {
                // A new progress dialog replaces the field on every run. Cancelling it clears
                // notifications, marks Dontcomeback, stops the heartbeat and returns to WNHome.
                progressDialog = new ProgressDialog(Display_Activity.this);
                progressDialog.setMessage("Loading...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.show();
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.setOnCancelListener(dialog -> {
                    NotificationManager nManager = (NotificationManager) Display_Activity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    nManager.cancelAll();
                    Player_Display.edit().putString("Dontcomeback", "true").commit();
                    handler.removeCallbacks(runnableCode);
                    Intent intent = new Intent(getApplicationContext(), WNHome.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                });
            } catch (Exception e) {
                Log.e("progressDialog", "onCreate: " + e);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Keeps Server_1 on HTTP 200; otherwise tries Server_2 with a 10 s connect timeout and
            // uses it on 200, or else keeps Server_1. An exception skips the rest, so when
            // Server_1 throws instead of answering, Server_Url stays unchanged and Server_2 is
            // never tried.
            try { // check the main server and fall back to the second URL variable in case it is down.
                URL url = new URL(Server_1);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(10 * 1000);
                urlc.connect();
                if (urlc.getResponseCode() == 200) {
                    Server_Url = Server_1;
                    Log.wtf("Connection", "Success !" + Server_1);
                } else {
                    Log.wtf("Connection", "Failed !" + urlc.getResponseCode());
                    URL url2 = new URL(Server_2);
                    HttpURLConnection urlc2 = (HttpURLConnection) url2.openConnection();
                    urlc2.setConnectTimeout(10 * 1000);
                    urlc2.connect();
                    if (urlc2.getResponseCode() == 200) {
                        Server_Url = Server_2;
                        Log.wtf("Connection", "Success !" + Server_2);
                    } else {
                        Log.wtf("Connection", "Failed !" + urlc.getResponseCode());
                        Server_Url = Server_1;
                    }
                    urlc2.disconnect();
                }
                urlc.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "onPreExecute" + e);
            }
            Global_Functions.Rebuild_Directories();
            String ScreenOrientationMode = Player_Display.getString("ScreenOrientation", null);
            Global_Functions.setActivityOrientation(Display_Activity.this, ScreenOrientationMode);
            Global_Functions.Setup_SharedPreferences(getApplicationContext());
            try {
                // versionName is sent as player_version, and Update_Application compares it with
                // the server's value.
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            try {
                // Reports MAC address, display id, Android release, screen size and player
                // version. Unless the reply says the display is not registered, it is compared
                // with Presentation_version as the server's presentation version.
                String url = (Server_Url + "WNEngine.php?action=display_info&mac_address=" + Global.getMacAddr() + "&display_id=" + DisplayId + "&android_version=" + android.os.Build.VERSION.RELEASE + "&height=" + Global_Functions.getScreenHeight() + "&width=" + Global_Functions.getScreenWidth() + "&player_version=" + version);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                    Log.e("sendInfos", "onResponse: " + response + " Display ID:" + DisplayId);
                    // For an unregistered display, shows a non-cancelable alert; after 20 s the
                    // DisplayID is cleared and the activity returns to WNHome.
                    if (response.contains("Display ID is not registered!")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Display_Activity.this);
                        builder.setTitle("Display ID is not registered!");
                        builder.setMessage("Display is NOT currently registered! Please check your Display ID, you can either Create a new one or Load an existing one that is not used.");
                        builder.setCancelable(false);
                        final AlertDialog alert = builder.create();
                        try {
                            alert.show();
                        } catch (Exception e) {
                            Log.e("Exception", "sendInfos: " + e);
                        }
                        Handler hd = new Handler();
                        hd.postDelayed(() -> {
                            Player_Display.edit().putString("DisplayID", "").commit();
                            startActivity(new Intent(Display_Activity.this, WNHome.class));
                            handler.removeCallbacks(runnableCode);
                            if (alert.isShowing()) {
                                alert.dismiss();
                            }
                            finish();
                        }, 20000);
                    } else {
                        // A stored version replaces the 1.0.0 default when present. If the reply
                        // differs, ignoring case, Presentation_version becomes "" to mark the
                        // local copy outdated. Example: stored "7&3" and reply "8&3" give "", and
                        // the schedule branch below stores "8&3" and downloads it.
                        String Stored_Presentation_version = Player_Display.getString("Presentation_version", null);
                        Log.e(TAG, "onResume: Stored_Presentation_version" + Stored_Presentation_version);
                        if (Stored_Presentation_version != null && !Stored_Presentation_version.equals("")) {
                            Presentation_version = Stored_Presentation_version;
                        }
                        Log.d(TAG, "sendInfos() returned: " + response);
                        if (!response.equalsIgnoreCase(Presentation_version)) {
                            Presentation_version = "";
                        }
                        try {
                            String url2 = (Server_Url + "WNEngine.php?action=Check_For_Schedule&displayid=" + DisplayId);
                            StringRequest stringRequest2 = new StringRequest(Request.Method.POST, url2, response2 -> {
                                Log.e("sendInfos", "onResponse2: " + response2 + " Display ID:" + DisplayId);
                                // When a schedule exists and the version is outdated, the reply is
                                // stored and downloaded when online, or the saved offline HTML is
                                // shown when offline. When the version is current, the saved
                                // online HTML is loaded, or downloaded if the file is absent. The
                                // nested delays only move the bar through 25, 45, 87 and 100, and
                                // the dialog closes about 5.5 s later.
                                if (response2.contains("schedule available")) {
                                    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/Presentation.html");
                                    if (Presentation_version.equals("")) { // The stored version differs from the server's
                                        Player_Display.edit().putString("Presentation_version", response).commit();
                                        Presentation_version = response;
                                        if (connected_to_internet) {
                                            if (!progressDialog.isShowing()) {
                                                progressDialog.show();
                                            }
                                            progressDialog.setMessage("Downloading new Presentation files");
                                            Download_Presentation(DisplayId);
                                        } else {
                                            if (f.exists()) {
                                                webView.loadUrl(Presentation_File_Offline);
                                                Handler hd = new Handler();
                                                progressDialog.setMessage("Loading existing presentation from cache...");
                                                hd.postDelayed(() -> {
                                                    progressDialog.setProgress(25);
                                                    hd.postDelayed(() -> {
                                                        progressDialog.setProgress(45);
                                                        hd.postDelayed(() -> {
                                                            progressDialog.setProgress(87);
                                                            hd.postDelayed(() -> {
                                                                progressDialog.setProgress(100);
                                                                hd.postDelayed(() -> {
                                                                    try {
                                                                        if (progressDialog.isShowing()) {
                                                                            progressDialog.dismiss();
                                                                        }
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }, 300);
                                                            }, 500);
                                                        }, 700);
                                                    }, 1500);
                                                }, 2500);
                                            }
                                        }
                                    } else {
                                        if (!f.exists()) { // No presentation file on the device
                                            if (!progressDialog.isShowing()) {
                                                progressDialog.show();
                                                progressDialog.setMessage("Downloading files");
                                            }
                                            Download_Presentation(DisplayId);
                                        } else {
                                            // Presently used Presentation
                                            webView.loadUrl(Presentation_File_Online);
                                            Handler hd = new Handler();
                                            progressDialog.setMessage("Loading existing presentation from cache...");
                                            hd.postDelayed(() -> {
                                                progressDialog.setProgress(25);
                                                hd.postDelayed(() -> {
                                                    progressDialog.setProgress(45);
                                                    hd.postDelayed(() -> {
                                                        progressDialog.setProgress(87);
                                                        hd.postDelayed(() -> {
                                                            progressDialog.setProgress(100);
                                                            hd.postDelayed(() -> {
                                                                try {
                                                                    if (progressDialog.isShowing()) {
                                                                        progressDialog.dismiss();
                                                                    }
                                                                } catch (Exception ignored) {
                                                                }
                                                            }, 300);
                                                        }, 500);
                                                    }, 700);
                                                }, 1500);
                                            }, 2500);
                                        }
                                    }
                                } else {  // No presentation sent from the server to the display
                                    // When the server has no such display, shows a non-cancelable
                                    // dialog and returns to WNHome after 10 s.
                                    if (response2.contains("display not found")) {
                                        try {
                                            progressDialog.dismiss();
                                        } catch (Exception e) {
                                            Log.e("progressDialog", "sendInfos: " + e);
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Display_Activity.this);
                                        builder.setTitle("No Schedule Assigned");
                                        builder.setMessage("Display doesn't have any schedule assigned to it.");
                                        builder.setCancelable(false);
                                        final AlertDialog alert = builder.create();
                                        try {
                                            alert.show();
                                        } catch (Exception e) {
                                            Log.e("Exception", "sendInfos: " + e);
                                        }
                                        Handler hd = new Handler();
                                        hd.postDelayed(() -> {
                                            startActivity(new Intent(Display_Activity.this, WNHome.class));
                                            handler.removeCallbacks(runnableCode);
                                            if (alert.isShowing()) {
                                                alert.dismiss();
                                            }
                                            finish();
                                        }, 10000);
                                    } else if (heartbeat_url.equals("") || !heartbeat_url.equalsIgnoreCase(response2)) {
                                        heartbeat_url = response2;
                                        webView.loadUrl(response2);
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                            }, error -> {
                                // error
                                Log.e("Send Information", "message ERROR: " + error);
                            });
                            requestQueue.add(stringRequest2);
                        } catch (Exception e) {
                            Log.e("Exception", "sendInfos2: " + e);
                        }
                    }
                }, error -> {
                    // error
                    Log.e("Send Information first", "message ERROR: " + error);
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        final Map<String, String> params = new HashMap<>();
                        params.put("data", "data");
                        return params;
                    }
                };
                requestQueue.add(stringRequest);
            } catch (Exception e) {
                Log.e("Exception", "sendInfos: " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Registers the listener on every resume; onPause removes it again.
            mDroidNet = DroidNet.getInstance();
            mDroidNet.addInternetConnectivityListener(Display_Activity.this);
            // The first tick runs after the stored interval.
            heartbeatFrequency = Player_Display.getInt("Heartbeat", 60000);
            heartbeat(heartbeatFrequency);
        }
    }

    /**
     * One heartbeat tick, run in the background. It probes the servers and asks
     * Check_For_Schedule; in every case except "display not found" it then fetches generalsettings
     * and applies its fields. The next tick is scheduled inside that reply by heartbeatFrequency.
     * If a request fails, no tick is queued, and only the watchdog mStatusChecker restarts the
     * chain.
     */
    public class HeartBeatRoutine extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            try { // check the main server and fall back to the second URL variable in case it is down.
                URL url = new URL(Server_1);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(10 * 1000);
                urlc.connect();
                if (urlc.getResponseCode() == 200) {
                    Server_Url = Server_1;
                    Log.wtf("Connection", "Success !" + Server_1);
                } else {
                    Log.wtf("Connection", "Failed !" + urlc.getResponseCode());
                    URL url2 = new URL(Server_2);
                    HttpURLConnection urlc2 = (HttpURLConnection) url2.openConnection();
                    urlc2.setConnectTimeout(10 * 1000);
                    urlc2.connect();
                    if (urlc2.getResponseCode() == 200) {
                        Server_Url = Server_2;
                        Log.wtf("Connection", "Success !" + Server_2);
                    } else {
                        Log.wtf("Connection", "Failed !" + urlc.getResponseCode());
                        Server_Url = Server_1;
                    }
                    urlc2.disconnect();
                }
                urlc.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "onPreExecute" + e);
            }
            final String inputDisplayId = Player_Display.getString("DisplayID", null);
            try {
                String url2 = Server_Url + "WNEngine.php?action=Check_For_Schedule&displayid=" + inputDisplayId;
                StringRequest stringRequest2 = new StringRequest(Request.Method.POST, url2, response2 -> {
                    Log.e("heartbeat", "schedule check resulted in: " + response2 + " For Display ID:" + inputDisplayId);
                    if (response2.contains("schedule available")) {
                        try {
                            // generalsettings carries the same device details as display_info.
                            String url1 = (Server_Url + "WNEngine.php?action=generalsettings&mac_address=" + Global.getMacAddr() + "&displayid=" + inputDisplayId + "&android_version=" + android.os.Build.VERSION.RELEASE + "&height=" + Global_Functions.getScreenHeight() + "&width=" + Global_Functions.getScreenWidth() + "&player_version=" + version);
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, url1, response -> {
                                try {
                                    // Stamped before parsing, so the watchdog treats the heartbeat
                                    // as alive even when the parsing below fails.
                                    heartbeat_reset = System.currentTimeMillis();
                                    // The reply is '&'-separated: frequency, app version,
                                    // delete-cache flag, screenshot spec, delete-display flag,
                                    // restart flag and payment flag, then optional presentation
                                    // versions and ids. With fewer than seven fields, indexing
                                    // throws, and no action runs.
                                    String[] strs = response.split("&");
                                    String heartbeat = strs[0];
                                    String UpdateApp = strs[1];
                                    String deleteCache = strs[2];
                                    String takeScreenshot = strs[3];
                                    String deleteDisplayId = strs[4];
                                    String restart = strs[5];
                                    String PaymentFlag = strs[6];
                                    // The order matters. An exception in one step, such as a
                                    // malformed screenshot spec, skips every later step of this
                                    // reply, including the update, restart and presentation
                                    // checks. heartbeatFrequency still runs first, so the next
                                    // tick is already scheduled.
                                    PaymentMessage(PaymentFlag);
                                    heartbeatFrequency(heartbeat);
                                    takeScreenshot(takeScreenshot, true);
                                    Update_Application(UpdateApp);
                                    deleteCache(deleteCache, inputDisplayId);
                                    deleteDisplayId(deleteDisplayId);
                                    restartApp(restart, inputDisplayId);
                                    try {
                                        // With only seven fields these reads throw, and the catch
                                        // below treats the display as having no presentation.
                                        // Example: a nine-field reply ending in &h&i calls
                                        // updatePresentation with "h&i".
                                        String PresentationVersions = strs[7];
                                        String PresentationIds = strs[8];
                                        updatePresentation(PresentationVersions + "&" + PresentationIds, Player_Display.getString("DisplayID", null));
                                    } catch (Exception err) {
                                        try {
                                            // Closes the progress dialog here only when no batch
                                            // is counting files.
                                            if (progressDialog.isShowing() && file_count == 0) {
                                                progressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            Log.e("ERROR", "onResponse: " + e);
                                        }
                                        Log.e("Error", "onResponse:No Presentation available " + err);
                                        try {
                                            // Then shows the empty-presentation dialog, deletes
                                            // local presentation data and loads the logo.
                                            if (!EmptyPresDialog.isShowing()) {
                                                EmptyPresDialog.show();
                                                progressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            Log.e("EmptyPresDialog", "onResponse: " + e);
                                        }
                                        try {
                                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/");
                                            if (file.exists()) {
                                                Global_Functions.deleteDir(file);
                                            }
                                            webView.loadUrl(Logo);
                                        } catch (Exception e) {
                                            Log.e("Exception", "updatePresentation: " + e);
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e("Error", "onResponse: " + e);
                                }
                            }, error -> {
                                // error
                                Log.e("Runnable Code", "message ERROR: " + error);
                            }) {
                                @Override
                                protected Map<String, String> getParams() {
                                    final Map<String, String> params = new HashMap<>();
                                    params.put("data", "data");
                                    return params;
                                }
                            };
                            requestQueue.add(stringRequest);
                        } catch (Exception e) {
                            Log.e("Heartbeat Crashed", "run: " + e);
                        }
                    } else if (response2.contains("display not found")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Display_Activity.this);
                        builder.setTitle("No Schedule Assigned");
                        builder.setMessage("Display doesn't have any schedule assigned to it.");
                        builder.setCancelable(false);
                        try {
                            builder.show();
                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/");
                            if (file.exists()) {
                                Global_Functions.deleteDir(file);
                            }
                            Global_Functions.Rebuild_Directories();
                            webView.loadUrl(Logo);
                        } catch (Exception e) {
                            Log.e("Exception", "creating the dialog: " + e);
                        }
                        Handler hd = new Handler();
                        hd.postDelayed(() -> {
                            startActivity(new Intent(Display_Activity.this, WNHome.class));
                            handler.removeCallbacks(runnableCode);
                            finish();
                        }, 15000);
                    } else {
                        try {
                            String url1 = (Server_Url + "WNEngine.php?action=generalsettings&mac_address=" + Global.getMacAddr() + "&displayid=" + inputDisplayId + "&android_version=" + android.os.Build.VERSION.RELEASE + "&height=" + Global_Functions.getScreenHeight() + "&width=" + Global_Functions.getScreenWidth() + "&player_version=" + version);
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, url1, response -> {
                                try {
                                    heartbeat_reset = System.currentTimeMillis();
                                    String[] strs = response.split("&");
                                    String heartbeat = strs[0];
                                    String UpdateApp = strs[1];
                                    String deleteCache = strs[2];
                                    String takeScreenshot = strs[3];
                                    String deleteDisplayId = strs[4];
                                    String restart = strs[5];
                                    String PaymentFlag = strs[6];
                                    PaymentMessage(PaymentFlag);
                                    heartbeatFrequency(heartbeat);
                                    takeScreenshot(takeScreenshot, true);
                                    Update_Application(UpdateApp);
                                    deleteCache(deleteCache, inputDisplayId);
                                    deleteDisplayId(deleteDisplayId);
                                    restartApp(restart, inputDisplayId);

                                    if (heartbeat_url.equals("") || !heartbeat_url.equalsIgnoreCase(response2)) {
                                        heartbeat_url = response2;
                                        webView.loadUrl(response2);
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e("Error", "onResponse: " + e);
                                }
                            }, error -> {
                                // error
                                Log.e("Runnable Code", "message ERROR: " + error);
                            }) {
                                @Override
                                protected Map<String, String> getParams() {
                                    final Map<String, String> params = new HashMap<>();
                                    params.put("data", "data");
                                    return params;
                                }
                            };
                            requestQueue.add(stringRequest);
                        } catch (Exception e) {
                            Log.e("Heartbeat Crashed", "run: " + e);
                        }
                    }
                }, error -> {
                    // error
                    Log.e("Send Information", "message ERROR: Check_For_Schedule:" + error);
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        final Map<String, String> params = new HashMap<>();
                        params.put("data", "data");
                        return params;
                    }
                };
                requestQueue.add(stringRequest2);
            } catch (Exception e) {
                Log.e("Exception", "heartbeat check for schedule exception: " + e);
            }
            return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the window, the downloader, preferences, the Volley queue, the server URLs and the
     * video-capable WebView, then starts the watchdog. init_Presentation, started in onResume,
     * chooses the presentation later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the WebView draw the whole document rather than only the visible part, so drawing
        // it into a bitmap includes off-screen content. It has to run before any WebView is
        // created, so it comes before setContentView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_w_n_display);
        getSupportActionBar().hide();

        // Configured with a download database so that paused downloads can resume, and with 30 s
        // read and connect timeouts.
        PRDownloader.initialize(getApplicationContext());
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(true)
                .setReadTimeout(30_000)
                .setConnectTimeout(30_000)
                .build();
        PRDownloader.initialize(getApplicationContext(), config);

        // Preferences and the request queue have to exist before onResume starts init_Presentation
        // and before the watchdog's first run.
        Player_Display = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Con_handler = new Handler();
        requestQueue = Volley.newRequestQueue(this);
        Global = new Global_Functions(getApplicationContext());
        Server_1 = Global.getUrlVariable();
        Server_2 = Global.get_Second_UrlVariable();
        // Server_1 stays the default until a probe chooses otherwise.
        Server_Url = Server_1;

        webView = findViewById(R.id.webview);
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        // The overridden onProgressChanged leaves page-load progress unused.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        // Entering fullscreen video adds the fullscreen and keep-screen-on flags and dims the
        // system bars; leaving it clears both flags and shows the bars again.
        webChromeClient.setOnToggledFullscreen(fullscreen -> {
            // Show or hide the system bars when the video goes full screen
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            if (fullscreen) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        webView.setWebChromeClient(webChromeClient);
        // Each setWebViewClient call replaces the client set before it, so the anonymous client
        // set last is the one in effect.
        webView.setWebViewClient(new WebViewClient());

        // Lets presentation media play without a touch on the screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //noinspection deprecation
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // window.open() related
        webSettings.setAppCacheEnabled(false);
        // With no HTTP cache and a cleared cache, replaced files are always read again rather than
        // served from the WebView's cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebViewClient(new InsideWebViewClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WindowManager wm = (WindowManager) Display_Activity.this.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                // Scales the page to fit the screen width: the width in pixels is converted to dp
                // and divided by the page's scrollWidth. Example: 1920 px at density 2.0 is 960
                // dp, so a body 1280 wide gets zoom 0.75.
                metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);
                // The null check skips pages whose body is not there yet.
                webView.loadUrl("javascript:if(document.body!=null){var scale = " + metrics.widthPixels + " / document.body.scrollWidth;document.body.style.zoom = scale;}");
            }
        });

        // Baseline for the watchdog. mHandler has to exist before startRepeatingTask, because the
        // first run posts the next one through it.
        heartbeat_reset = System.currentTimeMillis();
        mHandler = new Handler();
        startRepeatingTask();
    }

    /**
     * Every resume starts a new init_Presentation and shows the logo until that task decides what
     * to load. If starting it throws, a crash counter in preferences goes up. From the fourth such
     * failure while Crashed holds "false", the counter resets, the issue is reported, Crashed
     * becomes "true", presentation data is deleted and a dialog offers a way back.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            init = new init_Presentation();
            init.execute();
            webView.loadUrl(Logo);
        } catch (Exception e) {
            Log.e("Exception ERROR", "onCreate: " + e);
            try {
                String cn = Player_Display.getString("Crash_number", null);
                int crash_number = 0;
                if (cn != null) {
                    crash_number = Integer.parseInt(cn);
                }
                crash_number++;
                Player_Display.edit().putString("Crash_number", String.valueOf(crash_number)).commit();
                String Crashed = Player_Display.getString("Crashed", null);
                // If Crashed was never stored, contains throws NullPointerException and the outer
                // catch only logs it. Once Crashed is "true", this branch no longer runs, since
                // nothing here sets it back.
                if (crash_number > 3 && Crashed.contains("false")) {
                    Player_Display.edit().putString("Crash_number", String.valueOf(0)).commit();
                    appendLog("Application Crashed Three Times, Clearing Cache.");
                    try {
                        Player_Display.edit().putString("Crashed", "true").commit();
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/");
                        if (file.exists()) {
                            Global_Functions.deleteDir(file);
                        }
                        webView.loadUrl(Logo);
                    } catch (Exception e2) {
                        Log.e("Exception", "updatePresentation: " + e2);
                        Log.e("Crash Data Wipe", "onCreate: Crash Data Wipe");
                        return;
                    }
                    try {
                        AlertDialog.Builder CrashedBuilder = new AlertDialog.Builder(this);
                        CrashedBuilder.setTitle("Application Crashed");
                        CrashedBuilder.setMessage("Presentation Activity Crashed! Please Try restarting the application.");
                        CrashedBuilder.setCancelable(true);
                        CrashedBuilder.setPositiveButton("Go Back to Settings", (dialog, id) -> {
                            Intent intent = new Intent(this, WNSettings.class);
                            startActivity(intent);
                            handler.removeCallbacks(runnableCode);
                            dialog.cancel();
                            finish();
                        });
                        final AlertDialog CrashedDialog = CrashedBuilder.create();
                        CrashedDialog.show();
                        // Any dismissal, cancel included, starts WNHome, stops the heartbeat and
                        // finishes the activity.
                        CrashedDialog.setOnDismissListener(dialog -> {
                            Intent intent = new Intent(this, WNHome.class);
                            startActivity(intent);
                            handler.removeCallbacks(runnableCode);
                            finish();
                        });
                        return;
                    } catch (Exception Ex) {
                        Log.e(TAG, "onResume: App Crashed Dialog " + Ex);
                        return;
                    }
                }
            } catch (Exception e2) {
                Log.e(TAG, "onStart: " + e2);
            }
        }
    }

    /**
     * Tears down in an order that keeps callbacks quiet. The watchdog and the Volley queue stop
     * first. UserCancelled is set before cancelAll so the cancel listeners skip retries. Then the
     * heartbeat, WebView, dialog, notifications and both AsyncTasks are stopped. Each step that
     * may meet a null field has its own try.
     */
    @Override
    protected void onDestroy() {
        stopRepeatingTask();
        requestQueue.stop();
        try {
            PRDownloader.cleanUp(0);
            UserCancelled = true;
            PRDownloader.cancelAll();
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: PRDownloader.cancelAll();" + e);
        }
        try {
            handler.removeCallbacks(runnableCode);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: " + e);
        }
        // The WebView is detached from its parent before destroy.
        if (webView != null) {
            ViewGroup viewGroup = (ViewGroup) webView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: " + e);
        }

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();

        try {
            HBR.cancel(true);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: HBR" + e);
        }

        try {
            init.cancel(true);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: INIT" + e);
        }
        try {
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: " + e);
        }
        super.onDestroy();
        try {
            mDroidNet.removeInternetConnectivityChangeListener(this);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: " + e);
        }
    }

    /**
     * Pairs with the registration in init_Presentation.onPostExecute, which registers again after
     * the next resume.
     */
    @Override
    protected void onPause() {
        try {
            mDroidNet.removeInternetConnectivityChangeListener(this);
        } catch (Exception e) {
            Log.e(TAG, "onPause: " + e);
        }
        super.onPause();
    }

    /**
     * Whatever the video client or the WebView history does with back, the activity then marks
     * Dontcomeback, starts WNHome and finishes.
     */
    @Override
    public void onBackPressed() {
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // Standard back button implementation (for example this could close the app)
                super.onBackPressed();
            }
        }
        Player_Display.edit().putString("Dontcomeback", "true").commit();
        Intent intent = new Intent(getApplicationContext(), WNHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        connected_to_internet = isConnected;
    }

    /**
     * Runs the watchdog once immediately; after that it reposts itself every mInterval.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Called from onDestroy. Runs happen on the main thread, so none is in progress then, and
     * removing the pending one ends the loop.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }
}
