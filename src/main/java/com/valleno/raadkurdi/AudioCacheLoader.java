package com.valleno.raadkurdi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService and broadcasts LOADED, or FILE_NOT_FOUND, or ERROR when it can't be read.
 * MERGE_AND_DELETE is handed back as it came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
        String action = "com.valleno.raadkurdi.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap cacheMap = read(this, filename);
            if (cacheMap != null) {
                AudioCacheService.registerCache(filename, cacheMap);
            } else {
                action = "com.valleno.raadkurdi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.valleno.raadkurdi.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valleno.raadkurdi.extra.FILENAME", filename);
        broadcast.putExtra("com.valleno.raadkurdi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.valleno.raadkurdi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map saved in the private file, or null when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = filename != null ? context.getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            return null;
        }
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            cacheMap.readFrom(in);
        }
        return cacheMap;
    }
}
