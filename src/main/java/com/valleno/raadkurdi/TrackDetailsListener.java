/*
 * Callback that takes the TrackDetails found for a track.
 */
package com.valleno.raadkurdi;

interface TrackDetailsListener {
    void onDetails(TrackDetails trackInfo);
}
