/*
 * Holds one cached item's state, file and play position; entries are Serializable, and one shared
 * EMPTY entry answers for every item the cache doesn't hold.
 */
package com.galdevio.radio;

import android.content.Context;

import java.io.Serializable;

/** One entry of the audio cache: what is known of an item, by its uri. */
public class CacheItem implements Serializable {
	/**
	 * Kept fixed so that serialized entries still read back after compatible class changes; a new
	 * value makes the old ones fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** Download and play state of an item; its label is what the episode screens show. */
	public enum CacheState {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		/**
		 * getText keeps any styling of the string resource, unlike getString.
		 */
		public CharSequence getLabel(Context context) {
			return context.getText(labelId);
		}
	}

	/**
	 * One instance for every caller: its fields are public, so writing to them changes the empty
	 * entry everywhere.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** The downloaded file's name in the cache folder; "" for none. */
	public String fileName = "";
	/** The downloaded file belongs to this entry: the cache deletes it with the entry. */
	public boolean autoDelete;
	/** The saved play position, in ms. */
	public int progress;

	/** The entry that stands for an item the cache doesn't hold. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
