/*
 * Returns whatever AppUtils.getSourceId gives for the screen, unchanged.
 */
package com.galdevio.radio;

/** Navigation helpers of the screens. */
public class NavigationUtils {
	/** The screen's place in the main menu, -1 when the menu does not list it. */
	public static int computeParentIndex(AndromoActivity activity) {
		return AppUtils.getSourceId(activity);
	}
}
