/*
 * Runs playlist work as an IntentService. Each LOAD, EXPAND or SAVE intent is handled in turn on
 * the service's worker thread. A CANCEL intent is caught earlier, in onStartCommand on the main
 * thread, where it flags the running loader or expander. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and keeps it only if its timestamp is young enough; EXPAND builds a new
 * playlist from the current one plus four string-array resources; SAVE writes the current playlist
 * to a file. The loaded or expanded playlist sits in a static field that other classes read, and
 * AudioService is told of each successful load and expansion. Every status change is kept in a
 * field and also committed to shared preferences, and each outcome goes out as a local broadcast.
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

/**
 * Audio516522_PlaylistManager loads a Playlist from a file, expands a Playlist from string-array
 * resources of files, titles, descriptions and track types, and saves a Playlist to a file.
 */

public class Audio516522_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile. It
     * is never reset, so later LOAD and EXPAND work in the same instance also reports as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the loader of the latest load or save so that cancel and onDestroy can reach it from
     * the main thread; savePlaylist reuses this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest EXPAND and stays set after that expansion ends.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives one service instance; it is replaced only after a successful
     * load or expansion and is read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; setStatus also persists it, and the static helpers read
     * only the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio516522_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio516522_PlaylistManager");
    }

    /**
     * Returns an Intent to load a Playlist asynchronously.
     */
    static Intent createLoadIntent(Context context, String playlistAssetPath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio516522_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistAssetPath);
        // A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default
        // used when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still handed to super and later reaches onHandleIntent, which has
        // no branch for its action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING because savePlaylist stores its saving loader in this same field;
        // only a load that is running or pending gets cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, the max age defaults to 24 × 60 × 60 × 1000 = 86,400,000
                // ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty filename is rejected before any loader is made; with null, the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the null check because a cancelled load also
                    // returns null. An expander left cancelled by an earlier EXPAND in this
                    // instance also makes this load report as cancelled.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced only on success, so a failed load leaves the
                            // previous playlist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a LOAD must have succeeded
                // earlier, in this or another instance, or setCurrentPlaylist must have been
                // called.
                final Playlist basePlaylist =
                        currentPlaylist;
                if (basePlaylist != null) {
                    Playlist playlistExpanded = null;
                    String basePlaylistId = basePlaylist.id;
                    // Each id defaults to 0 when absent, and 0 names no resource, so callers must
                    // supply all four string-array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveFlag = !"".equals(playlistToSave) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that a cancel arriving on
                            // the main thread can reach it.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Folder, source, shuffle mode and repeat mode are copied from the
                                // base so the expanded playlist keeps them.
                                expander.folder = basePlaylist.folder;
                                expander.source = basePlaylist.source;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Tested first, so a cancelled expansion is never published or saved, whatever
                    // expand returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlistExpanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expansion before the SAVED or error broadcast.
                        if (saveFlag) {
                            savePlaylist(playlistExpanded, playlistToSave);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Sends the current status name; the filename and id extras are added only when non-null, so
     * receivers must allow for either to be absent.
     */
    private void broadcastError(String playlistAssetPath, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistAssetPath != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistAssetPath);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the file opens without being cancelled or failing, is young
     * enough and reads without error. Otherwise it returns null, and the status is NOT_FOUND,
     * STALE or ERROR_LOADING, or stays LOADING.
     */
    private Playlist loadPlaylist(String playlistAssetPath, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Taken before open, so age is measured from when loading began.
                long loadStartMillis = System.currentTimeMillis();
                loader.open(this, playlistAssetPath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a start of 1,000,000 and a timestamp of 900,000 give an age of
                    // 100,000, which the one-day default accepts. A timestamp later than the start
                    // gives a negative age, which is STALE unless the max age is 0 or less.
                    long age = loadStartMillis - loader.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        // FRESH is set only after read returns. If it throws an
                        // IOException, the status becomes ERROR_LOADING instead.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException fne){
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it sees what any instance last set. A stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the prefix without its trailing dot, the same name
        // saveStatusPref writes to.
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0,
                getPrefix().length()-1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Field and preference are updated together, so the broadcasts and the static helpers agree on
     * the status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    /**
     * Lets other components replace the playlist that EXPAND and SAVE start from.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio516522_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise the playlist is
     * wrapped in a new loader kept in the loader field, which onDestroy leaves alone while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(file, null);
                }
            }
        }
    }

    private void broadcastSaved(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(getPrefix().substring(0,
                getPrefix().length()-1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new status as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Also names the preferences file used by readStatus and saveStatusPref, so changing it leaves
     * any stored status unread.
     */
    public static String getPrefix() {
        return "com.galdevio.radio.Audio516522.PlaylistManager.";
    }

    /**
     * Action and broadcast names are built from getPrefix, while the extra keys below use their
     * own fixed prefix.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL=
            getPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";
    private static final String EXTRA_STATUS = "com.galdevio.radio.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.galdevio.radio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
