/*
 * Stand-in for PRDownloader (com.downloader), which no registry here serves. Written from the
 * player's calls: see DownloadRequest.
 */
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
