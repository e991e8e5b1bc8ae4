/*
 * Stand-in for PRDownloader (com.downloader), which no registry here serves. Written from the
 * player's calls: see DownloadRequest.
 */
package com.downloader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {
    static PRDownloaderConfig config = PRDownloaderConfig.newBuilder().build();
    static final List<DownloadRequest> running = new ArrayList<>();
    static final AtomicInteger ids = new AtomicInteger();
    static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "PRDownloader");
        thread.setDaemon(true);
        return thread;
    });

    private PRDownloader() {
    }

    public static void initialize(Context context) {
        initialize(context, PRDownloaderConfig.newBuilder().build());
    }

    public static void initialize(Context context, PRDownloaderConfig downloaderConfig) {
        // The context is ignored in this stub; PRDownloader uses it to keep unfinished downloads
        // in a database when that is enabled.
        config = downloaderConfig;
    }

    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName);
    }

    /** Nothing here pauses a download, so there is never a paused one to go on with. */
    public static void resume(int downloadId) {
    }

    /** Unfinished files are deleted when their download ends, so none are left to clean up. */
    public static void cleanUp(int days) {
    }

    /** Ends every running download; each ends in its cancel listener. */
    public static void cancelAll() {
        synchronized (running) {
            for (DownloadRequest request : running) {
                request.cancelled = true;
            }
        }
    }
}
