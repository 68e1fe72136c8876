package com.galdevio.radio;

/**
 * Listener class to handle track loaded events
 */
final class TrackLoadListener implements TrackInfoTask.PlaybackListener {
	
	private final Audio318297 owner;
	
	private final AudioItem item;
	
	TrackLoadListener(Audio318297 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ListenerStats track) {
		// Show the track info dialog with the media track and station item
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String message, int category) {
		// Only error categories -3 and -1 keep the message, in owner.lastBadHtml. Other errors are
		// ignored.
		if (category == -3 || category == -1) {
			owner.lastBadHtml = message;
		}
	}
};
