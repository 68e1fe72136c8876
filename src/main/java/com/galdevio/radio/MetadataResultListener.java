/*
 * Fills the owner's track-info fields from the item and the loaded metadata, then binds them,
 * marks track info as showing, shows dialog 2 and logs the event.
 */
package com.galdevio.radio;

/**
 * Listener class to handle metadata loaded events
 */
final class MetadataResultListener implements TrackInfoTask.MetadataListener {
	
	private final Audio318297 owner;
	
	private final AudioItem item;
	
	MetadataResultListener(Audio318297 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {

		owner.removeDialog(3);
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null metadata result still leads to dialog 2, with artist, album and year set to empty
		// strings.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.notifyTrackInfoChanged();
		
		// Show the dialog
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
