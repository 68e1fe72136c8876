/*
 * Reads one source's tags: the subclass points the retriever at the source, a TrackMetadata is
 * built from it, the retriever is always released, and the listener gets the result.
 */
package com.galdevio.radio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a track's tags with a MediaMetadataRetriever; a subclass sets what it reads from. */
public abstract class MetadataTask<Params> extends TrackInfoTask<Params, TrackMetadata> {
	private final MetadataListener listener;

	protected MetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	/** Points the retriever at the source that execute was given. */
	protected abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

	@Override
	protected TrackMetadata doInBackground(Params... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first source is read; a source the retriever rejects throws a
			// RuntimeException and the listener gets null, so listeners must allow for null.
			setDataSource(retriever, sources[0]);
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read.
			return null;
		} finally {
			try {
				// release declares IOException, hence the catch.
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
