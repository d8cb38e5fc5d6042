/*
 * Robolectric tests of downloading into the audio cache through AudioCacheService, and of
 * FileDownloader on its own. Each test serves bytes through a Host and starts downloads with
 * DOWNLOAD intents or direct calls. It then waits for the recorded broadcasts and checks the
 * statuses given to the status listener, the progress notification and the bytes on disk. Tests
 * that use a /slow/ path observe the download partway through and count host.gate down to let it
 * finish.
 */
package com.valleno.raadkurdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valleno.raadkurdi.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * Prefixes that tests join to a suffix to name the service's intent extras and broadcast
     * actions.
     */
    private static final String EXTRA = "com.valleno.raadkurdi.extra.";
    private static final String BROADCAST = "com.valleno.raadkurdi.AudioCache.broadcast.";
    private final Host host = new Host();
    /**
     * 6000 bytes, filled with 7 in setUp; the progress wait expects half of that, 3000.
     */
    private final byte[] body = new byte[6000];
    /**
     * The name of each status the service reports, for any key, in arrival order, checked against
     * exact sequences.
     */
    private final List<String> statuses = new ArrayList<>();
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        Arrays.fill(body, (byte) 7);
        service = host.service(AudioCacheService.class);
        service.setStatusListener((key, status) -> statuses.add(status.name()));
        // Collects intents with these actions as they arrive; tests clear it between phases so
        // that a wait sees only new ones.
        broadcasts = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * A bare DOWNLOAD intent, with no autoplay or overwrite extras.
     */
    private void startDownload(String uri) {
        host.app.startService(new Intent("com.valleno.raadkurdi.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void downloadIntentFetchesTheFileWithProgressNotificationAndAutoplay() throws Exception {
        String uri = host.serve("/slow/track.mp3", 200, "audio/mpeg", body);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent("com.valleno.raadkurdi.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification shows progress 3000 of 6000, with the rest of the
        // served body still held back.
        host.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shadowOf(shown).getProgress() == body.length / 2;
        });
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The notification names the cached file, and its max is the full body length.
        assertEquals(service.getFileName(uri), shadowOf(shown).getContentText().toString());
        assertEquals(body.length, shadowOf(shown).getMax());

        // Releases the held half so the download can complete.
        host.gate.countDown();
        host.await(() -> Host.has(broadcasts, BROADCAST + "DOWNLOADED"));
        // Exactly these three statuses, in this order, for a fresh download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(service.getItem(uri).complete);
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(Host.has(broadcasts, BROADCAST + "DOWNLOADING"));
        assertTrue(Host.has(broadcasts, BROADCAST + "STATUS_CHANGE"));
        // Once done, foreground is stopped and the progress notification is gone, and the AUTOPLAY
        // PendingIntent has been sent as the first broadcast, "autoplay".
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedFileIsNotDownloadedAgain() throws Exception {
        String uri = host.serve("/track.mp3", 200, "audio/mpeg", body);
        // Binding returns a LocalBinder whose getService gives the controller; download is
        // expected to return true for a new uri.
        @SuppressWarnings("unchecked")
        AudioCacheController controller = ((LocalBinder<AudioCacheController>) service.onBind(new Intent())).getService();
        assertTrue(controller.download(uri));
        host.await(() -> Host.has(broadcasts, BROADCAST + "DOWNLOADED"));

        // A second plain DOWNLOAD of the cached uri only broadcasts ALREADY_IN_CACHE and reports
        // READY, and no notification is shown.
        startDownload(uri);
        host.await(() -> Host.has(broadcasts, BROADCAST + "ALREADY_IN_CACHE"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses);
        assertEquals(CacheStatus.READY, controller.getItem(uri).status);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // OVERWRITE fetches the served file again, even though it is cached; its end takes the
        // notification away.
        Arrays.fill(body, (byte) 9);
        // Cleared so the next wait needs a new DOWNLOADED rather than the one from the first
        // fetch.
        broadcasts.clear();
        host.app.startService(new Intent("com.valleno.raadkurdi.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        host.await(() -> Host.has(broadcasts, BROADCAST + "DOWNLOADED"));
        // The file now holds all 9s, so it was fetched again rather than kept.
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Binding port 0 and closing the socket yields a port with nothing listening, so the third
        // uri's connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failures: a 404, a 200 served as text/html, and a refused connection; each must
        // end in ERROR with no file left behind.
        String[] uris = {host.serve("/missing.mp3", 404, "text/plain", body), host.serve("/page.mp3", 200, "text/html", body),
                "http://127.0.0.1:" + closedPort + "/track.mp3"};
        for (String uri : uris) {
            // Cleared for each uri, so each wait sees that uri's own ERROR.
            broadcasts.clear();
            startDownload(uri);
            host.await(() -> Host.has(broadcasts, BROADCAST + "ERROR"));
            assertEquals(CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startDownload must return false for a new uri and start no
        // service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(uris[0] + "?again", false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        String uri = host.serve("/slow/long.mp3", 200, "audio/mpeg", body);
        String next = host.serve("/next.mp3", 200, "audio/mpeg", body);
        String later = host.serve("/later.mp3", 200, "audio/mpeg", body);
        String downloader = "com.valleno.raadkurdi.FileDownloader.broadcast.";
        // Records FileDownloader's own broadcasts; the first one shows that the slow download has
        // begun.
        List<Intent> events = host.record(downloader + "PROGRESS", downloader + "CANCELLED", downloader + "ERROR");
        startDownload(uri);
        host.await(() -> !events.isEmpty());

        // The next download waits in the downloader's queue; its statuses note a stopped foreground.
        statuses.clear();
        // From here on only statuses for next are recorded, each marked " stopped" if foreground
        // was stopped at that moment.
        service.setStatusListener((key, status) -> {
            if (key.equals(next)) {
                statuses.add(status + (shadowOf(service).isForegroundStopped() ? " stopped" : ""));
            }
        });
        startDownload(next);
        startDownload(later);
        // Runs the pending start requests, so next and later are queued before the cancels.
        host.deliver();
        // later is cancelled while queued and uri while running; next must not be affected.
        service.cancelDownload(later);
        service.cancelDownload(uri);
        host.deliver();
        // The downloader service must not stop itself, since next still waits in its queue.
        assertFalse(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
        host.gate.countDown();
        host.await(() -> Host.has(broadcasts, BROADCAST + "DOWNLOADED"));
        // The queued download that was cancelled is dropped when its turn comes.
        host.await(() -> service.getItem(later).status == CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(later)).exists());
        // PROGRESS, then CANCELLED from the cancel request and from the download it stopped; the
        // queued CANCEL, handled last, is no download.
        Thread.sleep(100);
        // The sleep followed by an empty wait gives late broadcasts time to arrive before the
        // event checks.
        host.await(() -> true);
        assertFalse(Host.has(events, downloader + "ERROR"));
        // Index 2 is the second CANCELLED, after the single PROGRESS at index 0.
        assertEquals(downloader + "CANCELLED", events.get(2).getAction());
        // next went through a normal download, and none of its statuses came with foreground
        // stopped, so none carries " stopped".
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The running download ends CANCELLED and incomplete, with its partial file removed.
        assertEquals(CacheStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(service.getItem(uri).complete);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void fileDownloaderSavesToAFileOrAFolder() throws Exception {
        String uri = host.serve("/files/song.mp3", 200, "audio/mpeg", body);
        String downloader = "com.valleno.raadkurdi.FileDownloader.broadcast.";
        List<Intent> results = host.record(downloader + "DOWNLOADING", downloader + "PROGRESS", downloader + "DOWNLOADED", downloader + "ERROR",
                downloader + "CANCELLED");
        File folder = new File(host.app.getFilesDir(), "folder");
        folder.mkdirs();
        File file = new File(host.app.getFilesDir(), "named.mp3");
        // The first pass gives a file path; the second gives a folder, where the file takes its
        // name from the uri path, song.mp3.
        for (String toPath : new String[] {file.getPath(), folder.getPath()}) {
            results.clear();
            host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", toPath));
            host.await(() -> Host.has(results, downloader + "DOWNLOADED"));
            // The last intent is DOWNLOADED, so last - 1 is the final PROGRESS, whose byte count
            // must equal the full 6000.
            int last = results.size() - 1;
            assertEquals(downloader + "DOWNLOADING", results.get(0).getAction());
            assertEquals(downloader + "PROGRESS", results.get(last - 1).getAction());
            assertEquals(body.length, results.get(last - 1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        }
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "song.mp3").toPath()));

        results.clear();
        // Without TO_PATH the downloader answers with an ERROR carrying the invalid-parameters
        // message.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri));
        host.await(() -> Host.has(results, downloader + "ERROR"));
        assertEquals(host.app.getString(R.string.error_invalid_parameters), results.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // A CANCEL with no extras cancels whatever runs.
        host.app.startService(new Intent("com.valleno.raadkurdi.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        // Nothing is downloading at this point, yet a CANCELLED broadcast is still awaited.
        host.await(() -> Host.has(results, downloader + "CANCELLED"));
    }
}
