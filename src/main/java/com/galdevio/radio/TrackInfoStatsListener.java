/*
 * Links a TrackInfoTask stats look-up to an Audio516522 screen. Stats go straight to showTrackInfo
 * for the item this listener was built with. A failure only stores the URL, and the empty stats
 * that follow onError still show the dialog.
 */
package com.galdevio.radio;

// shows the track info once the listener stats arrive and remembers
// the URL of a request that failed
final class TrackInfoStatsListener implements TrackInfoTask.PlaybackListener {

	TrackInfoStatsListener(final Audio516522 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ListenerStats stats) {
		activity.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String stationUrl, int errorCode) {
		// Only error codes -3 and -1 record the station URL in lastBadHtml. Every other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = stationUrl;
		}
	}

	final Audio516522 activity;
	final AudioItem item;
}
