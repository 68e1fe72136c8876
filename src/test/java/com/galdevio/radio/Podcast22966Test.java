/*
 * Runs the Podcast22966 list and episode screens under Robolectric against a StationServer serving
 * stubs/station, with every media source lasting 10 s and AsyncTask work run inline. idle() runs
 * the main looper and routes each started service intent to a real service. start() calls it after
 * every screen comes up, so tests read the settled state. Screens collect in screens for tearDown,
 * and the refresh test swaps the server's folder and restores it in a finally block.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Podcast22966Test {
	private static final String FILES = "http://127.0.0.1:" + StationServer.PORT + "/files/";
	/**
	 * Not final: refreshFetchesTheFeedAgain replaces it with a server on another folder and then
	 * puts back one on stubs/station.
	 */
	private static StationServer station;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private AudioService audio;
	private AudioCacheService cache;
	private Podcast22966 list;

	@BeforeClass
	public static void startStation() throws Exception {
		station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		station.stop();
	}

	/** Every source plays 10 s; the screens bind a real AudioService and AudioCacheService. */
	@Before
	public void setUp() {
		// A provider gives every data source, including downloaded files, a 10000 ms duration and
		// no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The executor runs AsyncTask work directly on the calling thread, so background tasks
		// finish within the looper idle that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.registerCache("audio_cache.dat", null);
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// AudioService is bound under two actions, START and PLAY, and the cache under START. Each
		// intent maps to the instance its component names, and that instance's onBind gets the
		// same intent.
		for (Intent bind : new Intent[] {new Intent("com.galdevio.radio.audio.action.START", null, app, AudioService.class),
				new Intent("com.galdevio.radio.audio.action.PLAY", null, app, AudioService.class),
				new Intent("com.galdevio.radio.AudioCache.action.START", null, app, AudioCacheService.class)})
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
					(bind.getComponent().getClassName().equals(AudioService.class.getName()) ? audio : cache).onBind(bind));
	}

	/** Stops the screens and services, so that none of them hears the next test's broadcasts. */
	@After
	public void tearDown() {
		// Screens are torn down before the services they bound.
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		// Idling here delivers the service intents the screen started while coming up.
		idle();
		return screen.get();
	}

	/** Opens the podcast screen from the launcher's row of it. */
	private void open() {
		MainMenu menu = start(MainMenu.class, null);
		ListView rows = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		int row = java.util.Arrays.asList(menu.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast22966.class.getName());
		// The launcher row for Podcast22966 must read "Weekend Podcast".
		assertEquals("Weekend Podcast", rows.getItemAtPosition(row).toString());
		rows.performItemClick(null, row, row);
		list = start(Podcast22966.class, shadowOf(menu).getNextStartedActivity());
	}

	/** Runs the main looper, handing the services started meanwhile to the real ones as the system would. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// The loop's update step idles the main looper after each intent, so work a service posted
		// runs before the next intent is taken. Every FileDownloader intent goes to a fresh
		// instance's onHandleIntent, which is why the cancel test delivers its cancel to a held
		// instance. Intents for other classes are dropped.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = started.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()))
				audio.onStartCommand(started, 0, 1);
			else if (name.equals(AudioCacheService.class.getName()))
				cache.onStartCommand(started, 0, 1);
			else if (name.equals(Podcast22966_PlaylistManager.class.getName()))
				Robolectric.buildIntentService(Podcast22966_PlaylistManager.class, started).create().get().onHandleIntent(started);
			else if (name.equals(AudioCacheLoader.class.getName()))
				Robolectric.buildIntentService(AudioCacheLoader.class, started).create().get().onHandleIntent(started);
			else if (name.equals(AudioCacheSaver.class.getName()))
				Robolectric.buildIntentService(AudioCacheSaver.class, started).create().get().onHandleIntent(started);
			else if (name.equals(FileDownloader.class.getName()))
				Robolectric.buildIntentService(FileDownloader.class, started).create().get().onHandleIntent(started);
		}
	}

	private RecyclerView rows() {
		return (RecyclerView) list.findViewById(R.id.recycler);
	}

	private String title(int row) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so only
		// visible rows can be read.
		return ((TextView) rows().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Taps the episode's row; the launch passes the interstitial stand-in. */
	private Podcast22966_Episode episode(int row) {
		rows().findViewHolderForAdapterPosition(row).itemView.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The tapped row must arrive as TRACK_INDEX; row 1 shows as "2 of 3".
		assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
		return start(Podcast22966_Episode.class, intent);
	}

	/** Long-presses the episode's controls and picks the entry of their context menu. */
	private void choose(Podcast22966_Episode screen, String entry) {
		// Here the long-press is on the play button. Adapter items are compared by text and every
		// match is clicked; the idle afterwards lets the choice's work finish before the caller
		// asserts.
		screen.findViewById(R.id.play).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(entry))
				shadowOf(menu).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses "download, then play" in the settings screen that the podcast screen's preferences item opens. */
	private void downloadFirst() {
		// Reached through the list's preferences item, so the menu wiring is exercised too.
		shadowOf(list).clickMenuItem(R.id.preferences);
		PodcastPreferences settings = start(PodcastPreferences.class, shadowOf(list).getNextStartedActivity());
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
	}

	@Test
	public void listsTheFeedsEpisodes() {
		open();
		assertEquals(3, rows().getAdapter().getItemCount());
		assertEquals("Evening News", title(0));
		assertEquals("Morning Show", title(1));
		assertEquals("Weekend Mix", title(2));
	}

	@Test
	public void refreshFetchesTheFeedAgain() throws Exception {
		// A temporary copy holding only two of the three episodes lets the refresh add the third.
		Path folder = Files.createTempDirectory("station");
		for (String name : new String[] {"evening-news.ogg", "morning-show.ogg"})
			Files.copy(new File("stubs/station", name).toPath(), folder.resolve(name));
		// The shared server is stopped first so the new one can take the same port.
		station.stop();
		station = new StationServer(folder.toFile()).start(StationServer.PORT);
		try {
			open();
			assertEquals(2, rows().getAdapter().getItemCount());
			Files.copy(new File("stubs/station/weekend-mix.ogg").toPath(), folder.resolve("weekend-mix.ogg"));
			shadowOf(list).clickMenuItem(R.id.refresh);
			idle();
			assertEquals(3, rows().getAdapter().getItemCount());
			assertEquals("Weekend Mix", title(2));
		} finally {
			// Restores a server on stubs/station even if an assertion failed, so later tests see
			// all three episodes.
			station.stop();
			station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
		}
	}

	@Test
	public void aRowOpensItsEpisode() {
		open();
		Podcast22966_Episode screen = episode(1);
		assertEquals("Morning Show", text(screen, R.id.title_text));
		assertEquals("2 of 3", text(screen, R.id.track_text));
		assertTrue(text(screen, R.id.description_text).startsWith("Morning Show: "));
	}

	@Test
	public void playStreamsTheEpisodeAndTheControlsFollow() {
		open();
		Podcast22966_Episode screen = episode(2);
		click(screen, R.id.play);
		idle();
		assertTrue(audio.isPlaying());
		assertTrue(audio.isStreaming());
		assertEquals(FILES + "weekend-mix.ogg", audio.getCurrentItem().uri);
		// Advancing the looper clock by 3 s while playing makes the elapsed time read "0:03"; the
		// total "0:10" is the 10000 ms duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("0:03", text(screen, R.id.time_current));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertEquals("Playing", text(screen, R.id.status_text));
		click(screen, R.id.pause);
		idle();
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadFirstDownloadsWithProgressThenPlaysTheFile() {
		open();
		downloadFirst();
		Podcast22966_Episode screen = episode(1);
		click(screen, R.id.play);
		idle();
		long size = new File("stubs/station/morning-show.ogg").length();
		assertEquals(size, AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(FILES + "morning-show.ogg").length());
		ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
		// The bar counts whole KiB by integer division: a 5,500-byte file would give 5,500 / 1024
		// = 5 for both maximum and progress.
		assertEquals(size / 1024, progress.getMax());
		assertEquals(size / 1024, progress.getProgress());
		assertTrue(audio.isPlaying());
		assertTrue(audio.isPlayingFromCache());
		assertEquals(FILES + "morning-show.ogg", audio.getCurrentItem().uri);
	}

	@Test
	public void cancelDuringADownloadStopsIt() throws Exception {
		open();
		downloadFirst();
		Podcast22966_Episode screen = episode(2);
		click(screen, R.id.play);
		// Only the looper is idled, not idle(), so the download request stays queued and is taken
		// out next by hand.
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(app).getNextStartedService();
		// The same controller later receives the cancel, so it reaches the instance the worker is
		// running.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
		// The download's connection waits here until the cancel is chosen.
		CountDownLatch connecting = new CountDownLatch(1), cancelled = new CountDownLatch(1);
		// The default selector is saved so the finally block can put it back for later tests.
		ProxySelector proxies = ProxySelector.getDefault();
		// HttpURLConnection asks the default ProxySelector which proxy to use when connecting.
		// This one opens connecting, blocks until cancelled opens, then connects directly with
		// NO_PROXY.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				connecting.countDown();
				try {
					cancelled.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			worker.start();
			// Waits with no timeout until the worker has reached its connection.
			connecting.await();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Downloading", text(screen, R.id.status_text));
			choose(screen, "Cancel download");
			// The cancel intent the menu queued is delivered by hand with startId 2, since idle()
			// would give it to a fresh instance.
			downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		} finally {
			// Released in finally, so the worker cannot stay blocked forever and the proxy
			// selector is restored even when an assertion above fails.
			cancelled.countDown();
			worker.join(10000);
			ProxySelector.setDefault(proxies);
		}
		idle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(FILES + "weekend-mix.ogg"));
		assertEquals("Download cancelled", text(screen, R.id.status_text));
		// After a cancel, the cache must offer no downloaded file, and no file may remain at
		// TO_PATH.
		assertNull(AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(FILES + "weekend-mix.ogg"));
		assertFalse(new File(request.getStringExtra("com.galdevio.radio.extra.TO_PATH")).exists());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		open();
		downloadFirst();
		Podcast22966_Episode screen = episode(1);
		click(screen, R.id.play);
		idle();
		File file = AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(FILES + "morning-show.ogg");
		assertTrue(file.exists());
		choose(screen, "Delete download");
		// The file must be gone as soon as choose returns, with no polling.
		assertFalse(file.exists());
		assertNull(AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(FILES + "morning-show.ogg"));
		assertEquals("Download deleted", text(screen, R.id.status_text));
		assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
	}
}
