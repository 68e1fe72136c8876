/*
 * Runs a track-list screen that drives a bound playback service through explicit intents and
 * repaints its controls from that service's local broadcasts. onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so service state
 * reaches the screen only between those two calls. The playlist is either built at once from
 * resource arrays or loaded and expanded by the playlist manager service. The manager's broadcasts
 * set the shared playlist field and pass it on to the playback service when that service holds no
 * list or the same one. Track details come from background look-ups that move from a progress
 * dialog (id 3) to an info dialog (id 2). Setting a ringtone, notification or alarm sound goes
 * through write-settings and storage permission steps before a separate service is started.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.content.pm.PackageManager;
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

/**
 * Acts as its own click listener for the control buttons and as the list adapter's item-click and
 * context-menu listener; refreshList passes this activity to AudioListAdapter in those roles.
 */
public class Audio516522 extends AndromoActivity 
    implements View.OnClickListener, 
               AudioListAdapter.ItemClickListener, 
               AudioListAdapter.ContextMenuListener
{

    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the key "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Set when the activity instance is retained for a configuration change,
     * cleared again in onPause.
     */
    private boolean configurationChanging;

    /**
     * The local broadcast intent receiver that receives actions from the service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The local broadcast intent receiver that receives actions from the
     * service that's setting the ringtone/notification sound.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The local broadcast intent receiver that receives actions from the service
     * that's managing and storing the playlist.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that reconciles cache entries with storage; onStop cancels it and drops the
     * reference so a finished or cancelled task is not reused.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Local broadcast manager for playback service and receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Root view of the track info dialog, inflated when dialog 2 is first created; onPrepareDialog
     * fills its rows and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Resource id passed to AppUtils to get the app name for share texts; -1 means not resolved
     * yet, and onCreate resolves it once through AppUtils.getSourceId.
     */
    int themeResId = -1;
    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState captures it only while the
     * dialog shows, onCreate restores it with 0 as default, and showTrackInfo resets it to 0 so
     * fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows. onPrepareDialog hides a heading, rule and
     * text together when its string is null or empty; the title is the exception and falls back to
     * a fixed message. All six survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved while set, and finding it in the restored
     * state makes onCreate treat the info flow as in progress; both the cancel path and the result
     * path clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running look-up task; cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when its result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URL equal to this one makes isNewBadHtml false, so no metadata task runs for it and
     * the info dialog opens with empty listener stats. Saved and restored under the "LastBad7Html"
     * key; volatile, so a write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen; set by showTrackInfo, cleared by the
     * dialog's OK button and by cancelling, and saved so a recreated activity refills the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Whether the track arrays need expansion by the playlist manager. When true the list arrives
     * through load or expand broadcasts, the refresh action is offered, onStop saves the list and
     * onRestart re-syncs with the manager; when false onCreate builds the list directly from
     * resources.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0, provided no explicit
     * autoPlayTrack is pending; every path that acts on it resets the flag.
     */
    private boolean needsAutoPlay;

    /**
     * Shows the playlist rows through AudioListAdapter; its adapter is created on the first
     * refreshList and afterwards only given a new playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, kept only when needRefreshAction is set; null means the spinner
     * cannot be shown yet, and startRefreshAnimation records the request instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu starts
     * the spinner once the item is found. Saved across recreation so an expansion still running
     * keeps its spinner.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) of a sound action waiting for a
     * permission or settings decision; -1 when none. Every exit from the permission flow resets it
     * together with pendingTrackIndex.
     */
    private int pendingRequestType = -1;
    /**
     * List position the pending sound action applies to, or -1; onRequestPermissionsResult and
     * onActivityResult read it to finish the action.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * The list this screen shows. It may be replaced by the service's own object on connection or
     * by the manager's object on load, and it is compared with the service's list through
     * Playlist.matches to decide whether playback belongs to this screen.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * Default play mode from the podcast preferences, read again on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Control views are looked up lazily by the setters and cached; onStop nulls seekBar and
     * titleView so the next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * The active text color for the current toolbar color based on the
     * brightness.
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * The color of the shuffle and repeat buttons for the current theme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called, so onStart does not bind twice while a connection is
     * pending; cleared together with serviceBound in onStop.
     */
    private boolean bindRequested = false;

    /**
     * Switches for the context menu's ringtone, notification and alarm entries; when one is false
     * its entry is not added and onContextItemSelected ignores its group.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the context menu share entry, shareMenuEnabled the toolbar share action,
     * which onCreateOptionsMenu otherwise removes.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * When set, the next blink tick shows the elapsed time; otherwise it hides it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables such as the info
     * dialog swap run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * List index from the launching intent's "AutoPlayTrack" extra, -1 for none. The service
     * connection or refreshList plays it once and resets it to -1, so a later reconnect does not
     * start it again.
     */
    private int autoPlayTrack = -1;

	/**
	 * Last text passed to setTitleText, kept even when no title view exists. It is saved, and
	 * several places compare it with the no-track string to decide whether the service's title may
	 * overwrite it or a stop should blank it.
	 */
	private String statusText;

    /**
     * On connection the screen refreshes its controls, reconciles its playlist with the service's
     * and runs any pending autoplay; disconnection only clears the bound flag and keeps the
     * service reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service object comes from the binder's serviceRef; the steps below still guard
            // against it being null before using it.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlist reconciliation so they show the service's
            // current track and time right away.
            updateTrackUi();
            // A paused track from this screen's playlist gets its elapsed time blinking, as the
            // Paused broadcast would do.
            if (audioService != null && isQueueActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }            
            // If the service holds a non-empty list that matches this one, the screen adopts the
            // service's object and gives it to the adapter so both share one cursor. If the
            // service holds none or an empty one, this list is handed over. A different non-empty
            // list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over needsAutoPlay's track 0. Both are
                // reset after playTrack so the next reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            updateModeIndicators();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Once connected, the cache service is available to cacheFileExists, the context menu download
     * actions and PlaylistCacheTask, which otherwise fall back to intents or skip their work.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_DATA_FILENAME);
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Receives playback broadcasts and mirrors them in the controls. Every broadcast is dropped
     * unless the service is playing this screen's playlist, so another screen's playback never
     * changes these buttons or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isQueueActive()) {
                return;
            }
            if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum constant name; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                String stateName = intent.getStringExtra("com.galdevio.radio.extra.STATE");
                intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: show the new title and the pause button, stop any blink, and zero
                    // the bar and time before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                        	seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: zero the progress, show play and blank the title, unless it already
                    // reads the no-track text, which then stays.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing: updateTrackUi reloads duration and position and schedules the
                    // once-a-second progress poll.
                    case Playing:
                        updateTrackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused: show play and blink the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so rows can reflect which track plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
	                int position = intent.getIntExtra("com.galdevio.radio.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
	                setCurrentTimeText(TimeFormatter.formatTime(position));
            	}
            } else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galdevio.radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if (!"com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                    if (error != null) {
                       	setTitleText(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galdevio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galdevio.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the screen's
     * list, a missing saved list triggers an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only if it is bound and its current list is null
                // or matches this screen's; with another screen's playlist in the service, that
                // playback is left alone.
                boolean updateAudioService = true;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && !p.matches(playlist)) {
                        updateAudioService = false;
                    }
                } else {
                    updateAudioService = false;
                }
                
                // Modes are resolved before playlist is replaced, since their fallback reads the
                // current playlist field, and they are stamped onto the loaded list so it follows
                // the saved choice.
                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
            	// The manager keeps the loaded list in a static slot; null means there is nothing
            	// to apply and the broadcast changes nothing.
            	Playlist p = Audio516522_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                	playlist = p;
                	playlist.repeatMode = repeat;
                	playlist.shuffleMode = shuffle;
                    // applyLoadedPlaylist carries the service's current track into the new list
                    // before the adapter, icons and saved file are updated.
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Only the loaded branch saves here; an expansion is started with
                    // SAVE_AFTER_EXPANDING set, so the manager saves that result itself.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Controls are redrawn against the new list, since isQueueActive now compares
                    // the service's list with it.
                    updateTrackUi();
                    if (audioService != null && isQueueActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = true;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && !p.matches(playlist)) {
                        updateAudioService = false;
                    }
                } else {
                    updateAudioService = false;
                }
                
                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
            	Playlist p = Audio516522_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                	playlist = p;
                	playlist.repeatMode = repeat;
                	playlist.shuffleMode = shuffle;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
                
            } else if ("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; valueOf throws for an unknown one. Only
                // ERROR_EXPANDING stops the spinner; other errors leave it as is.
                String statusString = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Toggles the elapsed time display on each tick while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeBlinkOn starts false, so the first tick hides the time, the second shows it, and
            // so on; resetTimeBlink makes the view visible again without touching the flag.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    
    /**
     * Polls the service once a second while it plays, reposting itself through the seek bar; it
     * stops when playback stops or onStop has nulled the seek bar. A position of -1 is shown as
     * 0:00, and SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
            	return;
            }
            if (seekBar != null) {
            	int position = audioService.getPosition();
	            if (position != -1) {
	                seekBar.setProgress(position);
	                setCurrentTimeText(TimeFormatter.formatTime(position));
	            } else {
	                seekBar.setProgress(position);
	                setCurrentTimeText("0:00");
	            }
	            	
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Routes the control buttons by view id; transport actions go to the service as explicit
     * intents, and their visible result arrives later through AudioServiceReceiver.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play claims the service for this screen: the list is handed over first, then playback
        // starts at the list's current index, or 0 without a list.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // The intent names the service's own class and play action and carries no data URI.
            Intent play = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
            play.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
            play.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
            startService(play);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio516522");
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isQueueActive()) {
                startService(new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass()));
                return;
            }
            if (playlist == null) {
                // Without a list there is nothing to move, so the user is told.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.next) {
            if (isQueueActive()) {
                startService(new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass()));
                return;
            }
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = resolveShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = resolveRepeatMode();
            switch (repeat) {
                case OFF:
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls, restores the saved state, then chooses how the playlist arrives: from
     * the manager service, directly from resources, or from a manager job already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio516522_activity_title);
        // The controls layout replaces the stub; with NO_ID the inflated root keeps the id from
        // its own layout.
        ViewStub musicControlsPlaceholder = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsPlaceholder != null) {
            musicControlsPlaceholder.setLayoutResource(R.layout.music_controls);
            musicControlsPlaceholder.setInflatedId(View.NO_ID);

            View musicControls = musicControlsPlaceholder.inflate();
            if (musicControls == null) {
                musicControlsPlaceholder.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not cached, the same lazy pattern updatePlayPauseButtons
        // uses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not change its own size, so item
        // updates need no full relayout of the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeResId == -1) {
            themeResId = AppUtils.getSourceId(this);
        }

        // restoreInfo becomes true when the info dialog was showing or a look-up was under way;
        // the playlist is then loaded with a maximum age of 0 instead of a day.
        boolean restoreInfo = false;
        if (savedInstanceState != null) {
            restoreInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreInfo;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTitleText also puts it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
               	setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The launching intent may name a track to start once the service is bound or the list is
        // shown.
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // When the manager is idle, an expandable list is loaded from the saved file, accepted if
        // at most 86400000 ms (24 × 60 × 60 × 1000, one day) old. A plain list is built from the
        // four resource arrays and shown at once without any broadcast round trip.
        if (!Audio516522_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio516522_track_types, R.array.Audio516522_track_files);
            if (playlistIsExpandable) {
	            needRefreshAction = true;
	            loadPlaylist(!showingTrackInfo && !restoreInfo ? 86400000L : 0L);
	        } else {
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	// The name, source, modes and id set here are the same ones expandPlaylist sets on
	        	// its list.
	        	expander.name = "Audio516522/playlist_15";
	        	Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio516522_track_files,
	        			R.array.Audio516522_track_titles, R.array.Audio516522_track_descriptions,
	        			R.array.Audio516522_track_types);
	        	loaded.source = Playlist.PlaylistSource.AUTOMATIC;
	        	loaded.shuffleMode = resolveShuffleMode();
	        	loaded.repeatMode = resolveRepeatMode();
	        	loaded.id = this.getClass().getName();
	        	playlist = loaded.build();
                refreshList();
            }
        } else {
        	if (savedInstanceState == null) {
        		playlistIsExpandable = 
        			Playlist.isExpandable(this, R.array.Audio516522_track_types, R.array.Audio516522_track_files);
        		needRefreshAction = playlistIsExpandable;
        	}
            if (Audio516522_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
 
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        		.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colors until onToolbarSwatchReady delivers a sampled
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog, whose view is kept for
     * onPrepareDialog, and id 3 is the progress shown during a look-up; other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo so it is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                // Indeterminate, since the look-up reports no progress; cancelling it by back runs
                // the listener below.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the look-up and forgets the item;
                        // removeDialog discards the managed dialog so the next showDialog(3)
                        // builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and drops the share and refresh items this screen does not offer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the toolbar with its own icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept for expandable lists, and a spinner requested earlier is
        // started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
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
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * An unfinished look-up is cancelled with interruption and the service reference dropped
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; handled stays true unless a branch clears it, and only then does the
     * base class see the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int titleId = item.getItemId();
        boolean handled = true;
        // Jumping to the current track is not offered here; a toast says there is none.
        if (titleId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            Playlist.RepeatMode repeat;
        	Playlist.ShuffleMode shuffle;
            switch (titleId) {
                // Saving the list position first lets restoreListPosition return to it when the
                // expanded list arrives.
                case R.id.refresh:
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Refresh", "Audio516522");
                    Analytics.logAction("Audio", "Refresh", null);
                    break;
                // Share text: with a prepared service, the listening-to string with its title plus
                // the URI of a remote track; without one, a text built from the list's current
                // item; if still empty, the listening-to string with the app name.
                case R.id.share:
                    String title = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                           	title += getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null && trackItem.isRemote()) {
                            if (title.length() > 0) {
                                   	title += " ";
                            }
                            title += trackItem.uri;
                        }
                    } else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                AudioItem aitem = playlist.getCurrentItem();
                                title = buildNowPlayingText(aitem);
                            }
                        }
                    }
                    if (title.length() == 0) {
                        title += getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
                    }

                    Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra("android.intent.extra.TEXT", title);
                    startActivity(sendIntent);
                    break;
                // Shuffle menu choices change the mode without a toast and report unhandled, so
                // the base class also receives the item.
                case R.id.shuffle_mode_off:
                	shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                	setShuffleMode(shuffle, null);
                	handled = false;
                    break;
                case R.id.shuffle_mode_on:
                	shuffle = Playlist.ShuffleMode.SHUFFLE;
                	setShuffleMode(shuffle, null);
                	handled = false;
                    break;
                // Repeat choices need a playlist; without one the item is passed to the base
                // class.
                case R.id.repeat_mode_off:
                	if (playlist != null) {
                		repeat = Playlist.RepeatMode.OFF;
                		setRepeatMode(repeat, null);
                	} else {
                        handled = false;
                    }
                    break;
                case R.id.repeat_mode_single:
                	if (playlist != null) {
                		repeat = Playlist.RepeatMode.ONE_TRACK;
                		setRepeatMode(repeat, null);
                	}
                	else {
                        handled = false;
                    }
                    break;
                case R.id.repeat_mode_all:
                	if (playlist != null) {
                		repeat = Playlist.RepeatMode.ALL_TRACKS;
                		setRepeatMode(repeat, null);
                	} else {
                        handled = false;
                    }
                    break;
                // Stop sends the service's stop action when a service is bound.
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and player state are written each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configurationChanging = false;
    }

    /**
     * Dialog 3 is where a look-up starts; dialog 2 is filled from the trackInfo strings each time
     * it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
            	return;
            }
            // trackInfoItem is set before showDialog(3) by the context menu, or comes back from
            // the saved state.
            final AudioItem track = trackInfoItem;
            if (track == null) {
                // Without an item there is nothing to fetch. Removal is posted so it runs after
                // the current show has completed; a toast says the info can't be had.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // Streams use the metadata task unless their URL equals lastBadHtml; then the info
            // dialog opens at once with empty stats.
            if (track.type.isLiveStream()) {
                if (isNewBadHtml(track.uri)) {
                    trackInfoItem = track;
                    ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new TrackInfoStatsListener(this, track));
                    infoTask = metadataTask;
                    metadataTask.execute(new String[] { track.uri });
                } else {
                    showTrackInfo(track, ListenerStats.empty());
                }
                return;
            }
            // Files and assets read their tags through a task that reports to a callback holding
            // this activity and the item.
            trackInfoItem = track;
            TrackInfoTask.MetadataListener callback = new TrackInfoMetadataCallback(this, track);
            // Assets are opened relative to the playlist's folder when one is set; folder
            // "audio" and file "a.mp3" give "audio/a.mp3".
            if (track.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                infoTask = assetTask;
                // openFd throws IOException when the asset path is missing or stored compressed;
                // the look-up state is then cleared and an error runnable is posted.
                try {
                    String fileName = track.uri;
                    String folder = playlist.folder;
                    String path = (folder == null || "".equals(folder) ? fileName : folder + "/" + fileName);
                    AssetFileDescriptor afd = getAssets().openFd(path);
                    assetTask.execute(new AssetFileDescriptor[] { afd });
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    trackInfoItem = null;
                    if (handler != null) {
                        handler.post(new TrackInfoAssetErrorRunnable(this, track));
                    }
                }
            } else {
                // Other tracks hand their URI string to the file task as its path.
                FileInfoTask fileTask = new FileInfoTask(callback);
                infoTask = fileTask;
                fileTask.execute(new String[] { track.uri });
            }
            return;
        }

        // Filling requires both the flag and the inflated view. Each section below shows heading,
        // rule and text when its string is non-empty and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty title is replaced by a fixed message instead of being hidden.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title.setText(trackInfoTitle);
                } else {
                    title.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHead = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHead != null) {
                    artistHead.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHead != null) {
                    artistHead.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            View albumHead = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHead != null) {
                    albumHead.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHead != null) {
                    albumHead.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            View yearHead = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHead != null) {
                    yearHead.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHead != null) {
                    yearHead.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHead != null) {
                    shoutcastHead.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHead != null) {
                    shoutcastHead.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            View descHead = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHead != null) {
                    descHead.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (desc != null) {
                    desc.setText(trackInfoDescription);
                    desc.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the text is laid out, when the saved
                    // offset can be reached.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHead != null) {
                    descHead.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (desc != null) {
                    desc.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu;
        if (shuffleItem != null) {
            shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                int shuffleItemId;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                	shuffleItemId = R.id.shuffle_mode_off;
                } else {
                	shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleMenuItem != null) {
                	shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            // shuffleMenu is reused here to hold the repeat submenu.
            shuffleMenu = repeatItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.RepeatMode repeat = resolveRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
                // off entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeat) {
                	case ONE_TRACK:
                		repeatItemId = R.id.repeat_mode_single;
                		break;
                	case ALL_TRACKS:
                		repeatItemId = R.id.repeat_mode_all;
                		break;
                	default:
                		break;
                }
                repeatItem = shuffleMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                	repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type chosen in the context menu. An empty result, as an
        // interrupted request gives, counts as denied.
        switch (requestCode) {
            // Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // types; only a first result of PERMISSION_GRANTED sets the sound.
            case REQUEST_PERMISSION__SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION__SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION__SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after any result, including codes passed to the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable list re-syncs with the manager: after an
     * expansion the list is expanded again, after a save it is reloaded from the file if at most a
     * day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio516522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set the flag that indicates that the activity is retained for a
     * configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info dialog state, refresh flags and title under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The look-up item is stored only while one is under way; its presence marks an unfinished
        // look-up on restore.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise no offset
        // is written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once, registers the three receivers if not already registered, and
     * refreshes the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
    	
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the same explicit intent
            // carries the START action and player type 0.
            Intent serviceIntent = new Intent("com.galdevio.radio.audio.action.START", (Uri) null, this, AudioService.class);
            serviceIntent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, so a repeated onStart does not register twice;
        // onStop unregisters them and resets them to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.galdevio.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galdevio.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galdevio.radio.Audio516522.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Controls are drawn from whatever service reference is still held; the connection
        // callback redraws them once bound.
        updateTrackUi();
    }

    /**
     * Undoes onStart and saves the list, unless the manager is already saving or expanding (an
     * expansion saves its own result), then unbinds and unregisters receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio516522_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
        // A running cache pass is cancelled so it stops at its next loop check.
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

        if (serviceBound) {
        	// Unbinding resets both flags, so the next onStart binds again.
        	unbindService(serviceConnection);   
        	serviceBound = false;
        	bindRequested = false;
        }
        if (audioServiceReceiver != null) {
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
        // Cached views are dropped so the next use looks them up afresh; stopping the spinner also
        // clears progressWhenReady.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Called with the toolbar swatch: a color other than -1 becomes the controls' background, and
     * the recommended text color then tints the buttons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the main activity layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the track info dialog for a stream once its listener statistics
     * are known.
     *
     * @param item  the AudioItem the info belongs to.
     * @param stats the listener statistics of the stream.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The task and item are cleared at once, so from here on a recreation no longer counts the
        // look-up as running.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posting runs the dialog swap on the handler's thread after the current callback
            // returns: the progress dialog is removed, the strings filled, the scroll reset and
            // the info dialog shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label tells whether the URL differs from lastBadHtml.
                    Analytics.logAction("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The tag listener and the fallback of dialog 3 call these once the look-up is over: the task
     * and the item are let go, and the info dialog opens at its top.
     */
    static void hideRefreshProgress(Audio516522 activity) {
        activity.infoTask = null;
    }

    /**
     * Dropping the item means onSaveInstanceState no longer writes it, so a recreated activity
     * does not count a look-up as under way.
     */
    static void resetTrackInfoState(Audio516522 activity) {
        activity.trackInfoItem = null;
    }

    /**
     * A zero offset makes the next info dialog open at the top of its text.
     */
    static void updateTrackInfoViews(Audio516522 activity) {
        activity.trackInfoScrollY = 0;
    }

    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        // Null or the empty stats give just the item title and no stream section, so the stream
        // rows are hidden.
        if (stats == null || stats == ListenerStats.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line: title "Station" and song
            // "Song" give "Station", two line separators, then "Song".
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream section lists status (online when streamStatus is non-zero), current and
            // unique listeners, peak, maximum and bitrate, one per line; artist, album and year
            // are then emptied so their rows hide.
            String status = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = status + lineSeparator
                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Indicates whether the playlist shown here is the one the service is playing.
     *
     * @return True if the current player is active.
     */
    private boolean isQueueActive() {
        // Matching goes through Playlist.matches, so the service may hold a different object for
        // the same list and still count.
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only or absent returns false.
     */
    private static boolean isExternalStorageMounted() {
        String mediaState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mediaState);
    }

    /**
     * Before API 23 writing system settings is granted at install, so this returns true; from 23
     * on the user must allow it in Settings.
     */
    private boolean canWriteSettings() {
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= 23) {
            enabled = Settings.System.canWrite(this);
        }
        return enabled;
    }

    /**
     * A device without a TelephonyManager counts as having phone service; only PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Indicates whether the specified file exists in the cache.
     *
     * @param fileName the name of the cached file.
     * @return True if the file exists.
     */
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; the full path
        // comes from the cache service.
        boolean exists = false;
        if (audioCacheService != null
            && fileName != null
            && fileName.length() > 0) {
            File file = new File(audioCacheService.getPath(fileName));
            exists = file.exists();
        }
        return exists;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null gives false, and so does a URL
     * equal to it.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns "audio_event"; the lowercasing uses the default locale.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to
     * labels; any other value throws, so the alarm request code 3 must be converted before it gets
     * here.
     */
    private String getTypeLabel(int type) {
        int id = 0;
        switch (type) {
        	case RingtoneManager.TYPE_RINGTONE:
        		id = R.string.ringtone;
        		break;
        	case RingtoneManager.TYPE_NOTIFICATION:
        		id = R.string.notification_sound;
        		break;
        	case RingtoneManager.TYPE_ALARM:
        		id = R.string.alarm_sound;
        		break;
        	default:
        		throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index with an item, not a live stream,
     * and phone service for ringtones; each failure shows a toast. On success SetRingtoneService
     * receives the item, the list's folder and the type.
     */
    private void setRingtone(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                Intent intent;
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
            }
            // Reached for an invalid index or a null item.
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The seek bar is looked up again if onStop nulled it.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * With the refresh item present the spinner view replaces its icon and nothing is left
     * pending; without it progressWhenReady is set so onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Restores the icon and drops any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Updates track information and progress indicators for the current
     * playlist.
     */
    private void updateTrackUi() {
        // The seek bar is looked up again on every call, which also undoes onStop's clearing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Without the service or with another list playing, the controls show an idle state:
        // disabled bar, zero times, play button, no-track title and steady time.
        if (audioService == null || !isQueueActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
 
        seekBar.setEnabled(true);
        // For a prepared track the bar's maximum is the duration, and position and duration fill
        // the labels, with -1 for either shown as 0:00.
        if (audioService.isPrepared()) {
        	seekBar.setMax(audioService.getDuration());
            // The service's title is applied only when no title view is cached, no title has been
            // set, or the title is the no-track text, so an error message set earlier stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
               	setTitleText(audioService.getNowPlayingText());
            }
            String time = "0:00";
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                time = TimeFormatter.formatTime(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(time);
            time = "0:00";
            int duration = audioService.getDuration();
    		if (duration != -1) {
    			time = TimeFormatter.formatTime(duration);
    		}

            setTotalTimeText(time);
            // Polling starts only while playing; progressUpdater then keeps itself going.
            if (audioService.isPlaying()) {
            	seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A fresh listener is set on each call. Only user drags seek, and only when the service
        // plays this list; otherwise the time label alone follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isQueueActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Applies theme colors to the music controls.
     *
     * @param color text color recommended by Palette, based on toolbar color,
     *              or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // -1 means no text color was supplied; then the active color is the toolbar theme's text
        // color. -1 is also opaque white (0xFFFFFFFF), so a white color
        // takes this theme path too.
        int toolbarContentColor;
        if (color != -1) {
            activeColor = color;
        } else {
            toolbarContentColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarContentColor != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarContentColor));
                activeColor = color;
            }
        }
        // Shuffle and repeat use the toolbar theme's secondary text color, else the active color;
        // without a toolbar theme they match the active color.
        inactiveColor = activeColor;
        int archetype = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (archetype != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, archetype), activeColor);
        }
        // Play, pause, previous, next and the text labels take the active color; shuffle and
        // repeat take the inactive color until the icon updaters redraw a mode that is on.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeViewCurrent = (TextView) findViewById(R.id.time_current);
        if (timeViewCurrent != null) {
            timeViewCurrent.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeViewTotal = (TextView) findViewById(R.id.time_total);
        if (timeViewTotal != null) {
            timeViewTotal.setTextColor(activeColor);
        }
    }

    /**
     * Builds a text description of the specified track.
     *
     * @param item the requested AudioItem.
     * @return string representation of the AudioItem.
     */
    private String buildNowPlayingText(AudioItem item) {
        // With title "Song": artist "A" and year "1999" give "Song (A, 1999)"; album "B" alone
        // gives "Song (B)"; no details give "Song". A remote item appends a space and its URI.
        // Without a title the URI alone is used, a null item leaves the text empty, and every
        // result is wrapped in the listening-to string.
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = trackTitle + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stops the elapsed time from blinking and makes it visible again.
     */
    private void resetTimeBlink() {
        // Works only once the time view has been looked up, which setCurrentTimeText does on first
        // use.
        if (blinkTimer != null && currentTimeView != null) {
        	blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to load the saved list, with maxAge sent in the MAX_AGE_MILLISECS extra;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.galdevio.radio.Audio516522.PlaylistManager.action.LOAD", (Uri) null, this, Audio516522_PlaylistManager.class);
        playlistIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }
    
    /**
     * Seeds the manager's current list with one built only from this screen's name, source, modes
     * and id, then asks it to expand the four resource arrays and save the result;
     * PLAYLIST_EXPANDED or an expansion error ends the spinner started here.
     */
    private void expandPlaylist() {        
        Intent playlistIntent = new Intent("com.galdevio.radio.Audio516522.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), 
        		Audio516522_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio516522/playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.id = this.getClass().getName();

        Audio516522_PlaylistManager.setCurrentPlaylist(expander.build());
        
        playlistIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516522_track_files);
        playlistIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516522_track_titles);
        playlistIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516522_track_descriptions);        
        playlistIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516522_track_types);
        playlistIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Called after each loaded list and from onStop; the list reaches the manager through its
     * static current slot, not through the intent.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.galdevio.radio.Audio516522.PlaylistManager.action.SAVE", (Uri) null, this,
                Audio516522_PlaylistManager.class);
        playlistIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio516522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * current track if the service is already playing the same playlist.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // With a service: if it holds no list, the new one is simply handed over; a service list
        // equal to this.playlist is replaced with only the playback state copied; a list not
        // matching the new one ends the method without handing over; a matching one passes its
        // current track on.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.syncState();
                if (!current.equals((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when its item is the service's current
                    // item; otherwise that item is searched in the new list, first as an item,
                    // then by URI. A service playing item X at index 3, with X at 5 in the new
                    // list, yields index 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }
    
    /**
     * Creates the adapter on first use, later swaps its list, restores the scroll, and then runs
     * any pending autoplay once a service is bound.
     */
    private void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516522));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another list, so a
            // playing track is not interrupted; autoPlayTrack is consumed even when nothing
            // starts.
            if (autoPlayTrack >= 0) {
                boolean fromSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromSamePlaylist)) {
                	playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsAutoPlay) {
                    return;
                }
                boolean fromSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromSamePlaylist)) {
                	playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }
    
    /**
     * Shuffle and repeat live in this named file; the list position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF; a stored name that is no RepeatMode constant makes valueOf throw.
     * Null comes back only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString(KEY_REPEAT_MODE, 
            		Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return repeat;
    }

    /**
     * Same as the repeat read, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return shuffle;
    }

    /**
     * The saved choice wins; the list, then the service, then SEQUENTIAL are used only when
     * nothing could be read.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else  if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = this.playlist.repeatMode;
            } else  if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Sets the mode on both lists, reshuffles for SHUFFLE, stores it with a synchronous commit,
     * and toasts a non-empty message; menu callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // The service's list is reshuffled only when its order differs from this list's; when
            // the service holds this same object, the shuffle above already applied and no second
            // shuffle runs.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through its own setter; the choice is then stored and toasted like the
     * shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a short message, reusing a single toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Loads the last known list index from preferences.
     */
    private void restoreListPosition() {
       SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Position 0 is used when nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the last displayed list index and the playlist state in
     * preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are stored only when a list is
                        // present.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        Playlist.ShuffleMode shuffle = resolveShuffleMode();
        updateShuffleIcon(shuffle);
        Playlist.RepeatMode repeat = resolveRepeatMode();
        updateRepeatIcon(repeat);
    }

    /**
     * SEQUENTIAL shows the icon in the inactive color, SHUFFLE keeps the drawable and takes the
     * active color, and any other value gets the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
    	ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color = activeColor;
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                	break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the active color applied after the switch; other
     * values use the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
    	ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = activeColor;
            switch (repeat) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the contents of the total time text view.
     *
     * @param time text representation of the track duration.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the contents of the current elapsed time text view.
     *
     * @param time text representation of the current elapsed time.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * Sets the contents of the title text view.
     *
     * @param title text description of the current track or track list.
     */
    private void setTitleText(String title) {
    	// statusText is updated even when no title view exists, so the text is still saved and
    	// compared.
    	statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, onClickListener)
		    .setNegativeButton(android.R.string.cancel, onClickListener)
		    .setOnCancelListener(onCancelListener)
		    .create()
		    .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when selected is true and the service
     * plays this list. A Playing broadcast for this list passes true and shows pause.
     */
    private void updatePlayPauseButtons(boolean selected) {
        boolean on = selected && isQueueActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (on) {
            	playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (on) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }

        playTrack(itemPosition);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio516522");
    }

    /**
     * Moves the list cursor, hands the list to the service and sends a play intent with the index.
     * The item comes from the adapter; without an item or a service, only the cursor moves.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(itemPosition);
        }
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
        playIntent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", itemPosition);
        startService(playIntent);
        // The cached title view is dropped so setTitleText looks it up again.
        titleView = null;
        // If not bound, the play intent also binds the service and the connection callback redraws
        // the controls; otherwise they are redrawn now.
        if (!serviceBound) {
        	bindRequested = true;
        	bindService(
        		playIntent, 
        		serviceConnection, 
        		Context.BIND_AUTO_CREATE);
        } else {
            updateTrackUi();
        }
    }

    /**
     * Group ids encode the action and item ids the list position; onContextItemSelected reads both
     * back. The info entry appears only for a non-null item, the ringtone entry only with phone
     * service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {

            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no list position, so it goes to the base class; other items run the
     * action of their group for the position in the id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int itemIndex = item.getItemId();
    	if (itemIndex == -1) {
        	return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 need the write-settings grant first; with it the storage permission
            // step follows, without it the user is sent to system settings.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_PERMISSION__SET_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION__SET_RINGTONE, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_PERMISSION__SET_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION__SET_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        this.requestSetRingtone(REQUEST_PERMISSION__SET_ALARM, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_PERMISSION__SET_ALARM, itemIndex);
                    }
                }
                break;
            // Share builds text from the chosen item; an empty text falls back to the app name.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(itemIndex);
                        if (aitem != null) {
                            String text = buildNowPlayingText(aitem);
                            if (text.length() == 0) {
                                text += getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // The item is stored for onPrepareDialog, which starts the look-up when dialog 3
            // shows.
            case 6:
            	if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play for remote, non-stream items: a play intent for this list and
            // index is wrapped in a PendingIntent, along with a pending load of the saved list,
            // and handed to the cache download, directly when the cache service is bound and
            // through a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(itemIndex);
                    if (aitem != null && aitem.isRemote() && !aitem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // it is not merged with an earlier one holding an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = aitem.title;
                        Intent playIntent = new Intent("com.galdevio.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galdevio.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio516522_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galdevio.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio516522_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(aitem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galdevio.radio.extra.FROM_URI", aitem.uri);
                                downloadIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio516522");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, through the bound cache service or an intent.
            case 12:
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(itemIndex);
                    if (aitem != null && aitem.isRemote() && !aitem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent queueIntent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.galdevio.radio.extra.FROM_URI", aitem.uri);
                            queueIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        } else {
                            audioCacheService.download(aitem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem aitem = playlist.getItem(itemIndex);
                    if (aitem != null) {
                        audioCacheService.cancelDownload(aitem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the item, as a list tap would.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio516522");
                break;
            // Pause and stop act only on the item currently playing from this list.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            // Restart: the current item of this list seeks to 0, and the stored cache progress for
            // its URI is reset when the cache service is bound; the list is redrawn when anything
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshItem = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        refreshItem = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        refreshItem = true;
                    }
                    if (refreshItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the download through the bound cache service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(itemIndex);
                    if (aitem != null) {
                        if (audioCacheService == null) {
                            Intent clearIntent = new Intent("com.galdevio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.galdevio.radio.extra.FROM_URI", aitem.uri);
                            startService(clearIntent);
                        } else {
                            audioCacheService.deleteDownload(aitem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending action and asks the user to allow writing settings. OK opens the system
     * settings page for this app with REQUEST_CODE__WRITE_SETTINGS, and onActivityResult resumes
     * from there; cancel, dismissal or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingRequestType = type;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galdevio.radio"));
                        startActivityForResult(intent, REQUEST_CODE__WRITE_SETTINGS);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void requestSetRingtone(int type, final int itemIndex) {
        pendingRequestType = type;
        pendingTrackIndex = itemIndex;
        // Without the grant, either a rationale dialog or the system prompt comes; the ringtone is
        // then set from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type read at tap time, so
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Audio516522.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt comes directly, again with the type as request
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The menu's alarm type becomes RingtoneManager.TYPE_ALARM, the type getTypeLabel accepts.
        switch (type) {
            case REQUEST_PERMISSION__SET_RINGTONE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION__SET_NOTIFICATION_SOUND:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION__SET_ALARM:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // With the permission already granted the sound is set at once and the pending pair
        // cleared.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings page: if writing is allowed now, the pending action re-enters
     * requestSetRingtone, which may still ask for storage access; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE__WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cleared pair means the action was
                // dropped meanwhile.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Analytics identify this screen by its title string and the type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Brings the cache states of the playlist items in line with the files
     * on storage and the current playback state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the playlist, both services and
         * the file checks through it.
         */
        Audio516522 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and returns whether any cache entry changed; the loop
            // checks isCancelled before each item.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isExternalStorageAvailable();
                if (activity.audioService != null) {
                    // With the playback service: auto-delete entries whose file vanished lose
                    // auto-delete; downloaded entries gain auto-delete if the file exists, else
                    // fall back to NONE; queued entries download when storage is writable; a
                    // playing or streaming entry that is not the current track becomes STOPPED.
                    boolean queueActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, isCurrent is computed against
                    // AudioItem.empty(), and queueActive keeps the current-track branch below from
                    // running.
                    AudioItem currentItem = queueActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.autoDelete) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setAutoDelete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAutoDelete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!queueActive || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list is marked STREAMING or PLAYING while
                            // playing, PAUSED while paused, and left as is otherwise.
                            if (queueActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; entries already
                    // consistent are skipped with continue and not counted as changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.autoDelete) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAutoDelete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAutoDelete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the unboxing here does not meet
            // null; the list is redrawn only for an uncancelled pass that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Preferences file for shuffle and repeat, separate from the activity's own preferences.
     */
    private static final String PREFERENCES_FILENAME = "com.galdevio.radio.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Saved playlist file named in every load, expand and save request to the manager.
     */
    private static final String PLAYLIST_FILENAME = "Audio516522_playlist.json";
    /**
     * Cache data file passed to mergeAndDelete when the cache service connects.
     */
    private static final String CACHE_DATA_FILENAME = "Audio516522_cache.dat";

    /**
     * Codes 1 to 3 double as context menu group ids and as runtime permission request codes;
     * onRequestPermissionsResult maps them to RingtoneManager types, where alarm is 4, not 3.
     */
    private static final int REQUEST_PERMISSION__SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION__SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION__SET_ALARM = 3;
    /**
     * Request code for the write-settings page, checked in onActivityResult.
     */
    private static final int REQUEST_CODE__WRITE_SETTINGS = 50;
}
