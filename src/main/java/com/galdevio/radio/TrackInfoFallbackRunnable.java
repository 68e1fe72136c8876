/*
 * Shows dialog 2 for an item using only its title and description, with every other track-info
 * field set to an empty string, and logs it as an error case.
 */
package com.galdevio.radio;

/**
 * Runnable to handle showing track info in a fallback case
 */
final class TrackInfoFallbackRunnable implements Runnable {
	
	private final Audio318297 owner;
	
	private final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio318297 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoDialog();
		// Here the owner is notified before the fields are set, whereas MetadataResultListener
		// notifies only after bindTrackInfo.
		owner.notifyTrackInfoChanged();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
