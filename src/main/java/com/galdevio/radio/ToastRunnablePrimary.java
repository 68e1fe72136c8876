/*
 * Posted when track info cannot be fetched: removes dialog 3 from a Podcast22965 activity and
 * shows a long toast.
 */
package com.galdevio.radio;

import android.widget.Toast;

final class ToastRunnablePrimary implements Runnable {
    final Podcast22965 podcast;

    ToastRunnablePrimary(Podcast22965 activity) {
        podcast = activity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
