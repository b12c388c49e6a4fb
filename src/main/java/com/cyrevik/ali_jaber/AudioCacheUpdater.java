/*
 * Handles only SET_DOWNLOADED intents, one at a time on a worker thread. It prefers the map
 * registered with AudioCacheService under the file name, so the map in memory and the file stay in
 * step; otherwise it loads the file into a map of its own. It then records the path, the
 * downloaded flag and the DOWNLOADED status, and saves. onDestroy cancels the running token, which
 * stops a load or save between entries.
 */
package com.cyrevik.ali_jaber;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: KEY is downloaded at
 * PATH in AUDIO_CACHE_FILENAME (its registered map, else the file on disk), which is then saved.
 * Broadcasts SAVED with the request's extras, or ERROR or CANCELLED with KEY. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;
    private CancelToken activeTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification content under this service's own id.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        // Any other action returns without a broadcast.
        if (!"com.cyrevik.ali_jaber.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.KEY");
        String path = intent.getStringExtra("com.cyrevik.ali_jaber.extra.PATH");
        String action = "com.cyrevik.ali_jaber.AudioCacheUpdater.broadcast.ERROR";
        // A null or empty file name or key, or a null path, leads straight to ERROR; an empty path
        // is accepted.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
            CancelToken task = new BasicCancelToken();
            activeTask = task;
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        // A cancelled load leaves the map partly filled; the isCancelled check
                        // below then skips the update, so that partial map is never saved.
                        map.load(this, filename, task);
                    } catch (FileNotFoundException e) {
                        // A cache file never saved yet starts empty
                    }
                }
                if (!task.isCancelled()) {
                    map.setPath(key, path);
                    map.setDownloaded(key, true);
                    // On a registered map this also tells its itemListener, so a watching screen
                    // sees DOWNLOADED.
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.save(this, filename, task);
                }
                action = task.isCancelled() ? "com.cyrevik.ali_jaber.AudioCacheUpdater.broadcast.CANCELLED"
                        : "com.cyrevik.ali_jaber.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A SAVED reply carries every extra of the request, so receivers can tell which download
        // was recorded; ERROR and CANCELLED carry only the key, which may be null.
        if (action.endsWith(".SAVED"))
            result.putExtras(intent.getExtras());
        else
            result.putExtra("com.cyrevik.ali_jaber.extra.KEY", key);
        broadcaster.sendBroadcast(result);
    }
}
