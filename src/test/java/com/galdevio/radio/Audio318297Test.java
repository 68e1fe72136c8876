/*
 * Robolectric tests of the Audio318297 screen, which @Before opens from its row in MainMenu. One
 * AudioService per test is bound through the shadow application. deliver() feeds the screen's
 * startService intents to it, and open() can rebuild the screen from the saved launch intent to
 * check what persists. A provider gives every data source the same 60 s media info. A
 * StationServer serving stubs/station answers the stats look-up behind Track info, and each test
 * leaves one running.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio318297Test {
	private static final String STREAM = "http://127.0.0.1:" + StationServer.PORT + "/stream";
	private static StationServer station;

	private final Application app = RuntimeEnvironment.getApplication();
	private Intent start;
	private AudioService service;
	private ActivityController<Audio318297> controller;
	private Audio318297 screen;

	@BeforeClass
	public static void startStation() throws Exception {
		station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		station.stop();
	}

	/** Opens the screen from the main menu; it binds AudioService as it does on a device. */
	@Before
	public void openFromTheMainMenu() {
		// One provider covers the stream and the jingle asset alike, so no data source needs
		// registering.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ListView rows = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		int place = AppUtils.getSourceId(menu, Audio318297.class.getName());
		// Checks the row's label before clicking it, so a wrong index fails here and not with some
		// other screen.
		assertEquals("Radio Classics", rows.getItemAtPosition(place).toString());
		rows.performItemClick(null, place, place);
		// Kept so open() can build the screen again with the same launch intent after closing it.
		start = shadowOf(menu).getNextStartedActivity();
		service = Robolectric.buildService(AudioService.class).create().get();
		// The launch intent is passed to onBind; bindService then returns this binder for the
		// AudioService component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(start));
		open();
	}

	/** Closes the screen, so that its receivers leave the shared LocalBroadcastManager. */
	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private void open() {
		// setup takes the screen from create to visible; the idle in open() then runs what it
		// posted, such as the bind callback.
		controller = Robolectric.buildActivity(Audio318297.class, start).setup();
		screen = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands what the screen sent with startService to the service, as the system would. */
	private void deliver() {
		// Unlike the looper run at the end, this loop does not idle between intents; any intent
		// started during that run stays queued until the next deliver.
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
			service.onStartCommand(sent, 0, 1);
		}
		idle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		deliver();
	}

	private View row(int position) {
		// getChildAt counts laid-out children, which match adapter positions only while the list
		// sits at its top.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	/** Only the current track's row shows the playback state. */
	private boolean marked(int position) {
		return row(position).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private Menu optionsMenu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Long-presses a row, chooses Track info and waits for the look-up; gives the dialog shown. */
	private Dialog trackInfo(int position) throws Exception {
		// A long press opens the row's action list; item 0 is Track info.
		row(position).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// trackInfoTask is null when the screen starts no look-up, and then there is nothing to
		// wait for.
		if (screen.trackInfoTask != null)
			screen.trackInfoTask.get(20, TimeUnit.SECONDS);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsThePlaylistsTracksByTitle() {
		assertEquals("Radio Classics", screen.getSupportActionBar().getTitle().toString());
		assertEquals("Live radio", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Station jingle", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		// Its tracks name no feed, so there is nothing to refresh.
		assertNull(optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsShowItsTitleTimeAndPause() {
		row(0).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals(STREAM, service.getCurrentItem().uri);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Live radio", text(R.id.track_title));
		// The clock moved 3 s, so the elapsed time reads "0:03".
		assertEquals("0:03", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseNextAndPreviousActOnTheServiceAndTheListMarksTheTrack() {
		row(0).performClick();
		deliver();
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		// Not stopped: next from the stream moved on to the jingle.
		assertFalse(service.isStopped());
		assertEquals("Station jingle", text(R.id.track_title));
		assertTrue(marked(1));
		assertFalse(marked(0));

		click(R.id.prev);
		assertEquals(STREAM, service.getCurrentItem().uri);
		assertTrue(marked(0));
		assertFalse(marked(1));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeWhatNextPlaysAndStaySet() {
		// In order, nothing follows the jingle. Shuffled, it comes first half the time, and then
		// the stream follows it; each choice of shuffle draws a new order.
		for (int tries = 0; tries < 40 && !service.isPlaying(); tries++) {
			// Each try draws a new order, plays the jingle and presses next. In playlist order
			// that stops playback, so the loop goes on. 40 failed tries have odds of 1 in 2^40.
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
			row(1).performClick();
			deliver();
			click(R.id.next);
		}
		// Playback goes on only in the order [jingle, stream], so the stream is now current.
		assertEquals(STREAM, service.getCurrentItem().uri);
		// The stream is last in that order: only repeat-all goes on from it.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// With repeat all, next from the last track wraps to the first track of that order, the
		// jingle.
		click(R.id.next);
		assertFalse(service.isStopped());
		assertEquals("Station jingle", service.getCurrentItem().title);

		controller.pause().stop().destroy();
		// Same service and launch intent, new screen: the check marks must come from the saved
		// settings.
		open();
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOfTheStreamShowsTheStatsTheStationComputed() throws Exception {
		HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
		// This test's connection is the one listener the station counts.
		try (InputStream stream = listener.getInputStream()) {
			Dialog dialog = trackInfo(0);
			String nl = System.getProperty("line.separator");
			assertEquals("Live radio" + nl + nl + station.getSongTitle(), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			// Expected lines are built from the app's own strings and format arguments, so a
			// change of wording keeps the test valid.
			assertEquals(screen.getString(R.string.metadata_status_online) + nl
					+ screen.getString(R.string.metadata_current_listeners, 1, station.getUniqueListeners()) + nl
					+ screen.getString(R.string.metadata_peak_listeners, station.getPeakListeners()) + nl
					+ screen.getString(R.string.metadata_max_listeners, station.getMaxListeners()) + nl
					+ screen.getString(R.string.metadata_bitrate, station.getBitrate()),
					((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
		} finally {
			listener.disconnect();
		}
	}

	@Test
	public void withoutTheStationsStatsTrackInfoShowsTheTrackAloneAndAsksNoMore() throws Exception {
		// With the station stopped, the stats request fails.
		station.stop();
		try {
			Dialog dialog = trackInfo(0);
			assertEquals("Live radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			assertEquals("The station, live", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

			dialog.dismiss();
			row(0).performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// After the failure, a second Track info on the same stream starts no look-up at all.
			assertNull(screen.trackInfoTask);
		} finally {
			// A new station on the same port, for later tests and stopStation.
			station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
		}
	}

	@Test
	public void gotoCurrentTrackSaysNoTrackIsPlaying() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
