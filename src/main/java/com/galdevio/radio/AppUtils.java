/*
 * Maps a screen class to its place in R.array.activity_000_classes and maps a place back to a
 * label. getSourceId uses the fully qualified class name as the key; getAppName turns the place
 * back into that activity's manifest label and falls back to the application's label.
 */
package com.galdevio.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/** Names of the app's screens, by their place in the main menu (R.array.activity_000_classes). */
public class AppUtils {
	/** The place of the context's screen in the main menu, -1 when the menu does not list it. */
	public static int getSourceId(Context context) {
		return getSourceId(context, context.getClass().getName());
	}

	public static int getSourceId(Context context, String className) {
		// indexOf compares names with equals, so a name not in the array gives -1 and a duplicated
		// name gives its first place.
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	/** The title of the screen at that place of the main menu, or the app's name for -1. */
	public static String getAppName(Context context, int sourceId) {
		PackageManager packageManager = context.getPackageManager();
		// A negative id skips the lookup; an id past the end, such as 5 in a three-entry array,
		// throws and is caught, and also ends with the app's name.
		if (sourceId >= 0) {
			try {
				String className = context.getResources().getStringArray(R.array.activity_000_classes)[sourceId];
				return packageManager.getActivityInfo(new ComponentName(context, className), 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException | ArrayIndexOutOfBoundsException e) {
				// The app's name is given below.
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
