/*
 * Wraps URIs for links: telUri builds a tel: URI, and toCanonical lowercases the scheme, so "HTTP"
 * compares as "http".
 */
package com.galdevio.radio;

import android.net.Uri;

/** Builds the URIs that the web page screen hands to other apps. */
public class IntentFactory {
	public static Uri telUri(String number, int flags) {
		// fromParts encodes the number as the scheme-specific part, so characters such as '#' stay
		// in it.
		return withFlags(Uri.fromParts("tel", number, null), flags);
	}

	/** The flags tag the kind of link; the URI itself is passed on as it is. */
	public static Uri withFlags(Uri uri, int flags) {
		return uri;
	}

	public static Uri toCanonical(Uri uri) {
		return uri.normalizeScheme();
	}
}
