/*
 * Plays one Playlist at a time with a single MediaPlayer, driven by action intents through
 * onStartCommand and read by bound screens through ServiceBinder. play(int, int) releases any old
 * player, picks the source (asset, downloaded cache file or uri) and prepares it asynchronously;
 * onPrepared starts playback only while the state is still Preparing, so a pause during
 * preparation holds it. Every state change goes through setState, which copies it into the
 * Playlist, manages the foreground notification and the one-second position ticks, and broadcasts
 * STATE_CHANGED. A PLAY for a playlist the service doesn't hold waits until the playlist manager
 * broadcasts PLAYLIST_LOADED.
 */
package com.galdevio.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The service that plays a screen's playlist. Screens bind to it to read its state and send it
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS through startService; it tells them what happens through
 * local broadcasts, and stays in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * onCreate creates this channel on Android O and later; the notification builder names it.
	 */
	private static final String CHANNEL_ID = "audio";
	/**
	 * startForeground always uses this id, so each new notification replaces the last.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The playlist a playlist manager loaded last, for a PLAY that waits for it. */
	private static volatile Playlist loadedPlaylist;

	/** The kind of screen that plays: 0 for an audio list, 2 for a podcast; sent with each state. */
	public int playerType;
	/** The playlist index of the track in the player. */
	public int trackIndex = -1;

	/**
	 * Built on the thread that creates the service, the main thread, so positionUpdater runs there
	 * too.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * Starts as the shared empty item, so getCurrentItem and fail's message never see null.
	 */
	private AudioItem currentItem = AudioItem.empty();
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	/**
	 * True only between onPrepared and release; getPosition, getDuration and seekTo check it
	 * because MediaPlayer can't be queried before it is prepared.
	 */
	private boolean prepared;
	/**
	 * True only for http(s) items with no downloaded copy.
	 */
	private boolean streaming;
	/** Whether the screen lets the track play from its downloaded copy (podcasts). */
	private boolean useAudioCache;
	/** The downloaded copy the track plays from, or null. */
	private File downloadedFile;
	/** Where the track starts once prepared, in ms. */
	private int seekPosition;
	/** Waits for the manager's PLAYLIST_LOADED when a PLAY names a playlist the service lacks. */
	private BroadcastReceiver playlistLoadedReceiver;

	/** Tells the screens the position every second while playing. */
	private final Runnable positionUpdater = new Runnable() {
		public void run() {
			broadcast(new Intent("com.galdevio.radio.broadcast.POSITION_CHANGED")
					.putExtra("com.galdevio.radio.extra.SEEK_POSITION", getPosition())
					.putExtra("com.galdevio.radio.extra.FILE", currentItem.uri));
			// Reposts itself every 1000 ms; setState removes it on each change and reposts it only
			// for Playing, so the ticks stop when playback does.
			handler.postDelayed(this, 1000);
		}
	};

	/** A playlist manager loaded a playlist from its file. */
	public static void onPlaylistLoaded(Playlist playlist) {
		// The field is volatile, so the receiver in loadPlaylist sees a value written on another
		// thread.
		loadedPlaylist = playlist;
	}

	/** A playlist manager expanded a playlist. */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only on Android O and later; earlier versions ignore the
		// channel id given to NotificationCompat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action is compared with equals against each getter's string, so an unknown or
		// missing action does nothing.
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// next and previous tell whether there is a new current track; advance then plays it
			// or stops.
			advance(playlist.next(Playlist.AdvanceReason.MANUAL));
		} else if (getPreviousAction().equals(action)) {
			advance(playlist.previous());
		}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The ticks are cancelled first so none fire after the player is released.
		handler.removeCallbacks(positionUpdater);
		release();
		// A PLAY still waiting for its playlist is dropped.
		if (playlistLoadedReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; the track that plays goes on playing. */
	public void setPlaylist(Playlist playlist) {
		// Only the reference changes; trackIndex, currentItem and the player stay, and the new
		// playlist's playerState is set at the next setState.
		this.playlist = playlist;
	}

	/** The service's own copy of the track in the player; the empty item before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether a track is loaded in the player, so that its position and duration are known. */
	public boolean isPrepared() {
		return prepared;
	}

	/** Whether the track plays from a URL. */
	public boolean isStreaming() {
		return streaming;
	}

	/** Whether the track plays from its downloaded copy in the offline cache. */
	public boolean isPlayingFromCache() {
		return downloadedFile != null;
	}

	/** Whether tracks may play from their downloaded copies; podcast screens set it, audio lists clear it. */
	public void setAutoPlay(boolean useAudioCache) {
		this.useAudioCache = useAudioCache;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In ms; -1 when no track is loaded. */
	public int getPosition() {
		// -1 before onPrepared and after release, for example during Preparing.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when no track is loaded. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Moves in the loaded track, or sets where the track being prepared starts. */
	public void seekTo(int position) {
		// Before preparation the position is stored and applied in onPrepared; a second call
		// before then overwrites the first.
		if (prepared)
			player.seekTo(position);
		else
			seekPosition = position;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist the mode is dropped, and getRepeatMode then gives OFF.
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return "com.galdevio.radio.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.galdevio.radio.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.galdevio.radio.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.galdevio.radio.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.galdevio.radio.audio.action.PREVIOUS";
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// The stored position is applied before start; 0 needs no seek.
		if (seekPosition > 0)
			player.seekTo(seekPosition);
		// If a pause came during preparation the state is Paused and the prepared player waits;
		// the resume branch of play(Intent) starts it later.
		if (state == PlaybackState.Preparing) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion passes COMPLETED where the NEXT action passes MANUAL, so the playlist can
		// tell the two apart.
		advance(playlist.next(Playlist.AdvanceReason.COMPLETED));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer doesn't go on to call
		// onCompletion.
		return true;
	}

	/**
	 * PLAY: resumes the paused track, or plays TRACK_INDEX of the playlist from SEEK_TO. A PLAY
	 * that names another playlist (PLAYLIST_ID) first has its manager load it.
	 */
	private void play(Intent intent) {
		// PLAYER_TYPE is optional; without it the last value stays.
		playerType = intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", playerType);
		String playlistId = intent.getStringExtra("com.galdevio.radio.extra.PLAYLIST_ID");
		// A PLAY with no PLAYLIST_ID uses the playlist the service already holds.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			loadPlaylist(intent);
			return;
		}
		// The play button sends the playlist's current index, which is -1 before a track is chosen.
		int index = Math.max(intent.getIntExtra("com.galdevio.radio.extra.TRACK_INDEX", 0), 0);
		// No playlist, or an index outside it, makes PLAY do nothing; a TRACK_INDEX of -1 from the
		// play button has already become 0 above.
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// Resuming applies only to the same track while Paused; another index, or a PLAY from
		// Stopped, restarts from SEEK_TO.
		if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			if (prepared)
				player.start();
			// Paused before preparation finished: returning to Preparing lets onPrepared start the
			// player.
			setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
		} else {
			play(index, intent.getIntExtra("com.galdevio.radio.extra.SEEK_TO", 0));
		}
	}

	private void play(int index, int seekTo) {
		// The old player is released first, so its callbacks can't fire for the new track and
		// prepared goes false.
		release();
		trackIndex = index;
		// Both trackIndex and the playlist's own current index are set, so screens reading either
		// one agree.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Only the map registered as audio_cache.dat counts, and only when useAudioCache is set;
		// getCache may give null, as AudioCacheUpdater also allows.
		AudioCacheMap cache = useAudioCache ? AudioCacheService.getCache("audio_cache.dat") : null;
		downloadedFile = cache != null ? cache.getDownloadedFile(currentItem.uri) : null;
		// For example, a remote episode whose downloaded copy is found plays from the file and is
		// not streaming.
		streaming = downloadedFile == null && currentItem.isRemote();
		seekPosition = seekTo;
		broadcast(new Intent("com.galdevio.radio.broadcast.TRACK_CHANGED").putExtra("com.galdevio.radio.extra.TRACK_INDEX", index));
		setState(PlaybackState.Preparing);
		setNowPlayingText(currentItem.title);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The partial wake lock keeps the CPU running during playback with the screen off, and
		// needs the WAKE_LOCK permission.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset uris are relative to the playlist's folder: folder audio with uri a.mp3
				// opens audio/a.mp3, and with an empty folder the uri is used as it is.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder.isEmpty() ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource no longer needs the descriptor once it returns, so it is closed
				// right away.
				fd.close();
			} else {
				player.setDataSource(downloadedFile != null ? downloadedFile.getPath() : currentItem.uri);
			}
			// prepareAsync returns at once; onPrepared or onError follows later on the service's
			// thread.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// A bad path or uri stops the service and broadcasts ERROR through fail.
			fail();
		}
	}

	private void pause() {
		// Only a started player can be paused; during Preparing the state still becomes Paused, so
		// onPrepared won't start it.
		if (state == PlaybackState.Playing)
			player.pause();
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
			setState(PlaybackState.Paused);
	}

	private void stop() {
		// stopSelf ends the started service; bound screens keep it alive until they unbind.
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/** Plays the playlist's new current track after next or previous, or stops when it has none. */
	private void advance(boolean moved) {
		if (moved)
			play(playlist.getCurrentIndex(), 0);
		else
			stop();
	}

	private void fail() {
		// stop doesn't reset currentItem, so the message still names the track that failed.
		stop();
		broadcast(new Intent("com.galdevio.radio.broadcast.ERROR")
				.putExtra("com.galdevio.radio.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title)));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is cleared even when there is no player, so the getters return -1 after any
		// release.
		prepared = false;
	}

	/**
	 * Sends the PLAY's PLAYLIST_LOAD_INTENT to the playlist's manager and plays once the manager,
	 * having passed the playlist to onPlaylistLoaded, broadcasts PLAYLIST_LOADED.
	 */
	private void loadPlaylist(final Intent play) {
		final String playlistId = play.getStringExtra("com.galdevio.radio.extra.PLAYLIST_ID");
		// Only the newest waiting PLAY is kept; an earlier receiver is unregistered.
		if (playlistLoadedReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		playlistLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Playlist loaded = loadedPlaylist;
				// The shared field is read once into a local; a PLAYLIST_LOADED for another
				// playlist is ignored and the receiver stays registered.
				if (loaded != null && playlistId.equals(loaded.id)) {
					broadcastManager.unregisterReceiver(this);
					playlistLoadedReceiver = null;
					setPlaylist(loaded);
					// play(Intent) runs again; now the ids match, so it goes on to play the track.
					play(play);
				}
			}
		};
		// The action is built from the manager's prefix: a prefix P. gives
		// P.broadcast.PLAYLIST_LOADED.
		IntentFilter filter = new IntentFilter(play.getStringExtra("com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
		// The title shows in the meantime, before the playlist arrives.
		if (play.hasExtra("com.galdevio.radio.extra.TITLE"))
			setNowPlayingText(play.getStringExtra("com.galdevio.radio.extra.TITLE"));
		// The receiver is registered before the load request is sent, so a fast PLAYLIST_LOADED
		// isn't missed.
		try {
			((PendingIntent) play.getParcelableExtra("com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT")).send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent sends the exception text as the error, and the receiver
			// stays registered.
			broadcast(new Intent("com.galdevio.radio.broadcast.ERROR").putExtra("com.galdevio.radio.extra.ERROR_MESSAGE", e.toString()));
		}
	}

	/** Records the state in the shared playlist, keeps the notification and tells the screens. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// The tick is cancelled on every change and reposted only for Playing, which keeps a
		// single chain of ticks.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionUpdater, 1000);
			// Each entry into Playing calls startForeground with the same id, which also refreshes
			// the notification's title.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != PlaybackState.Preparing) {
			// Paused leaves the foreground but keeps the notification, Stopped removes it as well,
			// and Preparing leaves the foreground state as it was.
			stopForeground(newState == PlaybackState.Stopped);
		}
		broadcast(new Intent("com.galdevio.radio.broadcast.STATE_CHANGED")
				.putExtra("com.galdevio.radio.extra.STATE", newState.name())
				.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", playerType)
				.putExtra("com.galdevio.radio.extra.CURRENT_ITEM", currentItem));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcast(new Intent("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.galdevio.radio.extra.NOW_PLAYING_TEXT", text));
	}

	/** The notification shown while playing; it reopens the screen that owns the playlist. */
	private Notification buildNotification() {
		// playlist.id is used as the class name of the screen the notification opens, so it must
		// name an activity of this app.
		Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
				.build();
	}

	private void broadcast(Intent intent) {
		// Every broadcast gets CATEGORY_DEFAULT, the category the receivers' filters add.
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
