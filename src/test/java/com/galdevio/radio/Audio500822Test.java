/*
 * Tests the News Radio screen under Robolectric against a real AudioService and AudioCacheService
 * and a local StationServer that serves the stream and its stats. Each test starts with the screen
 * opened from the launcher list and both services bound, then checks the track rows, the playback
 * controls, the shuffle and repeat menu, and the Track info dialog. Robolectric only records
 * start-service intents, so idle() hands each one meant for AudioService to the service controller
 * and runs the main looper until none is left. Every UI action is followed by idle() before
 * anything is asserted. ShadowMediaPlayer is given durations so that the times shown can be
 * checked.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio500822Test {
	/**
	 * Loopback URL of the StationServer's stream; it is registered with ShadowMediaPlayer below
	 * and opened directly by the stats test to add a listener.
	 */
	private static final String STREAM = "http://127.0.0.1:" + StationServer.PORT + "/stream";
	/**
	 * Shared by all tests of the class; a test that stops it must start a new one on the same port
	 * before it ends.
	 */
	private static StationServer station;

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> service;
	private AudioCacheService cache;
	private ActivityController<Audio500822> controller;
	private Audio500822 screen;

	@BeforeClass
	public static void startStation() throws Exception {
		station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		station.stop();
	}

	/** The stream plays 10 s, the theme asset 2 s. */
	@Before
	public void openFromTheLauncher() throws IOException {
		// MediaInfo takes a duration and a preparation delay in milliseconds, so the stream lasts
		// 10 000 ms and prepares at once; the 0:10 total shown later comes from this.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Asset descriptors become keys built from their offset, so the key registered for the
		// theme below is the same one the player gets when it opens that asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor theme = app.getAssets().openFd("audio/theme.ogg");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(theme.getFileDescriptor(), theme.getStartOffset(), theme.getLength()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		Intent bind = new Intent(app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, bind).create();
		// Binding AudioService returns this controller's own binder, so the screen and the
		// assertions act on one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.get().onBind(bind));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// AudioCacheService is bound through an exact intent match; onBind receives null because
		// the shadow decides which binder to return.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		open();
	}

	/** Stops the screen: LocalBroadcastManager's one instance outlives the test. */
	@After
	public void close() {
		controller.pause().stop().destroy();
		cache.onDestroy();
	}

	/** Chooses the screen in the launcher and creates the activity it starts. */
	private void open() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		// The screen's row is the index of its class name in the launcher's class array; the label
		// assertion below checks that the list shows rows in that same order.
		int row = Arrays.asList(menu.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Audio500822.class.getName());
		assertEquals("News Radio", list.getItemAtPosition(row).toString());
		list.performItemClick(null, row, row);
		// Builds the activity from the intent the launcher actually started, so the screen gets
		// whatever extras the menu puts in it.
		controller = Robolectric.buildActivity(Audio500822.class, shadowOf(menu).getNextStartedActivity()).setup();
		screen = controller.get();
		idle();
	}

	/** Runs the main looper and hands what the screen sent AudioService to it. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// A delivered command can start more services or post more messages, so the loop drains
		// the queue and idles after each intent; intents for other services are taken off the
		// queue but not delivered.
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
			if (sent.getComponent().getClassName().equals(AudioService.class.getName()))
				service.withIntent(sent).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int position) {
		// Returns the row only if the RecyclerView has laid it out; positions 0 and 1 are laid out
		// after setup.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private void choose(int menuItem) {
		shadowOf(screen).clickMenuItem(menuItem);
		idle();
	}

	/** The current row's title is bold; its state icon shows while its track plays or is paused. */
	private String marked(int position) {
		Typeface title = ((TextView) row(position).findViewById(R.id.row_title)).getTypeface();
		ImageView state = (ImageView) row(position).findViewById(R.id.row_state);
		// For example, the paused current row gives "current " plus the id of ic_media_pause, and
		// a plain row with its icon hidden gives "other".
		return (title != null && title.getStyle() == Typeface.BOLD ? "current" : "other")
				+ (state.getVisibility() == View.VISIBLE ? " " + shadowOf(state.getDrawable()).getCreatedFromResId() : "");
	}

	@Test
	public void listsThePlaylistsTracksByTitle() {
		assertEquals("Live radio", text(row(0), R.id.row_title));
		assertEquals("Station theme", text(row(1), R.id.row_title));
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow() {
		row(0).performClick();
		idle();
		// Moving the clock 3 s forward makes the progress read 0:03 out of the 10 s registered
		// above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(service.get().isPlaying());
		assertEquals(0, service.get().trackIndex);
		assertEquals("Live radio", shown(R.id.track_title));
		assertEquals("0:03", shown(R.id.time_current));
		assertEquals("0:10", shown(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseNextAndPreviousActOnTheServiceAndTheListMarksTheTrack() {
		row(0).performClick();
		idle();
		click(R.id.pause);
		assertTrue(service.get().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Pausing leaves row 0 current and shows the pause drawable as its state icon.
		assertEquals("current " + android.R.drawable.ic_media_pause, marked(0));

		click(R.id.next);
		assertEquals(1, service.get().trackIndex);
		assertEquals("Station theme", shown(R.id.track_title));
		assertEquals("other", marked(0));
		// Next while paused moves the bold mark and the state icon to row 1, and row 0 loses both.
		assertEquals("current " + android.R.drawable.ic_media_play, marked(1));

		click(R.id.prev);
		assertTrue(service.get().isPlaying());
		assertEquals(0, service.get().trackIndex);
		assertEquals("current " + android.R.drawable.ic_media_play, marked(0));
		assertEquals("other", marked(1));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeWhatNextPlaysAndStaySet() {
		row(0).performClick();
		idle();
		// With repeat off and two tracks, the first next goes from 0 to 1 and the second, at the
		// end of the list, stops and stays on 1.
		click(R.id.next);
		click(R.id.next);
		assertEquals(1, service.get().trackIndex);
		assertTrue(service.get().isStopped());

		// Each choice of shuffle makes a new order: wait for the theme first.
		String[] two = {"", ""};
		// A two-entry playlist built only to find a shuffled order whose first pick is index 1;
		// its entries are blank because only the order matters.
		Playlist themeFirst = new Playlist.PlaylistExpander("", "").expand(two, two, two, new String[] {"REMOTE", "REMOTE"}).build();
		themeFirst.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Resetting the index to -1 makes next(MANUAL) return the first pick of the new order;
		// reshuffling repeats until that pick is 1.
		do {
			themeFirst.shuffle();
			themeFirst.setCurrentIndex(-1);
			themeFirst.next(Playlist.AdvanceReason.MANUAL);
		} while (themeFirst.getCurrentIndex() != 1);
		// Choosing shuffle again gives the service a new order, so the choice is repeated until
		// its order matches the one found above.
		do
			choose(R.id.shuffle_mode_on);
		while (!service.get().getPlaylist().hasSameOrder(themeFirst));
		// The service is stopped on track 1 and the order is [1, 0], so next goes to track 0 and
		// plays it.
		click(R.id.next);
		assertEquals(0, service.get().trackIndex);
		assertTrue(service.get().isPlaying());

		// Track 0 is last in the order [1, 0]; with repeat all, next wraps to the first pick,
		// which is 1.
		choose(R.id.repeat_mode_all);
		click(R.id.next);
		assertEquals(1, service.get().trackIndex);

		// The screen is destroyed and opened again from the launcher, so the checked menu items
		// must come from state kept beyond the old activity.
		controller.pause().stop().destroy();
		open();
		// PopupMenu supplies an empty Menu for the screen to inflate and prepare, so the checked
		// state can be read without a toolbar.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	/** Long-presses a row, chooses Track info and gives the dialog's view. */
	private View trackInfo(int position) throws Exception {
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// infoTask stays null when no look-up is started, as after a failed server; otherwise it
		// is awaited for up to 20 s so the dialog holds the fetched stats.
		if (screen.infoTask != null)
			screen.infoTask.get(20, TimeUnit.SECONDS);
		idle();
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void trackInfoOnTheLiveStreamShowsTheStatsTheServerComputed() throws Exception {
		// Keeping this connection open makes the station count one current listener while the
		// stats are fetched.
		try (InputStream listening = new URL(STREAM).openStream()) {
			View info = trackInfo(0);
			String nl = System.getProperty("line.separator");
			assertEquals("Live radio" + nl + nl + station.getSongTitle(), text(info, R.id.title_text));
			// The expected text is built from the same string resources with the server's own
			// figures, e.g. 1 current listener out of getUniqueListeners() unique.
			assertEquals(screen.getString(R.string.metadata_status_online) + nl
					+ screen.getString(R.string.metadata_current_listeners, 1, station.getUniqueListeners()) + nl
					+ screen.getString(R.string.metadata_peak_listeners, station.getPeakListeners()) + nl
					+ screen.getString(R.string.metadata_max_listeners, station.getMaxListeners()) + nl
					+ screen.getString(R.string.metadata_bitrate, station.getBitrate()), text(info, R.id.shoutcast_text));
		}
	}

	/** Without the server the dialog opens without stats, and the stream is not asked again. */
	@Test
	public void trackInfoWithoutTheServerShowsNoStatsAndDoesNotAskAgain() throws Exception {
		// The stopped server makes the look-up fail; the finally block starts a new server so that
		// later tests and stopStation find one running.
		station.stop();
		try {
			View info = trackInfo(0);
			assertEquals("Live radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			// lastBadHtml holds the URL whose look-up failed.
			assertEquals(STREAM, screen.lastBadHtml);
		} finally {
			station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
		}
		// On the second request no task is started, so infoTask stays null and the stats stay
		// hidden.
		ShadowDialog.getLatestDialog().dismiss();
		trackInfo(0);
		assertNull(screen.infoTask);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void gotoCurrentTrackWithNoTrackSaysSo() {
		// Nothing has played yet, so the menu item can only show the no-current-track toast.
		choose(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
