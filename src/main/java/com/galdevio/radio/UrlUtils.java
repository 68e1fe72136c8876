/*
 * Static checks and rewrites of links for the web page screen. They decide which links open app
 * screens and which load in the WebView, what text to show, and what number a tel link holds. A
 * Uri with no scheme matches neither check.
 */
package com.galdevio.radio;

import android.net.Uri;

/** URL helpers of the web page screen. */
public class UrlUtils {
	/** The scheme of links that open one of the app's own screens. */
	public static boolean isAppScheme(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	public static String getDisplayUrl(Uri uri) {
		return uri.toString();
	}

	/** Drops the query and fragment of a URL shown to the user. */
	public static String cleanUrl(String url) {
		// Everything from the first ? or # onward goes: "page?b=1#c" becomes "page".
		return url.replaceFirst("[?#].*", "");
	}

	public static String getTelNumber(Uri uri) {
		// For "tel:12345" this is "12345", decoded.
		return uri.getSchemeSpecificPart();
	}

	/** Web pages load in the WebView; other schemes go to other apps. */
	public static boolean shouldLoadInternally(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}
}
