/*
 * Chooses how MetadataTask points the retriever: URLs go through the network overload, anything
 * else is read as a local path.
 */
package com.galdevio.radio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file or of a remote file: execute(pathOrUrl). */
public class FileInfoTask extends MetadataTask<String> {
	public FileInfoTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, String uri) {
		if (uri.startsWith("http://") || uri.startsWith("https://"))
			retriever.setDataSource(uri, new HashMap<String, String>());
		else
			retriever.setDataSource(uri);
	}
}
