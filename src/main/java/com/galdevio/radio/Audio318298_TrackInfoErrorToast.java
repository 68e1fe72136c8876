/*
 * Runnable for the Audio318298 screen's failed track info path: it removes dialog 3 and shows a
 * long toast, leaving the track info fields untouched.
 */
package com.galdevio.radio;

import android.widget.Toast;

final class Audio318298_TrackInfoErrorToast implements Runnable {
	final Audio318298 activity;

	Audio318298_TrackInfoErrorToast(Audio318298 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
