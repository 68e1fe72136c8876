package com.galdevio.radio;

import android.widget.Toast;

final class Audio318298$19 implements Runnable {
	final Audio318298 this$0;

	Audio318298$19(Audio318298 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		(this$0).removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
