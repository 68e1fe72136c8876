/*
 * Relays a TrackInfoTask playback result to the Audio318298 screen: a loaded ListenerStats goes to
 * setTrackInfo along with the item the request was made for, and an error may leave its HTML in
 * lastBadHtml.
 */
package com.galdevio.radio;

final class Audio318298_TrackStatsListener implements TrackInfoTask.PlaybackListener {
	final AudioItem item;
	final Audio318298 activity;

	Audio318298_TrackStatsListener(Audio318298 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ListenerStats stats) {
		activity.setTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
