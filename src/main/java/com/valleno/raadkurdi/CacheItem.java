package com.valleno.raadkurdi;

/**
 * One entry of an AudioCacheMap: the name of the downloaded file inside the cache folder, the
 * download's status and progress, and whether the file is complete.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String fileName = "";
    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean complete;

    /**
     * A fresh item: no file, READY, nothing downloaded.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        item.complete = complete;
        return item;
    }
}
