/*
 * Keeps the audio download cache for one current cache file: which remote audio keys are stored,
 * where they are, and their status, held in an AudioCacheMap. Requests arrive as start intents or
 * as CacheController calls from bound clients. Downloading, loading, saving and out-of-band
 * updates run in the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services, and their results come back as local broadcasts to four inner receivers. Map status
 * changes stamp lastUpdateTime and confirmed saves stamp lastSaveTime; comparing the two decides
 * change-only saves. activeDownloads keeps the service in the foreground while its downloads run,
 * and the cache is saved when that count reaches zero and on destroy.
 */
package com.cyrevik.ali_jaber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts, among others, these services:
 * AudioCacheLoader: Loads cache when required
 * AudioCacheSaver: Saves the current cache on exit, if changed, or when required
 */
public class AudioCacheService extends Service
        implements CacheController {

    /**
     * Built once by getNotificationBuilder and then reused, so progress updates only change the
     * text and progress bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file whose map is active. Empty means none has been chosen yet. Save and
     * load requests that carry no file name fall back to it.
     */
    String currentFilename = "";
    /**
     * Name of a load that waits for a save to finish. The saver receiver runs it when the save
     * ends in any way, and loadCache clears it once that name is loaded.
     */
    private String pendingLoadFilename = "";
    /**
     * Number of downloads started by startDownload that have not yet reported back. The receivers
     * never let it drop below zero.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. The set is replaced by null whenever it becomes empty, so null
     * and empty mean the same thing here.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file the saver is writing now. startSaver refuses a second save of this same name
     * until a SAVED, CANCELLED or ERROR reply for it resets the field to empty.
     */
    private String savingFilename;
    /**
     * Cache file the loader is reading now. loadCache ignores a repeated request for this name
     * until a loader reply clears it.
     */
    private String loadingFilename;
    /**
     * Wall-clock times in milliseconds. Both start at 0, so hasChanged stays false until the first
     * item status change.
     */
    private long lastUpdateTime, lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Prefix for the per-file boolean preference keys. For example, file "a.dat" is stored under
     * "notfound_a.dat".
     */
    private static final String FILE_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Static registry of maps by cache file name, shared by every instance of this class.
     * getCacheMap is static, so code outside this instance can look up a map by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional extra listener. After the broadcast, itemListener passes each status change on to
     * it when it is set.
     */
    private CacheController.ItemListener listener;
    /**
     * Set in onCreate. All broadcasts sent and received here stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Adds or replaces the map stored under filename, or removes the entry when map is null. Null
     * or empty names are ignored. The registry is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for a blank name, before any map has been registered, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Reads the flag written by markFileNotFound from the private preferences file named after
     * this class's simple name. An empty name returns false without opening the preferences.
     */
    static boolean isFileNotFound(Context context, @NonNull String filename) {
        boolean val = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (settings != null)
                val = settings.getBoolean(FILE_NOT_FOUND_PREFIX + filename, false);
        }
        return val;
    }

    /**
     * Sets the flag to true. apply() commits in the background. No code here ever sets the flag
     * back to false.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putBoolean(FILE_NOT_FOUND_PREFIX + filename, true);
        editor.apply();
    }


    /**
     * Reports deletions carried out by the map itself. Success broadcasts DELETED. Failure
     * broadcasts ERROR with a message that names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The active map. setCurrentFile and a merge-and-delete load replace it, and onDestroy sets it
     * to null, which is why the public methods check it for null. This field-initialized map is
     * kept by onCreate unless it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the active map. Every status change stamps lastUpdateTime and is broadcast as
     * STATUS_CHANGE, carrying the status enum name and the key.
     */
    private CacheController.ItemListener itemListener = new CacheController.ItemListener() {
        @Override
        public final void setItemStatus(String key, CacheItem.Status status) {

            // Stamping here is what makes hasChanged true. Without it, saveIfChanged and
            // ONLY_IF_CHANGED save requests would never write anything.
            lastUpdateTime = System.currentTimeMillis();

            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyrevik.ali_jaber.extra.STATUS", status.name());
            intent.putExtra("com.cyrevik.ali_jaber.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // The external listener hears about the change after the local broadcast has been
            // sent.
            if (listener != null)
                listener.setItemStatus(key, status);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients in the same process get this instance through LocalBinder and call the
        // CacheController methods on it directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first, because every later step here and every broadcast method uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id "audio_cache" must match the id used in getNotificationBuilder. Low
            // importance, no lock-screen content, no badge, no lights and no vibration keep
            // download progress quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map must carry this service's item listener, or status changes would not be stamped
        // or broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.itemListener = itemListener;
        // Static path shared by all maps: an "audio" folder under the app cache directory.
        // startDownload creates it with mkdirs before each download.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();

        // Initialize Downloader Receiver
        if (downloaderReceiver == null) {
            // Downloader replies: started, finished, progress, cancelled and failed.
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.ali_jaber.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyrevik.ali_jaber.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyrevik.ali_jaber.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyrevik.ali_jaber.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.ali_jaber.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Initialize Saver Receiver
        if (saverReceiver == null) {
            // Saver replies. AudioCacheSaverReceiver only acts on them when their file name
            // matches savingFilename.
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.ali_jaber.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyrevik.ali_jaber.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.ali_jaber.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Empty means no save is running, so the first save of any name is accepted.
                savingFilename = "";
            }
        }

        // Initialize Loader Receiver
        if (loaderReceiver == null) {
            // Loader replies, including FILE_NOT_FOUND, which carries the same MERGE_AND_DELETE
            // flag as LOADED.
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Empty means no load is running, so the first loadCache call is not dropped as a
                // repeat.
                loadingFilename = "";
            }
        }

        // Initialize Updater Receiver
        if (updaterReceiver == null) {
            // Updater replies, sent for downloads that belong to a cache file other than the
            // current one.
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.ali_jaber.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyrevik.ali_jaber.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.ali_jaber.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Each branch ends with START_NOT_STICKY, so the system does not recreate the service on
        // its own after killing it.
        final String action = intent.getAction();
        // START does no work here; creating the service in onCreate is its whole effect.
        if (action.equals("com.cyrevik.ali_jaber.AudioCache.action.START"))
            return START_NOT_STICKY;
        if (action.equals("com.cyrevik.ali_jaber.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
            // A blank FILENAME falls back to currentFilename. When both are blank, startSaver
            // receives a blank name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // When ONLY_IF_CHANGED is true, the save runs only if a status change came after the
            // last confirmed save. For example, lastUpdateTime 5000 and lastSaveTime 4000 saves,
            // while 4000 and 5000 skips.
            if (!intent.getBooleanExtra("com.cyrevik.ali_jaber.extra.ONLY_IF_CHANGED", false) ||
                    hasChanged())
                saveCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.cyrevik.ali_jaber.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadCache ignores blank names and names that are already loading.
            loadCache(filename);
            return START_NOT_STICKY;
        }
        // SET_ITEM is accepted but has no effect.
        if (action.equals("com.cyrevik.ali_jaber.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.cyrevik.ali_jaber.AudioCache.action.DOWNLOAD")) {
            // The remote URI is the cache key. startDownload's result is not reported back to the
            // sender.
            final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.cyrevik.ali_jaber.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, playIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.cyrevik.ali_jaber.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FROM_URI");
            deleteCached(key);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper reply can reach the map after its listeners
        // are detached below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because startSaver skips a null map.
        // savingFilename was reset just above, so a save still marked as running cannot block this
        // final save.
        saveIfChanged();
        // The map stays in the static registry for the saver, so its callbacks are cut here to
        // stop it calling into a destroyed service.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /*
    Public functions
     */
    @Override
    public void setProgress(@NonNull String key, int progress) {
        // Calls on a destroyed service, where cacheMap is null, are ignored.
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * Goes through the map, so itemListener stamps and broadcasts the change.
     */
    @Override
    public void setItemStatus(@NonNull String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * A plain download: no overwrite, no autoplay and no play intent.
     */
    @Override
    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns false only for a missing map, a blank key, or a key not in the cache. Otherwise it
     * returns true as soon as deletion has started or turns out not to be needed.
     */
    @Override
    public boolean deleteCached(String fromUri) {
        // Deletion is refused when the key is not in the cache.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!cacheMap.isInCache(fromUri))
            return false;
        // Copied into a final local so the asynchronous callback can use it.
        final String key = fromUri;
        final String path = cacheMap.getFilePath(key);
        // With no stored path there is nothing to delete, and the entry is left as it is.
        if (path == null || path.length() <= 0) {
            return true;
        }
        File fileToDelete = new File(path);
        // The file is already gone, so the entry is reset at once without a DELETED broadcast.
        if (!fileToDelete.exists()) {
            cacheMap.setDownloaded(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
            return true;
        }
        // The delete runs on AsyncFileDeleter. The map is updated and DELETED or ERROR is
        // broadcast only in the callback, after this method has returned true.
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public final void onResult(final boolean success) {
                if (success) {
                    // Update cacheMap
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastDeleted(key, path);
                } else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }).execute(path);
        return true;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is active.
     */
    @Override
    public CacheItem getItem(String file) {
        return cacheMap != null ? cacheMap.getItem(file) : CacheItem.empty();
    }

    /**
     * Answers with the map's contains(), which is a different query from isInCache below.
     */
    @Override
    public boolean isDownloaded(String file) {
        return cacheMap != null && cacheMap.contains(file);
    }

    @Override
    public boolean isInCache(String file) {
        return cacheMap != null && cacheMap.isInCache(file);
    }

    /**
     * Returns an empty string instead of null when no map is active.
     */
    @Override
    public String getFilePath(String file) {
        return cacheMap != null ? cacheMap.getFilePath(file) : "";
    }


    /**
     * Changes only the downloaded flag, leaving the status untouched.
     */
    public void setItemEnabled(String key, boolean enabled) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, enabled);
    }

    /**
     * True only while the latest status change is newer than the latest confirmed save. Failed or
     * cancelled saves do not move lastSaveTime.
     */
    private boolean hasChanged() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Saves the active map under currentFilename. A blank current name or a save of that name
     * already running makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * With no registered map, a fresh map becomes active, is registered and a load is requested;
     * the loaded data arrive later through the LOADED broadcast. With a registered map, that map
     * takes this service's listeners. When isFromCache is true and the active map is a different
     * object, the active map's values are merged into it before it takes over. The loader receiver
     * calls this with isFromCache true.
     */
    final void setCurrentFile(final String filename, final boolean isFromCache) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.mapListener = mapListener;
            map.itemListener = itemListener;
            if (isFromCache && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set after loadCache returns. The LOADED reply arrives later as a broadcast and is then
        // compared with this new name.
        currentFilename = filename;
    }

    final void closeCache(final String filename) {
        // The map stays registered, so a save still under way finds it; only this service's
        // listeners leave it.
        AudioCacheMap map = getCacheMap(filename);
        // Each listener is removed only if it is still this service's own, so listeners another
        // owner has attached stay in place.
        if (map != null) {
            if (map.itemListener == itemListener) map.itemListener = null;
            if (map.mapListener == mapListener) map.mapListener = null;
        }
    }

    /**
     * Saves the active map under the given name, which may differ from currentFilename. startSaver
     * registers the map under that name.
     */
    final void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader as a plain started service. Its reply comes back to
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            // Repeated requests for a name already loading are dropped until a loader reply frees
            // loadingFilename.
            if (filename.equals(loadingFilename)) return;
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.cyrevik.ali_jaber.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A direct load also satisfies a waiting request for the same name.
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /**
     * Does nothing for a blank name, a null map, or a name already being saved. A save of a
     * different name is started and replaces savingFilename.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Registered before the saver starts, so getCacheMap(filename) returns this map while
            // the saver runs.
            registerCacheMap(filename, map);
            intent.putExtra("com.cyrevik.ali_jaber.extra.FILENAME", filename);
            savingFilename = filename;
            // On API 26 and later, a service started this way must call startForeground soon after
            // it starts.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * The "audio_cache" channel is created in onCreate. The notification is ongoing and alerts
     * only once, so progress refreshes make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /*
    Pending Downloads
     */
    private void addPendingDownload(String key) {
        // Created on first use. Adding a key that is already present changes nothing.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);

    }

    /**
     * Safe to call with a null key or while the set is null; both answer false.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /*
    Broadcasts
     */

    final void broadcastDownloaded(String key, String path) {
        // Tells listeners the key's file is now at path.
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.ali_jaber.extra.FROM_URI", key);
        intent.putExtra("com.cyrevik.ali_jaber.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        // Sent both by deleteCached's callback and by the map listener.
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.ali_jaber.extra.FROM_URI", key);
        intent.putExtra("com.cyrevik.ali_jaber.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Sent after a normal load of the current file and after a merge-and-delete load.
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.ali_jaber.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Used for loader and saver cancellations; carries only the cache file name.
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.ali_jaber.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Carries an empty FILE and no message, so listeners cannot tell which item or file
        // failed.
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.ali_jaber.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        // Carries the key together with a readable message.
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.ali_jaber.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyrevik.ali_jaber.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
    Downloads
     */

    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight is not requested again and counts as success. The foreground
        // count stays the same.
        if (isPendingDownload(key)) {
            return true;
        }

        // Returns false with no map or a blank key.
        if (cacheMap != null && key != null && key.length() > 0) {
            // With overwrite set, this shortcut is skipped and the file is downloaded again.
            if (!overwrite && cacheMap.isInCache(key)) {
                /*
                    File exists on the device
                 */
                final String path = cacheMap.getFilePath(key);
                File file = new File(path);
                // Only an entry whose file still exists counts as cached. A missing file falls
                // through to a fresh download.
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cyrevik.ali_jaber.extra.FROM_URI", key);
                    intent.putExtra("com.cyrevik.ali_jaber.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            /*
                At this point the file is not in the cache or must be overwritten
             */
            if (!ConnectionUtils.isConnected())
                return false;
            // Marked QUEUED before the downloader runs. DOWNLOADING is set later, when the
            // downloader's broadcast arrives. When the device is offline, the method returns false
            // before this point and the status is unchanged.
            cacheMap.setStatus(key, CacheItem.Status.QUEUED);

            File directory = new File(cacheMap.getDirectory());
            // The result of mkdirs is not checked. It returns false when the folder already
            // exists.
            directory.mkdirs();

            // The new path is stored in the map first and then read back for TO_PATH.
            final String path = cacheMap.createFilePath(key);
            cacheMap.setPath(key, path);

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.cyrevik.ali_jaber.extra.FROM_URI", key);
            intent.putExtra("com.cyrevik.ali_jaber.extra.TO_PATH", cacheMap.getFilePath(key));
            // Asks the server for audio, and the list below marks text/html as an unacceptable
            // response type.
            intent.putExtra("com.cyrevik.ali_jaber.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file active now. The receiver later compares this
            // tag with currentFilename to decide whether the reply belongs to the active map.
            intent.putExtra("com.cyrevik.ali_jaber.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.cyrevik.ali_jaber.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.cyrevik.ali_jaber.extra.OVERWRITE", overwrite);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.cyrevik.ali_jaber.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Starts with empty text. PROGRESS replies fill in the file name and the progress bar.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each download started here adds one to activeDownloads. The receivers take one away
            // for each finished, cancelled or failed download. When the count reaches zero they
            // save any changes and leave the foreground.
            ++activeDownloads;
            // Uses the same notification id as the PROGRESS updates, so those updates replace this
            // notification in place.
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            // Added after the downloader is started. A second request for the same key returns
            // early at the top of this method.
            addPendingDownload(key);
        } else return false;
        return true;
    }

    /**
     * Handles loader replies. A normal LOADED for the current file adopts the registered map. A
     * LOADED for any other name, without MERGE_AND_DELETE, only frees loadingFilename. With
     * MERGE_AND_DELETE, another file's map is folded into the current file and that other file is
     * deleted and flagged as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // File loaded
                String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                // MERGE_AND_DELETE also changes how FILE_NOT_FOUND and ERROR are handled below.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.ali_jaber.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Merge with the current Map
                    boolean loaded = false;
                    // The current file cannot be merged into itself, so nothing happens and
                    // nothing is broadcast.
                    if (filename.equals(currentFilename)) {
                        // Replacing current file is not allowed
                    } else {
                        // Only a map already registered under the loaded name can be merged. With
                        // none, nothing changes.
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.mapListener = mapListener;
                            map.itemListener = itemListener;
                            if (map != cacheMap && cacheMap != null) {
                                // Copy current values
                                map.merge(cacheMap);
                            }
                            // For example, with currentFilename "b" and a merge load of "a": a's
                            // map receives b's values, becomes active, is registered as "b", and
                            // "a" is unregistered, deleted and flagged.
                            cacheMap = map;
                            registerCacheMap(currentFilename, cacheMap);

                            // Resolves the name inside the app's private files directory, where
                            // the loaded file is stored.
                            final File file = getFileStreamPath(filename);
                            final String pathToDelete = file.getAbsolutePath();
                            if (file.exists()) {
                                // The result of the deletion is not used.
                                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onResult(final boolean success) {
                                    }
                                }).execute(pathToDelete);
                            }
                            // Mark this file as not found
                            markFileNotFound(AudioCacheService.this, filename);
                            // After this, getCacheMap returns null for the merged file, and the
                            // same map object is reachable only under currentFilename.
                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            loaded = true;
                        }
                    }

                    // The stamp makes hasChanged true, so the merged map is written under
                    // currentFilename by the next change-only save.
                    if (loaded) {
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Loads for names other than the current file are not applied. setCurrentFile
                    // with isFromCache true merges the active map's values into the loaded map.
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    // A finished load always frees its file name, so the file can be loaded again.
                    if (filename.equals(loadingFilename))
                        loadingFilename = "";
                }
            } else if ("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in progress is reported as cancelled, and its name is freed for a
                // later retry.
                String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In a merge, a missing file is only flagged so it is not looked for again. In a
                // normal load, a generic ERROR is broadcast.
                String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.ali_jaber.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.cyrevik.ali_jaber.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Merge failures are silent. Only a failure of the load in progress is broadcast,
                // and its name is freed.
                String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.ali_jaber.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. SAVED fires the autoplay intent and broadcasts DOWNLOADED.
     * SAVED, CANCELLED and ERROR each lower the foreground count, but only for a key this service
     * tracks as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.ali_jaber.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.cyrevik.ali_jaber.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY", false);
                    // The play intent travels in the extras that FileDownloaderReceiver copied
                    // into the updater intent.
                    if (autoplay) {
                        // Trigger play action
                        final PendingIntent playIntent = intent.getParcelableExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            // send() throws CanceledException when the PendingIntent has been
                            // cancelled. It is ignored, so the download is still reported.
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Only a pending key lowers the counter. Either way, DOWNLOADED is broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamped at zero. For example, a count of 1 goes to 0; unsaved changes
                        // are saved, and stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, path);

                }
            } else if ("com.cyrevik.ali_jaber.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is not broadcast. It only releases the pending key and the
                // foreground count.
                final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cyrevik.ali_jaber.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is not broadcast either. It releases the pending key and the
                // count in the same way.
                final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies. Only a reply whose file name matches savingFilename is acted on;
     * others are ignored. Every outcome frees the name and runs a waiting load. Only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.ali_jaber.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
                // A reply for an older or different save must not mark the current changes as
                // saved.
                if (filename == null || !filename.equals(savingFilename)) return;

                // From here, hasChanged stays false until the next status change.
                lastSaveTime = System.currentTimeMillis();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.cyrevik.ali_jaber.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Freed before the waiting load starts, so a later save of the same name is not
                // refused.
                savingFilename = "";

                // Start a pending load operation
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadCache(pendingLoadFilename);
                    pendingLoadFilename = "";
                }

            } else if ("com.cyrevik.ali_jaber.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime alone, so the changes still count as
                // unsaved.
                final String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cyrevik.ali_jaber.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime alone, so a later change-only save tries
                // again.
                final String filename = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Error saving file!
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply is acted on when its cache-file tag equals
     * currentFilename, or when the active map contains its key. DOWNLOADED, CANCELLED and ERROR
     * lower the foreground count for a current-cache download or a pending key. A finished
     * download tagged with another file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The tag that startDownload attached to the downloader intent.
            final String audioCacheFile = intent.getStringExtra("com.cyrevik.ali_jaber.extra.AUDIO_CACHE_FILENAME");

            // False when the tag is missing, so such replies depend only on
            // cacheMap.contains(key).
            final boolean isCurrentCache = (audioCacheFile != null &&
                    audioCacheFile.equals(currentFilename));

            // Forces DOWNLOADING and adds the key to pending, so a later reply for it is counted
            // by isPendingDownload.
            if ("com.cyrevik.ali_jaber.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrentCache || cacheMap.contains(key))) {
                    final String path = intent.getStringExtra("com.cyrevik.ali_jaber.extra.TO_PATH");

                    // Force DOWNLOADING state
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Add it to pending downloads
                    addPendingDownload(key);

                    // Broadcast status change
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction("com.cyrevik.ali_jaber.AudioCache.broadcast.DOWNLOADING");
                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    serviceIntent.putExtra("com.cyrevik.ali_jaber.extra.FROM_URI", key);
                    serviceIntent.putExtra("com.cyrevik.ali_jaber.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(serviceIntent);
                }
            }

            // Marks the entry downloaded with DOWNLOADED status, fires autoplay, then broadcasts
            // and releases the foreground count.
            if ("com.cyrevik.ali_jaber.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.cyrevik.ali_jaber.extra.TO_PATH");

                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY", false);

                        if (autoplay) {
                            final PendingIntent playIntent = intent.getParcelableExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Decided before the key is removed below; after removal,
                        // isPendingDownload would answer false.
                        boolean shouldNotify = false;
                        if (isCurrentCache || isPendingDownload(key)) {
                            shouldNotify = true;
                        }
                        // The key is removed even when shouldNotify is false.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        if (shouldNotify) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Start updater service if this is not a current cache file
                    if (!isCurrentCache) {
                        // Runs even when the active map already handled the key above. A download
                        // tagged with another cache file gets its record updated by
                        // AudioCacheUpdater.
                        final String path = intent.getStringExtra("com.cyrevik.ali_jaber.extra.TO_PATH");
                        if (audioCacheFile != null && audioCacheFile.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            // Every downloader extra, including AUTOPLAY and its play intent, is
                            // copied, and the cache file name, KEY and PATH are added. The
                            // updater's reply comes back to AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.cyrevik.ali_jaber.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // Add Filename
                            updaterIntent.putExtra("com.cyrevik.ali_jaber.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updaterIntent.putExtra("com.cyrevik.ali_jaber.extra.KEY", key);
                            updaterIntent.putExtra("com.cyrevik.ali_jaber.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.cyrevik.ali_jaber.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only refreshes the notification; the map's progress is not changed
                // here.
                final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrentCache || cacheMap.contains(key))) {
                    final long progressBytes = intent.getLongExtra("com.cyrevik.ali_jaber.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.cyrevik.ali_jaber.extra.TOTAL_BYTES", 0);

                    final String path = intent.getStringExtra("com.cyrevik.ali_jaber.extra.TO_PATH");
                    // Shows the last path segment after '/' or, if there is none, after '\\'. For
                    // example, "/cache/audio/x.mp3" gives "x.mp3"; a path with neither separator
                    // is shown whole.
                    String file = "";
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0) file = path.substring(index + 1);
                        else file = path;
                    }

                    // Byte counts are cast to int for the progress bar. Missing extras default to
                    // 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same id as the foreground notification, so this replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cyrevik.ali_jaber.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrentCache || cacheMap.contains(key))) {
                    // Set before the pending check, so a matching key is marked CANCELLED even
                    // when no count is released.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    boolean shouldNotify = false;

                    if (isCurrentCache || isPendingDownload(key)) {
                        shouldNotify = true;
                    }

                    // Only downloads this service is tracking lower the counter. This matches the
                    // single increment made in startDownload.
                    if (shouldNotify) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.cyrevik.ali_jaber.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cyrevik.ali_jaber.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrentCache || cacheMap.contains(key))) {
                    // The ERROR status is set whether or not the key is pending or in the current
                    // cache.
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.cyrevik.ali_jaber.extra.ERROR_MESSAGE");
                    boolean shouldNotify = false;
                    // If the downloader sent a message, it goes out with the key. Otherwise
                    // broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Checked before the key is removed, as in DOWNLOADED. Removing it first would
                    // skip the decrement.
                    if (isCurrentCache || isPendingDownload(key)) {
                        shouldNotify = true;
                    }

                    if (shouldNotify) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
