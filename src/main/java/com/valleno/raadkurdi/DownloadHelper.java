package com.valleno.raadkurdi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads one URL into a file on the calling thread.
 */
final class DownloadHelper
{
    interface ProgressListener
    {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Called after each buffer written, with the bytes written so far.
         *
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper()
    {
    }

    /**
     * Sends acceptHeader as the Accept header. An HTTP error, a response whose MIME type is in
     * unacceptableMimeTypes or a broken connection throws IOException; a stop requested by the
     * listener ends the download early. Either way the partial file is removed.
     */
    static void download(
            String fromUri,
            File toFile,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException
    {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        boolean finished = false;
        try
        {
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400)
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            listener.setTotalBytes(connection.getContentLengthLong());
            File parent = toFile.getParentFile();
            if (parent != null) parent.mkdirs();
            byte[] buffer = new byte[listener.getBufferSize()];
            long written = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
            {
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    written += count;
                    if (listener.onProgress(written)) return;
                }
            }
            finished = true;
        }
        finally
        {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            if (!finished) toFile.delete();
        }
    }
}
