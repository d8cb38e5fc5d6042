/*
 * Forwards successful track-info results to the activity. On failure it stores the error message
 * only for HTTP or unreadable errors and drops other codes.
 */
package com.valleno.raadkurdi;

final class TrackInfoListener implements TrackInfoTask.Listener {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoListener (AudioplayerActivity owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onResult (TrackInfoResult result) {
        // The activity decides how to display the result for this item.
        activity.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError (String errorMsg, int errorCode){
        // Keep the message only for HTTP and read errors.
        if (errorCode == TrackInfoTask.ERROR_HTTP || errorCode == TrackInfoTask.ERROR_UNREADABLE) {
            activity.trackInfoError = errorMsg;
        }
    }
}
