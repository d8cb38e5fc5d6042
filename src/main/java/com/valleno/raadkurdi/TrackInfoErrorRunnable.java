/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.valleno.raadkurdi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoErrorRunnable (AudioplayerActivity owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
