package com.valleno.raadkurdi;

/**
 * What a track's ID3 tag tells of it.
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
