/*
 * Downloads files named in intents and reports each stage as a local broadcast that copies the
 * request's extras. onHandleIntent reads the request, checks queuedCancels, then calls
 * downloadFile. downloadFile holds a Wi-Fi lock while DownloadHelper.download writes the file and
 * feeds progress to a fresh ProgressReporter. A CANCEL handled in onStartCommand on the main
 * thread either sets the cancelled flags of the running download or is recorded in queuedCancels.
 * The volatile fields fromUri, timestamp, cancelled and progressReporter are the state the main
 * thread and the worker thread share.
 */
package com.valleno.raadkurdi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs download requests one at a time on the IntentService worker thread. CANCEL intents are
 * handled in onStartCommand on the main thread, so they can stop a download already in progress;
 * one still queued is dropped when its turn comes.
 */
public class FileDownloader extends IntentService
{
    /**
     * Listener for progress reports.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener
    {
        /**
         * onProgress returns this flag to DownloadHelper; it is set from onDestroy and from CANCEL
         * handling on the main thread, hence volatile.
         */
        volatile boolean cancelled;
        
        /**
         * Zero until DownloadHelper calls setTotalBytes.
         */
        private long totalBytes;
        
        private String fromUri;
        
        private Intent originalIntent;
        
        ProgressReporter(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public int getBufferSize()
        {
            // Buffer is 5% of the total with a 2 MiB floor: 100 MiB gives 5,242,880 bytes, while
            // 10 MiB gives 524,288, so the 2,097,152 floor is used. The floor also applies while
            // totalBytes is still 0.
            return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
        }
        
        @Override
        public boolean onProgress(long progressBytes)
        {
            // No PROGRESS broadcast goes out once cancelled is set.
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes,
                        originalIntent);
            return cancelled;
        }
        
        @Override
        public void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
    
    /**
     * Obtained in onCreate; every broadcast in this class goes through it.
     */
    LocalBroadcastManager broadcastManager;
    
    private volatile boolean cancelled;
    
    /**
     * URI of the download in progress, written on the worker thread and compared against CANCEL
     * requests on the main thread.
     */
    private volatile String fromUri;
    
    /**
     * Timestamp of the current request; 0 means the request carried none, which makes any cancel
     * match.
     */
    private volatile long timestamp;
    
    /**
     * Replaced for each download, so a cancel sets the flag of the reporter the running transfer
     * is using.
     */
    volatile ProgressReporter progressReporter;
    
