package com.galdevio.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset: execute(getAssets().openFd(path)). */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
	private final MetadataListener listener;

	public AssetInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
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
