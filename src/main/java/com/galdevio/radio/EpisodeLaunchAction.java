/*
 * Holds an activity and an intent until run, then starts that intent from that activity; nothing
 * is started before run.
 */
package com.galdevio.radio;

import android.app.Activity;
import android.content.Intent;

/** Opens an episode screen; run once the interstitial ad before it is closed or skipped. */
public class EpisodeLaunchAction implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public EpisodeLaunchAction(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
