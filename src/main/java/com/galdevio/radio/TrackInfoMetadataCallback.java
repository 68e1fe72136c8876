/*
 * Fills the activity's track-info fields from a list item and its loaded metadata, refreshes the
 * track-info views, then shows dialog 2 and logs an analytics event.
 */
package com.galdevio.radio;

final class TrackInfoMetadataCallback implements TrackInfoTask.MetadataListener {

	TrackInfoMetadataCallback(final Audio516522 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// stop displaying refresh progress
		activity.removeDialog(3);
		Audio516522.hideRefreshProgress(activity);

		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings.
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

		// update the text views on the track information screen then
		// show the dialog
		Audio516522.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio516522.resetTrackInfoState(activity);

		// The dialog opens only after every field is set and the views are refreshed, so it never
		// shows stale values.
		activity.showDialog(2);
		com.galdevio.radio.Analytics.logEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}

	final Audio516522 activity;
	final AudioItem item;
}
