package com.valleno.raadkurdi;

import android.app.PendingIntent;

import com.valleno.raadkurdi.CacheItem.CacheStatus;

/**
 * What the audio cache offers its clients, such as the player screen, once they are bound to
 * AudioCacheService (see LocalBinder).
 */
interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheStatus status);
    }

    /**
     * The listener is told of every status change of the current cache map.
     */
    void setStatusListener(StatusListener listener);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void switchFile(String filename);

    void mergeCache(String filename);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    boolean hasCachedFile(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    void updateProgress(String fromUri, int progress);

    void updateStatus(String fromUri, CacheStatus status);

    void updateStatusWithProgress(String fromUri, int progress, CacheStatus status);

    void markComplete(String fromUri, boolean complete);
}
