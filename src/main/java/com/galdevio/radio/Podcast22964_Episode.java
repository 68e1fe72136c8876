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
 * The audio podcast episode details activity class for the application.
 */
public class Podcast22964_Episode extends AndromoActivity {
	/** Context menu item IDs */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Context menu IDs 11 to 19 must stay distinct from each other, because addMenuItem uses them
	 * to detect duplicates.
	 */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_STREAM = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_REWIND = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE = 19;

	/** Whether to allow downloading episodes or not */
	private static boolean downloadEnabled;

	/** A parent checker object that checks if the parent activity is reachable */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** The source ID for this activity */
	int sourceId = -1;

	/** The current playlist */
	private Playlist playlist; 

	/** The current track index */
	private int trackIndex = -1;

	/** Whether the share menu item is shown or not */
	private boolean shareEnabled = false;

	/** The selected playing mode */
	private PlayMode playMode = PlayMode.STREAM;

	/** Some basic UI-related views */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;

	/** Menu items */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
 
	/** Handler used to post messages to the UI thread */
	private final Handler handler = new Handler();

	/** Current toolbar color */
	private int toolbarColor;

	/** Tint color used by buttons and text */
	private int tintColor = 0xdfffffff;

	/** Local broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/** The audio service component */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/** The audio cache service component */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound = false;
	private boolean cacheServiceBinding = false;

	/** Broadcast receivers */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/** The blinking state */
	private boolean blinkVisible;

