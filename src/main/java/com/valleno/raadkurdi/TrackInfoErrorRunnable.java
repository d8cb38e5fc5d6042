package com.valleno.raadkurdi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity outer;

    TrackInfoErrorRunnable (AudioplayerActivity owner) {
        outer = owner;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the info dialog.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
