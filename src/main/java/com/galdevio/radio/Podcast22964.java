/*
 * Runs a podcast episode list screen. It shows a playlist in a RecyclerView, drives playback
 * through a bound AudioService, and tracks downloads through a bound AudioCacheService. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves state,
 * unbinds and unregisters them, so audioService and cacheService stay null until binding completes
 * and callers check them before use. The playlist is built either straight from resource arrays or
 * by the playlist manager service, which loads, expands and saves it, reports back by broadcast,
 * and exchanges the Playlist object through static setPlaylist/getPlaylist calls. Context menu
 * actions, toolbar buttons and options items act on the bound services when they are available and
 * otherwise start service intents; setting a ringtone walks a chain of settings and storage
 * permission prompts, and track info is fetched by async tasks behind a progress dialog.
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
import java.util.Date;

/**
 * Registers itself as the click listener for the toolbar buttons and as the item, context-menu and
 * row listener for the list adapters, so list interactions come back into onItemClick and
 * onCreateItemContextMenu below.
 */
public class Podcast22964 extends AndromoActivity
    implements View.OnClickListener
    , AudioListAdapter.ItemClickListener
    , AudioListAdapter.ContextMenuListener
    , PodcastListAdapter.OnRowClickListener
    , PodcastListAdapter.OnRowContextListener
    {

	/**
	 * Last text put into the track title view; onSaveInstanceState stores it under "StatusText"
	 * and onCreate puts it back, so an error message from the audio service survives recreation.
	 */
	private String statusText;

	// Audio service binding and communications
	private LocalBroadcastManager broadcastManager;
	/**
	 * Receiver fields are non-null only between registration in onStart and unregistration in
	 * onStop; the null checks in onStart stop a receiver from being registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Filled in by audioConnection from the binder's serviceRef and cleared in onDestroy; it is
	 * null until the bind completes, which is why nearly every playback path checks it first and
	 * falls back to a service intent or does nothing.
	 */
	private AudioService audioService;
	/**
	 * audioBindRequested and audioBound together prevent double binding: onStart binds only when
	 * both are false, playTrack binds only when audioBound is false, and onStop clears both after
	 * unbinding so the next onStart binds again.
	 */
	private boolean audioBindRequested = false;
	private boolean audioBound = false;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by cacheConnection and cleared in onStop; context menu actions use it directly when
	 * bound and otherwise send AudioCacheService intents that carry the track URI.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	/**
	 * Same guard pattern as the audio flags: onStart starts and binds the cache service once and,
	 * when it is already bound, only reselects the cache files; onStop clears both flags together
	 * with cacheService.
	 */
	private boolean cacheBindRequested; // = false
	private boolean cacheBound; // = false
	private AudioCacheApi cacheListener;
	/**
	 * Most recent RefreshCacheTask started by startCacheRefresh; onStop cancels it, and its loops
	 * stop at the next track once cancelled.
	 */
	private RefreshCacheTask cacheTask;

	// Playback management
	private Playlist playlist;
	/**
	 * Filled from the podcast preferences each time onStart runs.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * pendingRequestCode holds RINGTONE, NOTIFICATION or ALARM and pendingRequestType the list
	 * position, carried across the rationale dialog, the system settings screen and the permission
	 * callback; -1 in either means nothing is pending, and each outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * One Toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the
	 * shown text instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * These three values serve as both context menu group ids and permission request codes;
	 * ensureStoragePermission and onRequestPermissionsResult map them to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private final static int RINGTONE = 1;
	private final static int NOTIFICATION = 2;
	private final static int ALARM = 3;

	/**
	 * File the playlist manager service loads from and saves to; createPlayIntent also embeds it
	 * in a load intent so the audio service can reload the same playlist.
	 */
	private final static String FILENAME = "Podcast22964_playlist.json";

	/**
	 * Both set in onCreate; the adapter is created later in refreshList and cast to
	 * PodcastListAdapter wherever its playlist or cache must change.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These flags gate the ringtone, notification, alarm, share and download entries in
	 * onCreateItemContextMenu and the matching actions in onContextItemSelected; while false, the
	 * action is skipped without a message.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	private boolean shareEnabled = false;
	private static boolean downloadEnabled = false;

	private int playButton = -536870913;
	private int pauseButton = -536870913;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getSourceId, and the share
	 * fallback passes it to AppUtils.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Updated by onToolbarSwatchReady only when the vibrant colour is not -1.
	 */
	private int toolbarColor;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareAction = false;
	/**
	 * True when the track arrays need expanding by the playlist manager; it decides whether
	 * onCreate loads or builds the playlist, whether onRestart reloads or re-expands, and whether
	 * onStop saves, and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and autoPlayPending
	 * asks for track 0; whichever of refreshList or synchronizePlaylist first has both a playlist
	 * and a bound service consumes them and resets them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * refreshMenuItem exists only while needRefreshAction is true; refreshPending records a
	 * spinner request made before the menu was built, which onCreateOptionsMenu replays, and
	 * blinkVisible is flipped on every blinkTimer tick.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefreshAction;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posts run on the thread that created the activity; track
	 * info callbacks use it to swap dialogs there.
	 */
	private final Handler handler = new Handler();

    /**
     * Static, so one helper is shared by all instances of this screen; isParentReachable queries
     * it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

    /**
     * Wraps the play intent in a service PendingIntent with the caller's request code and no
     * flags; the download-and-play action hands it to the cache service as the autoplay callback
     * that starts playback once the file is downloaded.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds a PLAY action for AudioService with the track index, a player type, the playlist id
     * when a playlist exists, the playlist manager prefix and the title when it is non-empty, plus
     * a nested PendingIntent that asks the playlist manager to load FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
        // With a null playlist the PLAYLIST_ID extra is left out, while the track index and load
        // intent are still added.
        if (playlist != null) {
            intent.putExtra("com.galdevio.radio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX", Podcast22964_PlaylistManager.getPrefix());
        // A null or empty title adds no TITLE extra at all, instead of an empty one.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.galdevio.radio.extra.TITLE", trackTitle);
        }
        // The nested load intent gets its own request code from RequestCodes.next(), separate from
        // the request code of the outer PendingIntent made in createPlayPendingIntent.
        Intent loadIntent = Podcast22964_PlaylistManager.createLoadIntent(context, FILENAME);
        intent.putExtra("com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for a track. With no title it uses the URI alone; otherwise it appends
     * artist, album and date in brackets, then the URI. Example: title T, artist A, no album, date
     * D, URI u gives "T (A, D formatted) u", which is then set into the listening_to string. A
     * null item yields an empty argument to that string.
     */
    private String describeItem(AudioItem item) {
        String stat = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                // The track has no title; fall back to its URI.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    stat = item.uri;
                }
            }
            else {
                String itemSubtitle = item.artist;
                String itemAlbum = item.album;
                String trackDate = item.date;
                boolean hasSubtitle = itemSubtitle != null && itemSubtitle.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasDate = trackDate != null && trackDate.length() > 0;
                stat = itemTitle;
                // The bracket part is added only when at least one of artist, album or date is
                // non-empty, and its parts are joined with ", " in that fixed order.
                if (hasSubtitle || hasAlbum || hasDate) {
                    stat += " (";
                    if (hasSubtitle) {
                        stat += itemSubtitle;
                        if (hasAlbum) {
                            stat += ", " + itemAlbum;
                        }
                        // Each date branch parses the raw string with DateParser and formats it as
                        // an abbreviated date in the current locale through DateUtils.
                        if (hasDate) {
                            Date date = DateParser.parse(trackDate);
                            stat += ", " + DateUtils.formatDateTime(Podcast22964.this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum) {
                        stat += itemAlbum;
                        if (hasDate) {
                            Date date = DateParser.parse(trackDate);
                            stat += ", " + DateUtils.formatDateTime(Podcast22964.this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate) {
                        Date date = DateParser.parse(trackDate);
                        stat += DateUtils.formatDateTime(Podcast22964.this,
                                date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    stat += ")";
                }
                // Here stat always starts with the non-empty title, so the URI is always separated
                // from it by one space.
                if (stat.length() > 0) {
                    stat += " ";
                }
                stat += item.uri;
            }
        }
        // All three paths pass through the listening_to format string, so the result carries that
        // template's text even when stat is empty.
        return getString(R.string.listening_to, stat);
    }

    /**
     * Runs the storage permission step for a ringtone-type action; the type parameter actually
     * carries the list position, which is forwarded as setAsRingtone's first argument. If
     * WRITE_EXTERNAL_STORAGE is missing it asks for it, and the grant continues in
     * onRequestPermissionsResult; if it is already granted it sets the sound immediately.
     */
    private void ensureStoragePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform reports the user declined before, a rationale dialog is shown
            // first and the actual request happens only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener runs after this method has returned, so it reads
                                // pendingRequestCode rather than the parameter; the code is stored
                                // first for this reason.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast22964.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // A negative button or cancel clears the pending action so a
                                    // later grant cannot act on a stale position.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });

            } else {
                // Without a rationale the request goes straight out with requestCode, which comes
                // back as the request code in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has already been granted
            switch (requestCode) {
                case RINGTONE:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action finished synchronously here, so nothing is left pending.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

	/**
	 * Asks the playlist manager service to load FILENAME, giving it the maximum age in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * PlaylistManagerReceiver expands the playlist in the second case.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.galdevio.radio.Podcast22964.PlaylistManager.action.LOAD"
                , null
                , Podcast22964.this
                , Podcast22964_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", FILENAME);
        // onCreate passes 86400000, that is 24 hours, or 0 while a track info dialog is being
        // shown or restored; onRestart always passes 86400000.
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called from the info task callbacks once data is ready. It clears the pending task and item
     * straight away, then posts the dialog swap to the handler: progress dialog 3 is removed, the
     * fields are filled, the scroll offset resets to the top and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a new one through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logAction("Podcast", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the track info fields shown by onPrepareDialog. Artist, album and year are always set
     * to empty strings, so those rows stay hidden; only title, listener stats and description can
     * appear.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastInfo;
        // Stats are compared by reference with ListenerStats.empty(); the callers pass that same
        // call's result when there are no stats.
        if (stats != null && stats != ListenerStats.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title the dialog title gets it after a blank line: title T and song S
            // give T, two line separators, then S.
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + newline + newline + stats.getSongTitle() : item.title;
            // Five lines are built in order: online or offline status from streamStatus, current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each through a
            // format string.
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            // Without stats the info section text is empty, which makes onPrepareDialog hide that
            // section.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Handles the entries added in onCreateItemContextMenu, where each item id is the list
     * position and the group id picks the action. Actions either call the bound services directly
     * or leave an intent to be started at the end when a service is not bound; play actions set
     * intentStarted so only they are logged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 cannot be a list position, so such items are handed to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // intent collects a service intent to start after the switch, intentStarted marks play
        // actions for analytics, and error suppresses that logging when a play action fails.
        final int group = item.getGroupId();
        Intent intent = null;
        boolean intentStarted = false;
        boolean error = false;
        switch (group) {
            // Setting a sound needs system settings write access first and storage access second;
            // with settings access already granted the flow goes straight to
            // ensureStoragePermission, otherwise to the settings rationale dialog.
            case RINGTONE:
                if (ringtonePermitted) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE, position);
                    } else {
                        requestSettingsPermission(RINGTONE, position);
                    }
                }
                break;

            case NOTIFICATION:
                if (notificationPermitted) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(NOTIFICATION, position);
                    }
                }
                break;

            case ALARM:
                if (alarmPermitted) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ALARM, position);
                    } else {
                        requestSettingsPermission(ALARM, position);
                    }
                }
                break;

            // Share sends the described track as plain text through the system chooser; a missing
            // playlist or item shows a toast and sends nothing.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem share = playlist.getItem(position);
                        if (share != null) {
                            // Build a description of the selected track
                            String stat = describeItem(share);
                            // Falls back to a listening_to line with the app name when the
                            // description is empty.
                            if (stat.length() == 0) {
                                stat = getString(R.string.listening_to, AppUtils.getAppName(Podcast22964.this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, stat);
                        } else {
                            error = true;
                            Toast.makeText(Podcast22964.this
                                    , R.string.error_could_not_get_selected_item
                                    , Toast.LENGTH_LONG).show();
                        }
                    } else {
                        error = true;
                        Toast.makeText(Podcast22964.this
                                , R.string.error_no_playlist
                                , Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the item and shows progress dialog 3; onPrepareDialog for that id
            // starts the task that fetches the info.
            case 6:
                // Show Track Info
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        pendingItem = trackInfo;
                        showDialog(3);
                    }
                }
                break;

            // Download and play applies only to remote items that are not live streams. The play
            // PendingIntent is handed to the cache service so playback starts after the download;
            // the bound service is called directly, otherwise the same request goes out as a
            // DOWNLOAD intent with the AUTOPLAY extras.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        // The same request code is used for the PendingIntent built on the next
                        // line.
                        int requestCode = RequestCodes.next();
                        PendingIntent startIntent = createPlayPendingIntent(Podcast22964.this, playlist, position, audioItem.title, requestCode);
                        // When the PendingIntent cannot be built, a toast is shown and error keeps
                        // the action out of analytics.
                        if (startIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, startIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class);
                                downloadIntent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT", startIntent);
                                startService(downloadIntent);
                            }
                            intentStarted = true;
                        } else {
                            error = true;
                            Toast.makeText(this
                                    , R.string.error_unable_to_start_audio_service
                                    , Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download follows the same remote and not-live rules but without autoplay; the
            // unbound fallback intent is started after the switch.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD"
                                    , null
                                    , getApplicationContext()
                                    , AudioCacheService.class);
                            intent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; with no binding this does nothing, as there is
            // no fallback intent.
            case 13:
                // Cancel download
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Stream and play both go through playTrack, which uses the cache progress to resume
            // where a previous session stopped.
            case 14:
            case 15:
                // Play
                playTrack(position);
                intentStarted = true;
                break;

            // Pause and stop apply only when the service is playing this playlist and the chosen
            // row is its current track; the resulting intent is started after the switch.
            case 16:
                // Pause
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    intent = new Intent(audioService.getPauseAction(), null, Podcast22964.this, audioService.getClass());
                }
                break;

            case 17:
                // Stop
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    intent = new Intent(audioService.getStopAction(), null, Podcast22964.this, audioService.getClass());
                }
                break;

            // Rewind seeks the service to 0 when the row is the current track and also clears the
            // stored progress; for any other row it only clears the progress in the cache service.
            // The list is redrawn so the row's progress display updates.
            case 18:
                // Rewind
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // changed stays false when the cache service is unbound and the row is not the
                    // current track, so no redraw happens.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete removes the cached copy, not the playlist entry; the unbound fallback starts
            // a DELETE intent after the switch.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE"
                                    , null
                                    , getApplicationContext()
                                    , AudioCacheService.class);
                            intent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the base class and skip the intent handling below.
            default:
                return super.onContextItemSelected(item);
        }

        // Play actions only log analytics here, since their service intents were already started;
        // any other action's collected intent is started now.
        if (intentStarted) {
            if (!error) {
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast22964");
            }
        }
        else if (intent != null) {
            startService(intent);
        }

        // Reports the item as handled for every known group, including when a permission flag or a
        // missing playlist meant nothing was done.
        return true;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, whichever exist, stores its
     * enum name under REPEAT_MODE in a private preferences file with a synchronous commit, and
     * shows the message in the reused toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Only the name is stored, so renaming a RepeatMode constant breaks reading back a saved
        // value.
        SharedPreferences sharedPrefs = getSharedPreferences("com.galdevio.radio.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // The toast is created once with empty text and then only has its text replaced,
                // so successive messages reuse the same toast.
                if (toast == null) {
                    toast = Toast.makeText(
                            this
                            , ""
                            , Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a message with OK and Cancel; both buttons share one listener that tells them apart by
     * the which argument, and the cancel listener covers dismissal by back press or outside touch.
     */
    private void showPermissionRationale(String permissionRequest
            , DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Because both buttons reach the same listener, each caller's listener must handle
        // BUTTON_POSITIVE and treat anything else as a refusal.
        builder.setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml, the last live stream whose
     * metadata fetch reported an error; a null URI returns false.
     */
    private boolean isNewBadHtml(String fileUri) {
        boolean result = false;
        if (fileUri != null && !fileUri.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Checks whether a cached file named by the cache service is on disk; the field is read once
     * into a local so the null check and getPath use the same reference, and an unbound service or
     * empty name gives false.
     */
    private boolean isCachedFilePresent(String filename) {
        AudioCacheService cache = cacheService;
        return cache != null && filename != null && filename.length() > 0
                && new File(cache.getPath(filename)).exists();
    }

    /**
     * Records the pending action, then explains why system settings write access is needed; OK
     * opens the platform manage-write-settings screen for this app, and the result comes back to
     * onActivityResult with request code 50.
     */
    private void requestSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Need to register this package
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package named in this URI.
                                permIntent.setData(Uri.parse("package:com.galdevio.radio"));
                                startActivityForResult(permIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service. When the service already
     * holds a playlist that differs from the playlist field, which callers set to newPlaylist
     * before calling, and does not match newPlaylist, the method returns and the service keeps its
     * own. Otherwise the service's current track is located in the new list, its playback state is
     * copied over, and the new list is set on the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // An equal service playlist skips the index search and goes straight to copying
                // the playback state.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int newCurrent = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it is valid and points at the
                    // item the service is actually playing; otherwise the new list is searched for
                    // that item, first as an item and then by its URI.
                    if (newCurrent == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrent)
                            , audioService.getCurrentItem())) {
                        AudioItem remoteAudioItem = audioService.getCurrentItem();
                        if (remoteAudioItem != null) {
                            newCurrent = newPlaylist.indexOf(remoteAudioItem);
                            if (newCurrent == -1) {
                                newCurrent = newPlaylist.indexOf(remoteAudioItem.uri);
                            }
                        } else {
                            newCurrent = -1;
                        }
                    }

                    // Set the new current track
                    if (newPlaylist.isValidIndex(newCurrent)) {
                        // An index that is not valid in the new list, including -1 when the item
                        // was not found, leaves the new list's current index as it was.
                        newPlaylist.setCurrentIndex(newCurrent);
                    }
                }
                // The new list takes over whether the service was playing, paused or stopped, so
                // the context menu reads the right state from playlist.playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Update the audio service playlist and player type
            audioService.setPlaylist(newPlaylist);
            // Reached also when the service had no playlist at all, so an idle service always
            // receives the new list.
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for saved state and writes it into the title view, finding the view on first
     * use; without a title view in the layout only the stored text changes.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a track in the bound service: it sets the playlist's current index, takes the row
     * from the adapter, hands over the playlist and sends a play intent with the index and any
     * saved resume position. If the service is not bound yet, only the current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem playTrack = null;
        // The adapter is cast to PodcastListAdapter, which refreshList is the only place in this
        // class to create.
        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null){
            playTrack = adapter.getItem(position);
        }
        // Both the row and the bound service are required; a position the adapter cannot resolve
        // makes this a no-op apart from the index change above.
        if (playTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction()
                    , null
                    , this
                    , audioService.getClass());
            intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", position);
            // The resume position comes from the cache service's progress for the URI; a negative
            // value adds no SEEK_TO extra.
            if (cacheService != null) {
                int progress = cacheService.getProgress(playTrack.uri);
                if (progress >= 0) {
                    intent.putExtra("com.galdevio.radio.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Make sure the service is bound to this activity
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the track at position as ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, its folder and the RingtoneManager type. Each failed
     * precondition shows its own toast: no mounted external storage, no playlist, no item at a
     * valid index, a live stream, or a ringtone requested on a device without a phone radio.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this
                                , getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type))
                                , Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones are refused on devices without a phone; notification and
                        // alarm sounds still go through.
                        Toast.makeText(this
                                , R.string.unable_to_set_ringtone_on_wifi
                                , Toast.LENGTH_LONG).show();
                    } else {
                        // The service reports back with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver receives.
                        Intent intent = new Intent(Podcast22964.this, SetRingtoneService.class);
                        intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this
                            , R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type))
                    , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String ringtoneTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            // Any other type throws; callers here pass only the three RingtoneManager types.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeId);
    }

    /**
     * Produces the lower-cased activity type followed by "_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track arrays. An
     * empty playlist with this screen's name, id and modes is set on the manager before the
     * service starts, then the EXPAND intent carries the array resource ids and FILENAME with
     * saving after expansion enabled. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galdevio.radio.Podcast22964.PlaylistManager.action.EXPAND"
                , null
                , getApplicationContext()
                , Podcast22964_PlaylistManager.class);

        // Name and id match the playlist onCreate builds directly, so expanded and directly built
        // playlists describe the same list.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast22964/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = "com.galdevio.radio.Podcast22964_Episode";

        // Hand the playlist to the playlist manager service.
        Podcast22964_PlaylistManager.setPlaylist(builder.build());

        // Files, titles, descriptions and types are separate parallel arrays, read by the manager
        // at matching indexes.
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22964_track_files);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22964_track_titles);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22964_track_descriptions);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22964_track_types);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", FILENAME);
        // Saving after expansion lets the next start load the file through requestPlaylistLoad
        // instead of expanding again.
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not built yet this only sets refreshPending, and onCreateOptionsMenu
        // shows the spinner later.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist: the adapter is created on first call, otherwise given the new
     * playlist and, when bound, the cache. It then restores the saved scroll position and, once
     * both a playlist and a bound service exist, consumes any autoplay request.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter gets this activity as its three listeners, the playlist, the cache
            // service (null if not yet bound) and this screen's row layout; cacheConnection
            // attaches the cache later.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastListAdapter(
                        Podcast22964.this,
                        Podcast22964.this,
                        Podcast22964.this,
                        playlist,
                        cacheService,
                        R.layout.podcast_list_row_podcast22964
                ));
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }

            // Restoring after swapping the data keeps the list at the row saved by
            // savePlaybackState.
            restoreScrollPosition();

            // Autoplay waits until both playlist and service exist; whichever of this method and
            // synchronizePlaylist gets there first consumes the request.
            if (playlist != null && audioService != null) {
                // An explicit track wins over the generic request. Playback starts only when the
                // service is stopped, or paused on a different playlist; example: autoPlayTrack 3
                // with a stopped service plays track 3 and resets the value to -1 either way.
                if (autoPlayTrack >= 0) {
                    boolean isPlaying = (playlist.matches(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    // Nothing was requested, so autoPlayPending needs no reset.
                    return;
                } else {
                    // The generic request starts from track 0 under the same
                    // stopped-or-paused-elsewhere rule.
                    boolean isPlaying = (playlist.matches(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                }
                // Cleared after either branch, so one launch triggers at most one automatic start.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist and to
     * playlists received from the playlist manager.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Scrolls to the listIndex saved by savePlaybackState in this activity's private preferences,
     * defaulting to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            // Without a saved value the default of 0 scrolls to the first row.
            int listIndex = savedValues.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and when a playlist exists its player state name and
     * current index, into this activity's private preferences; onPause and the refresh action call
     * it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // With no fully visible row the layout manager returns NO_POSITION, which is stored as
            // 0 so restoreScrollPosition never gets a negative index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState is stored by enum name, so the same naming caveat as
                        // REPEAT_MODE applies.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binding callbacks for AudioService; the service instance is taken from the binder's
     * serviceRef.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the audio service; get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The flag is set before synchronizePlaylist runs because playTrack, reached from
            // there, binds again only when audioBound is false.
            audioBound = true;
            // Connecting can complete after the playlist arrived, or before; synchronizePlaylist
            // handles the case where the playlist came first.
            synchronizePlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes on disconnect.
            audioBound = false;
        }
    };

    /**
     * Reconciles this screen's playlist with the service once both exist. A service with an empty
     * or missing playlist is given this one; a service whose playlist matches this one lends its
     * own instance to the screen, so the list shows the live current index and state. It then
     * refreshes cache states and consumes any autoplay request.
     */
    private void synchronizePlaylist() {
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service playlist counts as no playlist, so the screen's list replaces it.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // The service has nothing in its current playlist; give it this activity's playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            } else {
                // The service has a playlist. If it matches this activity's playlist,
                // bind this activity's view to the service's playlist.
                if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's object means later index changes made by the service
                    // show up in this screen's list.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // Runs after the playlist choice so the cache task reconciles against the list the
            // screen now shows.
            startCacheRefresh();

            // Same precedence as refreshList: a specific track first, then track 0, but here
            // without checking whether the service is already busy.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }
        // Runs even without a playlist so onPrepareOptionsMenu can update the current-track item.
        supportInvalidateOptionsMenu();
    }

    /**
     * Starts a new RefreshCacheTask on each call and keeps only the latest in cacheTask.
     */
    private void startCacheRefresh() {
        cacheTask = new RefreshCacheTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

	/**
	 * True when the bound service's playlist matches this screen's; prev and next use it to choose
	 * between the service and the local list, and AudioServiceReceiver uses it to ignore updates
	 * from other playlists.
	 */
	private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Before Android 6.0 (API 23) settings write access is granted at install, so the check
     * reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // From API 23 the user must grant it on the manage-write-settings screen that
        // requestSettingsPermission opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Tells whether the device has a phone radio; a missing TelephonyManager counts as having one,
     * so ringtones are refused only when the phone type is known to be NONE.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Binding callbacks for AudioCacheService: on connect the cache files are selected, the
     * adapter gets the cache and cache states are refreshed; on disconnect the adapter loses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the audio cache service; get the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file and merges this screen's own cache file into it;
            // onStart repeats the same two calls when the service is already bound, so both paths
            // end with the same cache selected.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast22964_cache.dat");
            // When the service is already playing this playlist, autoplay is turned on again.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter may not exist yet, in which case refreshList passes the cache when it
            // creates one.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the adapter's cache stops the rows from reading a service that is gone.
            cacheBound = false;
            cacheListener = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AudioCacheApi) null);
            }
        }
    };

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or removed card returns false, and
     * setAsRingtone then shows the no-external-storage toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Each tick shows or hides the current-time view and flips blinkVisible, so the time blinks
     * while the timer runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service position and reschedules itself every
     * 1000 ms on the seek bar while the service reports playing; once playback stops it does not
     * post again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means none is available; the bar still gets -1 and the
                    // label shows "0:00" instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Posting on the seek bar ties the delay to that view's message queue.
                    if (audioService.isPlaying()) {
                        // If playing, come back in one second to update the position again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Swaps the refresh action for the progress layout; before the menu exists it only records the
	 * request in refreshPending.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            // Action hasn't been created yet - will be executed when created.
            refreshPending = true;
        }
    }

	/**
	 * Restores the refresh icon and drops any request waiting for the menu.
	 */
	private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

	/**
	 * Asks the playlist manager service to save the current playlist to FILENAME; the playlist is
	 * handed over through the static setter before the service starts, and the PLAYLIST_SAVED
	 * broadcast is ignored.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.galdevio.radio.Podcast22964.PlaylistManager.action.SAVE"
                , null
                , this
                , Podcast22964_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", FILENAME);

        // Hand the playlist to the playlist manager service, which saves it.
        Podcast22964_PlaylistManager.setPlaylist(playlist);
        // onStop calls this only for expandable playlists the manager reports as unsaved.
        startService(intent);
    }

	/**
     * Called when an item in the RecyclerView is clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. The episode activity receives the row index, and the
        // playlist through the manager's static setter, since only the index goes in the intent.
        if (position >= 0) {
            Intent intent = new Intent(Podcast22964.this, Podcast22964_Episode.class);
            // CLEAR_TOP reuses an episode activity already in the back stack instead of stacking
            // another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            // Hand the playlist to the playlist manager service for the episode activity.
            Podcast22964_PlaylistManager.setPlaylist(playlist);

            // Launch the episode activity through the ad loader.
            AdLoader.showInterstitial(this, new EpisodeLaunchAction(this, intent));
        }
    }

	/**
     * Called when a context menu is requested on an item in the RecyclerView.
     *
     * @param menu The context menu to populate.
     * @param position The position of the item in the RecyclerView.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid position. Each entry's group id picks the action in
        // onContextItemSelected and its item id is the list position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // The header uses the track title, or a generic title when the item is null.
        AudioItem audioItem = playlist.getItem(position);

        // Create a header for the context menu
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu items to the menu
        if (cacheService != null) {
            // Remote, not local and not yet cached tracks get the download, stream and transport
            // entries; every other track gets play, transport and delete. All these entries need
            // the cache service bound; share does not.
            if (audioItem != null
                    && audioItem.isRemote()
                    && !audioItem.isLocalFile()
                    && !cacheService.isCached(audioItem.uri)) {

                // Download entries appear only while downloadEnabled is set and the cache state is
                // not queued, downloading, downloaded or playing.
                if (downloadEnabled) {
                    // Offer download options for a remote track that has not been downloaded
                    String fileUri = audioItem.uri;
                    CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(fileUri) : null;
                    boolean showDownloadOption = cacheService != null
                            && status != CacheItem.CacheState.QUEUED
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    if (showDownloadOption) {
                        // Download-and-play is also left out while the track is streaming, leaving
                        // the plain download entry.
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // If the track is already downloading, show an option to cancel the download.
                String fileUri = audioItem.uri;
                // Cancel is offered only during an active download.
                boolean showCancelOption = cacheService != null && cacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
                if (showCancelOption) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                String streamUri = audioItem.uri;
                CacheItem.CacheState streamStatus = cacheService != null ? cacheService.getStatus(streamUri) : null;
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing.
                boolean showStreamOption = cacheService != null
                        && streamStatus != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;
                if (showStreamOption) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Transport entries depend on the row being the current track of the service's
                // playlist: pause while playing, stop while playing or paused, and rewind only
                // when the service position is past 0.
                boolean isCurrentTrack = audioService != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    // Rows other than the current track offer rewind when the cache holds a saved
                    // position greater than 0.
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // This branch reads the state from playlist.playerState, which syncServicePlaylist
                // copies from the service, instead of asking the service directly.
                boolean isCurrentTrack = audioService != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                AudioService.PlaybackState trackState = playlist.playerState;
                // Play stays available for every row except the current track while it is Playing.
                if (!isCurrentTrack || trackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                // Pause is also offered while Preparing, and stop in every state except Stopped.
                if (isCurrentTrack) {
                    if (trackState == AudioService.PlaybackState.Playing
                            || trackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (trackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for tracks that have a cached copy.
                if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last and does not depend on the cache service.
        if (shareEnabled) {
            // If sharing is enabled, display the share option.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

	/**
	 * Title and type reported with this screen's analytics events.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast22964_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	/**
	 * Returning false leaves window colour handling to the base activity.
	 */
	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability comes from the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = activityHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    /**
     * Request code 50 returns from the system settings screen opened by requestSettingsPermission.
     * If write access is now granted the pending action continues to the storage step; otherwise
     * it is dropped. The base class still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The settings screen returns no usable result code, so access is checked again instead of
        // reading resultCode.
        if (requestCode == 50) {
            // Returning from permission to write settings request
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        // Called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the toolbar buttons. Play hands the playlist to the service and starts the current
     * track; pause and stop send service actions; prev and next go to the service when it plays
     * this playlist, otherwise they move the local current index; the repeat indicator cycles the
     * repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Each branch needs a bound service except prev and next, which fall back to the local
            // playlist.
            if (viewId == R.id.play) {
                // Start playing
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request asks for track 0.
                    intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast22964");
                }
            } else if (viewId == R.id.pause) {
                // Pause playing
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop playing
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Go to the previous track
                if (isPlayingThisPlaylist()) {
                    // Playback is moving through this playlist, so the service changes track and
                    // its broadcasts update the list.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without playback only the highlighted row moves, and the list is redrawn to
                    // show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this
                                , R.string.error_no_playlist
                                , Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Go to the next track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // MANUAL tells the playlist this advance came from the user rather than from a
                    // track ending.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this
                                , R.string.error_no_playlist
                                , Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Only the message for the other shuffle mode is looked up; the mode is left unchanged.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode nextRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (nextRepeatMode) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextRepeatMode
                                , getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextRepeatMode
                                , getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextRepeatMode
                                , getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the list, restores the saved dialog and refresh state, reads the autoplay request,
     * and then either asks the playlist manager for the playlist or builds it directly from the
     * resource arrays. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers registered through this manager receive only broadcasts sent inside this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast22964_activity_title);
		
		// setHasFixedSize tells the RecyclerView that content changes do not change its own size,
		// so updates skip a full relayout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Keeps a value already set; only the -1 default is replaced.
        if (themeColor == -1) {
            themeColor = AppUtils.getSourceId(this);
        }

        boolean showTrackInfo = false;
        // Restores track info state so a dialog that was open, or an info fetch in progress, comes
        // back after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was running; showTrackInfo then keeps the
            // playlist load below from using the 24-hour maximum age.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Scroll offset of the description; onPrepareDialog scrolls back to it.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring refreshPending lets onCreateOptionsMenu show the spinner again for an
            // expansion still running.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent requested no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset here because onCreate never requests generic autoplay itself.
        autoPlayPending = false;
        // When the manager already holds a playlist for this screen, no load or build is started
        // here.
        if (!Podcast22964_PlaylistManager.hasPlaylist(this)) {
            // Expandable playlists go through the manager service and arrive by PLAYLIST_LOADED
            // or, via expansion, PLAYLIST_EXPANDED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22964_track_types, R.array.Podcast22964_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000 (24 hours); a restored info dialog or
                // fetch passes 0.
                requestPlaylistLoad(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the track arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast22964/podcast_playlist_2";
                // Builds the playlist from the four parallel track arrays with the same name, id
                // and modes that expandPlaylist uses.
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Podcast22964_track_files,
                        R.array.Podcast22964_track_titles, R.array.Podcast22964_track_descriptions,
                        R.array.Podcast22964_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = "com.galdevio.radio.Podcast22964_Episode";
                playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // Flags are computed only on a fresh start; after recreation the values restored above
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast22964_track_types, R.array.Podcast22964_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the spinner so the user sees the list is being
            // refreshed.
            if (Podcast22964_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display at creation time.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

	/**
	 * Root view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
    /**
     * True while dialog 2 is open; showTrackInfo sets it, the OK button and cancel clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo; // = false
    /**
     * Track info strings set by setTrackInfo, shown by onPrepareDialog and saved across
     * recreation; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; saved as a parcelable so the fetch starts again after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error; volatile so a write made
     * on another thread is visible to the thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Builds the managed dialogs: id 2 is the track info dialog and id 3 the indeterminate
     * progress dialog shown while info loads. The platform calls this once per id and
     * onPrepareDialog before each show; removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Show Track Info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not recreated
                // after rotation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            // Progress dialog for the info fetch; its content is set here, and onPrepareDialog
            // starts the fetch.
            case 3:
                // Getting Track Info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling by back press aborts the running task and removes the dialog so it is
                // rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog and leaves it in
                        // the managed set.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action with an icon or
     * removed; refresh is kept only when the playlist can be expanded, and a spinner request made
     * earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Without showShareAction the share item is removed from the menu entirely.
        if (showShareAction) {
            // If sharing is enabled, display the share action.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Add Share Action to menu
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add Refresh Action to menu
        if (needRefreshAction) {
            // Keeping the item lets showRefreshProgress swap its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner request made before the menu existed, such as an expansion started
            // in onCreate.
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Reloads the content ad into the same layout used in onCreate.
	 */
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Cancels any running info fetch and drops the item and service reference so callbacks
	 * arriving later find nothing to act on.
	 */
	@Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The binding itself is released in onStop; here only the reference is dropped.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here, including shuffle and repeat without a
     * playlist, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            // The scroll position is saved first because expansion replaces the list and
            // refreshList restores the saved row.
            case R.id.refresh:
                // Save the list position and then expand to refresh the list.
                savePlaybackState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast22964");
                Analytics.logAction("Podcast", "Refresh", null);
                break;

            // Builds the share text from the best source available: the service's now-playing text
            // and current URI when prepared, otherwise the playlist's current item through
            // describeItem, otherwise an app-name line.
            case R.id.share: {
                String stat = "";
                // Example: now-playing text N and current URI u give the listening_to line for N,
                // a space, then u.
                if (audioService != null
                        && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder shown when nothing plays is treated like no title, so only
                    // the URI is shared.
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        stat = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (stat.length() > 0) {
                            stat += " ";
                        }
                        stat += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is not prepared and the playlist has a current
                    // index.
                    stat = describeItem(playlist.getCurrentItem());
                }

                // Covers a prepared service with neither a usable title nor a current item.
                if (stat.length() == 0) {
                    stat = getString(R.string.listening_to, AppUtils.getAppName(Podcast22964.this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, stat);
                startActivity(intent);
                break;
            }

            case R.id.preferences:
                // Open preferences activity
                intent = new Intent(Podcast22964.this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.stop:
                // Stop playing
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Repeat items need a playlist; without one they are reported unhandled and go to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Shuffle items are passed on to the base class.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;

            // Opens the episode screen for the playing track, only when the service plays this
            // playlist and a current index exists; otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track:
                boolean launched = false;
                if (playlist != null && audioService != null) {
                    boolean isPlaying = (playlist.matches(audioService.getPlaylist()));
                    int currentIndex = playlist.getCurrentIndex();
                    // The same conditions control the item's visibility in onPrepareOptionsMenu.
                    if (isPlaying && currentIndex != -1) {
                        intent = new Intent(Podcast22964.this, Podcast22964_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast22964_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                        launched = true;
                    }
                }
                if (!launched) {
                    Toast.makeText(Podcast22964.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                handled = false;
                break;
        }

        // The base class is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Saving on pause keeps the scroll row and player state current however the screen is left.
	 */
	@Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
	
	/**
	 * Refreshes the managed dialogs before they show: id 2 fills the track info view, id 3 starts
	 * the fetch for pendingItem.
	 */
	@Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Only filled while the dialog is meant to be open and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Display Track Info dialog
                    TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title is replaced by a "no title" string rather than left blank.
                    if (titleLabel != null) {
                        titleLabel.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // The artist, album, year, listener info and description sections follow one
                    // pattern: heading, divider and text are all shown when the value is non-empty
                    // and all set to GONE otherwise, so empty sections take no space.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistLabel != null) {
                            artistLabel.setText(trackInfoArtist);
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumLabel != null) {
                            albumLabel.setText(trackInfoAlbum);
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearLabel != null) {
                            yearLabel.setText(trackInfoYear);
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setText(trackInfoShoutcast);
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLabel != null) {
                            descriptionLabel.setText(trackInfoDescription);
                            descriptionLabel.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the track info scrollview.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Only the description section restores the scroll position, since it
                            // holds the longest text.
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the fetch suited to pendingItem. Live streams fetch listener stats unless
            // their URI is the last one that failed; assets and other files load metadata through
            // AssetInfoTask or FileInfoTask. Each result reaches showTrackInfo, which swaps the
            // progress dialog for the info dialog.
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams and audio files use different tasks and different listener
                    // types.
                    if (audioItem.type.isLiveStream()) {
                        // Shoutcast stream
                        if (isNewBadHtml(audioItem.uri)) {
                            // A failed fetch records the URI in lastBadHtml, so the next request
                            // for the same stream skips the network and shows the dialog with
                            // empty stats.
                            pendingItem = audioItem;
                            TrackInfoTask.PlaybackListener listener = new TrackInfoTask.PlaybackListener() {
                                @Override
                                public void onTrackLoaded(ListenerStats stats) {
                                    showTrackInfo(audioItem, stats);
                                }
                                @Override
                                public void onError(String url, int code) {
                                    // A failure only records the URI.
                                    lastBadHtml = audioItem.uri;
                                }
                            };

                            // The task is kept in pendingTask so cancelling the progress dialog or
                            // onDestroy can stop it.
                            ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(listener);
                            pendingTask = shoutcastMetadataTask;
                            shoutcastMetadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            // Known-bad streams go straight to the dialog with empty stats.
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    } else {
                        // Audio file
                        pendingItem = audioItem;
                        // On success the dialog is shown with empty listener stats; the item
                        // supplies title and description.
                        TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(audioItem, ListenerStats.empty());
                            }
                        };

                        // Assets are opened through the AssetManager as a file descriptor; other
                        // items are handed to FileInfoTask by URI.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String fileUri = audioItem.uri;
                                // Example: folder f and URI a.mp3 give asset path f/a.mp3; with no
                                // folder the URI is used as is.
                                String assetPath = playlist.folder;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    fileUri = assetPath + "/" + fileUri;
                                }
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed in the package.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // Posted so the dialog is removed after the current showDialog
                                // call returns, not while it is still being prepared.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            pendingTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed the same way and the
                    // failure is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logAction("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

	/**
	 * Shows go-to-current-track only when the service plays this playlist and it has a current
	 * index; synchronizePlaylist invalidates the menu to re-run this check.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            // Starts true only when both playlist and service exist, and the matching and index
            // checks can then turn it false.
            boolean currentTrackIsPlaying = (playlist != null && audioService != null);
            if (currentTrackIsPlaying) {
                currentTrackIsPlaying = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (!currentTrackIsPlaying || currentIndex == -1) {
                    currentTrackIsPlaying = false;
                }
            }
            menuItem.setVisible(currentTrackIsPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Continues a ringtone-type action after the storage permission prompt: a grant sets the sound
	 * for the stored position, a denial or empty result does nothing. The pending state is cleared
	 * afterwards whatever the outcome.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reached for every request code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

	/**
	 * On return to a screen whose playlist is expandable, the ad loader is reset and the playlist
	 * refreshed: an expanded but unsaved status expands again, a saved one reloads with a 24-hour
	 * maximum age.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast22964_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves the track info, refresh and status fields under the keys onCreate reads back.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, so onCreate can tell a running fetch by
        // the key's presence.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise the last stored
        // trackInfoScrollY is not written at all.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info strings are saved whether or not the dialog is open.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saving refreshPending lets a spinner requested before the menu existed appear after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds the audio and cache services when not already bound or requested, re-selects the cache
	 * files when the cache is already bound, and registers the four local receivers with the
	 * actions they handle. onStop undoes each step.
	 */
	@Override
    public void onStart() {
        super.onStart();

        // Read on every start so a change made on the preferences screen takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // If the audio service has not been bound yet, bind to it now.
        if (!audioBound && !audioBindRequested) {
            // The flag is set before binding so a second onStart during the pending bind does not
            // bind again.
            audioBindRequested = true;
            Intent intent = new Intent("com.galdevio.radio.audio.action.START"
                    , null
                    , this
                    , AudioService.class);

            // The audio service is bound with BIND_AUTO_CREATE only; playTrack and onClick start
            // it with play intents.
            intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after this screen
        // unbinds in onStop.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.galdevio.radio.AudioCache.action.START"
                    , null
                    , getApplicationContext()
                    , AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the service's priority to that of this activity while bound.
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT
                    | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound) {
            // Same file selection and merge as cacheConnection, so an existing binding ends with
            // the same cache selected.
            if (cacheService != null) {
                cacheService.setCurrent("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast22964_cache.dat");
            }
        }

        // Set up a broadcast receiver for AudioCacheService updates
        if (cacheReceiver == null) {
            // Cache broadcasts cover download completion, status changes, already-cached files,
            // deletion, cache file loading, cancellation and errors.
            IntentFilter filter = new IntentFilter("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
            // The DEFAULT category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Set up a broadcast receiver for AudioService broadcasts
        if (audioReceiver == null) {
            // Audio service broadcasts cover state, now-playing text, position, track changes and
            // errors; AudioServiceReceiver ignores them unless this playlist is playing.
            IntentFilter filter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galdevio.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up a broadcast receiver for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            // Ringtone results arrive as RINGTONE_SET or ERROR.
            IntentFilter filter = new IntentFilter("com.galdevio.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galdevio.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up a broadcast receiver for PlaylistManagerService broadcasts
        if (playlistReceiver == null) {
            // Playlist manager broadcasts report loading, a failed load, saving, expansion and
            // errors.
            IntentFilter filter = new IntentFilter("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

	/**
	 * Saves an unsaved expandable playlist, cancels the cache task, unbinds both services, saves
	 * the cache, unregisters every receiver and drops view references. The adapter loses its cache
	 * and the cache is saved before cacheService is cleared.
	 */
	@Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists go through the manager, so only they are saved here.
        if (playlistExpandable && !Podcast22964_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        // Cancelling makes the task's loops stop at the next track and its onPostExecute skip the
        // redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound avoids an IllegalArgumentException from unbindService.
        if (audioBound) {
            unbindService(audioConnection);

            audioBound = false;
            audioBindRequested = false;
        }

        // Detached first so rows do not query a cache service that is about to be unbound.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((AudioCacheApi) null);
        }

        // Save the latest version of the cache
        AudioCacheService.saveCache(this, cacheService);

        // cacheService is cleared only after saveCache has used it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregistering matches onStart's registration, and the null fields let the next onStart
        // register again.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next use looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner; the refresh icon comes back in the current menu.
        hideRefreshProgress();
    }

	/**
	 * Only a vibrant colour other than -1 replaces the stored toolbar colour.
	 */
	@Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

	@Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Supplies the layout for the base activity to install.
	 */
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Reconciles cache entries with the playlist in the background and reports whether any entry
	 * changed. It fixes auto-delete and downloaded flags against the files on disk, resumes queued
	 * downloads, marks tracks that stopped playing as STOPPED, and mirrors the service's state
	 * onto the current track. onPostExecute redraws the list when something changed.
	 */
	final class RefreshCacheTask extends AsyncTask {
        public RefreshCacheTask() {
        }
        @Override
        protected Object doInBackground(Object[] args) {
            // The service reference is read once so the loop keeps using the same instance even if
            // onStop clears the field meanwhile.
            AudioCacheService cacheService = Podcast22964.this.cacheService;
            boolean changed = false;
            // Without a playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if (playlist != null && cacheService != null) {
                // cacheEnabled decides whether on-disk files count as present; autoDownloadEnabled
                // decides whether queued downloads resume.
                boolean cacheEnabled = StorageUtils.isStorageAvailable();
                boolean autoDownloadEnabled = StorageUtils.isExternalStorageAvailable();
                // With a bound service the loop also syncs playback states; without one, only the
                // file flags are reconciled.
                if (audioService != null) {
                    // When another playlist is playing, the empty item is used as the current
                    // item, so no row here counts as current.
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each track so cancellation in onStop stops the
                    // loop at the next track.
                    for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            // Tells whether this row is the item the service is playing.
                            boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);

                            // Only tracks with a cache entry get their flags adjusted; the
                            // current-track sync below runs for every track.
                            if (cacheService.contains(fileUri)) {
                                CacheItem cacheItem = cacheService.getItem(fileUri);
                                // An auto-delete entry whose file is missing, or whose storage is
                                // unavailable, has auto-delete cleared.
                                if (cacheItem.autoDelete) {
                                    // Example: with storage available and the file present, the
                                    // entry is left unchanged and changed stays false.
                                    if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setAutoDelete(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry with its file present is marked for
                                    // auto-delete; one without a file goes back to NONE so it can
                                    // be streamed again.
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        // Set autodelete to true so that the service will remove the file.
                                        cacheService.setAutoDelete(fileUri, true);
                                    } else {
                                        // Mark the status as NONE so that it can be streamed again
                                        cacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the entry fetched above, so the setState calls just
                                // made are not reflected in this value.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks resume only when external storage is available and
                                // the track is remote and not live.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    // Continue downloading queued tracks in the background.
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentAudioItem)) {
                                    // The track isn't the one being played, so mark it as STOPPED
                                    cacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && isCurrentAudioItem) {
                                // Keep the current audio item's status synchronized with the audio service.
                                if (audioService.isPlaying()) {
                                    // A playing service that streams marks the track STREAMING
                                    // rather than PLAYING.
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(fileUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Any other service state leaves the track's entry and changed
                                    // as they were.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the auto-delete and downloaded flags are
                    // reconciled, by the same rules as above.
                    int size = playlist.size();
                    for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (cacheService.contains(fileUri)) {
                                CacheItem cacheItem = cacheService.getItem(fileUri);
                                // An auto-delete entry whose file is still present is skipped;
                                // otherwise auto-delete is cleared.
                                if (cacheItem.autoDelete) {
                                    // The continue skips setting changed, since nothing was
                                    // modified.
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAutoDelete(fileUri, false);
                                } else {
                                    // Entries that are neither auto-delete nor DOWNLOADED are left
                                    // unchanged.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setAutoDelete(fileUri, true);
                                    } else {
                                        cacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // The Boolean result feeds onPostExecute.
            return changed;
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boolean, boxed to Boolean, so this cast always holds.
            boolean dataChanged = (Boolean)result;
            // A cancelled task does not touch the list, even if it finished changing entries.
            if (!isCancelled() && dataChanged){
                if (recyclerView != null) {
                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

	/**
	 * Reacts to cache service broadcasts: status changes redraw the list, deletions of tracks in
	 * this playlist show a toast, a load of either of this screen's cache files restarts
	 * reconciliation, and errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is compared against a fixed string; unknown actions fall through every
            // branch and do nothing.
            String action = intent.getAction();
            // A status change redraws every row rather than just the affected one.
            if ("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion toast is shown only when the deleted URI belongs to a track in this
                // playlist.
                String fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // indexOf returns -1 for a URI not in this playlist.
                        int trackIndex = playlist.indexOf(fromUri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast22964.this
                                    , R.string.downloaded_file_deleted
                                    , Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the shared cache file and this screen's own cache file restart
                // reconciliation; loads of other cache files are ignored.
                String filename = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast22964_cache.dat"))) {
                    startCacheRefresh();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.galdevio.radio.AudioCache.broadcast.ERROR".equals(action)) {
                // Error broadcasts without a message are ignored.
                String message = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast22964.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the screen's playlist with the
	 * manager's, apply repeat OFF and the current shuffle mode, pass it to the service and redraw;
	 * LOADED also saves it back. NOT_LOADED starts an expansion, and an ERROR_EXPANDING error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both the loaded and the expanded branches follow the same steps in the same order.
            if ("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // synced is computed before the playlist field is replaced, so it compares the
                // service against the previous playlist: true when the service has none or plays a
                // matching one.
                boolean synced = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // A null playlist from the manager leaves the screen unchanged.
                Playlist loadedPlaylist = Podcast22964_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field is replaced, which is what syncServicePlaylist's
                    // comparison with the playlist field expects.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Saving right after loading writes the list back to FILENAME.
                    savePlaylist();

                    // When the service was idle or on the old version of this list, it gets the
                    // new list again here, even if syncServicePlaylist already set it.
                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same synced rule as the loaded branch, also evaluated before the playlist field
                // changes.
                boolean synced = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast22964_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden whether or not the manager had a playlist to return.
                hideRefreshProgress();
            } else if ("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.galdevio.radio.Podcast22964.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; a missing extra is ignored.
                String message = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Updates the list and progress display from audio service broadcasts, but only while the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for another playlist would move this screen's seek bar and rows, so they
            // are dropped before any action is looked at.
            if (!isPlayingThisPlaylist()) {
                // If a playlist is displayed in this activity but it isn't playing,
                // don't listen for any updates.
                return;
            }
            // A state change redraws all rows so play and pause indicators follow the service.
            if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.galdevio.radio.extra.STATE");
                intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; the elapsed time label is found on first
                // use.
                if (seekBar != null) {
                    // A broadcast without the position extra sets the bar to 0.
                    int seekPosition = intent.getIntExtra("com.galdevio.radio.extra.SEEK_POSITION"
                            , 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do here at the moment
            } else if ("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here at the moment
            } else if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title text and are stored in
                // statusText for recreation.
                String message = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galdevio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galdevio.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
