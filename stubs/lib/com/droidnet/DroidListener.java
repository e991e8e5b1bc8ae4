/*
 * Stand-in for DroidNet's connectivity listener (com.droidnet), which no registry here serves.
 * Written from the player's calls: see DroidNet.
 */
package com.droidnet;

public interface DroidListener {
    void onInternetConnectivityChanged(boolean isConnected);
}
