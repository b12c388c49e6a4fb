/*
 * Saves a registered cache map on a worker thread. onStartCommand makes the service foreground
 * before each intent is queued. onHandleIntent finds the map by its FILENAME extra, saves it under
 * a fresh cancel token and broadcasts the outcome locally. onDestroy cancels the token of a save
 * still running, which makes the save stop between entries.
 */
package com.cyrevik.ali_jaber;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under FILENAME, in the background, and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses 3, so each service posts its notification under its own id.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Set on the worker thread and read in onDestroy on the main thread.
     */
    private CancelToken activeTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each startForegroundService call is answered with startForeground and this notification, on
     * the channel AudioCacheService made.
     */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The outcome stays ERROR when no map is registered under the name, or when save throws.
        String action = "com.cyrevik.ali_jaber.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            CancelToken task = new BasicCancelToken();
            activeTask = task;
            try {
                map.save(this, filename, task);
                // A cancelled save has deleted its temporary file, so the file already on disk is
                // left as it was.
                action = task.isCancelled() ? "com.cyrevik.ali_jaber.AudioCacheSaver.broadcast.CANCELLED"
                        : "com.cyrevik.ali_jaber.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        // A receiver's filter has to list CATEGORY_DEFAULT to match, since each category of an
        // intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.cyrevik.ali_jaber.extra.FILENAME", filename);
        broadcaster.sendBroadcast(result);
    }
}
