/*
 * Runnable the Audio318298 screen uses when a track's tags can't be read: it fills the track info
 * fields from the AudioItem alone and opens dialog 2. Clearing pendingInfoTask and trackInfoItem
 * leaves no earlier request pending.
 */
package com.galdevio.radio;

final class Audio318298_TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio318298 activity;

	Audio318298_TrackInfoFallback(Audio318298 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingInfoTask = null;
		// Fallback when metadata cannot be read: only title and description are kept, and the
		// other fields are cleared.
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll is reset so the dialog opens at the top, not where an earlier track's info
		// was left.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// The analytics label tells this path apart from the metadata path.
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
