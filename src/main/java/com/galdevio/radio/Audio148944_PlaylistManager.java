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

/**
 * {@link IntentService} meant to run in the background, managing the task of loading and saving playlists {@link Playlist}
 */
public class Audio148944_PlaylistManager extends IntentService {

	// Private members ------------------------------------------------------------------------------------------------------------

	/** Package name for preferences */
	private static final String PREFERENCES = "com.galdevio.radio.Audio148944.PlaylistManager";
	
	// Action prefix
	private static final String ACTION_PREFIX = "com.galdevio.radio.Audio148944.PlaylistManager.";
	// Action to load the playlist 
	private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
	// Action to cancel loading
	private static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Action to save the playlist 
	private static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	
	// Broadcast action when playlist is not loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast action when playlist is loaded
	private static final String BROADCAST_PLAYLIST_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	// Broadcast error
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Broadcast playlist expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Intent extra with the filename of the playlist
	private static final String EXTRA_FILENAME = "com.galdevio.radio.PlaylistManager.extra.FILENAME";
	// Intent extra with the max age of the playlist
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Intent extra for the status
	private static final String EXTRA_STATUS = "com.galdevio.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RESOURCE_ID =  "com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID =  "com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =  "com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =  "com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only for ACTION_EXPAND with a non-empty filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Status strings to be used as key/values
	private static final String KEY_STATUS = "STATUS";

	// Playlist and status used to communicate between activities and this class
	private static Playlist lastPlaylist;

	// local broadcast manager
	private LocalBroadcastManager localBroadcastManager;
	// The status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// flag to check if the loading has been cancelled
	private volatile boolean cancelled;
	// The loader just in case is stopped 
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile, like loader, because cancellation writes from the main thread while the worker
	 * reads.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Every action and broadcast name starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Constructor --------------------------------------------------------------------------------------------------------

	public Audio148944_PlaylistManager() {
		super("Audio148944_PlaylistManager");
	}

	// Public methods -----------------------------------------------------------------------------------------------------	
	
