/*
 * Declares the callback told of each cache entry's new status, keyed by its uri.
 */
package com.bravato.jaiponggagakmp3;

/**
 * What AudioCacheService offers; it tells a StatusListener of every status change in its cache.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
