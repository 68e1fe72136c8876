/*
 * Callback through which a cache reports an entry's new state.
 */
package com.galdevio.radio;

/** Told when an entry of an AudioCacheMap changes state. */
public interface StatusListener {
	void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
