/*
 * Tests the Talk Radio screen, which open() starts from the launcher after building and binding a
 * fresh AudioService. A second open() in the same test therefore meets a new service that holds no
 * playlist, and the saved modes must be restored by the screen. idle() only runs the main looper,
 * and deliver() hands every queued start intent to the current service before idling. All opened
 * screens are kept in a list and destroyed after each test. The bundled tones have no registered
 * media, so only the stream plays; next and previous still move onto the tones.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio516522Test {
	/**
	 * Loopback URL of the StationServer's stream, registered with ShadowMediaPlayer and opened
	 * directly to add a listener.
	 */
	private static final String STREAM = "http://127.0.0.1:" + StationServer.PORT + "/stream";
	private static StationServer station;
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> service;
	/**
	 * Every screen opened in a test is added here so that closeScreens destroys all of them, not
	 * just the last.
	 */
	private final List<ActivityController<Audio516522>> screens = new ArrayList<>();

	@BeforeClass
	public static void startStation() throws Exception {
		station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		station.stop();
	}

	/**
	 * The stream plays for 10 s. The bundled tones are left unplayable: the service closes an
	 * asset's descriptor, which Robolectric can do only where the JVM opens java.io to it; so the
	 * service reports them with an error, but next and previous still land on them.
	 */
	@Before
	public void playableStream() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Stops the screens, so that their receivers hear no later test's service. */
	@After
	public void closeScreens() {
		for (ActivityController<Audio516522> screen : screens)
			screen.pause().stop().destroy();
	}

	/** Opens the screen from the launcher, letting it bind a fresh AudioService. */
	private Audio516522 open() {
		// Replaces the service field, so after a second open() deliver() and the assertions use
		// the new service while earlier screens keep their old binding.
		service = Robolectric.buildService(AudioService.class).create();
		Intent bind = new Intent(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(bind));
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		// Finds the screen's row by the position of its class name in the launcher's class array;
		// the label check confirms the list shows rows in that order.
		int row = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Audio516522.class.getName());
		assertEquals("Talk Radio", list.getItemAtPosition(row).toString());
		list.performItemClick(null, row, row);
		screens.add(Robolectric.buildActivity(Audio516522.class, shadowOf(menu).getNextStartedActivity()).setup());
		idle();
		// Returns the screen just opened, the last one in the list.
		return screens.get(screens.size() - 1).get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands what the screen started to the real service, as the system does. */
	private void deliver() {
		// Every queued intent goes to AudioService whatever component it names; each delivery can
		// queue more, so the loop runs until the queue is empty.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			service.withIntent(started).startCommand(0, 1);
		idle();
	}

	private static View row(Audio516522 screen, int position) {
		// Returns the row only if the RecyclerView has laid it out; the positions used here are
		// laid out once the screen is set up.
		return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The row's title is bold: it is the current track. */
	private static boolean marked(Audio516522 screen, int position) {
		Typeface title = ((TextView) row(screen, position).findViewById(R.id.row_title)).getTypeface();
		return title != null && title.getStyle() == Typeface.BOLD;
	}

	@Test
	public void listsThePlaylistsTracksByTitle() {
		Audio516522 screen = open();
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
		assertEquals("Live radio", text(row(screen, 0), R.id.row_title));
		assertEquals("Station theme", text(row(screen, 1), R.id.row_title));
		assertEquals("Station jingle", text(row(screen, 2), R.id.row_title));
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsShowIt() {
		Audio516522 screen = open();
		row(screen, 0).performClick();
		deliver();
		assertTrue(service.get().isPlaying());
		// The current item's title confirms which track the service chose, not just that something
		// plays.
		assertEquals("Live radio", service.get().getCurrentItem().title);
		// Three seconds of clock give 0:03 of the stream's 10 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Live radio", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseNextAndPreviousActOnTheServiceAndTheListMarksTheCurrentTrack() {
		Audio516522 screen = open();
		row(screen, 0).performClick();
		deliver();
		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(service.get().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.next).performClick();
		deliver();
		// Next lands on track 1, a bundled tone, even though the tone cannot be played.
		assertEquals(1, service.get().trackIndex);
		assertTrue(marked(screen, 1) && !marked(screen, 0));
		screen.findViewById(R.id.prev).performClick();
		deliver();
		assertTrue(service.get().isPlaying());
		assertEquals(0, service.get().trackIndex);
		assertTrue(marked(screen, 0) && !marked(screen, 1));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeWhatNextPlaysAndStaySet() {
		Audio516522 screen = open();
		row(screen, 2).performClick();
		deliver();
		// Repeat off: next after the last track stops there.
		screen.findViewById(R.id.next).performClick();
		deliver();
		assertTrue(service.get().isStopped());
		// With repeat off, next from the last track stops the service and leaves it on index 2.
		assertEquals(2, service.get().trackIndex);
		// Repeat all: it starts the list again.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		screen.findViewById(R.id.next).performClick();
		deliver();
		assertTrue(service.get().isPlaying());
		// With repeat all, next from index 2 wraps to 0 and plays.
		assertEquals(0, service.get().trackIndex);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		// Checked without deliver(), so the menu choice has reached the service with no start
		// intent involved.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.get().getShuffleMode());

		// Created again, with a service that has no playlist yet: the modes come back.
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.get().getRepeatMode());
	}

	/** Long-presses the stream's row, chooses Track info and waits for the look-up. */
	private TextView trackInfoOfTheStream(Audio516522 screen) throws Exception {
		row(screen, 0).performLongClick();
		// The first item of the long-press dialog is Track info.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits up to 20 s for the look-up; here the stream row always starts a task, so infoTask
		// is not null.
		screen.infoTask.get(20, TimeUnit.SECONDS);
		idle();
		return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
	}

	@Test
	public void trackInfoOfTheStreamShowsTheStatsTheServerComputed() throws Exception {
		Audio516522 screen = open();
		try (InputStream listener = new URL(STREAM).openStream()) {
			TextView stats = trackInfoOfTheStream(screen);
			assertEquals(View.VISIBLE, stats.getVisibility());
			String text = stats.getText().toString();
			// Only the listener and bitrate lines are checked, by containment, so the other stats
			// lines may vary.
			assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, station.getCurrentListeners(), station.getUniqueListeners())));
			assertTrue(text, text.contains(screen.getString(R.string.metadata_bitrate, station.getBitrate())));
			// The one current listener is the connection opened above.
			assertEquals(1, station.getCurrentListeners());
		}
	}

	@Test
	public void trackInfoWithoutTheServerShowsNoStats() throws Exception {
		Audio516522 screen = open();
		// The stopped server makes the look-up fail, and the stats view stays hidden.
		station.stop();
		try {
			assertEquals(View.GONE, trackInfoOfTheStream(screen).getVisibility());
			// lastBadHtml holds the URL whose look-up failed.
			assertEquals(STREAM, screen.lastBadHtml);
		} finally {
			// The same server object is started again on its port for later tests and stopStation.
			station.start(StationServer.PORT);
		}
	}

	@Test
	public void gotoCurrentTrackWithNoneSaysSo() {
		Audio516522 screen = open();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Nothing has played yet, so the menu item can only show the no-current-track toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
