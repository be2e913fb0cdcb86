/*
 * Records a finished download in a cache file on a worker thread and reports it by local
 * broadcast. It prefers the map registered under the file name, so the live cache and the file
 * agree; otherwise it loads the file, or starts an empty map when none exists. The entry gets its
 * path, is marked available and DOWNLOADED, and the whole map is saved before SAVED is sent.
 */
package com.bravato.jaiponggagakmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * action.SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (and in
 * its registered map, if any), then broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT,
 * or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored with no broadcast.
        if (!"com.example.jaiponggagakmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.jaiponggagakmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.jaiponggagakmp3.extra.KEY");
        String path = intent.getStringExtra("com.example.jaiponggagakmp3.extra.PATH");
        // The broadcast starts as ERROR; its action changes to SAVED only after save returns, and
        // KEY is added on both outcomes.
        Intent broadcast = new Intent("com.example.jaiponggagakmp3.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a fresh map; any other read error falls through
                    // to ERROR.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setPath(key, path);
            cache.setAvailable(key, true);
            // On a registered map with a status listener, this tells the listener of the change.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, filename);
            broadcast.setAction("com.example.jaiponggagakmp3.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.example.jaiponggagakmp3.extra.PATH", path);
            broadcast.putExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY", intent.getBooleanExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY", false));
            // The autoplay extras pass through unchanged from the request.
            broadcast.putExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.example.jaiponggagakmp3.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.jaiponggagakmp3.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
