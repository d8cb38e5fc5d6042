package com.valleno.raadkurdi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's private
 * file of that name, then broadcasts SAVED, or CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String action = "com.valleno.raadkurdi.AudioCacheSaver.broadcast.SAVED";
        if (cacheMap == null) {
            action = "com.valleno.raadkurdi.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                write(this, filename, cacheMap);
            } catch (IOException ex) {
                ex.printStackTrace();
                action = "com.valleno.raadkurdi.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valleno.raadkurdi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /**
     * The notification of a cache file being written, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
            cacheMap.writeTo(out);
        }
    }
}
