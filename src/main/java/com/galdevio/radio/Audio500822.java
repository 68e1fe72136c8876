/*
 * Runs a screen that lists audio tracks and controls playback through a bound AudioService, while
 * a bound AudioCacheService keeps track of downloads of remote tracks. onStart binds both services
 * and registers three local broadcast receivers. onStop saves an expandable playlist, unbinds the
 * services and unregisters the receivers. The playlist is either built from resource arrays or
 * loaded and expanded by Audio500822_PlaylistManager, whose broadcasts replace the playlist field
 * and hand it to the service through syncServicePlaylist. Player controls, context menu groups and
 * options items become intents or calls to the services, and shuffle and repeat modes persist in
 * shared preferences. Track details and ringtone setting go through numbered dialogs and
 * permission requests that share the permissionRequestCode and permissionRequestType fields.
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

public class Audio500822 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean firstRun = true;

  /**
   * Static, so all instances share it; isParentReachable asks it whether the parent screen can be
   * reached, passing the "material" key.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  /**
   * Last toolbar colour other than -1 received in onToolbarSwatchReady; it becomes the music
   * controls' background.
   */
  private int toolbarColor;
  /**
   * Text last passed to setTrackTitle. It is saved in the instance state, and several handlers
   * compare it with the no_track string to decide whether to replace or blank the title.
   */
  private String statusText;

  /**
   * Read from the binder when the connection arrives and cleared in onDestroy; binding is
   * asynchronous, so most handlers check it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from bindService's return value in onStart, before the connection callback runs, so
   * audioCacheService can still be null while this is true.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop, so its loop stops at the next item check.
   */
  private CacheSyncTask cacheTask;

  /**
   * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
   * offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's content. It is saved across recreation, restored by a
   * posted scroll, and reset to 0 when new info is shown.
   */
  int trackInfoScrollY;
  /**
   * These strings back the sections of the info dialog; setTrackInfo fills them and
   * onSaveInstanceState keeps them so a recreated dialog shows the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched while dialog 3 is up. It is saved as a Parcelable, so
   * onCreate can tell that a lookup was running, and it is cleared when the lookup ends or is
   * cancelled.
   */
  AudioItem pendingItem;
  /**
   * Background lookup for pendingItem; cancelling dialog 3 or destroying the activity cancels it
   * with interruption allowed.
   */
  TrackInfoTask infoTask;
  /**
   * Stream address compared by isNewHtml: an item whose uri equals it skips the statistics
   * request. Being volatile, a write on another thread is visible to the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource track types make the playlist expandable; then the manager service
   * loads, expands and saves the playlist instead of it being built locally.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both the playlist and the service exist; onCreate sets it false
   * and it is cleared after use.
   */
  private boolean pendingAutoPlay;
  /**
   * Set while the activity hands over a retained instance for recreation, and reset in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item, or null before the menu exists or when the item is removed;
   * startRefreshAnimation uses the null case to defer the spinner.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner that should be showing; onCreateOptionsMenu starts it when the menu appears
   * after the request.
   */
  private boolean refreshAnimating;
  /**
   * Decides whether the options menu keeps the refresh item; onCreate sets it for expandable
   * playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 shows; it is saved so a recreated activity prepares the dialog again, and
   * OK or cancel clears it.
   */
  boolean showingTrackInfo;

  /**
   * List shown on screen. It can be swapped for the service's own instance or for a loaded one, so
   * the code compares playlists with matches() rather than by reference.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi playbackSession;

  private SeekBar seekBar;

  // views
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet set; onCreate replaces it with AppUtils.getSourceId, and the share fallbacks
   * pass it to AppUtils.getAppName.
   */
  int accentColor = -1;
  /**
   * Sound type of a pending ringtone request (1 ringtone, 2 notification, 3 alarm), or -1.
   * setRingtoneWithPermission also uses it as the runtime permission request code.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist index of the track in a pending ringtone request, or -1 when none; it is read back
   * after a permission grant or the settings screen.
   */
  private int permissionRequestType = -1;
  /**
   * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
   */
  private PlayMode playerType = PlayMode.STREAM;

  /**
   * Created lazily and reused by showToast, so quick mode changes update one toast rather than
   * stacking several.
   */
  private Toast toast = null;

  /**
   * Tint for the play, pause, skip controls and the times; applyToolbarColors replaces it from the
   * theme or the toolbar swatch.
   */
  private int primaryColor = 0xdfffffff;
  /**
   * Tint for the shuffle and repeat indicators in their inactive state; derived from primaryColor
   * in applyToolbarColors.
   */
  private int secondaryColor = 0xdfffffff;

  /**
   * Set by the connection callback and cleared on disconnect or in onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as a bind is issued, so onStart does not bind again while the connection is still
   * pending; onStop clears it together with serviceBound.
   */
  private boolean bindRequested = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareMenuEnabled = false;
  /**
   * Toggled on each blink tick; its value decides whether the next tick shows or hides the current
   * time.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it touch views on the UI
   * thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, or -1; it is played once playlist and service
   * are both ready and then reset.
   */
  private int autoPlayTrack = -1;

  //---------- listener classes ----------

  private ServiceConnection playerConnection =
      new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder rawBinder) {
      // The service object comes from the binder's serviceRef; its get() result may be null, which
      // the checks below allow for.
      audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
      serviceBound = true;

      // Refreshes the seek bar, times and buttons against the newly known service before the
      // playlists are compared.
      updatePlayerUi();
      // A service paused on this playlist starts the blinking time, matching what a Paused
      // broadcast would do.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Handover happens only when both the list and the service exist; otherwise auto-play waits
      // for refreshPlaylistView.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service holding a non-empty playlist keeps it: if it matches ours, the screen adopts
        // the service's instance so the list shows the live index and state; if not, nothing is
        // handed over. An empty or missing service playlist is replaced by ours.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            // use the running service's playlist
            playlist = servicePlaylist;
            // Every handover tells the service that an audio list plays, which does not use
            // downloaded copies.
            audioService.playerType = 0;
            // Player type 0 and auto-play off are set on every handover in this class before any
            // play request.
            audioService.setAutoPlay(false);
            AudioListAdapter adapter =
                (AudioListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
        }
        // The intent's track index takes precedence over the generic request for track 0; both
        // flags are cleared so a later reconnection does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // Redraws the shuffle and repeat indicators now that the service and playlist are known.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection =
      new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name,
        IBinder rawBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
      cacheBound = true;
      // Points the cache service at audio_cache.dat, then passes this screen's
      // Audio500822_cache.dat name to mergeAndDelete.
      audioCacheService.setCurrent("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio500822_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The playback session goes with the binding.
      playbackSession = null;
    }
  };

  // toggles the visibility of the current time while paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    // Blink tick. blinkVisible starts false, so the first tick hides the time and sets the flag
    // true, the second shows it and sets it false, and so on.
    @Override
    public void run() {
      // A missing time view leaves the flag unchanged, so blinking resumes in the same phase once
      // the view exists.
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

  /**
   * Polls the service while it plays: updates the seek bar and current time, then reposts itself
   * one second later; once playback stops it is not reposted and the chain ends.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Without a service there is no position to read, and returning here also ends the chain.
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        // The position is shown through TimeFormatter.formatTime; -1 means the service has no
        // position and the text falls back to 0:00.
        int currentPosition = audioService.getPosition();
        String trackPosition;
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          trackPosition = TimeFormatter.formatTime(currentPosition);
        } else {
          seekBar.setProgress(currentPosition);
          trackPosition = "0:00";
        }
        setCurrentTime(trackPosition);
        // Rescheduling through the seek bar's postDelayed runs the next update on the UI thread.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds the share text for a track: the title followed by the non-empty album, artist and year
   * in parentheses, plus the uri for remote items; with no title, the uri alone. Example: title
   * "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)". A null item or one
   * without title or uri gives an empty label, which is still formatted through listening_to.
   */
  private String buildTrackLabel(AudioItem item) {
    String label = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.date;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Parentheses appear only when album, artist or year is present; a bare title stays plain.
        if (hasAlbum || hasArtist || hasYear) {
          label = title + " (";
          if (hasAlbum) {
            label += album;
            if (hasArtist) {
              label += ", " + artist;
            }
            if (hasYear) {
              label += ", " + year;
            }
          } else if (hasArtist) {
            label += artist;
            if (hasYear) {
              label += ", " + year;
            }
          } else if (hasYear) {
            label += year;
          }
          label += ")";
        } else {
          label = title;
        }

        // Remote items also carry their address, separated from the label by one space.
        if (item.isRemote()) {
          if (label.length() > 0) {
            label += " ";
          }
          label += item.uri;
        }
      } else {
        // Without a title only the uri is used, and no parentheses or extra space are added.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          label = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * Asks the user to allow modifying system settings, then opens the matching settings screen.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
    // Stores the request so that onActivityResult for code 50 can continue with the same sound
    // type and track after the settings screen returns.
    permissionRequestCode = ringtoneType;
    permissionRequestType = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(
              Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // Opens the write-settings page for this app's own package entry.
          intent.setData(Uri.parse("package:com.galdevio.radio"));
          // Request code 50 is the one onActivityResult matches to resume the ringtone request.
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          // Declining clears the pending request so a later result cannot act on it.
          permissionRequestCode = -1;
          permissionRequestType = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        permissionRequestCode = -1;
        permissionRequestType = -1;
      }
    });
  }

  //---------- interface implementation methods ----------

  @Override
  public void onItemClick(int position) {
    // Plays the tapped row through playTrack and logs a Play event; a negative position does
    // neither.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio500822");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Group ids name the action and item ids carry the playlist index, which onContextItemSelected
    // reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Track info is offered only for a resolvable item; a null item gets the generic header
        // and no info entry.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone; hasPhoneService counts a device without a
      // TelephonyManager as having one.
      if (ringtoneEnabled && hasPhoneService()) {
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

  //---------- activity call-back methods ----------

  @Override
  protected String getActivityTitleForAnalytics() {
    // Title used in analytics; the click handlers call it before logging events.
    return getString(R.string.Audio500822_activity_title);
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
    // Parent screen class names come from the activity_000_classes resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Code 50 is the return from the write-settings screen: if the permission now holds and a
    // request is pending, the stored sound type and track go on to setRingtoneWithPermission;
    // otherwise the pending request is dropped.
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionRequestType != -1) {
          setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
        }
      } else {
        permissionRequestCode = -1;
        permissionRequestType = -1;
      }
      break;
    }

    // The superclass receives every result, including code 50.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles clicks from the music controls.
   */
  @Override
  public void onClick(View view) {
    // Clicks from the music controls and the two mode indicators come here; other ids are ignored.
    if (view != null) {
      int viewId = view.getId();
      // Play hands our playlist to the service and starts it at the playlist's current index, or 0
      // without a playlist, with player type 0.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          // The track index extra tells the service which entry of the playlist just handed over
          // to play.
          intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio500822");
        }
      } else if (viewId == R.id.pause) {
        // Pause and stop act on whatever the service is playing, even another playlist.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // While the service plays this playlist, previous goes to the service; otherwise only the
        // list's current index moves back and the rows are redrawn, without playing anything.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        // Same split as previous: service action when this playlist plays, else the list's index
        // advances with reason MANUAL.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes and shows a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the new
        // mode.
        switch (getRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // Dispatches context menu actions by group id, with the item id as the playlist index of the
    // chosen row.
    boolean result = false;

    final int itemId = item.getItemId();
    // An item id of -1 carries no index, so such items go straight to the superclass.
    if (itemId != -1) {

      final int groupId = item.getGroupId();
      switch (groupId) {
      // Groups 1 to 3 set a system sound; when system settings can't be written yet, the
      // write-settings request comes first and the track travels as itemId. A disabled feature
      // still consumes the click.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        result = true;
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        result = true;
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        result = true;
        break;
      // Share sends the chosen track's label as plain text; when the label is empty the app name
      // is formatted into listening_to instead.
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String shareText = buildTrackLabel(audioItem);
              // The fallback uses the app name from AppUtils.getAppName with accentColor.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppUtils.getAppName(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        result = true;
        break;
      // Stores the item and shows progress dialog 3; its onPrepareDialog starts the background
      // lookup.
      case 6: // View Details
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        result = true;
        break;
      // Download-and-play for a remote track that is not a live stream: the cache service gets a
      // PendingIntent to the play action, fired when the download completes.
      case 11:
        // download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isRemote() &&
              !audioItem.type.isLiveStream()) {
            // A fresh request code per download keeps this PendingIntent apart from earlier ones;
            // PendingIntents that differ only in extras would otherwise match an existing one.
            int requestCode = RequestCodes.next();

            // pass intent to cache service to launch play track
            // intent when download completes
            Playlist contextPlaylist = playlist;
            String artTitle = audioItem.title;
            // The play intent carries the track index, player type 0, playlist id, manager prefix
            // and, when present, the title, so the service can start the right track without this
            // activity.
            Intent playIntent = new Intent(
                "com.galdevio.radio.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra(
                "com.galdevio.radio.extra.TRACK_INDEX", itemId);
            playIntent.putExtra(
                "com.galdevio.radio.extra.PLAYER_TYPE", 0);
            if (contextPlaylist != null) {
              playIntent.putExtra(
                  "com.galdevio.radio.extra.PLAYLIST_ID",
                  contextPlaylist.id);
            }
            playIntent.putExtra(
                "com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX",
                Audio500822_PlaylistManager.getActionPrefix());
            if (artTitle != null && !artTitle.isEmpty()) {
              playIntent.putExtra("com.galdevio.radio.extra.TITLE",
                  artTitle);
            }
            // A nested PendingIntent to the manager's load action for the saved playlist file
            // travels with the play intent, under its own request code.
            Intent loadIntent =
                Audio500822_PlaylistManager
                    .createLoadIntent(this,
                        "Audio500822_playlist.json");
            playIntent.putExtra(
                "com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                    this, RequestCodes.next(),
                    loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent
                .getService(this, requestCode,
                    playIntent, 0);
            if (pendingIntent != null) {
              // With a bound cache service the download is started directly; otherwise an explicit
              // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(
                    audioItem.uri, false, true,
                    pendingIntent);
              } else {
                Intent serviceIntent = new Intent(
                    "com.galdevio.radio.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                serviceIntent.putExtra(
                    "com.galdevio.radio.extra.FROM_URI",
                    audioItem.uri);
                serviceIntent.putExtra(
                    "com.galdevio.radio.extra.AUTOPLAY",
                    true);
                serviceIntent.putExtra(
                    "com.galdevio.radio.extra.AUTOPLAY_INTENT",
                    pendingIntent);
                startService(serviceIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Audio", "Play", "Audio500822");
            } else {
              // A null PendingIntent means nothing was started, so the user is told the audio
              // service could not be started.
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        result = true;
        break;
      // Download only: same checks as group 11, but no play intent and AUTOPLAY false in the
      // fallback intent.
      case 12:
        // start downloading
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isRemote() &&
              !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(
                  audioItem.uri, false);
            } else {
              Intent serviceIntent = new Intent(
                  "com.galdevio.radio.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra(
                  "com.galdevio.radio.extra.FROM_URI",
                  audioItem.uri);
              serviceIntent.putExtra(
                  "com.galdevio.radio.extra.AUTOPLAY",
                  false);
              startService(serviceIntent);
            }
          }
        }
        result = true;
        break;
      case 13:
        // cancel downloading
        if (playlist != null && audioCacheService != null) {
          // Cancelling needs the bound cache service; there is no intent fallback.
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCacheService
                .cancelDownload(audioItem.uri);
          }
        }
        result = true;
        break;
      // Groups 14 and 15 both play the chosen track and log a Play event.
      case 14:
      case 15:
        // play
        playTrack(itemId);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio500822");
        result = true;
        break;
      case 16:
        // pause
        if (audioService != null && playlist != null) {
          // pause only if this is the playlist the service is
          // playing and the item is its current track
          boolean pause = playlist.matches(
              audioService.getPlaylist());
          // Pause applies only when the service holds this playlist and the chosen row is its
          // current index; otherwise the click is consumed with no effect.
          if (pause) {
            pause = playlist.isCurrentIndex(itemId);
          }
          if (pause) {
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent =
                new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
          }
        }
        result = true;
        break;
      case 17:
        // stop
        if (audioService != null && playlist != null) {
          // stop only if this is the playlist the service is playing
          // and the item is its current track
          boolean stop = playlist.matches(audioService.getPlaylist());
          if (stop) {
            stop = playlist.isCurrentIndex(itemId);
          }
          // Stop follows the same rule as pause: matching playlist and current index.
          if (stop) {
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        result = true;
        break;
      // Clears the resume position: the cache's stored progress for the item becomes 0, and if the
      // item is the service's current track the service also seeks to 0.
      case 18:
        // clear resume position
        if (audioService != null && playlist != null) {
          boolean updateUi = false;
          // also reset the service position if the item is the
          // current track of the playlist the service is playing
          boolean clearResume = playlist.matches(
              audioService.getPlaylist());
          if (clearResume) {
            clearResume = playlist.isCurrentIndex(itemId);
          }
          // Example: row 2 is current in the playing playlist, so the service seeks to 0 and the
          // cache progress is reset; for row 5 only the cache progress is reset, and only if the
          // cache service is bound.
          if (clearResume) {
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            updateUi = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
              updateUi = true;
            }
          }
          // The rows are redrawn only when something changed, so their progress display reflects
          // the reset.
          if (updateUi) {
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        result = true;
        break;
      case 19:
        // delete cached file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Deleting the cached file goes to the bound service directly, or otherwise through an
            // explicit DELETE intent.
            if (audioCacheService != null) {
              audioCacheService.deleteDownload(
                  audioItem.uri);
            } else {
              Intent serviceIntent = new Intent(
                  "com.galdevio.radio.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              serviceIntent.putExtra(
                  "com.galdevio.radio.extra.FROM_URI",
                  audioItem.uri);
              startService(serviceIntent);
            }
          }
        }
        result = true;
        break;
      // Unknown groups go to the superclass, whose result is returned.
      default:
        result = super.onContextItemSelected(item);
        break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcasts from the services and the playlist manager are registered and unregistered
    // through this manager in onStart and onStop.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio500822_activity_title);
    // music controls
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated controls keep the id from their own layout instead of taking a new
      // one from the stub.
      musicControls.setInflatedId(View.NO_ID);
      View controlsView = musicControls.inflate();
      if (controlsView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are cached because updatePlayPauseButtons toggles them often.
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
    // Previous, next and the two mode indicators also report to onClick.
    ImageButton imageButton;
    imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // view to hold list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip relayout of itself when its content changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means unset, so a value set earlier is kept.
    if (accentColor == -1) {
      accentColor = AppUtils.getSourceId(this);
    }

    // state
    boolean savedLoadingTrackInfo = false;
    // Restores the info dialog, status title and refresh flags; a saved pendingItem shows that a
    // lookup was running.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem =
          (AudioItem) savedInstanceState.getParcelable(
              "GettingTrackInfo");
      savedLoadingTrackInfo = pendingItem != null ? true : false;
      trackInfoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =
          savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =
          savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString(
              "TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString(
              "TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText =
          savedInstanceState.getString("StatusText");
      // The saved status is shown at once so the title survives recreation before the service
      // reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // A spinner that was requested before recreation is started again when the menu is built.
      refreshAnimating =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean(
          "PlaylistIsExpandable");
    }

    // An AutoPlayTrack extra asks for that track to start once playlist and service are ready; -1
    // means no request.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent
          .getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of track 0 is not requested from this screen's start.
    pendingAutoPlay = false;

    // create playlist
    if (!Audio500822_PlaylistManager.isLoading(this)) {
      // No load is running, so one is started. An expandable playlist is loaded by the manager
      // with a maximum age of 0 while the info dialog shows or a lookup was pending, otherwise
      // 86400000 ms, which is one day.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio500822_track_types,
          R.array.Audio500822_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        loadPlaylist(showingTrackInfo || savedLoadingTrackInfo ? 0L
            : 86400000L);
      } else {
        // static list
        Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
        // The static list uses the same name and id as expandPlaylist, with the current shuffle
        // and repeat modes.
        playlistExpander.name = "Audio500822/playlist_11";
        Playlist.PlaylistExpander expander =
            playlistExpander.fromResources(this,
                R.array.Audio500822_track_files,
                R.array.Audio500822_track_titles,
                R.array.Audio500822_track_descriptions,
                R.array.Audio500822_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        // Builds or updates the adapter, restores the scroll position and handles auto-play.
        refreshPlaylistView();
      }
    } else {
      // A load is already running, so none is sent; a fresh start only works out whether the list
      // is expandable, and the manager's broadcast delivers the playlist later.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio500822_track_types,
            R.array.Audio500822_track_files);
        refreshNeeded = playlistExpandable;
      }
      // A running expansion shows the spinner again.
      if (Audio500822_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // set audio volume control
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // show unobtrusive ad
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // set up initializing views with default colors
    applyToolbarColors(-1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog;

    // Dialog 2 shows track details; dialog 3 is an indeterminate progress shown while they are
    // fetched.
    switch (id) {
    case 2: // Info
      // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog =
          new android.support.v7.app.AlertDialog.Builder(this)
              .setCancelable(true)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which) {
                  // Both OK and cancel clear the flag, so the dialog is not prepared again after
                  // recreation.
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
    case 3: // getting track info
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling stops the lookup with interruption allowed and removes the dialog, so
              // the next showDialog(3) builds a new one; with no running lookup the dialog is only
              // dismissed.
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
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
   * {@inheritDoc}
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When enabled, share is shown in the action bar with its icon; otherwise it is removed from
    // the inflated menu.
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
      // remove share item if unwanted
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only when refreshNeeded is set. Its reference is kept for the
    // spinner, and a spinner requested before the menu existed starts now.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass receives the inflater and menu to add its own items.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDelayedAdLoad() {
    // Loads the content ad once the delayed ad load comes from the superclass.
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy() {

    // cancel(true) lets the running lookup be interrupted; the lookup, item and service references
    // are dropped before destruction.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result = false;

    // Shuffle items leave result false, so the superclass still sees them; repeat items set it
    // only when a playlist exists.
    switch (item.getItemId()) {
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      result = true;
      break;
    // This screen has no current-track navigation, so the item shows the no_current_track message.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
      result = true;
      break;
    // Saves the scroll position before the list is replaced, then asks the manager to rebuild the
    // playlist and logs the refresh.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Refresh", "Audio500822");
      Analytics.logAction("Audio", "Refresh", null);
      result = true;
      break;
    // Share prefers the prepared service: its now-playing text unless it reads no_track, plus the
    // uri of its current remote item.
    case R.id.share:
      String shareText = "";
      if (audioService != null && audioService.isPrepared()) {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0
            && !nowPlaying.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // Without a prepared service the label of the list's current item is used, when the list
        // has a current index.
        shareText = buildTrackLabel(playlist.getCurrentItem());
      }
      // Nothing found falls back to the app name formatted into listening_to.
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to,
            AppUtils.getAppName(this, accentColor));
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(sendIntent);
      result = true;
      break;
    }

    // Unhandled items, and those whose result stayed false, go to the superclass.
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onPause() {
    super.onPause();

    // Saving the first visible row here lets refreshPlaylistView scroll back to it.
    saveListPosition();

    // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a retained instance
    // is handed over.
    retainingInstance = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled from the trackInfo fields. Each optional section's heading, divider line
    // and text are shown or hidden together, depending on whether its value is non-empty.
    if (id == 2 && showingTrackInfo) {
      // standard
      if (trackInfoView != null) {
        TextView textView;

        // An empty title shows the track_has_no_title string instead.
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(
              (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                  trackInfoTitle :
                  getString(R.string.track_has_no_title));
        }

        View heading;
        View line;

        // Artist, album, year, shoutcast and description sections repeat the same pattern with
        // their own views.
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView
            .findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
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

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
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

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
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

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView
            .findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null &&
            trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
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

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView
            .findViewById(R.id.description_text);
        if (trackInfoDescription != null &&
            trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out; scrolling
            // earlier would find no content height to move through.
            final ScrollView scrollView = (ScrollView) trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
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
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the background lookup for pendingItem: live streams fetch listener
      // statistics, assets and local or remote files read track metadata.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // stream - get shoutcast stats, unless this address already failed
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            Audio500822_TrackStatsListener callback = new Audio500822_TrackStatsListener(this, item);
            ShoutcastMetadataTask task = new ShoutcastMetadataTask(
                callback);
            infoTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, ListenerStats.empty());
          }
        } else {
          pendingItem = item;
          Audio500822_TrackMetadataListener callback = new Audio500822_TrackMetadataListener(this, item);
          // Asset paths get the playlist folder as prefix when it is non-empty; folder "audio" and
          // uri "a.mp3" give "audio/a.mp3".
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            infoTask = task;
            try {
              String fromUri = item.uri;
              String audioFolderName = playlist.folder;
              String path = audioFolderName != null &&
                  !"".equals(audioFolderName) ?
                  audioFolderName + "/" + fromUri : fromUri;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio500822_TrackInfoFallback(this, item));
              }
            }
          } else {
            // Non-asset items pass their uri to FileInfoTask.
            FileInfoTask task = new FileInfoTask(callback);
            infoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // No item to look up: an error toast is posted and the failure logged.
        if (handler != null) {
          handler.post(new Audio500822_TrackInfoErrorToast(this));
        }
        Analytics
            .logAction("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Checks the shuffle submenu entry matching the current mode.
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu submenu = shuffle.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem itemToCheck = submenu.findItem(
            shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }

    // Checks the repeat submenu entry for the current mode; OFF is the starting choice.
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu submenu = repeat.getSubMenu();
      if (submenu != null) {
        int itemToCheckId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
        case OFF:
          itemToCheckId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          itemToCheckId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemToCheckId = R.id.repeat_mode_all;
          break;
        }
        MenuItem itemToCheck = submenu.findItem(itemToCheckId);
        if (itemToCheck != null) {
          itemToCheck.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles requests to write external files.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 are the sound types from setRingtoneWithPermission. On a grant the
    // stored track becomes the ringtone, notification or alarm sound; a denial sets nothing.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(this.permissionRequestType,
            RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(this.permissionRequestType,
            RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(this.permissionRequestType,
            RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared for every request code, including those passed to the
    // superclass.
    this.permissionRequestCode = -1;
    this.permissionRequestType = -1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to an expandable playlist, the manager's stored status decides what happens:
    // EXPANDED starts a new expansion and SAVED a load accepting files up to one day old.
    if (playlistExpandable) {
      // The ad loader is reset before the refresh.
      AdLoader.reset();

      PlaylistStatus status = Audio500822_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that an instance is being retained, then lets the superclass supply it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // pendingItem is saved only when set, so onCreate can tell whether a lookup was running.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    // The last bad address is saved so a recreated screen still skips it.
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the dialog view here, because the field does not follow the
    // user's scrolling.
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

    // Spinner and refresh flags are saved so onCreate and onCreateOptionsMenu can restore them.
    outState.putBoolean("StartProgressWhenActionReady",
        refreshAnimating);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onStart() {
    super.onStart();

    // Reads the default play mode from preferences on each start.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The bind intent carries the START action and player type 0; bindRequested keeps a second
    // onStart from binding while the first connection is pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent(
          "com.galdevio.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection,
          Context.BIND_AUTO_CREATE);
    }

    // bindService's return value marks the cache as bound at once; the service object arrives
    // later in cacheConnection.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Playback broadcasts: state, now-playing text, position, track change and errors.
    if (audioServiceReceiver == null) {
      IntentFilter playbackFilter = new IntentFilter("com.galdevio.radio.broadcast.STATE_CHANGED");
      playbackFilter.addAction("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playbackFilter.addAction("com.galdevio.radio.broadcast.POSITION_CHANGED");
      playbackFilter.addAction("com.galdevio.radio.broadcast.TRACK_CHANGED");
      playbackFilter.addAction("com.galdevio.radio.broadcast.ERROR");
      playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver,
            playbackFilter);
      }
    }

    // Ringtone service broadcasts for success and error.
    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter(
          "com.galdevio.radio.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.galdevio.radio.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver,
            setRingtoneFilter);
      }
    }

    // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error.
    if (playlistManagerReceiver == null) {
      IntentFilter managerFilter = new IntentFilter(
          "com.galdevio.radio.Audio500822.PlaylistManager.broadcast.PLAYLIST_LOADED");
      managerFilter.addAction("com.galdevio.radio.Audio500822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      managerFilter.addAction("com.galdevio.radio.Audio500822.PlaylistManager.broadcast.PLAYLIST_SAVED");
      managerFilter.addAction("com.galdevio.radio.Audio500822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      managerFilter.addAction("com.galdevio.radio.Audio500822.PlaylistManager.broadcast.ERROR");
      managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver,
            managerFilter);
      }
    }

    // Refreshes the controls; the service may not be connected yet, in which case they show the
    // idle state.
    updatePlayerUi();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onStop() {
    super.onStop();

    // Expandable playlists are written out on stop, unless the manager is already saving.
    if (playlistExpandable && !Audio500822_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // Stops the cache sync loop, which checks isCancelled between items.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // unbind if bound
    if (serviceBound) {
      // Unbinding also clears bindRequested so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // The cache service reference is dropped with the binding.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      audioCacheService = null;
    }

    // Receivers are unregistered and nulled so the next onStart registers fresh ones.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(
          audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(
          setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(
          playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // allow views to be garbage collected; they are looked up again when needed
    titleView = null;
    // The seek bar and title views are looked up again by updatePlayerUi, resetSeekBar and
    // setTrackTitle.
    seekBar = null;

    // Clears the spinner and its pending flag, so a later menu does not restart it.
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    // A toolbar colour of -1 leaves the controls' background as it was; the accent colour goes to
    // applyToolbarColors, where -1 means derive colours from the theme.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      LinearLayout musicControls =
          (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setContentView() {
    // Supplies the layout the base class inflates.
    setContentView(R.layout.audio_main);
  }

  //---------- child classes ----------

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the service's playback broadcasts, which are registered in onStart and removed in
      // onStop.
      String action = intent.getAction();
      // Broadcasts while the service plays another playlist are ignored, so this screen shows only
      // its own playback.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.galdevio.radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent
            .getStringExtra("com.galdevio.radio.extra.STATE");
        intent.getIntExtra("com.galdevio.radio.extra.PLAYER_TYPE", 0);
        // valueOf needs the extra to be an exact PlaybackState name.
        AudioService.PlaybackState playbackState =
            AudioService.PlaybackState.valueOf(stateString);
        switch (playbackState) {
        // Preparing shows the service's now-playing text and the pause button, stops blinking and
        // resets the position to 0:00.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        // Stopped resets the seek bar and buttons; the title is blanked unless it already reads
        // no_track.
        case Stopped:
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
          if (statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          updatePlayerUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        // Paused shows the play button and makes the current time blink.
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        }

        // update row indicating currently playing track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Rebinds the rows so the marker on the playing row matches the new state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.galdevio.radio.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position extra, default 0, drives both the bar and the current time text.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra(
              "com.galdevio.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.formatTime(seekPosition));
        }
      } else if ("com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra(
            "com.galdevio.radio.extra.NOW_PLAYING_TEXT");
        // A non-empty title is blanked while the service is stopped and the title was not
        // no_track; an empty or missing text shows no_track.
        if (title != null && title.length() != 0) {
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        } else {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
      } else if ("com.galdevio.radio.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("com.galdevio.radio.broadcast.ERROR".equals(action)) {
        // Error messages replace the title; a broadcast without a message changes nothing.
        String errorMessage = intent.getStringExtra("com.galdevio.radio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Brings the cache states of the playlist items in line with the cached files and the player.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist, services and list the task reads; it has to be set before the task
     * runs.
     */
    Audio500822 activity;

    @Override
    protected void onCancelled() {
    }

    /**
     * Walks the playlist and brings cache records in line with files and the player: a missing
     * auto-delete file turns auto-delete off, a DOWNLOADED entry becomes auto-delete if its file
     * exists or NONE if not, QUEUED entries restart downloading, and PLAYING or STREAMING marks
     * become STOPPED unless the item is the service's current track. Returns whether any record
     * changed.
     */
    @Override
    protected Object doInBackground(Object[] params) {
      boolean changedCache = false;
      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (activity.playlist != null &&
          activity.audioCacheService != null) {
        boolean downloadEnabled =
            StorageUtils.isStorageAvailable();
        boolean requeueDownloading =
            StorageUtils.isExternalStorageAvailable();

        if (activity.audioService != null) {
          boolean activePlaylist =
              activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty(), so
          // no item counts as currently tuned.
          AudioItem currentAudioItem = activePlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          // Checking isCancelled between items lets onStop's cancel(true) end the walk early.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String audioUrl = audioItem.uri;
              boolean currentlyTuned = audioItem.matches(currentAudioItem);
              if (activity.audioCacheService.contains(audioUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                // File presence is checked only when storage is available; otherwise fileExists is
                // false and the entry is handled as deleted.
                if (cacheItem.autoDelete) {
                  boolean fileExists = downloadEnabled &&
                      activity.isCachedFilePresent(cacheItem.fileName);
                  if (!fileExists) {
                    // file was manually deleted
                    activity.audioCacheService.setAutoDelete(
                        audioUrl, false);
                    changedCache = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = downloadEnabled &&
                      activity.isCachedFilePresent(cacheItem.fileName);
                  if (fileExists) {
                    // file was manually added
                    activity.audioCacheService.setAutoDelete(
                        audioUrl, true);
                  } else {
                    // file was manually deleted
                    activity.audioCacheService.setState(
                        audioUrl, CacheItem.CacheState.NONE);
                  }
                  changedCache = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued remote, non-live items are downloaded again when external storage is
                // available.
                if (requeueDownloading &&
                    cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService
                        .download(audioItem.uri, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING)
                 && (!activePlaylist || !currentlyTuned)) {
                  activity.audioCacheService
                      .setState(audioUrl, CacheItem.CacheState.STOPPED);
                  changedCache = true;
                }
              }
              // The service's current track is marked STREAMING or PLAYING while it plays and
              // PAUSED while paused; when stopped, the mark set above stays.
              if (activePlaylist && currentlyTuned) {
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService
                      .setState(audioUrl,
                          activity.audioService.isStreaming() ?
                              CacheItem.CacheState.STREAMING :
                              CacheItem.CacheState.PLAYING);
                  changedCache = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService
                      .setState(audioUrl,
                          CacheItem.CacheState.PAUSED);
                  changedCache = true;
                }
              }
            }
          }
        } else {
          // Without the service only the file checks run; an auto-delete entry whose file exists
          // needs nothing, so the loop moves on.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String audioUrl = audioItem.uri;
              if (activity.audioCacheService
                  .contains(audioUrl)) {
                CacheItem cacheItem =
                    activity.audioCacheService
                        .getItem(audioUrl);
                if (cacheItem.autoDelete) {
                  boolean fileExists = downloadEnabled &&
                      activity.isCachedFilePresent(cacheItem.fileName);
                  if (fileExists) {
                    continue;
                  }
                  // file was manually deleted
                  activity.audioCacheService
                      .setAutoDelete(audioUrl, false);
                  changedCache = true;
                } else if (cacheItem.state ==
                    CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = downloadEnabled &&
                      activity.isCachedFilePresent(cacheItem.fileName);
                  if (fileExists) {
                    // file was manually added
                    activity.audioCacheService
                        .setAutoDelete(audioUrl, true);
                  } else {
                    // file was manually deleted
                    activity.audioCacheService
                        .setState(audioUrl,
                            CacheItem.CacheState.NONE);
                  }
                  changedCache = true;
                }
              }
            }
          }
        }
      }
      return changedCache;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The result is the Boolean from doInBackground; the rows are redrawn only when a record
      // changed and the task was not cancelled.
      boolean changedCache = (Boolean) result;
      if (!isCancelled() && changedCache && activity.recyclerView != null) {
        RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Handles asynchronous playlist service actions.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // PLAYLIST_LOADED: resumable is computed before the field changes and is true when the
      // service has no playlist or one matching the list shown before the load. The loaded list
      // takes the current modes, is handed to the service, shown, and saved again.
      if ("com.galdevio.radio.Audio500822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean resumable = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio500822_PlaylistManager
            .getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          // save content since loading succeeded
          savePlaylist();

          // A resumable service receives the loaded list again, with player type 0.
          if (resumable) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          updatePlayerUi();
          // A service paused on this playlist makes the time blink, as in onServiceConnected.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      // A failed load falls back to expanding from the resource arrays.
      if ("com.galdevio.radio.Audio500822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.galdevio.radio.Audio500822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // PLAYLIST_EXPANDED uses the same handover as a load without saving, since the expand
        // intent already asks the manager to save; the spinner stops either way.
        boolean resumable = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist =
            Audio500822_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          if (resumable) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }

        stopRefreshAnimation();
      } else if ("com.galdevio.radio.Audio500822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.galdevio.radio.Audio500822.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The error carries a PlaylistStatus name; ERROR_EXPANDING stops the spinner and other
        // statuses change nothing.
        String stateText = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.STATUS");
        if (stateText != null) {
          PlaylistStatus playlistStatus =
              PlaylistStatus.valueOf(stateText);
          switch (playlistStatus) {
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.galdevio.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.galdevio.radio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  //---------- methods ----------

  private void setRingtoneWithPermission(int ringtoneType, final int trackIndex) {
    // Stores the request first, so the dialog and permission callbacks can resume or clear it.
    this.permissionRequestCode = ringtoneType;
    this.permissionRequestType = trackIndex;
    // Saving the sound file needs WRITE_EXTERNAL_STORAGE. When it is missing, the sound type
    // doubles as the request code, so onRequestPermissionsResult knows which sound to set; a
    // rationale dialog comes first when the system asks for one.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(
                  Audio500822.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              permissionRequestType = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            permissionRequestType = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(Audio500822.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    } else {
      // With the permission held the sound is set at once and the pending request cleared.
      switch (ringtoneType) {
      case 1:
        setRingtoneFromItem(this.permissionRequestType,
            RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneFromItem(this.permissionRequestType,
            RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneFromItem(this.permissionRequestType,
            RingtoneManager.TYPE_ALARM);
        break;
      }
      this.permissionRequestCode = -1;
      this.permissionRequestType = -1;
    }
  }

  /**
   * Asks the manager service to load the saved playlist file, passing the maximum accepted age in
   * milliseconds; the result arrives through PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent(
        "com.galdevio.radio.Audio500822.PlaylistManager.action.LOAD", null,
        this, Audio500822_PlaylistManager.class);
    loadIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME",
        "Audio500822_playlist.json");
    loadIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Fills the dialog fields for an item. Artist, album and year are emptied in both branches, and
   * the description comes from the item itself.
   */
  private void setTrackInfo(AudioItem item, ListenerStats stats) {
    String description;
    // ListenerStats.empty() is compared by reference, so only that instance counts as no
    // statistics.
    if (stats != null && stats != ListenerStats.empty()) {
      String line = System.getProperty("line.separator");
      // A non-empty song title from the stream is added under the item title after a blank line,
      // built from the system line separator.
      trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title +
          line + line + stats.getSongTitle() : item.title;
      // A streamStatus of 0 shows offline, any other value online; status, current and unique
      // listeners, peak, maximum and bitrate follow on separate lines.
      description = getString(stats.streamStatus != 0 ?
          R.string.metadata_status_online :
          R.string.metadata_status_offline) + line +
          getString(
              R.string.metadata_current_listeners,
              stats.currentListeners,
              stats.uniqueListeners) + line +
          getString(
              R.string.metadata_peak_listeners,
              stats.peakListeners) + line +
          getString(
              R.string.metadata_max_listeners,
              stats.maxListeners) + line +
          getString(R.string.metadata_bitrate,
              stats.bitrate);
    } else {
      trackInfoTitle = item.title;
      description = "";
    }
    trackInfoShoutcast = description;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called when a lookup finishes: clears the lookup state at once, then, on the UI thread, drops
   * the progress dialog, fills the fields, resets the scroll and shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {

    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Removing dialog 3 first means the progress dialog does not stay under the info dialog.
          removeDialog(3);
          setTrackInfo(item, listenerStats);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          // The log label depends on whether the uri differs from lastBadHtml.
          Analytics.logAction("Audio", "Show Track Info",
              isNewHtml(item.uri) ? "Valid 7.html"
                  : "Invalid 7.html");
        }
      });
    }
  }

  void clearTrackInfo() {
    infoTask = null;
  }

  /**
   * Resets the scroll offset so the next info dialog opens at its top.
   */
  void updateTrackInfoFields() {
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
    pendingItem = null;
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      int color;
      // SEQUENTIAL sets the shuffle icon and tints it with the secondary colour; SHUFFLE keeps the
      // current icon and uses the primary colour.
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = secondaryColor;
        break;
      case SHUFFLE:
        color = primaryColor;
        break;
      default:
        shuffleView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the list's playlist and to the service's playlist, updates the indicator,
   * stores the mode and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Switching to SHUFFLE reorders the list's playlist right away.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ?
        audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's copy is shuffled unless hasSameOrder reports that it already matches the
        // list's order, or when the list has no playlist.
        if ((playlist != null && !servicePlaylist.hasSameOrder(playlist)) || playlist == null) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE for loadShuffleMode; commit writes synchronously.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    // set repeat; use icon only
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int colorGroupId = 0;
      // OFF shows the plain repeat icon in the secondary colour; ONE_TRACK shows the single-track
      // icon and ALL_TRACKS the plain icon, both ending tinted with the primary colour.
      switch (repeatMode) {
      case OFF:
        repeatView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
        colorGroupId = secondaryColor;
        break;
      case ONE_TRACK:
        repeatView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
        colorGroupId = primaryColor;
        break;
      case ALL_TRACKS:
        repeatView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(
            ThemeUtils.resolveColor(this,
                R.attr.colorPrimary));

        colorGroupId = primaryColor;
        break;
      default:
        repeatView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(secondaryColor,
            PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatView.setColorFilter(colorGroupId,
          PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service and the list's playlist both get the mode; the name is stored under REPEAT_MODE
   * for loadRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    // One click listener serves both OK and Cancel, so it tells them apart by the which argument;
    // dismissal without a button goes to the cancel listener.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  private void updatePlayPauseButtons(boolean playEnabled) {
    // Pause shows only when playEnabled and the service plays this playlist; otherwise play shows,
    // so one of the two buttons is visible at a time.
    boolean playing = playEnabled && isPlayingThisPlaylist();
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

  private boolean isCachedFilePresent(String fileName) {
    // Checks the file at the cache service's path for that name; an empty name or an unbound cache
    // service counts as absent.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getPath(fileName)).exists();
  }

  private boolean isNewHtml(String htmlUrl) {
    // True for a non-null address that differs from the last one recorded as bad.
    return !(htmlUrl == null) && !htmlUrl.equals(lastBadHtml);
  }

  /**
   * Hands the loaded playlist to the service, keeping the service's current track selected.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // Keeps the service's track when the list is replaced, then hands the loaded list to the
    // service. If the service holds a different object that doesn't match the loaded list, the
    // method returns without handing anything over.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.syncState();
        // When the service already holds the loaded object, its index needs no mapping.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.matches(loadedPlaylist)) {
            return;
          }
          int originalIndex = servicePlaylist.getCurrentIndex();
          // The service playlist's index is trusted only when it points at the item the service
          // reports as current; otherwise that item is looked up in the loaded list, first as an
          // item, then by its uri.
          if (originalIndex == -1 || !AudioItem.areSame(
              servicePlaylist.getItem(originalIndex), audioService.getCurrentItem())) {
            AudioItem servicePlaylistItem = audioService.getCurrentItem();
            if (servicePlaylistItem != null) {
              originalIndex = loadedPlaylist.indexOf(servicePlaylistItem);
              // Example: the current item was at 3 in the service list but sits at 5 in the loaded
              // one, so indexOf finds 5; if the item changed, the uri lookup can still find it.
              if (originalIndex == -1) {
                // remote playlist may have changed
                originalIndex = loadedPlaylist.indexOf(servicePlaylistItem.uri);
              }
            } else {
              originalIndex = -1;
            }
          }
          // An index invalid for the loaded list, including -1, leaves its current index
          // unchanged.
          if (loadedPlaylist.isValidIndex(originalIndex)) {
            loadedPlaylist.setCurrentIndex(originalIndex);
          }
        }
        // The loaded list copies the service's playback state, which saveListPosition later
        // stores.
        loadedPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 0;
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // The toast is created once with empty text and its text replaced on each call.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void applyToolbarColors(int color) {
    // -1 asks for theme colours: primary comes from the toolbar theme when one is set, else it
    // keeps its previous value. Secondary is derived from primary through the same theme, or
    // equals primary without one.
    if (color == -1) {
      // derive from the toolbar theme
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
          toolbarTheme), primaryColor);
    }
    // applies to controls in layout, music_controls.xml
    ImageView controlsView = (ImageView) findViewById(R.id.play);
    // Playback buttons and times take the primary colour, and the shuffle and repeat indicators
    // the secondary one until their update methods retint them.
    if (controlsView != null) {
      controlsView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    controlsView = (ImageView) findViewById(R.id.pause);
    if (controlsView != null) {
      controlsView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackView = (TextView) findViewById(R.id.track_title);
    if (trackView != null) {
      trackView.setTextColor(primaryColor);
    }
    trackView = (TextView) findViewById(R.id.time_current);
    if (trackView != null) {
      trackView.setTextColor(primaryColor);
    }
    controlsView = (ImageView) findViewById(R.id.prev);
    if (controlsView != null) {
      controlsView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    controlsView = (ImageView) findViewById(R.id.next);
    if (controlsView != null) {
      controlsView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    controlsView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (controlsView != null) {
      controlsView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    controlsView = (ImageView) findViewById(R.id.indicator_repeat);
    if (controlsView != null) {
      controlsView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    trackView = (TextView) findViewById(R.id.time_total);
    if (trackView != null) {
      trackView.setTextColor(primaryColor);
    }
  }

  /**
   * Invokes the ringtone set service to use the specified track of the
   * currently loaded audio playlist as the selected sound type.
   * @param trackIndex
   *          the track index in the currently loaded audio playlist
   * @param ringtoneType
   *          the sound type
   */
  private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
    // Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
    // a phone for the ringtone type; the first check that fails shows its toast.
    if (isExternalStorageMounted()) {
      Playlist ringtoneContextPlaylist = playlist;
      if (ringtoneContextPlaylist != null) {
        AudioItem audioItem = null;
        if (ringtoneContextPlaylist.isValidIndex(trackIndex)) {
          audioItem = ringtoneContextPlaylist.getItem(trackIndex);
        }
        if (audioItem != null) {
          if (!audioItem.type.isLiveStream()) {
            // Notification and alarm sounds are allowed without a phone; only the ringtone type
            // needs one.
            if (hasPhoneService() ||
                ringtoneType != RingtoneManager.TYPE_RINGTONE) {

              // call service to save file and update RingtoneManager
              Intent ringtoneIntent = new Intent(
                  this, SetRingtoneService.class);
              // The ringtone service receives the item, the playlist folder and the sound type,
              // and does the file work itself.
              ringtoneIntent.putExtra(
                  "com.galdevio.radio.SetRingtoneService.AUDIO_ITEM",
                  audioItem);
              ringtoneIntent.putExtra(
                  "com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              ringtoneIntent.putExtra(
                  "com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(ringtoneIntent);
            } else {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      // The no-storage message names the sound type through getSoundTypeName.
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Moves the list's current index first, then takes the item from the adapter. Without an adapter
   * item or a service nothing plays, although the index has already moved.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter =
        (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem =
        adapter != null ? adapter.getItem(trackIndex)
            : null;
    if (audioItem != null && audioService != null) {
      // The service gets this playlist before the play intent, so TRACK_INDEX refers to it.
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.galdevio.radio.extra.TRACK_INDEX",
          trackIndex);
      startService(intent);
      // titleView is dropped so the next setTrackTitle looks the view up again.
      titleView = null;

      // If the service is not bound, the play intent doubles as the bind intent; otherwise the
      // controls refresh at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection,
            Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException, so callers pass one of the three types.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  private void setTrackTitle(String text) {
    // statusText is stored even without a view, so saved state and the title comparisons still see
    // it.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Asks the manager service to rebuild the playlist from the four resource arrays and save it to
   * Audio500822_playlist.json afterwards.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.galdevio.radio.Audio500822.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio500822_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.name = "Audio500822/playlist_11";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.id = getClass().getName();
    // The manager's holder first gets a playlist built with this screen's name, id and current
    // modes, the same values the static list uses.
    Audio500822_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

    expandIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio500822_track_files);
    expandIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio500822_track_titles);
    expandIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio500822_track_descriptions);
    expandIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio500822_track_types);
    expandIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME",
      "Audio500822_playlist.json");
    expandIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
    startRefreshAnimation();
  }

  private void refreshPlaylistView() {

    // recyclerView is assigned in onCreate; until then there is no list to refresh.
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once with this activity as context and as click and context-menu
    // listener; later calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio500822));
    } else {
      AudioListAdapter adapter =
          (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // restore last position
    restoreListPosition();

    // handle auto-play if any
    if (playlist != null && audioService != null) {
      // Auto-play needs both playlist and service, otherwise the flags wait for
      // onServiceConnected. A requested track plays when the service is stopped, or paused on
      // another playlist, so a paused track of this playlist is not restarted.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist =
            playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }

        // reset "auto-play track"
        autoPlayTrack = -1;
      } else if (!pendingAutoPlay) {
        // No request is pending, so the method ends before touching the flag.
        return;
      } else {
        boolean samePlaylist =
            playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      // Both auto-play requests are consumed here whether or not a track started.
      pendingAutoPlay = false;
    }
  }

  private SharedPreferences getPrefs() {
    // Private store for the persisted shuffle and repeat modes.
    return getSharedPreferences(
        "com.galdevio.radio.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Gets the repeat mode or a reasonable default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // loadRepeatMode returns null only when preferences are unavailable, so the playlist, service
    // and OFF fallbacks apply only then.
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF; // last resort
      }
    }
    return repeatMode;
  }

  /**
   * Gets the shuffle mode or a reasonable default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode: stored preference, then playlist, service, and SEQUENTIAL last.
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // last resort
      }
    }
    return shuffleMode;
  }

  /**
   * Gets the repeat mode persisted in shared preferences, or {@code null} if the preferences are unavailable.
   * @return the persisted repeat mode or {@code null}
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String repeatText = preferences.getString(
          "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf needs the stored text to be an exact RepeatMode name; a missing key gives OFF.
      repeatMode = Playlist.RepeatMode.valueOf(repeatText);
    }
    return repeatMode;
  }

  /**
   * Gets the shuffle mode persisted in shared preferences, or {@code null} if the preferences are unavailable.
   * @return the persisted shuffle mode or {@code null}
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String shuffleText = preferences.getString(
          "PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      // A missing key gives SEQUENTIAL; the stored text has to be an exact ShuffleMode name.
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
    }
    return shuffleMode;
  }

  private void restoreListPosition() {
    // Uses the activity's own preferences from getPreferences, not getPrefs, under the listIndex
    // key.
    SharedPreferences list = getPreferences(0);
    if (list == null) {
      return;
    }
    // With no saved value the list scrolls to row 0.
    int listIndex = list.getInt("listIndex", 0);
    if (layoutManager != null) {
      layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }
    // Stores the first fully visible row, or 0 when no row is fully visible.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences list = getPreferences(0);
    if (list != null) {
      SharedPreferences.Editor editor = list.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          // The playlist's player state name and current index are saved with the position.
          editor.putString("playerState",
              playlist.playerState.name());
          editor.putInt("currentTrack",
              playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    // The current time is reset even when the seek bar is missing.
    setCurrentTime("0:00");
  }

  private boolean isPlayingThisPlaylist() {
    // Compares the service's playlist with ours through matches(), not by reference; false when
    // either is missing.
    return (audioService != null &&
      playlist != null &&
      playlist.matches(audioService.getPlaylist()));
  }

  // system settings can always be written before Android M
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Tests if a telephone module exists on the device.
   * @return {@code true} if the device has a telephone module; otherwise {@code false}
   */
  private boolean hasPhoneService() {

    // A device without a TelephonyManager is treated as having a phone, so the ringtone option
    // stays available.
    boolean phoneService = true;

    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      phoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return phoneService;
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Determines if external storage is mounted.
   * @return {@code true} if external storage is mounted; otherwise {@code false}
   */
  private static boolean isExternalStorageMounted() {
    return (Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState()));
  }

  private void startRefreshAnimation() {
    // Without a menu item yet, the request is remembered in refreshAnimating and
    // onCreateOptionsMenu starts it; with the item, a progress layout replaces its icon.
    refreshAnimating = refreshItem == null;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
  }

  private void stopRefreshAnimation() {
    // Removes the progress view and clears the pending flag.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    refreshAnimating = false;
  }

  private void updatePlayerUi() {
    // The seek bar is looked up again each time, since onStop clears it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // When the service is not playing this playlist, the controls reset: disabled bar, 0:00
      // times, the no_track title and no blinking.
      if (!(audioService != null && isPlayingThisPlaylist())) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      seekBar.setEnabled(true);
      // Once prepared, the bar's maximum is the service's duration, so positions from the service
      // map straight onto it.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());
        // The service's text replaces the title only when none is shown yet or it reads no_track,
        // keeping error and broadcast titles.
        if (titleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        String trackPosition;
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          trackPosition = TimeFormatter.formatTime(currentPosition);
        } else {
          seekBar.setProgress(0);
          trackPosition = "0:00";
        }
        setCurrentTime(trackPosition);
        // A duration of -1 shows 0:00 as the total time.
        int duration = audioService.getDuration();
        trackPosition = duration != -1 ?
            TimeFormatter.formatTime(duration) : "0:00";
        setTotalTime(trackPosition);
        // Starts the once-per-second progress updates while the service plays.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // A new listener replaces the previous one on each call. Only user drags seek, and only
      // while the service plays this playlist; the time text follows the drag either way.
      SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromTouch) {
          if (fromTouch && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter
                .formatTime(progress));
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      };
      seekBar.setOnSeekBarChangeListener(seekListener);
      // Buttons follow the service's playing flag.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist() {
    // The playlist reaches the manager through its static holder rather than the intent, so it is
    // set before startService.
    Intent saveIntent = new Intent(
        "com.galdevio.radio.Audio500822.PlaylistManager.action.SAVE", null,
        this, Audio500822_PlaylistManager.class);
    saveIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME",
        "Audio500822_playlist.json");
    Audio500822_PlaylistManager
        .setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  private void updateModeIndicators() {
    // Redraws both indicators from the stored or derived modes.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void stopBlinking() {
    // The time is made visible after stopping, so a blink that ended on the hidden phase does not
    // leave it hidden.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
}
