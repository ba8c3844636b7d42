package com.sylario.indianlove;

/**
 * The state of one cached URI in an {@link AudioCacheMap}.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    // How far the download has come.
    public int progress;
    // The file size, in bytes.
    public int size;
    // True while the item's file is in the cache.
    public boolean downloaded;
    // The extension of the cache file, without the dot. Empty when it has none.
    public String extension = "";

    /**
     * @return A new item, the one given for a URI that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
