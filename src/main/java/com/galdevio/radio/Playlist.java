/*
 * Holds a screen's tracks and moves through them: next and previous map the current row to a play
 * position, through the shuffled order when one fits, step it, and map the result back to a row.
 * PlaylistLoader saves and restores a playlist as JSON in the app's files, while PlaylistExpander
 * builds one from resource arrays and fetches a feed for each FEED entry. Both keep a LoaderState
 * that callers poll, and the expander's cancel may come from another thread.
 */
package com.galdevio.radio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes that next
 * and previous follow.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * ONE_TRACK holds the track only when it ends by itself; a manual next still moves on.
	 */
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** Whether the screen lets the playlist play on by itself or the user picks each track. */
	public enum PlaylistSource {
		AUTOMATIC,
		MANUAL
	}

	/** Why the playlist moves on: the user asked, or the track came to its end. */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	/** The class name of the screen that owns the playlist (the episode screen for podcasts). */
	public String id;
	public String name;
	/** The asset folder that asset tracks' paths are relative to; "" for none. */
	public String folder = "";
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The playback state of the service when this playlist was last handed over. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Rows in playlist order; every index in this class is a position in this list.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; setCurrentIndex does not check the range, and getCurrentItem
	 * gives null for a row out of range.
	 */
	private int currentIndex = -1;
	/** The play order while shuffled: order[n] is the index of the n-th track to play. */
	private int[] order;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Whether the screen's tracks name a feed, which the playlist manager has to expand. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		// Only the track types array is read; the result is true as soon as any entry is the FEED
		// name.
		return Arrays.asList(context.getResources().getStringArray(trackTypesResId)).contains(AudioItem.TrackType.FEED.name());
	}

	/** Called before a screen hands its playlist to the service; nothing needs syncing here. */
	public static void syncState() {
	}

	/** The same playlist: both have the same owner id. */
	public boolean matches(Playlist other) {
		// Compares owners only, so two playlists of the same screen match even with different
		// tracks.
		return other != null && id.equals(other.id);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at a row, null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// Excluding -1 keeps "no current track" from matching the -1 that indexOf gives for not
		// found.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		// The first row whose item matches wins, so duplicates always resolve to the earliest row.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).matches(item))
				return i;
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/** Makes a new random play order; next and previous follow it while the mode is SHUFFLE. */
	public void shuffle() {
		// Permutes the rows 0 to n-1; for three items the order might be {2, 0, 1}. The current
		// index is left as it is, so the current track may sit anywhere in the new order.
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			indexes.add(i);
		Collections.shuffle(indexes);
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = indexes.get(i);
	}

	public boolean hasSameOrder(Playlist other) {
		// Two playlists that were never shuffled both have null orders and count as the same.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Moves to the next track. A track that ends repeats under ONE_TRACK; past the last track the
	 * playlist starts again under ALL_TRACKS and stops (false) otherwise.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		// Returning true without moving keeps currentIndex, so the same track plays again; with no
		// current track the repeat does not apply.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		// With order {2, 0, 1} and current row 0, positionOf gives 1, plus 1 is 2, and trackAt(2)
		// gives row 1; with no current track positionOf gives -1, so the first position plays.
		int position = positionOf(currentIndex) + 1;
		// With three items at position 2, position 3 is past the end: ALL_TRACKS goes back to
		// position 0, and the other modes return false and leave the index as it was.
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Moves to the previous track; before the first it wraps under ALL_TRACKS and stays otherwise. */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		int position = positionOf(currentIndex) - 1;
		// Under OFF or ONE_TRACK the first track stays current, and with no current track position
		// -2 also lands on 0; true is returned either way.
		if (position < 0)
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		currentIndex = trackAt(position);
		return true;
	}

	private boolean isShuffled() {
		// The order is null until shuffle runs; the length check keeps order[position] in range
		// after tracks are added or removed without a new shuffle.
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
	}

	private int positionOf(int index) {
		if (!isShuffled() || index == -1)
			return index;
		for (int i = 0; i < order.length; i++)
			if (order[i] == index)
				return i;
		// A row missing from the order gives -1, so next starts again at the first position.
		return -1;
	}

	private int trackAt(int position) {
		return isShuffled() ? order[position] : position;
	}

	/** Reads and writes a playlist as JSON in the app's files (a playlist manager's LOAD and SAVE). */
	public static class PlaylistLoader {
		/** The state of a loader or expander: waiting, at work, done, failed or cancelled. */
		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a thread polling the state sees the writes of the thread doing the
		 * work.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in epoch milliseconds. */
		public long timestamp;
		/**
		 * Set only by the one-argument constructor and used only by save; json is set only by
		 * open.
		 */
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** Reads the file; a missing file is FileNotFoundException. */
		public void open(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null; )
					text.append(line);
				json = new JSONObject(text.toString());
				// A file without a timestamp counts as unreadable: its JSONException becomes an
				// IOException below.
				timestamp = json.getLong("timestamp");
			} catch (FileNotFoundException e) {
				// Rethrown as is so that a caller can tell a missing file from a broken one.
				state = LoaderState.FAILED;
				throw e;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist " + fileName, e);
			}
			// Leaves in place a state that another thread set meanwhile, such as CANCELLED.
			if (state == LoaderState.RUNNING)
				state = LoaderState.DONE;
		}

		/** The playlist of the file that open read. */
		public Playlist read(Context context) throws IOException {
			// open must have succeeded first, as json is null before that; every key is required,
			// and a missing key (JSONException) or an unknown enum name (IllegalArgumentException)
			// becomes an IOException.
			try {
				Playlist result = new Playlist(json.getString("id"), json.getString("name"));
				result.folder = json.getString("folder");
				result.source = PlaylistSource.valueOf(json.getString("source"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"), track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.album = track.getString("album");
					item.artist = track.getString("artist");
					item.date = track.getString("date");
					item.duration = track.getInt("duration");
					result.items.add(item);
				}
				// The saved index is not checked against the tracks read back, and the shuffled
				// order is not saved, so a SHUFFLE playlist read back plays in row order until
				// shuffle is called.
				result.currentIndex = json.getInt("currentIndex");
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Unreadable playlist " + json, e);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONObject file = new JSONObject();
				// The time of writing, which open reads back; playerState and the shuffled order
				// are not written.
				file.put("timestamp", System.currentTimeMillis());
				file.put("id", playlist.id);
				file.put("name", playlist.name);
				file.put("folder", playlist.folder);
				file.put("source", playlist.source.name());
				file.put("shuffleMode", playlist.shuffleMode.name());
				file.put("repeatMode", playlist.repeatMode.name());
				file.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("type", item.type.name()).put("album", item.album).put("artist", item.artist)
							.put("date", item.date).put("duration", item.duration));
				}
				file.put("items", tracks);
				out.write(file.toString().getBytes("UTF-8"));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from a screen's four track arrays. An entry whose type is FEED is a
	 * podcast feed (RSS 2.0): it is fetched and stands for its episodes.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String folder = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Volatile, as cancel writes it from another thread while expand reads it.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * The feed connection being read, if any, so that cancel can disconnect it; null between
		 * feeds.
		 */
		private volatile HttpURLConnection connection;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/** Stops the expansion from another thread; build() then gives null. */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
			// Copied first because readFeed sets the field to null when it ends; disconnecting
			// makes a blocked read throw, which expand catches while the state stays CANCELLED.
			HttpURLConnection open = connection;
			if (open != null)
				open.disconnect();
		}

		/** The tracks of the arrays whose resource ids are given. */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			// The four arrays are parallel: entry i of each describes the same track, so titles,
			// descriptions and types need at least as many entries as files.
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only PENDING starts work, so a second call, or a call after cancel, adds nothing.
			if (state == PlaylistLoader.LoaderState.PENDING)
				state = PlaylistLoader.LoaderState.RUNNING;
			try {
				// The state is checked before each entry, so cancel stops the loop between tracks
				// and feeds.
				for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
					// Each type must be a TrackType name; valueOf throws IllegalArgumentException
					// otherwise, and expand does not catch it.
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
					if (type == AudioItem.TrackType.FEED)
						readFeed(files[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
				if (state == PlaylistLoader.LoaderState.RUNNING)
					state = PlaylistLoader.LoaderState.DONE;
			} catch (IOException | XmlPullParserException e) {
				// One failed feed fails the whole expansion: the tracks gathered so far stay, but
				// build then gives null.
				if (state == PlaylistLoader.LoaderState.RUNNING)
					state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		/** The playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			// PENDING and RUNNING still build, from whatever tracks have been gathered so far.
			if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED)
				return null;
			Playlist playlist = new Playlist(id, name);
			playlist.folder = folder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			// A SHUFFLE playlist gets its random order here, once all of its tracks are in.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			// Stored in the field before reading so that cancel can reach it.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			// 30 s to connect and 60 s between reads; a timeout throws an IOException, which fails
			// the expansion.
			connection.setReadTimeout(60000);
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the XML declaration.
				parser.setInput(in, null);
				AudioItem item = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// Tags count only inside an item, so the channel's own title and description
					// are skipped while item is null.
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if (tag.equals("item")) {
							// Each episode starts with empty fields, so tags it lacks stay empty.
							item = new AudioItem("", "", "", AudioItem.TrackType.REMOTE);
						} else if (item != null && tag.equals("enclosure")) {
							item.uri = parser.getAttributeValue(null, "url");
						} else if (item != null && tag.equals("title")) {
							item.title = parser.nextText();
						} else if (item != null && tag.equals("description")) {
							item.description = parser.nextText();
						} else if (item != null && tag.equals("pubDate")) {
							item.date = parser.nextText();
						} else if (item != null && tag.equals("author")) {
							item.artist = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
						// An item without an enclosure keeps uri "" and is dropped here, e.g. a
						// text-only post in the feed.
						if (!item.uri.isEmpty())
							items.add(item);
						item = null;
					}
				}
			} finally {
				// Cleared in finally so that a later cancel does not disconnect a feed that is
				// already done.
				connection.disconnect();
				connection = null;
			}
		}
	}
}
