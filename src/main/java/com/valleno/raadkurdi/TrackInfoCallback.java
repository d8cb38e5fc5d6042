/*
 * Fills the activity's track-info fields from an item and from looked-up track details, then shows
 * the info dialog. Null details leave artist, album and year empty.
 */
package com.valleno.raadkurdi;

final class TrackInfoCallback implements TrackDetailsListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoCallback (AudioplayerActivity owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onDetails (TrackDetails trackInfo) {
        // Removes dialog 3 and clears and hides the old info before setting new fields.
        activity.removeDialog(3);

        AudioplayerActivity.resetTrackInfo(activity);

        AudioplayerActivity.hideTrackInfo(activity);

        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;

        AudioplayerActivity.showTrackInfo(activity);

        // The flag is set before showDialog(2) is called.
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
