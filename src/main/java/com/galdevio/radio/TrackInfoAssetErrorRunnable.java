/*
 * Fallback for the track-info dialog when a track's asset can't be opened. It closes dialog 3 and
 * the refresh progress, then fills the activity's track-info fields from the item alone, with
 * every tag field blank. Finally it shows dialog 2 and logs the case. updateTrackInfoViews reads
 * those fields, so it has to run after they are set.
 */
package com.galdevio.radio;

final class TrackInfoAssetErrorRunnable implements Runnable {

	TrackInfoAssetErrorRunnable(final Audio516522 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// stop displaying refresh progress
		activity.removeDialog(3);
		Audio516522.hideRefreshProgress(activity);
		Audio516522.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// update the text views on the track information screen then
		// show the dialog
		Audio516522.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		com.galdevio.radio.Analytics.logEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}

	final Audio516522 activity;
	final AudioItem item;
}
