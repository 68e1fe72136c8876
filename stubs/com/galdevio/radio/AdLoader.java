package com.galdevio.radio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: no ad is shown, so the ad space stays
 * hidden.
 */
public class AdLoader {
	public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdPlacement placement) {
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	public static void onActivityStop(Activity activity) {
	}
}
