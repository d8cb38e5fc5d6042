package com.valleno.raadkurdi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v2 tag at the start of a track's file, through its URL, on a thread of its own.
 * The listener hears of each error (onError) and then, once, of the result (onResult), whose
 * details are null when no tag was read.
 */
final class TrackInfoTask extends Thread {
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NO_TAG = -2;
    static final int ERROR_HTTP = -3;

    interface Listener {
        void onResult(TrackInfoResult result);

        void onError(String errorMsg, int errorCode);
    }

    private final String url;
    private final Listener listener;

    TrackInfoTask(String url, Listener listener) {
        super("TrackInfoTask");
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        TrackDetails details = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                listener.onError("HTTP " + ((HttpURLConnection) connection).getResponseCode() + ": " + url, ERROR_HTTP);
            } else {
                try (InputStream in = connection.getInputStream()) {
                    details = readTag(new DataInputStream(in));
                }
                if (details == null) {
                    listener.onError("No ID3v2 tag: " + url, ERROR_NO_TAG);
                }
            }
        } catch (IOException ex) {
            listener.onError(ex.toString(), ERROR_UNREADABLE);
        }
        listener.onResult(new TrackInfoResult(details));
    }

    /**
     * Artist, album and year from an ID3v2.2, 2.3 or 2.4 tag, or null when the stream has none.
     */
    static TrackDetails readTag(DataInputStream in) throws IOException {
        byte[] header = new byte[10];
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 2 || version > 4) {
            return null;
        }
        byte[] tag = new byte[syncsafe(header, 6, 4)];
        in.readFully(tag);
        int idLength = version == 2 ? 3 : 4;
        int frameHeader = version == 2 ? 6 : 10;
        int pos = 0;
        if (version > 2 && (header[5] & 0x40) != 0) {
            // An extended header: its size counts itself in 2.4, not in 2.3.
            pos = version == 4 ? syncsafe(tag, 0, 4) : 4 + number(tag, 0, 4);
        }
        String artist = "";
        String album = "";
        String year = "";
        while (pos + frameHeader <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            int size = version == 4 ? syncsafe(tag, pos + 4, 4) : number(tag, pos + idLength, idLength);
            int start = pos + frameHeader;
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            String text = text(tag, start, size);
            if (id.equals("TPE1") || id.equals("TP1")) {
                artist = text;
            } else if (id.equals("TALB") || id.equals("TAL")) {
                album = text;
            } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                year = text;
            }
            pos = start + size;
        }
        return new TrackDetails(artist, album, year);
    }

    private static int syncsafe(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 7) | (data[offset + i] & 0x7f);
        }
        return value;
    }

    private static int number(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * A text frame: an encoding byte, then the text, which may end in a terminator.
     */
    private static String text(byte[] data, int offset, int size) {
        Charset charset;
        switch (data[offset]) {
            case 1: charset = StandardCharsets.UTF_16; break;
            case 2: charset = StandardCharsets.UTF_16BE; break;
            case 3: charset = StandardCharsets.UTF_8; break;
            default: charset = StandardCharsets.ISO_8859_1; break;
        }
        String text = new String(data, offset + 1, size - 1, charset);
        int end = text.indexOf('\u0000');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }
}
