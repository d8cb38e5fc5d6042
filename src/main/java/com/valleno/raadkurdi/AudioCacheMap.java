package com.valleno.raadkurdi;

import android.webkit.URLUtil;

import com.valleno.raadkurdi.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a map from a track's URI to its CacheItem, holding at most maxSize entries.
 * Adding an entry past that pushes out the oldest one, whose file is deleted and reported through
 * the DeleteListener. Every status change is told to statusListener. Downloaded files live in one
 * folder, getDirectory(), shared by every map.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean status);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private final int maxSize;
    volatile DeleteListener deleteListener;
    volatile AudioCacheController.StatusListener statusListener;

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A new name inside the cache folder for the URI's file, given by no earlier call, so that a
     * download again never lands on an old file, e.g. "0b6f2d1e-...-track1.mp3".
     */
    String createFileName(String key) {
        return UUID.randomUUID() + "-" + URLUtil.guessFileName(key, null, null);
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of the URI's file, or "" when it has no file name.
     */
    synchronized String getFilePath(String key) {
        String name = getFileName(key);
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Whether the URI has a complete download recorded under a file name.
     */
    synchronized boolean hasFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.complete && item.fileName.length() > 0;
    }

    /**
     * A copy of the URI's entry, or an empty item.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    /**
     * Copies every entry of other into this map; where both hold a URI, other's entry wins.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    /**
     * The saved form: the number of entries, then each entry's URI, file name, status, progress and
     * completeness, oldest first.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.complete);
        }
    }

    synchronized void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            try {
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException ex) {
                throw new IOException(ex.getMessage());
            }
            item.progress = in.readInt();
            item.complete = in.readBoolean();
        }
    }

    /**
     * The URI's entry, added when missing. Adding may push the oldest entry out.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= maxSize) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                key = entry.getKey();
                item = entry.getValue();
                eldest.remove();
            }
            if (item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                boolean deleted = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }
}
