/*
 * Runs playlist work one intent at a time on an IntentService worker thread. A load intent reads a
 * named file, an expand intent builds a larger playlist from four string-array resources, and a
 * save intent writes the current playlist. Every step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static queries work without a service instance. Results
 * go out as local broadcasts. The loaded or expanded playlist sits in a static field that later
 * expand and save intents read. A cancel intent acts at once in onStartCommand, on the main
 * thread.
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

public class Podcast22965_PlaylistManager extends IntentService {

    /**
     * The preference copy of the status outlives each service instance, unlike the status field.
     */
    private static final String PREFS_NAME = "com.galdevio.radio.Podcast22965.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = "com.galdevio.radio.Podcast22965.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions, without the Podcast22965 segment, so callers must
     * use these constants rather than ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.galdevio.radio.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
        "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static, so it survives the service being destroyed between intents; only a successful load
     * or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Podcast22965_PlaylistManager() {
        super("Podcast22965_PlaylistManager");
    }

    /**
     * Max age 0 switches off the age check, so the file is read however old it is; without this
     * extra, onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context packageContext,
        String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
            Podcast22965_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null; on null, status says why: STALE, NOT_FOUND or ERROR_LOADING,
     * or still LOADING if the loader stopped after open.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a cancel on the main thread can reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Now is sampled before open, so time spent opening does not add to the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Example: with max age 86400000 and timestamp 90000000 ms ago, the age exceeds
                // the limit, so the file is STALE. A negative age, meaning the file is dated after
                // now, also counts as stale.
                long fileAgeMillisecs = currentTimeMillis - loader.timestamp;
                // A max age of zero or less skips this check entirely.
                if (maxAgeMillisecs > 0 &&
                    (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the caller broadcasts it or makes it
                // current.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads only preferences, so any component with a context can call it; a missing key gives
     * UNKNOWN, and stored names come from putStatus, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        return preferences != null && preferences.contains(PREFS_STATUS_KEY) ?
            PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name())) :
            playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that expand and save act on without a load intent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; the error
     * broadcast then carries the filename only if it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field; while status is SAVING, onDestroy leaves this
        // one alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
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
     * The field is set first, so a following broadcastError reports the new status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus(PREFS_STATUS_KEY, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String param, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(param, playlistStatus.name());
                // commit writes synchronously, so getStatus sees the value once this returns.
                edit.commit();
            }
        }
    }

    /**
     * The same action serves every failure; the status extra is what tells them apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper serviceContext) {
        return getStatus(serviceContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during expansion all three
     * queries return true.
     */
    static boolean isLoading(ContextWrapper serviceContext) {
        PlaylistStatus status = getStatus(serviceContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper serviceContext) {
        PlaylistStatus status = getStatus(serviceContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still running or pending is cancelled unless status is SAVING; an expander still
     * running or pending is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (!(status == PlaylistStatus.SAVING || loader == null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (!(expander == null)) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time in arrival order, so load, expand and save
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename check, so a missing name goes LOADING
                // then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks a result: a playlist that was read is dropped, and
                    // status becomes CANCELLED_LOADING.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist changes only on success.
                            currentPlaylist = loadPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status extra carries the reason for the failure.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    return;
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded even when no playlist is current; that case ends in
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // All four ids must be supplied, because 0 is no valid resource and
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one passes this check, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the current playlist's id and name, and its
                                // folder, source, shuffle and repeat settings are copied over.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.folder = playlist.folder;
                                    expander.source = playlist.source;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives while expanding is caught here
                    if (expander == null || !expander.isCancelled()) {
                        // A null build result ends in ERROR_EXPANDING, with the old playlist left
                        // current.
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the pre-expansion playlist object, before
                            // currentPlaylist switches to the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expanded;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // savePlaylist moves the status from EXPANDED on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Reached when the expander reports cancelled, even if a playlist was built;
                    // currentPlaylist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or missing filename then
                // gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before queuing. A cancel therefore flags the
     * active loader and expander while an earlier intent is still being worked on. stopSelf then
     * ends the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly; the expander has its
                    // own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
