/*
 * Tests a PlaylistManager service by calling onHandleIntent directly and recording every local
 * broadcast whose action starts with the manager's broadcast prefix. Each test starts from a
 * one-track playlist with id "love", set as the static current playlist. The handle helper idles
 * the main looper so queued broadcasts arrive, then strips the prefix from the last action.
 * Outcomes are checked through that action, its STATUS extra, the static current playlist, and
 * readStatus, which also reports a status on a second service instance.
 */
package com.sylario.indianlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The prefix is taken from the class, but the extra keys are literals, so renaming an extra
     * breaks these tests.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.sylario.indianlove.PlaylistManager.extra.";

    /**
     * Broadcasts build up in arrival order over a test; the helpers read only the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        AudioCacheServiceTest.collectLocalBroadcasts(RuntimeEnvironment.getApplication(), broadcasts,
                PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");
        // Only create() is run; intents are handled synchronously through onHandleIntent, not on a
        // worker thread.
        manager = Robolectric.buildService(PlaylistManager.class)
                .create().get();
        // One track; the second array supplies the titles, which is why the load test expects
        // title "A".
        Playlist playlist = new Playlist.PlaylistExpander("love", "Love").setTrackData(
                new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"song"})
                .expand();
        // The current playlist is static, so resetting it here stops a test that cleared it from
        // affecting the next.
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    // Runs the intent as the IntentService does, and returns the last broadcast's action.
    private String handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Without idling, the list could still be empty and get(size - 1) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // For example, PREFIX + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
        return action.substring((PREFIX + "broadcast.").length());
    }

    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsBack() {
        assertEquals("PLAYLIST_SAVED", handle(intent("SAVE", "love.json")));
        // Clearing the current playlist proves that the loaded playlist came from the file.
        PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED", handle(
                PlaylistManager.createLoadIntent(manager, "love.json")));
        assertEquals("love", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Love", loaded.name);
        assertEquals("A", loaded.tracks.get(0).title);
        // A successful load also hands the playlist to AudioService.
        assertEquals(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(manager));
    }

    @Test
    public void staleMissingOrUnnamedPlaylistIsNotLoaded() throws Exception {
        handle(intent("SAVE", "old.json"));
        // The short sleep makes the file older than the 1 ms maximum age passed next, so the load
        // reports STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED", handle(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("STALE", lastStatus());
        assertEquals("PLAYLIST_NOT_LOADED", handle(intent("LOAD", "none.json")));
        assertEquals("NOT_FOUND", lastStatus());
        // An empty file name gives ERROR with ERROR_LOADING, rather than NOT_FOUND.
        assertEquals("ERROR", handle(intent("LOAD", "")));
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysThenSaves() {
        Intent expand = intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("PLAYLIST_SAVED", handle(expand));
        // PLAYLIST_EXPANDED is broadcast first and PLAYLIST_SAVED last.
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // Two tracks are built from the test resource arrays; the second has file track_2.mp3.
        assertEquals(2, expanded.tracks.size());
        assertEquals("track_2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals(expanded, AudioService.playlist);
        assertTrue(manager.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void saveWithNoNameOrExpandWithNoPlaylistGivesAnError() {
        assertEquals("ERROR", handle(intent("SAVE", "")));
        assertEquals("ERROR_SAVING", lastStatus());
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR", handle(intent("EXPAND", "x.json")));
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void cancelBeforeAnExpansionEndsItAsCancelled() {
        // CANCEL is sent through onStartCommand, not onHandleIntent, and the expansion that
        // follows then ends as cancelled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals("ERROR", handle(intent("EXPAND", "x.json")));
        // Exactly one broadcast, so no PLAYLIST_EXPANDED was sent before the error.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", lastStatus());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                PlaylistManager.readStatus(manager));
    }

    @Test
    public void statusIsReadBackFromTheLastOperation() throws Exception {
        // UNKNOWN is reported before any operation has run.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(manager));
        try (OutputStream out = manager.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        // A file that is no playlist leaves the load's status as it was.
        assertEquals("PLAYLIST_NOT_LOADED", handle(intent("LOAD", "bad.json")));
        // The unreadable file ends the load without a new status, so LOADING is still reported.
        assertEquals("LOADING", lastStatus());

        PlaylistManager other =
                Robolectric.buildService(PlaylistManager.class).create().get();
        // A separate instance reads the same LOADING status, so the status is not held in the
        // instance's own fields.
        assertEquals(PlaylistStatus.LOADING, PlaylistManager.readStatus(other));
        assertTrue(PlaylistManager.isLoadingOrExpanding(other));
        assertFalse(PlaylistManager.isSavingOrExpanding(other));
        assertFalse(PlaylistManager.isExpanding(other));
    }
}
