/*
 * Checks with Robolectric that PodcastListAdapter fills each row from the AudioCacheApi it is
 * given and passes row clicks and long presses, with their positions, to its screen. The Cache
 * below reports only the weekend mix as downloaded, with 65000 of progress. The adapter is shown
 * on AudioListAdapterTest's Screen activity and its row texts are read; then the cache is dropped
 * and the rows must go blank.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastListAdapterTest {
	/** The cache as the service tells it: the weekend mix downloaded and heard for 65 s. */
	static class Cache implements AudioCacheApi {
		@Override
		public int getProgress(String fromUri) {
			// 65000 is in milliseconds: it is expected to show as "01:05", that is 65 s. Every
			// other URI has no progress.
			return fromUri.endsWith("weekend-mix.ogg") ? 65000 : 0;
		}

		@Override
		public CacheItem.CacheState getStatus(String fromUri) {
			return fromUri.endsWith("weekend-mix.ogg") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
		}
	}

	private static String text(AudioListAdapterTest.Screen screen, int position, int id) {
		return ((TextView) screen.row(position).findViewById(id)).getText().toString();
	}

	@Test
	public void bindsTheCacheStateAndReportsClickAndLongPressWithThePosition() {
		AudioListAdapterTest.Screen screen = Robolectric.buildActivity(AudioListAdapterTest.Screen.class).setup().get();
		PodcastListAdapter adapter = new PodcastListAdapter(screen, screen, screen,
				AudioListAdapterTest.playlist(), new Cache(), R.layout.podcast_list_row_podcast22964);
		screen.show(adapter);
		assertEquals("Weekend Mix", text(screen, 2, R.id.row_title));
		assertEquals("Downloaded", text(screen, 2, R.id.row_status));
		// 65000 ms is 65 s, which is 1 minute and 5 seconds, so the text is "01:05".
		assertEquals("01:05", text(screen, 2, R.id.row_progress));
		assertEquals("Not downloaded", text(screen, 0, R.id.row_status));
		// A track with no progress shows an empty text, not "00:00".
		assertEquals("", text(screen, 0, R.id.row_progress));

		screen.row(0).performClick();
		screen.row(2).performLongClick();
		assertEquals("[click 0, menu 2]", screen.heard.toString());

		adapter.setCache(null);
		// Robolectric's paused main looper runs posted work only when idled, so the rows bound
		// after setCache(null) show up before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// With no cache at all, the status is empty rather than "Not downloaded".
		assertEquals("", text(screen, 2, R.id.row_status));
		assertEquals("", text(screen, 2, R.id.row_progress));
	}
}
