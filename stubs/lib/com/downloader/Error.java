/*
 * Stand-in for PRDownloader (com.downloader), which no registry here serves. Written from the
 * player's calls: see DownloadRequest.
 */
package com.downloader;

/** Why a download failed: the server's HTTP status, or the I/O failure. */
public class Error {
    /**
     * This stub keeps only a message; PRDownloader's Error also tells a server error apart from a
     * connection error.
     */
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
