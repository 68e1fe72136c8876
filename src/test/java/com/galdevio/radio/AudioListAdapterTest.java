/*
 * Robolectric test of AudioListAdapter: a Screen activity that acts as every listener the adapter
 * takes shows a three-track playlist in a RecyclerView, then the test checks how rows are bound
 * and which positions clicks and long presses report.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
	/** A screen with a list, whose clicks and long presses are written down. */
	static class Screen extends Activity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
			PodcastListAdapter.OnRowClickListener, PodcastListAdapter.OnRowContextListener {
		/**
		 * Each callback appends "click n" or "menu n", so one comparison of the list checks both
		 * the order of events and their positions.
		 */
		final List<String> heard = new ArrayList<>();
		RecyclerView list;

		void show(RecyclerView.Adapter<?> adapter) {
			list = new RecyclerView(this);
			list.setLayoutManager(new LinearLayoutManager(this));
			list.setAdapter(adapter);
			setContentView(list);
			// Lets the RecyclerView lay out and bind its rows; until then
			// findViewHolderForAdapterPosition finds no holder and row() would fail.
			shadowOf(Looper.getMainLooper()).idle();
		}

		View row(int position) {
			return list.findViewHolderForAdapterPosition(position).itemView;
		}

		@Override
		public void onItemClick(int position) {
			heard.add("click " + position);
		}

		@Override
		public void onCreateItemContextMenu(ContextMenu menu, int position) {
			heard.add("menu " + position);
		}
	}

	/** Three tracks, the second one current and paused. */
	static Playlist playlist() {
		Playlist playlist = new Playlist.PlaylistExpander("Screen", "Screen").expand(
				new String[]{"http://127.0.0.1:8777/stream", "audio/jingle.ogg", "http://127.0.0.1:8777/files/weekend-mix.ogg"},
				new String[]{"Live", "Jingle", "Weekend Mix"}, new String[]{"", "", ""},
				new String[]{"LIVE_STREAM", "ASSET", "REMOTE"}).build();
		playlist.setCurrentIndex(1);
		// Set directly, with Paused, so the current row must show the pause icon.
		playlist.playerState = AudioService.PlaybackState.Paused;
		return playlist;
	}

	@Test
	public void bindsThePlaylistAndReportsClickAndLongPressWithThePosition() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.show(new AudioListAdapter(screen, screen, screen, playlist(), R.layout.audio_list_row_audio148944));
		assertEquals(3, screen.list.getChildCount());
		TextView title = (TextView) screen.row(2).findViewById(R.id.row_title);
		assertEquals("Weekend Mix", title.getText().toString());
		// A row that is not current hides its state icon.
		assertEquals(View.GONE, screen.row(2).findViewById(R.id.row_state).getVisibility());
		TextView current = (TextView) screen.row(1).findViewById(R.id.row_title);
		// The current track's title is drawn in bold.
		assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
		ImageView state = (ImageView) screen.row(1).findViewById(R.id.row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(state.getDrawable()).getCreatedFromResId());

		// Row 2 is clicked and row 1 long-pressed, so the expected record is "[click 2, menu 1]".
		screen.row(2).performClick();
		screen.row(1).performLongClick();
		assertEquals("[click 2, menu 1]", screen.heard.toString());
	}
}
