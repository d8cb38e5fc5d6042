package com.valleno.raadkurdi;

/**
 * The outcome of a TrackInfoTask: the tag's details, or null when none could be read.
 */
final class TrackInfoResult {
    final TrackDetails details;

    TrackInfoResult(TrackDetails details) {
        this.details = details;
    }
}
