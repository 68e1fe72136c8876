/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, time and status
 * texts, and options and context menus for streaming, downloading, cancelling and deleting.
 * onStart binds to AudioService for playback and to AudioCacheService for downloads and saved
 * positions, and registers three local broadcast receivers that feed playback, download and cache
 * events back into the screen; onStop undoes all of it. The audioService and audioCacheService
 * fields are the shared state behind most decisions, and either may be null while its binding is
 * pending, so nearly every helper checks it first. showTrack is the central refresh: it sets
 * trackIndex, fills the texts, restores saved progress, updates the menus and syncs the play
 * state.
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

public class Podcast22965_Episode extends AndromoActivity {
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Private to this class and gates the download entries in both onPrepareOptionsMenu and
     * onCreateContextMenu; while it is false, those entries stay hidden or are not added.
     */
    private static boolean downloadEnabled;

	/**
	 * Item ids for the context menu built in onCreateContextMenu and dispatched in
	 * onContextItemSelected. Each id must stay distinct, because addContextMenuItem skips an id
	 * that is already in the menu.
	 */
	private static final int AUDIO_CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_CONTEXT_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_STREAM = 14;
	private static final int AUDIO_CONTEXT_PLAY = 15;
	private static final int AUDIO_CONTEXT_PAUSE = 16;
	private static final int AUDIO_CONTEXT_STOP = 17;
	private static final int AUDIO_CONTEXT_REWIND = 18;
	private static final int AUDIO_CONTEXT_DELETE = 19;

	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils.getSourceId, and showTrack uses
	 * it in its analytics label.
	 */
	int podcastId = -1;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private Playlist playlist;
	/**
	 * Set before bindService is called, so that onStart does not bind a second time while the
	 * connection callback is still pending; onStop clears it together with audioServiceConnected.
	 */
	private boolean playerBindRequested;
	private boolean audioServiceConnected;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Index of the episode shown in playlist, or -1 when none is shown. Only showTrack sets it,
	 * and only when the playlist holds an item at the new index; onSaveInstanceState writes it to
	 * the bundle.
	 */
	private int trackIndex = -1;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private ProgressBar downloadProgress;
	private boolean cacheServiceConnected;
	/**
	 * Same role as playerBindRequested, but for the AudioCacheService binding.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Flipped on every blinker tick, so that the current-time text alternates between shown and
	 * hidden.
	 */
	private boolean blinkVisible;
    private int swatchColor;
    /**
     * Colour used for the controls when applyToolbarColor(-1) cannot resolve a toolbar theme
     * colour.
     */
    private int toolbarColor = 0xdfffffff;

	private boolean shareEnabled = false;
    /**
     * Decides whether a play tap streams or downloads an uncached remote episode; onStart replaces
     * it with the saved preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
	private LocalBroadcastManager broadcastManager;

    private Podcast22965_Episode.PlayClickListener playClickListener = new Podcast22965_Episode.PlayClickListener();
	private Podcast22965_Episode.PauseClickListener pauseClickListener = new Podcast22965_Episode.PauseClickListener();
	/**
	 * Runs the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler uiHandler = new Handler();

	// toggles the current time text on and off
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Does nothing until the current-time view has been looked up. Otherwise each tick applies
		// the stored visibility and then inverts it, so two ticks bring the view back to where it
		// started.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * TRACK_INDEX is the key for the launching Intent extra; TRACK_INDEX_KEY is the key for the
     * saved instance-state bundle. The two are read in different places and are not
     * interchangeable.
     */
    private final static String TRACK_INDEX = "TRACK_INDEX";
    private final static String TRACK_INDEX_KEY = "Track";

