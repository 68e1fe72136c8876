/*
 * Tests the Jazz Radio screen, opened from the launcher, against one real AudioService built per
 * test and bound before the screen starts. Every data source plays for 10 s and AsyncTasks run on
 * the calling thread, so a Track info look-up has finished by the time the click returns. idle()
 * runs the main looper and passes each start intent meant for AudioService straight to
 * onStartCommand, idling after each one. The tests cover the three-track list, the controls, the
 * shuffle and repeat menu across recreation, the Track info dialog with and without the local
 * StationServer, and the empty go-to-current case.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio501008Test {
	/**
	 * Shared by all tests; a test that stops it replaces it with a new server on the same port.
	 */
	private static StationServer station;

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio501008> controller;
	private Audio501008 screen;

	@BeforeClass
	public static void startStation() throws Exception {
		station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		station.stop();
	}

	/** Every track plays 10 s; the screen binds a real AudioService; look-ups finish at once. */
	@Before
	public void setUp() {
		// A provider answers for every data source, bundled assets included, so no source needs
		// its own registration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Runnable::run makes AsyncTask background work run inline on the calling thread, so
		// trackInfo needs no wait on a task.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent bind = new Intent(app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		// The screen's bind returns this service's binder, so the assertions read the same
		// instance the screen controls.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
	}

	/** Opens the screen from the launcher's row of it. */
	private void open() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		// Finds the screen's row by the position of its class name in the launcher's class array;
		// the label check confirms the list shows rows in that order.
		int row = java.util.Arrays.asList(menu.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Audio501008.class.getName());
		assertEquals("Jazz Radio", list.getItemAtPosition(row).toString());
		list.performItemClick(null, row, row);
		controller = Robolectric.buildActivity(Audio501008.class, shadowOf(menu).getNextStartedActivity()).setup();
		screen = controller.get();
		idle();
	}

	/** Runs the main looper after handing the services started meanwhile to the real service. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling is the loop's update step: after each intent is delivered the looper runs, and
		// that can queue further intents before the next check.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
			if (AudioService.class.getName().equals(started.getComponent().getClassName()))
				service.onStartCommand(started, 0, 1);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Whether the list shows the row as the current track, once it has drawn a frame. */
	private boolean marked(int position) {
		// Advancing the clock 100 ms lets posted layout and rebinding run, so the typeface read
		// below reflects the latest adapter change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TextView title = (TextView) row(position).findViewById(R.id.row_title);
		return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
	}

	@Test
	public void listsThePlaylistsTracksByTitle() {
		open();
		// Three rows, one per track in the playlist.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		String[] titles = {"Live radio", "Station jingle", "Station theme"};
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		// Before any track plays, the title bar reads "No track".
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsShowIt() {
		open();
		row(0).performClick();
		idle();
		assertTrue(service.isPlaying());
		assertEquals(0, service.trackIndex);
		// Three seconds of clock give 0:03 out of the 10 s every source reports.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Live radio", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseNextAndPreviousActOnTheServiceAndTheListMarksTheTrack() {
		open();
		row(0).performClick();
		idle();
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Next while paused moves the service to track 1.
		click(R.id.next);
		assertEquals(1, service.trackIndex);
		assertEquals("Station jingle", text(R.id.track_title));
		assertTrue(marked(1));
		assertFalse(marked(0));
		// Previous from track 1 goes back to track 0 and leaves it playing.
		click(R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals(0, service.trackIndex);
		assertTrue(marked(0));
		assertFalse(marked(1));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeWhatNextPlaysAndStaySet() {
		open();
		// Starts on the last track, index 2, so that repeat all must wrap to 0.
		row(2).performClick();
		idle();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		click(R.id.next);
		assertEquals("the last track goes on to the first", 0, service.trackIndex);

		// A shuffled order puts either other track after this one, each with even odds.
		boolean offOrder = false;
		// Up to 40 tries; if each other track is equally likely, all 40 landing on the in-order
		// track has odds of 1 in 2^40.
		for (int i = 0; i < 40 && !offOrder; i++) {
			int before = service.trackIndex;
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
			click(R.id.next);
			// The in-order successor wraps modulo 3, e.g. from 2 it is 0.
			offOrder = service.trackIndex != (before + 1) % 3;
		}
		assertTrue(offOrder);

		// Recreation destroys the activity and creates it again from saved state; the checked
		// items are then read from the Toolbar's menu.
		controller.recreate();
		screen = controller.get();
		idle();
		android.view.Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	/** Long-presses the row and chooses Track info in its context menu. */
	private void trackInfo(int position) {
		row(position).performLongClick();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		idle();
	}

	private String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden view gives null, so asserting null checks that the view is not shown.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoOnTheLiveStreamShowsTheStationsStats() throws Exception {
		open();
		String nl = System.getProperty("line.separator");
		// Keeping this stream open adds one current listener while the stats are fetched.
		try (InputStream listening = new URL("http://127.0.0.1:" + StationServer.PORT + "/stream").openStream()) {
			trackInfo(0);
			assertEquals("Live radio" + nl + nl + station.getSongTitle(), dialogText(R.id.title_text));
			// The expected text is literal English, so it only matches in the default locale.
			assertEquals("Status: online" + nl + "Listeners: " + station.getCurrentListeners() + " (" + station.getUniqueListeners() + " unique)" + nl
					+ "Peak listeners: " + station.getPeakListeners() + nl + "Max listeners: " + station.getMaxListeners() + nl
					+ "Bitrate: " + station.getBitrate() + " kbit/s", dialogText(R.id.shoutcast_text));
		}
		// The description is shown whether or not stats are present.
		assertEquals("The station, live", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoWithoutTheServerShowsTheTrackWithoutStats() throws Exception {
		open();
		// Stopping the server makes the look-up fail; the finally block starts a new one so that
		// later tests still find a server.
		station.stop();
		try {
			trackInfo(0);
		} finally {
			station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
		}
		assertEquals("Live radio", dialogText(R.id.title_text));
		assertEquals(null, dialogText(R.id.shoutcast_text));
		assertEquals("The station, live", dialogText(R.id.description_text));

		// The stream's stats are not asked for again once its server failed.
		trackInfo(0);
		assertEquals("Live radio", dialogText(R.id.title_text));
		assertEquals(null, dialogText(R.id.shoutcast_text));
	}

	@Test
	public void gotoCurrentTrackSaysThereIsNone() {
		open();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
	}
}
