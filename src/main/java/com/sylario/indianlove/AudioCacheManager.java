package com.sylario.indianlove;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 * @see AudioCacheService
 */
public interface AudioCacheManager {

    boolean isCached(String fromUri);

    boolean containsItem(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intentOnFinish);

    boolean requestDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    void setItemProgress(String fromUri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemSize(String fromUri, int size);

    void setItemDownloaded(String fromUri, boolean downloaded);

    String getCachePath(String fromUri);

    String getCacheFileName(String fromUri);

    String getCacheDirectory();
}
