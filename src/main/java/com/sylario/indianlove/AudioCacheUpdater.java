package com.sylario.indianlove;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks KEY downloaded, with its file at PATH, in the cache file AUDIO_CACHE_FILENAME that is not
 * the current one, writes that file back and broadcasts SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.sylario.indianlove.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.sylario.indianlove.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sylario.indianlove.extra.KEY");
        String path = intent.getStringExtra("com.sylario.indianlove.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheLoader.load(this, filename);
            }
            // The map names the item's file from its extension, so it is taken from PATH.
            map.setExtension(key, AudioCacheMap.extension(path, null));
            map.setItemDownloaded(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheService.createReply(
                intent, "com.sylario.indianlove.AudioCacheUpdater.broadcast." + result));
    }
}
