package com.sylario.indianlove;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks. {@link PlaylistLoader} reads and writes it as a
 * JSON file in the app's private files; {@link PlaylistExpander} builds it from track data.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        JSONObject data = loader.data;
        id = data.optString("id", null);
        name = data.optString("name", null);
        title = data.optString("title", null);
        author = data.optString("author", null);
        description = data.optString("description", null);
        artwork = data.optString("artwork", null);
        JSONArray array = data.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
    }

    /**
     * Reads a playlist file, or writes one with the time of writing.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            STARTED,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoadState state = LoadState.STARTED;
        // When the file read was written, in milliseconds since the epoch.
        public long timestamp;

        private final Playlist playlist;
        private JSONObject data;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app's private file of that name. A file that is no playlist ends in FAILED.
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                data = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = data.getLong("timestamp");
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist to the app's private file of that name.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            JSONObject json = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("tracks", array)
                        .put("timestamp", System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = LoadState.FINISHED;
        }
    }

    /**
     * Builds a playlist from track data, one track for each file.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            STARTED,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public volatile ExpandState state = ExpandState.STARTED;
        public String title;
        public String author;
        public String description;
        public String artwork;

        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander setTrackData(String[] files, String[] titles,
                                             String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return The playlist, or null when it was cancelled or the track data do not match.
         */
        public Playlist expand() {
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.RUNNING;
            Playlist playlist = null;
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && titles.length == files.length && descriptions.length == files.length
                    && trackTypes.length == files.length) {
                playlist = new Playlist(id, name);
                playlist.title = title;
                playlist.author = author;
                playlist.description = description;
                playlist.artwork = artwork;
                for (int i = 0; i < files.length; ++i) {
                    if (isCancelled()) {
                        return null;
                    }
                    playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            state = ExpandState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
