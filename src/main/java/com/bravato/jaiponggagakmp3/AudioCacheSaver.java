/*
 * Writes a registered cache to its file on a worker thread and reports SAVED or ERROR by local
 * broadcast. It runs in the foreground so the save can finish in the background, and the map is
 * looked up by file name, so a name with no registered map is reported as ERROR with nothing
 * written.
 */
package com.bravato.jaiponggagakmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.findCache) into that file of the
 * app's files folder, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        // Android stops a service started that way unless it calls startForeground soon, hence the
        // notification with id 2 on channel audio_cache.
        super.onCreate();
        // started with startForegroundService
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.jaiponggagakmp3.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // The result stays ERROR unless save returns normally.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.jaiponggagakmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.jaiponggagakmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
