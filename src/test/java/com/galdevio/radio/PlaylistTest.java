/*
 * Checks how Playlist moves between tracks. Each test builds a playlist of asset tracks through
 * the PlaylistExpander helper, sets the repeat or shuffle mode and a current index, then calls
 * next and previous and reads getCurrentIndex after each step.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Next and previous, under each repeat mode and while shuffled. */
public class PlaylistTest {
	@Test
	public void nextAndPreviousStopOrWrapAtTheEndsByTheRepeatMode() {
		// With repeat OFF and track 3 of 4 current, next returns false and leaves the index at 3;
		// previous from 0 also stays at 0.
		Playlist off = playlist(4, Playlist.RepeatMode.OFF, 3);
		assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(3, off.getCurrentIndex());
		off.setCurrentIndex(0);
		off.previous();
		assertEquals(0, off.getCurrentIndex());

		Playlist all = playlist(4, Playlist.RepeatMode.ALL_TRACKS, 3);
		assertTrue(all.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(3, all.getCurrentIndex());

		// ONE_TRACK keeps index 1 on a COMPLETED advance, but a MANUAL advance still moves on to
		// 2.
		Playlist one = playlist(4, Playlist.RepeatMode.ONE_TRACK, 1);
		assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void shuffledPlaysEveryTrackOnceInItsOwnOrderAndSequentialGoesBackToRows() {
		// An index of -1 leaves no track current, so the first next lands on the first track of
		// the shuffled order, and the loop ends when next returns false after all 10.
		Playlist playlist = playlist(10, Playlist.RepeatMode.OFF, -1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		while (playlist.next(Playlist.AdvanceReason.MANUAL))
			played.add(playlist.getCurrentIndex());
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)), new HashSet<Integer>(played));
		assertEquals(10, played.size());
		assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), played);
		// previous steps back through the shuffled order, so from the tenth track played it
		// returns to the ninth, played.get(8).
		playlist.previous();
		assertEquals(played.get(8), Integer.valueOf(playlist.getCurrentIndex()));

		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(4);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(5, playlist.getCurrentIndex());
	}

	/** A playlist of size asset tracks with the given current track. */
	private static Playlist playlist(int size, Playlist.RepeatMode repeatMode, int current) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "audio/" + i + ".ogg";
			types[i] = AudioItem.TrackType.ASSET.name();
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		expander.repeatMode = repeatMode;
		// The same paths serve as the first three arrays, and every track is typed ASSET.
		Playlist playlist = expander.expand(files, files, files, types).build();
		playlist.setCurrentIndex(current);
		return playlist;
	}
}
