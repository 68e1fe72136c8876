/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL action intents. onHandleIntent dispatches each queued action
 * and reports progress through setStatus, which keeps the status in a volatile field and in
 * SharedPreferences so that other components can read it through the static getStatus helpers.
 * Each outcome goes out as a local broadcast. The loaded or expanded playlist is held in the
 * static currentPlaylist, which EXPAND and SAVE read, so one must be loaded or set first. CANCEL
 * is caught on the main thread in onStartCommand, which sets flags the worker checks once loading
 * or expanding returns.
 */
package com.galdevio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio318297_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance between intents; EXPAND and SAVE both start
	 * from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. broadcastError reports this value, so the last setStatus before a
	 * broadcast decides the reported reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read by the worker after loading or before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audio318297_PlaylistManager() {
		super(Audio318297_PlaylistManager.class.getSimpleName());
	}

 
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.galdevio.radio.Audio318297.PlaylistManager.action.LOAD", null, context, Audio318297_PlaylistManager.class);
		intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its timestamp. The one-day default in onHandleIntent applies only when this
		// extra is absent.
		intent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
	 * failed. Only a successful read sets FRESH and notifies AudioService, and that happens before
	 * onHandleIntent broadcasts the result.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before open, so the file's age is measured from when the
				// request began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed loader sets no status here; the caller's cancel check or
				// null handling takes over.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long ageMillisecs = now - lastModified;  
					// Example: with a max age of 86400000 and a file modified two days ago, the
					// age is 172800000, which exceeds the limit, so the status is STALE and
					// nothing is read. A negative age, meaning a timestamp in the future, also
					// counts as stale.
					if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	
	/**
	 * Reads the persisted status, so it works from any component with a context. It returns
	 * UNKNOWN when nothing is stored; valueOf expects a constant name as written by saveStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.galdevio.radio.Audio318297.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	/**
	 * Broadcast actions are this prefix followed by broadcast.NAME, so receivers can build their
	 * filters from it.
	 */
	public static String getActionPrefix() {
		return "com.galdevio.radio.Audio318297.PlaylistManager" + ".";
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio318297_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * Needs a non-null playlist and a non-empty filename. In any other case, or on an IOException,
	 * the status becomes ERROR_SAVING and an error broadcast carries the filename, which may be
	 * null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a saving loader while the status is SAVING keeps onDestroy
			// from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}

		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.galdevio.radio.Audio318297.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.galdevio.radio.Audio318297.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	
	/**
	 * The broadcast carries the current status name, which is why callers set the specific error
	 * status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.galdevio.radio.Audio318297.PlaylistManager" + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdevio.radio.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager, and it is ready before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Pending or running loads are marked cancelled, but saves are left to finish. Expansion
		// is cancelled through its own method.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && ((expander.isRunning() || expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistFilename = null;
		long maxAgeMillisecs = 0;

		if(intent != null) {
			String action = intent.getAction();

			if("com.galdevio.radio.Audio318297.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME");
				// When the extra is missing the default is one day; createLoadIntent always passes
				// 0.
				maxAgeMillisecs = intent.getLongExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

				// A cancel outranks a successful load: even a playlist that was read is dropped
				// and reported as CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				if(playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.galdevio.radio.Audio318297.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.galdevio.radio.Audio318297.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers calling getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if("com.galdevio.radio.Audio318297.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;

				playlist = currentPlaylist;

				if(playlist != null) {
					String playlistId = playlist.id;
					// The four arrays are read as parallel lists from resources. A missing extra
					// yields id 0, which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra("com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedPlaylistFilename = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME");
					boolean autosave = false;

					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if(!"".equals(expandedPlaylistFilename)) {
						autosave = intent.getBooleanExtra("com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel that arrived before expansion skips the resource work entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Seeds the expander with the current playlist's folder, source and
								// modes before the resource arrays are added.
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								// Expanding runs synchronously on the worker thread;
								// onStartCommand can cancel the expander meanwhile.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion discards any result, so no EXPANDED broadcast or
					// autosave follows.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.galdevio.radio.Audio318297.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// so later SAVE and EXPAND intents start from it.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Autosave reuses the intent's filename and sends its own saved or error
						// broadcast after PLAYLIST_EXPANDED.
						if(autosave) {
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.galdevio.radio.Audio318297.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves currentPlaylist, so it reports ERROR_SAVING if nothing has been loaded or
				// expanded yet.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME"));
			} else if("com.galdevio.radio.Audio318297.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing. stopSelf leads to onDestroy, which cancels any
	 * remaining work again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();

			if("com.galdevio.radio.Audio318297.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);	
	}
}
