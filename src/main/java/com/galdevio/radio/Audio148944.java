/*
 * Runs a screen that lists audio tracks and controls playback through AudioService. It builds or
 * loads a Playlist, shows it in a RecyclerView through AudioListAdapter, and sends play, pause,
 * stop, next and previous requests to the service as Intents. It also stays bound to the service
 * so it can query state directly. The service reports state changes as local broadcasts, which
 * AudioServiceReceiver turns into seek bar, time, title and button updates.
 * PlaylistManagerReceiver swaps in playlists that Audio148944_PlaylistManager loads or expands in
 * the background. Shuffle and repeat modes are kept in shared preferences and pushed into both the
 * local and the service playlist.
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

public class Audio148944 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate. Many handlers call recyclerView.getAdapter() without checking
     * recyclerView, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * playlist object when the two match. After that, index and mode changes made here act on the
     * very list the service plays.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, even if no view was found. It is saved across recreation
     * and compared with the no_track string to decide whether a real title may be overwritten.
     */
    private String statusText;
    /**
     * Set to false in onCreate. When true, refreshList and onServiceConnected start track 0 once
     * both the playlist and the service exist, and then clear it.
     */
    private boolean pendingRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * configuration change in progress.
     */
    private boolean configurationChanging;
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that reconciles cache entries with playback; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioCacheApi infoTask;

    /**
     * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays. They are written to the saved state and
     * read back in onCreate, so the dialog can be rebuilt with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details dialog 3 is fetching. It is non-null only while a lookup is pending and
     * is saved as a parcelable. After recreation the managed dialog is prepared again and can
     * restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Lookup currently running for dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared when a callback reports back.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Written by the lookup's onError callback and read by isNewHtml. Being volatile, a write made
     * on another thread is visible to the main thread's next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources can be expanded by the playlist manager. In that case the
     * playlist is loaded or expanded by a background service and saved on stop, instead of being
     * built directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * showRefreshItem can run before the options menu exists. It then only sets
     * startProgressWhenReady, and onCreateOptionsMenu shows the spinner once this item has been
     * found.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * -1 means the app label resource has not been resolved yet; onCreate fills it once.
     */
    int appLabelRes = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent. It is
     * played once, by refreshList or onServiceConnected, whichever finds both playlist and service
     * first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast reused by showToast, so rapid mode toggles replace its text instead of queueing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * Starting value only; applyThemeColors overwrites it with the toolbar theme's primary colour.
     * It tints play, pause, title, times and active indicators.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested stops onStart from binding a
     * second time while a bind is still pending. onStop clears both, but only when a binding was
     * established.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Service instance taken from the binder. It is null until connected and again after
     * onDestroy. Most callers check it before use.
     */
    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * State of the ringtone/notification/alarm permission flow. The code is 1, 2 or 3 for
     * ringtone, notification or alarm, and the type holds the playlist position. -1 in both means
     * no flow is pending; every path that ends the flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Feature switches checked both when building the context and options menus and again when an
     * entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * True while dialog 2 should be visible. It is saved so the dialog reappears after recreation,
     * and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the blink cycle: whether the next tick shows or hides the elapsed time.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker;
    /**
     * Created during construction, so it posts to the thread that built the activity. Task
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The blinker's tick flips currentTimeView between visible and invisible, so repeated ticks
     * flash the elapsed time while playback is paused. stopBlink halts the timer and forces the
     * view visible again.
     */
    public Audio148944() {
        blinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Runs once a second while the service reports playing, copying the position into the seek bar
     * and the elapsed-time label. It only reposts itself while playing, so the chain ends on its
     * own after pause or stop. refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none to report. It is still passed to
                    // the seek bar, but the label falls back to 0:00 instead of formatting -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the sentence used when sharing a track. A titled item gets its artist, album and year
     * in parentheses, in that order, skipping blanks. A remote item gets its URI appended. An
     * untitled item uses its URI alone. The result is finally wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthetical is added only when at least one of artist, album or year is
                // present. For example, title "Song", artist "A", no album, year "1999" becomes
                // "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";

                    if (hasArtist) {
                        result = result + artist;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    title = result + ")";
                }
                result = title;
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The formatting is applied even when nothing was found, so the returned text is the
        // listening_to string around whatever was built, possibly an empty one.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Second step of the set-sound flow. The caller has already made sure WRITE_SETTINGS is
     * allowed. The code and position are stored first, because the permission answer comes back
     * later in onRequestPermissionsResult with only the code. When storage write access is already
     * granted, the code is mapped to a RingtoneManager type right away and the pending state is
     * cleared.
     */
    private void requestSaveSoundPermission(int code, int type) {
        pendingRequestCode = code;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms in a dialog
            // before the request is made; otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation to user
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequestCode, set from code
                                        // just above. onRequestPermissionsResult therefore
                                        // receives 1, 2 or 3 and maps it back to the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio148944.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining or dismissing the rationale ends the flow, so the
                                    // stored code and position are cleared and a later answer
                                    // cannot reuse them.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio148944.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Here type is the playlist position. Codes outside 1 to 3 set nothing, but still
            // clear the pending state below.
            switch (code) {
                case 1:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * along. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.galdevio.radio.Audio148944.PlaylistManager.action.LOAD", null, this, Audio148944_PlaylistManager.class);
        msgIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Audio148944_playlist.json");
        msgIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Final step of the track info flow. It clears the pending lookup state, then posts to the
     * handler so the dialog work runs on the handler's thread, even when a lookup callback calls
     * in from elsewhere. The progress dialog 3 is removed, the fields read by onPrepareDialog are
     * filled, and dialog 2 is shown.
     */
    private void showTrackInfo(AudioItem item, ListenerStats listenerStats) {
        pendingInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final ListenerStats finalListenerStats = listenerStats;
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The stats block is built only for stats other than the value returned by
                    // ListenerStats.empty(). The check compares references, not contents.
                    if (finalListenerStats != null && finalListenerStats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title from the stream is placed under the track title
                        // after a blank line. Otherwise the track title stands alone.
                        if (finalListenerStats.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + newline + newline + finalListenerStats.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Five lines: online or offline (any non-zero streamStatus counts as
                        // online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcast =
                                getString(
                                        ((finalListenerStats.streamStatus != 0) ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)) +
                                newline +
                                getString(R.string.metadata_current_listeners, finalListenerStats.currentListeners, finalListenerStats.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, finalListenerStats.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, finalListenerStats.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, finalListenerStats.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections and only title, stream stats and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // Scroll resets to the top for freshly fetched info; only a restored dialog
                    // keeps an older offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on isNewHtml for the item's URI at the moment
                    // the info is shown.
                    Analytics.logAction("Audio", "Show Track Info", (isNewHtml(finalItem.uri)) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with the primary colour.
     * SEQUENTIAL, and any other value, sets the shuffle drawable and tints it with the secondary
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color = 0;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
     * switching to SHUFFLE. It then updates the icon, stores the mode name under PLAYLIST_MODE for
     * savedShuffleMode, and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioServicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service copy is reshuffled only if hasSameOrder says it differs from the local
        // order. When both already agree, for example because they are the same object that was
        // shuffled just above, it is not shuffled a second time.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = false;
                if (playlist != null) {
                    same = audioServicePlaylist.hasSameOrder(playlist);
                }
                if (!same) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a currentShuffleMode call made right after sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary colour. ONE_TRACK uses the repeat-one icon
     * with the primary colour. ALL_TRACKS uses the plain icon with the primary colour. The final
     * SRC_IN filter sets the tint used on screen.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color = 0;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through setRepeatMode, while the local playlist's field is set directly.
     * The mode name is then stored under REPEAT_MODE so savedRepeatMode returns it, even on later
     * launches.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click handler serves both buttons and tells them apart by the which argument.
     * Dismissing the dialog without a button goes to cancelHandler instead, so callers must reset
     * their state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    // Shows either the play or the pause button, depending on the service state
    private void updatePlayPauseButtons(boolean preparing) {
        // The pause button shows only when the argument is true and the service is playing this
        // screen's playlist; otherwise the play button shows. Exactly one of the two is visible
        // whenever both views exist.
        boolean playing = preparing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            // Use service...
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio148944");
        }
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the list position.
     * onContextItemSelected reads both back. The track info entry is added only when the item
     * exists, and the ringtone entry also requires a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio148944_activity_title);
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
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether the parent screen is reachable under the
        // "material" key.
        return (themeHelper.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted; canWriteSettings is asked
     * directly. On success the saved code and position continue into the storage step, otherwise
     * the flow is dropped.
     */
    @Override
    public void onActivityResult(int code, int result, Intent data) {
        switch (code) {
            case 50:
                // Returning from trying to get WRITE_SETTINGS ability...
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        requestSaveSoundPermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(code, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback bar. Play, pause and stop are sent to the bound service as Intents, and
     * nothing happens before it is bound. Previous and next go to the service only when it plays
     * this playlist; otherwise they just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Global play action
                if (audioService != null) {
                    // The local playlist is handed over before playing, so the play action starts
                    // from this screen's list at its current index, or index 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    msgIntent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
                    msgIntent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio148944");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing another playlist, its state is left alone and only
                // the highlighted row here moves.
                if (isPlayingCurrentPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(msgIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(msgIntent);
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
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleModeCurrent = currentShuffleMode();
                if (shuffleModeCurrent == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatCurrent =
                        currentRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (repeatCurrent) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, using the item id as the list
     * position. Groups 1 to 3 first ensure WRITE_SETTINGS, then storage access, before setting a
     * sound. Unknown groups, or an item id of -1, go to the base class. Every known group returns
     * true, even when a missing playlist or service means nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Audio playlist context menu
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String text = describeItem(shareItem);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, appLabelRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            // Only the item is recorded here; onPrepareDialog for dialog 3 starts
                            // the lookup that eventually shows dialog 2.
                            showDialog(3);
                        }
                    }
                    break;
                case 13: // Cancel caching
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Asks the bound cache service to stop downloading this URI; nothing
                            // happens when it is not bound.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 11: // Cache and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Local files and live streams are skipped, because only remote
                            // non-stream items can be downloaded.
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Play later, when the file is downloaded
                                    int autoplayRequestCode = RequestCodes.next();
                                    Playlist audioPlaylist = playlist;
                                    String trackTitle = audioItem.title;
                                    Intent playIntent = new Intent("com.galdevio.radio.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                                    if (audioPlaylist != null) {
                                        playIntent.putExtra("com.galdevio.radio.extra.PLAYLIST_ID", audioPlaylist.id);
                                    }
                                    playIntent.putExtra("com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX", Audio148944_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.galdevio.radio.extra.TITLE", trackTitle);
                                    }
                                    // Load as well!
                                    Intent loadIntent = Audio148944_PlaylistManager.createLoadIntent(this, "Audio148944_playlist.json");
                                    PendingIntent loader = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                    playIntent.putExtra("com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT", loader);
                                    PendingIntent pendingIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // With the cache service bound, the download is started
                                        // directly. Otherwise an explicit DOWNLOAD Intent with the
                                        // same URI, autoplay flag and play intent starts it.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent msgIntent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            msgIntent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                            msgIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
                                            msgIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(msgIntent);
                                        }
                                        eventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Audio", "Play", "Audio148944");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12: // Cache only (no auto-play)
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        // Same download as cache-and-play, but without a play
                                        // intent, so the file is only stored.
                                        audioCacheService.download(audioItem.uri, false);
                                    } else {
                                        Intent msgIntent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        msgIntent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                        msgIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
                                        startService(msgIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15: // Play track
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio148944");
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the track the service is
                        // currently on within this playlist. Autoplay is switched off first, so
                        // the service will not start the next track by itself.
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(msgIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(msgIntent);
                        }
                    }
                    break;
                // Marks a track as unheard by resetting its stored progress to 0. When it is the
                // active track, playback also seeks to the start. The list is redrawn only if
                // something actually changed, which requires the cache service for rows other than
                // the current one.
                case 18: // Set unlistened (resume from beginning)
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Clear cache item
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound cache service, or through an explicit
                                // DELETE Intent when it is not bound.
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.galdevio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order. The playback bar is inflated, the buttons and list are
     * wired, state saved before recreation is restored, and the playlist is obtained. Views must
     * exist before the playlist step, because refreshList needs the RecyclerView. Theme colours
     * are applied last, once all tinted views are present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio148944_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the id from its own root
            // instead of taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used to improve performance if changes in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Uses a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppUtils.getSourceId(this);
        }

        // These keys mirror the ones written in onSaveInstanceState; any value missing from the
        // bundle reads as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects, so the bar does
            // not flash the no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // When no load is in progress, an expandable playlist is requested from the manager
        // service and arrives later by broadcast. Any other playlist is built from the resource
        // arrays right here and shown immediately.
        if (!Audio148944_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio148944_track_types, R.array.Audio148944_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 60000 * 60 * 24 = 86,400,000 ms, i.e. 24 hours. The value drops to 0 when a
                // track info dialog is being shown or fetched.
                long maxAge = 60000 * 60 * 24; // 24 hours
                if (showingTrackInfo || pendingItem != null) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio148944/playlist_9";
                builder = builder.fromResources(this,
                        R.array.Audio148944_track_files, R.array.Audio148944_track_titles,
                        R.array.Audio148944_track_descriptions, R.array.Audio148944_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio148944_track_types, R.array.Audio148944_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio148944_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded for later comparison in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve the primary colour from the toolbar theme instead
        // of taking a given colour.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info around a freshly inflated
     * trackInfoView, and both its OK button and cancelling clear showingTrackInfo so it is not
     * restored again. Dialog 3 is an indeterminate progress dialog shown while the info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes dialog 3.
                        // The next showDialog(3) then builds and prepares it from scratch, which
                        // starts a new lookup.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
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
     * Inflates the options menu and trims it. The share entry is pinned to the toolbar when
     * sharing is enabled and removed otherwise. The refresh entry is kept only when
     * needRefreshAction is set, and its spinner is restored if showRefreshItem asked for it before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // Make this always visible...
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Add the base menu items after these above
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup with interruption and drops the service reference, so late
     * callbacks and handlers find nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle choices change the mode but leave result false, so the base class is still asked.
     * Repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Share the currently playing track or the current playlist item.
                String text = "";
                // With the service prepared, the share text comes from its now-playing text,
                // unless that is the no_track placeholder. The URI is appended for remote items.
                // Without a prepared service, the current row of the local playlist is described
                // instead.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem m_GlobalAudioItem = audioService.getCurrentItem();
                    if (m_GlobalAudioItem != null && m_GlobalAudioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + m_GlobalAudioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        text = describeItem(trackItem);
                    }
                }
                // When nothing could be described, the text falls back to listening_to with the
                // app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                // Global stop action
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can scroll back to
                // it when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio148944");
                Analytics.logAction("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        // Returns true when handled here or by the base class. The base class is consulted only
        // when this method did not handle the item.
        if (result || !result && super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row and the playlist's state are stored here, so onCreate or a
        // later refreshList can scroll back to them.
        saveListPosition();

        configurationChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section shows only when its text is
     * non-empty. Dialog 3 starts the lookup for pendingItem. Live streams get stream stats, assets
     * and files get tag reading, and every path ends in showTrackInfo or an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // TrackInfo
                if (showingTrackInfo && trackInfoView != null) {
                    TextView headerText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (headerText != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        headerText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the scroll position as well
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text is laid out.
                                // ScrollView clamps scrollTo to the content height, so an earlier
                                // call would be cut short.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Getting track info
                if (pendingItem != null) {
                    final AudioItem finalItem = pendingItem;
                    // Live streams are queried for stream stats, unless isNewHtml says the
                    // stream's URI equals lastBadHtml. In that case the dialog opens with no
                    // stats, without a network request.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(finalItem.uri)) {
                            pendingItem = finalItem;
                            TrackInfoTask.PlaybackListener listener = new TrackInfoTask.PlaybackListener() {
                                @Override
                                public void onTrackLoaded(final ListenerStats stats) {
                                    pendingInfoTask = null;
                                    pendingItem = null;
                                    showTrackInfo(finalItem, stats);
                                }

                                @Override
                                public void onError(final String html, int code) {
                                    // The failing response is remembered in lastBadHtml, then the
                                    // dialog is shown without stats. The UI work is posted because
                                    // this callback need not run on the handler's thread.
                                    lastBadHtml = html;
                                    pendingInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                Analytics.logAction("Audio", "Show Track Info", html);
                                                showTrackInfo(finalItem, ListenerStats.empty());
                                            }
                                        });
                                    }
                                }
                            };

                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                            pendingInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{finalItem.uri});
                        } else {
                            // We have no info to display...
                            showTrackInfo(finalItem, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = finalItem;
                        final TrackInfoTask.MetadataListener fileInfoTaskListener = new TrackInfoTask.MetadataListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata result) {
                                pendingInfoTask = null;
                                pendingItem = null;
                                // showTrackInfo shows no tags, so the title and description
                                // follow whether or not the file could be read.
                                showTrackInfo(finalItem, ListenerStats.empty());
                            }
                        };

                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileInfoTaskListener);
                            pendingInfoTask = assetTask;
                            try {
                                String url = finalItem.uri;
                                // Asset paths are prefixed with the playlist folder when there is
                                // one. For example, folder "music" and URI "a.mp3" give
                                // "music/a.mp3"; a null or empty folder leaves "a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(finalItem, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(fileInfoTaskListener);
                            pendingInfoTask = fileTask;
                            fileTask.execute(new String[]{finalItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch. The dialog is removed and
                    // an error toast shown through the handler, because removeDialog cannot
                    // dismiss the dialog while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio148944.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus that match the current modes.
     * SEQUENTIAL and OFF are the defaults when nothing else matches.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleModeOptionId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleModeCurrent = currentShuffleMode();
                if (shuffleModeCurrent != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeOptionId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeOption = shuffleModeMenu.findItem(shuffleModeOptionId);
                if (shuffleModeOption != null) {
                    shuffleModeOption.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeOptionId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatModeCurrent =
                        currentRepeatMode();
                switch (repeatModeCurrent) {
                    case ONE_TRACK:
                        repeatModeOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeOption = repeatModeMenu.findItem(repeatModeOptionId);
                if (repeatModeOption != null) {
                    repeatModeOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made in requestSaveSoundPermission. Codes 1 to 3 map to
     * ringtone, notification and alarm, and pendingRequestType supplies the playlist position. A
     * cancelled request delivers empty arrays and sets nothing. The pending state is cleared for
     * every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Runs only for expandable playlists. After an expansion the playlist is expanded again; when
     * it was saved, the saved file is loaded, accepting one up to 86,400,000 ms (24 hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
                    Audio148944_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the change so configurationChanging stays true until the next onPause.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is read live from the view
     * only while dialog 2 is showing, so it is saved only then.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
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
     * Runs the binding and listening setup that onStop undoes. It binds the playback service if
     * not already bound or pending, and registers three receivers with the process-local broadcast
     * manager. refreshPlayerUi runs at once, so the bar shows the idle state until
     * onServiceConnected refreshes it with real data.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent msgIntent = new Intent("com.galdevio.radio.audio.action.START", null, this, AudioService.class);
            msgIntent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type travel in the binding intent.
            bindService(msgIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galdevio.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galdevio.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galdevio.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the connection arrives, audioService may still hold the previous reference from
        // before onStop, so the refresh can briefly reflect that object.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache pass, unbinds, and unregisters every receiver. It also forgets cached views so
     * they are looked up again after restart, and stops the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio148944_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel background cacheSyncTask still running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int generatedColor, int themeColor) {
        // -1 means no colour was generated; the bar keeps its background and only the theme colour
        // is applied.
        if (generatedColor != -1) {
            toolbarColor = generatedColor;
            LinearLayout paneLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (paneLayout != null) {
                paneLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A themeColor of -1 means: take the primary colour from the toolbar theme attribute. If that
     * attribute is absent, primaryColor keeps its previous value. The secondary colour is then
     * derived from the primary, and each control of the playback bar is tinted with one or the
     * other.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Last step before handing the work to SetRingtoneService. It needs mounted external storage,
     * a playlist, a valid position and a track that is not a live stream. Ringtones also need
     * telephony. Each failed check shows a toast naming the sound type. The item, playlist folder
     * and RingtoneManager type go to the service, whose result comes back as a SetRingtoneService
     * broadcast.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(msgIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the position locally, then asks the service to play it using the item held by the
     * adapter. It does nothing when the adapter has no item there or the service is not bound yet.
     * The cached title view is dropped so the next setTrackTitle finds it again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is assumed to be an AudioListAdapter, which refreshList installs.
        AudioListAdapter m_adapter = (adapter != null) ? (AudioListAdapter) adapter : null;
        AudioItem audioItem = (m_adapter != null) ? m_adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msgIntent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", position);
                startService(msgIntent);
                trackTitleView = null;
                // When not bound, the play intent also serves as the bind intent.
                // onServiceConnected then refreshes the UI; otherwise the refresh happens right
                // away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(msgIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value, so callers must pass one of the three types.
     */
    private String soundTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the latest title survives into
        // the saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. A playlist with the
     * current name, modes and id, built without reading the arrays, is published through
     * setLastPlaylist before the service starts. SAVE_AFTER_EXPANDING asks the manager to write
     * the result to the same file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent(
                "com.galdevio.radio.Audio148944.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio148944_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio148944/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();

        Playlist latestPlaylist = builder.build();

        // Make the latest playlist accessible to the playlist manager
        Audio148944_PlaylistManager.setLastPlaylist(latestPlaylist);
        msgIntent.putExtra(
                "com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio148944_track_files);
        msgIntent.putExtra(
                "com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio148944_track_titles);
        msgIntent.putExtra(
                "com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio148944_track_descriptions);
        msgIntent.putExtra(
                "com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio148944_track_types);
        msgIntent.putExtra(
                "com.galdevio.radio.PlaylistManager.extra.FILENAME",
                "Audio148944_playlist.json");
        msgIntent.putExtra(
                "com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(msgIntent);
        showRefreshItem();
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with playback.
     * owner must be set before execute. The result is a Boolean saying whether rows changed.
     * onPostExecute redraws the list only when the task was not cancelled and something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio148944 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (needsUpdate) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] urls) {
            // With the service bound, each item in the cache is checked as follows. An autoDelete
            // entry whose file is missing loses autoDelete. A DOWNLOADED entry gains autoDelete if
            // its file exists and drops to NONE if not. A QUEUED remote non-stream entry is
            // downloaded again when external storage is available. A PLAYING or STREAMING entry
            // that is no longer current becomes STOPPED. The cancellation flag is checked before
            // each item.
            boolean needsUpdate = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepIfAvailable = StorageUtils.isStorageAvailable();
                boolean queuedItemsExpected = StorageUtils.isExternalStorageAvailable();
                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so matches always receives an item rather than null.
                    AudioItem currentItem = (currentPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.autoDelete) {
                                    boolean onDevice = false;
                                    if (keepIfAvailable && owner.audioCacheService != null) {
                                        String fromPath = cacheItem.fileName;
                                        if (fromPath != null && fromPath.length() > 0) {
                                            String path = owner.audioCacheService.getPath(fromPath);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                onDevice = true;
                                            }
                                        }
                                    }
                                    if (!onDevice) {
                                        needsUpdate = true;
                                        owner.audioCacheService.setAutoDelete(url, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    needsUpdate = true;
                                    boolean onDevice = false;
                                    if (keepIfAvailable && owner.audioCacheService != null) {
                                        String fromPath = cacheItem.fileName;
                                        if (fromPath != null && fromPath.length() > 0) {
                                            String path = owner.audioCacheService.getPath(fromPath);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                onDevice = true;
                                            }
                                        }
                                    }
                                    if (onDevice) {
                                        owner.audioCacheService.setAutoDelete(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // If queued, attempt to download again
                                CacheItem.CacheState status = cacheItem.state;
                                if (queuedItemsExpected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.download(url, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !itemIsCurrent) {
                                        needsUpdate = true;
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The service's current track is then stamped with the live state:
                            // STREAMING or PLAYING while playing, and PAUSED while paused. A
                            // stopped track keeps whatever state it has.
                            if (currentPlaylist && itemIsCurrent) {
                                // Update the cache item with the current playback state
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the autoDelete and DOWNLOADED checks on disk run;
                    // queued retries and playback states are left untouched.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.autoDelete) {
                                    boolean onDevice = false;
                                    if (keepIfAvailable && owner.audioCacheService != null) {
                                        String fromPath = cacheItem.fileName;
                                        if (fromPath != null && fromPath.length() > 0) {
                                            String path = owner.audioCacheService.getPath(fromPath);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                onDevice = true;
                                            }
                                        }
                                    }
                                    if (onDevice) {
                                        continue;
                                    }
                                    needsUpdate = true;
                                    owner.audioCacheService.setAutoDelete(url, false);
                                    continue;
                                }
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                needsUpdate = true;
                                boolean onDevice = false;
                                if (keepIfAvailable && owner.audioCacheService != null) {
                                    String fromPath = cacheItem.fileName;
                                    if (fromPath != null && fromPath.length() > 0) {
                                        String path = owner.audioCacheService.getPath(fromPath);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            onDevice = true;
                                        }
                                    }
                                }
                                if (onDevice) {
                                    owner.audioCacheService.setAutoDelete(url, true);
                                } else {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            }
            // The result is returned boxed, and onPostExecute casts it back.
            return (Boolean) needsUpdate;
        }

    }

    /**
     * Installs an adapter for the current playlist, or gives the existing one the new playlist,
     * then restores the saved scroll position. When both playlist and service exist, it plays
     * autoPlayTrack, or track 0 if pendingRefresh is set. Both are played only when the service is
     * stopped, or paused on a different playlist, so a track already playing is never interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio148944));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                AudioListAdapter m_adapter = (AudioListAdapter) adapter;
                m_adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();


        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean current = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed whether or not it played, so later refreshes do not
                // start it again.
                autoPlayTrack = -1;
            } else {
                if (pendingRefresh) {
                    boolean current = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: the method returns early, leaving pendingRefresh untouched.
                    return;
                }
            }
            pendingRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs;
        // Mode 0 is MODE_PRIVATE. This file holds the shuffle and repeat modes, apart from the
        // activity-specific preferences used for the list position.
        prefs = getSharedPreferences("com.galdevio.radio.AudioActivity", 0);
        return prefs;
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF. It returns null only when no preferences
     * object is available, and valueOf throws on a stored name that no longer exists in the enum.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * Stored preferences come first. The playlist's field, then the service's mode, then OFF are
     * used only when nothing could be read.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode result = savedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same precedence as currentRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = savedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads listIndex from the activity's private preferences, 0 if absent, and scrolls there.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, which means no row is fully visible, is saved as 0.
     * The playlist's player state and current track are stored alongside it when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist matches this one by
        // Playlist.matches. Identity is not required.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the track the service is on
    private void inlinePlaylistSync(Playlist newPlaylist) {
        // If the service's playlist is this screen's own object, only the playback state is
        // copied. If it is a different playlist that does not match the new one, nothing is handed
        // over. Otherwise the service's current track is located in the new playlist, by item and
        // then by URI, before the hand-over. For example, a track at index 3 of the old list that
        // sits at 5 in the new one makes index 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current; otherwise the item is searched for.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track not found (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // When the service had no playlist at all, the new one is handed over directly,
            // without any index or state copying.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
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
     * Reacts to the playlist manager. LOADED and EXPANDED install the published playlist, keeping
     * the current modes and the service's position. NOT_LOADED triggers a fresh expansion. An
     * ERROR carrying an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist is replaced. It records whether the service has no
                // playlist or one matching the old list, so the new list is handed over only in
                // those cases.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatBefore = currentRepeatMode();
                Playlist.ShuffleMode shuffleModeBefore = currentShuffleMode();
                Playlist lastPlaylist = Audio148944_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    // Modes read before the swap are applied to the new playlist, so a reload
                    // never changes the user's shuffle or repeat choice.
                    playlist.repeatMode = repeatBefore;
                    playlist.shuffleMode = shuffleModeBefore;
                    inlinePlaylistSync(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // The loaded playlist is saved back and published through setLastPlaylist.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();
                    boolean viewingCurrent = audioService != null && isPlayingCurrentPlaylist();
                    // If the service is paused on this playlist, blinking resumes, because the
                    // refresh above may have reset the time label.
                    if (viewingCurrent && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatBefore = currentRepeatMode();
                Playlist.ShuffleMode shuffleModeBefore = currentShuffleMode();
                Playlist lastPlaylist = Audio148944_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatBefore;
                    playlist.shuffleMode = shuffleModeBefore;
                    inlinePlaylistSync(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galdevio.radio.Audio148944.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws when the status name is not a PlaylistStatus constant, so the
                    // manager must send constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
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

    /**
     * Applies playback broadcasts to the bar. Every broadcast is ignored when the service is
     * playing a different playlist, so this screen's bar only follows its own list. State changes
     * also redraw the whole list so row highlights follow the active track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean viewingCurrent = isPlayingCurrentPlaylist();
            if (!viewingCurrent) {
                return;
            }
            if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galdevio.radio.extra.STATE");
                intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry a PlaybackState name; valueOf throws on a missing or
                // unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here, because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is blanked on stop, but the no_track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi restarts progressUpdater, which had stopped reposting
                        // while playback was paused or stopped.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until refreshPlayerUi or a Stopped state has found
                // the seek bar.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.galdevio.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.galdevio.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a new text
                // replaces a real title with an empty one instead of showing it.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);

            } else if ("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Stores the service and refreshes the bar. When the service already holds a matching,
        // non-empty playlist, this screen adopts that same object and points the adapter at it.
        // When the service has none, or an empty one, it is given this screen's playlist instead.
        // A non-matching playlist in the service is left alone. Pending autoplay or refresh
        // requests then start playback.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            boolean viewingCurrent = audioService != null && isPlayingCurrentPlaylist();
            if (viewingCurrent && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            AudioListAdapter m_adapter = (AudioListAdapter) adapter;
                            m_adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack takes precedence over pendingRefresh, and both are cleared here so
                // refreshList does not repeat the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service comes from the binder's serviceRef. The shared cache file is selected
            // before the file named after this screen is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio148944_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * First step of the set-sound flow on systems that gate WRITE_SETTINGS. The code and position
     * are stored, and after confirmation the system settings page for this package opens with
     * request code 50. onActivityResult continues from there. Declining or dismissing clears the
     * stored state.
     */
    private void requestWriteSettingsPermission(int code, int type) {
        pendingRequestCode = code;
        pendingRequestType = type;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galdevio.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Empty and null messages are ignored. The single Toast is created once and then only has
        // its text replaced.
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

    private boolean isNewHtml(String html) {
        // True for any non-null string other than the last response recorded by a failed stream
        // lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean hasTelephony() {
        // Devices whose phone type is NONE count as lacking telephony; when no TelephonyManager is
        // available, telephony is assumed.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install time, so only M and later need
        // the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or unmounted storage fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Replaces the refresh entry with a progress view. Without the menu item, it only remembers
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and cancels any remembered request, so a menu built later
     * does not show a stale spinner.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is published through setLastPlaylist before the SAVE request is sent, because
     * the Intent carries only the file name.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.galdevio.radio.Audio148944.PlaylistManager.action.SAVE", null, this, Audio148944_PlaylistManager.class);
        msgIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", "Audio148944_playlist.json");
        Audio148944_PlaylistManager.setLastPlaylist(playlist);
        startService(msgIntent);
    }

    private void stopBlink() {
        // Without a time view there is nothing to restore, so the timer is left running in that
        // case.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the playback bar in line with the service. When the service plays this playlist, the
     * seek bar is enabled and filled from the current position and duration, progressUpdater
     * starts if playing, and a listener is installed that seeks on user drags. Otherwise the bar
     * resets to an idle state with zero times, the no_track title, and the whole list redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean viewingCurrent = audioService != null && isPlayingCurrentPlaylist();
            if (viewingCurrent) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when there is no cached
                    // view, no title, or the placeholder. Error messages and restored titles
                    // therefore stay until a state change replaces them.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String curPos = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        curPos = TimeFormatter.formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(curPos);

                    int duration = audioService.getDuration();
                    String totalPos = "0:00";
                    // A duration of -1, which means unknown, shows 0:00 rather than a formatted
                    // -1.
                    if (duration != -1) {
                        totalPos = TimeFormatter.formatTime(duration);
                    }
                    setTotalTime(totalPos);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the progress changes made by this class report
                        // fromUser false and do not feed back into the service.
                        if (fromUser) {
                            // Only seek if the user changes the seekbar position...
                            if (audioService != null) {
                                // Seeking happens only while the service still plays this
                                // playlist, but the label follows the thumb either way.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // All items need updating because none of them are current
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
