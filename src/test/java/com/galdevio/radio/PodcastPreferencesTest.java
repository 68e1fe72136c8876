/*
 * Opens PodcastPreferences under Robolectric and finds the DEFAULT_PLAY_MODE list in its fragment.
 * Both the stored play mode and the list's summary must start at Stream and then follow a newly
 * set value.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void showsThePlayModeAndStoresTheOneChosen() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// setValue writes the value to the shared preferences, where getDefaultPlayMode then reads
		// it. It skips the change listener, so the summary has to follow the value itself.
		playMode.setValue("DOWNLOAD");
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Download, then play", playMode.getSummary().toString());
	}
}
