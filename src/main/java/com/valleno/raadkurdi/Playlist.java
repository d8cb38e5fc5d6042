/*
 * Holds a playlist's fields and its tracks as AudioItems, along with two helpers that produce one.
 * PlaylistLoader reads the playlist from an XML file in the app's private files with a pull
 * parser, or writes it back with a serializer. As it goes it moves a volatile state forward, and
 * setting that state to CANCELLED stops a read between steps. PlaylistExpander builds the track
 * list from four parallel arrays. It copies its own field values onto the playlist only once the
 * expansion has finished without a cancel.
 */
package com.valleno.raadkurdi;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, stored as an XML file in the app's private files:
 * a playlist element with the playlist's fields as attributes and one track element a track.
 */
final class Playlist {
    String id;
    String name;
    /**
     * The descriptive fields default to empty, the same value attribute returns for a missing XML
     * attribute, so a playlist built here or read from a file holds no null in them.
     */
    String title = "";
    String description = "";
    String imageUrl = "";
    String author = "";
    String link = "";
    String relativeFilenamePrefix = "";
    String absoluteFilenamePrefix = "";
    String videoThumbFilenamePrefix = "";
    /**
     * Final, so loading and expanding append to it in place, in document or array order.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, the app's private files. A read goes LOADING (the
     * file), TRANSFORMING (the XML into a Playlist), then COMPLETE; a cancel sets CANCELLED and the
     * read stops at the next step.
     */
    static class PlaylistLoader {
        /**
         * A read moves forward only through advance, while putInStorage jumps straight to
         * COMPLETE.
         */
        enum State {
            PENDING,
            LOADING,
            TRANSFORMING,
            COMPLETE,
            CANCELLED
        }

        /**
         * Volatile, so a cancel written by another thread is seen at the reader's next advance.
         */
        volatile State state = State.PENDING;
        /**
         * Set before parsing starts, so it is recorded even when parsing then fails or is
         * cancelled.
         */
        long playlistXmlLastModifiedMs;
        private Playlist playlist;

        /**
         * For reading: getPlaylist returns null until a getFromStorage call assigns a playlist.
         */
        PlaylistLoader() {
        }

        /**
         * For writing: putInStorage serializes the playlist given here.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean IsCancellationPending() {
            return state == State.CANCELLED;
        }

        /**
         * True for every state but COMPLETE, including PENDING and CANCELLED.
         */
        boolean IsIncomplete() {
            return state != State.COMPLETE;
        }

        boolean IsLoading() {
            return state == State.LOADING;
        }

        boolean IsTransforming() {
            return state == State.TRANSFORMING;
        }

