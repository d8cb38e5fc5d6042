/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can read it through the static getStatus
 * helpers even when no service instance exists. The static currentPlaylist is set when a load or
 * expand is broadcast, and expand and save read it, so a load must succeed before either of them
 * does useful work. Cancel intents are caught on the main thread in onStartCommand, which sets
 * volatile flags that the worker checks after each long step.
 */
package com.valleno.raadkurdi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Request actions handled in onHandleIntent; ACTION_CANCEL does its work in onStartCommand
     * instead.
     */
    protected final static java.lang.String ACTION_LOAD = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.action.LOAD";
    protected final static java.lang.String ACTION_EXPAND = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.action.EXPAND";
    protected final static java.lang.String ACTION_SAVE = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.action.SAVE";
    protected final static java.lang.String ACTION_CANCEL = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager; each broadcast method decides which
     * EXTRA_ keys it carries.
     */
    protected final static java.lang.String ACTION_PLAYLIST_LOADED = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected final static java.lang.String ACTION_PLAYLIST_NOT_LOADED = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected final static java.lang.String ACTION_PLAYLIST_EXPANDED = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected final static java.lang.String ACTION_PLAYLIST_SAVED = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected final static java.lang.String ACTION_ERROR = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.broadcast.ERROR";

    protected final static java.lang.String EXTRA_FILENAME = "com.valleno.raadkurdi.PlaylistManager.extra.FILENAME";
    protected final static java.lang.String EXTRA_MAX_AGE_MILLISECS = "com.valleno.raadkurdi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected final static java.lang.String EXTRA_STATUS = "com.valleno.raadkurdi.PlaylistManager.extra.STATUS";
    protected final static java.lang.String EXTRA_PLAYLIST_ID = "com.valleno.raadkurdi.PlaylistManager.extra.PLAYLIST_ID";
    protected final static java.lang.String EXTRA_FILES_RES_ID = "com.valleno.raadkurdi.PlaylistManager.extra.FILES_RES_ID";
    protected final static java.lang.String EXTRA_TITLES_RES_ID = "com.valleno.raadkurdi.PlaylistManager.extra.TITLES_RES_ID";
    protected final static java.lang.String EXTRA_DESCRIPTIONS_RES_ID = "com.valleno.raadkurdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected final static java.lang.String EXTRA_TRACK_TYPES_RES_ID = "com.valleno.raadkurdi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected final static java.lang.String EXTRA_SAVE_AFTER_EXPANDING = "com.valleno.raadkurdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key, inside the PREFS_NAME preferences file, under which the enum name of the latest status
     * is stored.
     */
    private final static java.lang.String PREF_STATUS = "STATUS";

    private final static java.lang.String PREFS_NAME = "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager";

    private android.support.v4.content.LocalBroadcastManager broadcaster; // Sends broadcasts to any relevant actors.
    /**
     * Mirrors the latest setStatus call; volatile because the worker writes it while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and on every save; the main thread may set its state to CANCELLED
     * while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this once a cancel arrives, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with other classes through the
     * getter and setter.
     */
    private static Playlist currentPlaylist; // The playlist most recently loaded or expanded.


    public AudioplayerPlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audioplayer_1592138855_3f4fe03e82_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Because the age check only runs when maxAgeMs > 0, a file of any age loads as FRESH
        // through this intent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero disables the age check.
        return intent;
    }

    /**
     * Returns null on failure. A cancelled load leaves the status unchanged, while stale, missing
     * and unreadable files and an incomplete load each set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long checkTimeMs = System.currentTimeMillis();
                loader.getFromStorage(AudioplayerPlaylistManager.this, filename);
                // A pending cancel returns null and leaves the status at LOADING; onHandleIntent
                // then turns it into CANCELLED_LOADING.
                if (loader.IsCancellationPending() || loader.IsIncomplete()) {
                    if (!loader.IsCancellationPending()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Check the freshness of the stored file.
                long ageMs = checkTimeMs - loader.playlistXmlLastModifiedMs; // How old is the file?
                if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                    // With a positive max age, a file that is too old or whose age can't be calculated is treated as stale.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Only this path returns a non-null playlist, and AudioService hears of it before
                // broadcastPlaylistLoaded updates currentPlaylist.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper and reflects the last status
     * any instance wrote. It returns UNKNOWN if nothing was ever stored. valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // The persisted value lasts until a later setStatus, so it can stay EXPANDING after the
        // instance that wrote it is gone.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Not necessarily mutually exclusive, but these can be useful in certain contexts ...
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts report progress and results to the rest of the app.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A running load or transform is stopped, but not while SAVING, because savePlaylist also
        // puts its own loader in this field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.IsLoading() || loader.IsTransforming())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.IsExpanding() || expander.IsFinished())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Every ACTION_ constant starts with this string, so a receiver can match all requests and
     * broadcasts by prefix.
     */
    public static java.lang.String getActionPrefix() {
        return "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final java.lang.String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a bad request still
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);

                final java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is used only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default to one day: 1000 ms * 60 secs * 60 mins * 24 hours.
                // With a null filename the error broadcast carries no EXTRA_FILENAME at all.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMs);

                // Bail out AFTER loadPlaylist if cancellation requests have been received.
                if (cancelled || (loader != null && loader.IsCancellationPending()) || (expander != null && expander.IsCancellationPending())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    // If for some reason we didn't load a playlist, and we didn't get cancelled (this would be the result, for example, if the playlist we found was stale), then broadcast the fact that we failed and why.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied to a local, so a change to it during expansion does
                // not affect this request.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept separately for the error broadcasts sent after expansion.
                java.lang.String playlistId = current.id;
                // A missing id extra gives 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only when the filename is not empty and the extra is true. A
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = "".equals(filename) == false ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                Playlist playlist = null;
                // A cancel that arrived before this request started stops it before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            java.lang.String[] files = res.getStringArray(filesResId);
                            java.lang.String[] titles = res.getStringArray(titlesResId);
                            java.lang.String[] descriptions = res.getStringArray(descriptionsResId);
                            java.lang.String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the title and filename prefixes of the
                            // playlist it was built from.
                            expander.playlistTitle = current.title;
                            expander.relativeFilenamePrefix = current.relativeFilenamePrefix;
                            expander.absoluteFilenamePrefix = current.absoluteFilenamePrefix;
                            expander.videoThumbFilenamePrefix = current.videoThumbFilenamePrefix;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // Bail out BEFORE attempting to broadcast the results if cancellation requests or errors have been encountered.
                if (expander != null && expander.IsCancellationPending()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Set before broadcasting, so receivers that call getStatus see EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the expanded playlist. currentPlaylist becomes the expanded
                // result only in broadcastPlaylistExpanded.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);

                // Save the expanded playlist if the caller asked for it.
                if (save) {
                    // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first
                    // and then PLAYLIST_SAVED or ERROR. The final status is SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled right away instead of waiting in the queue for onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Validation fails with ERROR_SAVING and an error broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, java.lang.String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing loader here is why onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.putInStorage(this, filename);
            setStatus(PlaylistStatus.SAVED);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        broadcastPlaylistSaved(filename);
    }

    /**
     * Updates both copies of the status: the field used by broadcasts and onDestroy, and the
     * preference read by getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(java.lang.String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(java.lang.String filename ) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why from the status: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name() );
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // This is the point where the expanded playlist replaces the loaded one in
            // currentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(java.lang.String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the current status name; filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(java.lang.String filename, java.lang.String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name() );
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(java.lang.String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString(name, value.name() );
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }
}
