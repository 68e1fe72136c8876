package com.galdevio.radio;

final class Audio318298$17 implements MetadataListener {
	final AudioItem val$item;
	final Audio318298 this$0;

	Audio318298$17(Audio318298 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		(this$0).removeDialog(3);
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		Audio318298.access$5300(this$0);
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
		Audio318298.access$5100(this$0);
		(this$0).showingTrackInfo = true;
		Audio318298.access$5500(this$0);
		(this$0).showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
