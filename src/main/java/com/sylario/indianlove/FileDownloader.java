package com.sylario.indianlove;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S) on a worker thread. It broadcasts DOWNLOADING, then
 * PROGRESS while it copies, then DOWNLOADED once the file is whole, or ERROR with an
 * ERROR_MESSAGE. Each broadcast carries the extras that it was started with.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.sylario.indianlove.FileDownloader.broadcast.";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra("com.sylario.indianlove.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.sylario.indianlove.extra.TO_PATH"));
        // The data goes to this file first, so an interrupted download leaves nothing at TO_PATH.
        File partFile = new File(file.getPath() + ".part");
        broadcastManager.sendBroadcast(AudioCacheService.createReply(intent, BROADCAST_PREFIX + "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.sylario.indianlove.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            List<String> unacceptableTypes = intent.getStringArrayListExtra(
                    "com.sylario.indianlove.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            long totalBytes = connection.getContentLength();
            long bytesCopied = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    bytesCopied += count;
                    Intent progress = AudioCacheService.createReply(intent, BROADCAST_PREFIX + "PROGRESS");
                    progress.putExtra("com.sylario.indianlove.extra.PROGRESS_BYTES", bytesCopied);
                    progress.putExtra("com.sylario.indianlove.extra.TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            broadcastManager.sendBroadcast(AudioCacheService.createReply(intent, BROADCAST_PREFIX + "DOWNLOADED"));
        } catch (IOException e) {
            partFile.delete();
            Intent error = AudioCacheService.createReply(intent, BROADCAST_PREFIX + "ERROR");
            error.putExtra("com.sylario.indianlove.extra.ERROR_MESSAGE", fromUri + ": " + e.getMessage());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
