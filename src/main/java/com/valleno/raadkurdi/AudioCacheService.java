/*
 * Keeps a map from remote audio URIs to local cache files and runs downloads, deletes, loads and
 * saves of that map through separate helper services: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. Requests come in as start intents to onStartCommand or as
 * AudioCacheController calls from a bound client. Results come back as local broadcasts to the
 * four inner receivers registered in onCreate. The receivers update the current map, give back
 * their share of the foreground notification and re-broadcast an AudioCache event. Maps reach
 * other classes through a static registry keyed by cache file name. Status changes stamp
 * lastChangeTime, and when the last foreground request ends or the service is destroyed, a save
 * starts if anything changed since the last confirmed save.
 */
package com.valleno.raadkurdi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.valleno.raadkurdi.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file the current map belongs to, empty until a file is made current.
     * Download intents carry it, so results can be matched to the map that was current when they
     * started.
     */
    private String currentFileName = "";
    /**
     * Cache file a load was last started for. startLoad ignores a repeated request for this name
     * until a matching loader broadcast resets it to empty.
     */
    private String loadingFileName;
    /**
     * Cache file a save is in flight for. startSaving starts no second save of the same name until
     * the saver's SAVED, CANCELLED or ERROR for it resets this to empty, and saver broadcasts for
     * any other name are ignored.
     */
    private String savingFileName;
    /**
     * Load deferred until the running save ends. Each saver outcome for the saving file starts it
     * and resets it to empty, and startLoad clears it when it starts that name itself.
     */
    private String pendingLoadFileName = "";
    /**
     * URIs whose download was started here or reported DOWNLOADING and has not ended yet. It is
     * null rather than empty when none remain, which is why every removal site sets it to null
     * after taking out the last entry.
     */
    private Set<String> pendingDownloads;
    /**
     * Map of the current cache file; its status changes reach statusBroadcaster. It is null before
     * onCreate and after onDestroy.
     */
    private AudioCacheMap cacheMap;
    /**
     * Receivers for the helper services' broadcasts. Each is created and registered in onCreate
     * and unregistered and nulled in onDestroy, and the null checks keep it from being registered
     * twice.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Optional listener of a bound client, called after the local STATUS_CHANGE broadcast. Passing
     * null stops the calls.
     */
    private AudioCacheController.StatusListener externalStatusListener;
    /**
     * Wall-clock time of the last status change, plain load or merge. isChangedSinceSave compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    // When the save in flight was started; its SAVED makes this the lastSaveTime.
    private long savingStartTime;

    // Number of outstanding foreground requests; the notification is removed when it drops to zero.
    private int foregroundCount;
    /**
     * Used to update the progress notification in place without calling startForeground again.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates keep the same title,
     * icon and flags and change only text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to each map that becomes cacheMap. It turns a deletion the map reports into a
     * DELETED broadcast, or into an error broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String key, String path, boolean status) {
            if (status) {
                AudioCacheService.this.notifyDeleted(key, path);
            } else {
                AudioCacheService.this.notifyErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached as statusListener to each map that becomes current. Every status change stamps
     * lastChangeTime, which is what later makes isChangedSinceSave true. It then sends
     * STATUS_CHANGE with the enum name and URI, and forwards the change to the external listener
     * last.
     */
    private StatusListener statusBroadcaster = new AudioCacheController.StatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valleno.raadkurdi.extra.STATUS", status.name());
            intent.putExtra("com.valleno.raadkurdi.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(fromUri, status);
        }
    };
    /**
     * Process-local broadcast channel used in both directions. It is set in onCreate, so no notify
     * method may run before that.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static registry of cache maps by file name, reached through registerCache and getCache.
     * registerCache creates it lazily as a ConcurrentHashMap, so it is null until the first
     * registration.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Capacity passed to every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one more foreground holder and posts the notification under a fixed id. Repeated
     * calls replace the same notification, so only the counter tracks how many requests share it.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
     * rejects null values, and a later registration under the same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Stores a "notfound_" flag for the name in this service's private preferences. mergeCache
     * reads the same key and skips any name flagged here; apply writes asynchronously.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Registers the map under the name before starting the saver, which receives only the name in
     * its intent. It then records savingFileName and the start time that becomes lastSaveTime on
     * success. A call for a name already being saved does nothing; a different name replaces
     * savingFileName, so broadcasts for the earlier save are ignored from then on.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(this.savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cacheMap);
                intent.putExtra("com.valleno.raadkurdi.extra.FILENAME", filename);
                this.savingFileName = filename;
                this.savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Without a registered map for the name, a fresh empty one is made current, registered, and a
     * load of the file started. When LOADED for the still-current name arrives, this runs again
     * with loadCache true and finds whatever map is registered by then; if that differs from the
     * current one, entries recorded during the load are merged into it. With an existing map, the
     * previous current map is merged in only if loadCache is set.
     */
    private void setCurrentFile(String filename, boolean loadCache) {
        AudioCacheMap existing = AudioCacheService.getCache(filename);

        if (existing == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
            this.cacheMap.statusListener = this.statusBroadcaster;
            AudioCacheService.registerCache(filename, this.cacheMap);
            startLoad(filename);
        } else {
            // Listeners are reattached because a map taken from the registry may have been created
            // without them.
            existing.deleteListener = this.deleteListener;
            existing.statusListener = this.statusBroadcaster;
            // switchFile passes false when leaving a named file, so two named files keep separate
            // entries. It passes true only when the current map has no name yet, which is also
            // what a finished load passes.
            if (loadCache) {
                if (this.cacheMap != null) {
                    if (existing != this.cacheMap) {
                        existing.mergeFrom(this.cacheMap);
                    }
                }
            }

            this.cacheMap = existing;
        }


        // Set last. In the new-map branch the load for this name has already started, and its
        // LOADED broadcast is applied only while this field matches.
        this.currentFileName = filename;
    }

    /**
     * Runs when the last foreground request ends and from onDestroy. startSaving also ignores an
     * empty currentFileName, so nothing is saved before a file is current.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk, with the same
     * FROM_URI and TO_PATH extras.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.raadkurdi.extra.FROM_URI", fromUri);
        intent.putExtra("com.valleno.raadkurdi.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times are wall-clock milliseconds. lastSaveTime is set only when the saver reports
     * SAVED, so a save still running, cancelled or failed leaves the cache counted as changed. It
     * takes the time that save started, so changes made while it ran still count.
     */
    private boolean isChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The channel id matches the channel created in onCreate; on Android O and later a
     * notification posted to a channel that does not exist is not shown. The ongoing, alert-once
     * and no-timestamp flags keep repeated progress updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            String channelId = "audio_cache";
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, even when the map was registered under a
     * different file. It does not check isChangedSinceSave; callers that want that check must make
     * it first.
     */
    private void saveCache(String currentname) {
        this.startSaving(currentname, this.cacheMap);
    }

    /**
     * Adding a URI already present changes nothing, so the DOWNLOADING echo of a download started
     * here does not create a second entry that one removal would leave behind.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * The loader is started with only the file name and reports back by broadcast. Starting the
     * name held in pendingLoadFileName consumes that deferral.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.valleno.raadkurdi.extra.FILENAME", filename);
                this.loadingFileName = filename;
                startService(intent);
                if (filename.equals(this.pendingLoadFileName)) {
                    this.pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * This and the next status and progress setters forward to the current map. They are dropped
     * while no map exists, that is before onCreate or after onDestroy.
     */
    public final void updateProgress(String fromUri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void updateStatusWithProgress(String fromUri, int progress, CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void updateStatus(String fromUri, CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Sent both for downloads recorded in the current map and for those the updater recorded in
     * another cache file.
     */
    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.raadkurdi.extra.FROM_URI", fromUri);
        intent.putExtra("com.valleno.raadkurdi.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void markComplete(String fromUri, boolean complete) {
        if (this.cacheMap != null) {
            this.cacheMap.setComplete(fromUri, complete);
        }

    }

    /**
     * Returns true when the URI is already pending, already on disk (status READY plus
     * ALREADY_IN_CACHE), or a download was started. It returns false when there is no map, the URI
     * is null or empty, or the network is unavailable. A pending URI returns before
     * foregroundCount is touched, so a repeated request adds no holder.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;

        // The foreground notification is posted before any of the checks below. Each later
        // DOWNLOADED, CANCELLED or ERROR for a pending URI decrements foregroundCount, and the
        // last one removes it; when no download is started, the end of this method does.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        // Stays true unless the map has a file entry for the URI and that file exists, so an entry
        // whose file was removed is downloaded again.
        boolean continueDownload = true;
        String toPath = "";
        boolean ret = false;

        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite the on-disk check is skipped, and the URI is queued for a new
            // download even if a file exists.
            if (!overwrite) {
                if (this.cacheMap.hasFile(fromUri)) {
                    toPath = this.cacheMap.getFilePath(fromUri);
                    File f = new File(toPath);
                    if (f.exists()) {
                        continueDownload = false;
                        ret = true;
                        this.cacheMap.setStatus(fromUri, CacheStatus.READY);
                        notifyAlreadyInCache(fromUri, toPath);
                    }
                }
            }

            if (continueDownload) {
                // Without network nothing is queued and no status changes, so ret stays false and
                // the foreground share is given back at the end.
                if (NetworkUtils.isAvailable()) {
                    this.cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
                    // The downloader gets only a full target path, so the directory is created
                    // here first. mkdirs returning false because the directory already exists is
                    // not treated as an error.
                    File dirFile = new File(this.cacheMap.getDirectory());
                    dirFile.mkdirs();
                    // The generated name is stored in the map before the intent is built. TO_PATH
                    // is read back from the map, so it matches what getFilePath returns later.
                    String name = this.cacheMap.createFileName(fromUri);
                    this.cacheMap.setFileName(fromUri, name);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.valleno.raadkurdi.extra.FROM_URI", fromUri);
                    intent.putExtra("com.valleno.raadkurdi.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.valleno.raadkurdi.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.valleno.raadkurdi.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file, so FileDownloaderReceiver can
                    // tell whether the result still belongs to the current map after a switchFile.
                    intent.putExtra("com.valleno.raadkurdi.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.valleno.raadkurdi.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.valleno.raadkurdi.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.valleno.raadkurdi.extra.OVERWRITE", false);
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.valleno.raadkurdi.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    this.startService(intent);
                    ret = true;
                    // Marked pending only after the downloader is started. Being pending is what
                    // keeps this request's foreground share past the check below.
                    addPendingDownload(fromUri);
                }
            }
        }

        // Trace for a file already on disk with nothing else running: foregroundCount goes 0 to 1
        // in showForegroundNotification, the URI is not pending, so the count drops back to 0, a
        // changed cache is saved and the notification removed. A started download stays pending
        // and keeps its share until a receiver ends it.
        if (!isPending(fromUri)) {
            --this.foregroundCount;
            if (this.foregroundCount <= 0) {
                this.foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }

        return ret;
    }

    public final void setStatusListener(AudioCacheController.StatusListener listener) {
        this.externalStatusListener = listener;
    }

    /**
     * Returns an empty string rather than null when no map exists.
     */
    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    /**
     * Used by the delete listener and by deleteCachedFile's callback, with the URI and the path
     * that was removed.
     */
    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.raadkurdi.extra.FROM_URI", fromUri);
        intent.putExtra("com.valleno.raadkurdi.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is sent when a save or plain load
     * fails, or when a download error carries no message.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.raadkurdi.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file in merge-and-delete mode. The LOADED handler then
     * merges the current map into the loaded one, makes it current, deletes the file and flags the
     * name as not found. Flagged names and the current file are skipped, and the name must not be
     * null. startLoad is bypassed, so loadingFileName is neither checked nor set.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                notFound = prefs != null ? prefs.getBoolean("notfound_" + filename, false) : false;
            }
            if (!notFound) {
                if (!filename.equals(this.currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.valleno.raadkurdi.extra.FILENAME", filename);
                    intent.putExtra("com.valleno.raadkurdi.extra.MERGE_AND_DELETE", true);
                    this.startService(intent);
                }
            }

        }
    }

    /**
     * Error broadcast that carries a message plus the URI in FILE; the delete paths use it with a
     * localized text.
     */
    final void notifyErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.raadkurdi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.valleno.raadkurdi.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With a named current file, its map is registered under that name and saved, then the new
     * file becomes current without merging. With no name yet, the unnamed map's entries are merged
     * into the new file's map if one is registered already. With no map at all the file is simply
     * made current. Switching to the current name does nothing, and the name must not be null.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (!filename.equals(this.currentFileName)) {
                    if (this.currentFileName != null && this.currentFileName.length() > 0) {
                        // Keeps the old map reachable under its name after cacheMap moves on to
                        // the new file.
                        AudioCacheService.registerCache(this.currentFileName, this.cacheMap);
                        this.saveCache(this.currentFileName);
                        this.setCurrentFile(filename, false);
                    } else {
                        this.setCurrentFile(filename, true);
                    }
                }
            } else {
                this.setCurrentFile(filename, false);
            }
        }

    }

    /**
     * False for a null URI, and whenever no download is pending, since the set is null then.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean download(String fromUri) {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * Only queued or downloading URIs are cancelled; for any other status nothing is sent. The
     * downloader is asked through a start intent with CANCEL_ACTION, and the status changes to
     * CANCELLED only when its broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = this.cacheMap.getStatus(fromUri);
            if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING) {
                return;
            }

            Intent intent = new Intent(FileDownloaderReceiver.CANCEL_ACTION, null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.valleno.raadkurdi.extra.FROM_URI", fromUri);
            intent.putExtra("com.valleno.raadkurdi.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.valleno.raadkurdi.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            this.startService(intent);
        }
    }

    /**
     * Returns true once the map has a file entry for the URI: when the file is deleted in the
     * background, when it is already missing, or when the stored path is empty. It returns false
     * with no map, an empty URI, no network, or no file entry.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean ret = false;

        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (this.cacheMap.hasFile(fromUri)) {
                    final String filePath = this.cacheMap.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // Runs after the background delete and reads cacheMap at that moment.
                            // If switchFile ran in between, the entry is reset in whichever map is
                            // current then.
                            FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        AudioCacheService.this.cacheMap.setComplete(fromUri, false);
                                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheStatus.READY);
                                        AudioCacheService.this.notifyDeleted(fromUri, filePath);
                                    } else {
                                        AudioCacheService.this.notifyErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                    }

                                }
                            };
                            FileDeleter deleter = new FileDeleter(callback);
                            deleter.execute(filePath);
                        } else {
                            // File already gone: the entry is reset directly and no DELETED
                            // broadcast is sent.
                            this.cacheMap.setComplete(fromUri, false);
                            this.cacheMap.setStatus(fromUri, CacheStatus.READY);
                        }
                    }

                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map exists.
     */
    public final CacheItem getItem(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * isCached checks for any entry, while hasCachedFile checks for one that has a file. Without a
     * map both return false, and the two getters below return empty strings.
     */
    public final boolean isCached(String fromUri) {
        return this.cacheMap != null && this.cacheMap.hasItem(fromUri);
    }

    public final boolean hasCachedFile(String fromUri) {
        return this.cacheMap != null && this.cacheMap.hasFile(fromUri);
    }

    public final String getFilePath(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getFileName(fromUri) : "";
    }

    /**
     * Sent after a plain load is made current, or after a merge-and-delete load is merged in.
     */
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.raadkurdi.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by load and save cancellations; only the file name tells them apart.
     */
    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.raadkurdi.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new LocalBinder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcast manager and notification channel, makes sure a writable map exists,
     * and registers the four receivers. Every method that sends or receives broadcasts depends on
     * this having run.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));

        // Channels exist only from Android O on. Low importance, secret lockscreen visibility, and
        // no badge, lights or vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // cacheMap is normally null here. AudioCacheMap.EMPTY is replaced too, so the map that
        // gets the listeners is a new one created here.
        if (this.cacheMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
        } else {
            if (this.cacheMap == AudioCacheMap.EMPTY) {
                this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
            }
        }

        this.cacheMap.statusListener = this.statusBroadcaster;
        IntentFilter filter;
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter(FileDownloaderReceiver.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.BROADCAST_DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.BROADCAST_PROGRESS);
            filter.addAction(FileDownloaderReceiver.BROADCAST_CANCELLED);
            filter.addAction(FileDownloaderReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter(AudioCacheSaverReceiver.BROADCAST_SAVED);
            filter.addAction(AudioCacheSaverReceiver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheSaverReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Reset when the receiver is registered, so a name left over cannot block the
                // first save.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter(AudioCacheLoaderReceiver.BROADCAST_LOADED);
            filter.addAction(AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND);
            filter.addAction(AudioCacheLoaderReceiver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheLoaderReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Reset when the receiver is registered, so a name left over cannot block the
                // first load.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter(AudioCacheUpdaterReceiver.BROADCAST_SAVED);
            filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered before the final save starts, so that save's SAVED broadcast is
     * no longer received and lastSaveTime is not advanced for it. Listeners are detached, but the
     * map stays in the static registry, where a later setCurrentFile for the same name finds it
     * and attaches new listeners.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the action; START and SET_ITEM do nothing here. The intent and its action must
     * be non-null. START_NOT_STICKY means the system does not recreate the service just to deliver
     * a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        int startMode = Service.START_NOT_STICKY;

        if (action.equals("com.valleno.raadkurdi.AudioCache.action.START")) {

        }
        else if (action.equals("com.valleno.raadkurdi.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to the current file; if both are empty, startSaving
            // ignores the request. With ONLY_IF_CHANGED the save is skipped when nothing changed
            // since the last confirmed save.
            String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    filename = this.currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.valleno.raadkurdi.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (isChangedSinceSave()) {
                    this.saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.valleno.raadkurdi.AudioCache.action.LOAD_CACHE")) {
            // A missing name falls back to the current file. The loaded map becomes current only
            // if its name still equals currentFileName when LOADED arrives.
            String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    filename = this.currentFileName;
                }
            }

            startLoad(filename);

        } else if (!action.equals("com.valleno.raadkurdi.AudioCache.action.SET_ITEM")) {
            // The start intent takes the same parameters as startDownload, defaulting to no
            // overwrite, no autoplay and no autoplay intent.
            if (action.equals("com.valleno.raadkurdi.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.valleno.raadkurdi.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.valleno.raadkurdi.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.valleno.raadkurdi.extra.AUTOPLAY_INTENT");

                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.valleno.raadkurdi.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }

        return startMode;
    }

    /**
     * Handles the outcomes of the save started by startSaving. Each outcome is matched against
     * savingFileName, resets it so the next save can start, and then starts any deferred load;
     * only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        static final String BROADCAST_SAVED = "com.valleno.raadkurdi.AudioCacheSaver.broadcast.SAVED";
        static final String BROADCAST_CANCELLED = "com.valleno.raadkurdi.AudioCacheSaver.broadcast.CANCELLED";
        static final String BROADCAST_ERROR = "com.valleno.raadkurdi.AudioCacheSaver.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // Example: a change at 100 ms and a save started at 200 ms that reports SAVED
                    // at 500 ms give lastSaveTime 200, so there is no resave. A change at 300 ms
                    // during the save stays newer than 200, so the next saveIfChanged saves again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valleno.raadkurdi.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.notifyCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }

                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles loader outcomes for two kinds of request: plain loads from startLoad, matched by
     * name against currentFileName or loadingFileName, and merge-and-delete loads from mergeCache,
     * recognised by the flag in the intent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        static final String BROADCAST_LOADED = "com.valleno.raadkurdi.AudioCacheLoader.broadcast.LOADED";
        static final String BROADCAST_FILE_NOT_FOUND = "com.valleno.raadkurdi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        static final String BROADCAST_CANCELLED = "com.valleno.raadkurdi.AudioCacheLoader.broadcast.CANCELLED";
        static final String BROADCAST_ERROR = "com.valleno.raadkurdi.AudioCacheLoader.broadcast.ERROR";

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.valleno.raadkurdi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file and never merge it again.
                        boolean processed = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(AudioCacheService.this.currentFileName)) {
                                // The loaded map is looked up in the registry by name. If none is
                                // registered, processed stays false and the broadcast changes
                                // nothing.
                                AudioCacheMap other = AudioCacheService.getCache(filename);
                                if (other != null) {
                                    if (other != null) {
                                        other.deleteListener = AudioCacheService.this.deleteListener;
                                        other.statusListener = AudioCacheService.this.statusBroadcaster;
                                        // The current entries are merged into the loaded map,
                                        // which then replaces cacheMap and is registered under the
                                        // current name. The current file keeps its name while
                                        // holding both sets of entries.
                                        if (other != AudioCacheService.this.cacheMap) {
                                            if (AudioCacheService.this.cacheMap != null) {
                                                other.mergeFrom(AudioCacheService.this.cacheMap);
                                            }
                                        }

                                        AudioCacheService.this.cacheMap = other;
                                        AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                    }

                                    // Looks the name up in the app's private files directory;
                                    // getFileStreamPath rejects a name that contains a path
                                    // separator. The delete result is ignored.
                                    File streamFile = AudioCacheService.this.getFileStreamPath(filename);
                                    String file = streamFile.getAbsolutePath();
                                    if (streamFile.exists()) {
                                        FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        };
                                        FileDeleter deleter = new FileDeleter(callback);
                                        deleter.execute(file);
                                    }

                                    // Flagging and removal from the registry happen whether or not
                                    // the file existed, so mergeCache skips this name from now on
                                    // and getCache no longer returns its map.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (AudioCacheService.caches != null) {
                                            AudioCacheService.caches.remove(filename);
                                        }
                                    }

                                    processed = true;
                                }
                            }
                        }

                        if (processed) {
                            // Stamping lastChangeTime makes the merged map count as changed, so
                            // the next saveIfChanged writes it under the current name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFileName)) {
                        // With loadCache true, setCurrentFile takes the registered map and merges
                        // in entries recorded while the load ran.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }

                        // A loaded map counts as changed, so it is saved when the next foreground
                        // request ends or the service is destroyed.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.notifyLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.notifyCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valleno.raadkurdi.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so mergeCache will not ask for it again; a
                // missing plain load is reported as a generic error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valleno.raadkurdi.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.notifyError();
                        AudioCacheService.this.loadingFileName = "";
                    }

                }
            }

        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. SAVED fires the autoplay intent and a DOWNLOADED broadcast.
     * For a URI still pending, SAVED, CANCELLED and ERROR also remove it and give back its
     * foreground share.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        static final String BROADCAST_SAVED = "com.valleno.raadkurdi.AudioCacheUpdater.broadcast.SAVED";
        static final String BROADCAST_CANCELLED = "com.valleno.raadkurdi.AudioCacheUpdater.broadcast.CANCELLED";
        static final String BROADCAST_ERROR = "com.valleno.raadkurdi.AudioCacheUpdater.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_SAVED.equals(action)) {
                String fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.valleno.raadkurdi.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.valleno.raadkurdi.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valleno.raadkurdi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A PendingIntent cancelled by its creator throws CanceledException;
                            // it is swallowed here, and the autoplay just does not happen.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // DOWNLOADED already removed the URI when the current map had an entry for it;
                    // in that case only the broadcast is sent here.
                    if (isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.notifyDownloaded(fromUri, toPath);
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.notifyDownloaded(fromUri, toPath);
                    }
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.foregroundCount;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.foregroundCount;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader progress and results to the current map when the download was tagged
     * with the current file name or the current map already has the URI. For a result tagged with
     * another file, DOWNLOADED is also passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        static final String CANCEL_ACTION = "com.valleno.raadkurdi.FileDownloader.action.CANCEL";
        static final String BROADCAST_DOWNLOADING = "com.valleno.raadkurdi.FileDownloader.broadcast.DOWNLOADING";
        static final String BROADCAST_DOWNLOADED = "com.valleno.raadkurdi.FileDownloader.broadcast.DOWNLOADED";
        static final String BROADCAST_PROGRESS = "com.valleno.raadkurdi.FileDownloader.broadcast.PROGRESS";
        static final String BROADCAST_CANCELLED = "com.valleno.raadkurdi.FileDownloader.broadcast.CANCELLED";
        static final String BROADCAST_ERROR = "com.valleno.raadkurdi.FileDownloader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.valleno.raadkurdi.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current.
            boolean isCurrentFile = filename != null && filename.equals(AudioCacheService.this.currentFileName);

            String fromUri;
            String toPath;
            if (BROADCAST_DOWNLOADING.equals(action)) {
                fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.FROM_URI");
                // Sets DOWNLOADING and marks the URI pending again, so the download is tracked
                // even when startDownload did not add it. No foreground share is added here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    toPath = intent.getStringExtra("com.valleno.raadkurdi.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valleno.raadkurdi.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.valleno.raadkurdi.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if (BROADCAST_DOWNLOADED.equals(action)) {
                fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean recordHere = isCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri);
                    if (recordHere) {
                        toPath = intent.getStringExtra("com.valleno.raadkurdi.extra.TO_PATH");
                        // Complete is set before the status, so listeners told DOWNLOADED see a
                        // complete entry.
                        AudioCacheService.this.cacheMap.setComplete(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.valleno.raadkurdi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valleno.raadkurdi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before the removal below, since isPending would be false
                        // afterwards.
                        boolean ispending = isCurrentFile || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.notifyDownloaded(fromUri, toPath);
                        if (ispending) {
                            --AudioCacheService.this.foregroundCount;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrentFile) {
                        toPath = intent.getStringExtra("com.valleno.raadkurdi.extra.TO_PATH");
                        // If any of the four values is empty, the result is dropped.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.valleno.raadkurdi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including the autoplay flag and intent,
                                // are copied first; then key and path are set under the names the
                                // updater uses. The updater receiver reads KEY, PATH and the
                                // autoplay extras from its SAVED broadcast.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.valleno.raadkurdi.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.valleno.raadkurdi.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.valleno.raadkurdi.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if (BROADCAST_PROGRESS.equals(action)) {
                // Updates only the notification, with the file name and byte counts; the map's
                // progress is not touched here.
                fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    long current = intent.getLongExtra("com.valleno.raadkurdi.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.valleno.raadkurdi.extra.TOTAL_BYTES", 0);
                    toPath = intent.getStringExtra("com.valleno.raadkurdi.extra.TO_PATH");
                    // The title is the last path segment: "/a/b/song.mp3" gives "song.mp3". A path
                    // with no '/' is tried with '\\', and one with neither is shown whole.
                    String title = "";
                    if (toPath != null) {
                        title = toPath;
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }

                        if (pos >= 0) {
                            title = toPath.substring(pos + 1);
                        }
                    }

                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(title)
                            .setProgress((int) total, (int) current, false).build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification rather than adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                    // A cancel is reported twice, by the request and by the download it stopped;
                    // only the first, while the URI is pending, gives back its share.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                // A message from the downloader is forwarded with the URI; without one, a generic
                // error is sent.
                fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.valleno.raadkurdi.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.valleno.raadkurdi.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.valleno.raadkurdi.extra.ERROR_MESSAGE", message);
                        broadcastIntent.putExtra("com.valleno.raadkurdi.extra.FILE", fromUri);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.notifyError();
                    }

                    // An error for the current file gives back a foreground share even when the
                    // URI was no longer pending. Every decrement site clamps the counter at zero,
                    // so foregroundCount never goes negative.
                    if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }
}
