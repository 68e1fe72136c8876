/*
 * Robolectric tests of AudioService playing a two-track playlist through ShadowMediaPlayer. Each
 * test binds the service, then sends it PLAY, PAUSE, STOP and NEXT start intents and idles the
 * main looper so that playback steps and broadcasts run. The test records selected extras of every
 * local broadcast in one ordered list of strings. Assertions compare that list, so its order
 * traces the sequence: track index, Preparing, title, Playing, position ticks, then Paused,
 * Stopped or an error message.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * ONE and TWO are registered with ShadowMediaPlayer in the setup as 10 s tracks, so preparing
	 * them succeeds.
	 */
	private static final String ONE = "http://127.0.0.1:8777/files/one.ogg";
	private static final String TWO = "http://127.0.0.1:8777/files/two.ogg";

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the broadcasts say, in order: the state, text, position, track index or error message. */
	private final List<String> heard = new ArrayList<String>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	/** Binds as a screen's onStart does and hands the service a playlist of two 10 s tracks. */
	@Before
	public void bindWithAPlaylist() {
		for (String url : new String[] {ONE, TWO})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
		IntentFilter filter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");
		filter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
		filter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
		filter.addAction("com.galdevio.radio.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the extras a broadcast has are added, in this fixed order, so one intent
				// with several extras adds several entries in a predictable order.
				for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "TRACK_INDEX", "ERROR_MESSAGE"})
					if (intent.hasExtra("com.galdevio.radio.extra." + extra))
						heard.add(String.valueOf(intent.getExtras().get("com.galdevio.radio.extra." + extra)));
			}
		}, filter);
		Intent start = new Intent("com.galdevio.radio.audio.action.START", null, app, AudioService.class).putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The service is taken from its binder, as a bound screen would get it.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		playlist = tracks("com.galdevio.radio.Audio148944", ONE, TWO);
		service.setPlaylist(playlist);
	}

	private static Playlist tracks(String id, String... urls) {
		return new Playlist.PlaylistExpander(id, "Radio").expand(urls, new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"REMOTE", "REMOTE"}).build();
	}

	private void send(String action, int trackIndex) {
		// Each command goes to the same service instance; idling afterwards delivers what it
		// posted, including its broadcasts.
		controller.withIntent(new Intent(action, null, app, AudioService.class).putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int trackIndex) {
		send(service.getPlayAction(), trackIndex);
	}

	@Test
	public void playsPausesResumesAndStopsATrack() {
		play(1);
		// Playing track 1 reports the index 1, the Preparing state, the title Two, then Playing.
		assertEquals(Arrays.asList("1", "Preparing", "Two", "Playing"), heard);
		assertEquals(1, playlist.getCurrentIndex());
		assertSame(AudioService.PlaybackState.Playing, playlist.playerState);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.galdevio.radio.Audio148944", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
		// The track's title, and no internal playlist name under it.
		assertEquals("Two", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));

		// Three seconds of looper time produce the 1000, 2000 and 3000 position reports at entries
		// 4 to 6. Pause and resume then add Paused and Playing at entries 7 and 8.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		send(service.getPauseAction(), 0);
		play(1);
		assertEquals(Arrays.asList("1000", "2000", "3000", "Paused", "Playing"), heard.subList(4, 9));
		// No looper time passes between pause and resume, so the position stays at 3000 ms.
		assertEquals(3000, service.getPosition());

		send(service.getStopAction(), 0);
		assertEquals("Stopped", heard.get(9));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aTrackThatEndsOrNextGoesOnByTheRepeatMode() {
		play(0);
		// Eleven seconds outlasts the 10 s first track, so its completion moves playback on to
		// index 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(1, service.trackIndex);
		// The repeat mode has not been set yet, so NEXT on the last track stops instead of
		// wrapping.
		send(service.getNextAction(), 0);
		assertEquals("Stopped", heard.get(heard.size() - 1));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);
		heard.clear();
		send(service.getNextAction(), 0);
		// With ALL_TRACKS, NEXT from index 1 wraps to index 0 and plays One.
		assertEquals(Arrays.asList("0", "Preparing", "One", "Playing"), heard);
	}

	@Test
	public void aUrlThatCannotBePlayedGivesAnError() {
		// This URL is never registered with ShadowMediaPlayer, so preparing it fails; the track is
		// still titled One by tracks().
		service.setPlaylist(tracks("com.galdevio.radio.Audio148944", "http://127.0.0.1:8777/missing.ogg"));
		play(0);
		assertEquals(Arrays.asList("0", "Preparing", "One", "Stopped", "Unable to play One"), heard);
	}

	/** Autoplay after a download: a PLAY for a playlist the service lacks has its manager load it. */
	@Test
	public void aPlayForAnotherPlaylistLoadsItFirst() {
		// Wrapped as a PendingIntent in the PLAY, so the service's sending it shows up as a
		// started service.
		Intent load = new Intent("com.galdevio.radio.Audio318297.PlaylistManager.action.LOAD").setPackage(app.getPackageName());
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.galdevio.radio.extra.TRACK_INDEX", 1)
				.putExtra("com.galdevio.radio.extra.PLAYLIST_ID", "com.galdevio.radio.Audio318297")
				.putExtra("com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX", "com.galdevio.radio.Audio318297.PlaylistManager.")
				.putExtra("com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0));
		controller.withIntent(play).startCommand(0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

		Playlist loaded = tracks("com.galdevio.radio.Audio318297", ONE, TWO);
		// The test does the manager's part: it hands over the loaded playlist, then sends
		// PLAYLIST_LOADED under the prefix that the PLAY carried.
		AudioService.onPlaylistLoaded(loaded);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		// Once the playlist is in place, the PLAY that was held back plays its track 1.
		assertEquals(Arrays.asList("1", "Preparing", "Two", "Playing"), heard);
	}
}