    /**
     * Looks the seek bar up lazily and caches it. onStop sets the field to null, so the first call
     * after a restart looks the view up again.
     */
    private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * The cache service's status wins unless it is NONE or the service is not bound, in which case
	 * the fallback is used. For example, a DOWNLOADED file that is playing shows DOWNLOADED, while
	 * an uncached stream shows the PLAYING fallback.
	 */
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState playState) {
		CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getStatus(filename) : CacheItem.CacheState.NONE;

		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = playState;
		}

		return cacheState;
	}

	/**
	 * Applies the given color to the player buttons and texts.
	 * A color of {@code -1} looks the color up from the toolbar theme.
	 */
	private void applyToolbarColor(int color) {
		// When the theme attribute resolves to 0, toolbarColor keeps its previous value, so the
		// first call falls back to the field's initial colour.
		if (color == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (resId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}

		// Each view is null-checked, because the controls come from a layout inflated through a
		// ViewStub and may not contain every id.
		ImageView playImageView = (ImageView)findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

		if (pauseImageView != null) {
			pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView cTime = (TextView)findViewById(R.id.time_current);

		if (cTime != null) {
			cTime.setTextColor(toolbarColor);
		}

		TextView statusTextView = (TextView)findViewById(R.id.status_text);

		if (statusTextView != null) {
			statusTextView.setTextColor(toolbarColor);
		}

		TextView tTime = (TextView)findViewById(R.id.time_total);

		if (tTime != null) {
			tTime.setTextColor(toolbarColor);
		}

		TextView trackTextView = (TextView)findViewById(R.id.track_text);

        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);

        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarColor);
        }
	}

    /**
     * startService delivers the command itself. Binding happens only on the first play, and then
     * the connection callback refreshes the seek bar; once connected, the seek bar is refreshed
     * right away.
     */
    private void startPlayerIntent(Intent intent) {
		startService(intent);

		if (!audioServiceConnected) {
			playerBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds a context menu entry only if no item with that id exists yet, so a repeated call leaves
	 * a single entry.
	 */
	private static void addContextMenuItem(ContextMenu menu, int menuId, int stringId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, stringId);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its own label from
	 * CacheItem.CacheState.getLabel.
	 */
	private void setStatusText(CacheItem.CacheState cacheState) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}

		if (statusView != null) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Does nothing unless trackIndex is valid in the playlist. It hands the playlist to the bound
	 * player with autoplay on, then picks a path: local files and assets play directly; for a
	 * remote, non-live item, a cached copy plays, or in STREAM mode the item streams, or otherwise
	 * a download starts that plays when done. Live streams and remote items without a bound cache
	 * service start nothing here, and the latter only show a toast.
	 */
	private void playWithMode(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				// Local files and assets need no cache lookup, so the PLAY command goes out at
				// once, starting at the seek bar's position.
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);

					// Stores the seek bar position as the file's saved progress, so that reopening
					// the episode resumes from the same point.
					int seekPosition = getSeekPosition();

					intent.putExtra("com.galdevio.radio.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}

					setStatusText(CacheItem.CacheState.PLAYING);
					startPlayerIntent(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
							Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();

							intent.putExtra("com.galdevio.radio.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// The status shows STREAMING only when the service is already on this
							// file and streaming it; otherwise it shows PLAYING, because a cached
							// copy is used.
							setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startPlayerIntent(intent);
						} else if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.galdevio.radio.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();

							intent.putExtra("com.galdevio.radio.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// This is the mirror of the cached case: the status shows STREAMING
							// unless the service is on this file and already playing it from the
							// cache.
							setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							startPlayerIntent(intent);
						} else if (isDownloadable(item.uri)) {
							String url = item.uri;

							if (url != null && url.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekPosition());

									// A false return means the cache service refused the download;
									// the user sees a toast, and the saved progress just set is
									// kept.
									if (!audioCacheService.startDownload(url, false, true, Podcast22965.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// The cache service is not bound yet, so there is no way to tell whether
						// the item is cached.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Play and pause swap visibility. The whole buttons area gets the listener of the action that
	 * is not shown, so tapping anywhere on it pauses while playing and plays while not.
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
	 * Returns false without a cache service, and for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * every other state, NONE included, counts as downloadable.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);

			return (state != CacheItem.CacheState.QUEUED &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING);
		}
	}

	/**
	 * An index without an item leaves trackIndex and the screen unchanged. Otherwise every text
	 * and control is rebuilt for the new item, which makes this method the refresh point for track
	 * changes, restarts and new intents.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String dateString = null;
				String pubDate = item.date;

				// A parsable date becomes an abbreviated relative span measured against now; an
				// unparsable date is shown as it is; an empty date hides the date row.
				if ((pubDate != null) && (pubDate.length() > 0)) {
					Date date = DateParser.parse(pubDate);
					Date today = new Date();

					if (date != null) {
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);

				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView)findViewById(R.id.track_text);

				if (trackIndex != -1 && playlist != null) {
					// The position is shown 1-based: trackIndex 0 in a 12-item playlist passes 1
					// and 12 to R.string.x_of_y.
					String trackString = getString(R.string.x_of_y, (Integer)(trackIndex + 1), (Integer)playlist.size());

					if (trackView != null) {
						trackView.setText(trackString);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView)findViewById(R.id.date_text);

				if ((dateString != null) && (dateString.length() > 0)) {
					if (dateTextView != null) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);

				if (descriptionView != null) {
					descriptionView.setText((description == null) ? getString(R.string.no_description) : description);
				}

				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				String artist = "";

				// The artist heading, divider line and text show together, only for a non-empty
				// artist; otherwise all three are hidden.
				if (artist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Cache status and saved progress are applied first. refreshPlaybackState runs
				// after them, so a live playback state from the service can override them.
				updateCacheStatus(item.uri);

				// The download bar is hidden unless this file is still downloading; the
				// FileDownloaderReceiver shows it again on the next progress event.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				restoreSavedProgress(item.uri);

				// The duration is taken as seconds and scaled by 1000 for the seek bar's max: an
				// item of 90 gets a max of 90000, while the total-time text is built from 90 by
				// formatSeconds.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateMenuItems();
				refreshPlaybackState();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the bound player holds a playlist that matches this one, whether or not anything
	 * is playing right now.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) ? (playlist != null && playlist.matches(audioService.getPlaylist())) : false;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		} else {
			return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
		}
	}

	/**
	 * Compares with the playlist's own current index, not with the player's trackIndex.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		} else {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);

			return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
		}
	}

	/**
	 * True when the player holds this playlist and is on the shown track; the playing state is not
	 * checked, and callers test isPlaying or isPaused on top of it.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Null or empty names never match, so the "" returned by getCurrentFile when nothing is shown
	 * cannot match a broadcast.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
	}

	private CacheItem.CacheState getCacheState(String filename) {
		return (audioCacheService != null) ? audioCacheService.getStatus(filename) : CacheItem.CacheState.NONE;
	}

	/**
	 * Acts only when the player is on this exact track. It marks the cache entry PAUSED before
	 * sending PAUSE, so the cache status is already PAUSED when the state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())) && audioService.trackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("com.galdevio.radio.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

			startService(intent);
		}
	}

	/**
	 * Returns 0 when the seek bar view is missing, so playback starts from the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}

		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Returns the URI of the shown item, or "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	private void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(filename));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the seek bar as it was.
	 */
	private void restoreSavedProgress(String filename) {
		if (audioCacheService != null) {
			int seconds = audioCacheService.getProgress(filename);

			if (seconds > 0 && getSeekBar() != null) {
				seekBar.setProgress(seconds);
				setCurrentTime(TimeFormatter.formatTime(seconds));
			}
		}
	}

	/**
	 * The item shows only while the player holds this playlist and its current index differs from
	 * the shown track. The menu is invalidated only on a real change, to avoid needless rebuilds.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean gotoItemVisible = gotoCurrentTrackItem.isVisible();
			boolean showItem = (audioService != null) && (trackIndex != -1) &&
									isPlaylistPlaying() && !isCurrentTrack();

			if (gotoItemVisible != showItem) {
				gotoCurrentTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * hasEnclosure means a remote item that is not cached yet. Download shows for a downloadable
	 * enclosure, cancel for one that is downloading, and delete for a remote item that is cached.
	 * Changes are gathered so that the menu is invalidated once; the rebuild then goes through
	 * onPrepareOptionsMenu, which applies its own visibility rules, including the downloadEnabled
	 * check.
	 */
	private void updateMenuItems() {
		boolean menuChanged = false;

		if (audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasEnclosure = (item != null && item.isRemote() && !audioCacheService.isCached(filename));

			if (downloadItem != null) {
				boolean downloadItemVisible = downloadItem.isVisible();
				boolean showDownloadItem = (hasEnclosure && isDownloadable(filename));

				if (downloadItemVisible != showDownloadItem) {
					downloadItem.setVisible(showDownloadItem);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
				boolean showCancelDownloadItem = (hasEnclosure && isDownloading(filename));

				if (cancelDownloadItemVisible != showCancelDownloadItem) {
					cancelDownloadItem.setVisible(showCancelDownloadItem);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean deleteItemVisible = deleteItem.isVisible();
				boolean showDeleteItem = (item != null && item.isRemote() && audioCacheService.isCached(filename));

				if (deleteItemVisible != showDeleteItem) {
					deleteItem.setVisible(showDeleteItem);
					menuChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks the view up lazily and caches it; the blinker and setCurrentTime both depend on this
	 * field.
	 */
	private TextView getCurrentTimeView() {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		return currentTimeView;
	}

	private void setCurrentTime(String timeText) {
		TextView currentTimeView = getCurrentTimeView();

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Maps the player state onto the buttons, the blinking and the status text, using the same
	 * branches as the STATE_CHANGED receiver. Preparing shows "buffering" only for a remote item
	 * that is not cached, since a cached copy needs no network.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			final boolean isPlaying = audioService.isPlaying();

			updatePlayPauseButtons(isPlaying);

			AudioService.PlaybackState state = audioService.getPlaybackState();

			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Resets the seek bar and the current time to zero after the player reports Stopped.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Always looks the view up again, since onStop clears the field. On the player's own prepared
	 * track, it copies the player's duration and position and starts the one-second poller if
	 * playing; otherwise it shows the saved progress from the cache. The change listener is
	 * installed on every call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = (playlist != null && playlist.matches(audioService.getPlaylist())) &&
										audioService.trackIndex == trackIndex;

			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();

				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}

				// progressUpdater keeps rescheduling itself while playback continues, so this
				// single post starts the repeating updates.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not this track or not prepared: the bar shows the saved progress, so switching
				// episodes keeps each episode's own resume point.
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

				if (audioCacheService != null && item != null) {
					int seconds = audioCacheService.getProgress(item.uri);

					if (seconds > 0) {
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.formatTime(seconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Only user drags count. A seek goes to the player only when it is on this track,
				// but the position is saved either way, so dragging an idle episode sets its
				// resume point for the next play.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentTrack = (playlist != null && playlist.matches(audioService.getPlaylist())) &&
													   audioService.trackIndex == trackIndex;

						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the player is playing this exact track.
			updatePlayPauseButtons((audioService.isPlaying() && isCurrentTrack));
		}
	}

	/**
	 * Starts the blink timer; the paused state calls this, so the current-time text flashes while
	 * paused.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blink timer and forces the time text visible, so a stop in the hidden phase cannot
	 * leave it hidden. It does nothing until the time view has been looked up.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs while the player is playing or paused, but only reschedules itself while playing, so a
	 * pause ends the loop after one more update. Positions are copied only when the player is on
	 * the shown track.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = (playlist != null && playlist.matches(audioService.getPlaylist())) &&
											audioService.trackIndex == trackIndex;

				if (isCurrentTrack) {
					int currentPosition = audioService.getPosition();

					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Receives playback broadcasts from AudioService, and onStart registers it with the local
	 * broadcast manager. A state change counts only for player type 2, when the playlist's current
	 * index is the shown track and the reported item matches it; any other state change resets the
	 * seek bar, shows play and stops blinking.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galdevio.radio.extra.STATE");
				int playerType = intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.galdevio.radio.extra.CURRENT_ITEM");
				boolean stateChangeRelevant = (playerType == 2 &&
												playlist != null && currentItem != null &&
												playlist.getCurrentIndex() == trackIndex &&
												currentItem.matches(playlist.getCurrentItem()));

				if (stateChangeRelevant) {
					// PlaybackState.valueOf throws on an unknown or missing state name, so the
					// service must send a valid enum name.
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
						startBlinking();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);

							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The go-to-track item is refreshed only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for other files are ignored. For the shown file, both the bar
				// and the saved progress follow the player.
				String filename = intent.getStringExtra("com.galdevio.radio.extra.FILE");

				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.galdevio.radio.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();

					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
			} else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the player to its new track only when it differs from the one shown,
				// which avoids a redundant full refresh.
				int trackIndex = intent.getIntExtra("com.galdevio.radio.extra.TRACK_INDEX", -1);

				if (trackIndex != Podcast22965_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {
				// The error is shown only while the player is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Plays using the mode from preferences; the context menu's Stream entry bypasses this mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast22965");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * On connect, a matching service playlist replaces the local one, so that both share its
	 * current index and state. A different service playlist is replaced only when it is not
	 * preparing, playing or paused, so other playback is not taken over. Without a local playlist,
	 * the service's playlist is adopted only for player type 2 when this class name equals its id
	 * or contains its name.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			// The binder's weak reference can be empty; the connection then stays marked as not
			// connected.
			if (audioService == null) {
				return;
			}

			audioServiceConnected = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
					} else if ((currentPlaylist.playerState != AudioService.PlaybackState.Preparing) && (currentPlaylist.playerState != AudioService.PlaybackState.Playing) && (currentPlaylist.playerState != AudioService.PlaybackState.Paused)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// On reconnect, paused playback on this track makes the current time flash again.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();

					if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				Playlist currentPlaylist = audioService.getPlaylist();

				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					if (audioService.playerType == 2) {
                        String thisClass = Podcast22965_Episode.this.getClass().getName();

						if (thisClass.equals(currentPlaylist.id) || thisClass.contains(currentPlaylist.name)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connect, it selects the shared cache file and merges the per-podcast cache file into it
	 * before any status is read. Saved progress is restored only when the player is not on this
	 * track, so a live playback position is not overwritten by a stale saved one.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;

			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceConnected = true;

			if (audioCacheService != null) {
				audioCacheService.setCurrent("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast22965_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						updateCacheStatus(item.uri);

						boolean restoreProgress = true;

						if (audioService != null) {
							if (playlist.matches(audioService.getPlaylist())) {
								if (audioService.trackIndex == trackIndex) {
									restoreProgress = false;
								}
							}
						}

						if (restoreProgress) {
							restoreSavedProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Lists the class names that the base activity uses for this screen's parent navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast22965_activity_title);
	}

	/**
	 * A status bar colour of -1 leaves the backgrounds unchanged; the toolbar colour is always
	 * applied, and -1 makes applyToolbarColor resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		if (statusBarColor != -1) {
			swatchColor = statusBarColor;

			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (musicLayout != null) {
				musicLayout.setBackgroundColor(swatchColor);
			}

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);

			if (headerLayout != null) {
				headerLayout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(toolbarColor);
	}

	/**
	 * Inflates the episode controls into the ViewStub before looking up the buttons, because play,
	 * pause and the buttons area live in that layout. Setting NO_ID keeps the inflated root's own
	 * id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast22965_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();

			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = AppUtils.getSourceId(this, "com.galdevio.radio.Podcast22965");
		}

		// After recreation, the saved index is used; at this point a playlist may not have been
		// loaded yet, and onStart then calls showTrack with it.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(TRACK_INDEX_KEY);

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// When no saved index exists, the index comes from the launching Intent, with -1 if the
		// extra is absent.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);

				playlist = Podcast22965_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer);

		// Makes the hardware volume keys control music volume while this screen is open.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}

	/**
	 * Built only when both the cache service and a playlist are present. A remote item that is not
	 * cached gets download, cancel, stream, pause and stop choices as its state allows; a cached
	 * or local item gets play, pause and stop. Rewind and delete are added after that, for any
	 * item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
					if (downloadEnabled && isDownloadable(getCurrentFile())) {
						addContextMenuItem(menu, AUDIO_CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addContextMenuItem(menu, AUDIO_CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFile())) {
						addContextMenuItem(menu, AUDIO_CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					boolean isStreamable = true;
					String file = getCurrentFile();

					if (audioCacheService != null) {
						CacheItem.CacheState cacheState = audioCacheService.getStatus(file);

						// Streaming is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						if (cacheState == CacheItem.CacheState.STREAMING ||
								cacheState == CacheItem.CacheState.DOWNLOADING ||
								cacheState == CacheItem.CacheState.DOWNLOADED ||
								cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.PAUSED) {
							isStreamable = false;
						}
					}

					if (isStreamable) {
						addContextMenuItem(menu, AUDIO_CONTEXT_STREAM, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addContextMenuItem(menu, AUDIO_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu, AUDIO_CONTEXT_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addContextMenuItem(menu, AUDIO_CONTEXT_PLAY, R.string.audio_context_menu_play);
						}

						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addContextMenuItem(menu, AUDIO_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
						}

						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addContextMenuItem(menu, AUDIO_CONTEXT_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// Without a bound player, isCurrentTrackPlaying is false, so this
						// condition short-circuits and Play is always offered.
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addContextMenuItem(menu, AUDIO_CONTEXT_PLAY, R.string.audio_context_menu_play);
						}
					}
				}

				// Rewind is offered only when the bar shows some progress.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addContextMenuItem(menu, AUDIO_CONTEXT_REWIND, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService.isCached(getCurrentFile())) {
					addContextMenuItem(menu, AUDIO_CONTEXT_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Keeps references to the items whose visibility updateMenuItems and onPrepareOptionsMenu
	 * change later. While shareEnabled is false, the share item is removed from the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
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

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Download, delete and download-and-play fall back to a service Intent when the cache service
	 * is not bound, so these actions still work before the binding completes; cancel is dropped in
	 * that case.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();

		switch (itemId) {
		case AUDIO_CONTEXT_PLAY:
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast22965");

			return true;
		case AUDIO_CONTEXT_STREAM:
			playWithMode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast22965");

			return true;
		case AUDIO_CONTEXT_STOP: {
			// Stop acts whenever the player holds this playlist, even if it is on another track.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.galdevio.radio.audio.action.STOP", null, getApplicationContext(), AudioService.class);

				startService(intent);
			}

			return true;
		}
		case AUDIO_CONTEXT_PAUSE: {
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
		}
		return true;
		case AUDIO_CONTEXT_REWIND: {
			if (isPlaylistPlaying()) {
				// The player is rewound, and the saved progress is reset for the playlist's
				// current item, but the bar is zeroed only if the player is on the shown track.
				audioService.seekTo(0);

				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem item = playlist.getCurrentItem();

						if (item != null) {
							audioCacheService.setProgress(item.uri, 0);
						}
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			return true;
		}
		case AUDIO_CONTEXT_DOWNLOAD: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;
		}
		// Builds the play intent first, so that the download can start playback of this track when
		// it finishes, whether it goes through the bound service or the fallback Intent.
		case AUDIO_CONTEXT_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null) {
					int nextPendingIntentId = RequestCodes.next();
					PendingIntent autoPlayIntent =		Podcast22965.buildPlayPendingIntent(this, playlist, trackIndex, item.title, nextPendingIntentId);

					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
					} else {
						Intent intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", true);
						intent.putExtra("com.galdevio.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}

					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast Episode", "Play", "Podcast22965");
				}
			}
			return true;
		case AUDIO_CONTEXT_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}

			return true;
		case AUDIO_CONTEXT_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteDownload(getCurrentFile());
			} else {
				Intent intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Preferences and share set the intent and break out to the shared startActivity at the end;
	 * every other case returns early.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		int itemId = menuItem.getItemId();

		switch (itemId)
            {
        case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
            break;
		// With a current track, the screen jumps to it; with none, or with no playlist, the user
		// only gets a toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();

				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
					return true;
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				intent = new Intent("com.galdevio.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.galdevio.radio.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}

			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteDownload(getCurrentFile());
			} else {
				intent = new Intent("com.galdevio.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.galdevio.radio.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}

			return true;
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem item = playlist.getCurrentItem();

						if (item != null) {
							audioCacheService.setProgress(item.uri, 0);
						}
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			return true;
		case R.id.stop:
			if (isPlaylistPlaying()) {
				intent = new Intent("com.galdevio.radio.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}

			return true;
		// Builds "title (author, album, date) uri", leaving out empty parts. For example, title
		// "Ep 5", author "A" and album "B" with no date give "Ep 5 (A, B) " plus the URI, while a
		// title with no metadata gives "Ep 5 " plus the URI. Without a playlist, the activity
		// title is shared instead.
		case R.id.share: {
			String shareText = "";
			String activityTitle = getTitle().toString();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null) {
					String title = item.title;
					String author = item.artist;
					String album = item.album;
					String pubDate = item.date;
					boolean hasAuthor = (author != null && author.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

					if (hasAuthor || hasAlbum || hasPubDate) {
						title += " (";

						if (hasAuthor) {
							title += author;

							if (hasAlbum) {
								title += ", " + album;
							}

							if (hasPubDate) {
								// A date that cannot be parsed is left out, but the parentheses
								// stay.
								Date date = DateParser.parse(pubDate);

								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							title += album;

							if (hasPubDate) {
								Date date = DateParser.parse(pubDate);

								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasPubDate) {
							Date date = DateParser.parse(pubDate);

							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						title += ")";
					}

					title += " ";
					shareText = title + item.uri;
				}

				activityTitle = shareText;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
		}
		break;
		default:
		return super.onOptionsItemSelected(menuItem);
		}

		startActivity(intent);

		return true;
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
	public void onPause() {
		super.onPause();
	}

	/**
	 * Only the track index is saved; the playlist is fetched again from
	 * Podcast22965_PlaylistManager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(TRACK_INDEX_KEY, trackIndex);
	}

	/**
	 * Runs after every invalidation and sets the final visibility. Go-to-track needs a matching
	 * player playlist whose current index differs from the shown one. The download items also need
	 * downloadEnabled, and cancel here uses queued-or-downloading, which is wider than
	 * updateMenuItems's downloading-only test.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatch = playlist.matches(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				boolean showItem = playlistMatch && index != -1 && (index != trackIndex);

				gotoCurrentTrackItem.setVisible(showItem);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasEnclosure = (item != null && item.isRemote() && !audioCacheService.isCached(filename));

			if (downloadItem != null) {
				downloadItem.setVisible((hasEnclosure && isDownloadable(filename)));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((hasEnclosure && isQueuedOrDownloading(filename)));
			}

			if (deleteItem != null) {
				deleteItem.setVisible((item != null && item.isRemote() && audioCacheService.isCached(filename)));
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

	/**
	 * Order matters: the playlist and track are shown first, then the services are bound and the
	 * receivers registered, and updateSeekBar runs last, once a player may already be bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast22965_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);

					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Only binds here, which creates the player if needed without starting it;
		// startPlayerIntent adds startService once playback is asked for.
		if (!audioServiceConnected && !playerBindRequested) {
			playerBindRequested = true;

			Intent intent = new Intent("com.galdevio.radio.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so that downloads keep running after
		// onStop unbinds. If it is already connected, the cache file is selected and merged again.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.galdevio.radio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;

			bindService(intent, audioCacheServiceConnection, flags);
		} else if (cacheServiceConnected) {
			if (audioCacheService != null) {
				audioCacheService.setCurrent("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast22965_cache.dat");
			}
		}

		// Each receiver is registered once per start; onStop unregisters it and sets it back to
		// null, which lets the next onStart register it again.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");

			audioServiceFilter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.galdevio.radio.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.galdevio.radio.FileDownloader.broadcast.DOWNLOADED");

			fileDownloaderFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.galdevio.radio.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceFilter = new IntentFilter("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED");

			audioCacheServiceFilter.addAction("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceFilter.addAction("com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceFilter.addAction("com.galdevio.radio.AudioCache.broadcast.DELETED");
			audioCacheServiceFilter.addAction("com.galdevio.radio.AudioCache.broadcast.CANCELLED");
			audioCacheServiceFilter.addAction("com.galdevio.radio.AudioCache.broadcast.ERROR");
			audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * The cache is saved before unbinding, while audioCacheService is still set. Both request
	 * flags are cleared so that onStart binds again, and the cached views are dropped so that they
	 * are looked up fresh.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			playerBindRequested = false;
			audioService = null;
		}

		if (cacheServiceConnected) {
			unbindService(audioCacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		statusView = null;
		seekBar = null;
	}

	/**
	 * Replaces the stored Intent so that later getIntent calls see the new one. A new playlist is
	 * adopted only when the manager has one, and an absent index leaves the shown track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast22965_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);

			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Handles raw download events for the shown file only, matched on the FROM_URI extra. Progress
	 * updates the text and the bar; cancel and error hide the bar; every handled event refreshes
	 * the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galdevio.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.galdevio.radio.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.galdevio.radio.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown, so only the byte count is shown and
					// the bar is left as it is.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Bytes are converted with TimeFormatter.toProgressValue so that they fit
						// the bar's int range. The bar hides once progress reaches the total.
						int progressKb = TimeFormatter.toProgressValue(progressBytes);
						int totalKb = TimeFormatter.toProgressValue(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							downloadProgress.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.galdevio.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.galdevio.radio.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache-service events for the shown file only. A finished or already-cached download
	 * records DOWNLOADED; a delete shows a notice and restores the real status later; cancel,
	 * error and status changes update the text and the menus.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galdevio.radio.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.galdevio.radio.extra.FILENAME");

				if (filename != null && (filename.equals("audio_cache.dat") ||
											 filename.equals("Podcast22965_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.galdevio.radio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);

					if (audioCacheService != null) {
						if (playlist != null) {
							// The player's position, or -1 without a player, decides whether the
							// download is recorded together with a resume position or only with
							// its new state.
							int position = (audioService != null) ? audioService.getPosition() : -1;

							if (position != -1) {
								audioCacheService.setProgressWithStatus(filename, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(filename, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));

					if (uiHandler != null) {
						// The "deleted" message stays for 4500 ms before the status text goes back
						// to the player's state, or to the cache status when the player is idle or
						// not bound.
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast22965_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.galdevio.radio.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			} else if ("com.galdevio.radio.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.galdevio.radio.extra.FILE");

				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("com.galdevio.radio.extra.STATUS");

					if (statusName != null) {
						// CacheState.valueOf throws on an unknown name, so the sender must use
						// exact enum names.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusName);

						setStatusText(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}
}
