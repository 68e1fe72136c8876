/*
 * Dismisses dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.galdevio.radio;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio501008 owner;

    TrackInfoUnavailableRunnable(Audio501008 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
