package com.galdevio.radio;

import java.util.Arrays;

/** Navigation helpers of the screens. */
public class NavigationUtils {
	/** The screen's place in the main menu, -1 when the menu does not list it. */
	public static int computeParentIndex(AndromoActivity activity) {
		return Arrays.asList(activity.getParentClassNamesArray()).indexOf(activity.getClass().getName());
	}
}
