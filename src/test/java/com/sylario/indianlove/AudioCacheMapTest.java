/*
 * Checks three things about AudioCacheMap: how merge settles an item both maps hold, how a cache
 * file name comes from a URI, and that write followed by read gives back each item's state. Every
 * map here has a capacity of 10, so the two or three items a test adds stay below it.
 */
package com.sylario.indianlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeKeepsTheItemsItHas() {
        // The map's own ERROR for a must survive the merge even though the other map has a
        // DOWNLOADED a, while b, which only the other map holds, is taken over with its QUEUED
        // status.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemStatus("a", CacheItem.CacheStatus.ERROR);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        other.setItemStatus("b", CacheItem.CacheStatus.QUEUED);

        map.merge(other);
        assertEquals(CacheItem.CacheStatus.ERROR, map.getItem("a").status);
        assertEquals(CacheItem.CacheStatus.QUEUED, map.getItem("b").status);
    }

    @Test
    public void fileNameStaysTheSameForAUri() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The name keeps the URI's extension but hangs on more than the last segment: a fresh map
        // gives the same name for the same URI, and another directory with the same file name
        // gives a different name.
        String name = map.getCacheFileName("http://example.org/x/song.mp3?id=1");
        assertTrue(name.endsWith(".mp3"));
        assertEquals(name, new AudioCacheMap(10, null).getCacheFileName("http://example.org/x/song.mp3?id=1"));
        assertNotEquals(name, map.getCacheFileName("http://example.org/y/song.mp3?id=1"));
        // A stored extension wins over the URI's.
        map.setExtension("http://example.org/x/song.mp3?id=1", "ogg");
        assertTrue(map.getCachePath("http://example.org/x/song.mp3?id=1").endsWith(".ogg"));
        // A URI whose path has no extension gives a name with no dot in it at all.
        assertFalse(map.getCacheFileName("http://example.org/stream").contains("."));
    }

    @Test
    public void writeThenReadGivesTheSameItems() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Item a gets a status, progress and size but is never marked downloaded, so the round
        // trip must keep downloaded false rather than infer it from the status.
        map.setItemProgress("a", 50, CacheItem.CacheStatus.DOWNLOADING);
        map.setItemSize("a", 1234);
        map.setItemDownloaded("b", true);
        map.setExtension("b", "ogg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The round trip goes through a byte array in memory, so no file is touched.
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("a");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, a.status);
        assertEquals(50, a.progress);
        assertEquals(1234, a.size);
        assertFalse(a.downloaded);
        assertTrue(read.isCached("b"));
        assertEquals("ogg", read.getExtension("b"));
    }
}
