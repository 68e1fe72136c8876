package com.galdevio.radio;

import android.os.AsyncTask;

/**
 * A look-up for the track-info dialog; a screen keeps the running one to cancel it. Results reach
 * the listener on the main thread, and none does once the task is cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Hears a live stream's listener stats. */
	public interface PlaybackListener {
		/** The stats; ListenerStats.empty() right after onError. */
		void onTrackLoaded(ListenerStats stats);

		/**
		 * The stats of the stream at url can't be had: -1 when the server can't be read, -3 when
		 * its reply is not a stats line.
		 */
		void onError(String url, int code);
	}

	/** Hears the tags of an asset or a file. */
	public interface MetadataListener {
		/** The tags; null when the file can't be read. */
		void onMetadataLoaded(TrackMetadata metadata);
	}
}
