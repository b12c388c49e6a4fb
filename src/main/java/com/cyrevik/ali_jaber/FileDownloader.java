/*
 * Downloads one file per queued request to a given path and reports each stage through local
 * broadcasts that copy the request's extras. onStartCommand handles cancel actions itself instead
 * of queueing them, so a cancel can act on the main thread while onHandleIntent is busy on the
 * worker thread. The volatile fields fromUri, timestamp, cancelled and progressListener carry
 * state between those two threads. onHandleIntent reads the extras and calls downloadFile, which
 * holds a Wi-Fi lock while Downloader does the transfer with a ProgressNotifier. It then
 * broadcasts CANCELLED or DOWNLOADED, and transfer errors become ERROR broadcasts.
 */
package com.cyrevik.ali_jaber;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.cyrevik.ali_jaber.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.cyrevik.ali_jaber.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.cyrevik.ali_jaber.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.cyrevik.ali_jaber.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.cyrevik.ali_jaber.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.cyrevik.ali_jaber.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.cyrevik.ali_jaber.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.ali_jaber.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.cyrevik.ali_jaber.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.cyrevik.ali_jaber.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.cyrevik.ali_jaber.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.cyrevik.ali_jaber.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.cyrevik.ali_jaber.extra.TOTAL_BYTES";

    public static final String EXTRA_TO_PATH = "com.cyrevik.ali_jaber.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyrevik.ali_jaber.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set in onCreate; every broadcast goes through it, so nothing may broadcast before onCreate
     * has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a matching cancel or by onDestroy, and read on the worker
     * thread after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the request being handled, kept so an incoming cancel can be
     * matched against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download so that a cancel arriving mid-transfer can flag the running
     * notifier.
     */
    volatile ProgressNotifier progressListener;
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null for missing arguments or after broadcasting an IOException, and returns the
     * existing file untouched when overwrite is false. Otherwise it returns the target file once
     * Downloader.download returns.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);
        // A directory target gets a name guessed from the URL alone, with no content disposition
        // or MIME type. For example, a URL ending in /song.mp3 with toPath "dir" gives
        // "dir/song.mp3".
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is thrown, not broadcast, so it leaves onHandleIntent without an ERROR
                // broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            // Append filename to directory
            file = new File(file, filename);
        }

        // Check if file already exists
        if (!overwrite && file.exists()) return file;

        WifiManager.WifiLock wifiLock = null;
        try {
            // Acquire WIFI lock
            wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // An unsupported lock is only logged, and the download goes ahead without it.
                    e.printStackTrace();
                }
            }

            // Start download
            String filePath = file.getAbsolutePath();
            // Announces the start with the caller's extras, with the source URI and the resolved
            // absolute path written over them.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, filePath);
            this.broadcastManager.sendBroadcast(intent);

            // Published before the transfer starts so that onStartCommand or onDestroy can reach
            // it during the transfer.
            progressListener = new ProgressNotifier(fromUri, new Intent(originalIntent));
            // Blocks the worker thread for the whole transfer.
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            // Return the downloaded file
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // Returning null after the error broadcast keeps onHandleIntent from also sending
            // DOWNLOADED.
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on both success and failure. The isHeld check skips the release when acquire
            // threw or was never reached.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running notifier, so a transfer still in progress sees
        // the cancel.
        this.cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing OVERWRITE means an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Invalid requests are reported without starting a download.
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file result, so a cancelled request reports CANCELLED even if
        // downloadFile returned a file.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        if (file != null) {
            String filePath = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, filePath);
            this.broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // If the current request's timestamp is 1000, a cancel stamped 900 is rejected
                    // as older, while cancels stamped 0 or 1000 pass. A current timestamp of 0
                    // accepts every cancel.
                    boolean timestampOk = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
                    // Because && binds tighter than ||, a cancel without FROM_URI always matches.
                    // One with a URI matches only if the URI is non-empty, equals the current
                    // fromUri and the timestamp check passes.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk) {
                        this.cancelled = true;
                        if (progressListener != null) progressListener.cancelled = true;
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                    // Cancel actions are never queued and return here whether or not they matched.
                    return START_NOT_STICKY;
                }
            }
        }

        // Only download requests go to the queue.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns Downloader progress callbacks into PROGRESS broadcasts and reports its cancelled flag
     * back through onProgress.
     */
    private final class ProgressNotifier implements Downloader.ProgressListener {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressNotifier(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The threshold is the larger of 5% of the total and 2 MiB. A 100,000,000-byte total
            // gives 5,000,000, while a 10 MB total or an unset total of 0 gives 2,097,152.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.originalIntent != null) intent.putExtras(this.originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, this.fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                intent.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            // Once cancelled, no more progress is broadcast, and true is returned to Downloader.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0 in broadcasts and in the threshold.
            this.totalBytes = totalBytes;
        }
    }
}
