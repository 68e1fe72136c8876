/*
 * Runs a screen that lists audio tracks and drives a separately running playback service bound to
 * it. On creation the playlist is either requested from a playlist manager service, which loads a
 * saved JSON file or expands the track resource arrays, or it is built directly from those arrays.
 * Broadcasts from the manager install the result in the list adapter and the service. Once the
 * service binds in onStart, its state, position and text broadcasts update the seek bar, time
 * labels, play and pause buttons and title. The playlist, the service references and the shuffle
 * and repeat modes saved in shared preferences are shared by every handler. Context menu entries
 * lead to sound-setting permission flows, sharing, track info dialogs and cache downloads, and
 * onStop saves the playlist, unbinds and unregisters everything.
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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio318298 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PodcastListAdapter.OnRowClickListener,
        PodcastListAdapter.OnRowContextListener {

    //region Constants
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    /**
     * Each request type serves three roles: it is the code given to requestPermissions, the key
     * switched on in onRequestPermissionsResult, and the value kept in pendingRequestType while a
     * dialog or the system settings screen is open.
     */
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult compares against it to
     * decide whether to replay the pending set-as request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sEnabled = true;

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; the progress dialog
     * fetches the data and the info dialog then displays it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    //endregion

    //region Members
    int themeResId = -1;

    /**
     * Background colour of the music controls; it is set only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int toolbarColor;

    /**
     * pendingRequestType and pendingTrackIndex carry a set-as-ringtone, notification or alarm
     * request across permission dialogs and the write-settings screen. The value -1 means nothing
     * is pending, and every completion or cancel path resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM but is overwritten from PodcastPreferences in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * One Toast is reused so a new message replaces the text of the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both colours start from the same placeholder value and are replaced by applyToolbarColors,
     * first from onCreate and later from onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Mirrors the title text. Several handlers compare it with the no_track string to decide
     * whether to overwrite or clear the title, and it is saved in the instance bundle so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * serviceBound becomes true only once the connection callback fires. bindRequested covers the
     * gap between calling bindService and that callback, so onStart does not bind twice. onStop
     * clears both fields.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * A non-null receiver means it is registered with broadcastManager. onStart registers only
     * null receivers and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * These flags gate the matching context menu entries and their handlers; while a flag is false
     * neither the entry nor its action appears.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * showShareAction decides whether the share item stays in the options menu; shareEnabled gates
     * the per-track share entry in the context menu.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Inflated once in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;

    /**
     * The track info texts and scroll offset are written to the instance bundle so an open info
     * dialog can be rebuilt with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;

    /**
     * The metadata task currently running for the progress dialog; it is cancelled when that
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it;
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Saved to and restored from the instance bundle; isNewHtml compares a track URI against it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need the playlist manager to expand them; it enables
     * background loading, saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * needsAutoPlay requests playback of track 0 once both the playlist and the service are
     * available; autoPlayTrack takes precedence over it.
     */
    private boolean needsAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean configurationChanging;
    /**
     * recyclerView is dereferenced without a null check in several handlers, so onCreate must find
     * R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem holds the refresh action whose view is swapped for a spinner; it is null
     * until the options menu is created, or when the refresh item is removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startProgress runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner later; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * lastRotation records the display rotation in onCreate. autoPlayTrack comes from the
     * launching intent, and -1 means no track was requested.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    //endregion

    //region Broadcast Receiver classes
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.galdevio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galdevio.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts and
     * moves the new playlist into the view and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the playlist field is replaced. It is true only
                // when a service exists and either holds no playlist or holds one that matches the
                // current one, so a service playing a different playlist is left alone.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The modes are read from the saved settings before the swap so that the loaded
                // playlist keeps the user's current shuffle and repeat choice rather than the
                // values stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result back through a static field rather than through the
                // broadcast intent; nothing changes if that field is null.
                Playlist newPlaylist = Audio318298_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist moves the service's current index and state onto the
                    // new playlist and also gives it to the service.
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager right away.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // playerType is set to 0 (an audio list) every time a playlist is handed to
                        // the service, here and in every other hand-over in this class.
                        audioService.playerType = 0;
                    }
                    // Redraws the controls after the service may have received the new playlist,
                    // so the seek bar and buttons reflect whether this playlist is now the current
                    // one.
                    refreshPlaybackUi();
                    // Blink the position if the active playlist is paused
                    if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Download playlist and/or create folder
                expandPlaylist();
            } else if ("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for LOADED, except that nothing is saved here (the expand
                // request already asks for a save) and the refresh spinner stops at the end, even
                // when no playlist came back.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio318298_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopProgress();
            } else if ("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name PlaylistStatus does not define.
                String statusValue = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only ERROR_EXPANDING needs action, because only an expansion starts the
                    // refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service and ignores every one of them unless
     * this screen's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylist()) {
                if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.galdevio.radio.extra.STATE");
                    intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    switch (state) {
                        // Paused shows the play button and starts blinking the current time; the
                        // blink stops again in resetTimeBlink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // A new track is being prepared, so the position display resets to zero
                        // before any POSITION_CHANGED arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00"); // NON-NLS
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            break;

                        // onStop clears the cached seek bar, so it is looked up again if a
                        // broadcast arrives before refreshPlaybackUi has run.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00"); // NON-NLS
                            updatePlayPauseButtons(false);
                            resetTimeBlink();
                            // The title is blanked only when it shows real text, so the no_track
                            // placeholder stays in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows show per-track playback state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar's maximum comes from getDuration, so the broadcast position
                        // uses the same units as the bar and TimeFormatter.
                        int seekPosition = intent.getIntExtra("com.galdevio.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                } else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String track = intent.getStringExtra("com.galdevio.radio.extra.NOW_PLAYING_TEXT");
                    // Empty text falls back to the no_track placeholder. Text that arrives while
                    // the service is stopped and the title already shows something other than the
                    // placeholder is replaced by an empty title, which matches what the Stopped
                    // case does.
                    if (track == null || track.length() == 0) {
                        track = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            track = "";
                        }
                    }
                    setTrackTitle(track);

                } else if ("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title line; an error without a message
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    //endregion

    //region Other inner classes
    /**
     * Timer task that blinks the current position
     * while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible; timeBlinkOn holds
        // the state for the next tick, and resetTimeBlink forces the label visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * timeBlinkOn starts false, so the first tick after a start leaves the label invisible.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity, on the main thread, so runnables posted from metadata callbacks
     * update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A task to loop through tracks and check their cached status.
     */
    final class CacheTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground dereferences it immediately.
         */
        Audio318298 activity;

        /**
         * Walks the playlist on a background thread, matching each cache record with the file on
         * storage and with current playback. It returns true if any record changed, so
         * onPostExecute redraws the list only when needed.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean verified = false;

            // Without a playlist or a bound cache service there is nothing to check, and the task
            // reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // These two storage checks guard different steps: the first gates the file
                // existence tests and the second gates starting queued downloads.
                boolean externalStorageMounted = StorageUtils.isStorageAvailable();
                boolean cachingEnabled = StorageUtils.isExternalStorageAvailable();

                // With a bound audio service the loop also updates playing, paused and streaming
                // states; without one only the file records are reconciled.
                if (activity.audioService != null) {
                    // When this is not the service's playlist the current track is an empty item,
                    // so no row can match as playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on every item, so cancel(true) in onStop ends the loop within
                        // one iteration.
                        if (isCancelled()) {
                            break;
                        }

                        // The item's URI is the key of its cache record, and rows that return null
                        // are skipped.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlaying = item.matches(currentTrack);
                            boolean isItemUpdated = false;

                            // If item is known to the cache
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A record flagged autoDelete whose file is gone, or whose storage
                                // is unmounted or whose file name is empty, loses the flag and
                                // counts as a change.
                                if (cacheItem.autoDelete) {
                                    // If cached file no longer exists, mark as not downloaded
                                    if (!externalStorageMounted || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setAutoDelete(key, false);
                                        isItemUpdated = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without autoDelete is checked against
                                    // storage: if the file exists it gains the autoDelete flag,
                                    // otherwise it drops back to NONE. Either way it counts as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If cached file exists, mark as downloaded
                                        // otherwise mark as none
                                        boolean isDownloaded = externalStorageMounted && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                        if (isDownloaded) {
                                            activity.audioCacheService.setAutoDelete(key, true);
                                        } else {
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        isItemUpdated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote items start downloading while caching storage is
                                // available; live streams are never downloaded.
                                if (cachingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Try to download asset that is queued for download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // If item has been marked as playing or streaming but is not currently loaded,
                                    // change its cache state to stopped.
                                    if (!isCurrentPlaylist || !isPlaying) {
                                        // A PLAYING or STREAMING record that is not the track
                                        // loaded in the service is reset to STOPPED.
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        isItemUpdated = true;
                                    }
                                }
                            }
                            // The row that the service is playing gets STREAMING or PLAYING,
                            // depending on isStreaming, or PAUSED; any other service state leaves
                            // its record as it was.
                            if (isCurrentPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    isItemUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    isItemUpdated = true;
                                }
                            }
                            // One changed record is enough for the result to be true.
                            if (isItemUpdated) {
                                verified = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service the same file reconciliation runs, but no playback
                    // states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isItemUpdated = false;

                            // If item is known to the cache
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.autoDelete) {
                                    // If cached file no longer exists, mark as not downloaded
                                    if (!externalStorageMounted || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setAutoDelete(key, false);
                                        isItemUpdated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If cached file exists, mark as downloaded
                                        // otherwise mark as none
                                        boolean isDownloaded = externalStorageMounted && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                        if (isDownloaded) {
                                            activity.audioCacheService.setAutoDelete(key, true);
                                        } else {
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        isItemUpdated = true;
                                    }
                                }
                            }

                            if (isItemUpdated) {
                                verified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // Returned as an Object because the task uses raw AsyncTask types; onPostExecute casts
            // it back to Boolean.
            return verified;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean verified = (Boolean)result;
            // onPostExecute runs on the UI thread and redraws only if the task was not cancelled
            // and something changed.
            if (!isCancelled() && verified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    private CacheTask cacheTask;
    //endregion

    //region Service connections
    private AudioService audioService;
    /**
     * Connection to the audio service: it adopts or supplies the playlist, applies any pending
     * auto-play and syncs the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceRef, and the code below checks the
            // result for null before using it.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            serviceBound = true;

            // Redrawn first so the controls reflect the service even when no playlist is loaded
            // yet.
            refreshPlaybackUi();

            // Resumes the blinking position when the service is already paused on this playlist.
            if (audioService != null) {
                if (isCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // If a playlist has been loaded
            if (playlist != null && audioService != null) {
                // Ask service for its playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty playlist that matches, this screen adopts the
                // service's instance so both work on the same object and current index. When the
                // service holds none or an empty one, it receives ours. A non-empty playlist that
                // does not match is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service holds the same playlist, use its instance
                    if (playlist.matches(servicePlaylist)) {
                        // The adapter is given the same instance so list rows read the service's
                        // current index.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Auto-play is switched off so that the hand-over alone does not start
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over needsAutoPlay. Both are
                // cleared so the auto-play happens only once, even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service used by the cache context actions and by CacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Stored before the file calls below, which then run on the new reference.
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            cacheBound = true;
            // setCurrent receives the shared cache file name first; mergeAndDelete then receives
            // this screen's own cache file name.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio318298_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };
    /**
     * trackInfoTask is set to null when the cache service disconnects.
     */
    private AudioCacheApi trackInfoTask;
    private boolean cacheBound;
    //endregion

    //region Controls
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //endregion

    //region Private utility methods
    private String describeTrack(AudioItem item) {
        String name = "";
        // A null item leaves the name empty, so the listening_to string is filled with an empty
        // name.
        if (item != null) {
            String trackTitle = item.title;
            // The title decides the format: without a title only the URI is used.
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String trackYear = item.date;

                // Artist is available
                boolean hasArtist = artistName != null && artistName.length() > 0;

                // Album is available
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;

                // Year is available
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // If we have any other metadata
                if (hasArtist || hasAlbum || hasYear) {
                    // The parenthesis opens only when at least one of artist, album or year
                    // exists, so a bare title gets no empty "()".
                    name = trackTitle + " (";

                    // Parts are comma-joined in artist, album, year order. Example: album "B" and
                    // year "2001" without an artist give "(B, 2001)".
                    if (hasArtist) {
                        name += artistName;
                        if (hasAlbum) {
                            name += ", " + albumTitle;
                        }
                        if (hasYear) {
                            name += ", " + trackYear;
                        }
                    } else {
                        // With no artist the album leads; with only a year the brackets hold just
                        // the year.
                        if (hasAlbum) {
                            name += albumTitle;
                            if (hasYear) {
                                name += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            name += trackYear;
                        }
                    }

                    name += ")";
                } else {
                    name = trackTitle;
                }

                // If the item is shared with its URL, append it to the name
                if (item.isRemote()) {
                    // A space is added only when text precedes the URL.
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                // Items without a title fall back to their URI; a null or empty URI leaves the
                // name empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Returns true when the app may change system settings, which is needed before setting a
     * ringtone, notification or alarm sound.
     */
    private boolean canWriteSettings() {
        // Before API 23 this permission is granted at install time, so older versions always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Tests whether the device has telephony hardware, not which network is connected: any phone
     * type other than NONE counts, and so does a missing TelephonyManager.
     */
    private boolean isMobileNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound needs mounted external storage; setAudioAs refuses with a toast otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request, asks for confirmation and then opens the system write-settings screen
     * for this package. On return, onActivityResult replays requestSetAudio with the saved values.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // One listener serves both buttons, so it switches on which; negative and any other value
        // discard the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The action string and package URI form the standard intent for the
                        // per-app write-settings screen.
                        String permission = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent intent = new Intent(permission);
                        String uri = "package:com.galdevio.radio";
                        intent.setData(Uri.parse(uri));
                        Audio318298.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ensures storage write permission before setting a sound. If it is already granted the sound
     * is set at once and the pending state cleared; otherwise the request is stored and the result
     * comes back through onRequestPermissionsResult with requestType as its code.
     */
    private void requestSetAudio(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // Checked on every call, so a permission revoked since the last use is asked for again.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted) {
            // When the system advises a rationale, an explanation dialog runs first and the
            // permission request follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType equals requestType here, so the result code
                                // still names the sound type.
                                ActivityCompat.requestPermissions(Audio318298.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            // Maps each request type to its RingtoneManager type; unknown types do nothing but are
            // still cleared below.
            switch (requestType) {
                case REQUEST_WRITE_PERMISSION_RINGTONE:setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_PERMISSION_ALARM_SOUND:setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The pending fields are cleared only on this granted path; the other paths clear them
            // in their callbacks or in onRequestPermissionsResult.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean isCurrentPlaylist() {
        // True only when the service exists and holds a playlist that matches this one; most
        // playback controls act on the service only in this case.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListIndex, or to 0 when nothing was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // getPreferences is the file private to this activity, separate from the shared file
            // returned by getPrefs.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the scroll position together with the playlist's player state and current index;
     * nothing is written while the layout manager is missing.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // NO_POSITION occurs when no row is fully visible, for example with an empty list, and
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // playerState is stored by enum name so it can be turned back with valueOf.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further in onPause or before expandPlaylist starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Replaces the refresh action with a spinner layout; before the menu exists the request is
     * remembered in progressWhenReady.
     */
    private void startProgress() {
        boolean ready = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            ready = true;
        }
        // Example: called from onCreate before onCreateOptionsMenu, ready stays false, so
        // progressWhenReady becomes true and the menu code starts the spinner once it is built.
        progressWhenReady = !ready;
    }

    /**
     * Restores the normal refresh icon and drops any deferred spinner request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis is passed through;
     * callers use 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.galdevio.radio.Audio318298.PlaylistManager.action.LOAD", null, this, Audio318298_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Audio318298_playlist.json");
        // The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver.
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the current playlist to the JSON file through the manager service.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.galdevio.radio.Audio318298.PlaylistManager.action.SAVE", null, this, Audio318298_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Audio318298_playlist.json");
        // The intent carries only the file name, so the playlist is handed over through the
        // manager's static current playlist before the service starts.
        Audio318298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion

    //region UI
    private void refreshPlaybackUi() {
        // Looked up afresh on each call because onStop clears the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or holds another playlist, every control shows an idle,
            // zeroed state with the no_track title.
            if (audioService == null || !isCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00"); // NON-NLS
                setTotalTime("0:00"); // NON-NLS
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                // Rows are redrawn because their playback markers depend on whether this is the
                // current playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                // The bar is enabled for the current playlist even before the track is prepared,
                // but it keeps position 0 until then.
                seekBar.setEnabled(true);
                // Duration and position are valid only once prepared; the bar's maximum is set
                // first so that setProgress is not clamped against an old range.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title is shown or the
                    // placeholder is, so an error message already in the title is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means the service has none yet and is shown as 0:00.
                    int progress = audioService.getPosition();
                    String text;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00"; // NON-NLS
                    }
                    setCurrentTime(text);

                    // The duration uses the same -1 convention for the total time label.
                    progress = audioService.getDuration();
                    text = progress != -1 ? TimeFormatter.formatTime(progress) : "0:00"; // NON-NLS
                    setTotalTime(text);

                    // Starts the once-per-second position polling while playing; progressUpdater
                    // keeps rescheduling itself only as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every refresh and acts only on user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seeks only while this is the current playlist; the time label follows
                        // the thumb even when it is not.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Passing isPlaying lets updatePlayPauseButtons choose the visible button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the paused-state blink and forces the label visible so that it is not left hidden by
     * the invisible phase.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position every 1000 ms, updates the bar and label, and stops rescheduling
     * once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service or no seek bar the chain ends without rescheduling.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00"); // NON-NLS
                    }
                    // Rescheduling happens only while playing, so pausing or stopping ends the
                    // chain and a later refresh starts a new one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * setCurrentTime and setTotalTime look their label up lazily, cache it, and quietly do nothing
     * if the layout lacks it.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the title is saved even when the
     * view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this screen's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The current-playlist check means a service playing another playlist still shows the play
        // button here.
        boolean showPause = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the repeat mode to an icon and tint: OFF uses the repeat icon with the inactive colour,
     * ONE_TRACK the repeat-one icon with the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // A switch over an enum throws NullPointerException on null, so callers must pass a
            // resolved mode.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                // ALL_TRACKS shows the plain repeat icon marked with the active colour.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                // The repeat-one icon tells single-track repeat apart from ALL_TRACKS, which uses
                // the same colour.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and saves
     * it under REPEAT_MODE; a toast appears only when message is non-empty, so menu choices stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Each target is updated only if it exists, so the saved preference still applies when
            // the service or playlist arrive later.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // The shared preferences file is the one getRepeatMode reads, so the choice wins over the
        // playlist's own value on the next load.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                //noinspection deprecation
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Recolours the shuffle button: SEQUENTIAL and unknown modes get the shuffle icon with the
     * inactive colour, SHUFFLE keeps the current icon in the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                // The drawable is not reset here, so SHUFFLE only changes the tint.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service playlist, reshuffling when
     * turning it on, then redraws the indicator and saves the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local order every time, including when shuffle was
            // already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service playlist is updated separately because it may be a different object from the
        // local one.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports that its order differs from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator and the saved preference follow the requested mode even when no playlist
        // exists yet.
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, the key getSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                //noinspection deprecation
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Starts a full rebuild of the playlist from the track resource arrays through the manager
     * service and shows the refresh spinner until EXPANDED or ERROR comes back.
     */
    private void expandPlaylist() {
        // Expand existing playlist or create new from scratch.
        Intent intent = new Intent("com.galdevio.radio.Audio318298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio318298_PlaylistManager.class);
        // The builder seeds the manager with an empty playlist carrying this screen's name, id and
        // current modes before the expansion starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio318298/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Set before startService so the manager finds the seed playlist when it handles the
        // intent.
        Audio318298_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids are sent; the manager reads the files, titles, descriptions and types
        // from the arrays itself.
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318298_track_files);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318298_track_titles);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318298_track_descriptions);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318298_track_types);

        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Audio318298_playlist.json");
        // The expanded playlist is also written to the JSON file, so a later load can use it.
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts after the request; if the menu is not built yet it is deferred
        // through progressWhenReady.
        startProgress();
    }

    /**
     * Puts the current playlist into the list, restores the scroll position and runs any pending
     * auto-play.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and reused afterwards; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio318298);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll restore follows the adapter update so the position refers to the new rows.
        restoreListIndex();

        // Auto-play needs both the playlist and the service; otherwise the flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A requested track plays only if the service is stopped, or paused on a different
                // playlist, so a paused session of this same playlist is not restarted.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Any other service state, such as playing or preparing, skips the auto-play.
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Both flags are cleared even when nothing played, so a later call does not start
                // playback unexpectedly.
                autoPlayTrack = -1;
                needsAutoPlay = false;
            } else if (needsAutoPlay) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Carry the service's current track and state over to a newly loaded playlist
     * and hand that playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            // With no service playlist, the new playlist is simply given to the service below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service still holds the current playlist object, the index lookup is
                // skipped and only its state is copied.
                if (!servicePlaylist.equals((Object)playlist)) {
                    // A service playing an unrelated playlist keeps it; the method returns before
                    // any hand-over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched for in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The search uses the item first and then its URI. Example: service
                            // index 3 no longer names the playing track, which is now at position
                            // 5 of the new list, so 5 becomes the new current index.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // The URI match catches items that were rebuilt with the same
                                // address.
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Index -1 or any out-of-range result leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state so the rows draw the
                // right marker.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The hand-over always switches the service to the audio-list player type and keeps
            // auto-play untouched.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Show confirmation dialog.
     * @param message the message.
     * @param listener the primary response listener.
     * @param cancelListener the listener for canceling the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener receives both buttons, so callers must switch on which.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks storage, the playlist, the row and the item type, then asks SetRingtoneService to
     * install the track as the given sound type; each failed check shows its own toast instead.
     */
    private void setAudioAs(int position, int ringtoneType) {
        // Storage is checked first, so every other failure is reported only while storage is
        // mounted.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            Playlist playlist = this.playlist;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be saved as a sound; the message names the requested
                    // sound type.
                    if (item.type.isLiveStream()) {
                        int fileSelectionFailedId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(fileSelectionFailedId, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on devices without telephony; notification and
                        // alarm sounds are allowed on any device.
                        boolean isMobile = isMobileNetwork();
                        if (!isMobile && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            int onlyOnMobileFailedId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, onlyOnMobileFailedId, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the type go to SetRingtoneService,
                            // which reports back through the RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    int playlistFailedId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, playlistFailedId, Toast.LENGTH_LONG).show();
                }
            } else {
                int playlistFailedId = R.string.error_no_playlist;
                Toast.makeText(this, playlistFailedId, Toast.LENGTH_LONG).show();
            }
        } else {
            int sdCardFailedId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(sdCardFailedId, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the readable name of a RingtoneManager type, for use in error messages.
     */
    private String getTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            // Only the three set-as types are valid; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    //endregion

    //region Playback utility methods
    private void playTrack(int position) {
        // The index is set before the hand-over so the service starts from the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter; without an adapter or item nothing is played.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service receives the playlist with auto-play off; playback is then started
                // by the play intent carrying the index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so the title view is looked up again on the next update.
                titleView = null;

                // If not bound yet, the same play intent is used to bind, and onServiceConnected
                // will refresh the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    //endregion

    //region Private getters
    private static String getEventName() {
        // Lower-cases the fixed name and adds a suffix: "Audio" becomes "audio_event".
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * A named file shared by the shuffle and repeat settings, separate from the per-activity file
     * used for the list index.
     */
    private SharedPreferences getPrefs() {
        String prefix = "com.galdevio.radio.AudioActivity";
        return getSharedPreferences(prefix, MODE_PRIVATE);
    }

    /**
     * Falls back from the saved mode to the playlist, then to the service, then to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // getSavedShuffleMode defaults to SEQUENTIAL whenever preferences exist, so the fallbacks
        // are reached only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * The mode is stored by enum name; valueOf throws if the stored name matches no mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default for a preference that was never written.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Same fallback chain as the shuffle mode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Reads REPEAT_MODE by enum name, defaulting to OFF; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }
    //endregion

    //region Private setters
    private void applyToolbarColors(int toolbarActiveColor) {
        // -1 means no colour was supplied, so the primary colour of the toolbar theme is used; if
        // that theme is missing, activeColor keeps its previous value.
        if (toolbarActiveColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarActiveColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = toolbarActiveColor;
            }
        } else {
            this.activeColor = toolbarActiveColor;
        }

        // The inactive colour starts equal to the active one and is replaced by the theme's
        // secondary colour when the toolbar theme resolves.
        inactiveColor = activeColor;

        // The toolbar theme is resolved again here because the first lookup runs only when no
        // colour was passed.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        // Player buttons and time labels take the active colour, while the shuffle and repeat
        // indicators start inactive until their update methods recolour them.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Receives the item and listener statistics from a metadata callback, fills the info fields
     * and shows the info dialog; stats equal to ListenerStats.empty() mean no stream data.
     */
    void setTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The task is finished, so its reference and the pending item are cleared; this stops the
        // progress dialog's cancel from cancelling a completed task.
        pendingInfoTask = null;
        trackInfoItem = null;
        // The UI work is posted to the main thread because this method may be called from the
        // task's callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is built anew
                    // the next time it is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // The comparison is by reference against ListenerStats.empty(), so only that
                    // value counts as having no stats.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a stream song title the dialog title becomes the item title, a
                        // blank line and then the song title.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title;
                        // Builds the stream block line by line: online or offline status, current
                        // and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset resets for a new dialog, while a restored dialog uses the
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on isNewHtml for the item's URI.
                    boolean hasBad7Html = isNewHtml(item.uri);
                    String label = hasBad7Html ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logAction("Audio", "Show Track Info", label);
                }
            });
        }
    }
    //endregion

    private boolean isNewHtml(String trackUrl) {
        // False for a null URI or one equal to lastBadHtml; any other URI gives true.
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Ignores null or empty messages and reuses one Toast for the rest.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text, since setText fills the message on every call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //region Overrides
    @Override
    protected void setContentView() {
        // The activity layout is audio_main, whose music_controls stub onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        CharSequence activityLabel = getString(R.string.Audio318298_activity_title);
        return activityLabel.toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the material style name.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Builds the controls, restores saved state, reads auto-play from the intent and then starts a
     * playlist load, builds the playlist directly or joins a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio318298_activity_title);

        // The control bar is inflated from its stub before any button lookup, since the buttons
        // live in that layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // 0xffffffff is -1, the value of View.NO_ID, so the inflated layout keeps its own root
            // id.
            stub.setInflatedId(0xffffffff);
            View baseView = stub.inflate();
            if (baseView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields; the other buttons only get this activity as their
        // click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton playBtn = (ImageButton)findViewById(R.id.prev);
        if (playBtn != null) {
            playBtn.setOnClickListener(this);
        }

        playBtn = (ImageButton)findViewById(R.id.next);
        if (playBtn != null) {
            playBtn.setOnClickListener(this);
        }

        playBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (playBtn != null) {
            playBtn.setOnClickListener(this);
        }

        playBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (playBtn != null) {
            playBtn.setOnClickListener(this);
        }

        // The recycler view is required; a layout without it throws at the next line.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; saveListIndex and restoreListIndex use it to read and set the
        // position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and later used to look up the app name for share text.
        if (themeResId == -1) {
            themeResId = AppUtils.getSourceId(this);
        }

        // Restore UI state from instance bundle
        boolean scrollToCurrent = false;
        // Restores the track info fields, the title and the spinner and refresh flags after
        // recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Reopening info, or a pending info item, forces a fresh load instead of one limited
            // by age.
            scrollToCurrent = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                scrollToCurrent = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown right away, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner that was running before recreation restarts once the menu is built.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An explicit track to play comes from the launching intent; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here so that only an explicit trigger sets it later.
        needsAutoPlay = false;
        // When the manager is not already loading, this screen starts the work itself.
        if (!Audio318298_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays; when true the manager builds the
            // playlist in the background.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio318298_track_types, R.array.Audio318298_track_files);
            if (playlistIsExpandable) {
                // Expandable playlists can be rebuilt, so the refresh action is shown.
                needRefreshAction = true;
                // Initialize in the background
                long maxAgeMaxLimit = 0L;
                // A normal start accepts a saved playlist up to one day old; with track info being
                // restored the age limit is 0.
                if (!showingTrackInfo && !scrollToCurrent) {
                    // Load playlist from saved JSON file
                    maxAgeMaxLimit = 86400000L;
                }
                requestPlaylistLoad(maxAgeMaxLimit);
            } else {
                // Plain resource playlists are built at once on the main thread with this screen's
                // name, modes and id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio318298/playlist_1";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio318298_track_files, R.array.Audio318298_track_titles, R.array.Audio318298_track_descriptions, R.array.Audio318298_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                Playlist newPlaylist = tracksExpander.build();
                // Assigned before updatePlaylistView so the adapter receives it.
                playlist = newPlaylist;
                updatePlaylistView();
            }
        } else {
            // A load is already running, so its broadcast will deliver the playlist; the flags are
            // recomputed only on a fresh start because a restored bundle already holds them.
            if (savedInstanceState == null) {
                playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio318298_track_types, R.array.Audio318298_track_files);
            }
            // If the running job is an expansion, the spinner is shown for it.
            if (Audio318298_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content ad layout; onDelayedAdLoad repeats this.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        @SuppressWarnings({"deprecation"})
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The first colours come from the theme; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh items, and starts a spinner that
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share becomes an action with an icon when room allows; otherwise it is
        // removed.
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; it is captured in
        // refreshMenuItem so startProgress can put the spinner in it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a deferred startProgress.
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            // Without a refresh item, startProgress can only defer, and stopProgress clears that
            // deferral.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles refresh, stop, share, mode and goto items; shuffle items and unhandled ones also go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // A switch on the item id; handled decides whether the superclass sees the item
        // afterwards.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save position in list and expand playlist
                saveListIndex();
                // saveListIndex runs just before this so that the reloaded list can scroll back to
                // the same position.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio318298");
                Analytics.logAction("Audio", "Refresh", null);
                break;

            // Stop is sent as a service intent, so it works even if this is not the current
            // playlist.
            case R.id.stop:
                // Stop audio playback
                if (audioService != null) {
                    // Stop goes as a start command carrying the service's stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Builds share text from what the service is playing, else from the local current
            // item, else from the app name.
            case R.id.share:
                String prefix = "";
                // Service text counts only when prepared and not the no_track placeholder; a
                // remote item's URL is appended after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder are skipped so they do not end up in
                    // the share text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        prefix = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URL is added only for remote items, since local files have no address to
                    // share.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (prefix.length() > 0) {
                            prefix += " ";
                        }
                        prefix += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the local playlist's current item is described
                    // instead.
                    prefix = describeTrack(playlist.getCurrentItem());
                }
                // Example: no service and no current index leave the prefix empty, so the share
                // text names the app.
                if (prefix.length() == 0) {
                    prefix = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
                }
                // Plain text is sent through the system chooser of ACTION_SEND.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, prefix);
                startActivity(shareIntent);
                break;

            // Shuffle items set handled to false, so the superclass also receives them after the
            // mode changes.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // Returning false here passes the item on to the superclass.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat choices apply only with a playlist loaded; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            // This item always shows the no_current_track message.
            case R.id.goto_current_track:
                int messageId = R.string.no_current_track;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // Anything not handled here falls back to the base activity.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Routes the control bar buttons; each action needs the service or the playlist and does
     * nothing or shows a toast without them.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands over the playlist and its current index, using 0 when there is no
            // playlist, with the audio-list player type.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist goes to the service on every press, even if it holds another
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index decides which row playback starts from.
                    intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio318298");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent to the service without a playlist check.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // For the current playlist the service moves to the previous track; otherwise only
                // the local cursor moves and the list is redrawn.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Without a playlist the user sees the no-playlist message.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next works the same way, with the manual advance reason for the local cursor.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Binds the audio service once, registers the three local receivers if they are not yet
     * registered, and redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The play mode preference is reread on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bind is skipped while one is pending or already connected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The binding intent carries the START action and the audio-list player type.
            Intent intent = new Intent("com.galdevio.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // All five service actions share one receiver, which later filters on isCurrentPlaylist.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdevio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galdevio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galdevio.radio.Audio318298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redraws right away, before any broadcast, so stale controls are not shown after a
        // restart.
        refreshPlaybackUi();
    }

    /**
     * Reloads or re-expands the playlist on return to an expandable screen, depending on the
     * manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed; resource-built playlists stay as they are.
        if (playlistIsExpandable) {
            AdLoader.reset();
            // EXPANDED triggers a new expansion; SAVED triggers a load with a one-day age limit;
            // other statuses do nothing.
            PlaylistStatus playlistStatus = Audio318298_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMaxLimit = 86400000L;
                requestPlaylistLoad(maxAgeMaxLimit);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The next onPause resets configurationChanging.
        saveListIndex();
        configurationChanging = false;
    }

    /**
     * Saves the playlist, cancels the cache check, unbinds the service, unregisters the receivers
     * and clears cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistIsExpandable && !Audio318298_PlaylistManager.isSaving(this)) {
            // The save is skipped while the manager is already saving.
            savePlaylistFile();
        }

        // Cancel the cache task
        if (cacheTask != null) {
            // cancel(true) can interrupt the running check; CacheTask also tests isCancelled on
            // every item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from audio service
        if (serviceBound) {
            // The bind flags reset so that onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            // Each receiver is set to null after unregistering, so onStart creates and registers a
            // new one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached views
        titleView = null;
        // titleView and seekBar are cleared so the next use looks them up again.
        seekBar = null;

        // The spinner and any deferred spinner request are dropped.
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog content, its scroll offset and the title and menu flags for
     * restoration in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending info item is kept so the fetch can restart after recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // LastBad7Html and ShowingTrackInfo are saved on every call.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the bundle has no offset and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The view's current scroll offset is stored in trackInfoScrollY before it is
                    // written to the bundle.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The superclass's retained object is returned unchanged.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies toolbar swatch colours: the background only when a swatch exists, the text colour
     * always through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        // -1 means no swatch, so the music controls keep their background.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyToolbarColors fall back to the toolbar theme colour.
        applyToolbarColors(textColor);
    }

    /**
     * Fills the track info view from the saved fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            // Each section, made of a heading, a line and text, shows only when its field is
            // non-empty and is hidden entirely otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing title is replaced by the track_has_no_title message.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year follow the same visible-or-gone rule as the other
                // sections.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                // The album section uses the same pattern.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                // The year section uses the same pattern.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                // The stream statistics section, filled by setTrackInfo for live streams.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                // The description section, the only one that also restores the scroll position.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, when the restored offset
                        // can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Uses trackInfoScrollY, which is 0 for a new dialog and the saved
                            // offset after recreation.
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
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the metadata fetch for trackInfoItem, choosing a task by item type; each task
            // reports back through a listener that leads to setTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use stream statistics instead of file tags.
                if (item.type.isLiveStream()) {
                    // A stream task runs only when isNewHtml is true for the URI; otherwise the
                    // dialog opens with empty stats.
                    boolean hasBad7Html = isNewHtml(item.uri);
                    if (hasBad7Html) {
                        trackInfoItem = item;

                        // The listener receives the activity and the item so it can call
                        // setTrackInfo when the stats arrive.
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio318298_TrackStatsListener(this, item));
                        pendingInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    // Returns right away so no file task starts for a stream.
                    setTrackInfo(item, ListenerStats.empty());
                    return;
                }

                // Non-stream items read tags from an asset or from a file.
                trackInfoItem = item;
                TrackInfoTask.MetadataListener callback = new Audio318298_TrackMetadataListener(this, item);

                // Assets are opened through the asset manager relative to the playlist folder.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, which is handled below.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the pending state is cleared and a fallback runnable is
                        // posted for the item.
                        e.printStackTrace();
                        pendingInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // Posted through the handler, so it runs after this call returns.
                            handler.post(new Audio318298_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Remaining items are read by URI with the file task.
                FileInfoTask task = new FileInfoTask(callback);
                pendingInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            // A null item closes the progress dialog with a toast and is logged as an error.
            if (handler != null) {
                // Reached only when trackInfoItem is null.
                handler.post(new Audio318298_TrackInfoErrorToast(this));
            }

            // The missing item is logged as an error action.
            Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Builds the progress dialog, whose cancel also cancels the task, and the info dialog around
     * an inflated view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog; onPrepareDialog starts the actual fetch.
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog so it is rebuilt for
                // the next item.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task pending, cancelling only closes the dialog.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent and kept in trackInfoView for
                // onPrepareDialog and state saving.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // A cancelable dialog; both OK and cancel clear showingTrackInfo.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Once cleared, onSaveInstanceState no longer stores the scroll
                                // offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                        })
                        .create();
                break;
            }

            // Other ids go to the superclass.
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the same layout once the base class signals a delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default entry; ONE_TRACK and ALL_TRACKS select their own.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from the write-settings screen replays the pending set-as request if the
     * permission is now granted, and drops it otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings code is handled here; every code still goes to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must be set; -1 in either means the request was already
                // dropped.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetAudio(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass gets every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes a storage permission request by setting the pending track as the matching sound if
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        switch (requestType) {
            case REQUEST_WRITE_PERMISSION_RINGTONE:
                // An empty grantResults array, as with an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Cancels an unfinished metadata task and drops the service reference before teardown.
     */
    @Override
    public void onDestroy() {
        // Without this a task could report to a destroyed activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        trackInfoItem = null;
        // The service itself keeps running; only this screen's reference is dropped.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region Implementation of the list adapters' click listeners
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, for example a row whose position is no longer known.
        if (index < 0) {
            return;
        }
        // Plays the tapped row and logs a play event.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio318298");
    }
    //endregion

    //region Implementation of the list adapters' context menu listeners
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the context menu for a row; the group id names the action and the item id carries
        // the row index that onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info; it is added only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and telephony hardware, the same rule
            // setAudioAs applies.
            if (ringtoneEnabled && isMobileNetwork()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Group numbers match the cases in onContextItemSelected; a disabled flag adds no
            // entry.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 marks an item that did not come from a row and goes to
        // the superclass.
        int index = item.getItemId();
        // Rows start at 0, so -1 cannot be a row.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id chooses the action; groups 1 to 3 map to the ringtone, notification and
        // alarm sound requests.
        switch (item.getGroupId()) {
            case 1:
                // Each sound action checks its flag again, so a disabled type does nothing.
                if (ringtoneEnabled) {
                    // Without write-settings permission the settings screen is requested first,
                    // and onActivityResult continues from there.
                    if (canWriteSettings()) {
                        requestSetAudio(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetAudio(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetAudio(REQUEST_WRITE_PERMISSION_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_PERMISSION_ALARM_SOUND, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // Shares the row's description, or the app name if the description is empty;
                    // missing playlists or items show an error toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            // The text is empty only if the listening_to string itself renders
                            // empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            int playlistFailedId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, playlistFailedId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int playlistFailedId = R.string.error_no_playlist;
                        Toast.makeText(this, playlistFailedId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog, whose onPrepareDialog starts the
            // metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(index);
                    if (pendingItem != null) {
                        // trackInfoItem is also saved across recreation so the fetch can restart.
                        trackInfoItem = pendingItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download-then-play for remote, non-live rows: the play command is wrapped in a
            // PendingIntent that the cache service fires once the download is done.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {

                                // Separate request codes from RequestCodes.next keep the load and
                                // play PendingIntents from replacing each other, since
                                // PendingIntent identity includes the request code.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                // The play intent names the row, the player type, the playlist id,
                                // the manager action prefix and the title if there is one.
                                Intent autoPlayIntent = new Intent("com.galdevio.radio.audio.action.PLAY", null, this, AudioService.class);

                                autoPlayIntent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", index);
                                autoPlayIntent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    String playlistName = currentPlaylist.id;
                                    autoPlayIntent.putExtra("com.galdevio.radio.extra.PLAYLIST_ID", playlistName);
                                }
                                // The prefix ties the play command to this screen's playlist
                                // manager.
                                autoPlayIntent.putExtra("com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX", Audio318298_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.galdevio.radio.extra.TITLE", title);
                                }
                                // A load of the saved playlist file is attached, so the service
                                // can reload the playlist before playing.
                                Intent loadIntent = Audio318298_PlaylistManager.createLoadIntent(this, "Audio318298_playlist.json");
                                // Flags 0 means neither an existing PendingIntent with the same
                                // identity is updated nor a new one forced.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                autoPlayIntent.putExtra("com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                // Built with its own request code from the first RequestCodes.next
                                // call.
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                if (autoPlayPendingIntent != null) {
                                    // A bound cache service starts the download directly;
                                    // otherwise a DOWNLOAD intent is sent with auto-play on.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                    } else {
                                        // The application context is used so the intent's target
                                        // does not depend on this activity.
                                        Intent intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio318298");
                                } else {
                                    int messageId = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Downloads remote, non-live rows without playing them, directly or through a DOWNLOAD
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                Intent intent;
                                // Without a bound cache service the request goes as an intent with
                                // auto-play off.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item's URI is the cache key.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row and log a play event.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio318298");
                break;

            // Pause (16) and stop (17) act only on the row the service is playing from this
            // playlist; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // Both the playlist match and the current index must agree.
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewinds a row: the playing row seeks to 0 and has its stored progress reset; other
            // rows only have their stored progress reset, and only with a bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isStopped = false;
                    // Auto-play is off and the service seeks to the start without a new play
                    // command.
                    if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        isStopped = true;
                    } else if (audioCacheService != null) {
                        // Progress is stored by the row's URI.
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        isStopped = true;
                    }
                    // The list is redrawn only when a reset happened.
                    if (isStopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached download, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        Intent intent;
                        // The fallback intent uses the application context and names the row's
                        // URI.
                        if (audioCacheService == null) {
                            intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // true marks every recognised group as consumed, even when its checks led to no action.
        return true;
    }
    //endregion
}
