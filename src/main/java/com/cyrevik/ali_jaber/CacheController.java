package com.cyrevik.ali_jaber;

import android.support.annotation.NonNull;

/**
 * What a screen asks of the download cache. Items are keyed by their url.
 */
public interface CacheController {
    /**
     * The key is the item's url, the same string that the lookups below take as file.
     */
    void setProgress(@NonNull String key, int progress);

    void setItemStatus(@NonNull String key, CacheItem.Status status);

    boolean download(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getItem(String file);

    boolean isDownloaded(String file);

    boolean isInCache(String file);

    String getFilePath(String file);

    interface ItemListener {
        void setItemStatus(String key, CacheItem.Status status);
    }
}
