package com.galdevio.radio;

final class Audio318298$17 implements TrackInfoTask.MetadataListener {
	final AudioItem val$item;
	final Audio318298 this$0;

	Audio318298$17(Audio318298 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		(this$0).removeDialog(3);
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		(this$0).pendingInfoTask = null;
		(this$0).trackInfoTitle = val$item.title;
		// Missing metadata blanks artist, album and year so values from an earlier track are not
		// shown.
		if (trackmetadata != null) {
			(this$0).trackInfoArtist = trackmetadata.artist;
			(this$0).trackInfoAlbum = trackmetadata.album;
			(this$0).trackInfoYear = trackmetadata.year;
		} else {
			(this$0).trackInfoArtist = "";
			(this$0).trackInfoAlbum = "";
			(this$0).trackInfoYear = "";
		}
		(this$0).trackInfoShoutcast = "";
		(this$0).trackInfoDescription = val$item.description;
		(this$0).trackInfoScrollY = 0;
		(this$0).showingTrackInfo = true;
		(this$0).trackInfoItem = null;
		(this$0).showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
