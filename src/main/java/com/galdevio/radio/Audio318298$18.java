package com.galdevio.radio;

final class Audio318298$18 implements Runnable {
	final AudioItem val$item;
	final Audio318298 this$0;

	Audio318298$18(Audio318298 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		(this$0).removeDialog(3);
		Audio318298.access$5300(this$0);
		// Fallback when metadata cannot be read: only title and description are kept, and the
		// other fields are cleared.
		Audio318298.access$5500(this$0);
		(this$0).trackInfoTitle = val$item.title;
		(this$0).trackInfoArtist = "";
		(this$0).trackInfoAlbum = "";
		(this$0).trackInfoYear = "";
		(this$0).trackInfoShoutcast = "";
		(this$0).trackInfoDescription = val$item.description;
		Audio318298.access$5100(this$0);
		(this$0).showingTrackInfo = true;
		(this$0).showDialog(2);
		// The analytics label tells this path apart from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
