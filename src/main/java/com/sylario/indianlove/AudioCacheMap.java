package com.sylario.indianlove;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items by URI. It holds at most maxItems items: adding one more drops the least
 * recently used one and deletes its file. Its methods may be called from the main thread and from
 * the loader, saver and updater threads.
 */
public class AudioCacheMap {

    /**
     * Told of each file delete that the map performs itself.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheStatusListener statusListener;
    DeleteListener deleteListener;

    // In access order, so the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxItems) {
                    return false;
                }
                String fromUri = eldest.getKey();
                File file = new File(getCacheDirectory(),
                        fileName(fromUri, extension(fromUri, eldest.getValue())));
                if (file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(fromUri, file.getAbsolutePath(), success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * @return True if the item's file was downloaded.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    // The item of the URI, added if the URI is new.
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public void setItemProgress(String fromUri, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(fromUri).progress = progress;
        }
        setItemStatus(fromUri, status);
    }

    public synchronized void setItemSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    public synchronized void setItemDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized void setExtension(String fromUri, String extension) {
        item(fromUri).extension = extension;
    }

    /**
     * @return The item's extension, else the one at the end of the URI's path, without the dot.
     */
    public synchronized String getExtension(String fromUri) {
        return extension(fromUri, items.get(fromUri));
    }

    // The item's extension, else the one at the end of the URI's (or path's) last segment.
    static String extension(String fromUri, CacheItem item) {
        if (item != null && item.extension != null && item.extension.length() > 0) {
            return item.extension;
        }
        String segment = Uri.parse(fromUri).getLastPathSegment();
        int pos = segment != null ? segment.lastIndexOf('.') : -1;
        return pos >= 0 ? segment.substring(pos + 1) : "";
    }

    private static String fileName(String fromUri, String extension) {
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * @return A file name unique to the URI, ending in its extension.
     */
    public String getCacheFileName(String fromUri) {
        return fileName(fromUri, getExtension(fromUri));
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    public String getCachePath(String fromUri) {
        return new File(getCacheDirectory(), getCacheFileName(fromUri)).getAbsolutePath();
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the items as JSON, least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("size", item.size)
                        .put("downloaded", item.downloaded)
                        .put("extension", item.extension));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds the items that {@link #write(OutputStream)} wrote.
     */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.size = object.getInt("size");
                item.downloaded = object.getBoolean("downloaded");
                item.extension = object.getString("extension");
                items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
