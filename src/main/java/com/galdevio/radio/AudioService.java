package com.galdevio.radio;

/** The service that plays a screen's playlist. */
public class AudioService {
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/** A playlist manager loaded a playlist from its file. */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/** A playlist manager expanded a playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
	}
}
