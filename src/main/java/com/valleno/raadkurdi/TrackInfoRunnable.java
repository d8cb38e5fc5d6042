/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and comment left empty.
 */
package com.valleno.raadkurdi;

final class TrackInfoRunnable implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoRunnable (AudioplayerActivity owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same order as TrackInfoCallback: remove dialog 3, reset, hide, fill the fields, show,
        // then set the flag and open dialog 2.
        activity.removeDialog(3);

        AudioplayerActivity.resetTrackInfo(activity);

        AudioplayerActivity.hideTrackInfo(activity);

        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;

        AudioplayerActivity.showTrackInfo(activity);

        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
