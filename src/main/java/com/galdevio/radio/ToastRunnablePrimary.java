package com.galdevio.radio;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be read.
 */
final class ToastRunnablePrimary implements Runnable {
    final Podcast22965 podcast;

    ToastRunnablePrimary(Podcast22965 activity) {
        podcast = activity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
