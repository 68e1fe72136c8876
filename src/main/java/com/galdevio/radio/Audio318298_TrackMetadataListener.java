/*
 * TrackInfoTask callback for the Audio318298 screen: it copies the read tags into the screen's
 * track info fields and opens dialog 2. The title and description always come from the AudioItem,
 * never from the tags, while shoutcast is always blank and the scroll goes back to the top.
 */
package com.galdevio.radio;

final class Audio318298_TrackMetadataListener implements TrackInfoTask.MetadataListener {
	final AudioItem item;
	final Audio318298 activity;

	Audio318298_TrackMetadataListener(Audio318298 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.pendingInfoTask = null;
		activity.trackInfoTitle = item.title;
		// Missing metadata blanks artist, album and year so values from an earlier track are not
		// shown.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Cleared as on the fallback path, so both paths leave the screen in the same state before
		// dialog 2 opens.
		activity.trackInfoItem = null;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
