/*
 * Relays TrackInfoTask playback results to the Audio500822 screen: a loaded ListenerStats goes to
 * showTrackInfo with the item the request was made for, and errors are filtered by their code.
 */
package com.galdevio.radio;

final class Audio500822_TrackStatsListener implements TrackInfoTask.PlaybackListener {
	final Audio500822 activity;
	final AudioItem item;
	
	Audio500822_TrackStatsListener(Audio500822 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	public final void onTrackLoaded(ListenerStats stats) {
		this.activity.showTrackInfo(this.item, stats);
	}
	
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML on the activity. Any other code is ignored.
		switch(errorCode) {
		case -3:
		case -1:
			this.activity.lastBadHtml = html;
			break;
		}
	}

}
