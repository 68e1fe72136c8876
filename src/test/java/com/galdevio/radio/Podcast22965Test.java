/*
 * Exercises the Podcast22965 list and episode screens under Robolectric, with a StationServer
 * serving stubs/station. Each test gets real AudioService and AudioCacheService instances bound to
 * the app. runStartedServices delivers queued service intents: it looks up each target class by
 * name and calls an IntentService's onHandleIntent by reflection. Everything created goes into
 * toClose, which tearDown closes newest first, so screens end before the services they bind.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The podcast screen from the launcher, and its episode screen, against the stand-in station. */
@RunWith(RobolectricTestRunner.class)
public class Podcast22965Test {
	/**
	 * Names port 8777 directly, while the server starts on StationServer.PORT; the two must agree
	 * for these URLs to reach it.
	 */
	private static final String FILES = "http://127.0.0.1:8777/files/";
	private static StationServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Podcast22965> list;
	private final List<AutoCloseable> toClose = new ArrayList<>();

	@BeforeClass
	public static void startStation() throws IOException {
		server = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		server.stop();
	}

	/** Real services for the screens to bind; the episodes play for 10 s. */
	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Each feed episode gets a 10000 ms duration and no preparation delay, which the seek
		// bar's maximum later reflects.
		for (String name : new String[] {"evening-news", "morning-show", "weekend-mix"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + name + ".ogg"), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
		ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
		// Method references turn each destroy into an AutoCloseable, so services and screens share
		// one cleanup list.
		toClose.add(audioController::destroy);
		toClose.add(cacheController::destroy);
		audio = audioController.get();
		cache = cacheController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		Intent startCache = new Intent("com.galdevio.radio.AudioCache.action.START", null, app, AudioCacheService.class);
		// The cache binder is registered for exactly this START intent and its component, and
		// onBind receives that same intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(startCache, startCache.getComponent(), cache.onBind(startCache));
	}

	/** Ends what the test started, so that no receiver or player of it is left behind. */
	@After
	public void tearDown() throws Exception {
		// Reverse order closes the last screen first and the audio service last.
		for (int i = toClose.size() - 1; i >= 0; i--)
			toClose.get(i).close();
	}

