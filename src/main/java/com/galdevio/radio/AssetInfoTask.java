/*
 * Feeds a bundled asset to MetadataTask's tag reading by handing the retriever the asset's
 * descriptor range.
 */
package com.galdevio.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset: execute(getAssets().openFd(path)). */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
	public AssetInfoTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
		// The offset and length are needed because an asset's descriptor points into the whole
		// package file, not into the asset alone.
		retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	}
}
