/*
 * Reads colours and resource ids from a theme. getThemedContext layers a theme, such as the
 * toolbar's, over a context, and the colour getters read text colours from whichever context they
 * are given. To get the toolbar's colours, wrap the context first and pass the wrapper; passing
 * the plain context gives the app theme's colours instead.
 */
package com.galdevio.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the screens' controls, taken from the app's theme and the toolbar's theme. */
public class ThemeUtils {
	/** The resource a theme attribute names, 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to their final value; when that value is
		// a literal rather than a resource, resourceId is 0 as well.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getPrimaryColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, for controls that are off; the primary one if it has none. */
	public static int getSecondaryColor(Context themed, int primaryColor) {
		TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		// A colour state list yields its default colour; if the theme sets no secondary colour,
		// primaryColor comes back unchanged.
		int color = values.getColor(0, primaryColor);
		// recycle hands the array back for reuse, so it must not be read after this.
		values.recycle();
		return color;
	}

	/** The colour a theme attribute gives. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// The default is 0, so an unset attribute gives 0, a fully transparent colour.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
