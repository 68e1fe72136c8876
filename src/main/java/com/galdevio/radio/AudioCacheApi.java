/*
 * Read-only view of per-uri cache entries, which AudioCacheMap implements.
 */
package com.galdevio.radio;

/** What the lists and episode screens read from the audio cache, keyed by an item's uri. */
public interface AudioCacheApi {
	/** The saved play position, in ms; 0 for an item the cache doesn't hold. */
	int getProgress(String fromUri);

	/**
	 * AudioCacheMap answers NONE for a uri it doesn't hold.
	 */
	CacheItem.CacheState getStatus(String fromUri);
}