    // Cancels of downloads still queued: the URI and the cancel's timestamp.
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    
    public FileDownloader()
    {
        super("FileDownloader");
    }
    
    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent originalIntent)
    {
        // onHandleIntent already rejects these nulls, so here this is only a guard.
        if (fromUri == null || toPath == null) return null;
        File result = null;
        File toFile = new File(toPath);
        // For a directory target, the file name is guessed from the URI: one ending in
        // "/files/report.pdf" saves to "report.pdf" inside that directory.
        if (toFile.isDirectory())
        {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }
        // With overwrite off, an existing file is returned without downloading, and onHandleIntent
        // then broadcasts DOWNLOADED for it.
        if (!overwrite && toFile.exists()) return toFile;
        // The lock keeps Wi-Fi active during the transfer. Without reference counting, the single
        // release in finally frees it. A failed acquire is only logged, and the download still
        // runs.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex)
                {
                    ex.printStackTrace();
                }
            }
            String absoluteToPath = toFile.getAbsolutePath();
            
            // DOWNLOADING carries the resolved absolute path, which differs from the requested
            // TO_PATH when that was a directory.
            broadcastManager.sendBroadcast(createIntent(fromUri,
                    FileDownloader.class.getName() + ".broadcast.DOWNLOADING", absoluteToPath,
                    originalIntent));
            
            // The reporter gets its own copy of the request intent for its PROGRESS broadcasts.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            
            DownloadHelper.download(
                    fromUri,
                    toFile,
                    acceptHeader,
                    unacceptableMimeTypes,
                    progressReporter);
            
            result = toFile;
        }
        catch (IOException ex)
        {
            // An IOException leaves result null and sends ERROR with the exception's message.
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), originalIntent);
        }
        finally
        {
            // Runs on success and on error, so the lock is never left held after this method
            // returns.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return result;
    }

    private Intent createIntent(final String fromUri, String action, String toPath,
            final Intent originalIntent)
    {
        // Extras from the request are copied first, so FROM_URI and TO_PATH set below override the
        // request's values under the same keys.
        Intent fileDownloaderIntent = new Intent();
        fileDownloaderIntent.setAction(action);
        fileDownloaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            fileDownloaderIntent.putExtras(originalIntent);
        }

        fileDownloaderIntent.putExtra("com.valleno.raadkurdi.extra.FROM_URI", fromUri);

        // With toPath null, which is the case for CANCELLED, ERROR and PROGRESS, any TO_PATH from
        // the request passes through unchanged.
        if (toPath != null)
            fileDownloaderIntent.putExtra("com.valleno.raadkurdi.extra.TO_PATH", toPath);

        return fileDownloaderIntent;
    }

    private void broadcastCancelled(String fromUri, final Intent originalIntent)
    {
        broadcastManager.sendBroadcast(createIntent(fromUri, FileDownloader.class.getName()
                + ".broadcast.CANCELLED", null, originalIntent));
    }
    
    private void broadcastError(
            final String fromUri,
            final String errMessage,
            final Intent originalIntent)
    {
        Intent intent = createIntent(fromUri, FileDownloader.class.getName() + ".broadcast.ERROR",
                null, originalIntent);
        intent.putExtra("com.valleno.raadkurdi.extra.ERROR_MESSAGE", errMessage);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastProgress(
            final String fromUri,
            long progressBytes,
            long totalBytes,
            final Intent originalIntent)
    {
        Intent intent = createIntent(fromUri, FileDownloader.class.getName()
                + ".broadcast.PROGRESS", null, originalIntent);
        intent.putExtra("com.valleno.raadkurdi.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.valleno.raadkurdi.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // Flags both the service and the running reporter, so an active transfer is told to stop
        // when the service is destroyed.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // CANCEL was acted on in onStartCommand; its queued copy is no download.
        if ((FileDownloader.class.getName() + ".action.CANCEL").equals(intent.getAction())) return;
        // A cancel ends only the download it reached; the next request starts uncancelled.
        cancelled = false;
        // Stored in fields before any check so a CANCEL arriving on the main thread can match this
        // request.
        fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.valleno.raadkurdi.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.valleno.raadkurdi.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.valleno.raadkurdi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.valleno.raadkurdi.extra.UNACCEPTABLE_MIME_TYPES");

        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.valleno.raadkurdi.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null)
        {
            // fromUri may be null here, so the ERROR broadcast can carry a null FROM_URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A cancel that came while this download was queued ends it before it starts, under the
        // same timestamp rule as in onStartCommand.
        Long cancelTimestamp = queuedCancels.remove(fromUri);
        // The entry is removed whether or not it applies. For example, a cancel stamped 100 stops
        // a request stamped 90 or 100, while a request stamped 120 downloads normally.
        if (cancelTimestamp != null
                && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp))
        {
            broadcastCancelled(fromUri, intent);
            return;
        }

        File downloadedFile =
                downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                        intent);
        
        // cancelled may have been set on the main thread during the transfer; CANCELLED then
        // replaces DOWNLOADED.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
            return;
        }
        
        // A null result means ERROR was already broadcast, or a null argument was rejected in
        // downloadFile.
        if (downloadedFile != null)
        {
            broadcastManager.sendBroadcast(createIntent(fromUri, FileDownloader.class.getName()
                    + ".broadcast.DOWNLOADED", downloadedFile.getAbsolutePath(), intent));
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null)
            {
                if (action.equals(FileDownloader.class.getName() + ".action.CANCEL"))
                {
                    final String fromUri = intent.getStringExtra("com.valleno.raadkurdi.extra.FROM_URI");
                    
                    long extraTimestamp =
                            intent.getLongExtra("com.valleno.raadkurdi.extra.TIMESTAMP", 0);
                    
                    // Cancel only if either timestamp is unset or the request
                    // is not older than the current download.
                    boolean timestampMatch =
                            (extraTimestamp == 0 || this.timestamp == 0 || extraTimestamp >= this.timestamp);
                    
                    // A null FROM_URI cancels whatever is current without checking timestamps, and
                    // the CANCELLED broadcast names this.fromUri. An empty FROM_URI neither
                    // cancels nor queues.
                    if (fromUri == null
                            || ((fromUri.length() > 0)
                                    && fromUri.equals(this.fromUri) && timestampMatch))
                    {
                        this.cancelled = true;
                        if (progressReporter != null) progressReporter.cancelled = true;
                        broadcastCancelled(this.fromUri, intent);
                    }
                    else if (fromUri.length() > 0)
                    {
                        // A later cancel for the same URI replaces the stored timestamp. The entry
                        // stays until a request for that URI reaches onHandleIntent.
                        queuedCancels.put(fromUri, extraTimestamp);
                    }
                }
            }
        }

        // Every intent, CANCEL included, is still queued here for onHandleIntent, which skips
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
