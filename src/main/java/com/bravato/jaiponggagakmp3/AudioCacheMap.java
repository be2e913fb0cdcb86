/*
 * Keeps one cache file's records in a LinkedHashMap in access order, so iteration runs from least
 * to most recently used and the size limit evicts from the front. Every read and write of the map
 * holds the object's lock, and setStatus calls its listener only after leaving it. Entries are
 * created on first write through obtain, while reads of an unknown uri get a throwaway default
 * item. save and load turn the map into a JSON array and back in iteration order, which keeps the
 * recency order across a save and load.
 */
package com.bravato.jaiponggagakmp3;

import android.content.Context;

import com.bravato.jaiponggagakmp3.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: uri -> CacheItem, at most size entries. The least recently
 * used entry is dropped first, and its file deleted. A cache file in the app's files folder holds
 * the map as JSON.
 */
public class AudioCacheMap {

    public interface CacheListener {
        void onFileDelete(String uri, String path, boolean success);
    }

    /**
     * With size 0, every entry put into it is removed right after the put, so it stays empty.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Told of each eviction that found a file to delete, with the delete's result.
     */
    public CacheListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, CacheListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order: get and put move an entry to the end,
        // containsKey does not. With size 2, after puts of a and b and then a get of a, putting c
        // evicts b.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                // An entry whose path is still the empty default, or whose file is gone, is
                // dropped without a delete or a callback.
                if (file.isFile()) {
                    boolean success = file.delete();
                    CacheListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDelete(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** True when the entry's file is there to play. */
    public synchronized boolean isCached(String uri) {
        return getItem(uri).available;
    }

    /**
     * Never returns null; for an unknown uri it returns a new default item, and changing that item
     * does not change the map.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * A new entry always counts as a change, even when the status given equals the default READY.
     */
    public void setStatus(String uri, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(uri);
            changed = item == null || item.status != status;
            obtain(uri).status = status;
        }
        // The listener is read into a local and called outside the lock, so a slow or reentrant
        // listener does not hold up other callers of this map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setAvailable(String uri, boolean available) {
        obtain(uri).available = available;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public void setProgressStatus(String uri, int progress, CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    /** The name of the entry's file, without its folder. */
    public synchronized String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    /** The folder of the downloaded files: java.io.tmpdir is the app's cache folder on Android. */
    public String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The path in the cache folder that a download of uri goes to. */
    public String createFileName(String uri) {
        // The name is the uri's hash code in hex: "a" hashes to 97 and gives audio_cache/61, while
        // a negative hash gives eight digits.
        return new File(getCacheDir(), Integer.toHexString(uri.hashCode())).getPath();
    }

    /** Copies every entry of other into this map, replacing an entry under the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under its own lock and inserted under this one, so the two
        // locks are never held together. The CacheItem objects are shared, not copied, and
        // inserting past this map's size evicts its least recently used entries.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Callers hold this map's lock, except load, which fills a map no other thread can see yet.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Writes the map to the named file of the app's files folder. */
    synchronized void save(Context context, String filename) throws IOException {
        JSONArray json = new JSONArray();
        try {
            // Entries are written least recently used first, each as an object with uri, path,
            // status name, progress and available.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("available", item.available));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the named file of the app's files folder into a new map; FileNotFoundException when it
     * is missing.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Entries are obtained in file order, so the saved recency order comes back; a file with
        // more entries than defaultCacheSize keeps only its last ones, and the dropped entries'
        // files are deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray json = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = cache.obtain(entry.getString("uri"));
                item.path = entry.getString("path");
                item.status = CacheStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.available = entry.getBoolean("available");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException; it and
            // malformed JSON both surface as IOException.
            throw new IOException(e);
        }
        return cache;
    }
}
