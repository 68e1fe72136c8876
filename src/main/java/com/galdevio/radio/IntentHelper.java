/*
 * Turns links from the web page screen into intents: in-app screens by class name, send-to links
 * with ACTION_SENDTO, and any other URL handed to a viewing app.
 */
package com.galdevio.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts other screens and apps for links of the web page screen. */
public class IntentHelper {
	/**
	 * Opens the app screen that a link such as andromo://Website774964 names, by the simple class
	 * name of one of the screens in the main menu; false when no screen has that name.
	 */
	public static boolean openInApp(Activity activity, Uri uri) {
		for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
			// Matching on "." plus the host needs the whole simple name, so host Site would not
			// open a class ending in MySite; the first match in array order wins.
			if (className.endsWith("." + uri.getHost())) {
				activity.startActivity(new Intent().setClassName(activity, className));
				return true;
			}
		}
		return false;
	}

	public static Intent buildIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/** Hands a URL the WebView can't show to an app that can view or download it. */
	public static void downloadFile(Context context, String url) {
		// NEW_TASK lets a context that is not an Activity start it; when no app takes the URL,
		// startActivity throws ActivityNotFoundException.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
