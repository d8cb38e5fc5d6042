/*
 * At creation the activity registers for the three playlist broadcasts, then starts and binds
 * AudioCacheService and starts the playlist load. A NOT_LOADED broadcast leads to expandPlaylist.
 * A LOADED or EXPANDED broadcast, a finished bind, or any cache status change rebuilds the list
 * through showTracks. The fields tracks and rows are filled together, so a row's position picks
 * its AudioItem. Asking for track info shows progress dialog 3 and starts a TrackInfoTask, whose
 * result reaches onTrackInfoLoaded on another thread and is posted back to the UI thread.
 */
package com.valleno.raadkurdi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valleno.raadkurdi.CacheItem.CacheStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: it sets the audio cache going, loads the playlist (or
 * expands it from the app's arrays and saves it) and lists its tracks with their cache status.
 * Each row's context menu offers the track's info and its download.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The same name is given to the load in onCreate and as the save target in expandPlaylist.
     */
    static final String PLAYLIST_FILENAME = "audioplayer_playlist.xml";
    /**
     * Passed to switchFile once the cache service is bound.
     */
    static final String AUDIO_CACHE_FILENAME = "audioplayer_cache";
    /**
     * Menu item ids, matched in onContextItemSelected.
     */
    static final int MENU_TRACK_INFO = 1;
    static final int MENU_DOWNLOAD = 2;

    /**
     * The info fields are read by showTrackInfo, where an empty string leaves that line out.
     * resetTrackInfo sets them all back to "".
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoDescription = "";
    boolean trackInfoShowing;
    /**
     * Volatile because it is cleared on the UI thread but read in onTrackInfoLoaded on the task's
     * thread; null means no error.
     */
    volatile String trackInfoError;
    /**
     * Built by showTrackInfo and read when dialog 2 is created.
     */
    private String trackInfoMessage = "";

    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> rows;
    /**
     * Null until the bind completes and again after a disconnect, so every use checks it first.
     */
    private AudioCacheController audioCache;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast is unchecked because the binder's type parameter is erased at runtime.
            audioCache = ((LocalBinder<AudioCacheController>) service).getService();
            // AudioCacheMap.setStatus calls the listener on whichever thread changed the status,
            // so the rebuild is posted to the UI thread, where the adapter may be changed.
            audioCache.setStatusListener(new AudioCacheController.StatusListener() {
                @Override
                public void onStatusChanged(String fromUri, CacheStatus status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTracks();
                        }
                    });
                }
            });
            // The list is rebuilt at once because rows drawn before binding show READY for every
            // track.
            audioCache.switchFile(AUDIO_CACHE_FILENAME);
            showTracks();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no saved playlist. LOADED and EXPANDED both mean a current
            // playlist exists to show.
            if (AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.track_list);
        list.setAdapter(rows);
        // Long-pressing a row then calls onCreateContextMenu.
        registerForContextMenu(list);

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // An intent matches only if every category it carries is listed in the filter, so listing
        // DEFAULT admits broadcasts that add it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the load's broadcast cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The service is both started and bound with the same intent, so it keeps running after
        // this activity unbinds.
        Intent cacheIntent = new Intent("com.valleno.raadkurdi.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, connection, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (audioCache != null) {
            // The listener is cleared so that later status changes no longer call into the
            // destroyed activity.
            audioCache.setStatusListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the app's own one is built from its arrays and saved.
     */
    private void expandPlaylist() {
        Playlist playlist = new Playlist(getPackageName() + ".audioplayer", getString(R.string.app_name));
        playlist.title = getString(R.string.app_name);
        // Made current before the expand request, which carries only the resource ids and file
        // name.
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The expanded playlist is saved to PLAYLIST_FILENAME, the file that onCreate asks to
        // load.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * One row a track of the current playlist: its title and its cache status.
     */
    private void showTracks() {
        Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
        // Both lists are cleared together to keep their positions aligned; with no playlist the
        // list stays empty.
        tracks.clear();
        rows.clear();
        if (playlist == null) {
            return;
        }
        tracks.addAll(playlist.tracks);
        for (AudioItem track : tracks) {
            // getItem returns an empty READY item for an unknown URI. A cached track titled
            // "Intro" therefore shows as "Intro (DOWNLOADED)".
            CacheStatus status = audioCache != null ? audioCache.getItem(track.url).status : CacheStatus.READY;
            rows.add(track.title + " (" + status.name() + ")");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row's position indexes tracks directly, because showTracks fills tracks in row
        // order.
        AudioItem track = tracks.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (item.getItemId() == MENU_TRACK_INFO) {
            // Cleared first so that an error from an earlier request is not reported for this one.
            trackInfoError = null;
            showDialog(3);
            new TrackInfoTask(track.url, new TrackInfoListener(this, track)).start();
            return true;
        }
        // When the service is not bound, the request falls through to the default handling.
        if (item.getItemId() == MENU_DOWNLOAD && audioCache != null) {
            audioCache.download(track.url);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs on the TrackInfoTask's thread: the error toast, the info with the tag's details, or the
     * info without them when the file has no tag.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfoResult result) {
        // The error is checked first and wins over any details. Each branch posts its work to the
        // UI thread, because it changes dialogs.
        if (trackInfoError != null) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        } else if (result.details == null) {
            runOnUiThread(new TrackInfoRunnable(this, item));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoCallback(AudioplayerActivity.this, item).onDetails(result.details);
                }
            });
        }
    }

    static void resetTrackInfo(AudioplayerActivity activity) {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = "";
        activity.trackInfoMessage = "";
        activity.trackInfoShowing = false;
    }

    /**
     * Puts the info fields that are not empty into the message of dialog 2.
     */
    static void showTrackInfo(AudioplayerActivity activity) {
        // With an artist and a comment but no album or year, the message becomes the formatted
        // artist line, then a newline, then the comment.
        StringBuilder message = new StringBuilder();
        appendLine(message, activity.infoArtist.isEmpty() ? "" : activity.getString(R.string.track_info_artist, activity.infoArtist));
        appendLine(message, activity.infoAlbum.isEmpty() ? "" : activity.getString(R.string.track_info_album, activity.infoAlbum));
        appendLine(message, activity.infoYear.isEmpty() ? "" : activity.getString(R.string.track_info_year, activity.infoYear));
        appendLine(message, activity.infoComment);
        appendLine(message, activity.infoDescription);
        activity.trackInfoMessage = message.toString();
    }

    private static void appendLine(StringBuilder message, String line) {
        if (line != null && !line.isEmpty()) {
            // The newline goes only between lines, never before the first one.
            message.append(message.length() > 0 ? "\n" : "").append(line);
        }
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) builds it with the new info.
     */
    static void hideTrackInfo(AudioplayerActivity activity) {
        // A dialog is otherwise built once by onCreateDialog and then reused, keeping its old
        // title and message.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The title and message are read only here, when the dialog is built.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
