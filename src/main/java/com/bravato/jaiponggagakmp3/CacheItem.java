/*
 * A new item has an empty path, status READY, progress 0 and is not available; empty() hands out
 * such an item each time.
 */
package com.bravato.jaiponggagakmp3;

/**
 * One entry of an AudioCacheMap: where its file is, how far its download is, and whether the file
 * is there to play.
 */
public class CacheItem {

    public enum CacheStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    String path = "";
    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean available;

    static CacheItem empty() {
        return new CacheItem();
    }
}
