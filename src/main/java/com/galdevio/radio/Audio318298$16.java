package com.galdevio.radio;

final class Audio318298$16 implements TrackInfoTask.PlaybackListener {
	final AudioItem val$item;
	final Audio318298 this$0;

	Audio318298$16(Audio318298 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackLoaded(ListenerStats mediatrack) {
		(this$0).setTrackInfo(val$item, mediatrack);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
		if (i == -3 || i == -1) {
			(this$0).lastBadHtml = s;
		}
	}
}
