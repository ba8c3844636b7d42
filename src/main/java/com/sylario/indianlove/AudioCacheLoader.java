package com.sylario.indianlove;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService under
 * that name and broadcasts LOADED; a missing file gives FILE_NOT_FOUND, an unreadable one ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.sylario.indianlove.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheService.createReply(
                intent, "com.sylario.indianlove.AudioCacheLoader.broadcast." + result));
    }
}
