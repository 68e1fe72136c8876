/*
 * Robolectric tests of the podcast playlist managers. Each one is an intent service sent LOAD,
 * SAVE or EXPAND intents as a screen would send them, with onHandleIntent called on the test
 * thread. A screen's manager reports progress in two ways: it writes status strings to its own
 * SharedPreferences, and it sends local broadcasts. listen records both in order, so each test
 * checks a full sequence, such as an EXPAND followed by its save, or a LOAD of a missing, stale or
 * fresh file. The feed is fetched from a local StationServer, which one test stops to make the
 * fetch fail.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The podcast screens' playlist managers, sent the intents the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix shared by the extras the managers read and by the STATUS extra on their broadcasts.
	 */
	private static final String EXTRA = "com.galdevio.radio.PlaylistManager.extra.";
	private static StationServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	/** The broadcasts heard, as "ACTION STATUS". */
	private final List<String> heard = new ArrayList<String>();
	/** The statuses the manager stored, in order. */
	private final List<String> statuses = new ArrayList<String>();
	/**
	 * Records the string stored under each changed key; the managers' status writes appear here in
	 * order.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener statusListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			statuses.add(preferences.getString(key, null));
		}
	};

	@BeforeClass
	public static void startStation() throws Exception {
		server = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		server.stop();
	}

	@Test
	public void expandsTheFeedIntoItsEpisodesSavesThemAndLoadsThemBack() {
		listen("Podcast22964");
		// The seed supplies the id, name, source, shuffle and repeat modes that make up the first
		// described line after expansion.
		Podcast22964_PlaylistManager.setPlaylist(seed("Podcast22964", "podcast_playlist_2"));
		Intent expand = expandIntent("Podcast22964", Podcast22964_PlaylistManager.class);
		Robolectric.buildIntentService(Podcast22964_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
		shadowOf(Looper.getMainLooper()).idle();

		Playlist expanded = Podcast22964_PlaylistManager.getPlaylist();
		List<String> tracks = describe(expanded);
		// SHUFFLE and OFF are the seed's shuffle and repeat modes, carried through the expansion.
		assertEquals("com.galdevio.radio.Podcast22964_Episode Podcast22964/podcast_playlist_2 MANUAL SHUFFLE OFF", tracks.get(0));
		String[][] episodes = {{"evening-news", "Evening News", "Mon, 01"}, {"morning-show", "Morning Show", "Tue, 02"}, {"weekend-mix", "Weekend Mix", "Wed, 03"}};
		// One header line for the playlist, plus one line per episode.
		assertEquals(episodes.length + 1, tracks.size());
		for (int i = 0; i < episodes.length; i++)
			assertTrue(tracks.get(i + 1), tracks.get(i + 1).startsWith("REMOTE http://127.0.0.1:8777/files/" + episodes[i][0] + ".ogg|"
					+ episodes[i][1] + "|Station|" + episodes[i][2] + " Jan 2024 12:00:00 +0000|" + episodes[i][1] + ": "));

		Intent load = loadIntent("Podcast22964", Podcast22964_PlaylistManager.class);
		Robolectric.buildIntentService(Podcast22964_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		// The load builds a new Playlist from the saved file whose description matches the
		// expanded one line for line.
		assertNotSame(expanded, Podcast22964_PlaylistManager.getPlaylist());
		assertEquals(tracks, describe(Podcast22964_PlaylistManager.getPlaylist()));
		assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED", "LOADING", "FRESH"), statuses);
		// Successful broadcasts carry no STATUS extra, so each is recorded with null.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), heard);
	}

	@Test
	public void aMissingFileIsNotFoundAndOneSavedMoreThanADayAgoIsStale() throws Exception {
		listen("Podcast22965");
		Intent load = loadIntent("Podcast22965", Podcast22965_PlaylistManager.class);
		// Nothing has been saved for this screen yet, so the first LOAD finds no file.
		Robolectric.buildIntentService(Podcast22965_PlaylistManager.class, load).create().get().onHandleIntent(load);

		Podcast22965_PlaylistManager.setCurrentPlaylist(seed("Podcast22965", "podcast_playlist_3"));
		Intent save = intent("Podcast22965", "SAVE", Podcast22965_PlaylistManager.class);
		Robolectric.buildIntentService(Podcast22965_PlaylistManager.class, save).create().get().onHandleIntent(save);
		File file = app.getFileStreamPath("Podcast22965_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves the saved timestamp back 25 hours, past the 24 h (86400000 ms) limit that
		// loadIntent sets, so the next LOAD reports STALE.
		json.put("timestamp", json.getLong("timestamp") - 25 * 60 * 60 * 1000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		Robolectric.buildIntentService(Podcast22965_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "SAVING", "SAVED", "LOADING", "STALE"), statuses);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED null", "PLAYLIST_NOT_LOADED STALE"), heard);
	}

	@Test
	public void aFeedThatCannotBeFetchedLeavesErrorExpanding() throws Exception {
		listen("Podcast22966");
		Playlist seed = seed("Podcast22966", "podcast_playlist_4");
		Podcast22966_PlaylistManager.setCurrentPlaylist(seed);
		Intent expand = expandIntent("Podcast22966", Podcast22966_PlaylistManager.class);
		// The server is stopped so the feed fetch fails. The finally block restarts it for later
		// tests and for the stop in stopStation.
		server.stop();
		try {
			Robolectric.buildIntentService(Podcast22966_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
		} finally {
			server.start(StationServer.PORT);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("EXPANDING", "ERROR_EXPANDING"), statuses);
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
		// A failed expansion leaves the seeded playlist object in place.
		assertSame(seed, Podcast22966_PlaylistManager.getCurrentPlaylist());
	}

	/** Hears the manager's broadcasts and the statuses it stores. */
	private void listen(String screen) {
		final String broadcast = "com.galdevio.radio." + screen + ".PlaylistManager.broadcast.";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(broadcast + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the action prefix, so a save is recorded as "PLAYLIST_SAVED null".
				heard.add(intent.getAction().substring(broadcast.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
		// Each screen's manager keeps its statuses in its own preferences file, named after the
		// screen.
		app.getSharedPreferences("com.galdevio.radio." + screen + ".PlaylistManager", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(statusListener);
	}

	/** The playlist a podcast screen hands its manager before EXPAND. */
	private Playlist seed(String screen, String name) {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		// The fields are set directly, rather than through expand, so the playlist starts with no
		// tracks.
		builder.name = screen + "/" + name;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = "com.galdevio.radio." + screen + "_Episode";
		return builder.build();
	}

	private Intent intent(String screen, String action, Class<?> manager) {
		return new Intent("com.galdevio.radio." + screen + ".PlaylistManager.action." + action, null, app, manager)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	/** The screen's LOAD: a file up to a day old. */
	private Intent loadIntent(String screen, Class<?> manager) {
		// 86400000 ms is 24 hours.
		return intent(screen, "LOAD", manager).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
	}

	/** The screen's EXPAND of its four track arrays, saved afterwards. */
	private Intent expandIntent(String screen, Class<?> manager) {
		Intent intent = intent(screen, "EXPAND", manager).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
			intent.putExtra(EXTRA + array[0] + "_RES_ID", app.getResources().getIdentifier(screen + "_track_" + array[1], "array", app.getPackageName()));
		return intent;
	}

	/** The playlist's own fields, then each track's. */
	private static List<String> describe(Playlist playlist) {
		List<String> lines = new ArrayList<String>();
		lines.add(playlist.id + " " + playlist.name + " " + playlist.source + " " + playlist.shuffleMode + " " + playlist.repeatMode);
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			// Fields are joined with "|" so one startsWith can check a prefix of them; the
			// duration comes last.
			lines.add(item.type + " " + item.uri + "|" + item.title + "|" + item.artist + "|" + item.date + "|" + item.description + "|" + item.album + "|" + item.duration);
		}
		return lines;
	}
}
