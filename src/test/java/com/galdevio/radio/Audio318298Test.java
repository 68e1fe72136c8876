/*
 * Robolectric tests of the Audio318298 screen, whose playlist holds the live stream and two
 * bundled tones, 10 s each to the shadow player. @Before creates one AudioService, reads it back
 * through its binder and offers that binder to bindService. Each test then opens the screen from
 * MainMenu. run() idles the looper and hands only AudioService's intents to onStartCommand. Track
 * info tests read the screen's trackInfoView and lastBadHtml after the look-up against a
 * StationServer serving stubs/station.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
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
public class Audio318298Test {
	/**
	 * The port has to equal StationServer.PORT, where the station listens.
	 */
	private static final String STREAM = "http://127.0.0.1:8777/stream";
	private static StationServer station;

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio318298> controller;
	private Audio318298 screen;

	@BeforeClass
	public static void startStation() throws Exception {
		station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		station.stop();
	}

	/** The stream and the two bundled tones play for 10 s each; the screen will bind this service. */
	@Before
	public void offerTheService() throws Exception {
		// Every source lasts 10000 ms, which the controls show as "0:10".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Each open of an asset is a new descriptor: know the tones by their place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String asset : new String[] {"audio/theme.ogg", "audio/jingle.ogg"}) {
			// Registered under the "asset@" key of each tone's start offset, which is the key the
			// service's own open of the asset produces.
			AssetFileDescriptor file = app.getAssets().openFd(asset);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		}
		Intent bind = new Intent(app, AudioService.class);
		IBinder binder = Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind);
		// Read back through the binder so the test drives the same instance the screen is bound
		// to.
		service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
	}

	/** The screen's receivers stay in the app-wide LocalBroadcastManager until it stops. */
	@After
	public void closeTheScreen() {
		// Clears the descriptor transform set in @Before so it does not carry into other tests.
		DataSource.reset();
		// Null only if a test never opened the screen.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Opens the screen from its row in the main menu. */
	private void open() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		// A class's index in activity_000_classes is its row in the menu list.
		int row = Arrays.asList(menu.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Audio318298.class.getName());
		list.performItemClick(null, row, row);
		controller = Robolectric.buildActivity(Audio318298.class, shadowOf(menu).getNextStartedActivity()).setup();
		screen = controller.get();
		run();
	}

	/** Lets the main looper run, handing what the screen sends AudioService to it as the system would. */
	private void run() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
			// Intents started for anything but AudioService are taken off the queue and dropped.
			if (sent.getComponent().getClassName().equals(AudioService.class.getName()))
				service.onStartCommand(sent, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	private void tap(int row) {
		row(row).performClick();
		run();
	}

	private View row(int row) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A position without a bound holder would make .itemView throw.
		return list.findViewHolderForAdapterPosition(row).itemView;
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String playing() {
		// Fails unless the service is playing, then gives the current title.
		assertSame(AudioService.PlaybackState.Playing, service.getPlaybackState());
		return service.getCurrentItem().title;
	}

	@Test
	public void theLauncherOpensItWithThePlaylistsTracksByTitle() {
		open();
		assertEquals("Top Hits", screen.getTitle().toString());
		assertEquals("Live radio", text(row(0), R.id.row_title));
		assertEquals("Station theme", text(row(1), R.id.row_title));
		assertEquals("Station jingle", text(row(2), R.id.row_title));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsShowIt() {
		open();
		tap(1);
		assertEquals("Station theme", playing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View controls = screen.findViewById(R.id.music_controls);
		assertEquals("Station theme", text(controls, R.id.track_title));
		assertEquals("0:03", text(controls, R.id.time_current));
		// The total comes from the 10000 ms media info.
		assertEquals("0:10", text(controls, R.id.time_total));
		assertEquals(View.VISIBLE, controls.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, controls.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseNextAndPreviousActOnTheServiceAndTheListMarksTheTrack() {
		open();
		tap(0);
		click(R.id.pause);
		assertSame(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		ImageView state = (ImageView) row(0).findViewById(R.id.row_state);
		// While paused, the current row shows the ic_media_pause drawable.
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(state.getDrawable()).getCreatedFromResId());

		click(R.id.next);
		assertEquals("Station theme", playing());
		// The current track's row title is bold.
		assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
		click(R.id.prev);
		assertEquals("Live radio", playing());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeWhatNextPlaysAndStaySet() {
		open();
		tap(1);
		// From the theme, with repeat all: next plays the jingle, and the next press wraps around
		// to the stream.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		click(R.id.next);
		click(R.id.next);
		assertEquals("Live radio", playing());

		// Each choice of shuffle makes a new order; in one of two, the jingle follows the stream.
		for (int i = 0; i < 30 && !"Station jingle".equals(service.getCurrentItem().title); i++) {
			// Each try goes back to the stream, draws a new shuffle and presses next; it ends once
			// the jingle is current, and the check that follows confirms it is playing.
			tap(0);
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
			click(R.id.next);
		}
		assertEquals("Station jingle", playing());

		controller.pause().stop().destroy();
		// A new screen on the same service must show both settings checked and still no refresh
		// item.
		open();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(null, menu.findItem(R.id.refresh));
	}

	/** Asks for the track info of the live stream, as its row's context menu does. */
	private void trackInfoOfTheStream() throws Exception {
		row(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits up to 20 s for the look-up; run() then lets its result reach the screen.
		screen.pendingInfoTask.get(20, TimeUnit.SECONDS);
		run();
	}

	@Test
	public void trackInfoOnTheStreamShowsTheStationsStats() throws Exception {
		open();
		// Held open during the look-up so the station counts one listener; the view is read after
		// disconnect, when its text is already set.
		HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
		try (InputStream stream = listener.getInputStream()) {
			trackInfoOfTheStream();
		} finally {
			listener.disconnect();
		}
		assertEquals("Live radio\n\n" + station.getSongTitle(), text(screen.trackInfoView, R.id.title_text));
		// The test's connection is the only one, so there is 1 listener and 1 unique.
		assertEquals("Status: online\nListeners: 1 (1 unique)\nPeak listeners: " + station.getPeakListeners()
				+ "\nMax listeners: " + station.getMaxListeners() + "\nBitrate: " + station.getBitrate() + " kbit/s",
				text(screen.trackInfoView, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOnTheStreamWithTheServerDownShowsNoStatsAndRemembersTheStream() throws Exception {
		open();
		// With the station down, the stats request fails; the finally starts a new one on the same
		// port.
		station.stop();
		try {
			trackInfoOfTheStream();
		} finally {
			station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
		}
		assertEquals("Live radio", text(screen.trackInfoView, R.id.title_text));
		assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.shoutcast_text).getVisibility());
		// The failed stream's URL is stored in lastBadHtml.
		assertEquals(STREAM, screen.lastBadHtml);
	}

	@Test
	public void gotoCurrentTrackWithNoneSaysSo() {
		open();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// The toast text is checked as a literal English string.
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
	}
}
