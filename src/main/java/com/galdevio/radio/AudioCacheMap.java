/*
 * Keeps per-uri download state (progress, CacheState, file name, autoDelete) in an
 * insertion-ordered LinkedHashMap that drops its oldest entry once it holds more than maxEntries.
 * Setters create entries lazily through itemFor, while getters never create one. Eviction deletes
 * an entry's file only when autoDelete is set, and reports the deletion to the DeleteListener. The
 * whole map is saved and loaded by Java serialization, and statusListener hears every real state
 * change.
 */
package com.galdevio.radio;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem for each item uri, at most maxEntries of them. When a new
 * entry pushes out the oldest one, a downloaded file that belongs to it is deleted with it.
 */
public class AudioCacheMap implements AudioCacheApi {
	/**
	 * With a limit of 0, every put evicts at once: after the first insert size is 1 > 0, so the
	 * new entry is itself the eldest and is dropped.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/** The folder downloads go to; AudioCacheService sets it. */
	static String cacheDir = "";

	/** Told when the map deletes an entry's file itself. */
	public interface DeleteListener {
		void onDelete(String fromUri, String path, boolean success);
	}

	/** Told when an entry's state changes. */
	StatusListener statusListener;
	DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The default insertion order decides which entry is eldest; get doesn't reorder entries.
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called by put after each insertion; for example, with maxEntries 2 the third
				// distinct uri makes size 3 and evicts the first one inserted.
				if (size() <= maxEntries) {
					return false;
				}
				if (eldest.getValue().autoDelete) {
					File file = new File(getPath(eldest.getKey()));
					// A file that is already gone counts as a success; otherwise success is what
					// delete returns.
					boolean success = !file.exists() || file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), file.getPath(), success);
					}
				}
				// The entry is dropped whether or not deleting its file worked.
				return true;
			}
		};
	}

	/** Reads the index saved under fileName in the app's files. */
	@SuppressWarnings("unchecked")
	static AudioCacheMap load(Context context, String fileName) throws IOException, ClassNotFoundException {
		// The loaded map has no DeleteListener, and the default limit applies while putAll inserts
		// the saved entries, so a file with more entries keeps only the last ones in saved order
		// and may delete the others' files.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		FileInputStream in = context.openFileInput(fileName);
		try {
			cache.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
		} finally {
			// The stream is closed even when reading fails, and the exception still reaches the
			// caller.
			in.close();
		}
		return cache;
	}

	/** Writes the index under fileName in the app's files. */
	synchronized void save(Context context, String fileName) throws IOException {
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			// A plain LinkedHashMap copy is written, because the anonymous subclass holds a
			// reference to this map, which is not Serializable; the copy also leaves the limit out
			// of the file.
			new ObjectOutputStream(out).writeObject(new LinkedHashMap<String, CacheItem>(items));
		} finally {
			out.close();
		}
	}

	/**
	 * An unknown uri gets a blank entry inserted, which may evict the eldest entry.
	 */
	private CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized int getProgress(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item == null ? 0 : item.progress;
	}

	public synchronized void setProgress(String fromUri, int progress) {
		itemFor(fromUri).progress = progress;
	}

	public synchronized void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheState state) {
		itemFor(fromUri).progress = progress;
		// setStatus takes the same lock again, which Java allows, so progress and state change
		// together.
		setStatus(fromUri, state);
	}

	/** Tells the statusListener when the state changes. */
	public synchronized void setStatus(String fromUri, CacheItem.CacheState state) {
		CacheItem item = itemFor(fromUri);
		// Setting the same state again doesn't notify, so the listener hears each change once.
		if (item.state != state) {
			item.state = state;
			if (statusListener != null) {
				// The listener runs while this map's lock is held.
				statusListener.onStatusChanged(fromUri, state);
			}
		}
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item == null ? CacheItem.CacheState.NONE : item.state;
	}

	/** Whether a downloaded file belongs to the entry. */
	public synchronized boolean isAvailable(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Availability follows the autoDelete flag, which AudioCacheUpdater sets when a download
		// finishes.
		return item != null && item.autoDelete;
	}

	/** Whether the map has an entry for the uri. */
	public synchronized boolean isDownloaded(String fromUri) {
		// Any entry counts, including one created only to hold progress or state.
		return items.containsKey(fromUri);
	}

	/** The entry's file in the cache folder. */
	public synchronized String getPath(String fromUri) {
		return new File(cacheDir, getFileName(fromUri)).getPath();
	}

	public synchronized void setPath(String fromUri, String path) {
		// Only the last name part is kept, and reads rebuild the path under cacheDir; for example,
		// a path like dir/ab_ep.mp3 is stored as ab_ep.mp3.
		itemFor(fromUri).fileName = new File(path).getName();
	}

	/** Where a new download of the uri goes: a name of its own in the cache folder. */
	public String getTempPath(String fromUri) {
		// The hex hash of the uri keeps apart two uris whose guessed file names are the same, such
		// as two feeds both ending in episode.mp3; it reads no entry, so it takes no lock.
		return new File(cacheDir, Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null)).getPath();
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public synchronized void setAutoDelete(String fromUri, boolean autoDelete) {
		itemFor(fromUri).autoDelete = autoDelete;
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Callers get CacheItem.empty() instead of null for an unknown uri.
		return item == null ? CacheItem.empty() : item;
	}

	public synchronized String getFileName(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item == null ? "" : item.fileName;
	}

	public synchronized File getDownloadedFile(String fromUri) {
		File file = new File(getPath(fromUri));
		// Both the autoDelete flag and the file on disk are needed, so a file removed outside the
		// map gives null.
		return isAvailable(fromUri) && file.exists() ? file : null;
	}

	/** Takes in the other map's entries; they replace this map's entries for the same uris. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// The other map's lock is taken inside this map's lock; the puts can evict this map's
		// eldest entries and delete their files.
		synchronized (other) {
			items.putAll(other.items);
		}
	}
}
