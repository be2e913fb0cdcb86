/*
 * Unit tests for AudioCacheMap. The first checks its bounded least-recently-used eviction, which
 * should delete the evicted entry's file and report it to the CacheListener. The second checks
 * that its status listener hears only real changes.
 */
package com.bravato.jaiponggagakmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravato.jaiponggagakmp3.CacheItem.CacheStatus;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {

    @Test
    public void droppingTheLeastRecentlyUsedEntryDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheListener() {
            @Override
            public void onFileDelete(String uri, String path, boolean success) {
                deleted.add(uri + " " + success);
            }
        });
        File a = File.createTempFile("song-a", ".mp3");
        File b = File.createTempFile("song-b", ".mp3");
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a makes it the more recent entry, so adding c to a map of capacity 2 evicts b
        // rather than a.
        map.getItem("a");
        map.setStatus("c", CacheStatus.QUEUED);
        assertEquals("[b true]", deleted.toString());
        assertFalse(b.exists());
        assertTrue(a.exists() && map.hasEntry("a") && map.hasEntry("c"));
        assertFalse(map.hasEntry("b"));
        a.delete();
    }

    @Test
    public void statusListenerHearsEachChangeOnce() {
        final List<String> heard = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheStatus status) {
                heard.add(uri + " " + status);
            }
        };
        map.setStatus("u", CacheStatus.QUEUED);
        // Repeating QUEUED is no change and must not be heard a second time. The expected list
        // also shows that v's setAvailable and READY produce no listener call.
        map.setStatus("u", CacheStatus.QUEUED);
        map.setProgressStatus("u", 5, CacheStatus.DOWNLOADING);
        map.setAvailable("v", true);
        map.setStatus("v", CacheStatus.READY);
        assertEquals("[u QUEUED, u DOWNLOADING]", heard.toString());
    }
}
