package com.galdevio.radio;

import android.widget.Toast;

// dismisses the progress dialog and reports that the track information
// is unavailable
final class TrackInfoErrorToast implements Runnable {

	TrackInfoErrorToast(final Audio516522 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The toast runs after the progress dialog is removed.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Audio516522 activity;
}
