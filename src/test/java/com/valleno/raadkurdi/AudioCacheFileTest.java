/*
 * Robolectric tests of the cache map files that AudioCacheService keeps by name in the app's
 * private files. They cover saving, switching, merging, downloads that finish after a switch,
 * deleting cached files and eviction at the size limit. setUp registers three cache names and
 * switches to main, so each test starts on a map whose load ended in ERROR. Helpers add downloaded
 * entries with real files and send SAVE_CACHE. Results are checked through the service's
 * broadcasts, AudioCacheSaver's SAVED broadcast, service queries and AudioCacheLoader.read of the
 * written file.
 */
package com.valleno.raadkurdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valleno.raadkurdi.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFileTest {
    private static final String EXTRA = "com.valleno.raadkurdi.extra.";
    private static final String BROADCAST = "com.valleno.raadkurdi.AudioCache.broadcast.";
    private static final String URI = "http://127.0.0.1/one.mp3";
    private final Host host = new Host();
    private AudioCacheService service;
    private List<Intent> broadcasts;
    private List<Intent> saves;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"main", "other", "nofile"}) {
            AudioCacheService.registerCache(name, null);
        }
        service = host.service(AudioCacheService.class);
        broadcasts = host.record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "DOWNLOADED");
        saves = host.record("com.valleno.raadkurdi.AudioCacheSaver.broadcast.SAVED");
        switchTo("main");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Switches to a cache file never saved: its load ends in ERROR, and the file left is saved. */
    private void switchTo(String name) throws Exception {
        // Checked before switching: when main is already loaded, the wait also needs the saver's
        // SAVED for the file being left.
        boolean leaving = AudioCacheService.getCache("main") != null;
        service.switchFile(name);
        host.await(() -> Host.has(broadcasts, BROADCAST + "ERROR") && (!leaving || !saves.isEmpty()));
        // Cleared so the test body sees only its own broadcasts.
        broadcasts.clear();
        saves.clear();
    }

    /** A downloaded entry for uri in the current map, with its file. */
    private File cached(String current, String uri) throws Exception {
        AudioCacheMap map = AudioCacheService.getCache(current);
        // Gives uri a generated file name, marks it complete and DOWNLOADED, then creates an empty
        // file at that path; createNewFile must succeed, so the file must not already exist.
        map.setFileName(uri, map.createFileName(uri));
        map.setComplete(uri, true);
        map.setStatus(uri, CacheStatus.DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * With onlyIfChanged true the service is asked to write only when the map has changed since
     * the last save.
     */
    private void saveCache(boolean onlyIfChanged) {
        host.app.startService(new Intent("com.valleno.raadkurdi.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        cached("main", URI);
        saveCache(false);
        host.await(() -> Host.has(broadcasts, BROADCAST + "SAVED"));
        File file = host.app.getFileStreamPath("main");
        assertTrue(AudioCacheLoader.read(host.app, "main").hasFile(URI));

        // With the written file deleted and nothing changed, a conditional save writes nothing,
        // checked after two waits and a 100 ms sleep.
        assertTrue(file.delete());
        saveCache(true);
        host.await(() -> true);
        Thread.sleep(100);
        host.await(() -> true);
        assertFalse(file.exists());

        // A status change makes the next conditional save write again; saves reaching 2 counts
        // both writes.
        service.updateStatus(URI, CacheStatus.READY);
        saveCache(true);
        host.await(() -> file.exists() && saves.size() == 2);

        // A change made after the saver wrote the map, before its SAVED came back, is saved next.
        saves.clear();
        // The started intents are taken from the queue and run on the test thread: first the
        // service handles SAVE_CACHE, then the saver writes the map.
        saveCache(false);
        service.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        Thread.sleep(2);
        // Made after the saver's write, so the file just written still holds READY.
        service.updateStatus(URI, CacheStatus.ERROR);
        host.await(() -> !saves.isEmpty());
        saves.clear();
        saveCache(true);
        host.await(() -> !saves.isEmpty());
        // The last conditional save treats that later change as unsaved, so the file now holds
        // ERROR.
        assertEquals(CacheStatus.ERROR, AudioCacheLoader.read(host.app, "main").getStatus(URI));
    }

    @Test
    public void switchingSavesTheFileLeftAndLoadsItBack() throws Exception {
        File audio = cached("main", URI);
        // Switching away saves main's map to its file, and the current map no longer has URI.
        switchTo("other");
        assertTrue(AudioCacheLoader.read(host.app, "main").hasFile(URI));
        assertFalse(service.isCached(URI));

        // main is registered again before switching back; this time the load finds the saved file
        // and broadcasts LOADED.
        AudioCacheService.registerCache("main", null);
        service.switchFile("main");
        host.await(() -> Host.has(broadcasts, BROADCAST + "LOADED"));
        CacheItem item = service.getItem(URI);
        // The reloaded entry keeps its file name, its DOWNLOADED status and its complete flag.
        assertEquals(audio.getName(), item.fileName);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.complete);

        broadcasts.clear();
        // A LOAD_CACHE intent reloads the current file, and the cached file is still found.
        host.app.startService(new Intent("com.valleno.raadkurdi.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.await(() -> Host.has(broadcasts, BROADCAST + "LOADED"));
        assertTrue(service.hasCachedFile(URI));
    }

    @Test
    public void mergeJoinsAnotherFileOnce() throws Exception {
        // The entry is made in other; switching to main then saves other, and that save is
        // awaited.
        switchTo("other");
        cached("other", URI);
        service.switchFile("main");
        host.await(() -> !saves.isEmpty());
        assertFalse(service.isCached(URI));

        broadcasts.clear();
        // Merging other brings its entries into main, deletes other's file and unregisters it, so
        // a second merge starts nothing.
        service.mergeCache("other");
        host.await(() -> Host.has(broadcasts, BROADCAST + "LOADED") && !host.app.getFileStreamPath("other").exists());
        assertTrue(service.hasCachedFile(URI));
        assertNull(AudioCacheService.getCache("other"));
        service.mergeCache("other");
        assertNull(shadowOf(host.app).getNextStartedService());

        // nofile was never saved: exactly one start request goes out, the service records
        // notfound_nofile in its preferences, and merging it again starts nothing.
        service.mergeCache("nofile");
        assertEquals(1, host.deliver());
        host.await(() -> host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_nofile", false));
        service.mergeCache("nofile");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        // 4000 zero bytes on a /slow/ path, so the download is awaited in DOWNLOADING before the
        // switch.
        String uri = host.serve("/slow/other.mp3", 200, "audio/mpeg", new byte[4000]);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(uri, false, true, autoplay));
        host.await(() -> service.getItem(uri).status == CacheStatus.DOWNLOADING);
        switchTo("other");

        // Releasing the gate finishes the download after main was left; the entry and its file are
        // found in main's saved map, not in the current map.
        host.gate.countDown();
        host.await(() -> Host.has(broadcasts, BROADCAST + "DOWNLOADED"));
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "main");
        assertTrue(saved.hasFile(uri));
        assertEquals(CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        File file = cached("main", URI);
        host.app.startService(new Intent("com.valleno.raadkurdi.AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", URI));
        host.await(() -> Host.has(broadcasts, BROADCAST + "DELETED"));
        assertFalse(file.exists());
        // A delete keeps the entry, now READY and incomplete, rather than removing it.
        assertEquals(CacheStatus.READY, service.getItem(URI).status);
        assertFalse(service.getItem(URI).complete);

        String stuck = URI + "?stuck";
        File folder = cached("main", stuck);
        // The cached file is replaced by a non-empty folder so deleting it fails; deleteCachedFile
        // still returns true, the failure comes back as an ERROR naming the folder's path, and the
        // entry stays complete.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());
        assertTrue(service.deleteCachedFile(stuck));
        host.await(() -> Host.has(broadcasts, BROADCAST + "ERROR"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.getItem(stuck).complete);
    }

    @Test
    public void anEntryPastTheSizeLimitPushesOutTheOldest() throws Exception {
        File oldest = cached("main", URI);
        // Fills the map to the default size with URI plus getDefaultCacheSize() - 1 more entries;
        // with a size of 10 that is URI plus ?1 to ?9, and nothing is evicted.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.updateStatus(URI + "?" + i, CacheStatus.READY);
        }
        assertTrue(oldest.exists());
        // One entry past the limit: URI, added first, is deleted with its file, and the DELETED
        // broadcast names it.
        service.updateStatus(URI + "?last", CacheStatus.READY);
        host.await(() -> Host.has(broadcasts, BROADCAST + "DELETED"));
        assertEquals(URI, broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(oldest.exists());
        assertFalse(service.isCached(URI));
    }
}
