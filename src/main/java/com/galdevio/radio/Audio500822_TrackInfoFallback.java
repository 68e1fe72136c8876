/*
 * Runnable the Audio500822 screen uses when a track's own tags can't be read: it builds dialog 2
 * from the AudioItem's title and description, pushes the fields to the screen and logs the error
 * path to Analytics.
 */
package com.galdevio.radio;

final class Audio500822_TrackInfoFallback implements Runnable {
	final Audio500822 activity;
	final AudioItem item;
	
	Audio500822_TrackInfoFallback(Audio500822 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	public final void run() {
		// This shows only the item's title and description when the track's own info can't be
		// read. Artist, album, year and shoutcast are left empty.
		this.activity.removeDialog(3);
		// clearTrackInfo and prepareTrackInfoDialog run before the fields are assigned, so the
		// values set below are the last ones written.
		this.activity.clearTrackInfo();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		// The chained assignment gives all four fields the same empty string.
		this.activity.trackInfoArtist = 
		this.activity.trackInfoAlbum = 
		this.activity.trackInfoYear = 
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Runs only after every field is assigned, so it sees the full set.
		this.activity.updateTrackInfoFields();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