	/**
	 * Create the intent to send to this service to load the playlist
	 */
	static Intent createLoadIntent(Context c, String filename) {
		// Create the Intent
		Intent i = new Intent(ACTION_LOAD, null, c, Audio148944_PlaylistManager.class);
		// Add the playlist filename as an extra
		i.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 turns the age check off, so this load accepts a playlist of any age. The
		// 86400000 ms (24 h) default applies only when the extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Load a playlist from the given file, rejecting it if it is older than the given max age (when positive)
	 * @return The loaded playlist 
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Make sure the loader is instantiated
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			
			// Stays null when the load is stale, stopped, cancelled or throws, and the caller then
			// broadcasts PLAYLIST_NOT_LOADED.
			Playlist playlist = null;
			
			try {
				// Remember this moment in time
				long startLoadingTime = System.currentTimeMillis();
				// Load the playlist
				loader.open(this, filename);

				// Check that it hasn't been stopped or cancelled
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Playlist loaded, check the age
					long age = startLoadingTime - loader.timestamp;
					
					// Check if the playlist needs to be refreshed
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}				
			}
			// Do something with the exceptions
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			
			// Return the playlist
			return playlist;
		}
		
		// Didn't load a playlist from the loader
		return null;	
	}

	/**
	 * Convenience method to get the status of the playlist manager
	 * @param c Context passed in to get hold of shared preferences
	 * @return The saved status, or UNKNOWN if none was saved
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Look for the preferences
		SharedPreferences sp = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		// Only names written by saveStatus via name() are stored, so valueOf gets a constant name.
		if (sp != null && sp.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		// Return the status
		return status;
	}
	
	/**
	 * Static and shared: ACTION_EXPAND and ACTION_SAVE take their playlist from here.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Convenience method to know if the playlist manager is expanding a playlist
	 * @param c Context passed in to get hold of shared preferences
	 * @return true if the saved status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING is reported as loading and as saving, because an expansion can end with a
		// save.
		return status == PlaylistStatus.EXPANDING;	
	}
	
	/**
	 * Convenience method to know if the playlist manager is loading a playlist
	 * @param c Context passed in to get hold of shared preferences
	 * @return true if the saved status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method to know if the playlist manager is saving a playlist
	 * @param c Context passed in to get hold of shared preferences
	 * @return true if the saved status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Save the given playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename falls through to ERROR_SAVING, and the error
		// broadcast then carries whatever filename was passed.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			// While the status is SAVING, onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			
			// Initialize the loader with the in memory playlist
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					// Save the playlist
					loader.save(this, filename);
					// All is good, save status and send broadcast
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The return skips the error path below.
					return;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// There was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Private methods ----------------------------------------------------------------------------------------------------
	
	/**
	 * Change the status of the intent service
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcasts on this thread read it. The persisted copy is
		// what getStatus returns to other components.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * commit() writes synchronously. Callers run on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// Get hold of preferences for playlist manager
		SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null) {
			// Get hold of the shared preferences to save the new status
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				// Save the status name
				ed.putString(key, status.name());
				// Commit changes to the shared preferences
				ed.commit();
			}
		}
	}



	private void broadcastPlaylistSaved(String filename) {
		// Create broadcast intent
		Intent i = new Intent().setAction(BROADCAST_PLAYLIST_SAVED).addCategory(Intent.CATEGORY_DEFAULT);
		// Add the filename for the playlist we saved
		i.putExtra(EXTRA_FILENAME, filename);
		// Send broadcast
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcast an error with the current status and, if given, the filename and playlist id
	 */
	private void broadcastError(String filename, String id) {
		// Create intent as broadcast
		Intent i = new Intent().setAction(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
		// Store the status
		i.putExtra(EXTRA_STATUS, status.name());
		
		// Store the filename if it's there
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		// Store the playlist id if it's there
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		// Send broadcast
		localBroadcastManager.sendBroadcast(i);
	}

	// Overridden methods -------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any intent is handled, because every broadcast uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is cancelled only when it is not saving. The expander is always cancelled when it
	 * is running or pending.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel the expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String action = null;

		// Validate the intent
		if (intent != null) {
			action = intent.getAction();
		}
		// Validate that it is the right action
		if (intent != null && ACTION_LOAD.equals(action)) {

			// Mark the manager as loading
			setStatus(PlaylistStatus.LOADING);

			// Get the filename of the playlist
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Get the max age of the playlist
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A null or empty filename gives ERROR_LOADING with no load attempt.
			if (filename != null && !"".equals(filename)) {
				// Load playlist from filename
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Check to see if we tried to stop the loader
				if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						// Create broadcast intent
						Intent i = new Intent().setAction(BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
						// Keep the reference in memory for now
						lastPlaylist = playlist;
						// Add the filename and playlist id as extras
						i.putExtra(EXTRA_FILENAME, filename);
						// Receivers get only the id. The playlist itself is passed through the
						// static lastPlaylist.
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Send broadcast
						localBroadcastManager.sendBroadcast(i);
					}

				}
				else {
					// Create broadcast intent
					Intent i = new Intent().setAction(BROADCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
					// Store the status as extra
					i.putExtra(EXTRA_STATUS, status.name());
					// Add the filename as extra
					i.putExtra(EXTRA_FILENAME, filename);
					// Send broadcast
					localBroadcastManager.sendBroadcast(i);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (intent != null && ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get a reference to the last playlist added in this intent service
			Playlist playlist = null;
			// Read once so a later setLastPlaylist cannot swap the source during expansion.
			Playlist sourcePlaylist = lastPlaylist;
			
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String id = sourcePlaylist.id;

			// All four ids default to 0, which is not a valid resource, so callers must supply
			// every array.
			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
			int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
			int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs the flag and a non-empty filename. A null filename passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Attempt to expand the list if not cancelled
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
			}
			else if (sourcePlaylist != null) {
				// Obtain the list of files and titles in the resources
				Resources resources = getResources();
				if (resources != null) {
					// Instantiate the expander
					if ((expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)) != null) {
						// Get the resources
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypeResourceId);
						// Carry the settings over from the source playlist
						expander.folder = sourcePlaylist.folder;
						expander.source = sourcePlaylist.source;
						expander.shuffleMode = sourcePlaylist.shuffleMode;
						expander.repeatMode = sourcePlaylist.repeatMode;
						// Add each station from the files, titles, descriptions and track types arrays
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// We tried to cancel
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			
			// The list was expanded
			if (playlist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				// Notify the audio service
				AudioService.onPlaylistExpanded(sourcePlaylist);
				
				// Create broadcast intent
				Intent i = new Intent().setAction(BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT);
				// Keep the reference in memory for now
				lastPlaylist = playlist;
				// Add the playlist id as extras
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				// Send broadcast
				localBroadcastManager.sendBroadcast(i);
		
				// Save after expanding
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast, then moves the status to SAVING
					// and ends with its own saved or error broadcast.
					savePlaylist(playlist, filename);
				}

			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else if (intent != null && ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);

			// Get a reference to the last playlist added in this intent service
			Playlist playlist = lastPlaylist;
			// Get the filename to save to
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save the playlist
			savePlaylist(playlist, filename);
		}
		// Validate that it is the right action to cancel
		else if (intent != null && ACTION_CANCEL.equals(action)) {

			// Cancelling is handled in onStartCommand
		}	

	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {

		// See if we have a cancel request instead
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			cancelled = true;
			// Cancel the loader
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel the expander
			if (expander != null) {
				expander.cancel();
			}
		
			// Stop the service since we just cancelled it
			stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(i, flags, startId);
	}
}
