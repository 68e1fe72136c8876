/*
 * Runnable for the Audio500822 screen's failed track info request: it only dismisses dialog 3 and
 * shows a long toast, leaving the screen's track info fields as they were.
 */
package com.galdevio.radio;

import android.widget.Toast;

final class Audio500822_TrackInfoErrorToast implements Runnable {
	final Audio500822 activity;
	
	Audio500822_TrackInfoErrorToast(Audio500822 activity) {
		super();
		this.activity = activity;
	}

	public final void run() {
		// Dismisses dialog 3 and shows a toast in place of any track info dialog.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