        /**
         * Returns the playlist given to the constructor or the last one read.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read as a playlist
         */
        void getFromStorage(Context context, String filename) throws IOException {
            // Only a loader in PENDING starts a read; a cancelled or already-used loader returns
            // quietly, without opening the file or throwing.
            if (!advance(State.PENDING, State.LOADING)) {
                return;
            }
            // getFileStreamPath resolves the name under the app's private files directory, where
            // openFileOutput in putInStorage writes.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getAbsolutePath());
            }
            playlistXmlLastModifiedMs = file.lastModified();
            try (InputStream in = new FileInputStream(file)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // Second cancel check, made after the file is opened; returning here closes the
                // stream through try-with-resources and leaves playlist unchanged.
                if (!advance(State.LOADING, State.TRANSFORMING)) {
                    return;
                }
                Playlist read = null;
                // Only start tags matter; text, end tags and other events are skipped.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("playlist".equals(parser.getName())) {
                        // A later playlist element replaces the earlier one, dropping the tracks
                        // already collected for it.
                        read = new Playlist(attribute(parser, "id"), attribute(parser, "name"));
                        read.title = attribute(parser, "title");
                        read.description = attribute(parser, "description");
                        read.imageUrl = attribute(parser, "imageUrl");
                        read.author = attribute(parser, "author");
                        read.link = attribute(parser, "link");
                        read.relativeFilenamePrefix = attribute(parser, "relativeFilenamePrefix");
                        read.absoluteFilenamePrefix = attribute(parser, "absoluteFilenamePrefix");
                        read.videoThumbFilenamePrefix = attribute(parser, "videoThumbFilenamePrefix");
                    } else if ("track".equals(parser.getName()) && read != null) {
                        // Tracks that come before any playlist element are skipped by the read !=
                        // null test.
                        read.tracks.add(new AudioItem(attribute(parser, "url"), attribute(parser, "title"),
                                attribute(parser, "description"), attribute(parser, "type")));
                    }
                }
                // A well-formed document with no playlist element is reported as an IOException
                // rather than completing with no playlist.
                if (read == null) {
                    throw new IOException("No playlist in " + file.getAbsolutePath());
                }
                // Assigned only after the whole document is parsed, so a parse failure leaves the
                // previous playlist in place.
                playlist = read;
                // If a cancel arrived during parsing this advance fails and the state stays
                // CANCELLED, even though playlist has already been replaced.
                advance(State.TRANSFORMING, State.COMPLETE);
            } catch (XmlPullParserException ex) {
                // Parser errors are rethrown as IOException, so callers catch one type; only the
                // message is kept.
                throw new IOException(ex.getMessage());
            }
        }

        /**
         * Overwrites the named file in MODE_PRIVATE, using the element and attribute names that
         * getFromStorage reads back.
         */
        void putInStorage(Context context, String filename) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                // The true argument marks the document standalone in the XML declaration.
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                serializer.attribute(null, "id", playlist.id);
                serializer.attribute(null, "name", playlist.name);
                serializer.attribute(null, "title", playlist.title);
                serializer.attribute(null, "description", playlist.description);
                serializer.attribute(null, "imageUrl", playlist.imageUrl);
                serializer.attribute(null, "author", playlist.author);
                serializer.attribute(null, "link", playlist.link);
                serializer.attribute(null, "relativeFilenamePrefix", playlist.relativeFilenamePrefix);
                serializer.attribute(null, "absoluteFilenamePrefix", playlist.absoluteFilenamePrefix);
                serializer.attribute(null, "videoThumbFilenamePrefix", playlist.videoThumbFilenamePrefix);
                // Each track becomes an empty track element with four attributes, in list order.
                for (AudioItem track : playlist.tracks) {
                    serializer.startTag(null, "track");
                    serializer.attribute(null, "url", track.url);
                    serializer.attribute(null, "title", track.title);
                    serializer.attribute(null, "description", track.description);
                    serializer.attribute(null, "type", track.type);
                    serializer.endTag(null, "track");
                }
                serializer.endTag(null, "playlist");
                serializer.endDocument();
            }
            // Reached only when writing and closing did not throw; it is set directly rather than
            // through advance, so it overrides any earlier state, CANCELLED included.
            state = State.COMPLETE;
        }

        /**
         * Maps a missing attribute to the empty string, so fields read from a file are never null.
         */
        private static String attribute(XmlPullParser parser, String name) {
            String value = parser.getAttributeValue(null, name);
            return value != null ? value : "";
        }

        /**
         * Moves from one state to the next unless a cancel came in between.
         */
        private synchronized boolean advance(State from, State to) {
            // Synchronized so the check and the set happen as one step; a cancel written between
            // two advances makes state differ from from, and the read stops.
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }
    }

    /**
     * Builds a playlist from the app's four track arrays, joined item by item, carrying the source
     * playlist's fields.
     */
    static class PlaylistExpander {
        private enum State {
            PENDING,
            EXPANDING,
            FINISHED,
            CANCELLED
        }

        /**
         * Volatile, so a cancel from another thread ends the loop in expand at its next index.
         */
        private volatile State state = State.PENDING;
        private final Playlist playlist;
        /**
         * Set by the caller before toPlaylist, which copies them onto the playlist; any field left
         * unset stays empty.
         */
        String playlistTitle = "";
        String description = "";
        String imageUrl = "";
        String author = "";
        String link = "";
        String relativeFilenamePrefix = "";
        String absoluteFilenamePrefix = "";
        String videoThumbFilenamePrefix = "";

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Pairs files[i] with titles[i], descriptions[i] and trackTypes[i], so the other three
         * arrays must be at least as long as files or the loop throws
         * ArrayIndexOutOfBoundsException. For example, files of length 3 adds three tracks. It
         * returns this so toPlaylist can be chained.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.EXPANDING;
            // The state test on each pass lets a cancel end the loop early, keeping the tracks
            // added so far.
            for (int i = 0; i < files.length && state == State.EXPANDING; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Only a run that was not cancelled becomes FINISHED; a cancel during the loop leaves
            // CANCELLED.
            if (state == State.EXPANDING) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion was cancelled.
         */
        Playlist toPlaylist() {
            // Fields are copied only after a finished expansion; each call copies the current
            // field values again onto the same Playlist object.
            if (state != State.FINISHED) {
                return null;
            }
            playlist.title = playlistTitle;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.relativeFilenamePrefix = relativeFilenamePrefix;
            playlist.absoluteFilenamePrefix = absoluteFilenamePrefix;
            playlist.videoThumbFilenamePrefix = videoThumbFilenamePrefix;
            return playlist;
        }

        /**
         * Works before, during or after expand; after FINISHED it makes toPlaylist return null. A
         * later expand call sets EXPANDING again, which clears the cancel.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean IsExpanding() {
            return state == State.EXPANDING;
        }

        boolean IsFinished() {
            return state == State.FINISHED;
        }

        boolean IsCancellationPending() {
            return state == State.CANCELLED;
        }
    }
}
