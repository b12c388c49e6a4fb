/*
 * Loads an audio cache map from a named file on an IntentService worker thread and registers it
 * with AudioCacheService under that file name. Each load gets a new cancel token kept in a
 * volatile field, so onStartCommand and onDestroy can cancel it from the main thread while
 * AudioCacheMap.load runs. The outcome goes out as one local broadcast, LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR, and each copies the request's extras.
 */
package com.cyrevik.ali_jaber;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    private volatile CancelToken activeTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load still in progress, so a worker that is inside load can stop when the service
     * is torn down.
     */
    public void onDestroy() {
        if (this.activeTask != null) {
            this.activeTask.cancel();
            this.activeTask = null;
        }
        super.onDestroy();
    }

    /**
     * A missing or empty file name, and any IOException other than FileNotFoundException, fall
     * through to the ERROR broadcast.
     */
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
            // The worker keeps its own reference, since onDestroy clears the field on the main thread.
            CancelToken task = new BasicCancelToken();
            this.activeTask = task;
            try {
                AudioCacheMap audioCacheMap = new AudioCacheMap(null);
                audioCacheMap.load(this, filename, task);
                Intent resultIntent;
                // Checked after load returns, so a cancelled map is never registered.
                if (task.isCancelled()) {
                    resultIntent = new Intent();
                    resultIntent.setAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.CANCELLED");
                    resultIntent.addCategory("android.intent.category.DEFAULT");
                    if (intent != null) {
                        resultIntent.putExtras(intent.getExtras());
                    }
                    resultIntent.putExtra("com.cyrevik.ali_jaber.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(resultIntent);
                    return;
                }
                // Registered before the LOADED broadcast, so receivers can look the map up by file
                // name at once.
                AudioCacheService.registerCacheMap(filename, audioCacheMap);
                resultIntent = new Intent();
                resultIntent.setAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.LOADED");
                resultIntent.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    resultIntent.putExtras(intent.getExtras());
                }
                this.broadcaster.sendBroadcast(resultIntent);
                return;
            } catch (FileNotFoundException e) {
                Intent notFoundIntent = new Intent();
                notFoundIntent.setAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                notFoundIntent.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    notFoundIntent.putExtras(intent.getExtras());
                }
                this.broadcaster.sendBroadcast(notFoundIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        if (intent == null) {
            this.broadcaster.sendBroadcast(errorIntent);
            return;
        }
        // Copies all extras of the request, so the receiver can match the error to its request.
        errorIntent.putExtras(intent);
        this.broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * A CANCEL is handled here on the main thread because the worker would only reach it after the
     * current load finished.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.cyrevik.ali_jaber.AudioCacheLoader.action.CANCEL")) {
                if (this.activeTask != null) {
                    this.activeTask.cancel();
                }
                stopSelf();
                // The cancel is not queued, so the worker never takes it for a load without a file name.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
