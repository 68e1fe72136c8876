/*
 * TrackInfoTask callback for the Audio500822 screen: it copies the tags into the track info
 * fields, using empty strings when none were read, then shows dialog 2 and logs the MediaMetadata
 * path. Title and description come from the AudioItem, not from the tags.
 */
package com.galdevio.radio;

final class Audio500822_TrackMetadataListener implements TrackInfoTask.MetadataListener {
	final Audio500822 activity;
	final AudioItem item;
	
	Audio500822_TrackMetadataListener(Audio500822 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 opens. Without metadata, the artist, album and year
		// fields are set to empty strings, so no earlier track's values remain.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		if(metadata != null) {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		}
		else {
			this.activity.trackInfoArtist = 
			this.activity.trackInfoAlbum = 
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoFields();
		this.activity.showingTrackInfo = true;
		// Unlike the fallback runnable, prepareTrackInfoDialog runs here after the fields are set
		// and pushed, just before showDialog(2).
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
