/*
 * Loads a saved cache on a worker thread and reports the outcome by local broadcast, so the sender
 * learns whether the named cache is now registered. Each request is handled alone: the file is
 * read into a new map, the map is registered only when reading succeeds, and the broadcast action
 * ends in the result word.
 */
package com.bravato.jaiponggagakmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files folder into a map, registers it under that name
 * (AudioCacheService.registerCache), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
        String result = "LOADED";
        // FileNotFoundException must be caught before IOException, which it extends, so a missing
        // file is told apart from an unreadable or malformed one.
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.jaiponggagakmp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.jaiponggagakmp3.extra.FILENAME", filename);
        // MERGE_AND_DELETE comes back unchanged, false when the request lacked it.
        broadcast.putExtra("com.example.jaiponggagakmp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
