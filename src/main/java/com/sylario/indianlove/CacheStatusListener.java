package com.sylario.indianlove;

/**
 * Told by an {@link AudioCacheMap} of every status change of its items.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
