/*
 * doInBackground fetches and parses the stats line, and onPostExecute reports the result to the
 * PlaybackListener. The url and error fields carry the request URL and a failure code from
 * doInBackground to onPostExecute: -1 for a network failure and -3 for a body that does not parse.
 */
package com.galdevio.radio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener stats of a live stream's server: execute(streamUrl) fetches /7.html of the
 * stream's scheme, host and port, whose body is
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String, ListenerStats> {
	private final PlaybackListener listener;
	private String url;
	private int error;

	public ShoutcastMetadataTask(PlaybackListener listener) {
		this.listener = listener;
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		url = urls[0];
		StringBuilder html = new StringBuilder();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// The server gives the stats line to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Allows 15 s to connect and 15 s for each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
				// readLine drops line breaks, so the lines are joined without separators.
				for (String line; (line = reader.readLine()) != null; )
					html.append(line);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = -1;
			return null;
		}
		// At most 7 fields, so that commas in the song title stay in it.
		String[] fields = html.toString().replaceAll("<[^>]*>", "").split(",", 7);
		// Six fields is the minimum, because the song title is optional.
		if (fields.length < 6) {
			error = -3;
			return null;
		}
		try {
			ListenerStats stats = new ListenerStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.streamStatus = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			// The title is kept untrimmed. A six-field line leaves songTitle at its default.
			if (fields.length == 7)
				stats.songTitle = fields[6];
			return stats;
		} catch (NumberFormatException e) {
			error = -3;
			return null;
		}
	}

	/** A failure is told with its code, then the dialog gets empty stats. */
	@Override
	protected void onPostExecute(ListenerStats stats) {
		if (stats == null) {
			// The url is null only if doInBackground never ran.
			listener.onError(url, error);
			stats = ListenerStats.empty();
		}
		listener.onTrackLoaded(stats);
	}
}
