/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, rewind,
 * download, cancel, delete or share it. The activity binds to AudioService for playback and to
 * AudioCacheService for download status and saved positions in onStart, and releases both in
 * onStop. Over the same span it registers three local broadcast receivers, for the audio service,
 * the cache service and the file downloader. playlist and trackIndex select the shown episode and
 * are shared by every path, while audioService and cacheService can be null at any moment, so
 * nearly every method checks them first. loadTrack fills the views, and updateSeekBar,
 * syncWithService, the menu updaters and the receivers keep buttons, seek bar, status text and
 * menu items matching the service state.
 */
package com.galdevio.radio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The activity never plays audio itself: play, pause, stop and seek go either to the bound
 * AudioService or as intents through startService. Download, cancel and delete go to
 * AudioCacheService directly when it is bound, or as intents when it is not, so user actions still
 * work before a binding completes.
 */
@SuppressWarnings("Convert2Lambda")
public class Podcast22966_Episode extends AndromoActivity {

    /**
     * Static, so one value serves every instance. It gates the download-and-play and download
     * entries of the context menu and the cache items that onPrepareOptionsMenu shows;
     * updateCacheMenuItems does not read it.
     */
    private static boolean downloadsEnabled;

    /**
     * Stays -1 until onCreate looks up the source id; it is only used to build the analytics label
     * in loadTrack.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. loadTrack sets it only
     * after the item lookup succeeds, so a bad index leaves the previous episode on screen.
     * onSaveInstanceState writes it under "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;
    /**
     * Once the audio service connects, this can be replaced by the service's own Playlist object,
     * so later reads of its current index and player state follow the service. The code compares
     * playlists with matches() rather than by reference.
     */
    private Playlist playlist;
    private boolean shareEnabled = false;
    /**
     * Replaced in onStart by the preference value. Play clicks pass it to startPlayback, where it
     * only matters for a remote episode that is not cached: STREAM streams it, any other mode
     * downloads it first.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * audioServiceBound turns true only in onServiceConnected. audioServiceBinding turns true as
     * soon as bindService is requested, so onStart does not bind a second time while a connection
     * is pending; onStop clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private TextView totalTimeView;
    private TextView statusView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Assigned in the instance initializer below; updateSeekBar and the runnable itself post it on
     * the seek bar with a 1000 ms delay.
     */
    private Runnable positionUpdater;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * The four menu items stay null until onCreateOptionsMenu runs, so every method that toggles
     * them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private ProgressBar downloadProgress;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioCacheService cacheService;
    /**
     * cacheBindRequested blocks a second bind while one is pending and cacheServiceBound records a
     * completed one; onStop clears both after unbinding.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    /**
     * Static and created once, so every instance shares the same reachability checker.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Created on the thread that builds the activity; the delete broadcast uses it to restore the
     * status text 4500 ms later.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the text views; applyToolbarColor replaces it, but
     * keeps this starting value if the theme attribute cannot be resolved.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Kept as fields so updatePlayPauseButtons can swap the same two instances on the buttons
     * container without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Connection to AudioService. On connect it reconciles the shown playlist with the service's:
     * a matching one is adopted, a different one replaces the service's only when the service is
     * not preparing, playing or paused, and with no local playlist the service's own is adopted
     * when it belongs to this class.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // The binder holds a reference that can already be cleared; in that case the method
            // returns without marking the service bound.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            if (audioService == null)
                return;

            audioServiceBound = true;

            // Runs before the playlist sync, so the seek bar at first reflects whatever the
            // service already plays.
            updateSeekBar();

            if (playlist != null) {
                // sync the playlist shown here with the one in the service

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Adopting the service's object means the service's current index and player
                    // state are read from the same instance the service updates.
                    if (playlist.matches(servicePlaylist)) {

                        // same playlist as the service has, so use the service's one
                        playlist = servicePlaylist;

                    } else {

                        // a different playlist: leave the service alone while it is
                        // preparing, playing or paused

                        if (servicePlaylist.playerState == AudioService.PlaybackState.Preparing
                                ||  servicePlaylist.playerState == AudioService.PlaybackState.Playing
                                ||  servicePlaylist.playerState == AudioService.PlaybackState.Paused) {
                            // nothing to do
                        } else {
                            // Reached when the service is in any other state, such as stopped, so
                            // this screen's playlist takes over without interrupting playback.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                } else {

                    // the service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Requests a new onPrepareOptionsMenu pass so the goto-current-track item is
                // recomputed against the synced playlist.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Restarts the blinking time display when the shown track is the playlist's
                    // current one and the service is paused on that same item, matching what
                    // syncWithService shows for a paused state.
                    if(playlist.getCurrentIndex() == trackIndex
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null) {
                            if(audioItem.matches(audioService.getCurrentItem())){
                                startBlink();
                            }
                        }
                    }
                }

            } else {

                // no playlist shown yet: reuse the service's playlist if it belongs to this activity

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0) {

                    // A service playlist is adopted only if it was set with player type 2 and
                    // names this class, either exactly or through name. The screen then
                    // shows the service's current track.
                    if (audioService.playerType == 2) {

                        // For example, a service playlist whose id equals this class's full name,
                        // or whose name is a substring of it such as "Podcast22966", is adopted
                        // and its current track shown.
                        String thisClassName = Podcast22966_Episode.this.getClass().getName();
                        if (thisClassName.equals(servicePlaylist.id)
                                || thisClassName.contains(servicePlaylist.name)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }

                    }

                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {


            // Clears the service reference so every method that checks audioService for null stops
            // calling into it.
            audioServiceBound = false;
            audioService = null;

        }
    };
    /**
     * Connection to AudioCacheService. It loads the caches, then refreshes the status text, the
     * saved position and the cache menu items for the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // Set before the null check, so even with a cleared reference onStop still unbinds.
            cacheServiceBound = true;

            if (cacheService == null)
                return;

            // tell the cache service to load the shared and the podcast caches
            cacheService.setCurrent("audio_cache.dat");
            // Called after setCurrent; onStart repeats the same two calls in the same order when
            // the service is already bound.
            cacheService.mergeAndDelete("Podcast22966_cache.dat");

            if (playlist != null) {

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {

                    // The cache service could not be queried before this point, so the status text
                    // is filled in now.
                    updateStatusFor(audioItem.uri);

                    // When the service is already on this very track its live position, shown by
                    // updateSeekBar, wins; otherwise the stored position from the cache is put on
                    // the seek bar.
                    boolean resumingAudio = audioService != null
                            && playlist.matches(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex;

                    if (!resumingAudio) {
                        restoreProgress(audioItem.uri);
                    }
                }

                // Download, cancel and delete visibility depends on cache state, which was unknown
                // until now.
                updateCacheMenuItems();
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Clearing the reference makes the cache-backed helpers fall back to NONE or false.
            cacheServiceBound = false;
            cacheService = null;

        }
    };

    /**
     * Looks up the seek bar on first use; onStop clears the field, so the next call looks it up
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's state for the file unless it is NONE. For example, DOWNLOADED is
     * shown as is, while NONE or an unbound cache service gives the fallback, such as PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String audioFile, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState state = cacheService != null
                ? cacheService.getStatus(audioFile) : CacheItem.CacheState.NONE;
        return (state != CacheItem.CacheState.NONE) ? state : fallbackState;
    }

    /**
     * Uses the playMode field, so a click follows the user's default play mode, whereas the
     * context menu's stream entry always passes STREAM.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // bound to the play button and the music controls

            startPlayback(playMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast22966");
        }
    }

    /**
     * pausePlayback does nothing unless the service is on the shown track, so a stray click on
     * another track's screen is ignored.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // bound to the pause button and the music controls

            pausePlayback();

        }
    }

    /**
     * Sets tintColor from the theme when given -1, otherwise from the given color, then applies it
     * to the player icons and the time, status, track and date texts. SRC_IN draws the tint only
     * where the icon has pixels, so the icon shape is kept and recolored.
     */
    private void applyToolbarColor(int dominantColor) {

        if (dominantColor == -1) {

            // -1: use the color from the toolbar theme

            int defaultToolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A zero id means the theme does not define the attribute, and tintColor keeps its
            // previous value.
            if (defaultToolbarThemeResId != 0) {

                Context defaultToolbarContext = ThemeUtils.getThemedContext(this, defaultToolbarThemeResId);
                int foregroundLuminanceHint = ThemeUtils.getPrimaryColor(defaultToolbarContext);

                tintColor = foregroundLuminanceHint;

            }

        } else {

            int foregroundLuminanceHint = dominantColor;

            tintColor = foregroundLuminanceHint;

        }

        // The play and pause buttons are ImageButtons, so the ImageView cast works for the color
        // filter.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView currentTotal = (TextView)findViewById(R.id.time_total);
        if (currentTotal != null) {
            currentTotal.setTextColor(tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }

    }

    /**
     * Starts the service as well as binding it, so playback keeps running after onStop unbinds.
     * When already bound it only refreshes the seek bar, because the existing connection will not
     * call onServiceConnected again.
     */
    private void startPlaybackService(Intent intent) {

        startService(intent);

        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, 0x01);
        } else {
            updateSeekBar();
        }

    }

    /**
     * Skips ids already in the menu; onCreateContextMenu can reach the same id from more than one
     * condition.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    // tell the user what is happening with the cached file
    private void showStatus(CacheItem.CacheState status) {

        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (status == CacheItem.CacheState.STOPPED
                    || status == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    // starts the current track at the position stored in the cache service seekbar
    private void startPlayback(PlayMode playMode) {

        // Returns without doing anything when no playlist is loaded or the shown index is outside
        // it.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Hands this playlist to the service before the item checks, with auto-play on, so the
        // service's track index lines up with the TRACK_INDEX extra sent below.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Local files and assets always play directly, whatever the play mode and whether or not
        // the cache service is bound.
        if (audioItem.isLocalFile() || audioItem.isAsset()) { // play something local

            Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class)
                    .putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex)
                    .putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);

            // The seek bar position is in milliseconds, since loadTrack sets its maximum to the
            // duration times 1000. Storing it in the cache keeps restoreProgress in step with what
            // is sent.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.galdevio.radio.extra.SEEK_TO", seekPosition);
            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, seekPosition);
            }

            showStatus(CacheItem.CacheState.PLAYING);

            startPlaybackService(intent);

        } else if (!audioItem.isLiveStream() && audioItem.isRemote()) { // play a download

            if (cacheService != null) {

                // A cached remote episode plays from the cache in every play mode.
                if (cacheService.isCached(audioItem.uri)) {

                    // already in the cache, play it from there

                    Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class)
                            .putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex)
                            .putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.galdevio.radio.extra.SEEK_TO", seekPosition);
                    cacheService.setProgress(audioItem.uri, seekPosition);

                    // in order to keep the UI in sync, we need to do this
                    CacheItem.CacheState state = (audioService != null
                            && isCurrentFile(audioService.getCurrentItem().uri)
                            && audioService.isStreaming())
                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                    showStatus(state);

                    startPlaybackService(intent);

                } else if (playMode == PlayMode.STREAM) {

                    // not downloaded yet, so stream it

                    Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class)
                            .putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex)
                            .putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.galdevio.radio.extra.SEEK_TO", seekPosition);
                    cacheService.setProgress(audioItem.uri, seekPosition);

                    // in order to keep the UI in sync, we need to do this
                    CacheItem.CacheState state = (audioService != null
                            && isCurrentFile(audioService.getCurrentItem().uri)
                            && audioService.isPlayingFromCache())
                            ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                    showStatus(state);

                    startPlaybackService(intent);

                } else {

                    // download the file first

                    if (canDownload(audioItem.uri)) {

                        String fromUri = audioItem.uri;

                        if (fromUri != null && fromUri.length() > 0) {

                            if (StorageUtils.isExternalStorageAvailable()) {

                                // The position is stored before the download starts, so playback
                                // launched after the download begins where the seek bar was.
                                cacheService.setProgress(audioItem.uri, getSeekPosition());

                                // The pending intent starts playback of this track once the
                                // download finishes; a false return means the download did not
                                // start, so the user sees an error.
                                if (!cacheService.startDownload(fromUri, false, true, Podcast22966.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // Remote episodes cannot be streamed, played from cache or downloaded without the
                // bound cache service, so the user is told instead.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Keeps exactly one of play and pause visible and points the buttons container's click at the
     * matching action, so a tap on the controls area toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Any status other than the four listed, such as NONE, STREAMING or PAUSED, allows a download;
     * no bound service means false.
     */
    private boolean canDownload(String audioFile) {

        // a file can be downloaded unless it is queued, downloading,
        // downloaded or playing

        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState status = cacheService.getStatus(audioFile);

        return (status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Shows the episode at the given index: title, "x of y" position, date, description, status,
     * saved position and duration, then refreshes menus and syncs with the service. A missing
     * playlist or an index with no item returns before trackIndex changes.
     */
    private void loadTrack(int trackIndex) {

        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String episodeTitle = audioItem.title;
        String episodeDescription = audioItem.description;
        String episodeDate = "";
        // A parseable date is shown as an abbreviated time span relative to now, with minute
        // resolution; a date string that does not parse is shown as it is.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            String dateStr = audioItem.date;
            Date date = DateParser.parse(dateStr);
            Date today = new Date();
            if (date != null) {
                episodeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                episodeDate = dateStr;
            }
        }

        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(episodeTitle);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The text is built from the one-based position and the playlist size; for example,
            // index 0 in a 12-item playlist passes 1 and 12.
            String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackString);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (episodeDate != null && episodeDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(episodeDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no-description text, so the view is never left with the
            // previous episode's text.
            descriptionText.setText((episodeDescription != null) ? episodeDescription : getString(R.string.no_description));
        }

        String artistStr = "";

        TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if (artistStr.length() > 0) {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistStr);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Updates the status line only when the cache service is bound; otherwise the previous
        // text stays.
        updateStatusFor(audioItem.uri);

        // this will hide the progress bar if the file is not downloading
        if (cacheStatusOf(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreProgress(audioItem.uri);

        // The duration is read as seconds: 1800 shows as formatSeconds(1800) and sets the seek bar
        // maximum to 1,800,000 ms. Zero or a negative duration leaves both the total time and the
        // maximum unchanged.
        if (audioItem.duration > 0) {
            showTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Run after trackIndex has changed, because the goto and cache items and the play controls
        // all depend on which track is shown.
        updateGotoItem();
        updateCacheMenuItems();
        syncWithService();

        getActivityTitleForAnalytics();
        // Labels the event with the app name for podcastId, and the episode title as the value.
        Analytics.logEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")",
                "Show Track",
          episodeTitle);

    }

    /**
     * True only when the service is bound and runs a playlist that matches this one; the track may
     * differ.
     */
    private boolean isPlaylistActive() {

        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        } else {
            return false;
        }

    }

    private boolean isDownloading(String audioFile) {

        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState status = cacheService.getStatus(audioFile);

        return (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares the shown index with the playlist's own current index; isCurrentTrackPlaying
     * compares it with the service's track index instead.
     */
    private boolean isCurrentTrack() {

        return playlist != null && playlist.getCurrentIndex() == trackIndex;

    }

    /**
     * QUEUED and DOWNLOADING are the two states in which cancelling applies; no bound service
     * gives false.
     */
    private boolean isQueuedOrDownloading(String audioFile) {

        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState status = cacheService.getStatus(audioFile);

        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);

    }

    /**
     * Requires both the same playlist and the same track in the service; this is the test that
     * guards pause, seek and the pause and stop menu entries.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * A null or empty url never counts as current, so events for an unset file are ignored even
     * when no episode is loaded.
     */
    private boolean isCurrentFile(String audioFile) {
        return audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFileUrl());
    }

    /**
     * Falls back to NONE when the cache service is not bound, which loadTrack treats as not
     * downloading.
     */
    private CacheItem.CacheState cacheStatusOf(String audioFile) {
        if (cacheService != null) {
            return cacheService.getStatus(audioFile);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Pauses only when the service plays the shown track. The cache entry is marked PAUSED first,
     * then a PAUSE intent goes to the service rather than a direct call.
     */
    private void pausePlayback() {

        boolean pausingMusic = audioService != null
                                && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;

        if (pausingMusic) {

            if (cacheService != null) {
                // playback status for this file is on pause now
                cacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.galdevio.radio.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));

        }
    }

    /**
     * Gives 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void showStatusText(String statusText) {

        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(statusText);
        }

    }

    /**
     * Uri of the shown episode, or an empty string when no playlist or item is available; the
     * receivers compare broadcast uris against this value.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    private void updateStatusFor(String audioFile) {
        if (cacheService != null) {
            showStatus(cacheService.getStatus(audioFile));
        }
    }

    /**
     * Looks up the progress bar once and keeps the reference; the downloader receiver shares the
     * same field.
     */
    private void hideDownloadProgress() {

        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Only a stored position above zero is applied; zero or less leaves the seek bar and current
     * time unchanged.
     */
    private void restoreProgress(String audioFile) {

        if (cacheService != null) {

            int seekPosition = cacheService.getProgress(audioFile);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                showCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
        }

    }

    /**
     * Shows the goto item when the service runs this playlist, a track is shown and it is not the
     * playlist's current track. The menu is invalidated only when visibility changes, so repeated
     * calls do not keep requesting menu preparation.
     */
    private void updateGotoItem() {

        if (gotoCurrentItem != null) {
            boolean currentlyVisible = gotoCurrentItem.isVisible();
            boolean showGotoItem = audioService != null
                                && trackIndex != -1
                                && isPlaylistActive()
                                && !isCurrentTrack();
            if (currentlyVisible != showGotoItem) {
                gotoCurrentItem.setVisible(showGotoItem);
                supportInvalidateOptionsMenu();
            }
        }

    }

    private void showTotalTime(String timeText) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }

    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only if one
     * changed. For example, a remote uncached episode in DOWNLOADING shows cancel and hides
     * download and delete. Unlike onPrepareOptionsMenu it ignores downloadsEnabled and tests only
     * DOWNLOADING for cancel, not QUEUED.
     */
    private void updateCacheMenuItems() {

        boolean optionsMenuInvalidated = false;

        // Without the cache service or a playlist no cache action applies, so visible items are
        // hidden.
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsMenuInvalidated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsMenuInvalidated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsMenuInvalidated = true;
            }
        } else {
            String audioFile = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // The download and cancel items both require a remote episode that is not yet cached.
            boolean canDownload = audioItem != null && audioItem.isRemote() && !cacheService.isCached(audioFile);
            if (downloadItem != null) {
                boolean shouldBeVisible = canDownload && canDownload(audioFile);
                if (downloadItem.isVisible() != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    optionsMenuInvalidated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean shouldBeVisible = canDownload && isDownloading(audioFile);
                if (cancelDownloadItem.isVisible() != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    optionsMenuInvalidated = true;
                }
            }
            if (deleteItem != null) {
                // Delete applies only to a remote episode already in the cache.
                boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && cacheService.isCached(audioFile);
                if (deleteItem.isVisible() != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    optionsMenuInvalidated = true;
                }
            }
        }

        if (optionsMenuInvalidated) {
            supportInvalidateOptionsMenu();
        }

    }

    /**
     * Caches the view after the first lookup; the blink timer toggles this same view.
     */
    private void showCurrentTime(String timeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }

    }

    /**
     * Maps the service's playback state onto the controls with the same rules the state-change
     * broadcast uses: playing stops the blink and shows the cache status or PLAYING, paused
     * blinks, stopped resets the bar, and preparing shows buffering for an uncached remote item.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                String currentFileUrl = getCurrentFileUrl();
                CacheItem.CacheState state = resolveCacheStatus(currentFileUrl, CacheItem.CacheState.PLAYING);
                showStatus(state);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                showStatus(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                String currentFileUrl = getCurrentFileUrl();
                CacheItem.CacheState state = resolveCacheStatus(currentFileUrl, CacheItem.CacheState.STOPPED);
                showStatus(state);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (cacheService == null || !cacheService.isCached(audioItem.uri)) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the seek bar and the current time back to zero; a missing bar still resets the time
     * text.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");

    }

    /**
     * Fills the seek bar from the service's live position and duration when the service is
     * prepared on the shown track, otherwise from the position stored in the cache service. It
     * then installs the drag listener and sets the play and pause buttons.
     */
    private void updateSeekBar() {

        // Looked up on every call, unlike getSeekBar, so the field is valid again after onStop
        // cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        boolean currentTrackPlaying = (playlist != null && playlist.matches(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);

        // if the audio service is running the currently-shown track, show
        // its position and duration

        if (audioService.isPrepared() && currentTrackPlaying) {

            seekBar.setMax(audioService.getDuration());

            int seekPosition = audioService.getPosition();
            String seekText = "0:00";

            if (seekPosition > 0) {
                seekText = TimeFormatter.formatTime(seekPosition);
                seekBar.setProgress(seekPosition);
            } else {
                seekBar.setProgress(0);
            }
            showCurrentTime(seekText);

            int totalDuration = audioService.getDuration();
            String totalText = "0:00";

            if (totalDuration > 0) {
                totalText = TimeFormatter.formatTime(totalDuration);
            }

            showTotalTime(totalText);

            if (audioService.isPlaying()) {
                // Starts the one-second polling that moves the bar while playback runs.
                seekBar.postDelayed(positionUpdater, 1000);
            }

        } else {

            // Not on the shown track or not prepared: the stored position stands in, so the bar
            // shows where this episode would resume.
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (cacheService != null && audioItem != null) {

                int progressSeconds = cacheService.getProgress(audioItem.uri);

                String currentTimeText = "0:00";

                if (progressSeconds > 0) {
                    seekBar.setProgress(progressSeconds);
                    currentTimeText = TimeFormatter.formatTime(progressSeconds);
                } else {
                    seekBar.setProgress(0);
                }

                showCurrentTime(currentTimeText);

            } else {
                seekBar.setProgress(0);
            }

        }

        // Reacts only to user drags. The service seeks only when it plays the shown track, but the
        // position is always stored in the cache, so the next play starts there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser && audioService != null) {

                    boolean currentTrackPlaying = (playlist != null && playlist.matches(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex);

                    if (currentTrackPlaying) {
                        audioService.seekTo(progress);
                    }

                    showCurrentTime(TimeFormatter.formatTime(progress));

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFileUrl(), progress);
                    }

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The pause button shows only when the service is playing and it is the shown track; any
        // other track's playback shows play.
        boolean playing = audioService.isPlaying()
                        && currentTrackPlaying;

        updatePlayPauseButtons(playing);

    }

    // toggles the current time view to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });

    {
        // While the service plays or is paused, it copies the service position onto the bar if the
        // service is on the shown track. It reposts itself after 1000 ms only while playing, so a
        // pause, stop or unbind ends the chain.
        positionUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null && audioService != null
                        && (audioService.isPlaying() || audioService.isPaused())) {

                    boolean currentTrackPlaying = (playlist != null && playlist.matches(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex);

                    if (currentTrackPlaying) {

                        int seekPosition = audioService.getPosition();

                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            showCurrentTime(TimeFormatter.formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }

                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }

                }
            }
        };
    }

    /**
     * Starts the blinking used for the paused state; the field is set at construction, so the
     * check only guards against it being cleared.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs currentTimeView, and leaves the view visible, so a blink stopped while the view was
     * hidden does not keep the time invisible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also called before analytics events, but the events are logged with fixed labels rather
        // than with this value.
        return getString(R.string.Podcast22966_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activities are listed in a string array resource rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen for the base activity.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker, so all instances share one result source.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {

        this.finish();

        super.onBackPressed();
    }

    /**
     * Handles the context menu entries built in onCreateContextMenu, whose ids 11 to 19 match the
     * cases here. Entries that break (11, 14 and 15) fall through to the play analytics event;
     * every other handled entry returns at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent intent;

        switch (menuItem.getItemId()) {

            // Download and play: the cache service downloads the file and fires a pending intent
            // that plays this track when done.
            case 11:

                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }

                // request code for the autoplay PendingIntent
                int autoPlayRequestCode = RequestCodes.next();

                // A fresh request code from RequestCodes.next keeps this PendingIntent distinct
                // from earlier ones with the same target.
                PendingIntent playIntent = Podcast22966.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, autoPlayRequestCode);

                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
                } else {
                    // not bound yet: ask the cache service by intent
                    intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
                    intent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                break;

            // Plain download without auto-play; the intent path sets AUTOPLAY false and adds no
            // play intent.
            case 12:

                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    // not bound yet: ask the cache service by intent
                    intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel needs the bound service; with none it is silently skipped.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case 14:
                startPlayback(PlayMode.STREAM);
                break;

            case 15:
                // play was clicked
                startPlayback(playMode);
                break;

            // Pauses only when the shown track is the one the service runs.
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            // Stops through a STOP intent, and only when this playlist is the one the service
            // runs.
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.galdevio.radio.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true; 

            case 18: // rewind; this is a "seek to beginning of file"

                if (isPlaylistActive()) {

                    audioService.seekTo(0);

                    // The stored position is reset for the playlist's current item, which may
                    // differ from the shown track, while the seek bar is reset only when the shown
                    // track is the playing one.
                    if (cacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if (trackItem != null) {
                            cacheService.setProgress(trackItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }

                }
                return true;

            // Delete, with an intent fallback to the cache service when it is not bound.
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFileUrl());
                } else {
                    // not bound yet: ask the cache service by intent
                    intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode",
                "Play",
                "Podcast22966");

        return true;

    }

    /**
     * Inflates the player controls into the stub, wires the play and pause buttons and their
     * context menus, restores the track index, loads the ad, routes volume keys and applies the
     * theme tint. Services and receivers are not touched here; onStart handles them.
     */
    @Override
    public void onCreate(Bundle instanceState) {

        super.onCreate(instanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22966_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View stubResult = stub.inflate();
            // If inflation yields nothing, the stub is hidden so no empty area is left.
            if (stubResult == null) {
                stub.setVisibility(View.GONE);
            }

        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // The same button gets both a click listener and a long-press context menu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView); // this allows you to long-click the player
        }

        if (podcastId == -1) {
            // Looked up once per instance; the value is used only for the analytics label.
            podcastId = AppUtils.getSourceId(this, "com.galdevio.radio.Podcast22966");
        }

        if (instanceState != null) {

            // Restores the shown index saved by onSaveInstanceState; the episode itself loads in
            // onStart, where playlist is fetched.
            trackIndex = instanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }

        }

        if (playlist != null && trackIndex == -1) {

            Intent intent = getIntent();

            if (intent != null) {

                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast22966_PlaylistManager.getCurrentPlaylist();

                loadTrack(intentTrackIndex);

            }

        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the toolbar theme's color; onToolbarSwatchReady may later replace it.
        applyToolbarColor(-1);

    }

    /**
     * Builds the long-press menu from current state, and adds entries only when both the cache
     * service and a playlist are present. A remote uncached episode gets download, cancel and
     * stream choices, and any other episode gets play, pause and stop. Rewind and delete are added
     * after either branch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    android.view.ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {

            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentFileUrl()));

            // For example, a remote uncached episode with status NONE gets download-and-play and
            // download when downloadsEnabled is set, plus stream, and no cancel.
            if (isDownloadable) {

                if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String audioFile = getCurrentFileUrl();

                boolean noneOfThese;
                if (cacheService != null) {
                    CacheItem.CacheState status = cacheService.getStatus(audioFile);
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused; QUEUED, CANCELLED or ERROR still allow it.
                    noneOfThese = (status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED);
                } else {
                    noneOfThese = false;
                }

                if (noneOfThese) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying()
                        && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            } else if (audioService == null) {

                // without the service this cannot be the current track playing

                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

            } else {

                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            }

            // Rewind is offered only after the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isCached(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }

        }

    }

    /**
     * Inflates the options menu and keeps references to the goto and cache items, so the updaters
     * can toggle them later without a menu lookup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // shareEnabled starts false and nothing in this class changes it, so the share item is
        // removed.
        if (shareEnabled) {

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

        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * Handles a new launch of an existing instance. A null playlist from the manager keeps the old
     * one, and a missing TRACK_INDEX leaves the shown episode unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {

            setIntent(intent);
            Playlist newPlaylist = Podcast22966_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

    }

    /**
     * Handles the options menu. Preferences and share break out of the switch to start the built
     * intent; every other case returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        Intent intent;
        String title;
        String shareSubText;

        switch (menuItem.getItemId()) {

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    // not bound yet: ask the cache service by intent
                    intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current track; -1 or no playlist shows a toast naming which
            // of the two was missing.
            case R.id.goto_current_track:
                int errorResId = 0;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    } else {
                        errorResId = R.string.no_current_track;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            // Same steps as the rewind context entry: the service seeks to zero, and the stored
            // position of the playlist's current item is reset.
            case R.id.rewind: // rewind; this is a "seek to beginning of file"

                if (isPlaylistActive()) {

                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }

                }
                return true;

            // Builds "Title (Artist, Album, Date) uri" with only the parts present. For example,
            // artist "A" without album and with a parseable date gives "Title (A, <date>) uri",
            // and album "B" alone gives "Title (B) uri". A date that does not parse adds nothing.
            case R.id.share: // share

                shareSubText = "";

                title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // "Title (Artist, Album, Date) url"

                        String episodeTitle = audioItem.title;
                        String artistStr = audioItem.artist;
                        String albumStr = audioItem.album;
                        String dateStr = audioItem.date;
                        boolean hasArtist = artistStr != null && artistStr.length() > 0;
                        boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                        boolean hasDate = dateStr != null && dateStr.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = episodeTitle + " (";
                            if (hasArtist) {
                                details = details + artistStr;
                                if (hasAlbum) {
                                    details = details + ", " + albumStr;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        details = details
                                                + ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + albumStr;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        details = details
                                                + ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    details = details
                                            + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle = details + ")";
                        }
                        shareSubText = episodeTitle + " ";
                        shareSubText += audioItem.uri;
                    }
                    title = shareSubText;
                }

                // ask the user which app to share with

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The chosen text goes into the listening_to template, and the SEND intent lets
                // the user pick the receiving app.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                break;

            // Stop goes to the service as an intent, and only when this playlist is the active
            // one.
            case R.id.stop:

                if (isPlaylistActive()) {

                    startService(new Intent("com.galdevio.radio.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));

                }
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }

        startActivity(intent);

        return true;

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    /**
     * Sets visibility just before the menu shows. Goto appears when the service runs this
     * playlist, its current index is not -1 and it differs from the shown track. The cache items
     * appear only when downloadsEnabled is set and the cache service and a playlist are present.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {

                boolean playlistActive = playlist.matches(audioService.getPlaylist());

                int currentTrackIndex = playlist.getCurrentIndex();

                boolean showGotoCurrentTrack = playlistActive
                        && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex;

                gotoCurrentItem.setVisible(showGotoCurrentTrack);

            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {

            String audioFile = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !cacheService.isCached(audioFile);

            if (downloadItem != null) {

                downloadItem.setVisible(isDownloadable && canDownload(audioFile));

            }

            if (cancelDownloadItem != null) {

                // Unlike updateCacheMenuItems, a queued download also shows the cancel item here.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(audioFile));

            }

            if (deleteItem != null) {

                boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && cacheService.isCached(audioFile);
                deleteItem.setVisible(shouldBeVisible);

            }

        } else {

            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }

        }

        return super.onPrepareOptionsMenu(menu);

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
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Written after super, so the base class's saved state is kept, and read back in onCreate.
        savedInstanceState.putInt("Track", trackIndex);

    }

    /**
     * Loads the playlist and episode, reads the play mode, binds both services, registers the
     * three receivers and refreshes the seek bar. onStop undoes each step.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (playlist == null) {
            playlist = Podcast22966_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {

            // A restored index wins over the launch intent; the intent's TRACK_INDEX is used only
            // when nothing was restored.
            if (trackIndex != -1) {

                loadTrack(trackIndex);

            } else {

                Intent intent = getIntent();

                if (intent != null) {

                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }

                }

            }

        }

        // Re-read on each start, so a change made on the preferences screen applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (!audioServiceBound && !audioServiceBinding) {

            audioServiceBinding = true;

            Intent intent = new Intent("com.galdevio.radio.audio.action.START", null,
                    getApplicationContext(), AudioService.class)
                    .putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);

        }

        if (!cacheServiceBound && !cacheBindRequested) {

            cacheBindRequested = true;

            // start the cache service as well as binding to it
            Intent intent = new Intent("com.galdevio.radio.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound so downloads keep running after onStop unbinds.
            startService(intent);

            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | 0x40);

        } else if (cacheServiceBound && cacheService != null) {

            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast22966_cache.dat");

        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so registration stays paired.
        if (audioReceiver == null) {
            IntentFilter localFilter = null;
            localFilter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");
            localFilter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.galdevio.radio.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, localFilter);
            }
        }

        if (fileDownloadReceiver == null) {
            IntentFilter localFilter = null;
            localFilter = new IntentFilter("com.galdevio.radio.FileDownloader.broadcast.DOWNLOADED");
            localFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.PROGRESS");
            localFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.CANCELLED");
            localFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, localFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter localFilter = null;
            localFilter = new IntentFilter("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED");
            localFilter.addAction("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE");
            localFilter.addAction("com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
            localFilter.addAction("com.galdevio.radio.AudioCache.broadcast.DELETED");
            localFilter.addAction("com.galdevio.radio.AudioCache.broadcast.CANCELLED");
            localFilter.addAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, localFilter);
            }
        }

        // Runs last so the seek bar uses whatever services are already connected; later
        // connections call it again.
        updateSeekBar();

    }

    /**
     * Saves the cache and unbinds before the references are cleared. Unregistering all receivers
     * means no broadcast reaches the views while stopped.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Called before cacheService is set to null below, so the bound instance is the one
        // passed.
        AudioCacheService.saveCache(this, cacheService);

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        statusView = null;
        seekBar = null;

    }

    /**
     * A dominant color other than -1 colors the controls and header backgrounds; the foreground
     * hint always goes to applyToolbarColor, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int selectedDominantColor, int foregroundLuminanceHint) {

        if (selectedDominantColor != -1) {

            toolbarColor = selectedDominantColor;

            LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }

            LinearLayout titleContainer = (LinearLayout)findViewById(R.id.episode_header);
            if (titleContainer != null) {
                titleContainer.setBackgroundColor(toolbarColor);
            }

        }

        applyToolbarColor(foregroundLuminanceHint);

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_episode_main);

    }

    /**
     * Receives the audio service broadcasts. State changes update the controls only for the shown,
     * current track of player type 2, position changes move the seek bar and store the position,
     * track changes load the new track, and errors show the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.galdevio.radio.extra.STATE");

                int playerType = intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = intent.getParcelableExtra("com.galdevio.radio.extra.CURRENT_ITEM");

                // Relevant only for player type 2 when the shown track is the playlist's current
                // one and the broadcast item matches it; for example, a playing broadcast for
                // another track resets this screen through the else branch.
                boolean relevant = (playerType == 2)
                        && playlist != null
                        && audioItem != null
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (audioItem.matches(playlist.getCurrentItem()));

                if (relevant) {
                    // The state extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other value, null included.
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        String currentFileUrl = getCurrentFileUrl();
                        CacheItem.CacheState fallbackState = CacheItem.CacheState.PLAYING;
                        CacheItem.CacheState cacheState = resolveCacheStatus(currentFileUrl, fallbackState);
                        showStatus(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        String currentFileUrl = getCurrentFileUrl();
                        CacheItem.CacheState fallbackState = CacheItem.CacheState.STOPPED;
                        CacheItem.CacheState cacheState = resolveCacheStatus(currentFileUrl, fallbackState);
                        showStatus(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null && trackItem.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(trackItem.uri)) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Only a playing state refreshes the goto item, since that is when the
                        // service's current track becomes known.
                        updateGotoItem();
                    }
                } else {
                    // A state change for another track or player leaves this screen showing a
                    // stopped player.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }

            } else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {

                String audioFile = intent.getStringExtra("com.galdevio.radio.extra.FILE");
                // Positions for other files are ignored; for the shown file both the seek bar and
                // the cache's stored position follow the service.
                if (isCurrentFile(audioFile)) {
                    int seekPosition = intent.getIntExtra("com.galdevio.radio.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(audioFile, seekPosition);
                    }
                }

            } else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {

                int trackIndex = intent.getIntExtra("com.galdevio.radio.extra.TRACK_INDEX", -1);

                // Loads only when the index differs, so a repeated broadcast does not reload the
                // same track; -1 makes loadTrack return early.
                if (trackIndex != Podcast22966_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }

            } else if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {

                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }

            }

        }
    }

    /**
     * Receives cache service broadcasts and updates the status text and cache menu items when the
     * broadcast's uri is the shown episode's. A successful download also stores the current
     * position with DOWNLOADED, and a delete shows a temporary message before the real status
     * returns.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // onStart's filter does not register LOADED or DOWNLOADING, so these two branches only
            // run if those actions reach the receiver another way.
            if ("com.galdevio.radio.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = null;
                filename = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast22966_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        showStatus(CacheItem.CacheState.DOWNLOADED);
                        // With the service bound, its position is stored with the DOWNLOADED
                        // state; with no service the position stays -1 and only the state is set.
                        String mediaFile = fromUri;
                        if (mediaFile != null && cacheService != null && playlist != null) {
                            int seekPosition = -1;
                            if (audioService != null) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                cacheService.setProgressWithStatus(mediaFile, seekPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(mediaFile, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }

            } else if ("com.galdevio.radio.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        showStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The deleted message stays up for 4500 ms, then the status goes back
                            // to the service's playing or paused state, or to the cache state.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showStatus(cacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    } else if (cacheService != null) {
                                        showStatus(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500l);
                        }
                        Toast.makeText(Podcast22966_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errMsg = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errMsg));
                        } else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String audioFile;
                audioFile = intent.getStringExtra("com.galdevio.radio.extra.FILE");
                if (audioFile != null && audioFile.length() > 0) {
                    if (audioFile.equals(getCurrentFileUrl())) {
                        CacheItem.CacheState status = null;
                        String statusStr = intent.getStringExtra("com.galdevio.radio.extra.STATUS");
                        if (statusStr != null) {
                            // Enum.valueOf throws if the status string is not a CacheState
                            // constant name.
                            status = CacheItem.CacheState.valueOf(statusStr);
                            showStatus(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts for the shown episode: progress fills the status text
     * and the progress bar, while a cancel or error shows its status and hides the bar. Every
     * handled broadcast refreshes the cache menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galdevio.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        long progressBytes = intent.getLongExtra("com.galdevio.radio.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.galdevio.radio.extra.TOTAL_BYTES", 0);
                        // With a known total the text shows bytes of total and the bar is updated;
                        // a total of zero or less means an unknown length, so only the byte count
                        // is shown.
                        if (totalBytes > 0) {
                            showStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // The byte counts are longs and the ProgressBar takes ints, so both go
                            // through toProgressValue. The bar hides once progress reaches max.
                            int progress = TimeFormatter.toProgressValue(progressBytes);
                            int max = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar stays visible while the converted progress is below the
                                // converted maximum and hides once they meet; for example, 500 of
                                // 1000 shows it and 1000 of 1000 hides it.
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusText(TimeFormatter.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.galdevio.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.galdevio.radio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errMsg = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errMsg));
                        } else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        // A failed download also hides the progress bar, so a stale partial bar is
                        // not left on screen.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
}
