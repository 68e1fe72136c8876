/*
 * Tests the tasks that look up what is playing. ShoutcastMetadataTask runs against StationServer
 * and against a throwaway HttpServer whose /7.html reply can be changed. AssetInfoTask reads a
 * bundled asset whose tags are planted in Robolectric's MediaMetadataRetriever shadow, and
 * FileInfoTask gets a URL the shadow is told to fail. Each task is run and waited for, and then
 * the main looper is idled, because the listener is only called once the looper runs. lookUp
 * gathers the listener's calls into one list.
 */
package com.galdevio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * One server serves the whole class on the fixed StationServer.PORT; it starts before the
	 * first test and stops after the last.
	 */
	private static StationServer station;

	@BeforeClass
	public static void startStation() throws Exception {
		// The relative folder is resolved against the working directory, so the tests must run
		// from the folder that holds stubs/station.
		station = new StationServer(new File("stubs/station")).start(StationServer.PORT);
	}

	@AfterClass
	public static void stopStation() {
		station.stop();
	}

	/** What the listener heard, in order: stats, or the url and code of an error. */
	private static List<Object> lookUp(String streamUrl) throws Exception {
		final List<Object> heard = new ArrayList<>();
		ShoutcastMetadataTask task = new ShoutcastMetadataTask(new TrackInfoTask.PlaybackListener() {
			@Override
			public void onTrackLoaded(ListenerStats stats) {
				heard.add(stats);
			}

			@Override
			public void onError(String url, int code) {
				heard.add(url);
				heard.add(code);
			}
		});
		// get waits up to 20 s for the background work and throws TimeoutException if the task
		// hangs.
		task.execute(streamUrl).get(20, TimeUnit.SECONDS);
		// Nothing may be heard before the main looper runs: results are posted to the main thread,
		// not given from the worker.
		assertTrue(heard.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	@Test
	public void shoutcastTaskGivesTheStatsTheStreamServerComputed() throws Exception {
		// Opening /stream first and holding it open makes this test one listener, so the stats
		// report exactly one current listener and a song being played.
		HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:" + StationServer.PORT + "/stream").openConnection();
		try (InputStream stream = listener.getInputStream()) {
			List<Object> heard = lookUp("http://127.0.0.1:" + StationServer.PORT + "/stream");
			assertEquals(1, heard.size());
			ListenerStats stats = (ListenerStats) heard.get(0);
			assertEquals(1, stats.currentListeners);
			// The fields are compared with the server's own getters rather than fixed numbers,
			// since the title and bit rate depend on the files in stubs/station.
			assertEquals(station.getCurrentListeners(), stats.currentListeners);
			assertEquals(station.getPeakListeners(), stats.peakListeners);
			assertEquals(station.getUniqueListeners(), stats.uniqueListeners);
			assertEquals(station.getMaxListeners(), stats.maxListeners);
			assertEquals(station.getBitrate(), stats.bitrate);
			assertEquals(station.getSongTitle(), stats.getSongTitle());
			assertEquals(1, stats.streamStatus);
		} finally {
			listener.disconnect();
		}
	}

	@Test
	public void shoutcastTaskKeepsCommasInTheTitleAndTellsABadReplyAndAServerThatIsDown() throws Exception {
		// The reply sits in an array so the handler lambda, which can only capture effectively
		// final variables, reads the replacement set later. The title, the last of the fields,
		// itself holds a comma.
		final String[] reply = {"<html><body>2,1,3,32,2,128,Artist, Song</body></html>"};
		// Port 0 lets the system pick a free port, which is read back from getAddress. The task
		// gets the /stream URL but only /7.html is served, so the task must derive the stats page
		// from the stream URL.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/7.html", exchange -> {
			byte[] page = reply[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		String url = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
		try {
			// Six fields come before the title, so "Artist, Song" must come back whole rather than
			// cut at its comma.
			assertEquals("Artist, Song", ((ListenerStats) lookUp(url).get(0)).getSongTitle());
			// A page without the comma-separated fields, expected to give error code -3.
			reply[0] = "<html><body>Welcome, listener</body></html>";
			List<Object> heard = lookUp(url);
			assertEquals(url, heard.get(0));
			// On an error the listener hears onError with the URL and a code, and then
			// onTrackLoaded with ListenerStats.empty(). That is the same instance each time, hence
			// assertSame.
			assertEquals(-3, heard.get(1));
			assertSame(ListenerStats.empty(), heard.get(2));
		} finally {
			other.stop(0);
		}
		// The server is stopped, so the connection itself fails and the code is -1 instead of -3.
		List<Object> heard = lookUp(url);
		assertEquals(url, heard.get(0));
		assertEquals(-1, heard.get(1));
		assertSame(ListenerStats.empty(), heard.get(2));
	}

	@Test
	public void assetTaskReadsTheAssetsTags() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio/jingle.ogg");
		// The shadow keys metadata by data source, so this one is built from the same descriptor,
		// offset and length the task is expected to pass.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Show");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		final TrackMetadata[] heard = new TrackMetadata[1];
		new AssetInfoTask(metadata -> heard[0] = metadata).execute(file).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Morning Show", heard[0].title);
		assertEquals("The Station", heard[0].artist);
		assertEquals("Mornings", heard[0].album);
		assertEquals("2024", heard[0].year);
	}

	@Test
	public void fileTaskGivesNullForAFileItCannotRead() throws Exception {
		String url = "http://127.0.0.1:" + StationServer.PORT + "/files/missing.ogg";
		// The shadow throws this when a retriever is given this URL, so the task meets a read
		// failure without any request reaching the server.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("no such file"));
		final List<TrackMetadata> heard = new ArrayList<>();
		new FileInfoTask(metadata -> heard.add(metadata)).execute(url).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// The failure reaches the listener as a single null, neither as an exception nor as
		// silence.
		assertEquals(Collections.singletonList(null), heard);
	}
}
