/*
 * Stand-in for PRDownloader (com.downloader), which no registry here serves. Written from the
 * player's calls: start() downloads the URL over HTTP into dirPath/fileName on a background thread,
 * making the folder, and calls the listeners on the main thread's queue, after start() has
 * returned. An HTTP or I/O failure ends in onError, PRDownloader.cancelAll() in the cancel listener.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    public interface OnStartOrResumeListener {
        void onStartOrResume();
    }

    public interface OnPauseListener {
        void onPause();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnProgressListener {
        void onProgress(Progress progress);
    }

    public static class Builder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, dirPath, fileName);
        }
    }

    private final String url;
    private final String dirPath;
    private final String fileName;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    volatile boolean cancelled;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /** Kept for the caller: nothing here pauses a download. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        // Here the ids count up from one on each start(), so starting the same download twice
        // gives two ids; PRDownloader derives the id from the URL, folder and file name.
        int id = PRDownloader.ids.incrementAndGet();
        synchronized (PRDownloader.running) {
            PRDownloader.running.add(this);
        }
        PRDownloader.executor.execute(() -> run(listener));
        return id;
    }

    private void run(OnDownloadListener listener) {
        File file = new File(dirPath, fileName);
        try {
            post(() -> {
                if (onStartOrResumeListener != null) {
                    onStartOrResumeListener.onStartOrResume();
                }
            });
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(PRDownloader.config.connectTimeout);
            connection.setReadTimeout(PRDownloader.config.readTimeout);
            int code = connection.getResponseCode();
            if (code >= 400) {
                connection.disconnect();
                finish(() -> listener.onError(new Error("HTTP " + code + " for " + url)));
                return;
            }
            long total = connection.getContentLengthLong();
            File dir = new File(dirPath);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dirPath);
            }
            long current = 0;
            // The bytes go straight into the final file, which a failure or a cancel then deletes;
            // PRDownloader writes to a temporary file and renames it only when the download
            // completes.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    Progress progress = new Progress(current, total);
                    post(() -> {
                        if (onProgressListener != null) {
                            onProgressListener.onProgress(progress);
                        }
                    });
                }
            } finally {
                connection.disconnect();
            }
            if (cancelled) {
                file.delete();
                finish(() -> {
                    if (onCancelListener != null) {
                        onCancelListener.onCancel();
                    }
                });
            } else {
                finish(listener::onDownloadComplete);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            finish(() -> listener.onError(new Error(e.toString())));
        }
    }

    private void finish(Runnable callback) {
        synchronized (PRDownloader.running) {
            PRDownloader.running.remove(this);
        }
        post(callback);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
