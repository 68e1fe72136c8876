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
 * An IntentService, so intents are handled one at a time on a worker thread, while onStartCommand
 * runs on the main thread. The status is persisted so other components can read it through
 * readStatus without binding to the service.
 */
public class Audio501008_PlaylistManager extends IntentService {

    // PlaylistManager Intent actions
    private static final String ACTION_LOAD = "com.galdevio.radio.Audio501008.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galdevio.radio.Audio501008.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galdevio.radio.Audio501008.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galdevio.radio.Audio501008.PlaylistManager.action.CANCEL";

    // PlaylistManager broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.ERROR";

    // PlaylistManager extras
    private static final String EXTRA_FILENAME = "com.galdevio.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.galdevio.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // PlaylistManager Extras used when expanding a playlist
    private static final String EXTRA_FILES_RES_ID = "com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // preferences file and key holding the playlist status
    private static final String PREFS_NAME = "com.galdevio.radio.Audio501008.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    //
    // The defaults used when loading a playlist
    //
    private static final long DEFAULT_MAX_AGE_MILLIS = 1000L * 60 * 60 * 24; // max 24 hours

    // local broadcast manager used to send broadcasts to
    // other parts of the application
    private LocalBroadcastManager broadcastManager;

    // playlist loader and expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // status and pending background activity cancellation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset, so once CANCEL arrives every later intent handled by this service instance is
     * treated as cancelled.
     */
    private volatile boolean cancelled;

    // the currently loaded playlist
    private static Playlist currentPlaylist;

    /**
     * The worker thread name passed to IntentService.
     */
    public Audio501008_PlaylistManager() {
        super("Audio501008_PlaylistManager");
    }

    /**
     * Create an intent to load the playlist. The intent asks for the playlist
     * to be loaded whatever its age.
     *
     * @param context Context used to build the intent.
     * @param filename Name of the playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent i = new Intent(ACTION_LOAD, null, context, Audio501008_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which applies it only when
        // maxAgeMillis > 0.
        i.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return i;
    }

    /**
     * Load the playlist from the specified filename. The loaded playlist object
     * is returned and will be null if the playlist could not be loaded.
     *
     * @param filename Name of the file to load.
     * @param maxAgeMillis Maximum age of playlist or 0 to always load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
        Playlist playlist = null;

        // load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        // FileNotFoundException is a subclass of IOException, so its catch must come first.
        // Reversing the order makes the second catch unreachable, and the class will not compile.
        try {
            // get current time
            long now = System.currentTimeMillis();

            // "now" is taken before loading, so the time spent loading does not count toward the
            // playlist's age.
            loader.open(this, filename);

            // if the load was cancelled or failed...
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            // if maxAge specified and playlist is too old, return null 
            long age = now - loader.timestamp;
            // A negative age means the saved timestamp is later than the clock and is treated as
            // stale. For example, with a max age of 86,400,000 ms, a timestamp 90,000,000 ms old
            // is stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // get the playlist and hand it to the AudioService
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Read the playlist status.
     * @param context Context to use for reading preferences.
     * @return the playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings
                = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            // valueOf throws for a stored name that is not a PlaylistStatus constant, so renaming
            // constants breaks previously saved statuses.
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /** Return the prefix used for all actions. */
    public static String getActionPrefix() {
        // This matches the ACTION_ and BROADCAST_ constants only. The extras use a different
        // prefix.
        return "com.galdevio.radio.Audio501008.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist Specifies the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // currentPlaylist is static, so it is shared by every instance and outlives this service
        // while the process lives.
        Audio501008_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Write the playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        // A null or empty filename or playlist ends as ERROR_SAVING without writing anything. This
        // also covers SAVE with no current playlist.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // create the loader to save this file
        Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader(playlist);
        loader = playlistLoader;
        if (loader == null) {
            return;
        }

        // write the playlist
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the playlist status and write this status to local preferences.
     * @param newStatus Specifies the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Status is persisted on every change, so the is...() helpers see the state as it is now.
        // setStatus must run before broadcastError, which sends status.name().
        saveStatus(KEY_STATUS, newStatus);
    }

