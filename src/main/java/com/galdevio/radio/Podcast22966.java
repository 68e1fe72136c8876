/*
 * Shows a podcast episode list and drives its playback and downloads through two bound services:
 * an audio player and a download cache. The playlist is either built at once from resource arrays
 * or loaded and expanded by a separate playlist-manager service, whose results arrive as local
 * broadcasts. onStart binds both services and registers four local broadcast receivers, and onStop
 * saves state, unbinds and unregisters them again. When the audio service connects, the activity
 * and the service settle on one playlist instance before any pending auto-play runs. A background
 * CacheRefreshTask then brings each episode's cache state in line with files on disk and with
 * playback, while row context menus dispatch by group id to ringtone, share, download and
 * transport actions.
 */
package com.galdevio.radio;

import android.Manifest;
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
import java.util.Date;

/**
 * Serves as the list adapter's row-click and context-menu listener, since setupAdapter passes this
 * activity to PodcastListAdapter three times. onItemClick and onCreateItemContextMenu receive the
 * row position, which this class treats as the playlist index throughout.
 */
public class Podcast22966 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PodcastListAdapter.OnRowClickListener, PodcastListAdapter.OnRowContextListener {
    /**
     * Gates the download entries offered in onCreateItemContextMenu, where it is read together
     * with the cache state of the row's item.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance of the activity; isParentReachable returns whatever its isReachable
     * call gives for this activity and the key material.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Created in onCreate; restoreScrollPosition and saveScrollState read and write the first
     * visible row through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreate before anything else touches it. Several callbacks cast its adapter to
     * PodcastListAdapter without checking, so only that adapter type may be installed.
     */
    protected RecyclerView recyclerView;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils.getSourceId, and both share
     * paths pass it to AppUtils.getAppName for the fallback text.
     */
    int themeId = -1;
    private SeekBar seekBar;
    /**
     * Latest toolbar swatch colour delivered to onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    /**
     * The refresh menu entry while the menu keeps it, otherwise null; startRefreshAnimation and
     * stopRefreshAnimation act through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused for repeat-mode messages; setRepeatMode creates it on first need.
     */
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int savedSeekOffset = -536870913;
    /**
     * Together with pendingRingtoneType, carries a ringtone request across permission dialogs and
     * the settings screen. It holds the kind (1 ringtone, 2 notification, 3 alarm) and doubles as
     * the permission request code; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Receives the playlist index of the track to install. Both permission paths store their index
     * argument here, and onRequestPermissionsResult passes it to setAsRingtone as the index; -1
     * means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * cacheBound becomes true only in cacheConnection.onServiceConnected. cacheBinding is raised
     * when onStart issues bindService, so a second onStart while the connection is pending does
     * not bind again; onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart creates
     * and registers one when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same pairing for the audio service. audioServiceBinding, raised whenever bindService is
     * issued, keeps onStart from binding again; onStop checks audioServiceBound before unbinding
     * and then lowers both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Set from the binder on connect and kept after a disconnect. Only onDestroy clears it, so a
     * non-null value does not by itself mean the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the most recently started refresh pass; onStop cancels whatever task the field holds
     * at that moment and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    private LocalBroadcastManager localBroadcastManager;
    private PlayMode playerType = PlayMode.STREAM;
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Keeps the refresh item in the options menu. It is true only for playlists that the manager
     * loads, and it goes through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the options menu existed, so that
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resource arrays describe a playlist the manager must expand. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. It may be replaced by the service's instance on connect, or
     * by the manager's instance after a load or an expansion, and every reader checks it for null.
     */
    private Playlist playlist;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of setupAdapter
     * or the audio connection first finds both a playlist and a service consumes it, starting
     * track 0 if the service is idle.
     */
    private boolean autoStartPending;
    /**
     * Cleared through clearCacheListener when the cache service disconnects.
     */
    private AudioCacheApi cacheListener;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configRetained;
    /**
     * The visibility the next blink tick applies to the current-time view; each tick flips it, so
     * the view alternates between shown and hidden.
     */
    private boolean indicatorVisible = false;
    /**
     * Both labels are found lazily and cached, so they stay null until first use; onStop and
     * playTrackAt reset the title view so it is looked up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text written by showTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * True while the track-info dialog (id 2) is up, and its OK and cancel handlers clear it. When
     * restored as true, onCreate loads the saved playlist with an age limit of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area. showTrackInfo resets it to 0, onSaveInstanceState
     * samples it from the live view, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text fields shown by dialog 2. fillTrackInfo writes them,
     * onPrepareDialog hides any section whose string is null or empty, and all of them go through
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), saved under
     * GettingTrackInfo so a recreated activity still knows about it, and cleared once a result or
     * an error arrives.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; the progress dialog's cancel handler and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by hasNewHtml: a live-stream item whose URI equals it skips the statistics task
     * and shows empty statistics. volatile makes a write from any thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted
     * through it, such as the dialog work in showTrackInfo, runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when absent. It wins over
     * autoStartPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the audio service as soon as the binder arrives,
     * then honours any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is this app's ServiceBinder, so the service object is read straight from
            // it. The bound flag is set before any playlist work so that later code sees the
            // connection.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;
            isDebugEnabled();
            // Without a playlist (still loading) or a service object, nothing is reconciled here;
            // setupAdapter performs the auto-play step later, once the playlist arrives.
            if((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // There are three outcomes. If the service holds a non-empty matching playlist,
                // its instance is adopted and the adapter switched to it. If it holds a different
                // non-empty playlist, that one is left alone. If it holds none or an empty one,
                // ours is handed over.
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if(playlist.matches(servicePlaylist)) {
                        // Service already holds this playlist, use its copy
                        playlist = servicePlaylist;
                        // 2 is the player type value used in every intent and assignment in this
                        // class; autoplay follows usesAudioCache, which returns true.
                        audioService.playerType = 2;
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();

                        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Service has no playlist yet, hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(usesAudioCache());
                }

                usesAudioCache();
                // Runs after the reconciliation, so the background pass compares cache states
                // against the playlist instance the service now uses.
                startCacheRefresh(Podcast22966.this);

                // The service counts as idle when it is stopped, or when it is paused on a
                // different playlist. Example: paused in another show gives true, so auto-play
                // starts here; paused on this playlist gives false and keeps the paused position.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track wins over the generic auto-start. Both flags are cleared even
                // when the service was busy, so a later reconnection after onStop and onStart does
                // not start playback again.
                if(autoPlayTrack >= 0) {
                    if(idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    clearAutoPlayTrack(Podcast22966.this);
                    clearAutoStartPending(Podcast22966.this);
                }
                else if(autoStartPending) {
                    if(idle) {
                        playTrackAt(0);
                    }
                    clearAutoStartPending(Podcast22966.this);
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Hands the bound cache service to the list adapter and starts a refresh pass; on disconnect
     * the adapter loses its cache again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then mergeAndDelete is called with the
            // activity's own file. onStart repeats the same pair when the service is already
            // bound, so each start selects the same file.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast22966_cache.dat");
            usesAudioCache();

            // Autoplay is enabled on the service only when it is already using this activity's
            // playlist.
            if((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            // recyclerView is set in onCreate before any binding starts, so it is non-null here;
            // the adapter reads download state through the cache it is given.
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(audioCacheService);
            }

            startCacheRefresh(Podcast22966.this);
        }

        // Mirrors the connect path: the bound flag drops, and the listener field and the adapter's
        // cache are cleared, so rows stop consulting a service that is gone.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            clearCacheListener(Podcast22966.this);
            usesAudioCache();
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache((AudioCacheApi)null);
            }
        }
    };

    /**
     * Each tick applies indicatorVisible to the current-time view and then flips it, so successive
     * ticks alternate between hidden and shown; nothing changes while the view has not been found.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and the time label. It re-posts
     * itself one second later only while the service reports playing, so the loop ends by itself
     * on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(audioService == null) {
                return;
            }

            if(seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is still written to the seek bar, but the label shows 0:00
                // rather than a formatted -1.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(Podcast22966.this, formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText(Podcast22966.this, "0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }

            isDebugEnabled();
        }
    };

    /**
     * With flags 0, the system returns an existing PendingIntent whose request code and intent
     * match, and that one keeps its original extras. Callers must pass a fresh request code, for
     * example from RequestCodes.next(), so that each track index and title is kept.
     */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex,
                                                final String title, final int requestCode) {
        // The Intent wrapped here comes from buildPlayIntent, which itself embeds a second
        // PendingIntent taken with a separate fresh request code.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for the audio service. It carries the track index, the player type,
     * the playlist id when there is a playlist, the manager's action prefix and the title when
     * non-empty. It also carries a PendingIntent that starts the playlist manager with a load
     * intent for the saved playlist file.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
                                          final String title) {
        Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.galdevio.radio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX", Podcast22966_PlaylistManager.getActionPrefix());
        if((title != null) && !title.isEmpty()) {
            intent.putExtra("com.galdevio.radio.extra.TITLE", title);
        }
        Intent loadIntent = Podcast22966_PlaylistManager.createLoadIntent(context, "Podcast22966_playlist.json");
        intent.putExtra("com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Fills the fields dialog 2 displays. Example: item title Morning Show with song title Song A
     * gives Morning Show, two line separators, then Song A. The statistics text has five lines:
     * online state, current and unique listeners, peak, maximum and bitrate. Artist, album and
     * year are emptied so their sections stay hidden.
     */
    static void fillTrackInfo(final Podcast22966 podcast, final AudioItem item, final ListenerStats stats) {
        String shoutcastText;
        // ListenerStats.empty() is compared by reference, so only that exact instance counts as no
        // statistics. Both null and that instance give the bare item title and an empty statistics
        // text.
        if((stats != null) && (stats != ListenerStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            podcast.trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(podcast.getString(stats.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_peak_listeners, stats.peakListeners))
                    .append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_max_listeners, stats.maxListeners))
                    .append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_bitrate, stats.bitrate))
                    .toString();
        }
        else {
            podcast.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        podcast.trackInfoShoutcast = shoutcastText;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.description;
    }

    // Constant flag, always false
    static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Returns false while no cache service is set or the name is null or empty; otherwise the file
     * at the path the service resolves must exist. CacheRefreshTask calls this from its background
     * thread, and each call reads the service field afresh.
     */
    static boolean cachedFileExists(final Podcast22966 podcast, final String filename) {
        AudioCacheService cache = podcast.audioCacheService;
        return (cache != null) && (filename != null) && (filename.length() > 0)
                && new File(cache.getPath(filename)).exists();
    }

    static String formatTime(final int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Static entry point that forwards to the private showTrackInfo, so code holding only the
     * activity reference can deliver a loaded result; the dialog work itself is posted to the main
     * thread there.
     */
    static void onTrackInfoLoaded(final Podcast22966 podcast, final AudioItem item, final ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    /**
     * Hands a newly loaded playlist to the audio service while carrying over where playback is. If
     * the service holds a list that differs from the activity's and does not match the new one, it
     * returns and the service keeps its own. Otherwise the current index is carried over: the
     * service's index if it still points at the playing item, else that item's position in the new
     * list, found by item and then by URI. The playback state is copied before the service
     * receives the list.
     */
    static void syncPlaylistToCache(final Podcast22966 podcast, final Playlist playlist) {
        if((podcast.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = podcast.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.syncState();
                // At both call sites the activity's playlist field already refers to the new
                // playlist, so this compares the service's list with the one being installed.
                if(!servicePlaylist.equals(podcast.playlist)) {
                    if(!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's list is at index 3 and its item 3 is the one playing,
                    // so 3 is kept. If index 3 no longer holds the playing item, that item is
                    // searched in the new list; found at 5, 5 is used. A result of -1 fails
                    // isValidIndex and leaves the new list's index unchanged.
                    if((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), podcast.audioService.getCurrentItem())) {
                        AudioItem currentItem = podcast.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if(index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service has a playlist, including the same one, so the context
                // menu's play, pause and stop entries read the service's state from the playlist.
                playlist.playerState = podcast.audioService.getPlaybackState();
            }
            podcast.audioService.setPlaylist(playlist);
            podcast.audioService.playerType = 2;
        }
    }

    // Constant flag, always false
    static boolean isNowPlayingTextEnabled() {
        return false;
    }

    // Constant flag, always true
    static boolean usesAudioCache() {
        return true;
    }

    /**
     * Loaded and expanded playlists get this fixed value as their repeat mode in the manager
     * receiver.
     */
    static Playlist.RepeatMode getRepeatModeForLoad() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * This and the following clear helpers each reset one field and return the value written, so
     * inner and anonymous classes can reset the activity's private state with one static call.
     */
    static int clearPendingRequestCode(final Podcast22966 podcast) {
        podcast.pendingRequestCode = -1;
        return -1;
    }

    // Constant flag, always false
    static boolean isPlaylistLoadLogged() {
        return false;
    }

    static int clearPendingRingtoneType(final Podcast22966 podcast) {
        podcast.pendingRingtoneType = -1;
        return -1;
    }

    static int resetTrackInfoScroll(final Podcast22966 podcast) {
        podcast.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(final Podcast22966 podcast) {
        podcast.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(final Podcast22966 podcast) {
        podcast.trackInfoTask = null;
        return null;
    }

    /**
     * Looks the label up lazily and caches it. When the layout has no time_current view, the text
     * is dropped and the lookup is retried on the next call.
     */
    static void setCurrentTimeText(final Podcast22966 podcast, final String text) {
        if(podcast.currentTimeView == null) {
            podcast.currentTimeView = (TextView)podcast.findViewById(R.id.time_current);
        }
        if(podcast.currentTimeView != null) {
            podcast.currentTimeView.setText(text);
        }
    }

    /**
     * Each call creates and executes a new task; AsyncTask.execute runs tasks one after another on
     * a shared background thread, so overlapping requests queue. onStop cancels whichever task the
     * field holds at that moment.
     */
    static void startCacheRefresh(final Podcast22966 podcast) {
        podcast.cacheRefreshTask = podcast.new CacheRefreshTask();
        if(podcast.cacheRefreshTask != null) {
            podcast.cacheRefreshTask.execute();
        }
    }

    static int clearAutoPlayTrack(final Podcast22966 podcast) {
        podcast.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoStartPending(final Podcast22966 podcast) {
        podcast.autoStartPending = false;
        return false;
    }

    static AudioCacheApi clearCacheListener(final Podcast22966 podcast) {
        podcast.cacheListener = null;
        return null;
    }

    /**
     * Lower-cases the activity type and appends _event, giving podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or any other state returns false, which makes
     * setAsRingtone report that no external storage is available.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts. Any other value
     * throws IllegalArgumentException, so callers must pass one of those constants, as the
     * switches in setRingtoneWithPermission and onRequestPermissionsResult do.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    /**
     * True when the service's playlist matches the activity's, whether or not it is playing. It
     * decides whether prev and next go to the service, and whether AudioServiceReceiver reacts at
     * all.
     */
    private boolean isPlayingThisPlaylist() {
        if(audioService != null) {
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(playlist.matches(servicePlaylist)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Both buttons share one click listener that tells them apart through its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                             final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds share text: the listening_to string around the title, optional details in
     * parentheses, and the URI. Example: title Ep 1 with artist Host and album Live gives Ep 1
     * (Host, Live), a space, then the URI. A title with no artist, album or date gives Ep 1 and
     * the URI. An empty title falls back to the URI alone, and a null item to an empty string
     * inside listening_to.
     */
    private String describeItem(final AudioItem item) {
        String msg = "";
        if(item != null) {
            String title = item.title;
            if((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                if(hasArtist || hasAlbum || hasDate) {
                    msg = title + " (";
                    if(hasArtist) {
                        msg += artist;
                        if(hasAlbum) {
                            msg += ", " + album;
                        }
                        if(hasDate) {
                            // A date is parsed by DateParser and rendered with abbreviated names,
                            // date part only. It follows the artist or album after a comma, or
                            // stands alone inside the parentheses.
                            Date d = DateParser.parse(date);
                            msg += ", " + DateUtils.formatDateTime(this,
                                                                   d.getTime(),
                                                                   DateUtils.FORMAT_ABBREV_ALL |
                                                                   DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if(hasAlbum) {
                        msg += album;
                        if(hasDate) {
                            Date d = DateParser.parse(date);
                            msg += ", " + DateUtils.formatDateTime(this,
                                                                   d.getTime(),
                                                                   DateUtils.FORMAT_ABBREV_ALL |
                                                                   DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if(hasDate) {
                        Date d = DateParser.parse(date);
                        msg += DateUtils.formatDateTime(this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = msg + ")";
                }

                // By now title includes the parenthesised details when any exist, and a single
                // space separates it from the URI.
                msg = ((title.length() > 0) ? title + " " : title) + item.uri;
            }
            else if((item.uri != null) && (item.uri.length() > 0)) {
                msg = item.uri;
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * statusText is updated first, so it survives recreation even if the view cannot be found; the
     * view reference is cached, and playTrackAt and onStop reset it.
     */
    private void showTrackTitle(String text) {
        statusText = text;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The task and the pending item are cleared at once on the calling thread. The dialog work is
     * posted to the handler so it runs on the main thread: progress dialog 3 is removed, the
     * fields filled, the scroll reset to the top, and dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(Podcast22966.this, item, stats);
                    resetTrackInfoScroll(Podcast22966.this);
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label is chosen by hasNewHtml for the item's URI.
                    Analytics.logAction("Podcast", "Show Track Info", hasNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The playlist cursor moves first, even when nothing can play. The item comes from the
     * adapter, so with no adapter or no service object only the index changes. Otherwise the
     * service gets the playlist and a play intent, is started so it runs beyond the binding, and
     * is bound again if not currently bound.
     */
    private void playTrackAt(final int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", index);

            // Resumes where the cache says the episode was left. Any progress of 0 or more is sent
            // as SEEK_TO, so after a rewind the saved 0 restarts from the beginning; a negative
            // value sends no seek.
            if(audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if(progress >= 0) {
                    intent.putExtra("com.galdevio.radio.extra.SEEK_TO", progress);
                }
            }

            startService(intent);

            // Forces showTrackTitle to look the view up again.
            trackTitleView = null;

            if(!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Before Android M the settings permission is granted at install time, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Second stage of a ringtone request, after write-settings access is confirmed. It stores the
     * kind and index, then either asks for storage permission, with an explanation first when the
     * platform suggests one, using the kind 1, 2 or 3 as the request code so
     * onRequestPermissionsResult can resume, or, with storage access already granted, installs at
     * once and clears the pending values.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingRingtoneType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast22966.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // default falls through to the negative case, so any answer
                                    // other than OK drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        clearPendingRequestCode(Podcast22966.this);
                                        clearPendingRingtoneType(Podcast22966.this);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clearPendingRequestCode(Podcast22966.this);
                                clearPendingRingtoneType(Podcast22966.this);
                            }
                        }
                );

            } else {
                // The kind doubles as the request code that onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted, now we can set the ringtone
            switch (type) {
                // Kinds 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // kind installs nothing, though the pending values are still cleared below.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the request and explains why system-settings access is needed. OK opens the
     * platform's write-settings screen with request code 50, and onActivityResult resumes from the
     * stored values.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingRingtoneType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects this app's own entry on that screen.
                                intent.setData(Uri.parse("package:com.galdevio.radio"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                clearPendingRequestCode(Podcast22966.this);
                                clearPendingRingtoneType(Podcast22966.this);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingRequestCode(Podcast22966.this);
                        clearPendingRingtoneType(Podcast22966.this);
                    }
                }
        );
    }

    /**
     * Validates in order and stops with a long toast at the first failure: mounted storage, a
     * playlist, a valid index with an item, not a live stream, and a phone-capable device when the
     * target is the ringtone. On success, SetRingtoneService is started with the item, the
     * playlist folder and the type; SetRingtoneReceiver is registered for its result actions.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE, as on devices
     * without telephony, counts as not capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            phoneCapable = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return phoneCapable;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the given maximum
     * age. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers an expansion from resources.
     */
    private void loadPlaylist(final long maxAgeMilliSecs) {
        Intent intent = new Intent("com.galdevio.radio.Podcast22966.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast22966_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Podcast22966_playlist.json");
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * When the refresh item exists, its action view becomes the progress layout. Otherwise the
     * request is recorded in startProgressWhenReady, and onCreateOptionsMenu calls back here once
     * the item is available.
     */
    private void startRefreshAnimation() {
        boolean needProgress = true;
        if(refreshMenuItem != null) {
            needProgress = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        startProgressWhenReady = needProgress;
    }

    /**
     * Clears both the action view and any deferred start, so a menu rebuilt later does not resume
     * the animation.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is published through the manager's static slot before the service is started,
     * so it is in place when the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galdevio.radio.Podcast22966.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast22966_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Podcast22966_playlist.json");
        Podcast22966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs the adapter on first use, or feeds the existing one the current playlist and cache,
     * then restores the saved scroll row. When the service is already present it performs the same
     * auto-play step as the audio connection, so whichever of the two runs second, with both a
     * playlist and a service, consumes the request.
     */
    private void setupAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this,
                                                           this,
                                                           this,
                                                           playlist,
                                                           audioCacheService,
                                                           R.layout.podcast_list_row_podcast22966));
        }
        else {
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();
        if(playlist != null && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor an auto-start pending, the method returns
                // here and leaves the flags as they are; in the other branches autoStartPending is
                // cleared below, whether or not playback started.
                if(!autoStartPending) {
                    return;
                }
                boolean playing = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * The repeat mode is written to the service, the playlist, and the named preferences file
     * "com.galdevio.radio.SoundBoardActivity", not to this activity's own getPreferences file.
     * commit() writes synchronously.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.galdevio.radio.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message, as from the options menu, changes the mode without a toast. One
        // Toast is reused, so rapid taps replace its text instead of queueing several.
        if((msg != null) && (msg.length() > 0)) {
            if((msg != null) && (msg.length() > 0)) {
                if(toast == null) {
                    toast = Toast.makeText(this,
                            "",
                            Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns one fixed value, so every playlist built, expanded or loaded here is set to
     * sequential order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Reads listIndex from this activity's own preferences file, defaulting to row 0; without a
     * layout manager nothing scrolls.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, mapping -1 (no row fully visible, as in an empty list)
     * to 0, plus the playlist's player state and current index. onPause calls it each time and the
     * refresh action calls it before expanding, so the list returns to the same row when
     * setupAdapter restores it.
     */
    private void saveScrollState() {
        if(layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", scrollPosition);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes an empty playlist shell carrying name, id and modes through the manager's static
     * slot. It then sends the EXPAND request with the four resource array ids and the playlist
     * file name, asking for a save afterwards. The result comes back as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galdevio.radio.Podcast22966.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Podcast22966_PlaylistManager.class);
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.name = "Podcast22966/podcast_playlist_4";
        expanderBuilder.source = Playlist.PlaylistSource.MANUAL;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expanderBuilder.id = "com.galdevio.radio.Podcast22966_Episode";
        Podcast22966_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22966_track_files);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22966_track_titles);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22966_track_descriptions);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22966_track_types);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Podcast22966_playlist.json");
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. With lastBadHtml null, every
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean hasNewHtml(final String uri) {
        boolean newHtml = false;
        if((uri != null) && !uri.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Podcast22966_activity_title);
        return activityTitle;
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
        String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the key material.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code of the write settings screen
        if(requestCode == 50) {
            // Once access is granted, a stored request re-enters setRingtoneWithPermission, which
            // moves on to the storage permission step; if access is still missing, the pending
            // request is discarded. Every result is then forwarded to the superclass.
            if(canWriteSettings()) {
                if((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the activity's playlist to the service and starts at its current index, or at
        // 0 when there is no playlist, then logs a play event.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = 0;
                if(playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", index);
                intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast22966");
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            // When the service holds this playlist the command goes to the service. Otherwise only
            // the local cursor moves and every row is redrawn, so the highlighted track changes
            // without playback.
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newMode;
            String msg;
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            }
            else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step. With
            // no playlist the current mode reads as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the playlist index, both set when
     * onCreateItemContextMenu adds each entry. Items with id -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // metadata task for pendingItem.
        if(groupId == 6) {
            // Track info for the selected item
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // intent collects a service request that is started once after the switch, and sendEvent
        // marks the actions that log a play event.
        Intent intent = null;
        boolean sendEvent = false;
        switch(groupId) {
            // Ringtone kinds 1 to 3 act only when their permitted flag is set. Each needs
            // write-settings access first and storage permission second; without write-settings
            // access the request is stored and the system settings screen is offered.
            case 1:
                if(ringtonePermitted) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if(notificationPermitted) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if(alarmPermitted) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if(shareEnabled) {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            String msg = describeItem(audioItem);
                            // Fallback for an empty description, naming the app through the
                            // resolved theme id.
                            if(msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The send intent is launched here as an activity; the check after the switch
                    // excludes group 4, so the same intent is not also passed to startService.
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download-and-play applies only to remote items that are not live streams. A
            // PendingIntent with a fresh request code carries the play request to the cache
            // service, by a direct call when bound or inside a DOWNLOAD service intent otherwise.
            case 11:
                // Download and play
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int playIntentId = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this,
                                                                          playlist,
                                                                          itemId,
                                                                          audioItem.title,
                                                                          playIntentId);
                        if(playIntent != null) {
                            sendEvent = true;
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent svc = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                svc.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
                                svc.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(svc);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download-only calls a bound cache service directly; otherwise the DOWNLOAD intent is
            // started after the switch with autoplay off.
            case 12:
                // Download only
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else {
                            intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13:
                // Cancel download
                if((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream (14) and play (15) take the same path through playTrackAt and both log a play
            // event.
            case 14:
            case 15:
                // Stream or play
                playTrackAt(itemId);
                sendEvent = true;
                break;

            case 16:
                // Pause
                if((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is using; for any other row nothing is sent.
                    boolean item_playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if(item_playing) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                    }
                }
                break;

            case 17:
                // Stop
                if((audioService != null) && (playlist != null)) {
                    boolean item_playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if(item_playing) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    }
                }
                break;

            case 18:
                // Rewind
                if((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    // For the track the service is on, playback seeks to 0 and the saved progress
                    // is reset. For any other row only the saved progress is reset, which needs a
                    // bound cache service. Rows are redrawn only when something was rewound.
                    boolean item_playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if(item_playing) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }

                    if(rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete calls a bound cache service directly; otherwise a DELETE intent is started
            // after the switch.
            case 19:
                // Delete downloaded file
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if((intent != null) && (groupId != 4)) {
            startService(intent);
        }
        if(sendEvent) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast22966");
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and menu state from a saved bundle, and reads the launch
     * intent. It then builds, loads or waits for the playlist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22966_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1) {
            themeId = AppUtils.getSourceId(this);
        }

        boolean hasSavedTrackInfo = false;
        if(savedInstanceState != null) {
            // Restores the track-info state and the status text. A saved pendingItem marks a
            // metadata fetch that was in flight, which later makes a manager load use an age limit
            // of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                hasSavedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                showTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Both auto-play triggers start cleared; only the launch intent and the fresh-start check
        // below can raise them.
        boolean fromNotification = false;
            autoPlayTrack = -1;
        autoStartPending = false;
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreation after rotation brings a saved bundle, and a launch from the playback
        // notification sets fromNotification, so neither restarts playback.
        if((savedInstanceState == null) && !fromNotification) {
            // Auto-start when the activity is started from scratch
            autoStartPending = true;
        }

        if(!Podcast22966_PlaylistManager.isLoading(this)) {
            // If isExpandable is false, the playlist is built synchronously from the resource
            // arrays. Otherwise it is loaded by the manager, the refresh action is enabled, and
            // the playlist arrives with PLAYLIST_LOADED.
            playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Podcast22966_track_types,
                                                           R.array.Podcast22966_track_files);
            if(!playlistExpandable) {
                // The resource arrays become a playlist right away, so setupAdapter can show it
                // and may auto-play if the service is already bound.
                Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
                expanderBuilder.name = "Podcast22966/podcast_playlist_4";
                expanderBuilder = expanderBuilder.fromResources(this,
                                                             R.array.Podcast22966_track_files,
                                                             R.array.Podcast22966_track_titles,
                                                             R.array.Podcast22966_track_descriptions,
                                                             R.array.Podcast22966_track_types);
                expanderBuilder.source = Playlist.PlaylistSource.MANUAL;
                expanderBuilder.shuffleMode = getShuffleMode();
                expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
                expanderBuilder.id = "com.galdevio.radio.Podcast22966_Episode";
                playlist = expanderBuilder.build();
                setupAdapter();
            }
            else {
                needRefreshAction = true;
                // Saved playlists older than one day are reloaded
                long timeout = 86400000L;
                // A dialog that was showing, or a fetch that was in flight, passes an age limit of
                // 0 instead of one day.
                if(showingTrackInfo || hasSavedTrackInfo) {
                    loadPlaylist(0);
                }
                else {
                    loadPlaylist(timeout);
                }
            }
        }
        else {
            // The manager is already busy with this playlist. On a fresh start the expandable
            // flags are recomputed, while after recreation the restored values stand. If it is
            // expanding, the refresh animation is requested, and since the menu does not exist yet
            // it is deferred.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                               R.array.Podcast22966_track_types,
                                                               R.array.Podcast22966_track_files);
            }
            if(Podcast22966_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation in lastRotation.
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(disp != null) {
            lastRotation = disp.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. Dialog 2 is created once per activity instance and refilled by
     * onPrepareDialog on each show. onPrepareDialog also runs on each show of dialog 3, so every
     * showDialog(3) starts a fetch; showTrackInfo and the cancel handler remove dialog 3 so it is
     * built again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Progress while the track info loads
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress stops the running fetch with interruption, clears it and
                // the pending item, and removes the dialog; with no task running, the cancel only
                // dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearTrackInfoTask(Podcast22966.this);
                            clearPendingItem(Podcast22966.this);
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is kept and pinned to the bar only when showShareAction is set. The refresh
     * item is kept only for manager-loaded playlists, and a refresh animation requested earlier
     * starts now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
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

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding and receiver
     * cleanup already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each recognised item sets handled, and anything left unhandled, including the repeat items
     * when there is no playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.preferences:
                handled = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.goto_current_track:
                handled = true;
                Intent trackIntent = null;
                // The episode screen opens only when the service is using this playlist and it has
                // a current index; the playlist is published through the manager's static slot
                // before starting it. Otherwise a toast says there is no current track.
                if((playlist != null) && (audioService != null)) {
                    boolean songIsCurrent = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if(songIsCurrent && (index != -1)) {
                        trackIntent = new Intent(this, Podcast22966_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", index);
                        Podcast22966_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if(trackIntent != null) {
                    startActivity(trackIntent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:
                handled = true;
                String msg = "";
                // A prepared service supplies the share text: its now-playing text, unless empty
                // or equal to the no_track string, then the current item's URI. Example: text Song
                // A and URI u give listening_to filled with Song A, a space, then u. Without a
                // prepared service the playlist's current item is described, and an empty result
                // falls back to the app name.
                if((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null) {
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;

            // Menu changes pass a null message, so no toast appears, and they apply only when a
            // playlist exists.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.refresh:
                handled = true;
                // The scroll row is saved before expanding, so setupAdapter can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast22966");
                Analytics.logAction("Podcast", "Refresh", null);
                break;

            case R.id.stop: {
                handled = true;

                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list row and the playback fields on every pause.
        saveScrollState();
        configRetained = false;
    }

    /**
     * Dialog 2 gets its text here on each show, with each section hidden by GONE when its string
     * is null or empty. Dialog 3 starts the fetch for pendingItem on each show: live streams get a
     * statistics task, assets are opened from the app package, and other items are read by URI.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if(artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if(artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if(artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if(albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if(albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if(albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if(yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if(yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if(yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if(shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if(shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if(descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if(descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it is applied after the dialog's views are laid
                        // out, when scrollTo can take effect.
                        if(scrollView != null) {
                            // Scroll to the previous scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if(descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3) {
            AudioItem item = pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the statistics task and shows the dialog at
                    // once with empty statistics.
                    if(hasNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackLoadListenerSecondary listener = new TrackLoadListenerSecondary(this, item);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    pendingItem = item;
                    MetadataLoadListenerSecondary listener = new MetadataLoadListenerSecondary(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The playlist folder prefixes the asset path: folder audio and URI
                            // ep1.mp3 give audio/ep1.mp3, while a null or empty folder leaves
                            // ep1.mp3.
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch(IOException e) {
                            // When the asset cannot be opened, the fetch is abandoned and an error
                            // runnable is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new ErrorInfoRunnableSecondary(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without a pending item, a toast runnable is posted and the case is logged.
                if(handler != null) {
                    handler.post(new ToastRunnableSecondary(this));
                }
                Analytics.logAction("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * The go-to-current-track item is visible only while the service uses this playlist and it has
     * a current index. The supportInvalidateOptionsMenu calls after connecting or loading re-run
     * this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if(gotoCurrentItem != null) {
            boolean playlistVisible = false;
            if((playlist != null) && (audioService != null)) {
                boolean songIsCurrent = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if(songIsCurrent && (index != -1)) {
                    playlistVisible = true;
                }
            }
            gotoCurrentItem.setVisible(playlistVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind used in setRingtoneWithPermission. A grant installs
     * the track stored in pendingRingtoneType, while a denial or an empty result array, as when
     * the request is interrupted, installs nothing. Pending values are cleared afterwards in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-loaded playlists are refreshed on return: status EXPANDED starts another
        // expansion, SAVED reloads with the one-day age limit, and other statuses leave the list
        // as it is.
        if(playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast22966_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        // pendingItem is stored only when present, so its absence reads as null on restore.
        if(pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is sampled from the live dialog only while it is showing; otherwise the key
        // is not written, and onCreate restores the default 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four local receivers; each step is
     * guarded, so a second onStart before onStop does not repeat it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the default play mode preference into playerType on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if(!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The audio service is only bound here; starting it is left to playTrackAt and the
            // transport buttons, which call startService. The START action and player type travel
            // in the bind intent.
            Intent intent = new Intent("com.galdevio.radio.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.galdevio.radio.AudioCache.action.START",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent,
                        cacheConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheBound && (audioCacheService != null)) {
            // Already bound from an earlier start, so only the cache file selection is repeated.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast22966_cache.dat");
        }

        // Receivers are registered through LocalBroadcastManager, so only broadcasts sent inside
        // this app's process arrive. onStop unregisters and nulls each one, which lets the next
        // onStart register it again.
        if(cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if(audioServiceReceiver == null) {
            IntentFilter notificationFilter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");
            notificationFilter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            notificationFilter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
            notificationFilter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
            notificationFilter.addAction("com.galdevio.radio.broadcast.ERROR");

            notificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, notificationFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.galdevio.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galdevio.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-loaded playlist is saved on every stop, unless a save is already running.
        if(playlistExpandable && !Podcast22966_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if(audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter drops its cache reference before the cache is saved and the service unbound,
        // so rows drawn afterwards do not query a released service.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCache((AudioCacheApi)null);
        }

        // Persists cache state through the static helper before the binding is released and the
        // field cleared.
        AudioCacheService.saveCache(this, audioCacheService);

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped and the refresh animation stopped, so the next start
        // looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryColor) {
        // -1 means no swatch colour was found, and the previous value is kept.
        if(swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Otherwise the
     * episode screen is opened for that index with CLEAR_TOP. The playlist is published through
     * the manager's static slot, and the launch is wrapped in an EpisodeLaunchAction passed to
     * AdLoader.showInterstitial.
     */
    @Override
    public void onItemClick(final int position) {
        if(position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast22966_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast22966_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new EpisodeLaunchAction(this, intent));
    }

    /**
     * Builds the row's context menu: each entry's group id is the action onContextItemSelected
     * runs, and its item id is the row's playlist index. Invalid indexes produce an empty menu,
     * and without a cache service only the header and the share entry are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(audioCacheService != null) {
                // Remote items not yet cached get download and streaming entries. Example, with
                // downloads enabled: state NONE offers download-and-play, download and stream;
                // STREAMING offers download only; QUEUED offers stream only; DOWNLOADING offers
                // cancel only.
                if((item != null)
                        && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isCached(item.uri)) {
                    if(downloadsEnabled) {
                        String uri = item.uri;
                        boolean downloadable = false;
                        if(audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(uri);
                            downloadable = ((state != CacheItem.CacheState.QUEUED) &&
                                    (state != CacheItem.CacheState.DOWNLOADING) &&
                                    (state != CacheItem.CacheState.DOWNLOADED) &&
                                    (state != CacheItem.CacheState.PLAYING));
                        }
                        if(downloadable) {
                            if(audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = false;
                    if(audioCacheService != null) {
                        downloading = (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    }
                    if(downloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamable = false;
                    if(audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        streamable = ((state != CacheItem.CacheState.STREAMING) &&
                                      (state != CacheItem.CacheState.DOWNLOADING) &&
                                      (state != CacheItem.CacheState.DOWNLOADED) &&
                                      (state != CacheItem.CacheState.PLAYING));
                    }

                    if(streamable) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Transport entries here use the service's live state: pause while playing,
                    // stop while playing or paused, and rewind when its position is above 0. For
                    // other rows, rewind appears when the cache holds progress above 0.
                    boolean isCurrentTrack = (audioService != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if(isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if(audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local or cached items use the playback state copied into the playlist
                    // instead. They get play unless this row is current and Playing, pause while
                    // Playing or Preparing, and stop unless Stopped, plus rewind and, for cached
                    // items, delete.
                    boolean isCurrentTrack = (audioService != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState = playlist.playerState;
                    if(!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrack) {
                        if((playbackState == AudioService.PlaybackState.Playing)
                                || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if(playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if(audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    if((item != null) && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing rows, starting a refresh pass or showing
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
            String action = intent.getAction();

            // A status change only requires the rows to be redrawn.
            if("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOf(fromUri);
                }
            }
            else if("com.galdevio.radio.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is announced only when the URI belongs to this playlist.
                String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(playlist != null) {
                        int index = playlist.indexOf(fromUri);
                        if(index != -1) {
                            Toast.makeText(Podcast22966.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if("com.galdevio.radio.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
                // Only loads of the shared file or of this activity's own file trigger a refresh
                // pass and a redraw.
                if((filename != null) && (filename.equals("audio_cache.dat") || filename.equals(
                        "Podcast22966_cache.dat"))) {
                    startCacheRefresh(Podcast22966.this);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if("com.galdevio.radio.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancellations need no handling here
            }
            else if("com.galdevio.radio.AudioCache.broadcast.ERROR".equals(action)) {
                // Error messages are shown only when non-empty.
                String errorMessage = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast22966.this,
                                   errorMessage,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.galdevio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.galdevio.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one, a
     * failed load falls back to expanding from resources, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it was using this one
                boolean playing = true;
                // Computed before the field is replaced, since it compares the service's list with
                // the old playlist; a service with no playlist also counts as playing.
                if((audioService == null) || ((audioService.getPlaylist() != null) &&
                   !audioService.getPlaylist().matches(playlist))) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Podcast22966_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToCache(Podcast22966.this, playlist);
                    setupAdapter();
                    savePlaylist();

                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistLoadLogged();
                    isDebugEnabled();
                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
            }
            else if("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to expanding the playlist from the resource
                // arrays.
                expandPlaylist();
            }
            else if("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if it was using this one
                boolean playing = true;
                // Same adoption as after a load, but without saving, because the expand request
                // already asked for a save. The refresh animation stops whether or not a playlist
                // came back.
                if((audioService == null) || ((audioService.getPlaylist() != null) &&
                   !audioService.getPlaylist().matches(playlist))) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Podcast22966_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToCache(Podcast22966.this, playlist);
                    setupAdapter();

                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant, so the STATUS extra must carry an exact constant name; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the list, the seek bar and the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is using this playlist, so playback of
            // another playlist does not touch this list.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galdevio.radio.extra.STATE");
                int type = intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates reach the seek bar and time label only when a seek bar exists;
                // the position defaults to 0 when the extra is missing.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galdevio.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(Podcast22966.this, formatTime(seekPosition));
                }
                else {
                    isDebugEnabled();
                }
            }
            else if("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
            }
            else if("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.galdevio.radio.broadcast.ERROR".equals(action)) {
                // A service error replaces the title line and is remembered in statusText.
                String errorMessage = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that aligns cache entries with files on disk and with the audio service's
     * current playback. It returns whether any entry changed, so onPostExecute redraws the rows
     * once.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needRefresh = false;
            // A local copy is used, since onStop may clear the field on the main thread.
            AudioCacheService audioCacheService = Podcast22966.this.audioCacheService;

            // Nothing is checked until both a playlist and a cache service exist, and the loops
            // stop early once onStop cancels the task.
            if((playlist != null) && (audioCacheService != null)) {
                boolean shouldKeepDownloads = StorageUtils.isStorageAvailable();
                boolean shouldAutoDownload = StorageUtils.isExternalStorageAvailable();
                boolean isPlaying = true;
                if(audioService != null) {
                    isPlaying = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, isPlaying is false and the current item is
                    // AudioItem.empty(), so no row receives a playback state in this pass.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for(int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if(item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.matches(currentItem);

                            if(audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Entries flagged autoDelete lose the flag when storage is
                                // unavailable or the file is gone. A DOWNLOADED entry without the
                                // flag gains it when its file exists, and falls back to NONE
                                // otherwise. Example: a downloaded episode whose file was removed
                                // goes from DOWNLOADED to NONE.
                                if(cacheItem.autoDelete) {
                                    boolean fileOk = shouldKeepDownloads
                                            && cachedFileExists(Podcast22966.this, cacheItem.fileName);
                                    if(!fileOk) {
                                        audioCacheService.setAutoDelete(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOk = shouldKeepDownloads
                                            && cachedFileExists(Podcast22966.this, cacheItem.fileName);
                                    if(fileOk) {
                                        audioCacheService.setAutoDelete(uri, true);
                                    }
                                    else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                // Reads the state from the cacheItem fetched above. QUEUED entries
                                // start downloading when external storage is available and the
                                // item is remote and not live, and PLAYING or STREAMING entries
                                // that are not the service's current track become STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if(shouldAutoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if(((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!isPlaying || !isCurrentItem)) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped current track keeps its state.
                            if(isPlaying && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                }
                                else if(audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run; continue skips entries
                    // needing no change, so needRefresh is raised only for entries that were
                    // updated.
                    int count = playlist.size();
                    for(int index = 0; (index < count) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if(item != null) {
                            String uri = item.uri;

                            if(audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if(cacheItem.autoDelete) {
                                    if(shouldKeepDownloads && cachedFileExists(Podcast22966.this, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAutoDelete(uri, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(shouldKeepDownloads && cachedFileExists(Podcast22966.this, cacheItem.fileName)) {
                                        audioCacheService.setAutoDelete(uri, true);
                                    }
                                    else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            else if(playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needRefresh) {
            // Runs on the main thread and redraws only when the pass changed something and was not
            // cancelled.
            if(!isCancelled() && needRefresh && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
