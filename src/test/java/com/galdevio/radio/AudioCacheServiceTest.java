/*
 * Robolectric tests of the audio cache service against a local StationServer that serves the files
 * under stubs/station. The tests cover four things: a download kept across a service restart,
 * played from the cache and then deleted; a DOWNLOAD that arrives before a cache is chosen; a
 * cancelled stream; and a failed download. Every test starts the cache as a fresh process would
 * and records the local broadcasts. The intent services the app queues are run one at a time by
 * calling onHandleIntent on the test thread, and the main looper is idled after each so their
 * results reach the cache.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.galdevio.radio.CacheItem.CacheState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Uses the same port that startServer listens on, so every URL built from it reaches that
	 * server.
	 */
	private static final String SERVER = "http://127.0.0.1:" + StationServer.PORT;
	/**
	 * Static, so one server serves the whole class: it is started before the first test and
	 * stopped after the last.
	 */
	private static StationServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by recorder as broadcasts are delivered on the main looper, and cleared at the end of
	 * startCache so a test sees only broadcasts caused by its own steps.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Set before startCache, so the service already sees mounted external storage when it is
		// created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter("com.galdevio.radio.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.galdevio.radio.AudioCache.broadcast.DELETED");
		filter.addAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
		// A filter matches only if it holds every category the intent carries, so this lets
		// broadcasts that carry CATEGORY_DEFAULT reach recorder.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		startCache();
	}

	@After
	public void tearDown() {
		controller.destroy();
		// Unregistered after every test, because the next test registers a new copy of the same
		// receiver.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	/** Starts and binds the cache as the podcast screens do, in a new process: no cache in memory. */
	private void startCache() {
		AudioCacheService.registerCache("audio_cache.dat", null);
		Intent intent = new Intent("com.galdevio.radio.AudioCache.action.START", null, app, AudioCacheService.class);
		controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		// The binder keeps a reference to its service, and the test drives that instance as a
		// bound screen would.
		cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(intent)).serviceRef.get();
		cache.setCurrent("audio_cache.dat");
		cache.mergeAndDelete("Podcast22964_cache.dat");
		// Runs the services that starting and merging queued before the test acts; the broadcasts
		// they sent are then dropped on the next line.
		runStartedServices();
		broadcasts.clear();
	}

	/** Runs the services the app started, one after another as their worker thread would. */
	private void runStartedServices() {
		// getNextStartedService removes the intent it returns, so the loop also reaches services
		// that the ones it runs start, and it ends when the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioCacheLoader.class.getName())) {
				// Only these three classes are run; any other queued start is taken off the queue
				// and ignored.
				Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(FileDownloader.class.getName())) {
				Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
			}
			// Delivers what the service just posted to the main thread, such as a DOWNLOADED
			// broadcast, before the next queued service runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Returns the first recorded broadcast with that action, or null if none came.
	 */
	private Intent received(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(action)) {
				return intent;
			}
		}
		return null;
	}

	/** Lets the main thread take what other threads post to it until the broadcast comes. */
	private Intent await(String action) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 s, then it returns null so the assertion fails
		// instead of the test hanging.
		for (int i = 0; i < 1000 && received(action) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return received(action);
	}

	@Test
	public void keepsADownloadAcrossARestartUntilDeleted() throws InterruptedException {
		String url = SERVER + "/files/morning-show.ogg";
		// The download only queues a FileDownloader intent; runStartedServices then performs the
		// whole download on this thread.
		assertTrue(cache.download(url, false));
		runStartedServices();

		assertNotNull(received("com.galdevio.radio.FileDownloader.broadcast.PROGRESS"));
		assertEquals(url, received("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.galdevio.radio.extra.FROM_URI"));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
		File file = AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(url);
		// The cached copy must be byte-for-byte as long as the file the server sent.
		assertEquals(new File("stubs/station/morning-show.ogg").length(), file.length());

		// Destroying and restarting drops the cache held in memory, so the next checks are
		// answered from what was saved.
		controller.destroy();
		startCache();
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
		assertEquals(file, AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(url));
		// Asked again, the cached copy is reported and the download notification goes.
		assertTrue(cache.download(url, false));
		assertTrue(shadowOf(controller.get()).isForegroundStopped());

		// A podcast screen's PLAY makes AudioService play the downloaded copy: only it is playable.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		audio.setPlaylist(new Playlist.PlaylistExpander("Podcast22964_Episode", "podcast").expand(new String[] {url}, new String[] {"Morning Show"}, new String[] {""}, new String[] {"REMOTE"}).build());
		audio.setAutoPlay(true);
		audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class).putExtra("com.galdevio.radio.extra.TRACK_INDEX", 0), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertTrue(audio.isPlayingFromCache());
		audio.onDestroy();

		// Deletion finishes through the main looper, so await idles it until DELETED arrives
		// before the file and entry are checked.
		assertTrue(cache.deleteDownload(url));
		assertNotNull(await("com.galdevio.radio.AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		assertNull(AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(url));
	}

	@Test
	public void aDownloadAskedForBeforeTheCacheIsChosenIsKept() {
		// The service built in setUp is destroyed so that a new one can be created with a DOWNLOAD
		// intent instead of START. setCurrent is called only after startCommand, so the request
		// arrives before any cache is chosen.
		controller.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		String url = SERVER + "/files/weekend-mix.ogg";
		Intent download = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra("com.galdevio.radio.extra.FROM_URI", url);
		controller = Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1);
		cache = controller.get();
		cache.setCurrent("audio_cache.dat");
		runStartedServices();
		assertTrue(cache.contains(url));
	}

	@Test
	public void aCancelledOrFailedDownloadLeavesNoFile() throws InterruptedException {
		// The live stream never ends, so it is still downloading when the cancel comes.
		String stream = SERVER + "/stream";
		cache.download(stream, false);
		// The downloader intent is taken here rather than through runStartedServices, which would
		// block forever reading the endless stream.
		final Intent request = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		final FileDownloader running = downloader.get();
		// onHandleIntent runs on its own thread while the main thread idles in await and later
		// delivers the cancel.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				running.onHandleIntent(request);
			}
		});
		worker.start();
		assertNotNull(await("com.galdevio.radio.FileDownloader.broadcast.PROGRESS"));
		cache.cancelDownload(stream);
		// The cancel queues a second FileDownloader intent; starting it on the same instance that
		// is still downloading on the worker lets that running download see it.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Bounded at 10 s so that a download which ignores the cancel cannot hang the test.
		worker.join(10000);
		runStartedServices();
		assertEquals(CacheState.CANCELLED, cache.getStatus(stream));
		assertNull(received("com.galdevio.radio.AudioCache.broadcast.ERROR"));
		// TO_PATH is where the downloader was writing the stream, so a partial file must not be
		// left there.
		assertFalse(new File(request.getStringExtra("com.galdevio.radio.extra.TO_PATH")).exists());

		String missing = SERVER + "/files/missing.ogg";
		cache.download(missing, false);
		runStartedServices();
		assertEquals(CacheState.ERROR, cache.getStatus(missing));
		Intent error = received("com.galdevio.radio.AudioCache.broadcast.ERROR");
		assertEquals(missing, error.getStringExtra("com.galdevio.radio.extra.FROM_URI"));
		// The error message carries the URL that failed.
		assertEquals(missing, error.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE"));
		assertNull(AudioCacheService.getCache("audio_cache.dat").getDownloadedFile(missing));
		assertNull(received("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED"));

		// The downloader goes on with the downloads queued behind the cancelled one.
		String next = SERVER + "/files/evening-news.ogg";
		cache.download(next, false);
		// The same instance that handled the cancel runs the next request, showing the cancel does
		// not carry over to later downloads.
		running.onHandleIntent(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(next));
	}
}
