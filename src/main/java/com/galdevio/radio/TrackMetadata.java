/*
 * Reads four tags from a MediaMetadataRetriever once, in the constructor, and keeps them in public
 * fields. The retriever is not stored, so the caller keeps owning and releasing it.
 */
package com.galdevio.radio;

import android.media.MediaMetadataRetriever;

/** The tags of an asset or a file; a tag it lacks is null. */
public class TrackMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;

	/** The tags of the retriever's data source. */
	TrackMetadata(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