	/**
	 * The controller is recorded before setup, so a screen whose setup throws is still closed in
	 * tearDown.
	 */
	private <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		toClose.add(screen);
		return screen.setup();
	}

	/** Hands each service the app started its intent, as the system would, until none is left. */
	private void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// The target is resolved by class name. AudioService and AudioCacheService go to the
			// single instances the screens bind, and every other class is taken to be an
			// IntentService.
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class || type == AudioCacheService.class) {
				(type == AudioService.class ? audio : cache).onStartCommand(intent, 0, 1);
			} else {
				// getDeclaredMethod finds onHandleIntent only where the class itself declares it.
				// setAccessible is needed because IntentService declares it protected. A fresh
				// instance handles each intent, FileDownloader's included, whatever its action.
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get(), intent);
			}
			// Idling after each intent lets the work it posted run, and that work may queue
			// further services for the loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the podcast screen from the main menu and lets it load its feed. */
	private Podcast22965 launch() throws Exception {
		MainMenu menu = show(MainMenu.class, null).get();
		ListView items = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		int row = Arrays.asList(menu.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast22965.class.getName());
		// The launcher row for Podcast22965 must be labelled "Evening Podcast".
		assertEquals("Evening Podcast", items.getItemAtPosition(row).toString());
		items.performItemClick(null, row, row);
		// Stored in list, so open can reach the screen's rows and send the screen to the
		// background.
		list = show(Podcast22965.class, shadowOf(menu).getNextStartedActivity());
		// Services the screen started are run before returning, so the rows are filled when the
		// tests read them.
		runStartedServices();
		return list.get();
	}

	private static List<String> rowTitles(Podcast22965 screen) {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return titles;
	}

	/** Taps a row; the list goes to the background and the episode screen it opened comes up. */
	private Podcast22965_Episode open(int row) throws Exception {
		RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
		rows.findViewHolderForAdapterPosition(row).itemView.performClick();
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		// Pausing and stopping the list mirrors what happens when the episode screen covers it.
		list.pause().stop();
		Podcast22965_Episode episode = show(Podcast22965_Episode.class, intent).get();
		runStartedServices();
		return episode;
	}

	/** Picks the play mode in the settings screen. */
	private void choosePlayMode(String mode) {
		// Opened directly with no intent; the screen stays in toClose until tearDown.
		PodcastPreferences settings = show(PodcastPreferences.class, null).get();
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(mode);
	}

	/** Long-presses the episode's controls and picks an item of the menu they offer. */
	private static void choose(Podcast22965_Episode episode, int itemId) {
		// Builds the context menu without showing a dialog: the episode fills it for its buttons
		// view and then handles the item with the given id. If no item has that id, findItem
		// returns null, and that null is what reaches onContextItemSelected.
		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
		episode.onContextItemSelected(menu.findItem(itemId));
	}

	private static String text(Podcast22965_Episode episode, int id) {
		return ((TextView) episode.findViewById(id)).getText().toString();
	}

	/** Lets the main thread take what other threads post to it until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 1000 times with 10 ms sleeps, about 10 s, idling the main looper each time
		// so results posted from other threads are handled; the final assert fails if the
		// condition never held.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	@Test
	public void listsTheFeedsEpisodes() throws Exception {
		assertEquals(Arrays.asList("Evening News", "Morning Show", "Weekend Mix"), rowTitles(launch()));
	}

	@Test
	public void refreshFetchesTheFeedAgainThroughTheManager() throws Exception {
		Podcast22965 screen = launch();
		// Kept to prove by identity that the refresh installs a new Playlist.
		Playlist before = Podcast22965_PlaylistManager.getCurrentPlaylist();
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The EXPAND request is only queued here, and while it waits the refresh item carries an
		// action view.
		assertEquals("com.galdevio.radio.Podcast22965.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		assertNotNull(refresh.getActionView());
		runStartedServices();
		assertNull(refresh.getActionView());
		Playlist after = Podcast22965_PlaylistManager.getCurrentPlaylist();
		assertNotSame(before, after);
		assertEquals(3, after.size());
		assertEquals(Arrays.asList("Evening News", "Morning Show", "Weekend Mix"), rowTitles(screen));
	}

	@Test
	public void aRowOpensItsEpisode() throws Exception {
		launch();
		Podcast22965_Episode episode = open(1);
		assertEquals("Morning Show", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.description_text).startsWith("Morning Show: "));
	}

	@Test
	public void playStreamsTheEpisodeAndTheControlsFollow() throws Exception {
		launch();
		Podcast22965_Episode episode = open(2);
		episode.findViewById(R.id.play).performClick();
		runStartedServices();
		assertEquals(FILES + "weekend-mix.ogg", audio.getCurrentItem().uri);
		assertTrue(audio.isPlaying() && audio.isStreaming());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		// The seek bar's maximum is the 10000 ms duration given in setUp.
		assertEquals(10000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());

		episode.findViewById(R.id.pause).performClick();
		runStartedServices();
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(episode, R.id.status_text));
	}

	/** In download mode, play downloads the episode; returns its local file. */
	private File download(Podcast22965_Episode episode, String url) throws Exception {
		episode.findViewById(R.id.play).performClick();
		runStartedServices();
		return AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(url);
	}

	@Test
	public void inDownloadModePlayDownloadsWithProgressThenPlaysTheLocalFile() throws Exception {
		launch();
		choosePlayMode("DOWNLOAD");
		Podcast22965_Episode episode = open(1);
		// The downloaded file plays from a local path with no media info of its own, so every
		// source is given the 10 s duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		File file = download(episode, FILES + "morning-show.ogg");
		assertEquals(new File("stubs/station/morning-show.ogg").length(), file.length());
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		assertEquals(TimeFormatter.toProgressValue(file.length()), progress.getMax());
		assertEquals(progress.getMax(), progress.getProgress());
		assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		launch();
		choosePlayMode("DOWNLOAD");
		Podcast22965_Episode episode = open(0);
		final File file = download(episode, FILES + "evening-news.ogg");
		assertTrue(file.exists());
		// Selects the context-menu item with id 19, then waits for the file to vanish and a toast
		// to appear, since deletion may finish off the main thread.
		choose(episode, 19);
		await(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
		assertFalse(cache.isCached(FILES + "evening-news.ogg"));
		assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The feed's episodes download at once, so this episode is the station's stream, which goes
	 * on long enough to be cancelled halfway.
	 */
	@Test
	public void cancelDuringADownloadStopsIt() throws Exception {
		// The play mode is set before the episode screen is created.
		choosePlayMode("DOWNLOAD");
		String url = "http://127.0.0.1:8777/stream";
		// Installs a one-track playlist of the REMOTE stream, with an empty third array, so the
		// episode at TRACK_INDEX 0 is this stream rather than a feed episode.
		Podcast22965_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("com.galdevio.radio.Podcast22965_Episode", "Podcast22965/podcast_playlist_3")
				.expand(new String[] {url}, new String[] {"Live Hour"}, new String[] {""}, new String[] {"REMOTE"}).build());
		final Podcast22965_Episode episode = show(Podcast22965_Episode.class, new Intent(app, Podcast22965_Episode.class).putExtra("TRACK_INDEX", 0)).get();
		runStartedServices();
		episode.findViewById(R.id.play).performClick();
		// Taken straight off the queue, so the download request is not run synchronously on the
		// main thread.
		final Intent request = shadowOf(app).getNextStartedService();
		// One controller owns the downloader, so the worker's onHandleIntent and the later cancel
		// reach the same instance.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
		worker.start();
		// Waits until the status shows the download under way, so the cancel arrives mid-transfer.
		await(() -> text(episode, R.id.status_text).startsWith("Downloading "));

		choose(episode, 13);
		// The cancel intent queued by the menu choice is delivered with startId 2 to the running
		// downloader. runStartedServices is not used, because it would hand the intent to a fresh
		// instance.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		worker.join(10000);
		runStartedServices();
		assertEquals("Download cancelled", text(episode, R.id.status_text));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
		// No file may remain at the TO_PATH the download wrote to.
		assertFalse(new File(request.getStringExtra("com.galdevio.radio.extra.TO_PATH")).exists());
	}

	@Test
	public void thePreferencesItemOpensTheSettings() throws Exception {
		launch();
		shadowOf(list.get()).clickMenuItem(R.id.preferences);
		// Only the started intent is checked; the settings screen itself is not created.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
