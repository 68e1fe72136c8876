/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * readStatus and the isLoading, isExpanding and isSaving helpers. A successful load or expansion
 * replaces the static loadedPlaylist. EXPAND and SAVE intents then work on that playlist, so it
 * must first be set by a load, an expansion or setLoadedPlaylist. Cancellation arrives on the main
 * thread through onStartCommand, which sets a flag and cancels the current loader and expander so
 * the running job can see it.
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

public class Audio500822_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, which getActionPrefix exposes to receivers; extras
     * use their own prefix.
     */
    private static final String PLAYLIST_MANAGER_NS = "com.galdevio.radio.Audio500822.PlaylistManager";
    private static final String PLAYLIST_MANAGER_EXTRA_NS = "com.galdevio.radio.PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_BROADCAST_NS = PLAYLIST_MANAGER_NS + ".broadcast.";

    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_NS + ".action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_NS + ".action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_NS + ".action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_NS + ".action.CANCEL";

    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_NS + "FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_NS + "FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_NS + "TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_NS + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_NS + "TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_NS + "MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_NS + "STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_NS + "PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_NS + "SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_NS + "PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_NS + "PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_NS + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_NS + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_NS + "ERROR";

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty.
     */
    private static Playlist loadedPlaylist;
    /**
     * setStatus mirrors this into shared preferences, and broadcastError and the not-loaded
     * broadcast send its name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel the loader and expander on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after reading the file and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * The name given to IntentService becomes the name of its worker thread.
     */
    public Audio500822_PlaylistManager() {
        super("Audio500822_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
     * this extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio500822_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast and nothing is written. Otherwise a successful write ends in SAVED plus a saved
     * broadcast, and an IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onStartCommand can cancel it; onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Opens the file before reading it so the loader's timestamp can be checked first. Returns
     * null when the loader is cancelled or has failed, leaving the status at LOADING, and also
     * when the file is stale, missing or unreadable, setting STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (null != loader) {
            try {
                // Taken before open, so the age is measured from when loading began.
                long before = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
                    // loading began, the age exceeds the limit and the result is STALE; a negative
                    // age also counts as stale; with maxAgeMillis 0 any age passes.
                    long age = before - loader.timestamp;

                    // A positive maximum age rejects files that are too old or dated in the future
                    if (0 < maxAgeMillis && (0 > age || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }

                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every change is persisted with commit, which writes synchronously, so a readStatus call made
     * afterwards sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Falls back to UNKNOWN when no status has been saved; valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_NS, Context.MODE_PRIVATE);

        if (null != prefs && prefs.contains("STATUS")) {
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return value;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_NS, Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_NS + '.';
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both of those helpers report
     * true during an expansion.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local manager, so only receivers registered inside the
        // app's own process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader whose job is saving is not touched; an open or pending load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent; it is ignored.
        if (null == intent) {
            return;
        }

        String action = intent.getAction();

        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // A missing extra means a 24-hour limit (86400000 ms), and 0 disables the check.
            long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (null != filename && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel flag, or a loader or expander that was cancelled, turns the result into
                // CANCELLED_LOADING with an error broadcast, even if the playlist was read.
                if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
                    if (null != playlist) {
                        Intent broadcastIntent = new Intent(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes the source for later EXPAND and SAVE
                        // intents.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                        if (null != playlist) {
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        }

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded, for example STALE or
                        // NOT_FOUND; after an open that failed without being cancelled, it is
                        // still LOADING.
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                // A null or empty filename fails without any file being opened.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from whatever playlist the static field holds.
            Playlist source = loadedPlaylist;

            if (null == source) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so error broadcasts can still name the playlist when expansion yields nothing.
            String playlistId = source.id;
            Playlist playlist = null;
            // Each id must name a string-array resource; 0 is the default when an extra is
            // missing.
            int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Saving needs both the flag and a filename that is not empty; a null filename passes
            // this test and savePlaylist then rejects it.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

            // When the job is already cancelled, no expansion runs and playlist stays null.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
            }
            else {
                playlist = expandPlaylist(source, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }

            // Checked after expanding because a CANCEL intent can cancel the expander from the
            // main thread while expand is still running; the result is then dropped.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the source playlist; the expanded one replaces
                // loadedPlaylist below.
                AudioService.onPlaylistExpanded(source);

                if (null != playlist) {
                    Intent broadcastIntent = new Intent(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saves the expanded playlist and reports through savePlaylist's own broadcasts,
                // which leaves the status at SAVED or ERROR_SAVING rather than EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            // With no loaded playlist or no filename, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
        }
        else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            // Nothing to do here...
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, even while an earlier job is still being
        // handled, so a CANCEL can reach the running job. The CANCEL intent is still queued and
        // later handled as a no-op.
        if (null != intent && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            // onDestroy, which follows the stop, cancels again any loader or expander still
            // running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null filename or playlistId is left out of the broadcast. The status extra carries
     * whatever status the caller set just before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

        if (null != filename) intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        if (null != playlistId) intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a new playlist with the source's id and name from four string-array resources,
     * keeping the expander in the field so a cancel can reach it. Returns null for a null source
     * or when resources are unavailable.
     */
    private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        if (null == source) {
            return null;
        }

        Resources res = getResources();

        if (null == res) {
            return null;
        }

        expander = new Playlist.PlaylistExpander(source.id, source.name);
        Playlist playlist = null;

        if (null != expander) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);

            // The expanded playlist keeps the source's folder, source and modes.
            expander.folder = source.folder;
            expander.source = source.source;
            expander.shuffleMode = source.shuffleMode;
            expander.repeatMode = source.repeatMode;

            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        }

        return playlist;
    }

}
