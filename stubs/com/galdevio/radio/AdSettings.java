package com.galdevio.radio;

/** Stand-in for the ad network's settings: where an ad is placed. */
public class AdSettings {
	public enum AdPlacement {
		BANNER
	}
}
