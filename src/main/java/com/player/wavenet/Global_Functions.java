/*
 * Holds shared helpers for a player app: it builds server URLs from two base addresses, keeps
 * three working folders under the external Download directory, seeds default preference values,
 * and captures, encodes and restarts the screen and process. Empty_All_Folders removes those
 * folders whole, so Rebuild_Directories must run again before anything writes into them. Most
 * helpers are static; only the URL builders, MAC lookup, image encoding and restart need an
 * instance.
 */
package com.player.wavenet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Global_Functions {
    // The system properties wavenet.server and wavenet.server.backup point the player at other servers.
    private final String Server_Url = System.getProperty("wavenet.server", "https://pixelboard.example/");
    /**
     * Both base URLs end in a slash, so appending a path segment needs no separator; each is read
     * once per instance, so a property changed later is not seen.
     */
    private final String Second_Server_Url = System.getProperty("wavenet.server.backup", "https://backup.pixelboard.example/");
    private final String admin = "admin";
    /**
     * Kept only from construction and not used by any method here; restartApplication takes its
     * own Context.
     */
    Context mContext;

    public Global_Functions(Context context) {
        mContext = context;
    }

    public String getAPKUrlVariable(String Server_Url) {
        return Server_Url + "Apk/";
    }

    public String getUrlVariable() {
        return Server_Url + admin + "/";
    }

    public String get_Second_UrlVariable() {
        return Second_Server_Url + admin + "/";
    }

    //delete folder and files
    public static boolean deleteDir(File dir) {
        // Deletes depth-first, since a directory can only be removed once it is empty; the first
        // failing child stops the walk, leaving the remaining entries in place.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // list() returns null when the directory cannot be read; that counts as failure.
            if (children == null) {
                return false;
            }
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            // A null or nonexistent path reports false, so callers cannot tell "nothing there"
            // from "could not delete".
            return false;
        }
    }

    public static void Rebuild_Directories() {
        try {
            String My_Presentation_Data_FolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/";
            File direct = new File(My_Presentation_Data_FolderPath);
            if (!direct.exists()) {
                // mkdirs also creates any missing parents, so one call builds the whole chain; its
                // result is only logged, and a false result does not stop the other folders.
                boolean rootExists = direct.mkdirs();
                Log.e("MKDIR", "Rebuild_Directories: rootExists" + rootExists);
            }
            String My_ScreenShot_FolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/ScreenShot/";
            File direct2 = new File(My_ScreenShot_FolderPath);
            if (!direct2.exists()) {
                boolean root2Exists = direct2.mkdirs();
                Log.e("MKDIR", "Rebuild_Directories: root2Exists" + root2Exists);
            }

            String My_APK_FolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/APK/";
            File direct3 = new File(My_APK_FolderPath);
            if (!direct3.exists()) {
                boolean root3Exists = direct3.mkdirs();
                Log.e("MKDIR", "Rebuild_Directories: root3Exists" + root3Exists);
            }
        } catch (Exception e) {
            Log.e("ERROR", "Rebuild_Directories: " + e);
        }
    }

    public static void Setup_SharedPreferences(Context context) {
        SharedPreferences Player_Display = PreferenceManager.getDefaultSharedPreferences(context);
        String Crashed;
        int Heartbeat;
        String Crash_number;
        String sending_screenshot_data;
        String downloading_apk_data;
        try {
            // A missing key returns null, so length() throws and the catch writes the default; an
            // existing value of any length is left untouched.
            Crashed = Player_Display.getString("Crashed", null);
            Log.e("", "Setup_SharedPreferences: " + Crashed.length());
        } catch (Exception CrashError) {
            Player_Display.edit().putString("Crashed", "false").commit();
            Log.e("Crashed", "Setup_SharedPreferences: " + CrashError);
        }
        try {
            // getInt already yields 60000 when the key is missing, so this catch runs only when
            // the key holds a non-int value, which is then overwritten.
            Heartbeat = Player_Display.getInt("Heartbeat", 60000);
            Log.e("", "Setup_SharedPreferences: " + Heartbeat);
        } catch (Exception e) {
            Player_Display.edit().putInt("Heartbeat", 60000).commit();
            Log.e("Heartbeat", "Setup_SharedPreferences: " + e);
        }
        try {
            Crash_number = Player_Display.getString("Crash_number", null);
            Log.e("", "Setup_SharedPreferences: " + Crash_number.length());
        } catch (Exception e) {
            // Stored as the string "0", not an int, so readers must parse it.
            Player_Display.edit().putString("Crash_number", String.valueOf(0)).commit();
            Log.e("Crash_number", "Setup_SharedPreferences: " + e);
        }
        try {
            sending_screenshot_data = Player_Display.getString("sending_screenshot", null);
            Log.e("", "Setup_SharedPreferences: " + sending_screenshot_data.length());
        } catch (Exception e) {
            Player_Display.edit().putString("sending_screenshot", "false").commit();
            Log.e("sending_screenshot", "Setup_SharedPreferences: " + e);
        }
        try {
            downloading_apk_data = Player_Display.getString("downloading_apk", null);
            Log.e("", "Setup_SharedPreferences: " + downloading_apk_data.length());
        } catch (Exception e) {
            Player_Display.edit().putString("downloading_apk", "false").commit();
            Log.e("Downloading_apk", "Setup_SharedPreferences: " + e);
        }
    }

    public String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is checked; if none exists the loop ends and an
                // empty string is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF stops negative bytes from sign-extending, e.g. byte -1
                    // becomes "ff" rather than a longer hex string; bytes 0x0A and 0xFF give
                    // "0a:ff" once the trailing colon is removed.
                    res1.append(String.format("%02x", b & 0xFF)).append(":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception e) {
            Log.e("Global", "getMacAddr: ERROR:" + e);
        }
        return "";
    }

    public static int getScreenWidth() {
        // Reads the system resources, so the size is the whole display and not tied to any
        // Activity window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Full-quality JPEG drops any alpha channel; Base64.DEFAULT also inserts line breaks into
        // the output.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    public void restartApplication(Context context) {
        Intent mStartActivity = new Intent(context, Splashscreen.class);
        int mPendingIntentId = 33332222;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same id, so repeated
        // calls leave just one restart scheduled.
        @SuppressLint("UnspecifiedImmutableFlag") PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm must be registered before System.exit, which ends the process at once; the
        // system then launches Splashscreen about 100 ms later.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    public static void Empty_All_Folders() {
        try {
            String My_Presentation_Data_FolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/Presentation_Data/";
            File dir = new File(My_Presentation_Data_FolderPath);
            if (dir.exists()) {
                // deleteDir removes the folder itself as well as its contents, and its result is
                // ignored here.
                deleteDir(dir);
            }
        } catch (Exception e) {
            Log.e("Empty_All_Folders", "Empty_All_Folders: ERROR " + e);
        }
        // Each folder has its own try, so an error on one does not skip the others.
        try {
            String My_ScreenShot_FolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/ScreenShot/";
            File dir2 = new File(My_ScreenShot_FolderPath);
            if (dir2.exists()) {
                deleteDir(dir2);
            }
        } catch (Exception e) {
            Log.e("Empty_All_Folders", "Empty_All_Folders: ERROR " + e);
        }
        try {
            String My_APK_FolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Psynage/APK/";
            File dir3 = new File(My_APK_FolderPath);
            if (dir3.exists()) {
                deleteDir(dir3);
            }
        } catch (Exception e) {
            Log.e("Empty_All_Folders", "Empty_All_Folders: ERROR " + e);
        }
    }

    public static Bitmap Take_Screenshot(View v, Bitmap.Config quality) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), quality);
        Canvas c = new Canvas(b);
        Drawable bgDrawable = v.getBackground();
        // The background is painted first so that v.draw paints the content over it; with no
        // background, white fills the bitmap.
        if (bgDrawable != null) {
            bgDrawable.draw(c);
        } else {
            c.drawColor(Color.WHITE);
        }
        v.draw(c);
        return b;
    }

    public static void setActivityOrientation(Activity activity, String ScreenOrientationMode) {
        int PlayerScreenMode;
        try {
            // A null mode throws here and the catch falls back to landscape, as any unrecognised
            // string does through default.
            switch (ScreenOrientationMode) {
                case "Portrait":
                    PlayerScreenMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case "Reverse Portrait":
                    PlayerScreenMode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case "Reverse Landscape":
                    PlayerScreenMode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    PlayerScreenMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            activity.setRequestedOrientation(PlayerScreenMode);
        } catch (Exception e) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
