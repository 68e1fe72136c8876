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
		(this$0).pendingInfoTask = null;
		// Fallback when metadata cannot be read: only title and description are kept, and the
		// other fields are cleared.
		(this$0).trackInfoItem = null;
		(this$0).trackInfoTitle = val$item.title;
		(this$0).trackInfoArtist = "";
		(this$0).trackInfoAlbum = "";
		(this$0).trackInfoYear = "";
		(this$0).trackInfoShoutcast = "";
		(this$0).trackInfoDescription = val$item.description;
		(this$0).trackInfoScrollY = 0;
		(this$0).showingTrackInfo = true;
		(this$0).showDialog(2);
		// The analytics label tells this path apart from the metadata path.
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
