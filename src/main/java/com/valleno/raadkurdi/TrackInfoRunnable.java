package com.valleno.raadkurdi;

/**
 * Shows only the item's title and description, with artist, album, year and comment cleared,
 * replacing dialog 3 with dialog 2.
 */
final class TrackInfoRunnable implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackInfoRunnable (AudioplayerActivity owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        AudioplayerActivity.resetTrackInfo(outer);

        AudioplayerActivity.hideTrackInfo(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;

        AudioplayerActivity.showTrackInfo(outer);

        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
