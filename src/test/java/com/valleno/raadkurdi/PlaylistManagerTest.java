/*
 * Runs the same behaviour checks against both playlist manager services. Each parameter row gives
 * the service class, the name used inside its action and broadcast strings, the name of its static
 * status reader, and the playlist fields its expansion keeps. Static methods are reached by
 * reflection by name. run starts the service with one action and returns the first broadcast that
 * Host.await sees afterwards. The tests cover a save and load round trip with every field, stale,
 * missing and malformed files, expansion of the app's resource arrays with a follow-up save, a
 * failing save, cancellation of queued jobs, and status reads from shared preferences alone.
 */
package com.valleno.raadkurdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** Both playlist managers: the same jobs under their own action names and preferences. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for both managers, while actions and broadcasts use the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.valleno.raadkurdi.PlaylistManager.extra.";
    private final Host host = new Host();
    private final Class<? extends Service> manager;
    private final String prefix;
    private final String statusReader;
    /** The playlist fields that this manager copies into its expander. */
    private final Function<Playlist, String> copied;
    /**
     * Every broadcast of the five recorded actions since the last run call.
     */
    private List<Intent> broadcasts;

    @Parameters(name = "{1}")
    public static List<Object[]> managers() {
        // Concatenation turns the four fields into one string to compare; a null field appears as
        // "null".
        Function<Playlist, String> titleAndPrefixes = pl -> pl.title + pl.relativeFilenamePrefix + pl.absoluteFilenamePrefix + pl.videoThumbFilenamePrefix;
        Function<Playlist, String> descriptionAndLinks = pl -> pl.description + pl.imageUrl + pl.author + pl.link;
        return Arrays.asList(
                new Object[] {AudioplayerPlaylistManager.class, "Audioplayer_1592138855_3f4fe03e82", "getStatus", titleAndPrefixes},
                new Object[] {Audioplayer_1592138860_149d732697_PlaylistManager.class, "Audioplayer_1592138860_149d732697", "readStatus", descriptionAndLinks});
    }

    public PlaylistManagerTest(Class<? extends Service> manager, String name, String statusReader, Function<Playlist, String> copied) {
        this.manager = manager;
        // For the first row this gives
        // "com.valleno.raadkurdi.Audioplayer_1592138855_3f4fe03e82.PlaylistManager.", to which
        // "action." or "broadcast." plus a name is appended.
        this.prefix = "com.valleno.raadkurdi." + name + ".PlaylistManager.";
        this.statusReader = statusReader;
        this.copied = copied;
    }

    @Before
    public void setUp() throws Exception {
        // The cast makes the varargs array hold one null argument instead of being null itself.
        call("setCurrentPlaylist", (Object) null);
        // All five reply kinds are recorded before any job runs, so no reply can be missed.
        broadcasts = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with that name regardless of parameter types and invokes
        // it with a null target, so only static methods work; setAccessible also reaches
        // non-public ones.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private PlaylistStatus status() throws Exception {
        // The status reader takes the application as its single argument.
        return (PlaylistStatus) call(statusReader, (ContextWrapper) host.app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    /** Sends the action and returns the broadcast that answers it. */
    private Intent run(String action, Intent extras) throws Exception {
        // Cleared first so the returned broadcast answers this action; later broadcasts from the
        // same job, such as a save after an expansion, can still arrive on further awaits.
        broadcasts.clear();
        host.app.startService(new Intent(prefix + "action." + action, null, host.app, manager).putExtras(extras));
        // The intent is only delivered inside await, which also runs any intents started earlier,
        // in order.
        host.await(() -> !broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    private static Playlist sample() {
        // Every field gets a distinct value, so a save and load round trip shows which ones
        // survive.
        Playlist playlist = new Playlist("pl-1", "Name");
        playlist.title = "Title";
        playlist.description = "Description";
        playlist.imageUrl = "image.jpg";
        playlist.author = "Author";
        playlist.link = "http://127.0.0.1/link";
        playlist.relativeFilenamePrefix = "rel/";
        playlist.absoluteFilenamePrefix = "/abs/";
        playlist.videoThumbFilenamePrefix = "thumb/";
        playlist.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "First", "audio"));
        playlist.tracks.add(new AudioItem("http://127.0.0.1/b.mp3", "B", "Second", "audio"));
        return playlist;
    }

    private Intent file(String name) {
        // The FILENAME extra names a file in the app's private files directory.
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    @Test
    public void loadsWhatWasSavedAndTellsWhyNot() throws Exception {
        call("setCurrentPlaylist", sample());
        // Saving writes the current playlist and leaves the stored status at SAVED.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run("SAVE", file("list.xml")).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        // Cleared so the following load must rebuild the playlist from the file.
        call("setCurrentPlaylist", (Object) null);

        Intent loaded = run("LOAD", file("list.xml"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // The loaded reply carries back the file name and the playlist's id.
        assertEquals("list.xml", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = current();
        Playlist sample = sample();
        assertEquals(Arrays.asList("pl-1", "Name", "Title", "Description", "image.jpg", "Author", "http://127.0.0.1/link", "rel/", "/abs/", "thumb/"),
                Arrays.asList(playlist.id, playlist.name, playlist.title, playlist.description, playlist.imageUrl, playlist.author,
                        playlist.link, playlist.relativeFilenamePrefix, playlist.absoluteFilenamePrefix, playlist.videoThumbFilenamePrefix));
        assertEquals(2, playlist.tracks.size());
        AudioItem track = playlist.tracks.get(1);
        assertEquals(Arrays.asList("http://127.0.0.1/b.mp3", "B", "Second", "audio"), Arrays.asList(track.url, track.title, track.description, track.type));
        // The loaded playlist is also handed to AudioService, with the same number of tracks.
        assertEquals(sample.tracks.size(), AudioService.getPlaylist().tracks.size());

        // Backdates the file by one minute, well past the one-second maximum age passed next, so
        // the load is refused and the status becomes STALE.
        assertTrue(host.app.getFileStreamPath("list.xml").setLastModified(System.currentTimeMillis() - 60000));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", run("LOAD", file("list.xml").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L)).getAction());
        assertEquals(PlaylistStatus.STALE, status());

        // Missing, truncated and unnamed files each fail differently; only the empty name is
        // checked for the ERROR broadcast, and the other two are checked by their STATUS extra
        // alone.
        assertEquals("NOT_FOUND", run("LOAD", file("none.xml")).getStringExtra(EXTRA + "STATUS"));
        try (FileOutputStream out = host.app.openFileOutput("bad.xml", 0)) {
            out.write("<playlist".getBytes());
        }
        assertEquals("ERROR_LOADING", run("LOAD", file("bad.xml")).getStringExtra(EXTRA + "STATUS"));
        Intent error = run("LOAD", file(""));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheAppArraysAndSaves() throws Exception {
        // One request names the four resource arrays to expand into tracks and asks for a save to
        // expanded.xml afterwards.
        Intent expand = file("expanded.xml").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
        // With no current playlist there is nothing to expand, so the first attempt fails.
        assertEquals("ERROR_EXPANDING", run("EXPAND", expand).getStringExtra(EXTRA + "STATUS"));

        call("setCurrentPlaylist", sample());
        // With the sample as the current playlist, the expansion is answered first and its
        // follow-up save arrives as a second broadcast.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", run("EXPAND", expand).getAction());
        host.await(() -> broadcasts.size() == 2);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist playlist = current();
        assertEquals("pl-1", playlist.id);
        // The expanded playlist keeps the sample's id and the fields this manager copies, while
        // its tracks come from the arrays: track 2 has the third title and the third file as its
        // URL.
        assertEquals(copied.apply(sample()), copied.apply(playlist));
        String[] titles = host.app.getResources().getStringArray(R.array.audioplayer_titles);
        String[] files = host.app.getResources().getStringArray(R.array.audioplayer_files);
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(titles[2], playlist.tracks.get(2).title);
        assertEquals(files[2], playlist.tracks.get(2).url);
        // AudioService holds a playlist equal to the expanded one.
        assertEquals(playlist, AudioService.getPlaylist());
        assertTrue(new File(host.app.getFilesDir(), "expanded.xml").exists());
    }

    @Test
    public void savingNothingFails() throws Exception {
        // With no current playlist the save fails and writes no file.
        assertEquals("ERROR_SAVING", run("SAVE", file("empty.xml")).getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.app.getFileStreamPath("empty.xml").exists());
    }

    @Test
    public void aCancelReachesTheLoadAndExpandAfterIt() throws Exception {
        call("setCurrentPlaylist", sample());
        run("SAVE", file("list.xml"));
        // Sent without waiting, so this CANCEL and the LOAD below are delivered in the same await,
        // CANCEL first.
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
        // The cancel stops the load and also the expansion sent after it.
        assertEquals("CANCELLED_LOADING", run("LOAD", file("list.xml")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", run("EXPAND", new Intent()).getStringExtra(EXTRA + "STATUS"));
        // One more round shows that no further broadcast follows, and the stored status is the
        // last cancellation.
        host.await(() -> true);
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void theStoredStatusIsReadWithoutTheService() throws Exception {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // The preferences file is named after the prefix without its trailing dot, and the status
        // is stored under "STATUS" as the enum name.
        String prefs = prefix.substring(0, prefix.length() - 1);
        for (PlaylistStatus stored : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
            host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            // isExpanding holds only for EXPANDING, isLoadingOrExpanding for LOADING and
            // EXPANDING, and isSavingOrExpanding for SAVING and EXPANDING.
            assertEquals(stored == PlaylistStatus.EXPANDING, call("isExpanding", host.app));
            assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING, call("isLoadingOrExpanding", host.app));
            assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING, call("isSavingOrExpanding", host.app));
        }
        // No intent reached the service, so Host never created it; the reads used preferences
        // alone.
        assertNull(host.services.get(manager.getName()));
    }
}
