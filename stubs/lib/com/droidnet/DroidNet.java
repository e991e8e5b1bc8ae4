/*
 * Stand-in for DroidNet (com.droidnet), which no registry here serves. Written from the player's
 * calls: it reports the device's connectivity, as ConnectivityManager gives it, to each listener
 * on the main thread's queue, once just after the listener is added and again on every
 * connectivity broadcast.
 */
package com.droidnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class DroidNet {
    private static DroidNet instance;
    private final Context context;
    private final List<DroidListener> listeners = new ArrayList<>();

    private DroidNet(Context context) {
        this.context = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                for (DroidListener listener : new ArrayList<>(listeners)) {
                    report(listener);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Called once by the application with its context. */
    public static DroidNet init(Context context) {
        instance = new DroidNet(context.getApplicationContext());
        return instance;
    }

    public static DroidNet getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DroidNet.init(Context) has not been called");
        }
        return instance;
    }

    public void addInternetConnectivityListener(DroidListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        report(listener);
    }

    public void removeInternetConnectivityChangeListener(DroidListener listener) {
        listeners.remove(listener);
    }

    private void report(DroidListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onInternetConnectivityChanged(isConnected());
            }
        });
    }

    /**
     * This stub reads only the active network's connected flag; DroidNet itself also checks that
     * the internet can really be reached before it reports a connection.
     */
    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
