package com.valleno.raadkurdi;

final class TrackInfoCallback implements TrackDetailsListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackInfoCallback (AudioplayerActivity owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2, showing the item's own title and description. Artist, album
     * and year come from trackInfo, or are blank when it is null.
     */
    @Override
    public final void onDetails (TrackDetails trackInfo) {
        outer.removeDialog(3);

        AudioplayerActivity.resetTrackInfo(outer);

        AudioplayerActivity.hideTrackInfo(outer);

        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;

        AudioplayerActivity.showTrackInfo(outer);

        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
