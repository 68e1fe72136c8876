/*
 * Picks between playing an episode from its URL or from a downloaded file.
 */
package com.galdevio.radio;

/** How a podcast episode is played: streamed, or downloaded first and played from the file. */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