    /**
     * Broadcasts a PLAYLIST_SAVED action.
     */
    private void broadcastPlaylistSaved(String filename) {

        // broadcast that the playlist has been saved
        Intent bd = new Intent();
        bd.setAction(BROADCAST_PLAYLIST_SAVED);
        bd.addCategory(Intent.CATEGORY_DEFAULT);
        bd.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bd);
    }

    /**
     * Writes the key value to the application's preferences.
     */
    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences settings
                = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously. This runs on the worker thread, so the blocking is
                // acceptable and readers see the new status before the next step.
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts an ERROR action.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Returns the current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if we're currently expanding a playlist. This method reads
     * the playlist status and returns true if the status is PlaylistStatus.EXPANDING.
     * @param context Activity or Service context to use for reading preferences.
     * @return true if we're currently expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true we're currently loading or expanding a playlist.
     * @param context Activity or Service context to use for reading preferences.
     * @return true we're currently loading or expanding a playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if we're currently saving or expanding a playlist.
     * @return true we're currently saving or expanding a playlist, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Performs initializations for new service. */
    @Override
    public void onCreate() {
        super.onCreate();

        // get local broadcast manager reference
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Cleans up before destroying service. */
    @Override
    public void onDestroy() {

        // if a playlist load is active but not yet complete, flag the load process so it stops;
        // a save in progress is left to complete
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // if a playlist expand is active but not yet complete, flag the expand process to stop
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called by Android when a startService() request is made, this method
     * handles the request to load, expand or save the specified playlist.
     * @param intent Specifies the intent of action being requested.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        Playlist playlist;

        String action = intent.getAction();

        // load the specified playlist
        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load,
            // including the early error exit.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents without the extra get the 24-hour default. createLoadIntent always passes 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);

            // if filename was not provided, cancel the load and broadcast an ERROR action
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // stop here if loading or expanding was cancelled
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent bd = new Intent();
                    bd.setAction(BROADCAST_PLAYLIST_LOADED);
                    bd.addCategory(Intent.CATEGORY_DEFAULT);

                    // declare this playlist the "current playlist"
                    currentPlaylist = playlist;

                    // include the playlist filename and id
                    bd.putExtra(EXTRA_FILENAME, filename);
                    bd.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bd);
                }
            }
            else {
                // if the playlist is not available, broadcast a PLAYLIST_NOT_LOADED action
                Intent bd = new Intent();
                bd.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bd.addCategory(Intent.CATEGORY_DEFAULT);
                // status here is whatever loadPlaylist left, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                bd.putExtra(EXTRA_STATUS, status.name());
                bd.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bd);
            }
        }

        // expand the current playlist
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // if the current playlist is not specified, exit from here
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is kept apart so cancellation and error broadcasts can still name the source
            // playlist.
            String playlistId = sourcePlaylist.id;

            // All four ids must name string-array resources. The default 0 is not a valid resource
            // id, and getStringArray throws for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // filename to save new expanded playlist to
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. savePlaylist then reports ERROR_SAVING instead of
            // writing.
            boolean saveAfterExpand = ! "".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);

            // expand the playlist
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                playlist = null;
            }
            else {
                Resources resources = getResources();
                playlist = null;
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // copy the playlist info from the original playlist  
                        expander.folder = sourcePlaylist.folder;
                        expander.source = sourcePlaylist.source;
                        expander.shuffleMode = sourcePlaylist.shuffleMode;
                        expander.repeatMode = sourcePlaylist.repeatMode;

                        // The expanded playlist keeps the source id and name, and its folder,
                        // source and modes are copied above.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // If cancellation was requested while the expander was busy expanding the
            // playlist, the expander reports it as cancelled.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(sourcePlaylist);

                // declare this expanded playlist the "current playlist"
                if (playlist != null) {
                    Intent bd = new Intent();
                    bd.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bd.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before any save, but the save
                    // writes the local playlist directly.
                    currentPlaylist = playlist;

                    bd.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bd);
                }

                // save the expanded playlist, if requested
                if (saveAfterExpand) {
                    // This runs after EXPANDED is broadcast, so the status moves on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            // Playlist returned was null, set status to ERROR_EXPANDING and
            // broadcast an ERROR action.
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        // save a playlist
        else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again, or ERROR_SAVING when it has nothing to write.
            setStatus(PlaylistStatus.SAVING);

            // save the currently loaded playlist
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }

        // Nothing to do for CANCEL, onStartCommand handles cancellation.
        else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * This runs on the main thread as soon as CANCEL arrives, not after queued work. That lets it
     * flag a load or expansion that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // if the CANCEL action was received, set the cancelled property to true
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf does not remove the CANCEL intent that super.onStartCommand still queues.
            // onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
