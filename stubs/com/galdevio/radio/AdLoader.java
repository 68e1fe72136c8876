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

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		loadAd(activity, adLayout, AdSettings.AdPlacement.BANNER);
	}

	/** Called when a screen comes back; there are no ads to reload. */
	public static void reset() {
	}

	/** Shows no interstitial: the action that was to follow it runs at once. */
	public static void showInterstitial(Activity activity, Runnable action) {
		action.run();
	}

	public static void onActivityStop(Activity activity) {
	}
}
