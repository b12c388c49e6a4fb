package com.cyrevik.ali_jaber;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a named cache map in the background. On success it registers the map with
 * AudioCacheService, and it broadcasts the outcome with the request extras copied in.
 */
public class AudioCacheLoader extends IntentService {
    private volatile CancelToken activeTask;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        if (this.activeTask != null) {
            this.activeTask.cancel();
            this.activeTask = null;
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        // Reading the extra dereferences the intent before any null check, so the intent != null
        // checks further down can never be false.
        String stringExtra = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
        // A missing or empty file name skips loading and goes straight to the ERROR broadcast.
        if (stringExtra != null && stringExtra.length() > 0) {
            // The worker keeps its own reference, since onDestroy clears the field on the main thread.
            CancelToken task = new BasicCancelToken();
            this.activeTask = task;
            try {
                AudioCacheMap audioCacheMap = new AudioCacheMap(null);
                audioCacheMap.load(this, stringExtra, task);
                Intent intent2;
                if (task.isCancelled()) {
                    intent2 = new Intent();
                    intent2.setAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.CANCELLED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    if (intent != null) {
                        intent2.putExtras(intent.getExtras());
                    }
                    intent2.putExtra("com.cyrevik.ali_jaber.extra.FILENAME", stringExtra);
                    this.broadcaster.sendBroadcast(intent2);
                    return;
                }
                // The map is registered only after a load that finished without being cancelled.
                AudioCacheService.registerCacheMap(stringExtra, audioCacheMap);
                intent2 = new Intent();
                intent2.setAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    intent2.putExtras(intent.getExtras());
                }
                this.broadcaster.sendBroadcast(intent2);
                return;
            } catch (FileNotFoundException e) {
                Intent intent3 = new Intent();
                intent3.setAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                intent3.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    intent3.putExtras(intent.getExtras());
                }
                this.broadcaster.sendBroadcast(intent3);
                return;
            } catch (IOException e2) {
                // Any other IOException falls through to the generic ERROR broadcast.
                e2.printStackTrace();
            }
        }
        Intent intent4 = new Intent();
        intent4.setAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.ERROR");
        intent4.addCategory("android.intent.category.DEFAULT");
        if (intent == null) {
            this.broadcaster.sendBroadcast(intent4);
            return;
        }
        intent4.putExtras(intent);
        this.broadcaster.sendBroadcast(intent4);
    }

    /**
     * CANCEL takes effect here, on the main thread, so it can interrupt a load already running in
     * onHandleIntent.
     */
    public int onStartCommand(Intent intent, int i, int i2) {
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
        return super.onStartCommand(intent, i, i2);
    }
}
