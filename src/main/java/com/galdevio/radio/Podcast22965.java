/*
 * Shows a podcast episode list in a RecyclerView and connects it to the audio playback service and
 * the audio cache (download) service. onCreate either builds the playlist straight from resource
 * arrays or asks Podcast22965_PlaylistManager to load or expand it; PlaylistManagerReceiver then
 * adopts the manager's playlist, hands it to the audio service and refreshes the adapter. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves state,
 * unbinds and unregisters them, so the two must stay paired. Context-menu entries carry an action
 * in their group id and the row position in their item id, which onContextItemSelected decodes.
 * Setting a track as ringtone, notification or alarm sound passes through a write-settings check
 * and a storage-permission check, with the pending request kept in pendingPermissionType and
 * pendingPermissionIndex between callbacks. CacheSyncTask reconciles cache entries with files on
 * disk and with what the audio service is playing.
 */
package com.galdevio.radio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row click and context-menu listener: refreshAdapter passes this activity
 * to the PodcastListAdapter constructor, so taps reach onItemClick and long-press menus reach
 * onCreateItemContextMenu, whose entries are later handled by onContextItemSelected.
 */
public class Podcast22965 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener,
               PodcastListAdapter.OnRowClickListener,
               PodcastListAdapter.OnRowContextListener {

    // Manager for deciding whether the parent activity is reachable.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Whether the download entries are offered in the context menu.
    private static boolean downloadsEnabled;

    /**
     * -1 means the source id has not been looked up yet; onCreate replaces it with
     * AppUtils.getSourceId, and both share paths pass it to AppUtils.getAppName to build the
     * fallback "listening to" text.
     */
    int sourceId = -1;

    // Variables used to save the location of a pending save-to-storage operation after the
    // permissions check.
    private int pendingPermissionType = -1;
    /**
     * Both pending fields hold -1 when nothing is waiting and are always set and cleared as a
     * pair; onActivityResult resumes the save only when both differ from -1, so clearing one alone
     * would silently drop the request.
     */
    private int pendingPermissionIndex = -1;

    // Variables for track info editing and display.
    int trackInfoScrollY;
    /**
     * Set true just before the track-info dialog (id 2) is shown and false when it is dismissed
     * with OK or cancelled; it is saved in the instance state, and onCreate uses it to load the
     * playlist with a max age of 0 instead of the usual one.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared against an item's uri by isNewBadHtml to choose between starting a listener-stats
     * task and showing info straight away. It is volatile, so a value written on another thread
     * becomes visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    String trackInfoYear;
    /**
     * The item whose info is being fetched for the progress dialog (id 3); a non-null value is
     * stored under "GettingTrackInfo" on save, and after a restore onCreate treats it as track
     * info still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The metadata task currently running, if any; onDestroy and the progress dialog's cancel
     * listener both cancel it with interruption and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its rows
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * The playlist shown in the list; PlaylistManagerReceiver replaces it when a load or expansion
     * finishes, and the same object is handed to the adapter and the audio service.
     */
    private Playlist playlist;
    private AudioCacheApi cacheListing;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceStarted;
    /**
     * onStart starts and binds the cache service only when it is neither bound nor already
     * started, and onStop clears both flags after unbinding, so a later onStart binds afresh.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recently started sync; each new sync overwrites this reference, and onStop
     * cancels whichever one it points to.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner once the item is inflated.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
     * that the manager service loads or expands.
     */
    private boolean refreshActionPending;
    /**
     * True when the playlist comes from the manager service rather than being built directly from
     * resource arrays; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    private boolean autoPlayPending;
    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, or -1. It and
     * autoPlayPending are consumed once, by whichever of onServiceConnected or refreshAdapter
     * first runs with both a playlist and a bound service; an explicit track takes precedence over
     * playing from index 0.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode, so a preference change
     * takes effect the next time the activity starts.
     */
    private PlayMode streamType = PlayMode.STREAM;

    /**
     * Created lazily by setRepeatMode and reused, so repeated taps on the repeat indicator replace
     * the text of one toast instead of stacking several.
     */
    private Toast toast = null;
    /**
     * The last text written to the track-title view; setTrackTitle keeps it even when the view is
     * missing so it survives a restart through "StatusText".
     */
    private String statusText;

    private int savedStateX = -536870913;
    private int savedStateY = -536870913;

    /**
     * Together with audioBinding this keeps onStart from issuing a second bind while one is
     * outstanding; onServiceConnected sets it and onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private TextView trackTitleView;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Set true when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    // Variables for deciding which context-menu items to show.
    private boolean ringtoneEnabled = false;
    /**
     * These share-and-sound flags start false; each one gates the matching context-menu action in
     * onContextItemSelected, which otherwise does nothing for that group.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    // Whether the share action should be shown in the options menu.
    private boolean showShareAction = false;

    // State for blinking the current time view.
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo and the track-info loaders use it to touch dialogs safely.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;

    /**
     * Set when a bind is issued in onStart or playTrack and cleared in onStop, so a bind that has
     * not connected yet is not repeated.
     */
    private boolean audioBinding = false;

    /**
     * Reacts to the audio service connecting: adopts or supplies a playlist, starts a cache sync
     * and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef; if get() yields null the checks
            // below skip all playlist work and only the menu is refreshed.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist is left alone unless its
                // tracks match ours, in which case its object replaces ours so list and service
                // share the current index; a null or empty service playlist is filled with ours
                // instead.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        // If the service already has exactly the same tracks, just use them.
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Only set the current tracks for the audio service if they are empty.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // A sync runs after every connect so cache rows reflect what the service is
                // playing right now.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Auto-play may take over only when nothing would be interrupted: the service is
                // stopped, or it is paused on a different playlist. For example, a service paused
                // on this same playlist gives false and the user's paused track is kept.
                final boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the intent wins over the plain pending flag; both are
                // cleared even when playback was not allowed, so auto-play never fires twice.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Recomputes the options menu because the go-to-current-track item depends on the
            // service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };
    /**
     * Reacts to the cache service connecting: points it at the shared cache file, gives it to the
     * adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrent("audio_cache.dat");
            // The shared "audio_cache.dat" becomes the current cache and entries from the
            // activity-specific "Podcast22965_cache.dat" are merged into it; onStart repeats the
            // same two calls when the service is already bound.
            cacheService.mergeAndDelete("Podcast22965_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            // The adapter reads each row's download and progress state from this cache, so it must
            // receive the service before the sync's redraw.
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheSyncTask = new Podcast22965.CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect drops the cache from the adapter so rows stop querying a service that is
            // gone.
            cacheServiceBound = false;
            cacheListing = null;
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCacheApi)null);
            }
        }
    };
    /**
     * Each run flips the visibility of the current-time view; because titleBlinkVisible starts
     * false, the first run hides the view and the second shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while playing; once playback is not playing the chain ends until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int pos = audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the time text is fixed at
                // "0:00" instead of formatting -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }

        // The time view is looked up lazily and cached, since onStop does not clear it but the
        // layout may not contain it.
        private void setTimeText(String s) {
            if (currentTimeView == null) {
                currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(s);
            }
        }
    };

    /**
     * With flags 0, an existing PendingIntent with the same request code and an equal intent is
     * returned with its old extras, so callers pass a fresh RequestCodes.next() value to get one
     * carrying this track's index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                         int position, String title,
                                                         int requestCode) {
        Intent service = buildPlayIntent(context, playlist, position, title);
        return PendingIntent.getService(context, requestCode, service, 0);
    }

    /**
     * Player type 2 is the same value written to playerType throughout this class. The title
     * extra is added only when it is non-empty. The playlist id is added only when a playlist is
     * given.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position,
                                          String title) {
        Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", position);
        intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.galdevio.radio.extra.PLAYLIST_ID", playlist.id);
        }
        // The manager's action prefix travels with the play request alongside the track index and
        // player type.
        intent.putExtra("com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast22965_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.galdevio.radio.extra.TITLE", title);
        }
        // A nested PendingIntent that starts the manager's load of Podcast22965_playlist.json is
        // attached; it takes its own RequestCodes.next() code so it is not folded into another
        // pending intent.
        Intent loadIntent = Podcast22965_PlaylistManager.createLoadIntent(context,
                "Podcast22965_playlist.json");
        intent.putExtra("com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" inside the listening_to string, leaving out missing
     * parts. For example, title "Ep 1", artist "Ann", no album or date, uri "ep1.mp3" yields "Ep 1
     * (Ann) ep1.mp3"; with no title only the uri is used, and with neither an empty string is
     * passed to listening_to.
     */
    private String describeItem(AudioItem item) {
        String sharedText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The stored date string is parsed by DateParser and shown as an
                            // abbreviated date without the time.
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so a single space always separates it from
                // the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                sharedText = title + item.uri;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    sharedText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, sharedText);
    }

    /**
     * The pending pair is recorded before any request, because onRequestPermissionsResult reads
     * pendingPermissionIndex after the system dialog returns. The type (1 ringtone, 2
     * notification, 3 alarm) doubles as the permission request code, which is how the result
     * callback knows which sound to set.
     */
    private void saveToStorageWithPermission(int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, an explanation is shown first and
            // the request is repeated only if they press OK; any other outcome clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it,
                // the permission is requested again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast22965.this,
                                            new String[]{
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            // Permission granted; do the task
            switch(type) {
                // Permission is already held, so the sound is set straight away and the pending
                // pair is cleared; type values outside 1 to 3 do nothing but are cleared too.
                case 1:
                    setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON; maxAge is 86400000 (24 hours in
     * milliseconds) for normal loads and 0 from onCreate when track info was being shown.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galdevio.radio.Podcast22965.PlaylistManager.action.LOAD", null, this,
                Podcast22965_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Podcast22965_playlist.json");
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields and shows dialog 2; the work is posted to the handler so it runs
     * on the UI thread even when a metadata task's listener calls this. Artist, album and year are
     * blanked, so onPrepareDialog hides those rows and shows only title, listener stats and
     * description.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        clearTrackInfo();
        prepareTrackInfoDialog();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Stats that are null or the same object as ListenerStats.empty() count as
                    // absent, leaving the title as the item title and the stats text empty.
                    if (stats != null && stats != ListenerStats.empty()) {
                        final String line_sep = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. For example, item
                        // "Morning Show" with song "Tune" becomes "Morning Show", an empty line,
                        // then "Tune".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + line_sep +
                                line_sep + stats.getSongTitle() : item.title;
                        final int id;
                        // A nonzero streamStatus selects the online label; zero selects offline,
                        // and the listener counts and bitrate follow on separate lines.
                        if (stats.streamStatus != 0) {
                            id = R.string.metadata_status_online;
                        } else {
                            id = R.string.metadata_status_offline;
                        }
                        shoutcast = getString(id) + line_sep;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + line_sep;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + line_sep;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + line_sep;
                        shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfo();
                    showingTrackInfo = true;
                    // Removing dialog 3 first closes the "getting track info" progress before
                    // dialog 2 is shown and filled by onPrepareDialog.
                    showDialog(2);
                    Analytics.logAction("Podcast", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // The track-info steps that showTrackInfo and the small listener classes share.
    void clearTrackInfo() {
        // With the task reference dropped, a later cancel of the progress dialog finds no task and
        // does nothing; showTrackInfo closes that dialog itself.
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        // Clearing the item means onSaveInstanceState stops storing "GettingTrackInfo" once the
        // info is ready, so a restore does not restart the fetch.
        trackInfoItem = null;
    }

    void updateTrackInfo() {
        // Resets the saved scroll so a freshly shown info dialog opens at the top; onPrepareDialog
        // scrolls to this value.
        trackInfoScrollY = 0;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the which argument; the cancel
        // listener covers back-press and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isNewBadHtml(String url) {
        // True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null
        // every non-null url counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the pending pair and, on OK, opens the system screen for modifying system settings
     * for this package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galdevio.radio"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            });

    }

    /**
     * Hands the current playlist to the audio service, keeping the track that is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // If the service already holds this activity's playlist object no index transfer
                // is needed; otherwise the index is carried over only when the tracks match, and a
                // non-matching service playlist is left untouched by returning early.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise that item is looked up in the new
                    // playlist, first as an item and then by uri. For example, if the playing
                    // episode moved from 0 to 2 after a refresh, indexOf finds 2.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track that vanished from the new
                    // playlist leaves the new playlist's own index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied so rows draw the right play or pause state, then
                // the service takes the new playlist with player type 2.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast22965_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast22965_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new EpisodeLaunchAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !cacheService.isCached(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState state;
                        // Download entries are offered only when the item is not already queued,
                        // downloading, downloaded or playing; "download and play" is also hidden
                        // while the item is streaming.
                        final boolean canDownload = cacheService != null
                                && (state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null
                            && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = cacheService != null
                            && (state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the service holds a matching playlist and this
                    // row is its current index; pause then requires the service to be playing, and
                    // stop requires playing or paused.
                    final boolean isCurrent = audioService != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    final boolean isCurrent = audioService != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Here the controls follow the playlist's stored playerState rather than
                    // asking the service, so play stays hidden only for the current row while
                    // Playing.
                    AudioService.PlaybackState state = playlist.playerState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row when enabled, even when the cache service is not
            // bound.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast22965_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    saveToStorageWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast22965");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing
                // playlist or null mode treated as OFF. For example, a playlist on ONE_TRACK moves
                // to ALL_TRACKS and shows the "repeating all songs" toast.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Storing the item and showing dialog 3 lets onPrepareDialog start the right
                // metadata task for it.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 1: // ringtone
                    // Each sound type first needs permission to write system settings and then
                    // storage permission; without the first, requestWriteSettingsPermission stores
                    // the request and resumes through onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only remote items that are not live streams are downloaded; when the
                        // cache service is not bound yet, an explicit DOWNLOAD intent starts it
                        // with the uri instead.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.galdevio.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galdevio.radio.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // The play request is wrapped in a PendingIntent and handed to the
                            // cache service with the download, so playback of this row can start
                            // once downloading allows it.
                            int requestCode = RequestCodes.next();
                            PendingIntent playPI = buildPlayPendingIntent(this, playlist,
                                    position, audioItem.title, requestCode);
                            if (playPI != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playPI);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.galdevio.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galdevio.radio.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT",
                                            playPI);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast22965");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // stream
                case 15: // play
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast22965");
                    break;
                // Pause and stop act only on the row the service is currently on within a matching
                // playlist; other rows are ignored.
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        final boolean playingPlaylist = playlist.matches(
                                audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        final boolean playingPlaylist = playlist.matches(
                                audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // For the current row the service seeks to 0 and the saved progress is reset; for
                // other rows only the saved progress is reset. Either way the list is redrawn so
                // the progress display updates.
                case 18: { // rewind
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        final boolean playingPlaylist = playlist.matches(
                                audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly through the bound service, or by starting the
                // cache service with a DELETE intent when it is not bound.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.galdevio.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast22965_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppUtils.getSourceId(this);
        }
        boolean showingInfo = false;
        // Restore the state if available
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a track-info fetch was in progress, which forces the fresh
            // playlist load below.
            showingInfo = trackInfoItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check the intent for control actions
        boolean playNowPending = false;
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            playNowPending = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play to the first track happens only on a fresh start that did not come from the
        // notification; a restore or notification launch keeps whatever the service is doing.
        autoPlayPending = savedInstanceState == null && !playNowPending;
        // When the manager is already expanding, no new load is started; a fresh start only
        // recomputes the expandable flag, and the spinner appears if a load is running.
        if (!Podcast22965_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast22965_track_types, R.array.Podcast22965_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                // Expandable playlists are loaded through the manager and arrive later through
                // PlaylistManagerReceiver; the max age is 0 when track info was showing or being
                // fetched, otherwise 86400000.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Podcast22965/podcast_playlist_3";
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Podcast22965_track_files,
                        R.array.Podcast22965_track_titles,
                        R.array.Podcast22965_track_descriptions,
                        R.array.Podcast22965_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = "com.galdevio.radio.Podcast22965_Episode";
                // A fixed playlist is built at once from the file, title, description and type
                // arrays and shown immediately.
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast22965_track_types, R.array.Podcast22965_track_files);
                refreshActionPending = playlistExpandable;
            }
            if (Podcast22965_PlaylistManager.isLoading(this)) {
                showRefreshSpinner();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // getting track info
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next showDialog(3) builds a new one and onPrepareDialog starts a fresh
                // fetch; with no task running nothing is removed.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                final boolean playingCurrentPlaylist = playlist.matches(
                        audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();
                // The break inside the success branch skips the "no current track" toast, which
                // otherwise shows whenever the service is not playing this playlist or it has no
                // current index.
                if (playingCurrentPlaylist && index != -1) {
                    Intent intent = new Intent(this, Podcast22965_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast22965_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
        case R.id.refresh:
        {
            // The scroll position and player state are saved before the manager rebuilds the
            // playlist, so refreshAdapter can restore the scroll afterwards.
            savePlaylistState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast22965");
            Analytics.logAction("Podcast", "Refresh", null);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.share:
            {
                String sharedContent = "";
                // A prepared service supplies its now-playing text, except the placeholder
                // no_track text, followed by the current item's uri; otherwise the playlist's
                // current item is described, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        sharedContent = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (sharedContent.length() > 0) {
                            sharedContent += " ";
                        }
                        sharedContent += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedContent = describeItem(playlist.getCurrentItem());
                }
                if (sharedContent.length() == 0) {
                    sharedContent = getString(R.string.listening_to,
                            AppUtils.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedContent);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // scroll after layout, if possible
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // getting track info
                final AudioItem ai = trackInfoItem;
                if (ai != null) {
                    // Live streams fetch listener stats through ShoutcastMetadataTask only when
                    // isNewBadHtml allows it; otherwise the info is shown at once with empty
                    // stats.
                    if (ai.type.isLiveStream()) {
                        if (isNewBadHtml(ai.uri)) {
                            trackInfoItem = ai;
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(
                                    new TrackLoadListenerPrimary(this, ai));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, ListenerStats.empty());
                        }
                    } else {
                        trackInfoItem = ai;
                        final MetadataLoadListenerPrimary tagLoadListener
                                = new MetadataLoadListenerPrimary(this, ai);
                        // Assets are opened from the playlist folder when one is set. For example,
                        // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; other items are
                        // read from their uri by FileInfoTask.
                        if (ai.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagLoadListener);
                            trackInfoTask = assetTask;
                            try {
                                String fileUri = ai.uri;
                                String folder = playlist.folder;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    fileUri = folder + "/" + fileUri;
                                }
                                AssetFileDescriptor file = getAssets().openFd(fileUri);
                                assetTask.execute(new AssetFileDescriptor[]{file});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ErrorInfoRunnablePrimary(this, ai));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(tagLoadListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    // With no item to load, a toast runnable is posted and the failure is logged
                    // to analytics.
                    if (handler != null) {
                        handler.post(new ToastRunnablePrimary(this));
                    }
                    Analytics.logAction("Podcast",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrackItem != null) {
            boolean showGoto = false;
            Playlist p = playlist;
            if (p != null) {
                if (audioService != null) {
                    final boolean playingCurrentPlaylist = playlist.matches(
                            audioService.getPlaylist());
                    final int index = playlist.getCurrentIndex();
                    if (playingCurrentPlaylist && index != -1) {
                        showGoto = true;
                    }
                }
            }
            goToCurrentTrackItem.setVisible(showGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast22965_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent audioIntent = new Intent("com.galdevio.radio.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent cacheIntent = new Intent("com.galdevio.radio.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads continue while the activity is stopped; BIND_IMPORTANT raises its priority
            // while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (cacheService != null) {
                cacheService.setCurrent("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast22965_cache.dat");
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galdevio.radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdevio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galdevio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast22965.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast22965.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast22965_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter loses the cache before the unbind, so it never queries a service this
        // activity no longer holds.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((AudioCacheApi)(null));
        }
        AudioCacheService.saveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts playing a track from the adapter.
     *
     * @param position the position of the track
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set first so the playlist handed to the service already points
            // at the chosen track.
            playlist.setCurrentIndex(position);
        }
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                // The cache's saved position for this uri, when 0 or greater, becomes the SEEK_TO
                // extra so playback resumes where it stopped; a negative value adds nothing.
                final int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.galdevio.radio.extra.SEEK_TO",
                            seekTo);
                }
            }
            startService(playIntent);
            // The title view is looked up again on the next setTrackTitle call.
            trackTitleView = null;
            // Playing can happen before the service connects, so a bind is issued here too, using
            // the play intent.
            if (!audioBound) {
                audioBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends the item to SetRingtoneService only when external storage is mounted, a playlist
     * exists, the index is valid, the item is not a live stream and, for ringtones only, the
     * device has telephony; each failed check shows its own toast.
     */
    private void setAsSystemSound(int pos, int type) {
        if (saveToStorageAvailable()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.galdevio.radio.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra(
                                    "com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                        R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the playlist and persists its name under "REPEAT_MODE";
     * commit writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.galdevio.radio.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private static boolean saveToStorageAvailable() {
        // External storage counts as available only in the MEDIA_MOUNTED state; read-only media
        // fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private static String analyticsEventName() {
        // Lower-casing "Podcast" gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a base playlist with name, modes and id through setCurrentPlaylist, then asks the
     * manager to expand it from the resource arrays and save the result to the playlist JSON;
     * PLAYLIST_EXPANDED later hides the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galdevio.radio.Podcast22965.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast22965_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Podcast22965/podcast_playlist_3";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = "com.galdevio.radio.Podcast22965_Episode";
        Podcast22965_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast22965_track_files);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast22965_track_titles);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast22965_track_descriptions);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast22965_track_types);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Podcast22965_playlist.json");
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise updates its playlist and cache, restores the
     * saved scroll position, then consumes any pending auto-play with the same rules as
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(
                this,
                this,
                this,
                this.playlist,
                this.cacheService,
                R.layout.podcast_list_row_podcast22965));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean playingCurrentPlaylist = playlist.matches(
                            audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped or paused on another
                    // playlist; the request flags are cleared either way.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    final boolean playingCurrentPlaylist = playlist.matches(
                            audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    final private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the first visible row saved by savePlaylistState from this activity's private
     * preferences, defaulting to 0.
     */
    private void restoreScrollPosition() {
        // Restore playlist position
        final SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            final int savedListIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, the player state name and the current track index to this
     * activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0; // always save 0 instead of -1
            }

            final SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                final SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        e.putString("playerState",
                                playlist.playerState.name());
                        e.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Returns true whenever the service holds a matching playlist, whatever its playback
        // state; without a service or playlist it is false.
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * From Android M on, writing system settings needs explicit user approval, checked with
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A device counts as having telephony unless its phone type is NONE; a missing
        // TelephonyManager also counts as having it.
        TelephonyManager t = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return !(t != null && t.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item's view with a progress layout; when the item is not created yet
     * the request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // the menu item is not ready yet; start once it is created
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Restores the plain refresh item and drops any remembered spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist is published through the manager's static setCurrentPlaylist before the SAVE
     * request, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galdevio.radio.Podcast22965.PlaylistManager.action.SAVE", null, this,
                Podcast22965_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Podcast22965_playlist.json");
        Podcast22965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Adopts playlists produced by the manager service and keeps the audio service in step with
     * them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is decided against the old playlist, before it is replaced: the service
                // takes the new playlist when it had none or was playing a matching one.
                boolean playNow = false;
                if (audioService != null) {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
                        playNow = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Podcast22965_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The loaded playlist takes repeat OFF and the current shuffle mode, is synced
                    // to the service, shown and saved back to the JSON file.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion instead.
                expandPlaylist();
            } else if ("com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean playNow = false;
                if (audioService != null) {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
                        playNow = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Podcast22965_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Expansion was already asked to save its result, so unlike the loaded case no
                    // save follows; the spinner is hidden once the playlist is shown.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing needed
            } else if ("com.galdevio.radio.Podcast22965.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra(
                        "com.galdevio.radio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not an enum constant; only ERROR_EXPANDING has an effect, hiding the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galdevio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galdevio.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the list and seek bar from audio service broadcasts, ignoring every broadcast while
     * the service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.galdevio.radio.extra.STATE");
                intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and elapsed time follow the position in the broadcast,
                    // defaulting to 0 when the extra is missing.
                    final int position = intent.getIntExtra(
                        "com.galdevio.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                 // Nothing required
            } else if ("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {
                 // Nothing required
            } else if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title text.
                final String errorMessage = intent.getStringExtra(
                        "com.galdevio.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws the list and reports cache events as the cache service broadcasts them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // The deletion toast appears only when the deleted uri belongs to this
                    // playlist.
                    if (playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast22965.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
                // A load of either the shared or the activity-specific cache file triggers a new
                // sync and a redraw.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast22965_cache.dat"))) {
                    cacheSyncTask = new Podcast22965.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.galdevio.radio.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "com.galdevio.radio.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown as a long toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast22965.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry on a background thread and returns true when
     * anything changed, so onPostExecute redraws the list only then. It reads the activity's
     * playlist and services directly and stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] arrayOfObject) {
            AudioCacheService cacheService = Podcast22965.this.cacheService;
            boolean dirty = false;
            if (playlist != null && cacheService != null) {
                final boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
                final boolean storageWritable = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    final boolean playingCurrentPlaylist = playlist.matches(
                            audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item in the comparisons below.
                    final AudioItem currentItem = playingCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (cacheService.contains(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                // An auto-delete entry keeps its flag only while its file exists
                                // on available storage; otherwise the flag is cleared.
                                if (cacheItem.autoDelete) {
                                    boolean needToDelete = true;
                                    if (externalStorageAvailable && cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                cacheService.getPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            needToDelete = false;
                                        }
                                    }
                                    if (needToDelete) {
                                        cacheService.setAutoDelete(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    // A downloaded entry with its file present is marked for
                                    // auto-delete; with the file gone or storage unavailable its
                                    // state falls back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (externalStorageAvailable && cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    cacheService.getPath(
                                                            cacheItem.fileName));
                                            if (file.exists()) {
                                                cacheService.setAutoDelete(uri, true);
                                            } else {
                                                cacheService.setState(uri,
                                                        CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            cacheService.setState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                // If there are queued downloads and wifi is available, download them.
                                final CacheItem.CacheState uriState = cacheItem.state;
                                // Queued downloads start only while the storage can be written. Live
                                // streams and local items are never downloaded.
                                if (storageWritable &&
                                        uriState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                // Items left in a playing or streaming state that are not
                                // actually playing are put back to stopped.
                                } else if ((uriState == CacheItem.CacheState.PLAYING ||
                                        uriState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged otherwise.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, with no download or
                    // playback-state updates.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.autoDelete) {
                                    boolean needToDelete = true;
                                    if (externalStorageAvailable && cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                cacheService.getPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            needToDelete = false;
                                        }
                                    }
                                    if (needToDelete) {
                                        cacheService.setAutoDelete(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (externalStorageAvailable && cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    cacheService.getPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                cacheService.setAutoDelete(uri, true);
                                            } else {
                                                cacheService.setState(uri,
                                                        CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService service = cacheService;
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // doInBackground always returns a Boolean, so the cast is safe here; a cancelled task
            // or an unchanged cache leaves the list as it is.
            final boolean dirty = (Boolean) changed;
            if (!isCancelled() && dirty && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
