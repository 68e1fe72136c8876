/*
 * Drives the Podcast22964 list and episode screens under Robolectric against a StationServer that
 * serves the files of stubs/station on a local port. Real AudioService, AudioCacheService and
 * FileDownloader instances are created for each test and bound to the app. run() acts as the
 * system: it hands each intent the screens start to the matching service and idles the main looper
 * between them. Screens opened through open() are kept so tearDown can end them before the
 * services.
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
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast22964Test {
	/**
	 * The episode that the playback and download tests use; setUp gives the media player a 2000 ms
	 * duration for exactly this URL.
	 */
	private static final String MORNING = "http://127.0.0.1:" + StationServer.PORT + "/files/morning-show.ogg";
	/**
	 * Static, so one server serves every test of the class: it is started before the first test
	 * and stopped after the last.
	 */
	private static StationServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private AudioService audio;
	private AudioCacheService cache;
	private FileDownloader downloader;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The screens bind the real services. */
	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaInfo takes the duration in milliseconds and a preparation delay, here 0, so the
		// player reports 2 s, which the episode shows as "0:02".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MORNING), new ShadowMediaPlayer.MediaInfo(2000, 0));
		AudioCacheService.registerCache("audio_cache.dat", null);
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// Binding AudioService by component hands the screens this same audio instance, so the
		// assertions read the state the screens changed.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		// The cache binder is registered only for this exact intent with the AudioCache START
		// action.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.galdevio.radio.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** So that no screen or service hears the next test's broadcasts. */
	@After
	public void tearDown() {
		// cancelDuringADownloadStopsIt installs a ResponseCache whose get blocks; clearing it
		// keeps later connections in the same JVM from being held there.
		ResponseCache.setDefault(null);
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		downloader.onDestroy();
		cache.onDestroy();
		audio.onDestroy();
	}

	/** Hands what the app started to the real services, as the system would. */
	private void run() {
		// Idling first runs what the screens posted, which is where they start services.
		shadowOf(Looper.getMainLooper()).idle();
		// A service may start further services or post to the main thread, so the queue is drained
		// one intent at a time, with an idle after each. A FileDownloader intent with an action
		// goes to onStartCommand; one without goes to onHandleIntent on this thread, so a download
		// finishes before run returns. Each intent service gets a fresh instance per intent, and
		// intents for any other class are dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
			else if (name.equals(AudioCacheService.class.getName()))
				cache.onStartCommand(intent, 0, 1);
			else if (name.equals(FileDownloader.class.getName()) && intent.getAction() != null)
				downloader.onStartCommand(intent, 0, 1);
			else if (name.equals(FileDownloader.class.getName()))
				downloader.onHandleIntent(intent);
			else if (name.equals(Podcast22964_PlaylistManager.class.getName()))
				Robolectric.buildIntentService(Podcast22964_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			else if (name.equals(AudioCacheLoader.class.getName()))
				Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
			else if (name.equals(AudioCacheSaver.class.getName()))
				Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * When an intent is given, it must target the requested screen, which catches a tap that
	 * opened something else; setup takes the activity through create, start and resume before run
	 * delivers what it started.
	 */
	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		if (intent != null)
			assertEquals(screen.getName(), intent.getComponent().getClassName());
		screens.add(Robolectric.buildActivity(screen, intent).setup());
		run();
		return screen.cast(screens.get(screens.size() - 1).get());
	}

	/** Starts the app and picks the podcast in the main menu. */
	private Podcast22964 openList() {
		Activity menu = open(MainMenu.class, null);
		ListView rows = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		// The row is the position of Podcast22964's class name in the activity_000_classes array,
		// and it is passed as both position and id to the click.
		int row = Arrays.asList(menu.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast22964.class.getName());
		rows.performItemClick(null, row, row);
		return open(Podcast22964.class, shadowOf(menu).getNextStartedActivity());
	}

	private static RecyclerView rows(Podcast22964 list) {
		return (RecyclerView) list.findViewById(R.id.recycler);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Reads only the rows the RecyclerView has laid out as children, not the adapter's whole
	 * count.
	 */
	private static List<String> titles(Podcast22964 list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows(list).getChildCount(); i++)
			titles.add(text(rows(list).getChildAt(i).findViewById(R.id.row_title)));
		return titles;
	}

	private Podcast22964_Episode openEpisode(Podcast22964 list, int position) {
		rows(list).findViewHolderForAdapterPosition(position).itemView.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The row position must arrive as the TRACK_INDEX extra; position 1 is the second episode,
		// shown as "2 of 3".
		assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
		return open(Podcast22964_Episode.class, intent);
	}

	private PodcastPreferences openSettings(Podcast22964 list) {
		list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.preferences));
		return open(PodcastPreferences.class, shadowOf(list).getNextStartedActivity());
	}

	/** The second episode, with download first chosen in the settings before it opens. */
	private Podcast22964_Episode openEpisodeToDownload() {
		Podcast22964 list = openList();
		// The settings screen stays open, and the play mode is set on its fragment's
		// DEFAULT_PLAY_MODE preference before the episode screen is created.
		PodcastPreferences settings = openSettings(list);
		((ListPreference) ((PodcastPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content))
				.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
		return openEpisode(list, 1);
	}

	/** Long-presses the episode's controls and picks the item of the context menu. */
	private static void choose(Podcast22964_Episode episode, String title) {
		episode.findViewById(R.id.buttons).performLongClick();
		// The long-press is expected to show an AlertDialog list. Every entry whose text equals
		// title is clicked, and if none matches, nothing is clicked.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getItemAtPosition(i).toString().equals(title))
				shadowOf(menu).clickOnItem(i);
	}

	@Test
	public void showsTheFeedsEpisodes() {
		assertEquals(Arrays.asList("Evening News", "Morning Show", "Weekend Mix"), titles(openList()));
	}

	@Test
	public void refreshFetchesTheFeedAgainThroughTheManager() {
		Podcast22964 list = openList();
		// Kept to check by identity that the refresh replaces the item objects rather than only
		// redrawing them.
		AudioItem shown = ((AudioListAdapter) rows(list).getAdapter()).getItem(0);
		Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
		// No Shuffle item, which the podcast lists would not handle; Repeat is there.
		assertNull(menu.findItem(R.id.shuffle_mode));
		assertNotNull(menu.findItem(R.id.repeat_mode));
		MenuItem refresh = menu.findItem(R.id.refresh);
		list.onOptionsItemSelected(refresh);
		// While the EXPAND request is still queued, the refresh item shows an action view; peek
		// leaves that intent in the queue for run to deliver.
		assertTrue(refresh.getActionView() != null);
		assertEquals(Podcast22964_PlaylistManager.getPrefix() + "action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		run();
		// Once the manager has handled EXPAND, the action view is cleared.
		assertTrue(refresh.getActionView() == null);
		assertNotSame(shown, ((AudioListAdapter) rows(list).getAdapter()).getItem(0));
		assertEquals(3, titles(list).size());
	}

	@Test
	public void aRowOpensItsEpisode() {
		Podcast22964_Episode episode = openEpisode(openList(), 1);
		assertEquals("Morning Show", text(episode.findViewById(R.id.title_text)));
		assertEquals("2 of 3", text(episode.findViewById(R.id.track_text)));
		assertEquals("Morning Show: 2.0 s of Ogg Vorbis at 23 kbit/s", text(episode.findViewById(R.id.description_text)));
	}

	@Test
	public void playStreamsTheEpisodeAndTheControlsFollow() {
		Podcast22964_Episode episode = openEpisode(openList(), 1);
		episode.findViewById(R.id.play).performClick();
		// The click only queues an AudioService intent; the player is playing only after run
		// delivers it.
		run();
		assertTrue(audio.isPlaying() && audio.isStreaming());
		assertEquals(MORNING, audio.getCurrentItem().uri);
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals("Playing", text(episode.findViewById(R.id.status_text)));
		assertEquals("0:02", text(episode.findViewById(R.id.time_total)));

		episode.findViewById(R.id.pause).performClick();
		run();
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(episode.findViewById(R.id.status_text)));
	}

	@Test
	public void downloadFirstDownloadsWithProgressThenPlaysTheFile() {
		Podcast22964_Episode episode = openEpisodeToDownload();
		// The downloaded file is played from a local path, not from MORNING, so every source is
		// given the same 2 s duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		episode.findViewById(R.id.play).performClick();
		run();
		File file = AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(MORNING);
		assertEquals(new File("stubs/station/morning-show.ogg").length(), file.length());
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		assertEquals(5, progress.getMax());
		assertEquals(5, progress.getProgress());
		assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
	}

	/** The download is held at its connection until the cancel is sent. */
	@Test
	public void cancelDuringADownloadStopsIt() throws InterruptedException {
		Podcast22964_Episode episode = openEpisodeToDownload();
		// connecting opens when the download reaches its connection, and cancelled releases it, so
		// the cancel is sent while the download is known to be in progress.
		final CountDownLatch connecting = new CountDownLatch(1), cancelled = new CountDownLatch(1);
		// HttpURLConnection asks the default ResponseCache for a cached response before fetching.
		// This one blocks there for up to 10 s and then returns null, so the real fetch goes
		// ahead.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				connecting.countDown();
				try {
					cancelled.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return null;
			}

			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		episode.findViewById(R.id.play).performClick();
		// Taken off the queue before run(), so the download request is not handled synchronously
		// on the main thread.
		final Intent request = shadowOf(app).getNextStartedService();
		// The download runs on its own thread, so the main thread is free to show the status and
		// deliver the cancel while the download is blocked.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				downloader.onHandleIntent(request);
			}
		});
		worker.start();
		assertTrue(connecting.await(10, TimeUnit.SECONDS));
		// With the request already taken off the queue, run only lets the screen show the
		// downloading status.
		run();
		assertEquals("Downloading", text(episode.findViewById(R.id.status_text)));

		choose(episode, "Cancel download");
		// The cancel intent carries an action, so run hands it to downloader.onStartCommand while
		// the worker is still blocked.
		run();
		// The connection is released only after the cancel has been delivered; join then waits up
		// to 10 s for the worker to end.
		cancelled.countDown();
		worker.join(10000);
		run();
		assertEquals("Download cancelled", text(episode.findViewById(R.id.status_text)));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(MORNING));
		// TO_PATH names where the download was writing; after a cancel, no file may remain there.
		assertFalse(new File(request.getStringExtra("com.galdevio.radio.extra.TO_PATH")).exists());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws InterruptedException {
		Podcast22964_Episode episode = openEpisodeToDownload();
		episode.findViewById(R.id.play).performClick();
		run();
		File file = AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(MORNING);
		choose(episode, "Delete download");
		// Deletion is awaited by polling up to 1000 times at 10 ms, about 10 s, since the test
		// does not assume it finishes within choose.
		for (int i = 0; i < 1000 && file.exists(); i++)
			Thread.sleep(10);
		run();
		assertFalse(file.exists() || cache.isCached(MORNING));
		assertEquals("Download deleted", text(episode.findViewById(R.id.status_text)));
		assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePreferencesItemOpensTheSettings() {
		PodcastPreferences settings = openSettings(openList());
		assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content) instanceof PodcastPreferencesFragment);
	}
}
