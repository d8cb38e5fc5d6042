package com.valleno.raadkurdi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.valleno.raadkurdi.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded and complete at PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. It broadcasts SAVED
 * with KEY, PATH and the AUTOPLAY extras, CANCELLED when a value is missing, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valleno.raadkurdi.extra.KEY");
        String path = intent.getStringExtra("com.valleno.raadkurdi.extra.PATH");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valleno.raadkurdi.extra.KEY", key);
        String action = "com.valleno.raadkurdi.AudioCacheUpdater.broadcast.SAVED";
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            action = "com.valleno.raadkurdi.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                // The map in memory, if that file is registered, else the one saved in the file.
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null) {
                    cacheMap = AudioCacheLoader.read(this, filename);
                }
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setComplete(key, true);
                cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cacheMap);
                broadcast.putExtra("com.valleno.raadkurdi.extra.PATH", path);
                broadcast.putExtra("com.valleno.raadkurdi.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.valleno.raadkurdi.extra.AUTOPLAY", false));
                broadcast.putExtra("com.valleno.raadkurdi.extra.AUTOPLAY_INTENT",
                        (Parcelable) intent.getParcelableExtra("com.valleno.raadkurdi.extra.AUTOPLAY_INTENT"));
            } catch (IOException ex) {
                ex.printStackTrace();
                action = "com.valleno.raadkurdi.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        broadcast.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
