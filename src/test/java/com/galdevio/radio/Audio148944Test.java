/*
 * Robolectric tests that reach the Audio148944 screen the way a user does: a click on its row in
 * MainMenu, whose started intent then builds the screen. Each open creates a real AudioService and
 * hands its binder to bindService through the shadow application. deliver() passes the screen's
 * startService intents to onStartCommand by hand. ShadowMediaPlayer knows the live stream and the
 * bundled theme asset, while a StationServer serving stubs/station answers Track info's stats
 * look-up. Tests may reopen the screen; @After closes the last controller.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio148944Test {
	/**
	 * Must equal the uri of the playlist's first track, as the playback test asserts.
	 */
	private static final String STREAM = "http://127.0.0.1:" + StationServer.PORT + "/stream";
	private static StationServer station;

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio148944> controller;

	@BeforeClass
	public static void startStation() throws Exception {
		// Started once for the class; tests that stop it start a new one in finally, so later
		// tests and stopStation find one running.
		station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		station.stop();
	}

	/** The screen's two tracks can play: the live stream and the bundled theme. */
	@Before
	public void registerTracks() throws Exception {
		// The shadow player prepares only data sources it has info for; here 60000 ms long with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The service opens the asset itself, so the asset's DataSource is told by its offset alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor theme = app.getAssets().openFd("audio/theme.ogg");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(theme.getFileDescriptor(), theme.getStartOffset(), theme.getLength()), new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	@After
	public void close() {
		// controller is set only by open(), which every test calls; destroying the screen releases
		// its binding and receivers before the next test.
		controller.pause().stop().destroy();
	}

	/** Opens the screen from the main menu, with a new AudioService for it to bind. */
	private Audio148944 open() {
		// A new service on every open, so settings that survive a reopen must be kept outside the
		// service object.
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		// A class's index in activity_000_classes is its row in the menu list; indexOf gives -1
		// for a class not listed there.
		int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Audio148944.class.getName());
		list.performItemClick(null, position, position);
		// Building the screen from the intent MainMenu started gives it the same extras as a real
		// launch.
		controller = Robolectric.buildActivity(Audio148944.class, shadowOf(menu).getNextStartedActivity()).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands what the screen started to the service, as the system would. */
	private void deliver() {
		// Runs the looper after each intent, so intents started while handling one are delivered
		// too, until none remain.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
			service.onStartCommand(intent, 0, 1);
	}

	private static View row(Audio148944 screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A forced measure and layout at 480x800 binds holders for the rows that fit; a row
		// outside that area has no holder, and .itemView would throw.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The row of the current track shows its playback state; the others show none. */
	private static void assertMarked(Audio148944 screen, int current) {
		// Checks positions 0 and 1, the playlist's only two tracks.
		for (int position = 0; position < 2; position++)
			assertEquals(position == current ? View.VISIBLE : View.GONE, row(screen, position).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void listsThePlaylistsTracksByTitle() {
		Audio148944 screen = open();
		assertEquals("Live radio", text(row(screen, 0), R.id.row_title));
		assertEquals("Station theme", text(row(screen, 1), R.id.row_title));
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsShowIt() {
		Audio148944 screen = open();
		row(screen, 0).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals(STREAM, service.getCurrentItem().uri);
		// Advancing the clock 3 s moves the shadow player and the screen's updates on: 3000 ms
		// shows as "0:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Live radio", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseNextAndPreviousActOnTheServiceAndTheListMarksTheCurrentTrack() {
		Audio148944 screen = open();
		row(screen, 0).performClick();
		deliver();
		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertMarked(screen, 0);

		screen.findViewById(R.id.next).performClick();
		deliver();
		assertTrue(service.isPlaying());
		// Reads the service's trackIndex field directly rather than its current item.
		assertEquals(1, service.trackIndex);
		assertMarked(screen, 1);

		screen.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals(0, service.trackIndex);
		assertMarked(screen, 0);
	}

	/** Plays the last track and skips to the next: the index that plays then, or -1 for none. */
	private int nextAfterTheLast(Audio148944 screen) {
		row(screen, 1).performClick();
		deliver();
		screen.findViewById(R.id.next).performClick();
		deliver();
		// A stopped service after next means nothing followed the last track.
		return service.isPlaying() ? service.trackIndex : -1;
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeWhatNextPlaysAndStaySet() {
		Audio148944 screen = open();
		// In playlist order with repeat off, next after track 1 plays nothing.
		assertEquals(-1, nextAfterTheLast(screen));
		// A shuffled order of two tracks is the other one half the time: then track 0 follows 1.
		int next = -1;
		// Each menu choice of shuffle draws a new order, and the loop ends once track 0 follows;
		// all 40 tries fail by chance only one time in 2^40.
		for (int tries = 0; tries < 40 && next == -1; tries++) {
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
			next = nextAfterTheLast(screen);
		}
		assertEquals(0, next);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		// Shuffle off restores playlist order, so the last track again leads nowhere.
		assertEquals(-1, nextAfterTheLast(screen));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// Closing and reopening brings a new screen and a new service, so both settings must come
		// from saved state.
		controller.pause().stop().destroy();
		screen = open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// With repeat all, both orders give 0: in [0,1] next wraps around from 1 to 0, and in
		// [1,0] 0 follows 1.
		assertEquals(0, nextAfterTheLast(screen));
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// A fresh menu run through create and prepare shows the check marks the screen derives
		// from the saved settings.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		// Each new screen and service play the shuffled order that the screen built: in one of
		// two, track 0 follows 1 with repeat off.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		// With repeat off, -1 means this service's order is [0,1]; the loop ends on the first
		// [1,0].
		next = -1;
		for (int tries = 0; tries < 40 && next == -1; tries++) {
			controller.pause().stop().destroy();
			next = nextAfterTheLast(open());
		}
		assertEquals(0, next);
	}

	/** Chooses Track info from the row's context menu and waits for the look-up. */
	private static Dialog trackInfo(Audio148944 screen, int position) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		// Item 0 of the row's context menu is Track info.
		screen.onContextItemSelected(menu.getItem(0));
		// Waits up to 20 s for the background look-up; the idle after it runs the result on the
		// main thread before the dialog is read.
		screen.pendingInfoTask.get(20, TimeUnit.SECONDS);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoOnTheLiveStreamShowsTheStatsTheServerComputed() throws Exception {
		Audio148944 screen = open();
		// An open stream connection makes the station count one listener during the look-up; the
		// finally disconnects it.
		HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
		try (InputStream stream = listener.getInputStream()) {
			Dialog dialog = trackInfo(screen, 0);
			// The screen joins the dialog's lines with the platform line separator.
			String nl = System.getProperty("line.separator");
			View view = dialog.getWindow().getDecorView();
			// Track title, a blank line, then the song the station reports.
			assertEquals("Live radio" + nl + nl + station.getSongTitle(), text(view, R.id.title_text));
			// The current count is 1 from this test's single connection; the other figures come
			// from the station.
			assertEquals("Status: online" + nl + "Listeners: 1 (" + station.getUniqueListeners() + " unique)" + nl
					+ "Peak listeners: " + station.getPeakListeners() + nl + "Max listeners: " + station.getMaxListeners() + nl
					+ "Bitrate: " + station.getBitrate() + " kbit/s", text(view, R.id.shoutcast_text));
		} finally {
			listener.disconnect();
		}
	}

	/** This screen tells it with no toast: its dialog shows the track's title and description only. */
	@Test
	public void trackInfoWithoutTheServerShowsNoStats() throws Exception {
		// With the station down the stats request fails; the finally starts a new one on the same
		// port for later tests.
		station.stop();
		try {
			Audio148944 screen = open();
			View dialog = trackInfo(screen, 0).getWindow().getDecorView();
			assertEquals("Live radio", text(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals("The station, live", text(dialog, R.id.description_text));
		} finally {
			station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
		}
	}

	@Test
	public void gotoCurrentTrackWithNoneSaysSo() {
		Audio148944 screen = open();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// No track has played in this test, so the screen can only answer with a toast.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
