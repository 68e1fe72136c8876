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
import android.graphics.Color;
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

/**
 * Activity that plays audio files or streams.
 */
public class Audio318297 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Broadcast receiver for intents from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
         * only runs while the activity is started, and always on the main thread where it can
         * touch views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is dropped unless this activity's playlist matches the service's, so
            // playback of a different playlist never changes this screen's buttons, seek bar or
            // title.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galdevio.radio.extra.STATE");
                intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the service must always send a valid state name with this action.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already switches to the pause button and rewinds the seek bar and
                    // time text to zero, so the screen shows the new track before any position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seekBar field is cleared in onStop and only reassigned by
                        // updatePlaybackUi, so it is looked up again here to make sure the reset
                        // to zero reaches the view.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // If we're not currently displaying the "No track" text
                            // and the playback state is now stopped, then something's
                            // happened that makes the currently displayed title
                            // not have meaning.
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi re-reads duration and position from the service,
                        // reinstalls the seek listener and, because the service is now playing,
                        // schedules progressUpdater to poll the position once a second.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the play button visible and starts the blinker, whose runnable
                    // toggles the current-time view between visible and invisible until
                    // stopTitleBlink is called by a later state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change so the adapter can show the new state
                // of the current item; recyclerView is set in onCreate and is assumed non-null
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The same integer extra drives both the seek bar progress and the time text, so
                // the service must send the position in the unit used for setMax, which
                // updatePlaybackUi takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galdevio.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTitle = intent.getStringExtra("com.galdevio.radio.extra.NOW_PLAYING_TEXT");
                // A missing or empty title falls back to the "no track" string, which later checks
                // compare against statusText to tell a real title from the placeholder.
                if (currentTitle == null || currentTitle.length() == 0) {
                    currentTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // If the received "now playing" title is not empty, we're not
                    // currently displaying the "No track" message, and the playback
                    // state is now stopped, then something's happened that makes the
                    // currently displayed title not have meaning.
                    currentTitle = "";
                }
                setTitleText(currentTitle);
            } else if ("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; an ERROR broadcast without the extra
                // leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for intents from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for intents from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the replies of Audio318297_PlaylistManager; the playlist itself is not in the
         * intent but is read from the manager's static current-playlist holder.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is decided against the playlist held before this broadcast. It stays
                // true only when the service is bound and holds either no playlist or one that
                // matches the current one. It must be computed before the playlist field is
                // replaced below.
                boolean autoStart = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    autoStart = false;
                }
                // Modes are resolved before the playlist field is replaced, so the new playlist
                // inherits the saved shuffle and repeat settings rather than whatever the loaded
                // file holds.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // A null result means the manager holds no playlist, and then nothing in this
                // branch runs, leaving the old list on screen.
                Playlist newPlaylist = Audio318297_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field must already point at newPlaylist here, because
                    // syncWithServicePlaylist compares the service's playlist against the field
                    // before copying position and state across.
                    syncWithServicePlaylist(playlist);

                    // Rebinding the adapter also replays any pending auto-play request through
                    // refreshTrackList, which needs the new playlist already in place.
                    refreshTrackList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // Save the loaded playlist.
                    savePlaylist();

                    if (autoStart) {
                        // syncWithServicePlaylist returns early when the service holds a playlist
                        // that does not match the new one. Setting it here also covers that case
                        // when autoStart was granted against the old playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    // When the service is paused on this same playlist, the blinker is restarted
                    // so the paused look returns after the list is replaced.
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }

                }
            } else if ("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            } else if ("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install path as PLAYLIST_LOADED, except that no save is requested here,
                // because the expand request already asks the manager to save afterwards, and the
                // playback UI is not refreshed.
                boolean autoStart = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    autoStart = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio318297_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden whether or not the manager produced a playlist, so a null
                // result still ends the refresh animation.
                hideRefreshSpinner();
            } else if ("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING hides the spinner, and any other status leaves it running.
                String statusString = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the refresh spinner.
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for intents from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are received but cause no change on screen; SetRingtoneService
         * reports to the user by other means, if at all.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galdevio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.galdevio.radio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Background thread that synchronizes the display with
     * the status of the local audio files.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The hosting activity.
         */
        Audio318297 activity;

        /**
         * Runs on worker thread.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each cache entry of the playlist with the files on disk and with the
            // service's current item, and returns a Boolean telling onPostExecute whether the list
            // needs redrawing; the activity field must be set before execute, and it reads
            // activity fields from a worker thread.
            boolean needUpdate = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned so no redraw happens.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return needUpdate;
            }

            // When the device reports no storage, every existence check below treats the file as
            // missing, which un-pins auto-delete entries and resets downloaded ones to NONE.
            boolean deviceHasStorage = StorageUtils.isStorageAvailable();
            // storageWritable holds StorageUtils.isExternalStorageAvailable(). Queued entries are re-requested
            // only when it is true.
            boolean storageWritable = StorageUtils.isExternalStorageAvailable();

            if (activity.audioService != null) {
                // When the service plays another playlist, nowPlayingItem becomes the empty item,
                // and the later checks also require sameAsPlaylist, so no row of this list is
                // marked as playing.
                boolean sameAsPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem nowPlayingItem = sameAsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int n = activity.playlist.size();
                // isCancelled is checked on each pass so that the cancel issued in onStop ends the
                // walk between items rather than after the whole playlist.
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    boolean isNowPlayingItem = item.matches(nowPlayingItem);

                    if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // An auto-delete entry whose file is gone or has no file name is
                        // un-pinned; an entry whose file still exists is left untouched and does
                        // not count as a change.
                        if (cacheItem.autoDelete) {
                            // Un-pin files that are gone.
                            boolean fileExists = deviceHasStorage;
                            if (fileExists && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                fileExists = (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                            } else {
                                fileExists = false;
                            }
                            if (!fileExists) {
                                activity.audioCacheService.setAutoDelete(url, false);
                                needUpdate = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Clean up automatially downloaded files when they are gone.
                            boolean fileExists = deviceHasStorage;
                            if (fileExists && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                fileExists = (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                            } else {
                                fileExists = false;
                            }
                            if (fileExists) {
                                activity.audioCacheService.setAutoDelete(url, true);
                            } else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            needUpdate = true;
                        }

                        // cacheState is taken from the cacheItem fetched at the top of this
                        // iteration, after the file checks above may have changed the entry.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A queued download is requested again only when external storage is
                        // writable and the item is remote and not a live stream; local files and
                        // live streams stay queued.
                        if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                // Redo the request.
                                activity.audioCacheService.download(item.uri, false);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                            if (!sameAsPlaylist || !isNowPlayingItem) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                    }

                    // The current item's entry follows the service: STREAMING or PLAYING while it
                    // plays, PAUSED while paused; a stopped service leaves the entry as it is.
                    // This runs even when the URL had no cache entry before.
                    if (sameAsPlaylist && isNowPlayingItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                            }
                            needUpdate = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            needUpdate = true;
                        }
                    }
                }
            } else {
                // There is no audio service.
                int n = activity.playlist.size();
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;

                    if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        if (cacheItem.autoDelete) {
                            // Un-pin files that are gone.
                            boolean fileExists = deviceHasStorage;
                            if (fileExists && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                fileExists = (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                            } else {
                                fileExists = false;
                            }
                            if (!fileExists) {
                                activity.audioCacheService.setAutoDelete(url, false);
                                needUpdate = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Clean up automatially downloaded files when they are gone.
                            boolean fileExists = deviceHasStorage;
                            if (fileExists && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                fileExists = (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                            } else {
                                fileExists = false;
                            }
                            if (fileExists) {
                                activity.audioCacheService.setAutoDelete(url, true);
                            } else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            needUpdate = true;
                        }
                    }
                }
            }
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on UI thread.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast and the unboxing in the
            // test below do not fail; a cancelled task skips the redraw.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (needUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item. For example, title "Song", album "A", no artist, date
     * "1999" and a remote URI U give "Song (A, 1999) U", then wrapped in the listening_to string;
     * without a title the text is just the URI, even for a local item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Create the part of the message that identifies the title,
        // artist, album, year, and URL of the current track.
        String nowPlaying = "";
        if (audioItem != null) {
            String textToShare = audioItem.title;
            if (textToShare != null && textToShare.length() > 0) {
                nowPlaying = textToShare;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part lists album, artist and year in that order, joined by ",
                // ", and is added only when at least one of them is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    String infoText = " (";

                    if (hasAlbum) {
                        infoText += album;
                        if (hasArtist) {
                            infoText += ", " + artist;
                        }
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasArtist) {
                        infoText += artist;
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else if (hasYear) {
                        infoText += year;
                    }
                    infoText += ")";

                    nowPlaying += infoText;
                }

                // Add the file or stream URL.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The result is always passed through the listening_to format, so even a null item yields
        // that string formatted with an empty argument.
        String shareText = getString(R.string.listening_to, nowPlaying);
        return shareText;
    }

    /**
     * Despite the parameter names, the first argument is a REQUEST_* code stored as
     * pendingRequestCode and the second is the list index stored as pendingRequestType; both are
     * kept in fields because the permission result returns later in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int ringtoneType, int clickedItemIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = clickedItemIndex;
        int requestCode = pendingRequestCode;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously*
                // -- don't block this thread waiting for the user's
                // response! After the user sees the explanation, try
                // again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // The positive button reads pendingRequestCode at click time; any other button
                // clears both pending fields so a stale index cannot be used by a later permission
                // result.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio318297.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog by back or outside touch is treated like cancel, clearing
                // the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, so the sound is set at once; the request code picks
            // the RingtoneManager type, for example REQUEST_ALARM_PERMISSION maps to TYPE_ALARM,
            // and the pending fields are cleared afterwards.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.galdevio.radio.Audio318297.PlaylistManager.action.LOAD",
                null, this, Audio318297_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and its listener statistics.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        // A null stats object or the empty sentinel, compared by identity, gives only the item's
        // title and no status text; otherwise the stream's song title is appended after a blank
        // line, and five status lines (online state, current and unique listeners, peak, maximum,
        // bitrate) fill the status field.
        String trackInfo;
        if (stats == null || stats == ListenerStats.empty()) {
            trackInfoTitle = item.title;
            trackInfo = "";
        } else {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = stats.getSongTitle().length() > 0 ?
                    item.title + newline + newline + stats.getSongTitle() : item.title;
            // Any non-zero streamStatus counts as online; only zero selects the offline string.
            trackInfo = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections,
        // and the description always comes from the item.
        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Adds a message to the dialog and displays it
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The task and pending item are cleared before posting, so a rotation after this point
        // does not restart the lookup; the work is posted to the handler so the dialog calls run
        // on the main thread whatever thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so it is rebuilt fresh
                    // by onCreateDialog on the next lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, stats);
                    // The scroll position is reset before showDialog, because onPrepareDialog
                    // posts a scroll to trackInfoScrollY when the description is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label only records whether the item's URI differs from
                    // lastBadHtml.
                    String label;
                    //noinspection ConstantConditions
                    if (isDifferentFromLastBad(item.uri)) {
                        label = "Valid " + 7 + ".html";
                    } else {
                        label = "Invalid " + 7 + ".html";
                    }
                    Analytics.logAction("Audio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * The lookup task is done.
     */
    void resetTrackInfoDialog() {
        trackInfoTask = null;
    }

    /**
     * No lookup is pending any more.
     */
    void notifyTrackInfoChanged() {
        pendingTrackItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void bindTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The activity's playlist and the service's may be the same object or two copies; each gets
     * the mode, and SHUFFLE reorders the activity's copy first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Apply the shuffle mode to the current playlist, if there is one.
        Playlist hostPlaylist = playlist;
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (hostPlaylist != null) {
            hostPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean needsShuffle = false;
            // The service's copy is shuffled only when its order differs from the activity's after
            // that shuffle, or when the activity has no playlist; choosing SEQUENTIAL sets the
            // mode without reordering here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (hostPlaylist != null) {
                    if (!servicePlaylist.hasSameOrder(hostPlaylist)) {
                        needsShuffle = true;
                    }
                } else {
                    needsShuffle = true;
                }
            }
            if (needsShuffle) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Save the shuffle mode for when there
        // is no current playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        // The menu path passes null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the button with the accent colour and keeps its current drawable; every other
     * mode restores the shuffle icon and tints it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the activity's playlist, then the indicator and the
     * stored preference, which resolveRepeatMode reads first afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save the repeat mode for when there
        // is no current playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary colour, ONE_TRACK the
     * repeat-one icon in the accent colour, and ALL_TRACKS the plain icon in the accent colour,
     * applied by the SRC_IN filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            int color;
            switch (mode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int iconColor = ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary);
                    iconView.setColorFilter(iconColor);
                    color = accentColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, so callers must
     * handle BUTTON_POSITIVE and BUTTON_NEGATIVE in the same switch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        Dialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * The views are looked up on first use because this can be called from broadcasts before or
     * after onCreate cached them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button and hide the play button if the
        // current playlist is the playing playlist.
        if (isPlaying && isCurrentPlaylistPlaying()) {
            // Playing. Hide the play button, show the pause button.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Paused or another playlist or no current playlist. Show the
            // play button, hide the pause button.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the current item has a URL that differs from
     * that for the last bad metadata
     */
    private boolean isDifferentFromLastBad(String url) {
        // A null URL always counts as not different; a null lastBadHtml makes any non-null URL
        // different.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Same argument order as requestStoragePermission: a REQUEST_* code and a list index, kept in
     * fields until onActivityResult returns from the system settings screen.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int clickedItemIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = clickedItemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(
                    DialogInterface dialog, int which) {
                switch (which) {
                    // The settings page is opened for this app's package, and its result returns
                    // to onActivityResult under REQUEST_WRITE_SETTINGS, which then continues with
                    // the storage permission step.
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request WRITE_SETTINGS from the system.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galdevio.radio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface
                .OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Copies the playback position and state from the service's playlist
     * into the given playlist and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; when the service holds no
        // playlist, newPlaylist is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // playlist is the field, which the receivers have already set to newPlaylist
                // before calling this. When the service holds a playlist that does not match
                // newPlaylist, the method returns without replacing the service's playlist.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at that index is the
                    // service's current item; otherwise the current item is searched in
                    // newPlaylist, first as an item and then by URI.
                    int standAloneTrackIndex = servicePlaylist.getCurrentIndex();
                    if (standAloneTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(standAloneTrackIndex),
                                    audioService.getCurrentItem())) {
                        // The track index from the stand-alone playlist is not valid.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Look for this track in the playlist.
                            standAloneTrackIndex = newPlaylist.indexOf(currentItem);
                            if (standAloneTrackIndex == -1) {
                                standAloneTrackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            standAloneTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist is not applied, so newPlaylist
                    // keeps its own current index. For example, a current item found at position 5
                    // makes 5 the new current index.
                    if (newPlaylist.isValidIndex(standAloneTrackIndex)) {
                        newPlaylist.setCurrentIndex(standAloneTrackIndex);
                    }
                }
                // The service's playback state is copied into the playlist even when the playlists
                // are the same object.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Displays a message in a short Toast
     */
    private void showToast(String toastText) {
        // Empty or null text is ignored; one Toast is created lazily and reused, so each call
        // updates that toast's text and shows it again.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE means no usable swatch colour: the accent then comes from the primary colour of
     * the toolbar theme, and stays at its current value when no toolbar theme is set. Any other
     * colour becomes the accent directly.
     */
    private void applyThemeColors(int menuColor) {
        if (menuColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                menuColor = accentColor;
            }
        } else {
            accentColor = menuColor;
        }

        // The secondary colour starts equal to the accent and is derived from the toolbar theme
        // only when that theme attribute resolves.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        // Transport buttons, title and time texts take the accent colour; the shuffle and repeat
        // indicators take the secondary colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, item not a live
     * stream, phone service for ringtones; each failure shows a long toast and stops. Only a
     * passing item reaches SetRingtoneService, with its folder and the RingtoneManager type.
     */
    private void setItemAsSound(int clickedItemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // Storage is not available so show a message and return.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // An index outside the playlist leaves item null, which falls through to the "could
            // not get selected item" toast at the end.
            if (playlist.isValidIndex(clickedItemIndex)) {
                item = playlist.getItem(clickedItemIndex);
            }
        } else {
            // Something went wrong. We don't have a playlist.
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                // Live streams can't be set as a sound.
                String message = getString(R.string.unable_to_set_live_stream,
                        getSoundTypeLabel(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            // Only ringtones need telephony; notification and alarm sounds are still allowed on
            // devices without phone service.
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // Devices without phone service can't have a ringtone set.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // Set the item as the selected sound.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            // Something went wrong. We don't have an item.
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and the text is silently dropped while the layout has no
     * such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index is moved even when the service is not yet bound; the play
     * intent is only sent when the adapter has an item at that index and the service is available.
     */
    private void playTrack(int clickedItemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(clickedItemIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(clickedItemIndex);
        }
        if (item != null && audioService != null) {
            // The service gets this activity's playlist before the play intent, so the TRACK_INDEX
            // extra refers to this playlist's positions.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", clickedItemIndex);
            startService(intent);
            // The title view is cleared so that the next setTitleText looks it up again.
            titleView = null;

            // Bind to the service so we can get its status.
            // Unbind from the service in onStop().
            if (!serviceBound) {
                // This bind path runs only when a service reference exists but serviceBound is
                // false, for example after onServiceDisconnected; onServiceConnected then
                // refreshes the UI.
                bindRequested = true;
                // Start or connect to the
                // service.
                this.bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Update the UI.
                updatePlaybackUi();
            }
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, because the receivers compare it
     * against the "no track" string and onSaveInstanceState saves it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + EVENT_NAME;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and the only callers pass the three types handled here.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelResId);
    }

    /**
     * Bound in onStart and in playTrack; the instance comes from the binder's serviceRef, whose
     * get may yield null, so later steps check audioService before use.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the UI now that we have a bound service.
            updatePlaybackUi();

            // The blinker is restarted on connect when the service is already paused on this
            // playlist, because no STATE_CHANGED broadcast arrives for a pause that happened
            // earlier.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    // A non-empty service playlist that matches this one replaces the activity's
                    // copy, so the service, this activity and the adapter share one object. A
                    // different non-empty playlist is left alone, and this screen keeps showing
                    // its own list.
                    if (playlist.matches(otherPlaylist)) {
                        // If the service's playlist is not empty and the same as
                        // this activity's playlist, make the service playlist the playlist.
                        playlist = otherPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            AudioListAdapter trackAdapter = (AudioListAdapter) adapter;
                            trackAdapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    // If the service has no playlist, make this
                    // activity's playlist the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }


                // A pending track from the AutoPlayTrack extra is played at once once a playlist
                // exists, without the stopped-or-paused check that refreshTrackList applies;
                // either request is consumed so it runs only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Update the shuffle and repeat mode indicators.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        // Only the flag is cleared; the audioService reference and bindRequested stay set, so
        // onStart does not bind again until onStop resets bindRequested.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache file named by CACHE_FILENAME becomes current, and the per-activity file
     * name is passed to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrent(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio318297_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    /**
     * A playlist with no tracks yet is built and stored in the manager's static holder before the
     * EXPAND request starts, so the manager has the name, id and modes to fill from the resource
     * arrays.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galdevio.radio.Audio318297.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio318297_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio318297_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318297_track_files);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318297_track_titles);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318297_track_descriptions);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318297_track_types);

        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // branch does not call savePlaylist.
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu does not exist yet, this only sets startProgressWhenReady, and
        // onCreateOptionsMenu shows the spinner later.
        showRefreshSpinner();
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // Set the Playlist to be the displayed play list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio318297));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll index is restored on every refresh, including after a playlist reload.
        restoreListPosition();

        // Pending playback is forced only when the service is stopped, or paused on a different
        // playlist. In every case the request is dropped afterwards.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Force the new playlist to be the playlist and play
                // the given track.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(audioServicePlaylist);
                // For example, if the service is playing another playlist it is neither stopped
                // nor paused, so nothing starts, yet the request is still dropped below.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                // Play the first track.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(audioServicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this fixed preferences file, while list position and player
     * state go to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galdevio.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns the stored value or OFF whenever preferences exist, so the
     * playlist and service fallbacks are reached only when getPrefs returns null; with nothing
     * saved the result is OFF even if the playlist holds another mode.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode: stored preference, else the playlist, else the service,
     * else SEQUENTIAL; with preferences present and nothing saved the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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


    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            String mode = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }


    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0 so restoreListPosition always
            // gets a valid start.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    // The playlist's state and current index are stored next to the scroll
                    // position only when a playlist exists.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when this activity's playlist matches the service's, whether or not anything is
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings permission, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE disables the ringtone option.
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * startProgressWhenReady is saved in the instance state, so a spinner requested during
     * recreation still appears once the menu is built.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call, because onStop clears the field.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Before the player is prepared the duration is unknown, so only the progress is
                // reset and the time texts are left as they were.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only when no real title is displayed yet: the
                    // title view is missing, nothing has been set, or the placeholder is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText = "0:00";
                    // A position or duration of -1 from the service is shown as "0:00" and leaves
                    // the seek bar at zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.formatTime(duration);
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every call; it seeks only for user drags and only
                // while this playlist is still the service's, but always updates the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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
            } else {
                // Without a bound service or with another playlist playing, the controls fall back
                // to a disabled seek bar, zero times, the play button and the "no track" title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent("com.galdevio.radio.Audio318297.PlaylistManager.action.SAVE",
                null, this, Audio318297_PlaylistManager.class);
        intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Pass the playlist to be saved in the static data on this class.
        Audio318297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker leaves the time view visible or invisible depending on its last tick, so the
     * view is forced visible when blinking stops; nothing happens until the time view has been
     * looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second, rescheduling itself only while the service reports it is
     * playing, so the chain ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String positionText;
                    if (seekPosition != -1) {
                        positionText = TimeFormatter.formatTime(seekPosition);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(positionText);
                    } else {
                        positionText = "0:00";
                        // The seek bar also receives -1 here, while the text shows "0:00".
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(positionText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called from the list adapter when the user selects an item.
     */
    @Override
    public void onItemClick(int clickedItemIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored so playTrack never moves
        // the playlist to an invalid position.
        if (clickedItemIndex < 0) {
            return;
        }
        playTrack(clickedItemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio318297");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int clickedItemIndex) {
        if (playlist != null && playlist.isValidIndex(clickedItemIndex)) {
            AudioItem item = playlist.getItem(clickedItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK, clickedItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone, notification, alarm and share entries are added only when their allowed
            // flags are true, and the ringtone entry also needs phone service.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, clickedItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, clickedItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, clickedItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, clickedItemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        boolean trackPlayEvent = false;

        // The item id carries the list index set in onCreateItemContextMenu; NO_POSITION is passed
        // straight to the base class.
        final int clickedItemIndex = item.getItemId();

        if (clickedItemIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_SHOW_TRACK:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(clickedItemIndex);
                        if (trackItem != null) {
                            // Present a dialog and attempt to get the
                            // track metadata.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings permission is checked first; the storage permission
                        // request follows either directly or after the settings screen returns
                        // through onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE_PERMISSION, clickedItemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, clickedItemIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, clickedItemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, clickedItemIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM_PERMISSION, clickedItemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, clickedItemIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        String errorMessage = "";
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(clickedItemIndex);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                // buildNowPlayingText always wraps its text in the listening_to
                                // string, so this fallback to the app name applies only if that
                                // formatted text is empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this,
                                            defaultTitleId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                errorMessage = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            // Something went wrong. We don't have a playlist.
                            errorMessage = getString(R.string.error_no_playlist);
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(Audio318297.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    playTrack(clickedItemIndex);
                    trackPlayEvent = true;
                    break;
                case CAPTION_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        // Pause, stop and reset act only on the row that is the current item of
                        // the playlist the service is using; for any other row these do nothing,
                        // except that reset still clears the cached position.
                        boolean validIndex = samePlaylist && playlist.isCurrentIndex(clickedItemIndex);
                        if (samePlaylist && validIndex) {
                            // Pause the current track in the audio service.
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean validIndex = samePlaylist && playlist.isCurrentIndex(clickedItemIndex);
                        if (samePlaylist && validIndex) {
                            // Stop the current track in the audio service.
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean validIndex = samePlaylist && playlist.isCurrentIndex(clickedItemIndex);
                        boolean redrawList = false;
                        boolean currentlyPlaying =
                                (samePlaylist && validIndex);
                        if (currentlyPlaying) {
                            // Seek the track to 0.
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            // The bound service is rewound directly, and the cached position is
                            // cleared as well so the row shows the track from its start.
                            audioService.seekTo(0);
                            // Update the item's seek position in the file cache.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(clickedItemIndex),
                                        0);
                            }
                            redrawList = true;
                        } else {
                            if (audioCacheService != null) {
                                // Update the item's seek position in the file cache.
                                audioCacheService.setProgress(
                                        playlist.getUri(clickedItemIndex), 0);
                                redrawList = true;
                            }
                        }
                        if (redrawList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(clickedItemIndex);
                        if (audioItem != null) {
                            // Only remote, non-live items can be downloaded; the bound cache
                            // service is used directly, otherwise a DOWNLOAD intent starts it with
                            // auto-play off.
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_THEN_PLAY_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(clickedItemIndex);
                        if (trackItem != null) {
                            if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                // Separate request codes for the play and load PendingIntents keep
                                // the system from treating them as one PendingIntent with
                                // different extras.
                                int requestId = RequestCodes.next();
                                String title = trackItem.title;
                                PendingIntent pendingIntent;
                                Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                                intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", clickedItemIndex);
                                intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.galdevio.radio.extra.PLAYLIST_ID", playlist
                                            .id);
                                }
                                String prefix = Audio318297_PlaylistManager.getActionPrefix();
                                intent.putExtra("com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        prefix);
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.galdevio.radio.extra.TITLE", title);
                                }
                                // The play intent carries a PendingIntent that loads this
                                // activity's saved playlist, so playback started after the
                                // download can find the playlist by its id.
                                Intent loadPlaylistIntent =
                                        Audio318297_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService
                                        (this, RequestCodes.next(),
                                                loadPlaylistIntent, 0);
                                intent.putExtra("com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT",
                                        loadPlaylistPendingIntent);

                                // The play intent is wrapped as a PendingIntent and handed to the
                                // cache service as the intent to fire once the download finishes.
                                pendingIntent = PendingIntent.getService(this, requestId, intent, 0);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(trackItem.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.galdevio.radio.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    trackPlayEvent = true;
                                } else {
                                    Toast.makeText(Audio318297.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Deleting goes through the bound cache service when available, otherwise through
                // a DELETE intent carrying the item's URI.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(clickedItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galdevio.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this menu action does
                // nothing.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(clickedItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Only the play and download-then-play actions log a play event, and only once the
            // switch has run.
            if (trackPlayEvent) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio318297");
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio318297_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when the system settings screen returns; if writing settings is now allowed and a
        // choice is still pending, the flow continues with the storage permission step using the
        // saved code and index.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                // Permission was still refused, so the pending choice is dropped.
                pendingRequestCode = -1;
                pendingRequestType = -1;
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
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play always hands this activity's playlist to the service and starts at its current
        // index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio318297");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local current index moves and the list is redrawn, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the resolved mode rather
            // than the playlist's field.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; for example, with ONE_TRACK stored a
            // tap switches to ALL_TRACKS and shows the "repeating all songs" toast.
            switch (resolveRepeatMode()) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio318297_activity_title);

        // The controls are inflated from the stub with no inflated id, so they keep the ids from
        // their own layout and are found later by findViewById.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // The recycler view is used without a null check here and in several handlers, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = AppUtils.getSourceId(this);
        }

        boolean restoringTrackInfo;
        // Everything that onSaveInstanceState wrote is read back here; restoringTrackInfo becomes
        // true if the info dialog was showing or a lookup was pending.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index passed with the AutoPlayTrack extra is played when the service
            // connects or when the playlist is refreshed, whichever comes first with both present.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file,
        // while a fixed one is built at once from the resource arrays and shown.
        if (!Audio318297_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio318297_track_types,
                    R.array.Audio318297_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the saved playlist if it is older than a day.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_KEY;
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio318297_track_files,
                        R.array.Audio318297_track_titles,
                        R.array.Audio318297_track_descriptions,
                        R.array.Audio318297_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = resolveShuffleMode();
                loaded.repeatMode = resolveRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, a fresh start only recomputes whether the playlist is
            // expandable; a recreated activity keeps the restored flags, and a running expansion
            // shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio318297_track_types, R.array.Audio318297_track_files);
            }
            if (Audio318297_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // White means no toolbar colour is known yet; onToolbarSwatchReady applies the real colour
        // later.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position; OK and cancel both clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup task and forgets the
                // pending item, so rotation does not restart it; with no task running, the dialog
                // is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown always with its icon only when shareMenuVisible is true;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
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
        // The refresh item is kept only for expandable playlists, and its reference is what
        // showRefreshSpinner and hideRefreshSpinner use; a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled so its callback cannot post a dialog after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because refreshTrackList restores it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio318297");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu items are handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // A prepared service supplies the share text from its now-playing title plus the
                // URI of a remote current item; otherwise the current item of the activity's
                // playlist is used, and with neither the app name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId)) : nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle items return false after applying the mode, so the base class also
                // receives the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current index are saved on every pause, so they
        // survive the activity being killed while in the background.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Shows or hides one heading, divider and text group of the track info dialog.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set, from the trackInfo* fields
            // that fillTrackInfo wrote or onCreate restored.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams use the listener-statistics task unless their URI matches
                // lastBadHtml, in which case the dialog is shown at once with empty statistics.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastMetadataTask statsTask = new ShoutcastMetadataTask(new TrackLoadListener(this, item));
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingTrackItem = item;
                MetadataResultListener metadataCallback = new MetadataResultListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the item URI; for example,
                        // folder "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
                        // folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask urlTask = new FileInfoTask(metadataCallback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Reached only when no item is pending, for example after the lookup state was
            // cleared; the user gets the "unable to get info" runnable and the error is logged.
            if (handler != null) {
                handler.post(new UnableToGetInfoRunnable(this));
            }
            Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the resolved modes, so they match the indicators even
        // when the playlist holds other values.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (resolveRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted first result sets the sound for the index saved in pendingRequestType; a
        // denial does nothing, and the pending fields are cleared in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked on restart: an EXPANDED status triggers a new
        // expansion, a SAVED one a reload if the file is older than a day, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio318297_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Marks that a configuration change is under way; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so a lookup interrupted by recreation is started again by
        // onPrepareDialog.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read from the dialog's view only while the info dialog is
        // showing; otherwise the previous trackInfoScrollY is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested prevents a second bind while the first connection is still pending; onStop
        // resets it after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galdevio.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if it is not already registered, matching
        // the unregistering in onStop.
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
            IntentFilter filter = new IntentFilter("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galdevio.radio.Audio318297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The UI is refreshed once on start; if the service is not yet connected this shows the
        // stopped state until onServiceConnected refreshes it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio318297_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled so its worker stops between items and onPostExecute
        // skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        // View references are dropped so the next updates look them up again in the current
        // layout.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int menuColor) {
        // -1 means the swatch has no background colour, and the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(menuColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    static protected final String EVENT_NAME = "event";

    /**
     * Preference keys; the two mode keys go to the shared preferences file, the rest to this
     * activity's own preferences.
     */
    static protected final String PREF_REPEAT_MODE = "REPEAT_MODE";
    static protected final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    static protected final String PREF_PLAYER_STATE = "playerState";
    static protected final String PREF_CURRENT_TRACK = "currentTrack";
    static protected final String LIST_INDEX = "listIndex";

    /**
     * Name given to the playlist built from resources; the playlist file name is what load and
     * save requests send to the manager.
     */
    static protected final String PLAYLIST_KEY = "Audio318297/playlist_7";
    static protected final String PLAYLIST_FILENAME = "Audio318297_playlist.json";
    final static protected String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Ids for the deprecated managed dialogs, handled in onCreateDialog and onPrepareDialog.
     */
    final private static int DIALOG_TRACK_INFO = 2;
    final private static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids; the group picks the action in onContextItemSelected, while the item
     * id carries the list index.
     */
    final private static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    final private static int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    final private static int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    final private static int CONTEXT_MENU_GROUP_SHARE = 4;
    final private static int CONTEXT_MENU_GROUP_SHOW_TRACK = 6;
    final private static int CONTEXT_MENU_GROUP_DOWNLOAD_THEN_PLAY_FILE = 11;
    final private static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    final private static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    final private static int CONTEXT_MENU_GROUP_PLAY = 14;
    final private static int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    final private static int CAPTION_GROUP_PAUSE = 16;
    final private static int CONTEXT_MENU_GROUP_STOP = 17;
    final private static int CONTEXT_MENU_GROUP_RESET = 18;
    final private static int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Permission request codes double as the values stored in pendingRequestCode; the
     * write-settings activity request uses a separate code handled in onActivityResult.
     */
    final private static int REQUEST_RINGTONE_PERMISSION = 1;
    final private static int REQUEST_NOTIFICATION_PERMISSION = 2;
    final private static int REQUEST_ALARM_PERMISSION = 3;
    final private static int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sInitialized = true;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTitleText, saved across recreation and compared against the "no
     * track" string by the receivers.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata lookup is pending; set by the context menu, consumed in onPrepareDialog
     * and cleared when the result is shown or cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against item URIs to choose between fetching statistics and showing an empty
     * result; volatile because it may be written from outside the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Set when playback of the first track should start once both a playlist and the service are
     * available; it is cleared after one attempt.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int defaultTitleId = -1;
    /**
     * Pending ringtone request code and list index, kept across the settings screen and the
     * permission dialog; -1 means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayMode podcastMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Both colours start as a partly transparent white and are replaced by applyThemeColors.
     */
    private int accentColor = Color.WHITE & 0xDFFFFFFF;
    private int secondaryColor = Color.WHITE & 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index to play automatically, read from the AutoPlayTrack extra; -1 means none, and it
     * is reset after its one use.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Blinks the current-time view while paused: each tick shows it when titleBlinkVisible is
     * true, hides it otherwise, then flips the flag.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // See if titleBlinkVisible is true.
            // If so, then the text view should be visible.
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
}