	// Click listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * The audio service connection class
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through a reference whose get() can return null. serviceBound
			// is set only once a live instance has been obtained.
			ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)sb.serviceRef.get();
			if (audioService != null) {
				serviceBound = true;
				updateSeekBar();
				if (playlist != null) {
					// If the service has no playlist yet, hand it the current one
					Playlist p = audioService.getPlaylist();
					// An empty or missing service playlist is replaced by this one. Player type 2
					// is the same value this activity sends in PLAYER_TYPE extras and checks in
					// broadcasts.
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						// Adopting the service's own instance means this screen and the service
						// share one current index and one state, so later matches and
						// getCurrentIndex checks see where the service really is.
						if (playlist.matches(p)) {
							// The service already plays this playlist, use its instance
							playlist = p;
						} else {
							// Only an idle service gets this playlist. While it is preparing,
							// playing or paused another playlist, opening an episode must not
							// interrupt it, so the service keeps its own playlist.
							if (p.playerState != AudioService.PlaybackState.Preparing && p.playerState != AudioService.PlaybackState.Playing &&
									p.playerState != AudioService.PlaybackState.Paused) {
								// The service is idle, replace its playlist with the current one
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// The options menu is rebuilt now that the service is known, because the
					// goto-track item depends on audioService.
					supportInvalidateOptionsMenu();
					// Blink the current time if this track is paused
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null) {
								if (item.matches(audioService.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
				} else {
					// Take over the service playlist if it was started from this activity
					Playlist p = audioService.getPlaylist();
					// Without a playlist of its own, this screen adopts the service's playlist
					// only when it is non-empty, its player type is 2, and its source matches this
					// class by exact name or by contained source name.
					if (p != null && p.size() > 0 && audioService.playerType == 2) {
						String cls = Podcast22964_Episode.this.getClass().getName();
						if (cls.equals(p.id) || cls.contains(p.name)) {
							playlist = p;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * The audio cache service connection class
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sb = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)sb.serviceRef.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Always load the cache
				audioCacheService.setCurrent("audio_cache.dat");
				// See if we need to merge an old cache with the default one or not
				audioCacheService.mergeAndDelete("Podcast22964_cache.dat");
				if (playlist != null) {
					// Get the current item
					AudioItem item = playlist.getItem(trackIndex);
					// Update the status text and progress
					if (item != null) {
						updateStatusText(item.uri);
						// Skip this if we are already playing this track
						if (audioService != null) {
							// Saved progress is restored only when the service is not already on
							// this exact track of this playlist. Otherwise the older cached
							// position would overwrite the live one set by updateSeekBar.
							boolean restore = true;
							// Check if we are playing the same playlist and same track
							if (playlist.matches(audioService.getPlaylist())) {
								if (audioService.trackIndex == trackIndex) {
									restore = false;
								}
							}
							if (restore) {
								restoreProgress(item.uri);
							}
						} else {
							restoreProgress(item.uri);
						}
					}
					// Update options menu (show, hide items)
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/** Toggles the current time view while the playback is paused */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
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

	// Activity-specific code

	/*
	 * Initializes the activity
	 * @param savedInstanceState The activity's UI state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Init the activity title
		setToolbarTitle(R.string.Podcast22964_activity_title);

		// Inflate the player controller
		ViewStub performerControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (performerControlsStub != null) {
			// With NO_ID, the inflated root keeps the ID from episode_controls instead of taking
			// one from the stub.
			performerControlsStub.setLayoutResource(R.layout.episode_controls);
			performerControlsStub.setInflatedId(View.NO_ID);
			View stubInflated = performerControlsStub.inflate();
			if (stubInflated == null) {
				performerControlsStub.setVisibility(View.GONE);
			}
		}
		// Get button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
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
		// Get the whole play controls rectangle
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Get the source ID
		if (sourceId == -1) {
			// -1 means the source ID has not been looked up yet, so the lookup runs once per
			// instance.
			sourceId = AppUtils.getSourceId(this, "com.galdevio.radio.Podcast22964");
		}

		// Restore the saved track
		if (savedInstanceState != null) {
			// The index saved under "Track" in onSaveInstanceState is shown by onStart once the
			// playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			// Load the old track
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// No track restored yet, read it from the intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast22964_PlaylistManager.getPlaylist();
				showTrack(track);
			}
		}

		// Load ad for the first time
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the theme tint color
		applyToolbarColor(-1);
	}

	/*
	 * Marks this activity as a detail activity
	 * @return true
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/*
	 * Enables the toolbar
	 * @return true
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * This activity does not handle a custom window color
	 * @return false
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/*
	 * Sets the activity layout
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/*
	 * Play button click listener
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast22964");
		}
	}

	/*
	 * Pause button click listener
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/*
	 * Updates the play and pause buttons
	 * @param playing Whether the current track is playing or not
	 */
	private void updateControlButtons(boolean playing) {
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
			// Tapping anywhere on the button area does the opposite of the current state: it
			// pauses while playing and plays otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/*
	 * Set current activity title for analytics
	 * @return The activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast22964_activity_title);
	}

	/*
	 * Set current activity analytics report type
	 * @return The activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/*
	 * Return submenu and main menu resource IDs for reading the parent activity info dynamically
	 * @return An array of class names (or resource IDs) for this activity's parents
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/*
	 * Checks if the parent activity is reachable
	 * @return true or false
	 */
	@Override
	protected boolean isParentReachable() {
		return (Podcast22964_Episode.parentChecker.isReachable(this, "material"));
	}

	/*
	 * Shows the track passed with a new intent
	 * @param intent The received intent
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// A null playlist from the manager keeps the current one. A missing TRACK_INDEX (-1) keeps
		// the shown track.
		if (intent != null) {
			setIntent(intent);
			Playlist p = Podcast22964_PlaylistManager.getPlaylist();
			if (p != null) {
				playlist = p;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	/*
	 * Override the back pressed handler to finish this activity
	 */
	@Override
	public void onBackPressed() {
		// Finish current activity and thus return to parent
		finish();
		super.onBackPressed();
	}

	/*
	 * Listen to context menu item selection 
	 * @param item The selected menu item
	 * @return true if the item was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_PLAY:
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast22964");
			return true;
		case CONTEXT_MENU_ITEM_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				// Ask the audio cache service to download the file (starting the service if needed)
				intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
			if (playlist == null) {
				return true;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null) {
				return true;
			}
			// Each play request gets a fresh request code. PendingIntents that differ only in
			// their extras would otherwise match each other, and a later episode could reuse an
			// earlier one's intent.
			int requestCode = RequestCodes.next();
			PendingIntent pendingIntent = Podcast22964.createPlayPendingIntent(Podcast22964_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
			} else {
				// Ask the audio cache service to download and then play the file (starting the service if needed)
				intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
				intent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT", pendingIntent);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast22964");
			return true;
		case CONTEXT_MENU_ITEM_STREAM:
			playEpisode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast22964");
			return true;
		case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case CONTEXT_MENU_ITEM_STOP:
			if (isPlayingPlaylist()) {
				// Stop is sent as a service intent rather than a direct call.
				Intent serviceIntent = new Intent("com.galdevio.radio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case CONTEXT_MENU_ITEM_PAUSE:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case CONTEXT_MENU_ITEM_REWIND:
			// isPlayingPlaylist is true only when audioService is non-null, so the seekTo below
			// has a target.
			if (isPlayingPlaylist()) {
				// Jump back to the beginning of current audio item
				audioService.seekTo(0);
				// Reset the cached progress as well
				if (audioCacheService != null && playlist != null) {
					// Get current item
					AudioItem aItem = playlist.getCurrentItem();
					// Save progress into Audio Cache Service
					if (aItem != null) {
						// The cached progress is set to 0, so the next play of this file starts
						// from the beginning.
						audioCacheService.setProgress(aItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					// Update UI
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case CONTEXT_MENU_ITEM_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteDownload(getCurrentFileUri());
			} else {
				// Ask the audio cache service to delete the file (starting the service if needed)
				intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/*
	 * Called when the context menu is created
	 * @param contextMenu The menu object
	 * @param view The view for which this context menu is created for
	 * @param menuInfo The menu info
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		if (contextMenu == null) {
			return;
		}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without the cache service or a playlist, the menu shows only its header.
		if (audioCacheService == null || playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		// This branch covers tracks playable as they are: no item, a non-remote item, or a file
		// already in the cache.
		if (audioItem == null || !audioItem.isRemote() || audioCacheService.isCached(getCurrentFileUri())) {
			if (audioService == null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(contextMenu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
			} else {				
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(contextMenu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(contextMenu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}
		} else {
			// The track is remote and not cached yet
			if (downloadEnabled) {
				if (isDownloadable(getCurrentFileUri())) {
					addMenuItem(contextMenu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
			}
			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItem(contextMenu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			// Also show stream if not already streaming or playing
			boolean showStream = true;
			String fileUri = getCurrentFileUri();
			if (audioCacheService != null) {
				CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
				// Stream is offered only while the file is idle in the cache, so it is hidden when
				// already streaming, downloading, downloaded, playing or paused.
				if (status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING ||
						status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING ||
						status == CacheItem.CacheState.PAUSED) {
					showStream = false;
				}
			} else {
				showStream = false;
			}
			if (showStream) {
				addMenuItem(contextMenu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(contextMenu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(contextMenu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered only once the position is past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(contextMenu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isCached(getCurrentFileUri())) {
			addMenuItem(contextMenu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/*
	 * Adds a context menu item unless it is already present
	 * @param menu The context menu
	 * @param id The menu item ID
	 * @param titleId The menu item title resource
	 */
	static private void addMenuItem(ContextMenu menu, int id, int titleId) {
		// The same ID can be requested by more than one branch, and a duplicate entry is skipped.
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/*
	 * Initialize the options menu object
	 * @return true to display the menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the episode options menu
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Init items
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The menu is already inflated above, and the inflater is passed on to the base class.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/*
	 * Sets an action when user clicks a designated menu item
	 * @param item The selected menu item
	 * @return false to allow normal menu processing to proceed, true to consume it here
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.rewind:
			// isPlayingPlaylist is true only when audioService is non-null, so the seekTo below
			// has a target.
			if (isPlayingPlaylist()) {
				// Jump back to the beginning of current audio item
				audioService.seekTo(0);
				// Reset the cached progress as well
				if (audioCacheService != null && playlist != null) {
					// Get current item
					AudioItem aItem = playlist.getCurrentItem();
					// Save progress into Audio Cache Service
					if (aItem != null) {
						// The cached progress is set to 0, so the next play of this file starts
						// from the beginning.
						audioCacheService.setProgress(aItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					// Update UI
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent("com.galdevio.radio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				int curTrack = playlist.getCurrentIndex();
				if (curTrack != -1) {
					showTrack(curTrack);
					return true;
				} else {
					Toast.makeText(Podcast22964_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					return true;
				}
			} else {
				Toast.makeText(Podcast22964_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				// Ask the audio cache service to download the file (starting the service if needed)
				intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteDownload(getCurrentFileUri());
			} else {
				// Ask the audio cache service to delete the file (starting the service if needed)
				intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.share:
			// The share text is the episode title, then the known artist, album and date in
			// parentheses, then the URL, for example "Ep 5 (Host, Album) <url>".
			String title = "";
			String playListTitle = getTitle().toString();
			String artist, album, publishDate;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					title = audioItem.title;
					artist = audioItem.artist;
					album = audioItem.album;
					publishDate = audioItem.date;
					boolean haveArtist = ((artist != null && artist.length() > 0) ? true : false);
					boolean haveAlbum = ((album != null && album.length() > 0) ? true : false);
					boolean havePublishDate = ((publishDate != null && publishDate.length() > 0) ? true : false);
					if (haveArtist || haveAlbum || havePublishDate) {
						title += " (";
						if (haveArtist) {
							title += artist;
							if (haveAlbum) {
								title += ", " + album;
							}
							if (havePublishDate) {
								// The date is added only when it can be parsed.
								Date date = DateParser.parse(publishDate);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL); 
								}	
							}
						} else {
							if (haveAlbum) {
								title += album;
								if (havePublishDate) {
									Date date = DateParser.parse(publishDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL); 
									}	
								}
							}
						}
						// Only the publish date is known
						if (!haveArtist && !haveAlbum && havePublishDate) {
							Date date = DateParser.parse(publishDate);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL); 
							}	
						}
						title += ")";
					}
					title += " ";
					title += audioItem.uri;
				}
				playListTitle = title;
			}

			// Share the current episode text
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, playListTitle));
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Allow to prepare the options menu on run time (enable / disable menu items based on a condition)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Show the goto current track item only if another track of this playlist is playing
		if (gotoTrackItem != null) {
			// Goto is shown only while the service plays this playlist and its current track is
			// not the one shown here.
			if (playlist != null && audioService != null) {
				boolean isPlaylist = playlist.matches(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if (isPlaylist && current != -1 && current != trackIndex) {
					gotoTrackItem.setVisible(true);
				} else {
					gotoTrackItem.setVisible(false);
				}
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// The download items need both the download setting and a bound cache service. Otherwise
		// all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isStreamingAvailable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(fileUri));
			// Show or hide download item
			if (downloadItem != null) {
				downloadItem.setVisible(isStreamingAvailable && isDownloadable(fileUri));
			}
			// Show or hide cancel download item
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreamingAvailable && isQueuedOrDownloading(fileUri));
			}
			// Show or hide delete item
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(fileUri));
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

	/*
	 * Called when activity is resumed
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called when activity is paused
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * A delayed ad is loaded now 
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(Podcast22964_Episode.this, contentAdLayout);
	}

	/*
	 * Set instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The index is read back as "Track" in onCreate. -1 means no track is shown.
		outState.putInt("Track", trackIndex);
	}

	/*
	 * Restore instance state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/*
	 * The main activity has started, register broadcast receivers
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Restore the playlist & current track
		if (playlist == null) {
			playlist = Podcast22964_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}

		// Read the default play mode from the podcasts preference
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding stops a second bindService call while a connection is still pending. Both
		// flags are cleared together in onStop.
		if (!serviceBound && !serviceBinding) {
			// Bind to the player service
			serviceBinding = true;
			Intent playIntent = new Intent("com.galdevio.radio.audio.action.START", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} 

		if (!cacheServiceBound && !cacheServiceBinding) {
			// Start and bind to the Audio Cache Service 
			cacheServiceBinding = true; // this guarantees we start and bind only once
			Intent cacheIntent = new Intent("com.galdevio.radio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Start the service so it keeps running after unbinding
			startService(cacheIntent);
			// BIND_IMPORTANT raises the priority of the cache service while this activity is bound
			// to it.
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} else {
			// When no new bind happens, the running cache service still gets the cache file
			// selected and merged again.
			if (cacheServiceBound && audioCacheService != null) {
				// Always load the cache
				audioCacheService.setCurrent("audio_cache.dat");
				// See if we need to merge an old cache with the default one or not
				audioCacheService.mergeAndDelete("Podcast22964_cache.dat");
			}
		}

		// Register the audio service broadcast receiver
		if (audioReceiver == null) {
			// Each receiver is registered only while its field is null and is cleared in onStop,
			// so repeated starts never register it twice.
			IntentFilter audioFilter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.galdevio.radio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Register the downloader broadcast receiver
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.galdevio.radio.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// Register the cache service broadcast receiver
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// Refresh seek bar position and update play button
		updateSeekBar();
	}

	/**
	 * The main activity has stopped, unregister broadcast receivers and disconnect from the service
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Let audio cache store the current progress
		AudioCacheService.saveCache(Podcast22964_Episode.this, audioCacheService);

		// Unbind from playback service
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Reset view objects
		statusView = null;
		// statusView is set to null as well, so the next status update finds the view again.
		seekBar = null;
	}

	/**
	 * Called when the activity is destroyed
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Activity-specific code

	/*
	 * Shows the given track and updates the title, date and description views
	 * @param position The current position in the track list
	 */
	private void showTrack(int position) {
		// Only a position for which the playlist returns an item becomes trackIndex. Any other
		// position leaves the screen unchanged.
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			trackIndex = position;
			String title = item.title;
			String description = item.description;
			String publishDate = "";
			if (item.date != null && item.date.length() > 0) {
				Date date = DateParser.parse(item.date);
				Date now = new Date();
				if (date != null) {
					// Recent dates show relative to now with minute resolution. A date that cannot
					// be parsed is shown as its raw text.
					publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
							now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_ABBREV_RELATIVE).toString();
				} else {
					publishDate = item.date;
				}
			}

			// Track title
			TextView titleText = (TextView)findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(title);
			}

			// Track X of Y
			TextView trackText = (TextView)findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// The index is zero-based: index 0 in a 12-item list shows as 1 of 12.
				String pos = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackText != null) {
					trackText.setText(pos);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}

			// Track publish date
			TextView dateText = (TextView)findViewById(R.id.date_text);
			if (publishDate != null && publishDate.length() > 0) {
				if (dateText != null) {
					dateText.setText(publishDate);
					dateText.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
			}

			// Track description				
			TextView trackDescriptionText = (TextView)findViewById(R.id.description_text);
			if (trackDescriptionText != null) {
				String desc = description;
				if (desc == null) {
					desc = getString(R.string.no_description);
				}
				trackDescriptionText.setText(desc);
			}

			// Track artist
			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView)findViewById(R.id.artist_text);
			String artistName = "";
			if (artistName.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(artistName);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			// Update status text if we have cached this track already
			updateStatusText(item.uri);

			// In case the current track is not being downloaded we must hide progress
			if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
				hideDownloadProgress();
			}

			// Restore progress in case we have started this file before
			restoreProgress(item.uri);

			// Display the total duration of the track
			if (item.duration > 0) {
				String totalTimeString = TimeFormatter.formatSeconds(item.duration);
				setTotalTimeText(totalTimeString);
				if (getSeekBar() != null) {
					// Seek bar values are in milliseconds: a duration of 90 s becomes a max of
					// 90000.
					seekBar.setMax(item.duration * 1000);
				}
			}

			// Update menu items
			updateGotoTrackItem();

			// Update options menu (show, hide items)
			updateMenuItems();

			// Sync the play / pause button states with the audio service state
			syncPlaybackState();

			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast (" + AppUtils.getAppName(this, sourceId) + ")", "Show Track", title);
		}
	}

	/*
	 * Show or hide goto current track menu item based on the playing state
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			// The menu is invalidated only when visibility really changes, which avoids needless
			// menu rebuilds.
			boolean visible = gotoTrackItem.isVisible();
			// Allow to navigate to the current playlist track if playing
			boolean isVisible = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack());
			if (visible != isVisible) {
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/*
	 * Update download, cancel download and delete menu items
	 */
	private void updateMenuItems() {
		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isStreamingAvailable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(fileUri));
			// The options menu is rebuilt only if at least one item's visibility flipped.
			boolean visibilityChanged = false;
			// Show or hide download item
			if (downloadItem != null) {
				boolean isDownloadVisible = downloadItem.isVisible();
				boolean showDownloadMenuItem = (isStreamingAvailable && isDownloadable(fileUri));
				if (isDownloadVisible != showDownloadMenuItem) {
					downloadItem.setVisible(showDownloadMenuItem);
					visibilityChanged = true;
				}
			}
			// Show or hide cancel download item
			if (cancelDownloadItem != null) {
				boolean isCancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean showCancelDownloadMenuItem = (isStreamingAvailable && isDownloading(fileUri));
				if (isCancelDownloadVisible != showCancelDownloadMenuItem) {
					cancelDownloadItem.setVisible(showCancelDownloadMenuItem);
					visibilityChanged = true;
				}
			}
			// Show or hide delete item
			if (deleteItem != null) {
				boolean isDeleteVisible = deleteItem.isVisible();
				boolean showDeleteMenuItem = (audioItem != null && audioItem.isRemote() && audioCacheService.isCached(fileUri));
				if (isDeleteVisible != showDeleteMenuItem) {
					deleteItem.setVisible(showDeleteMenuItem);
					visibilityChanged = true;
				}
			}
			if (visibilityChanged) {
				supportInvalidateOptionsMenu();
			}
		} else {
			boolean isVisibilityChanged = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				isVisibilityChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				isVisibilityChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				isVisibilityChanged = true;
			}
			if (isVisibilityChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/*
	 * Applies the tint color to the player controls and texts
	 * @param color The tint color, or -1 to read it from the toolbar theme
	 */
	private void applyToolbarColor(int color) {
		// If the toolbar theme attribute does not resolve, tintColor keeps its previous value,
		// which starts at 0xdfffffff.
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		// Set controls color
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		// Set text colors
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/*
	 * The toolbar swatch is ready, apply its colors to the player header and controls
	 * @param color The background color, or -1 if none
	 * @param tint The color tint value
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tint) {
		// A color of -1 leaves the backgrounds as they are, but the tint is still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout playerFooter = (LinearLayout)findViewById(R.id.music_controls);
			if (playerFooter != null) {
				playerFooter.setBackgroundColor(toolbarColor);
			}
			LinearLayout playerHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (playerHeader != null) {
				playerHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(tint);
	}

	/**
	 * A receiver for audio service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
				// Check which state the service is using now: playing, stopped or paused
				String playerState = intent.getStringExtra("com.galdevio.radio.extra.STATE");
				int playerType = intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.galdevio.radio.extra.CURRENT_ITEM");
				// A broadcast counts for this screen only when player type is 2, the shown track
				// is the playlist's current track, and the reported item matches that track.
				boolean currentEpisodePlaying = (playerType == 2 && playlist != null &&
						currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem()));
				// When playback belongs to another track or player, this screen's controls go back
				// to their idle look.
				if (!currentEpisodePlaying) {
					resetProgress();
					updateControlButtons(false);
					stopBlinking();
					return;
				}
				// STATE must hold the name of a PlaybackState constant, because valueOf throws on
				// null or on an unknown name.
				applyPlaybackState(AudioService.PlaybackState.valueOf(playerState));
				if (AudioService.PlaybackState.valueOf(playerState) == AudioService.PlaybackState.Playing) {
					// Update the Goto Current Track menu item
					updateGotoTrackItem();
				}
			} else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek bar position
				String filePath = intent.getStringExtra("com.galdevio.radio.extra.FILE");
				boolean isCurrentFile = isCurrentFile(filePath);
				// Update UI only if the file being played is the same
				if (isCurrentFile) {
					// The position is in milliseconds and is also stored in the cache, so this
					// episode can resume there later.
					int seekPosition = intent.getIntExtra("com.galdevio.radio.extra.SEEK_POSITION", 0);
					SeekBar sb = getSeekBar();
					if (sb != null) {
						sb.setProgress(seekPosition);
						String curTimeString = TimeFormatter.formatTime(seekPosition);
						setCurrentTimeText(curTimeString);
					}
					// Update cache with the playback progress
					if (audioCacheService != null) {
						audioCacheService.setProgress(filePath, seekPosition);
					}
				}
			} else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Podcast episodes ignore now playing text changes
			} else if ("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.galdevio.radio.extra.TRACK_INDEX", -1);
				// if current track index is different, update it
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * A receiver for downloader broadcasts
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Update status message and progress bar while downloading, clean it up on complete
			if ("com.galdevio.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromFile = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra("com.galdevio.radio.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.galdevio.radio.extra.TOTAL_BYTES", 0);
					// In case we don't know the file length
					if (total > 0) {
						setStatusMessage(
								TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize))
								);
						// Update progress bar as well
						int iProgress = TimeFormatter.toProgressValue(progress);
						int iTotal = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(iTotal);
							downloadProgress.setProgress(iProgress);
							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility(iProgress < iTotal ? View.VISIBLE : View.GONE);
						}						
					} else {
						setStatusMessage(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Update options menu item
					updateMenuItems();
				}
			} else if ("com.galdevio.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromFile = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					// Update options menu item
					updateMenuItems();
				}
			} else if ("com.galdevio.radio.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromFile = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri())) {
					String errorMsg = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					} else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					// Update options menu item
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * A receiver for Android Audio Cache intent broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galdevio.radio.AudioCache.broadcast.LOADED".equals(action)) {
				// Update options menu (show, hide items) for current file
				String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast22964_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Update options menu (show, hide items) for current file
				String fromFile = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentFileUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Update options menu (show, hide items)
				String fromFile = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentFileUri())) {
						hideDownloadProgress();
						// Update options menu item
						updateMenuItems();
						// Update status message and show the file in cache
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						// Store the downloaded state in the audio cache
						if (audioCacheService != null && playlist != null) {
							// Get current playback progress
							int progress = -1;
							if (audioService != null) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								audioCacheService.setProgressWithStatus(fromFile, progress, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(fromFile, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.DELETED".equals(action)) {
				String fromFile = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// Clean the status line after delay
					if (handler != null) {
						// The deleted message stays for 4500 ms before the status line is rebuilt
						// from the current playback or cache state.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Update status line
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
									}
								} else if (audioCacheService != null) {
									setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
								}
								// Update options menu
								updateMenuItems();
							}
						}, 4500);
					}
					// Just show a toast message when a file has been deleted
					Toast.makeText(Podcast22964_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromFile = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.ERROR".equals(action)) {
				String fromFile = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFileUri())) {
					String errorMsg = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMsg));
					} else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.galdevio.radio.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri())) {
					String statusName = intent.getStringExtra("com.galdevio.radio.extra.STATUS");
					if (statusName != null) {
						// STATUS must hold the name of a CacheState constant, because valueOf
						// throws on an unknown name.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						setStatusState(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/*
	 * Start blinking the current time view
	 */ 
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/*
	 * Stop blinking and keep the current time view visible
	 */
	private void stopBlinking() {
		// The view is forced back to VISIBLE so that stopping on an "off" tick never leaves the
		// time hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The updater posts itself again every 1000 ms, but only while the service is playing. Pausing
	 * or stopping ends the chain, and so does onStop setting seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				// Check if audio service is playing or paused
				if (audioService.isPlaying() || audioService.isPaused()) {
					// Update controls only if the same file is playing
					boolean isCurrentPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
					boolean isCurrentFile = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
					if (isCurrentFile) {
						int progress = audioService.getPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							String curTimeString = TimeFormatter.formatTime(progress);
							setCurrentTimeText(curTimeString);
						} else {
							// Set starting position
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					// Keep updating the progress while the audio service is playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/*
	 * The user has manually changed the seek position
	 */
	private class CustomSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek. Calls to setProgress made by the code report fromUser false,
			// so they never feed back into the service.
			if (fromUser && audioService != null) {
				// Update the audio service with the new position value
				boolean isCurrentPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
				boolean isCurrentFile = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
				// When the service is on another track, dragging only stores the position for this
				// file in the cache. Playback elsewhere is left alone.
				if (isCurrentFile) {
					audioService.seekTo(progress);
				}
				// Update time only
				String curTimeString = TimeFormatter.formatTime(progress);
				setCurrentTimeText(curTimeString);
				if (audioCacheService != null) {
					// Update cache with the playback progress
					audioCacheService.setProgress(getCurrentFileUri(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Do nothing
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Do nothing
		}            
	}

	/*
	 * Updates the runtime from the audio service and schedules the seekbar progress updates
	 */
	private void updateSeekBar() {
		// Wire seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Check if the current audio service is playing or paused
			boolean isCurrentPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
			boolean isCurrentFile = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
			if (audioService.isPrepared() && isCurrentFile) {
				// The service reports duration in milliseconds. showTrack gives the same unit from
				// seconds, so an item with duration 90 gives a max of 90000.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					String curTimeString = TimeFormatter.formatTime(progress);
					setCurrentTimeText(curTimeString);
				} else {
					// Set starting position
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// Duration
				int totalTime = audioService.getDuration();
				String totalTimeString = totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00";
				setTotalTimeText(totalTimeString);
				// Keep updating the progress while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);	    			
				}
			} else {
				// Set start playing position
				AudioItem aItem = null;
				if (playlist != null) {
					aItem = playlist.getItem(trackIndex);
				}
				// Restore the cached progress of this track
				if (audioCacheService != null && aItem != null) {
					int progress = audioCacheService.getProgress(aItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						String curTimeString = TimeFormatter.formatTime(progress);
						setCurrentTimeText(curTimeString);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Just set new seekbar position to 0
					seekBar.setProgress(0);
				}
			}
			// Handle seekbar changes
			seekBar.setOnSeekBarChangeListener(new CustomSeekBarChangeListener());
			// Update controls
			boolean playing = (audioService.isPlaying() && isCurrentFile);
			updateControlButtons(playing);
		}
	}

	/*
	 * Applies a playback state reported by the audio service to the player controls
	 * @param state The playback state
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		// Preparing and any other states return early without calling setStatusState, so the
		// status line keeps its previous text apart from the buffering message.
		updateControlButtons(state == AudioService.PlaybackState.Playing);
		CacheItem.CacheState cacheState;
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			// A known cache state takes priority over the default. For example, a DOWNLOADED file
			// still shows DOWNLOADED while it plays, and PLAYING appears only when the cache
			// reports NONE.
			cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			cacheState = CacheItem.CacheState.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
		} else {
			if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Only show buffering if the file is still streaming
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		setStatusState(cacheState);
	}

	/*
	 * Syncs the player controls with the current audio service state
	 */
	private void syncPlaybackState() {
		// This uses the same state mapping as applyPlaybackState, but it reads the state straight
		// from the service and does not check that the service is on this track.
		if (audioService != null) {
			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			CacheItem.CacheState cacheState;
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				cacheState = CacheItem.CacheState.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
			} else {
				if (state == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						// Only show buffering if the file is still streaming
						if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			setStatusState(cacheState);
		}
	}

	/*
	 * Starts the audio service with the given intent and binds to it if needed
	 */
	private void startAudioService(Intent intent) {
		// The service is started before it is bound, so it keeps running after this activity
		// unbinds. On a first bind the method returns early, and the seek bar is refreshed later
		// in onServiceConnected.
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/*
	 * Plays the current episode, from the cache, by streaming or by downloading it first
	 * @param playMode The play mode to use
	 */
	private void playEpisode(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service is given this playlist before the PLAY intent is sent, so
				// TRACK_INDEX in that intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							// A cached copy is always played first, whatever playMode asks for.
							if (audioCacheService.isCached(item.uri)) {
								// Play the cached file
								Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
								// The play position comes from the seek bar, which holds either
								// the restored cache progress or the position the user dragged to.
								int position = getSeekPosition();
								intent.putExtra("com.galdevio.radio.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAudioService(intent);
								return;
							}
							if (playMode == PlayMode.STREAM) {
								// Stream the file
								Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.galdevio.radio.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
										? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAudioService(intent);
								return;
							}
							// In download mode the file is fetched with autoplay on. This needs
							// external storage, and the saved seek position is stored first so
							// that playback resumes from there.
							if (isDownloadable(item.uri)) {
								// Download the file and play it afterwards
								String fileUri = item.uri;
								if (fileUri != null && fileUri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.startDownload(fileUri, false, true, Podcast22964.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Remote tracks cannot be played without the cache service.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Play the local file
					Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.galdevio.radio.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/*
	 * Pauses the playback if the current track is playing
	 */
	private void pausePlayback() {
		if (audioService != null) {
			boolean isCurrentPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
			boolean isCurrentFile = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
			// Pause is sent only when the service is on this exact track.
			if (isCurrentPlaylist && isCurrentFile) {
				if (audioCacheService != null) {
					// PAUSED is written to the cache before the pause request goes out.
					audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
				}
				Intent serviceIntent = new Intent("com.galdevio.radio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/*
	 * Check if the given file is the current file URI
	 * @param filePath The file path
	 */
	private boolean isCurrentFile(String filePath) {
		String currentFileUri = getCurrentFileUri();
		// An empty or null path never counts as the current file.
		return (filePath != null && filePath.length() > 0 && filePath.equals(currentFileUri));
	}

	/*
	 * Returns the current audio item file name
	 * @return The file name string
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		// This returns "" when there is no playlist or the index has no item.
		return "";
	}

	/*
	 * Gets the seek bar instance
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/*
	 * Reset the current play position and the progress of the seek bar
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Reset playing position
		setCurrentTimeText("0:00");
	}

	/*
	 * Set player status text for the given state (STOPPED and READY clear it)
	 */
	private void setStatusState(CacheItem.CacheState state) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY show no status text.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(Podcast22964_Episode.this));
			}
		}
	}

	/*
	 * Set player status message
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}		
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}		
	}

	/*
	 * Get the file cache state
	 */
	private CacheItem.CacheState getCacheState(String fileUri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileUri);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	/*
	 * Returns the cached state of the file, or the default state if there is none
	 */
	private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState defaultState) {
		// NONE is the value that lets the default state through.
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(fileUri);
		}
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
		return defaultState;
	}

	/*
	 * Applies the current cache status to the player controller text
	 */
	private void updateStatusText(String fileUri) {
		if (audioCacheService != null) {
			setStatusState(audioCacheService.getStatus(fileUri));
		}
	}

	/*
	 * Hides the download progress bar
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/*
	 * Gets the current seek bar position
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/*
	 * Restore the last playback position
	 */
	private void restoreProgress(String fileUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					String curTimeString = TimeFormatter.formatTime(progress);
					setCurrentTimeText(curTimeString);
				}
			}
		}
	}

	/*
	 * Determine if the audio service plays the current playlist
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.matches(audioService.getPlaylist());
		} else {
			return false;
		}
	}

	/*
	 * Determine if the audio service is on the current track of the current playlist
	 */
	private boolean isCurrentTrackPlaying() {
		if (audioService != null && playlist != null) {
			// The track must match as well as the playlist. Playing another episode of the same
			// playlist returns false.
			return (playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
		} else {
			return false;
		}
	}

	/*
	 * Determine if the shown track is the current track of the playlist
	 */
	private boolean isCurrentTrack() {
		if (playlist != null) {
			// This compares against the playlist's own current index, not against the service.
			return playlist.getCurrentIndex() == trackIndex;
		} else {
			return false;
		}
	}

	/*
	 * Determine if the file can be downloaded
	 */
	private boolean isDownloadable(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
		// NONE, STREAMING, PAUSED, CANCELLED and ERROR all still allow a download.
		return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
	}

	/*
	 * Determine if the file is being downloaded
	 */
	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		return (audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING);
	}

	/*
	 * Determine if the file is queued or being downloaded
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
		// QUEUED counts here, unlike in isDownloading, so a queued file can still be cancelled.
		return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
	}
}
