/*
 * Drives the player activity end to end under Robolectric, with Host standing in for service
 * delivery and serving audio over loopback HTTP. Each test launches the launcher activity and
 * waits through Host.await until the track list has the expected number of rows. It then acts
 * through context menu items and reads the outcome from list rows, dialogs, toasts and cached
 * files. Playlists are put in place beforehand by running the playlist manager's SAVE job, so the
 * activity loads them from its playlist file on start. Static cache and playlist state is reset
 * before each test, and every created component is torn down after it.
 */
package com.valleno.raadkurdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The player screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Owns every service created during the test and the loopback HTTP server; it is closed in
     * tearDown.
     */
    private final Host host = new Host();
    /**
     * The cache service instance that the activity binds to, used to look up where a URL's file is
     * stored.
     */
    private AudioCacheService cache;
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        // Both calls go to static methods and run first, so the cache registration and the current
        // playlist do not depend on what an earlier test left behind.
        AudioCacheService.registerCache(AudioplayerActivity.AUDIO_CACHE_FILENAME, null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Binding before launch means the activity's later bindService calls for the cache get
        // this same service's binder.
        cache = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Null when a test failed before launching anything.
        if (screen != null) {
            // The activity goes first; then Host destroys every service it created, opens the gate
            // and stops the server.
            screen.destroy();
        }
        host.close();
    }

    @SuppressWarnings("unchecked")
    private AudioplayerActivity launch(int rows) throws Exception {
        // Resolves the activity from the manifest's launcher entry instead of naming it, so the
        // test starts the screen with the same intent the launcher would use.
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() runs the activity through create, start and resume; the controller is kept so
        // tearDown and later steps can destroy it.
        screen = Robolectric.buildActivity(type, launcher).setup();
        // The list fills asynchronously after playlist jobs finish, so this keeps delivering
        // started services and idling the main looper until exactly rows entries are shown; a
        // wrong count fails once Host's time limit runs out.
        host.await(() -> rows().size() == rows);
        // Throws ClassCastException if the launcher entry names a different activity.
        return (AudioplayerActivity) screen.get();
    }

    private List<String> rows() {
        // Row text is each adapter item's toString, for example "Song 0 (DOWNLOADED)".
        ListAdapter adapter = ((ListView) screen.get().findViewById(R.id.track_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    private static void choose(AudioplayerActivity activity, int itemId, final int position) {
        // Simulates picking a context menu item on a list row; the activity reads which row it is
        // from getMenuInfo.
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The target view is null and both position and id are the row index, so the
                // handler can only use those two fields.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /** Saves a playlist of these URLs as the screen's playlist, through the manager's SAVE. */
    private void savePlaylist(String... urls) throws Exception {
        // Track i gets URL urls[i], title "Song i", description "About song i" and type "audio",
        // which are the values the tests later expect in rows and dialogs.
        Playlist playlist = new Playlist("served", "Served");
        for (int i = 0; i < urls.length; i++) {
            playlist.tracks.add(new AudioItem(urls[i], "Song " + i, "About song " + i, "audio"));
        }
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        // Recording starts before the SAVE intent is sent, so the saved broadcast cannot be
        // missed.
        List<Intent> saved = host.record(AudioplayerPlaylistManager.ACTION_PLAYLIST_SAVED);
        // The manager writes the current playlist to the activity's playlist file, the same file
        // the activity reads on start.
        host.app.startService(new Intent(AudioplayerPlaylistManager.ACTION_SAVE, null, host.app, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, AudioplayerActivity.PLAYLIST_FILENAME));
        host.await(() -> !saved.isEmpty());
        // Cleared again so the launched activity must load the playlist from the saved file rather
        // than reuse this one in memory.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds a minimal ID3v2.3 tag from alternating frame id and text arguments, followed by 64
     * zero bytes of audio.
     */
    private static byte[] id3(String... frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
            // A four-byte frame size (the text plus one encoding byte), two flag bytes, then
            // encoding byte 0 for ISO-8859-1; the size sits in a single byte, so each text must be
            // shorter than 255 bytes.
            body.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
            body.write(text);
        }
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // The header is "ID3", version 3.0, no flags, and a size whose last syncsafe byte holds
        // the body length, so the frames must total under 128 bytes; for id3("TPE1", "Someone")
        // the body is 4 + 4 + 2 + 1 + 7 = 18 bytes.
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) body.size()});
        body.writeTo(tag);
        tag.write(new byte[64]);
        return tag.toByteArray();
    }

    @Test
    public void startListsTheExpandedPlaylistThenTheSavedOne() throws Exception {
        // With no saved playlist the activity expands the app's resource arrays, three tracks
        // here, and each row reads READY before any download.
        launch(3);
        String[] titles = host.app.getResources().getStringArray(R.array.audioplayer_titles);
        assertEquals(titles[0] + " (READY)", rows().get(0));
        for (String row : rows()) {
            System.out.println("row: " + row);
        }
        // The expanded playlist is then saved in the background; the SAVED status and the file on
        // disk confirm it.
        host.await(() -> AudioplayerPlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

        screen.destroy();
        // The second launch starts from a cleared current playlist, so its three rows come from
        // the file written above, and the FRESH status reflects that load.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        launch(3);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(host.app));
        assertEquals(titles[2] + " (READY)", rows().get(2));
    }

    @Test
    public void trackInfoShowsTheTagOrTheTrackOrAnError() throws Exception {
        // Three tracks: one with artist, album and year tags, one of plain zero bytes with no tag,
        // and one that answers 404.
        savePlaylist(host.serve("/tagged.mp3", 200, "audio/mpeg", id3("TPE1", "The Artist", "TALB", "The Album", "TYER", "1999")),
                host.serve("/plain.mp3", 200, "audio/mpeg", new byte[200]),
                host.serve("/gone.mp3", 404, "text/plain", new byte[1]));
        AudioplayerActivity activity = launch(3);

        // Track info opens a progress dialog, registered with the activity as dialog 3, while it
        // fetches the track.
        choose(activity, AudioplayerActivity.MENU_TRACK_INFO, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(progress, Shadows.shadowOf(activity).getDialogById(3));
        // The dialog's removal marks the end of the fetch; the alert that follows has the track
        // title, then the tag lines before the description.
        host.await(() -> Shadows.shadowOf(activity).getDialogById(3) == null);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Song 0", Shadows.shadowOf(info).getTitle().toString());
        assertEquals("Artist: The Artist\nAlbum: The Album\nYear: 1999\nAbout song 0", Shadows.shadowOf(info).getMessage().toString());

        choose(activity, AudioplayerActivity.MENU_TRACK_INFO, 1);
        host.await(() -> Shadows.shadowOf(activity).getDialogById(3) == null);
        AlertDialog plain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Song 1", Shadows.shadowOf(plain).getTitle().toString());
        // Without a tag, only the description is shown.
        assertEquals("About song 1", Shadows.shadowOf(plain).getMessage().toString());

        choose(activity, AudioplayerActivity.MENU_TRACK_INFO, 2);
        // On the 404 the progress dialog is removed and a toast reports the failure instead of an
        // alert, so the latest dialog is still the progress one.
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(null, Shadows.shadowOf(activity).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFromTheScreenCachesTheTrack() throws Exception {
        byte[] body = id3("TPE1", "Someone");
        String url = host.serve("/song.mp3", 200, "audio/mpeg", body);
        savePlaylist(url);
        AudioplayerActivity activity = launch(1);

        // Downloading through the menu must change the row to DOWNLOADED and leave a file at the
        // path the bound cache service reports for the URL, with bytes equal to what the server
        // sent.
        choose(activity, AudioplayerActivity.MENU_DOWNLOAD, 0);
        host.await(() -> rows().get(0).equals("Song 0 (DOWNLOADED)"));
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
    }
}
