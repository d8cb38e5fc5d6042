package com.valleno.raadkurdi;

/**
 * Passes track info results on to the activity. Errors are only recorded for it, never shown here.
 */
final class TrackInfoListener implements TrackInfoTask.Listener {
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackInfoListener (AudioplayerActivity owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onResult (TrackInfoResult result) {
        outer.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError (String errorMsg, int errorCode){
        // Keep the message only for error codes -3 and -1.
        if (errorCode == -3 || errorCode == -1) {
            outer.trackInfoError = errorMsg;
        }
    }
}
