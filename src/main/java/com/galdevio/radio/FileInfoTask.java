package com.galdevio.radio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a local file or of a remote file: execute(pathOrUrl). */
public class FileInfoTask extends TrackInfoTask<String, TrackMetadata> {
	private final MetadataListener listener;

	public FileInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			else
				retriever.setDataSource(uris[0]);
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read.
			return null;
		} finally {
			try {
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
