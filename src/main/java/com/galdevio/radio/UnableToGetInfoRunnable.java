package com.galdevio.radio;

import android.widget.Toast;

/**
 * Runnable to handle track info not being available
 */
final class UnableToGetInfoRunnable implements Runnable {
	
	private final Audio318297 owner;
	
	UnableToGetInfoRunnable(Audio318297 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, and a toast replaces the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
