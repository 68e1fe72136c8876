/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent's action string choosing the job. Each job records its progress as a PlaylistStatus,
 * both in an instance field and in shared preferences under "STATUS", so the static isLoading,
 * isExpanding and isSaving helpers can read it without a service instance. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A successful load or expand
 * replaces the static current playlist. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, so it can flag and stop the running loader or expander before the intent is queued.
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

public class Audio318298_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names begin with this prefix; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.galdevio.radio.Audio318298.PlaylistManager.";
	}
	
	private static final String actionLoad = "com.galdevio.radio.Audio318298.PlaylistManager.action.LOAD";
	private static final String broadcastPlaylistLoaded = "com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String actionCancel = "com.galdevio.radio.Audio318298.PlaylistManager.action.CANCEL";
	private static final String extraFilename = "com.galdevio.radio.PlaylistManager.extra.FILENAME";

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age limit is above zero, so a saved playlist of any age is read.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(actionLoad, null, context, Audio318298_PlaylistManager.class)
			.putExtra(extraFilename, filename)
			.putExtra(extraMaxAgeMilliSecs, 0l);
		return i;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
	 * an expand runs.
	 */
	static boolean isLoading(ContextWrapper w) { 
		PlaylistStatus s = getStatus(w); 
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isExpanding(ContextWrapper w) { 
		PlaylistStatus s = getStatus(w); 
		return (s == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSaving(ContextWrapper w) { 
		PlaylistStatus s = getStatus(w); 
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING); 
	}

	/**
	 * Shared by all callers, and written on the worker thread after a successful load or expand,
	 * as well as by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy read or change them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private LocalBroadcastManager broadcastManager;
	
	public Audio318298_PlaylistManager() {
		super("Audio318298_PlaylistManager");
	}
	
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While status is SAVING the loader is left alone, so a save in progress is not marked
	 * cancelled; an active expander is cancelled in every case.
	 */
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

		final String action = intent.getAction();
		
		if(actionLoad.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
            // absent; createLoadIntent always sets it to 0.
            final long maxAgeMilliSecs = intent.getLongExtra(extraMaxAgeMilliSecs, 24 * 60 * 60 * 1000);
			final String filename = intent.getStringExtra(extraFilename);
			// A missing or empty filename fails before any loader is made; the error broadcast
			// then carries ERROR_LOADING and no filename if it was null.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// Checked after loading, so a cancel that arrives during open or read wins even if a
			// playlist came back; currentPlaylist stays unchanged and the status set by
			// loadPlaylist is overwritten.
			if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(playlist != null) {
				// the file was loaded, so make it the current playlist and announce it
				if(playlist != null) {
					Intent i = new Intent();
					i.setAction(broadcastPlaylistLoaded);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(extraFilename, filename);
					i.putExtra(extraPlaylistId, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else {
				// The status extra tells receivers why the load failed: NOT_FOUND, STALE or
				// ERROR_LOADING, as set by loadPlaylist.
				Intent i = new Intent();
				i.setAction(broadcastPlaylistNotLoaded);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(extraStatus, status.name());
				i.putExtra(extraFilename, filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if(actionExpand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			String filename = "";
			boolean building = true; 
			boolean saveAfterExpanding = false;
			
			if(playlist != null) {
				playlistId = playlist.id;
				// Each of these four ids is passed straight to getStringArray, so callers must
				// supply all of them; an absent extra reads as 0.
				final int playlistResId = intent.getIntExtra(extraFilesResId, 0);
				final int namesResId = intent.getIntExtra(extraTitlesResId, 0);
				final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				final int trackTypeResId = intent.getIntExtra(extraTrackTypesResId, 0);
				filename = intent.getStringExtra(extraFilename);
				// An empty filename turns off the save; a null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				saveAfterExpanding = ("".equals(filename) ? 
					false : intent.getBooleanExtra(extraSaveAfterExpanding, false));

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					building = false;
				}
				
				// The loop runs at most once, because every branch sets building to false.
				while(building) {
					if(playlist == null) {
						building = false;
					}
					else {
						Resources r = getResources();
						if(r == null) {
							building = false;
						}
						else {
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(builder == null) {
								building = false;
							}
							else {
								String[] files = r.getStringArray(playlistResId);
								String[] names = r.getStringArray(namesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypeResId);
								// The expander copies folder, source, shuffle mode and repeat mode
								// from the current playlist, so the expanded playlist keeps them.
								builder.folder = playlist.folder;
								builder.source = playlist.source;
								builder.shuffleMode = playlist.shuffleMode;
								builder.repeatMode = playlist.repeatMode;
								// expand the playlist
								expandedPlaylist = builder.expand(files, names, descriptions, trackTypes).build();

								building = false;
							}
						}
					}
				}
				
				// A cancel during expand returns here before EXPANDED is set, which skips
				// replacing currentPlaylist and any save.
				if(builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}

			// check if the playlist has been expanded
			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is handed the playlist as it was before expansion, and the call
				// happens before currentPlaylist switches to the expanded one.
				AudioService.onPlaylistExpanded(playlist);
				if(expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(broadcastPlaylistExpanded);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra(extraPlaylistId, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs on the same worker thread after the broadcast, moving status from
				// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				// Reached when there was no current playlist, when the job was cancelled before it
				// started, or when the build produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(actionSave.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(extraFilename);
			final Playlist playlist = getCurrentPlaylist();

			// Saves whatever currentPlaylist holds at this moment; a null playlist gives
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if(actionCancel.equals(action)) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			
			// Handled here because queued intents wait until the running job finishes, and a
			// queued cancel would come too late to stop it.
			if(actionCancel.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}
		
		// The super call still queues every intent, CANCEL included; onHandleIntent does nothing
		// with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the status field, so callers set the status first; the filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(broadcastError);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extraStatus, status.name());
		if(filename != null) { i.putExtra(extraFilename, filename); }
		if(playlistId != null) { i.putExtra(extraPlaylistId, playlistId); }
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns null on every failure path after setting NOT_FOUND, STALE or ERROR_LOADING; only the
	 * fresh path reads the playlist and notifies AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before open, so the time open spends does not add to the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// make sure playlist isn't too old
					long playlistAge = currentTime - loader.timestamp;
					// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
					// currentTime, the age exceeds the limit, giving STALE. A timestamp later than
					// currentTime gives a negative age, which is also STALE.
					if(maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Keeps the field, which broadcasts read, and the stored value, which the static helpers read,
	 * in step.
	 */
	private void setStatus(final PlaylistStatus s) { 
		status = s; 
		saveStatus(statusKey, s);
	}

	private static final String actionExpand = "com.galdevio.radio.Audio318298.PlaylistManager.action.EXPAND";
	private static final String broadcastPlaylistExpanded = "com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String actionSave = "com.galdevio.radio.Audio318298.PlaylistManager.action.SAVE";
	private static final String broadcastError = "com.galdevio.radio.Audio318298.PlaylistManager.broadcast.ERROR";
	private static final String broadcastPlaylistSaved = "com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String extraPlaylistId = "com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraSaveAfterExpanding = "com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extraStatus = "com.galdevio.radio.PlaylistManager.extra.STATUS";
	private static final String extraFilesResId = "com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = "com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = "com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraMaxAgeMilliSecs = "com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String broadcastPlaylistNotLoaded = "com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String statusKey = "STATUS";

	static PlaylistStatus getStatus(ContextWrapper w) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. A missing key yields UNKNOWN; a stored string that names no
		// constant makes valueOf throw IllegalArgumentException.
		SharedPreferences p = w.getSharedPreferences("com.galdevio.radio.Audio318298.PlaylistManager", 0);
		if(p != null && p.contains(statusKey)) {
			result = PlaylistStatus.valueOf(p.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing loader with one that wraps the playlist lets cancel and onDestroy reach it,
		// and the SAVING status keeps onDestroy from marking it cancelled. Only IOException is
		// caught here.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * A successful save broadcasts only the filename, with no status or playlist id.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(broadcastPlaylistSaved);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extraFilename, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences p = getSharedPreferences("com.galdevio.radio.Audio318298.PlaylistManager", 0);
		if(p != null) {
			SharedPreferences.Editor pe = p.edit();
			if(pe != null) {
				pe.putString(key, s.name());
				// commit writes synchronously on the worker thread before the job continues.
				pe.commit();
			}
		}
	}
}
