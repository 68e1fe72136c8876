/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is built
 * straight from resource arrays, or for expandable playlists is loaded, expanded and saved by
 * Audio501008_PlaylistManager through start-service intents, with the results arriving as local
 * broadcasts. onStart binds the service and registers the receivers; onStop saves the playlist,
 * unbinds and unregisters them, so receivers exist only between those two calls. Shuffle and
 * repeat modes are stored in shared preferences and read back from there first. A per-row context
 * menu opens track-info dialogs, sets ringtone, notification or alarm sounds behind permission
 * checks, shares, and controls cache downloads.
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

/**
 * Handles clicks on the music-control buttons itself, and is passed to the AudioListAdapter
 * created in refreshList as both the row-click listener and the context-menu builder.
 */
public class Audio501008 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener
{

   private static boolean isFirstRun = true;
   
   /**
    * Static, so every instance of this activity shares one checker; isParentReachable asks it
    * about the "material" parent.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   
   
   /**
    * -1 is the "not yet set" marker: onCreate fills it from AppUtils.getSourceId only while it
    * still holds -1, and it is later passed to AppUtils.getAppName when building fallback share
    * text.
    */
   int accentColor = -1;
   /**
    * Tint for the play, pause, previous and next buttons and the time and title texts;
    * applyToolbarColors replaces this starting value from the accent or the toolbar theme.
    */
   private int primaryColor = -536870913;
   /**
    * Tint for the shuffle and repeat indicators in their inactive states; applyToolbarColors
    * derives it from primaryColor.
    */
   private int secondaryColor = -536870913;
   
	private ImageButton playButton;
	private ImageButton pauseButton;
   
   /**
    * Set only by onToolbarSwatchReady when it receives a real colour, and used as the background
    * of the music controls bar.
    */
   private int toolbarColor;
	
   /**
    * True when the track resource arrays must be expanded by the playlist manager; it makes onStop
    * save the playlist and onRestart reload or re-expand it, and it is kept across configuration
    * changes.
    */
   private boolean playlistExpandable;
   /**
    * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
    */
   private boolean retainingConfig;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item is kept; set whenever the playlist is
    * expandable and saved across configuration changes.
    */
   private boolean needRefreshAction;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	private MenuItem refreshMenuItem;
   /**
    * Records a request to show the refresh spinner that arrived before the refresh menu item
    * existed; onCreateOptionsMenu sees it and shows the spinner then.
    */
   private boolean progressRunning;
	
	/**
	 * The list this activity shows. It can be replaced by the playlist manager's result or by the
	 * service's own instance in onServiceConnected, so other code must not keep an older reference
	 * to it.
	 */
	private Playlist playlist;
   /**
    * Last text given to setTrackTitleText, kept even when the title view is missing so it can be
    * saved in the instance state and compared against the "no track" string.
    */
   private String statusText;
	
   /**
    * Action waiting for a permission result, with -1 meaning none: code 1 is ringtone, 2
    * notification and 3 alarm, and pendingPermissionArg holds the playlist row it applies to.
    */
   private int pendingRequestCode = -1;
   private int pendingPermissionArg = -1;   
	
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	// Toggles the current time display while playback is paused
	private boolean blinkVisible = false;
   
    
	/**
	 * Builds the lowercase name "audio_event".
	 */
	private static String getEventName()
	{		return "Audio".toLowerCase() + "_event";
	}


   
   ///////////////////////
   //
   // Activity Lifecycle
   //
   ///////////////////////
   
   
   
   @Override
	public void onCreate(Bundle savedInstanceState)
	{		super.onCreate(savedInstanceState);
	
	   // The receivers registered in onStart go through this local manager, so they hear only
	   // broadcasts sent inside the app process.
	   broadcastManager = LocalBroadcastManager.getInstance(this);
	   
	   
	   
	   // Toolbar
	   setToolbarTitle( com.galdevio.radio.R.string.Audio501008_activity_title );
	   
	   
	   // MusicControls
		ViewStub vs = (ViewStub)findViewById( com.galdevio.radio.R.id.music_controls );
		if ( vs != null )
		{
		   // Replaces the stub with the music_controls layout; NO_ID makes the inflated view keep
		   // the id given in that layout instead of taking one from the stub.
		   vs.setLayoutResource( com.galdevio.radio.R.layout.music_controls );
		   vs.setInflatedId( ViewStub.NO_ID );
		   View musicControlsInflated = vs.inflate();
		   if ( musicControlsInflated == null )
		      vs.setVisibility( View.GONE );
		}
      
      // Buttons are found only when not already cached, and all of them report to onClick, which
      // tells them apart by view id.
      if ( playButton == null )
         playButton = (ImageButton)findViewById( com.galdevio.radio.R.id.play );
	   if ( playButton != null )
		   playButton.setOnClickListener( this );
		   
		if ( pauseButton == null )
         pauseButton = (ImageButton)findViewById( com.galdevio.radio.R.id.pause );
	   if ( pauseButton != null )
		   pauseButton.setOnClickListener( this );
		   
		ImageButton prev = (ImageButton)findViewById( com.galdevio.radio.R.id.prev );
	   if ( prev != null )
		   prev.setOnClickListener( this );
		   
		ImageButton next = (ImageButton)findViewById( com.galdevio.radio.R.id.next );
	   if ( next != null )
		   next.setOnClickListener( this );
		   
		ImageButton shuffle = (ImageButton)findViewById( com.galdevio.radio.R.id.indicator_shuffle );
	   if ( shuffle != null )
		   shuffle.setOnClickListener( this );
		   
		ImageButton repeat = (ImageButton)findViewById( com.galdevio.radio.R.id.indicator_repeat );
	   if ( repeat != null )
		   repeat.setOnClickListener( this );
         
	   
	   
	   // RecyclerView
		recyclerView = (RecyclerView)findViewById( com.galdevio.radio.R.id.recycler );
		// Tells the RecyclerView that adapter changes do not change its own size, so
		// notifyDataSetChanged calls don't force it to re-measure itself.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		
		// Filled once; a value already set is left unchanged.
		if ( accentColor == -1 )
		   accentColor = AppUtils.getSourceId(this);
		

	   
	   // Restore Instance State
	   boolean gettingTrackInfo = false;
	   // Track-info state is restored before the playlist is loaded, because the decision below
	   // about which saved copy to load depends on showingTrackInfo and pendingTrackItem.
	   if ( savedInstanceState != null )
	   {
	      showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
	      lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
	      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
	      if ( pendingTrackItem != null )
	         gettingTrackInfo = true;
	      
	      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
	      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
	      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
	      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
	      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
	      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
	      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
	      
	      statusText = savedInstanceState.getString( "StatusText" );
	      if ( statusText != null )
	         setTrackTitleText( statusText );
	         
	      progressRunning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
	   }
	   
	   
	   Intent startingIntent = getIntent();
	   if ( startingIntent != null )
	   {
	      // A track index to start once both the playlist and the service are available, with -1
	      // meaning none; refreshList or onServiceConnected plays it and then resets it to -1.
	      autoPlayTrack = startingIntent.getIntExtra( "AutoPlayTrack", -1 );
		   startingIntent.getBooleanExtra( "fromNotification", false );
	   }

	   
	   
	   // Load stored playlist
	   autoPlayPending = false;
	   // While the manager is still loading or expanding (for example after a rotation), no new
	   // request is started; the result arrives later through PlaylistManagerReceiver.
	   boolean loadingPlaylist = Audio501008_PlaylistManager.isLoadingOrExpanding(this);
	   if ( !loadingPlaylist )
	   {
	      playlistExpandable = Playlist.isExpandable( this, com.galdevio.radio.R.array.Audio501008_track_types, com.galdevio.radio.R.array.Audio501008_track_files );
	      if ( playlistExpandable )
	      {
	         needRefreshAction = true;
	         
	         // When a track-info lookup or dialog survives the restart, the load is asked with a
	         // maximum age of 0 instead of the usual 24 hours (86,400,000 ms).
	         boolean useLastSave = gettingTrackInfo || showingTrackInfo;
	         loadPlaylist( useLastSave ? 0 : _24_hours_millisecs );
	      }
	      else
			{
	         // Non-expandable playlists are built at once from the four resource arrays and shown
	         // at once, with no round trip through the playlist manager.
	         Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.name = "Audio501008/playlist_5";
				Playlist.PlaylistExpander expW = exp.fromResources( this, com.galdevio.radio.R.array.Audio501008_track_files,
		                                     com.galdevio.radio.R.array.Audio501008_track_titles,
		                                     com.galdevio.radio.R.array.Audio501008_track_descriptions,
		                                     com.galdevio.radio.R.array.Audio501008_track_types );
				expW.source = Playlist.PlaylistSource.AUTOMATIC;

				expW.shuffleMode = resolveShuffleMode();
				expW.repeatMode = resolveRepeatMode();
				expW.id = getClass().getName();
				playlist = expW.build();
	         refreshList();
	      }
	   }
	   else
	   {
	      // On a fresh start with the manager already busy, the expandable flag is worked out
	      // here, because there is no saved state to restore it from.
	      if ( savedInstanceState == null )
	      {
	         playlistExpandable = Playlist.isExpandable( this, com.galdevio.radio.R.array.Audio501008_track_types, com.galdevio.radio.R.array.Audio501008_track_files );
	         needRefreshAction = playlistExpandable;
	      }
	      
	      // Shows the spinner, or marks it as pending if the menu does not exist yet.
	      if ( Audio501008_PlaylistManager.isExpanding(this) )
	         showRefreshProgress();
	   }

	
	   
	   // Volume controls
	   setVolumeControlStream( AudioManager.STREAM_MUSIC );

	   
	   
	   // Ad layout
	   LinearLayout contentAdLayout = (LinearLayout)findViewById( com.galdevio.radio.R.id.contentAdLayout );
	   // Fills the content ad area; onDelayedAdLoad makes the same call again later.
	   AdLoader.loadAd( this, contentAdLayout );
	   
	   
		// Track display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, so the rotation is recorded only when a display is
		// found.
		if ( display != null )
		   displayRotation = display.getRotation();
		   
	   // -1 means no accent is known yet, so the colours come from the toolbar theme until
	   // onToolbarSwatchReady supplies one.
	   applyToolbarColors(-1);
	}
	
   
   
	/**
	 * Each time the activity leaves the foreground, saves the first visible row, the player state
	 * and the current track index to the activity's own preferences; restoreListPosition reads
	 * listIndex back when refreshList runs.
	 */
	@Override
	public void onPause()
	{ 	super.onPause();
		
		// Save the list position
    	saveListPosition();
    	
    	// Cleared here, so a true value only lasts from a configuration-change retain until the
    	// next pause.
    	retainingConfig = false;
	}

	
	
	@Override
	public void onResume()
	{		super.onResume();
	}

	
   
   /**
    * Saves the pending lookup item, the dialog fields and the menu flags so that onCreate can
    * rebuild the same screen after a configuration change.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      // Save track that is downloading metadata
      if ( pendingTrackItem != null )
      	outState.putParcelable( "GettingTrackInfo", pendingTrackItem );

      // Save track info dialog
      outState.putString( "LastBad7Html", lastBadHtml );
      outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
      
      // The scroll offset is read from the live dialog only while it is shown; otherwise the key
      // is left out and onCreate falls back to 0.
      if ( showingTrackInfo && trackInfoView != null )
      {
         View scrollView = trackInfoView.findViewById( com.galdevio.radio.R.id.scrollview );
         if ( scrollView != null )
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
         }
      }
      
      outState.putString( "TrackInfoTitle", trackInfoTitle );
      outState.putString( "TrackInfoAlbum", trackInfoAlbum );
      outState.putString( "TrackInfoArtist", trackInfoArtist );
      outState.putString( "TrackInfoYear", trackInfoYear );
      outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
      outState.putString( "TrackInfoDescription", trackInfoDescription );
      
      // Save the activity state
      outState.putBoolean( "StartProgressWhenActionReady", progressRunning );
      outState.putBoolean( "NeedRefreshAction", needRefreshAction );
      outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
      outState.putString( "StatusText", statusText );
   }
   
   
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }
	
	
	
	/**
	 * Binds the AudioService and registers receivers for service, ringtone and playlist-manager
	 * broadcasts; onStop undoes each step, and the null checks keep a second onStart from
	 * registering twice.
	 */
	@Override
	public void onStart()
	{		super.onStart();
	   
	   // Read again on every start, so a preference change takes effect the next time the activity
	   // comes to the front.
	   playerType = PodcastPreferences.getDefaultPlayMode(this);
	   
	   
	   // AudioService
	   if ( !serviceBound && !bindRequested )
		{
		   // Set before bindService so that a second onStart while the connection is still pending
		   // does not bind again; serviceBound becomes true only in onServiceConnected.
		   bindRequested = true;
		   
		   Intent intent = new Intent( "com.galdevio.radio.audio.action.START", null, this, AudioService.class );
		   // Player type 0 is the same value this class writes into audioService.playerType
		   // everywhere it hands over the playlist.
		   intent.putExtra( "com.galdevio.radio.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, BIND_AUTO_CREATE );
		}
			
    	
      // AudioServiceReceiver for listening to Audio Service broadcasts
		if ( audioReceiver == null )
		{
			// Set up a filter to receive Audio Service broadcasts
			IntentFilter filter = new IntentFilter( "com.galdevio.radio.broadcast.STATE_CHANGED" );
			filter.addAction( "com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
	 		filter.addAction( "com.galdevio.radio.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.galdevio.radio.broadcast.TRACK_CHANGED" );
			
			filter.addAction( "com.galdevio.radio.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			// Register the receiver
			audioReceiver = new AudioServiceReceiver();
			// The receiver is only reachable through this field, which onStop nulls after
			// unregistering, so a null field here means not registered.
			if ( audioReceiver != null )
			   broadcastManager.registerReceiver( audioReceiver, filter );
		}

		
      // SetRingtoneReceiver for listening to SetRingtoneService broadcasts
		if ( setRingtoneReceiver == null )
		{
			// Set up a filter to receive Set Ringtone Service broadcasts
			IntentFilter filter = new IntentFilter( "com.galdevio.radio.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.galdevio.radio.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
	
			// Register the receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}


		// Register broadcast receiver for PlaylistManager
		if ( playlistManagerReceiver == null )
		{
		   // Set up a filter to receive Playlist Manager broadcasts
		   IntentFilter filter = new IntentFilter( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_LOADED" );
		   filter.addAction( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
		   filter.addAction( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		   filter.addAction( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
		   filter.addAction( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.ERROR" );
		   filter.addCategory( Intent.CATEGORY_DEFAULT );

		   // Register the receiver
		   playlistManagerReceiver = new PlaylistManagerReceiver();
		   if ( playlistManagerReceiver != null )
		      broadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

      // On the first start audioService is still null and the controls show the stopped state;
      // after a restart the old service reference is still set, because only onDestroy clears it.
      refreshPlaybackUi();
	}
	
	
	
	@Override
	public void onStop()
	{ 	super.onStop();
	
		// The playlist is saved on every stop unless the manager is already saving or expanding.
		if ( playlistExpandable && !Audio501008_PlaylistManager.isSavingOrExpanding(this) )
      {
			savePlaylist();
      }
		

		// A running cache sync is cancelled; its loop checks isCancelled between items.
		if ( cacheSyncTask != null )
      {
		   cacheSyncTask.cancel(true);
		   cacheSyncTask = null;
      }
      
		
		// AudioService
		if ( serviceBound )
		{
		   // Just release bound service
		   unbindService( playerConnection );
			// Both flags are reset so that the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}
		
		
		// AudioServiceReceiver
		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		
		
		// SetRingtoneReceiver
		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		
		
   	if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		
		
	   // These cached views are dropped so that setTrackTitleText and refreshPlaybackUi look them
	   // up again on the next use.
	   trackTitleView = null;
	   seekBar = null;
	   
	   
		// Clears the spinner and any pending spinner request.
		hideRefreshProgress();
	}
	
	
	
	@Override
   public void onDestroy()
	{
	   // A metadata lookup still running is cancelled, so its callbacks don't target a destroyed
	   // activity.
	   if ( trackInfoTask != null )
	   {
	      trackInfoTask.cancel(true);
         trackInfoTask = null;
	   }
	   
	   pendingTrackItem = null;

	   audioService = null;

	   super.onDestroy();
	}
	
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{ 	retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	
	
	@Override
	protected void setContentView()
	{ 	setContentView(com.galdevio.radio.R.layout.audio_main);
    }
	
	
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{ 	return false;
	}
	
	
	
	@Override
	protected boolean isToolbarEnabled()
	{ 	return true;
	}
	
	
	
	@Override
	protected boolean isDetailActivity()
	{ 	return false;
	}
	
	
	
	/**
	 * The parent is reachable only if the shared checker reports it for the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{ 	return parentChecker.isReachable( this, "material" );
	}
	
	
	
	@Override
	public String[] getParentClassNamesArray()
	{ 	return getResources().getStringArray( com.galdevio.radio.R.array.activity_000_classes );
	}
	
	
	
	@Override
	public void onBackPressed()
	{ 	super.onBackPressed();
	}
	
	
	
	@Override
	protected String getActivityTitleForAnalytics()
	{ 	return getString(com.galdevio.radio.R.string.Audio501008_activity_title);
	}
	
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{ 	return "Audio";
	}
	
	
	
	/**
	 * Reads the repeat mode from the shared preferences file, defaulting to OFF when no value is
	 * stored. valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
	 * name. Null comes back only when getPrefs returns null, and that is the case where
	 * resolveRepeatMode uses its fallbacks.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String modeStr = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			
			return Playlist.RepeatMode.valueOf(modeStr);
		}
		
		return null;
	}
	
	
	
	/**
	 * Same as loadSavedRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL
	 * as the default.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String modeStr = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
	
			return Playlist.ShuffleMode.valueOf( modeStr );
		}
		
		return null;
	}
   
   
   
	/**
	 * Uses the activity-private preferences from getPreferences, which is a different file from
	 * the one getPrefs opens for the shuffle and repeat modes.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			   layoutManager.scrollToPosition( listIndex );
		}
	}
   
   
   
    private void saveListPosition()
    {   
		if ( layoutManager != null )
		{
		   // NO_POSITION comes back when no row is fully visible, for example with an empty list
		   // or a row taller than the screen, and is stored as 0.
		   int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION )
				listIndex = 0;
	
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if ( prefsEditor != null )
				{
					prefsEditor.putInt( "listIndex", listIndex );
					
					if ( playlist != null )
		         {
		            prefsEditor.putString( "playerState", playlist.playerState.name() );
		            prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
	            }

					prefsEditor.commit();
				}
			}
		}
    }
   	
   
   
   /**
    * Swaps the refresh item's icon for a progress view. If the item does not exist yet (menu not
    * built, or refresh removed), progressRunning is set so onCreateOptionsMenu can show the
    * spinner later. A spinner already shown clears the flag, so after a rotation onCreate shows it
    * again only if the manager is still expanding.
    */
   private void showRefreshProgress()
   {
	   if ( refreshMenuItem != null )
	   {
	      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.galdevio.radio.R.layout.refresh_progress);
	      progressRunning = false;
      }
      else
         progressRunning = true;
   }
   
   
   
   /**
    * Restores the normal refresh icon and drops any pending spinner request.
    */
   private void hideRefreshProgress()
   {
	   if ( refreshMenuItem != null )
	   	android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
	   progressRunning = false;
   }
	

	
	///////////////////
	//
	// Options Menu
	//
	///////////////////
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
      MenuInflater inflater = getMenuInflater();
      inflater.inflate( com.galdevio.radio.R.menu.audio_list_options_menu, menu );
      
      
      // Share Icon
      if ( shareVisible )
      {
         // When shareVisible is set, the share item is pinned to the action bar with its share
         // icon.
         MenuItem shareItem = menu.findItem( com.galdevio.radio.R.id.share );
         if ( shareItem != null )
         {
         	shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
         	
         	if ( shareItem != null )
         	{
         		shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
         		shareItem.setIcon( com.galdevio.radio.R.drawable.ic_share_black_24dp );
         	}
         }
      }
      else
      {
         menu.removeItem( com.galdevio.radio.R.id.share );
      }
      
      
      // Get Refresh Menu Item
      if ( needRefreshAction )
      {
         // The refresh item is kept here so the spinner can be attached later, and a request made
         // before the menu existed is applied now.
         refreshMenuItem = menu.findItem( com.galdevio.radio.R.id.refresh );
         if ( progressRunning )
         {
            showRefreshProgress();
         }
      }
      else
      {
         // With no refresh action, the cached item is dropped so later spinner calls only set the
         // pending flag.
         refreshMenuItem = null;
         menu.removeItem( com.galdevio.radio.R.id.refresh );
      }

      return super.onCreateOptionsMenu( inflater, menu, true );    
	}
	
	
	
	/**
	 * Returns true for the items it handles; any item it reports as not handled is also given to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch ( item.getItemId() )
		{
		case com.galdevio.radio.R.id.goto_current_track:
			Toast.makeText( this, com.galdevio.radio.R.string.no_current_track, Toast.LENGTH_LONG ).show();
			handled = true;
			break;
			
		case com.galdevio.radio.R.id.refresh:
			// The list position is saved before expansion because refreshList scrolls back to it
			// when the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent( "Audio", "Refresh", "Audio501008" );
			Analytics.logAction( "Audio", "Refresh", null );
			handled = true;
			break;
			
		case com.galdevio.radio.R.id.repeat_mode_all:
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			else
				handled = false;
			break;
			
		case com.galdevio.radio.R.id.repeat_mode_off:
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
			else
				handled = false;
			break;
			
		case com.galdevio.radio.R.id.repeat_mode_single:
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			else
				handled = false;
			break;
			
		case com.galdevio.radio.R.id.share:
			{
				// Prefers the service's now-playing text plus the stream URI for remote items,
				// then the current row of the local playlist; if both give nothing, the share text
				// falls back to "listening to" with the app name.
				String text = "";
				if ( audioService != null && audioService.isPrepared() )
				{
					String playingText = audioService.getNowPlayingText();
					if ( playingText != null && playingText.length() > 0 &&
					     !playingText.equals(getString(com.galdevio.radio.R.string.no_track)) )
						text = getString( com.galdevio.radio.R.string.listening_to, playingText );
					
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( text.length() > 0 )
							text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
					text = buildNowPlayingText( playlist.getCurrentItem() );
				
				String shareText = ( text.length() == 0 ?
				                     getString( com.galdevio.radio.R.string.listening_to, AppUtils.getAppName(this, accentColor) ) :
				                     text );
				Intent intent = new Intent( "android.intent.action.SEND" );
				intent.setType( "text/plain" );
				intent.putExtra( "android.intent.extra.TEXT", shareText );
				startActivity( intent );
				handled = true;
				break;
			}
			
		case com.galdevio.radio.R.id.shuffle_mode_off:
			// handled stays false for both shuffle items, so the superclass also receives them.
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			handled = false;
			break;
			
		case com.galdevio.radio.R.id.shuffle_mode_on:
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			handled = false;
			break;
			
		case com.galdevio.radio.R.id.stop:
			if ( audioService != null )
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			handled = true;
			break;
			
		default:
			handled = false;
			break;
		}
		
		// Unhandled items, and those reported as not handled above, go on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
	
	
	
	/**
	 * Ticks the shuffle and repeat submenu items that match the resolved modes; each submenu is
	 * skipped if the menu does not contain it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{  // This method is called every time the options menu is displayed
    	
    	// Check the shuffle mode item
		MenuItem item = menu.findItem( com.galdevio.radio.R.id.shuffle_mode );
		SubMenu subMenu = ( item != null ? item.getSubMenu() : null );
		if ( subMenu != null )
		{
			boolean sequential = ( resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL );
			int mode = ( sequential ? com.galdevio.radio.R.id.shuffle_mode_off :
			                          com.galdevio.radio.R.id.shuffle_mode_on );
			item = subMenu.findItem( mode );
			if ( item != null )
				item.setChecked( true );
		}
    	
    	
    	// Check the repeat mode item
		item = menu.findItem( com.galdevio.radio.R.id.repeat_mode );
		subMenu = ( item != null ? item.getSubMenu() : null );
		if ( subMenu != null )
		{
			// OFF and any mode not listed below tick the "repeat off" item.
			int mode = com.galdevio.radio.R.id.repeat_mode_off;

			switch ( resolveRepeatMode() )
			{
				case ONE_TRACK: mode = com.galdevio.radio.R.id.repeat_mode_single; break;
				case ALL_TRACKS: mode = com.galdevio.radio.R.id.repeat_mode_all; break;
				default: break;
			}
			
			item = subMenu.findItem( mode );
			if ( item != null )
				item.setChecked( true );
		}
    	
    	return super.onPrepareOptionsMenu(menu);
	}
	
	
	////////////////////////
	//
	// AudioServiceReceiver
	//
	////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver
   {
		/**
		 * Updates the seek bar, times, title and play/pause buttons from the service's broadcasts,
		 * then refreshes the list rows after a state change.
		 */
		@Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();
         
         // Only process broadcasts if this instance of the activity
         // is the playlist that's currently playing
         if ( !isPlayingCurrentPlaylist() )
            return;

         if ( "com.galdevio.radio.broadcast.STATE_CHANGED".equals( action ) )
         {
      	   // The STATE extra must be present and must be a PlaybackState name, because
      	   // Enum.valueOf throws on null or unknown names.
      	   String s = intent.getStringExtra( "com.galdevio.radio.extra.STATE" );
      		intent.getIntExtra( "com.galdevio.radio.extra.PLAYER_TYPE", 0 );
            switch ( AudioService.PlaybackState.valueOf( s ) )
            {
            case Stopped:
               // The seek bar is looked up again here because onStop clears the cached reference.
               if ( seekBar == null )
               	seekBar = (SeekBar)findViewById( com.galdevio.radio.R.id.seekbar );
               if ( seekBar != null )
            	   seekBar.setProgress( 0 );
            	
			      setCurrentTimeText( "0:00" );
               
               updatePlayPauseButtons(false);
               stopBlinking();
            	
               // The title is cleared unless it already shows the "no track" text, so the
               // placeholder stays after a stop.
               if ( statusText != null && 
                    !statusText.equals(getString(com.galdevio.radio.R.string.no_track)) )
               	setTrackTitleText( "" );
               
               break;

            case Playing:
			      // A full refresh sets the seek bar maximum and starts the once-a-second progress
			      // updates.
			      refreshPlaybackUi();
               updatePlayPauseButtons(true);
               stopBlinking(); // No longer paused
               break;

            case Preparing:

				   // Shows the text the service reports while preparing, makes the pause button
				   // visible and resets the progress to zero.
				   if ( audioService != null )
					   setTrackTitleText( audioService.getNowPlayingText() );

               updatePlayPauseButtons(true);
         	   stopBlinking();
			   	
               if ( seekBar != null )
            	   seekBar.setProgress( 0 );
			      setCurrentTimeText( "0:00" );
			      break;

            case Paused:
               updatePlayPauseButtons(false);
               // The blinker toggles the current-time view, and stopBlinking in the other states
               // makes it visible again.
               if ( blinker != null )
                  blinker.start();
            	break;
            	
            default:
            	break;
            }
            
            
            // Rows are repainted so the playing-row state follows the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            	adapter.notifyDataSetChanged();
            
         }
			
         else
         	
         if ( "com.galdevio.radio.broadcast.POSITION_CHANGED".equals( action ) )
         {
            if ( seekBar != null )
            {
         		// The position uses the same scale as getDuration, which refreshPlaybackUi sets as
         		// the seek bar maximum.
         		int seekPos = intent.getIntExtra( "com.galdevio.radio.extra.SEEK_POSITION", 0 );
         		
            	seekBar.setProgress( seekPos );
            	setCurrentTimeText( TimeFormatter.formatTime( seekPos ) );
            }
         }
			
			else
         	
			if ( "com.galdevio.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
         {
				String text;
				
				String playingText = intent.getStringExtra( "com.galdevio.radio.extra.NOW_PLAYING_TEXT" );
				// A missing or empty text shows the "no track" string.
				if ( playingText == null || playingText.length() == 0 )
            	text = getString( com.galdevio.radio.R.string.no_track );
            else
            {
            	text = playingText;
            	
					// With the service stopped, a title that already shows real text is cleared
					// instead of updated. Example: statusText "Song A", incoming "Song A", state
					// Stopped gives an empty title.
					if ( audioService != null && 
						  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
            	{
                  if ( statusText != null && 
                       !statusText.equals(getString(com.galdevio.radio.R.string.no_track)) )
         			   text = "";
               }
            }
            
            setTrackTitleText( text );
         	
			}
         else
         
         if ( "com.galdevio.radio.broadcast.TRACK_CHANGED".equals( action ) )
         {
			}
         else
         
         if ( "com.galdevio.radio.broadcast.ERROR".equals( action ) )
         {
			   // Error messages replace the track title until the next title update.
			   String errorMsg = intent.getStringExtra( "com.galdevio.radio.extra.ERROR_MESSAGE" );
			   if ( errorMsg != null )
			   {
			      setTrackTitleText( errorMsg );
			   }
         }
		}
	}
   
   
   
	////////////////////////////
	//
	// PlaylistManagerReceiver
	//
	////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies the playlist manager's results: a loaded or expanded playlist replaces the
		 * current one and is synced with the service, "not loaded" falls back to expansion, and
		 * expansion errors stop the spinner.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Apply the correct shuffle and repeat values
				boolean adjustPlaylist = ( audioService != null &&
						                   ( audioService.getPlaylist() == null ||
	                                         audioService.getPlaylist().matches(playlist) ) );
				// Modes are resolved before the playlist field is replaced, so the saved
				// preferences, not the new playlist's own values, win.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
	
				// The manager returns the playlist through a static field, not in the broadcast.
				Playlist loadedPlaylist = Audio501008_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Copies the service's current index and playback state onto the new list when
					// the service is playing a matching playlist.
					setPlayerPlaylistIfDifferentFromNewPlaylist( playlist );
					
					refreshList();
					updateShuffleIndicator( resolveShuffleMode() );
					updateRepeatIndicator( resolveRepeatMode() );
	
					// Save the playlist if loaded, to set shuffle and repeat values
					savePlaylist();
					
					
					// adjustPlaylist was worked out against the playlist shown before the
					// replacement, so the service is moved to the new object only if it had no
					// playlist or was playing the old one.
					if ( adjustPlaylist )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Redraws the controls for the newly loaded list.
					refreshPlaybackUi();
					
					// If the service is playing the list and is paused, blink the current position
					if ( audioService != null && isPlayingCurrentPlaylist() &&
					     audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
					   if ( blinker != null )
						   blinker.start();
					}
				}
	
			}
			
			else
			
			if ( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
	   			// No usable saved copy, so the playlist is built again from the resource arrays.
	   			expandPlaylist();
			}
			
			else
			
			if ( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Apply the correct shuffle and repeat values
	    		boolean adjustPlaylist = ( audioService != null &&
	    				                   ( audioService.getPlaylist() == null ||
								   		     audioService.getPlaylist().matches(playlist) ) );
	
				// Same handling as PLAYLIST_LOADED, except that no save is requested here;
				// expandPlaylist already asks the manager to save after expanding.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				
				Playlist loadedPlaylist = Audio501008_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				      
					setPlayerPlaylistIfDifferentFromNewPlaylist( playlist );
	
					refreshList();
					updateShuffleIndicator( resolveShuffleMode() );
					updateRepeatIndicator( resolveRepeatMode() );
					
					// Same condition as for the loaded playlist, worked out before the playlist
					// field was replaced.
					if ( adjustPlaylist )
					{
						if ( audioService != null )
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 0;
						}
					}
				}
				
		   		// Runs even when the manager returned no playlist, so the spinner always stops
		   		// once an expansion broadcast arrives.
		   		hideRefreshProgress();
			}
			else if ( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.galdevio.radio.Audio501008.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status must be a PlaylistStatus name; valueOf throws
				// IllegalArgumentException on any other string.
				String statusStr = intent.getStringExtra( "com.galdevio.radio.PlaylistManager.extra.STATUS" );
				if ( statusStr != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
					// Only a failed expansion needs handling here, because only expansion shows
					// the spinner.
					switch ( status )
					{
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
	
   
	////////////////////////
	//
	// AudioCacheServiceReceiver
	//
	////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
		@Override
      public void onReceive( Context context, Intent intent )
      {
		}
	}




	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
	   		if ( "com.galdevio.radio.SetRingtoneService.RINGTONE_SET".equals( action ) )
	   		{
			}
	   		else if ( "com.galdevio.radio.SetRingtoneService.ERROR".equals( action ) )
	   		{
			}
		}
	}
	
   
	
	/**
	 * Shows the current playlist (creating the adapter on the first call), scrolls back to the
	 * saved row, then starts a requested auto-play once the service is available; without a
	 * service the auto-play waits for onServiceConnected.
	 */
	private void refreshList()
	{
      if ( recyclerView == null )
         return;
      
      if ( recyclerView.getAdapter() == null )
      {
         // The adapter is created once with this activity as both its click and context-menu
         // listener; later calls only swap its playlist.
         recyclerView.setAdapter( new AudioListAdapter( this, this, this,
                                                        playlist, 
                                                        com.galdevio.radio.R.layout.audio_list_row_audio501008 ) );
      }
      else
      {
		   AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		   if ( adapter != null )
		   	adapter.setPlaylist(playlist);
      }
		   
			// Scrolls back to the position saved by saveListPosition.
			restoreListPosition();

      
         // Needs both the playlist and the service; otherwise autoPlayTrack stays set for
         // onServiceConnected.
         if ( playlist != null && audioService != null )
         {
   			if ( autoPlayTrack >= 0 )
   			{
	            // && binds tighter than ||: the track plays if the service is stopped, or if it is
	            // paused on a different playlist. The request is dropped either way, so a playlist
	            // that is already playing is not restarted.
	            if ( audioService.isStopped() ||
	                 audioService.isPaused() && !playlist.matches(audioService.getPlaylist()) )
	               playTrackAt(autoPlayTrack);
   			   
   			   autoPlayTrack = -1;
			   }
            else
            {
               // Nothing pending: returns without touching autoPlayPending.
               if ( !autoPlayPending )
                  return;
               
               if ( audioService.isStopped() ||
                    audioService.isPaused() && !playlist.matches(audioService.getPlaylist()) )
                  playTrackAt( 0 );
            }
            
            autoPlayPending = false;
			}
   }

	
	
	/**
	 * Moves the cursor, hands the playlist to the service and sends it a play request for
	 * trackNum. If the service is not bound yet, binds with the same intent; otherwise redraws the
	 * controls straight away.
	 */
	private void playTrackAt( int trackNum )
	{
	   if ( playlist != null )
	      playlist.setCurrentIndex(trackNum);

      // The item is taken from the adapter, so an index outside the adapter's rows gives no item
      // and nothing is played, even though the cursor has already moved.
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem item = ( adapter != null ? adapter.getItem(trackNum) : null );
			
		if ( item != null && audioService != null )
		{
			// The service receives this playlist before the play intent, so TRACK_INDEX refers to
			// these rows.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			
			// Playlist provided by intent will change the position of the player
			Intent intent = new Intent( audioService.getPlayAction(), null,
			                            Audio501008.this, audioService.getClass() );
         intent.putExtra( "com.galdevio.radio.extra.TRACK_INDEX", trackNum );
         startService( intent );
         
         // Forces the next title update to look up the view again.
         trackTitleView = null;
         
         
         // Binding with the play intent both starts playback and gets the connection that drives
         // the UI.
         if ( !serviceBound )
         {
            bindRequested = true;
            bindService( intent, playerConnection, BIND_AUTO_CREATE );
         }
         else
            refreshPlaybackUi();
		}
	}
	

	
	@Override
	public void onItemClick(int trackNum)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if ( trackNum < 0 )
			return;
		
		playTrackAt(trackNum);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Audio", "Play", "Audio501008" );
	}
	
   

	/**
	 * Sets the mode on the local and the service playlists, shuffles them when needed, updates the
	 * indicator, saves the mode and shows the optional message. Because it is saved under
	 * PLAYLIST_MODE, resolveShuffleMode returns it from now on.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message )
	{
		// This method is called from the UI when the user changes the shuffle mode
			
		// Update the playlist
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
			// Shuffling reorders this playlist right away instead of waiting for the next track.
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
	
		// Update the service's playlist
		Playlist audioPlaylist = ( audioService != null ? audioService.getPlaylist() : null );
		if ( audioPlaylist != null )
		{
			audioPlaylist.shuffleMode = mode;
			// The service's list is shuffled only if its order differs from the local one, so when
			// both refer to the same already-shuffled object it is not shuffled a second time.
			if ( mode == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || !audioPlaylist.hasSameOrder(playlist) ) )
				audioPlaylist.shuffle();
		}
		
		updateShuffleIndicator(mode);
	
		// Save the playlist mode
		SharedPreferences prefs = getPrefs();
		// Written to the same file that loadSavedShuffleMode reads.
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				prefsEditor.putString( "PLAYLIST_MODE", mode.name() );
				prefsEditor.commit();
			}
		}
	
		// Menu selections pass null, so only the indicator taps show a toast.
		if ( message != null && message.length() > 0 )
			showToast(message);
	}
	
	
	
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		// This method is called from the UI when the user changes the repeat mode
	
		// Update the service's playlist mode
		if ( audioService != null )
			audioService.setRepeatMode(mode);
		
		// Update the loaded playlist mode
		if ( playlist != null )
			playlist.repeatMode = mode;
		
		// The indicator follows the chosen mode even when no playlist or service exists.
		updateRepeatIndicator(mode);
	
		// Save the playlist mode
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				// Saved under REPEAT_MODE, which resolveRepeatMode reads first from now on.
				prefsEditor.putString( "REPEAT_MODE", mode.name() );
				prefsEditor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast(message);
	}
	
	

	/**
	 * Routes the music-control buttons by view id. Play hands this playlist to the service with
	 * the current index, prev and next go to the service only when it is playing this playlist,
	 * and the two indicators cycle their modes.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null )
			return;
		
		int viewId = view.getId();
		// The service plays from the current index, or 0 when there is no playlist.
		if ( viewId == com.galdevio.radio.R.id.play )
		{
		   if ( audioService != null )
		   {
		      audioService.setPlaylist(playlist);
		      audioService.playerType = 0;

		      
		      // Play the new playlist
		      String action = audioService.getPlayAction();
		      Intent intent = new Intent( action, null,
		                                  Audio501008.this, audioService.getClass() );

              int currentTrackIndex = ( playlist != null ? playlist.getCurrentIndex() : 0 );
		      intent.putExtra( "com.galdevio.radio.extra.TRACK_INDEX", currentTrackIndex );
		      intent.putExtra( "com.galdevio.radio.extra.PLAYER_TYPE", 0 );
		      startService( intent );
      
		      getEventName();
		      getActivityTitleForAnalytics();
		      Analytics.logEvent( "Audio", "Play", "Audio501008" );
		   }
		}
		else
		if ( viewId == com.galdevio.radio.R.id.pause )
		{
		   if ( audioService != null )
		   {
			   String action = audioService.getPauseAction();
			   Intent intent = new Intent( action, null,
			                                 Audio501008.this, audioService.getClass() );
			   startService( intent );
		   }
		}
		else
		if ( viewId == com.galdevio.radio.R.id.stop )
		{
		   if ( audioService != null )
		   {
			   String action = audioService.getStopAction();
			   Intent intent = new Intent( action, null,
			                                 Audio501008.this, audioService.getClass() );
			   startService( intent );
		   }
		}
		else
		if ( viewId == com.galdevio.radio.R.id.prev )
		{
			// If playing the current playlist, send Previous intent to the service
			if ( isPlayingCurrentPlaylist() )
			{
				// isPlayingCurrentPlaylist is true only when audioService is set, so the service
				// can be used without a null check here.
				String action = audioService.getPreviousAction();
				Intent intent = new Intent( action, null,
				                              Audio501008.this, audioService.getClass() );
				startService( intent );
			}
			else
			{
				// Move to the previous track
				if ( playlist != null )
				{
				   // With the service idle or busy with another list, only the local cursor moves
				   // and the rows are repainted to show it.
				   playlist.previous();
		
				   RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if ( adapter != null )
	            	adapter.notifyDataSetChanged();
				}
				else
	            Toast.makeText( this, com.galdevio.radio.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		if ( viewId == com.galdevio.radio.R.id.next )
		{
			// If playing the current playlist, send Next intent to the service
			if ( isPlayingCurrentPlaylist() )
			{
				String action = audioService.getNextAction();
				Intent intent = new Intent( action, null,
				                              Audio501008.this, audioService.getClass() );
				startService( intent );
			}
			else
			{
				// Move to the next track
				if ( playlist != null )
				{
				   playlist.next( Playlist.AdvanceReason.MANUAL );
		
				   RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if ( adapter != null )
	            	adapter.notifyDataSetChanged();
				}
				else
	            Toast.makeText( this, com.galdevio.radio.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		if ( viewId == com.galdevio.radio.R.id.indicator_shuffle )
		{
			// Get the existing mode
			Playlist.ShuffleMode mode = resolveShuffleMode();
			// Toggles between the two shuffle modes and toasts the new state.
			if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( com.galdevio.radio.R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( com.galdevio.radio.R.string.audio_shuffle_is_off ) );
		}
		else
		if ( viewId == com.galdevio.radio.R.id.indicator_repeat )
		{
			// Get the existing mode
			Playlist.RepeatMode mode = resolveRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch ( mode )
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( com.galdevio.radio.R.string.repeating_current_song ) );
					break;
	
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( com.galdevio.radio.R.string.repeating_all_songs ) );
					break;
					
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( com.galdevio.radio.R.string.repeat_is_off ) );
					break;
					
				default:
					break;
			}
		}
	}
	
	
	
	/**
	 * Also false when the service is unbound or no playlist is loaded yet.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
	   // It's possible for two instances of this activity to exist while
	   // transitioning to a new one
		// Only return true if this instance of this activity is the playlist
	   // that's currently playing
	   return ( audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) );
	}
	
   
   
	private void updatePlayPauseButtons( boolean playbackServicePlaying )
	{
	   // Exactly one of the two buttons is visible: pause only when the service is playing this
	   // activity's playlist, play in every other case, including when the service is playing
	   // another list.
	   boolean isPlayingCurrentPlaylist = playbackServicePlaying &&
                                         isPlayingCurrentPlaylist();

	   
	   if ( playButton == null )
	      playButton = (ImageButton)findViewById( com.galdevio.radio.R.id.play );
		if ( playButton != null )
		{
			if ( isPlayingCurrentPlaylist )
            playButton.setVisibility( View.GONE );
         else
            playButton.setVisibility( View.VISIBLE );
		}
		

		if ( pauseButton == null )
	      pauseButton = (ImageButton)findViewById( com.galdevio.radio.R.id.pause );
		if ( pauseButton != null )
		{
			if ( isPlayingCurrentPlaylist )
			{
            pauseButton.setVisibility( View.VISIBLE );
			}
         else
         {
            pauseButton.setVisibility( View.GONE );
         }
		}
	}
	
	
	
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on each call because onStop clears the cached reference;
		// without it nothing is updated.
		seekBar = (SeekBar)findViewById( com.galdevio.radio.R.id.seekbar );
		if ( seekBar == null )
			return;
		
		// Controls are live only when the service is playing this playlist; any other case falls
		// through to the disabled stopped state below.
		if ( audioService != null && isPlayingCurrentPlaylist() )
		{
			seekBar.setEnabled( true );
			if ( audioService.isPrepared() )
			{
				// The maximum is set to the track duration so the progress and position broadcasts
				// line up with it.
				seekBar.setMax( audioService.getDuration() );
				// The title is rewritten only when it is missing or shows the "no track" string;
				// otherwise the existing title stays.
				if ( trackTitleView == null || statusText == null ||
				     statusText.equals(getString(com.galdevio.radio.R.string.no_track)) )
					setTrackTitleText( audioService.getNowPlayingText() );
				
				int position = audioService.getPosition();
				String positionText;
				// -1 from getPosition means no position is known, shown as 0:00.
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					positionText = TimeFormatter.formatTime( position );
				}
				else
				{
					seekBar.setProgress( 0 );
					positionText = "0:00";
				}
				setCurrentTimeText( positionText );
				
				int duration = audioService.getDuration();
				setTotalTimeText( duration != -1 ? TimeFormatter.formatTime( duration ) : "0:00" );
				
				// Starts the once-a-second updater, which keeps posting itself while the service
				// reports playing.
				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000L );
			}
			else
				seekBar.setProgress( 0 );
			
			// A new listener replaces the old one on each refresh.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
				{
					if ( fromUser && audioService != null )
					{
						// Seeks only while this list is still the one playing, but updates the
						// time text either way so the readout follows the drag.
						if ( isPlayingCurrentPlaylist() )
							audioService.seekTo( progress );
						setCurrentTimeText( TimeFormatter.formatTime( progress ) );
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar bar )
				{
				}

				@Override
				public void onStopTrackingTouch( SeekBar bar )
				{
				}
			});
			
			// Play/pause buttons follow the service's real playing state.
			updatePlayPauseButtons( audioService.isPlaying() );
			return;
		}
		
		// Disabled, zeroed state shown when nothing from this list is playing.
		seekBar.setEnabled( false );
		seekBar.setProgress( 0 );
		updatePlayPauseButtons( false );
		setCurrentTimeText( "0:00" );
		setTotalTimeText( "0:00" );
		setTrackTitleText( getString(com.galdevio.radio.R.string.no_track) );
		stopBlinking();
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if ( adapter != null )
			adapter.notifyDataSetChanged();
	}
	
	
	
	////////////////////////////////
	//
	// Set Ringtone / Notification
	//
	////////////////////////////////
	
	
	
	private void requestWriteSettingsPermission(final int code, final int arg)
   {
         // Pending action may be set now or in runWithStoragePermission()
         pendingRequestCode = code;
         pendingPermissionArg = arg;

         // Asks before sending the user to the system write-settings screen. OK opens it with
         // request code 50, and onActivityResult then resumes the pending action; cancel, dismiss
         // or any other button clear it.
         String dlgMsg = getString(com.galdevio.radio.R.string.write_settings_permission_request);
         DialogInterface.OnClickListener dlgCallback = new
            DialogInterface.OnClickListener()
         {
            @Override
            public void onClick( DialogInterface dialog, int which)
            {
               switch ( which )
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                     // The settings screen is opened for this app's own package.
                     intent.setData( Uri.parse( "package:com.galdevio.radio" ) );
                     startActivityForResult(intent, 50); // Result caught in onActivityResult()
                     break;
                  // Declining drops the pending action, so a later permission result cannot run
                  // it.
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingRequestCode = -1;
                     pendingPermissionArg = -1;
                     break;
                  default:
                     pendingRequestCode = -1;
                     pendingPermissionArg = -1;
                     break;
               }
            }
         };
            
   
         DialogInterface.OnCancelListener dlgCancelListener = new
            DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingPermissionArg = -1;
            }
         };

         showConfirmDialog(dlgMsg, dlgCallback, dlgCancelListener);
   }
   
   
   
   /**
    * Both buttons share one listener, which tells them apart by the which argument.
    */
   private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener )
   {
      new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
   }
   
   
   
   /**
    * Before API 23 (M) there is no runtime write-settings permission, so writing is treated as
    * allowed.
    */
   private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}
	
	
	/**
	 * A device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; if the
	 * manager is missing, it is treated as having one.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telMgr = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		return ( telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	
	
	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the row index is valid,
	 * the item is not a live stream, and a ringtone has a phone to ring. Then it hands the item,
	 * folder and type to SetRingtoneService. Each failure shows its own toast.
	 */
	private void setAsSound( int selectedItemPosition, final int soundType )
	{
		if ( isExternalStorageMounted() )
		{
			AudioItem selectedItem = null;
			if ( playlist != null )
			{
			   // An out-of-range index leaves selectedItem null and leads to the "could not get
			   // selected item" toast below.
			   if ( playlist.isValidIndex(selectedItemPosition) )
			      selectedItem = playlist.getItem(selectedItemPosition);
			}
			else
			{
				Toast.makeText( this, com.galdevio.radio.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				return;
			}

			if ( selectedItem != null )
			{
				if ( selectedItem.type.isLiveStream() )
				{
					String soundTypeName = getSoundTypeName(soundType);
					String errorMsg = getString( com.galdevio.radio.R.string.unable_to_set_live_stream, soundTypeName );
					Toast.makeText( this, errorMsg, Toast.LENGTH_LONG ).show();
					return;
				}

				// Ringtones are refused on devices without telephony; notification and alarm
				// sounds are still allowed there.
				if ( !hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE )
				{
					Toast.makeText( this, com.galdevio.radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					return;
				}

				// The work runs in SetRingtoneService; its results come back as broadcasts to
				// SetRingtoneReceiver.
				final Intent intent = new Intent( this, SetRingtoneService.class );
				
				intent.putExtra( "com.galdevio.radio.SetRingtoneService.AUDIO_ITEM", selectedItem );
				intent.putExtra( "com.galdevio.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
				intent.putExtra( "com.galdevio.radio.SetRingtoneService.RINGTONE_TYPE", soundType );

				startService( intent );
			}
			else
		      Toast.makeText( this, com.galdevio.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
		}
		else
		{
			String soundTypeName = getSoundTypeName(soundType);
			String errorMsg = getString( com.galdevio.radio.R.string.unable_to_set_no_external_storage, soundTypeName );
			Toast.makeText( this, errorMsg, Toast.LENGTH_LONG ).show();
		}
	}
	
	
	
	@Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
		// 50 is the code used when opening the write-settings screen. The action resumes only if
		// the permission is now granted and a pending action with a row is still recorded;
		// otherwise it is dropped.
		if ( requestCode == 50 )
      {
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingPermissionArg != -1 )
					runWithStoragePermission(pendingRequestCode, pendingPermissionArg);
			}
			else
         {
            pendingRequestCode = -1;
      	   pendingPermissionArg = -1;
         }
      }
      
		super.onActivityResult(requestCode, resultCode, data);
   }
	
	
	
   private static boolean isExternalStorageMounted()
	{
		// Only the fully mounted state counts; read-only or shared storage does not.
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}
	
	
	
	private String getSoundTypeName(int soundType)
	{
		int nameId;
		switch ( soundType )
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameId = com.galdevio.radio.R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = com.galdevio.radio.R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			nameId = com.galdevio.radio.R.string.alarm_sound;
			break;
			
		default:
			// Callers pass only the three RingtoneManager types handled above.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(nameId);
	}
	
	
	
	private void runWithStoragePermission(final int code, final int arg)
   {
         // Pending action may be set now or in requestWriteSettingsPermission()
         pendingRequestCode = code;
         pendingPermissionArg = arg;
         
         // Second permission step: write-settings has already been granted. Without storage
         // permission, Android is asked for it (after a rationale dialog when it wants one), using
         // the action code as the request code so onRequestPermissionsResult can run it.
         int myPermission = ContextCompat.checkSelfPermission( this,
               "android.permission.WRITE_EXTERNAL_STORAGE" );

         if ( myPermission != PackageManager.PERMISSION_GRANTED )
         {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale( this,
                  "android.permission.WRITE_EXTERNAL_STORAGE" );
            // The rationale dialog's OK button requests the permission with pendingRequestCode,
            // which was set just above to this same code.
            if ( showRationale )
            {
               
               String dlgMsg = getString(com.galdevio.radio.R.string.file_save_permission_request);
               DialogInterface.OnClickListener dlgCallback = new
                  DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick( DialogInterface dialog, int which)
                  {
                     switch ( which )
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions( Audio501008.this,
                              new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                              pendingRequestCode );
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingRequestCode = -1;
                           pendingPermissionArg = -1;
                           break;
                        default:
                           pendingRequestCode = -1;
                           pendingPermissionArg = -1;
                           break;
                     }
                  }
               };
                  
               DialogInterface.OnCancelListener dlgCancelListener = new
                  DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingPermissionArg = -1;
                  }
               };

               showConfirmDialog(dlgMsg, dlgCallback, dlgCancelListener);
            }
            else
            {
            	ActivityCompat.requestPermissions( Audio501008.this,
                     new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                     code );
            }
         }
         else  // Permission granted
         {
         	
         	// Permission is already held, so the action runs at once: 1 ringtone, 2 notification,
         	// 3 alarm; any other code does nothing.
         	switch ( code )
         	{
            	case 1:
            		setAsSound( arg, RingtoneManager.TYPE_RINGTONE );
            		break;
            	case 2:
            		setAsSound( arg, RingtoneManager.TYPE_NOTIFICATION );
               		break;
            	case 3:
            		setAsSound( arg, RingtoneManager.TYPE_ALARM );
               		break;
            		
         	default:
         		break;
            }
            
            // Clearing afterwards keeps a later result from running the action a second time.
            pendingRequestCode = -1;
            pendingPermissionArg = -1;
         }
   }
	
	
	
   @Override
   public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
   {
      // Request codes 1 to 3 are the action codes, and the row comes from pendingPermissionArg. An
      // empty grantResults, as when the request is interrupted, runs nothing.
      switch ( requestCode )
      {
         case 1:
            // The action runs only if the single requested permission was granted.
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
           		setAsSound( pendingPermissionArg, RingtoneManager.TYPE_RINGTONE );
            break;
         case 2:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
           		setAsSound( pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION );
            break;
         case 3:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
           		setAsSound( pendingPermissionArg, RingtoneManager.TYPE_ALARM );
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Pending action was either run during call to this method or is being
      // cancelled
      pendingRequestCode = -1;
      pendingPermissionArg = -1;
   }
	
	
	
	/**
	 * Before the service is given srcPlaylist, copies onto it the service's current track and
	 * playback state when the service's list matches, so the list shows what is playing. A
	 * non-matching service list makes the method return early and the service keeps its own list.
	 * With no service playlist, the service simply receives srcPlaylist.
	 */
	private void setPlayerPlaylistIfDifferentFromNewPlaylist( Playlist srcPlaylist )
	{
		if ( audioService != null && srcPlaylist != null )
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if ( audioServicePlaylist != null )
			{
				Playlist.syncState();
				
				// Compares with the playlist field, which both receivers set to srcPlaylist just
				// before calling, so the two are normally the same object.
				if ( !audioServicePlaylist.equals( playlist ) )
				{
					if ( !audioServicePlaylist.matches( srcPlaylist ) )
						return;
					
					// The service's index is trusted only if it points at the item the service
					// says is current; otherwise the index is searched for in srcPlaylist.
					// Example: service index 3 holding that item gives 3; index -1 with that item
					// at row 5 of srcPlaylist gives 5.
					int audioPlaylistCurrentIndex = audioServicePlaylist.getCurrentIndex();
					if ( audioPlaylistCurrentIndex == -1 ||
					     !AudioItem.areSame( audioServicePlaylist.getItem(audioPlaylistCurrentIndex), audioService.getCurrentItem() ) )
					{
						// Get index matching service's current item
						AudioItem serviceItem = audioService.getCurrentItem();
						if ( serviceItem != null )
						{
							// Falls back to matching the URI when the item itself is not found.
							audioPlaylistCurrentIndex = srcPlaylist.indexOf( serviceItem );
							if ( audioPlaylistCurrentIndex == -1 )
								// Can't find matching index -- try matching pathname
								audioPlaylistCurrentIndex = srcPlaylist.indexOf( serviceItem.uri );
						}
						else
							audioPlaylistCurrentIndex = -1;
					}
					
			   		// If current position is in range, set its playlist state
					if ( srcPlaylist.isValidIndex( audioPlaylistCurrentIndex ) )
			   			srcPlaylist.setCurrentIndex( audioPlaylistCurrentIndex );
				}
				
			   // Copied even when the lists are equal, so rows show the live state.
			   srcPlaylist.playerState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(srcPlaylist);
			audioService.playerType = 0;
		}
	}
	
	
	
	private void updateIndicators()
	{
		updateShuffleIndicator( resolveShuffleMode() );
		updateRepeatIndicator( resolveRepeatMode() );
	}
	
	

	////////////////////////////////
	//
	// Shuffle / Repeat Indicators
	//
	////////////////////////////////
	
	
	
	private void updateShuffleIndicator( Playlist.ShuffleMode mode )
	{
		// Indicator drawn for the given shuffle mode; returns quietly when the layout has no
		// indicator.
		ImageView iv = (ImageView)findViewById( com.galdevio.radio.R.id.indicator_shuffle );
		if ( iv == null )
			return;
		
		// SHUFFLE only re-tints the current image with the primary colour; SEQUENTIAL and any
		// other mode reset the image and use the secondary colour.
		switch ( mode )
		{
         case  SEQUENTIAL:
         	iv.setImageDrawable( getResources().getDrawable( com.galdevio.radio.R.drawable.ic_shuffle_black_24dp ) );
         	iv.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
            break;
         case SHUFFLE:
         	iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
			   break;
         default:
         	iv.setImageDrawable( getResources().getDrawable( com.galdevio.radio.R.drawable.ic_shuffle_black_24dp ) );
         	iv.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
         	break;
		}
	}
	
	
	
	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView iv = (ImageView)findViewById( com.galdevio.radio.R.id.indicator_repeat );
		if ( iv == null )
			return;

		// ONE_TRACK uses the repeat-one image and ALL_TRACKS the plain image, both in the primary
		// colour; OFF and any other mode use the plain image in the secondary colour.
		switch ( mode )
		{
		case  OFF:
			iv.setImageDrawable( getResources().getDrawable( com.galdevio.radio.R.drawable.ic_repeat_black_24dp ) );
         iv.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
			break;
			
		case ALL_TRACKS:
			iv.setImageDrawable( getResources().getDrawable( com.galdevio.radio.R.drawable.ic_repeat_black_24dp ) );
         iv.setColorFilter( ThemeUtils.resolveColor(this, com.galdevio.radio.R.attr.colorPrimary) );
         iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
			break;
			
		case ONE_TRACK:
			iv.setImageDrawable( getResources().getDrawable( com.galdevio.radio.R.drawable.ic_repeat_one_black_24dp ) );
         iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
			break;
			
		default:
			iv.setImageDrawable( getResources().getDrawable( com.galdevio.radio.R.drawable.ic_repeat_black_24dp ) );
         iv.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
			break;
		}
	}
	
	
    
	private SharedPreferences getPrefs()
	{
		// The file name is fixed rather than taken from this class, so the stored modes live in
		// the file named here rather than one per activity.
		return getSharedPreferences( "com.galdevio.radio.AudioActivity", MODE_PRIVATE );
	}
	
	
	
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		// loadSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the fallbacks below
		// are reached only when the preferences cannot be opened.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if ( mode == null )
		{
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	
	
	private Playlist.RepeatMode resolveRepeatMode()
	{
		// As with shuffle, the playlist and service fallbacks apply only if getPrefs returned
		// null.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if ( mode == null )
		{
			if ( playlist != null )
				mode = playlist.repeatMode;
			else if ( audioService != null )
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}

	
	
	/////////////////
	//
	// Track Info
	//
	/////////////////
	
	
	
	volatile String lastBadHtml; // Shared among async tasks
	/**
	 * Item whose info is being fetched, with null meaning none. It is saved under
	 * "GettingTrackInfo", and onPrepareDialog(3) starts the lookup from it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata lookup; cancelled in onDestroy or when the progress dialog is cancelled,
	 * and cleared when its result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; saved so the dialog is refilled
	 * after a configuration change.
	 */
	boolean showingTrackInfo;
	/**
	 * Dialog 2 is filled from these fields and does not read the item again, so they are saved and
	 * restored as a group.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view, applied after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Created along with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	
	
	
	/**
	 * Fills the dialog fields from the item and optional listener stats, then, on the UI thread,
	 * dismisses the progress dialog, shows dialog 2 and logs whether the URI differed from the
	 * last bad response.
	 */
	private void showTrackInfo( final AudioItem item, final ListenerStats stats )
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		
		// Post event on UI thread
		if ( uiHandler != null )
		{
			// The body runs on the UI thread, because showDialog and removeDialog must not be
			// called from anywhere else.
			uiHandler.post( new Runnable()
			{
				@Override
				public void run()
				{	
					removeDialog(3); // Getting track info 
					
					
					String stationStats;
					// With no stats, or stats equal to ListenerStats.empty(), the title is the
					// item title alone and the stats section stays empty, which hides it.
					if ( stats == null || stats == ListenerStats.empty() )
					{
						trackInfoTitle = item.title;
						stationStats = "";
					}
					else
					{
						String endl = System.getProperty( "line.separator" );
						
						// A song title is added after two line breaks. Example: item "Station A"
						// with song "Song B" gives "Station A", a blank line, then "Song B".
						if ( stats.getSongTitle().length() > 0 )
                     trackInfoTitle = item.title + endl + endl + stats.getSongTitle();
               	else
                     trackInfoTitle = item.title;
						
						// One line each: online or offline (any non-zero streamStatus counts as
						// online), current and unique listeners, peak, maximum, then bitrate with
						// no trailing break.
						stationStats = getString(stats.streamStatus != 0 ? com.galdevio.radio.R.string.metadata_status_online :
						                                             com.galdevio.radio.R.string.metadata_status_offline) + endl;
						stationStats += getString(com.galdevio.radio.R.string.metadata_current_listeners,
						                            stats.currentListeners, stats.uniqueListeners) + endl;
						stationStats +=  getString(com.galdevio.radio.R.string.metadata_peak_listeners,
						                             stats.peakListeners) + endl;
						stationStats +=  getString(com.galdevio.radio.R.string.metadata_max_listeners,
						                             stats.maxListeners) + endl;
						stationStats +=  getString(com.galdevio.radio.R.string.metadata_bitrate,
						                            stats.bitrate);
					}
					
					
					// Set the shoutcast info
					trackInfoShoutcast = stationStats;
					// Empty strings hide the artist, album and year sections in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = ""; 
               trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					// Show the dialog
					showingTrackInfo = true;
	            // onPrepareDialog(2) copies the fields set above into the views.
	            showDialog(2);
					
					// "Valid" means the item's URI differs from lastBadHtml; a null URI counts as
					// invalid.
					Analytics.logAction( "Audio", "Show Track Info",
					    isDifferentFromLastBad( item.uri ) ? "Valid 7.html" : "Invalid 7.html" );
				}
			});
		}
	}
	
	
	
	/**
	 * Static entry points that take the owning activity explicitly; this one forwards to
	 * showTrackInfo.
	 */
	static void showStreamTrackInfo( Audio501008 owner, AudioItem item, ListenerStats stats )
	{
		owner.showTrackInfo( item, stats );
	}
	
	
	
	/**
	 * Drops the reference to the running lookup without cancelling it.
	 */
	static void stopTrackInfoLookup( Audio501008 owner )
	{
		owner.trackInfoTask = null;
	}
	
	
	
	/**
	 * Clears the pending item, so a later onPrepareDialog(3) takes the no-item path.
	 */
	static void prepareTrackInfoDialog( Audio501008 owner )
	{
		owner.pendingTrackItem = null;
	}
	
	
	
	/**
	 * Makes the next prepared dialog open at the top.
	 */
	static void updateTrackInfoText( Audio501008 owner )
	{
		owner.trackInfoScrollY = 0;
	}
	
	
	
	private boolean isDifferentFromLastBad(String html)
	{
		// Null URIs return false, so they are treated like the last bad one.
		return ( html != null && !html.equals(lastBadHtml) );
	}
	
	
	
	///////////////
	//
	// Dialogs
	//
	///////////////
	
	
	@Override
	protected Dialog onCreateDialog( int id )
	{
		// Builds the managed dialogs: 2 is the track info dialog and 3 the indeterminate "getting
		// track info" progress dialog. Their contents are filled in onPrepareDialog.
		switch ( id )
		{
		case 2: 
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in a field because the dialog is built once and then only
				// refilled.
				trackInfoView = factory.inflate( com.galdevio.radio.R.layout.audio_track_info, null );
				return new android.support.v7.app.AlertDialog.Builder( this )
				   .setCancelable(true).setView( trackInfoView ).setPositiveButton
				   ( android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
						// Closing the dialog clears the flag so it is not reopened after a
						// rotation.
						showingTrackInfo = false;
	                     }
	                 }).setOnCancelListener
	                 ( new DialogInterface.OnCancelListener() {
	                 public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
	                     }
	                 } )
					 .create();
			}
			
		case 3:
			{
		   		// Cancelling this dialog stops the lookup; removeDialog then discards the instance
		   		// so the next showDialog(3) builds a fresh one.
		   		final ProgressDialog dialog = new ProgressDialog(this);
           		dialog.setMessage( getString(com.galdevio.radio.R.string.getting_track_info) );
           		dialog.setIndeterminate(true);
           		dialog.setOnCancelListener(
				   new DialogInterface.OnCancelListener()
				   {
					 public void onCancel(DialogInterface dialog)
					 {
					   // With no lookup running, cancel only dismisses the dialog.
					   if ( trackInfoTask != null )
					   {
					      trackInfoTask.cancel(true);
					      trackInfoTask = null;
					      pendingTrackItem = null;
					      removeDialog(3); // Getting Track Info 
					   }
					 }
					});
           		return dialog;
			}
		}
		
		return super.onCreateDialog(id);
	}
	

	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {   super.onPrepareDialog(id, dialog);

    	// Runs before each showDialog. For 2 it copies the saved fields into the views; for 3 it
    	// starts the metadata lookup for pendingTrackItem.
    	switch ( id )
		{
		case 2: 
			{
				// If the dialog is shown while the flag is clear or the view is missing, it keeps
				// its old contents.
				if ( !showingTrackInfo || trackInfoView == null )
					break;
	
				
				// Set the title
				TextView text = (TextView)trackInfoView.findViewById( com.galdevio.radio.R.id.title_text );
				if ( text != null )
				{
					// Empty titles show the "track has no title" text.
					String s = ( trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
					             trackInfoTitle : getString(com.galdevio.radio.R.string.track_has_no_title) );
					text.setText(s);
				}
	
				
				// Set the artist
				View stub = trackInfoView.findViewById( com.galdevio.radio.R.id.artist_heading );
				View line = trackInfoView.findViewById( com.galdevio.radio.R.id.artist_line );
				text = (TextView)trackInfoView.findViewById( com.galdevio.radio.R.id.artist_text );
				// Each section (heading, divider line, text) is shown only when its field is
				// non-empty and is hidden otherwise; artist, album, year, stats and description
				// all follow this rule.
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( stub != null )
						stub.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( text != null )
					{
						text.setText(trackInfoArtist);
						text.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( stub != null )
						stub.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}


				// Set the album
				stub = trackInfoView.findViewById( com.galdevio.radio.R.id.album_heading );
				line = trackInfoView.findViewById( com.galdevio.radio.R.id.album_line );
				text = (TextView)trackInfoView.findViewById( com.galdevio.radio.R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( stub != null )
   						stub.setVisibility( View.VISIBLE );
					if ( line != null )
   						line.setVisibility( View.VISIBLE );
					if ( text != null )
					{
						text.setText(trackInfoAlbum);
						text.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( stub != null )
						stub.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}

				
				// Set year
				stub = trackInfoView.findViewById( com.galdevio.radio.R.id.year_heading );
				line = trackInfoView.findViewById( com.galdevio.radio.R.id.year_line );
				text = (TextView)trackInfoView.findViewById( com.galdevio.radio.R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( stub != null )
						stub.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( text != null )
					{
						text.setText(trackInfoYear);
						text.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( stub != null )
						stub.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}

				
				// Set shoutcast stats
				stub = trackInfoView.findViewById( com.galdevio.radio.R.id.shoutcast_heading );
				line = trackInfoView.findViewById( com.galdevio.radio.R.id.shoutcast_line );
				text = (TextView)trackInfoView.findViewById( com.galdevio.radio.R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( stub != null )
						stub.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( text != null )
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( stub != null )
						stub.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}

				
				// Set the description
				stub = trackInfoView.findViewById( com.galdevio.radio.R.id.description_heading );
				line = trackInfoView.findViewById( com.galdevio.radio.R.id.description_line );
				text = (TextView)trackInfoView.findViewById( com.galdevio.radio.R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( stub != null )
						stub.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( text != null )
					{
						text.setText(trackInfoDescription);
						text.setVisibility( View.VISIBLE );
						
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling earlier would be limited by the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( com.galdevio.radio.R.id.scrollview );
						if ( scrollView != null )
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							});
					}
				}
				else
				{
					if ( stub != null )
						stub.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( text != null )
						text.setVisibility( View.GONE );
				}
	         
				break;
			}
			
		case 3:
			{
            // Get metadata for the selected item
            final AudioItem selectedItem = pendingTrackItem;
            // The lookup always reports through a callback that ends in showTrackInfo or an error
            // runnable; either way the progress dialog is removed.
            if ( selectedItem != null )
            {
            	// Live streams fetch station stats unless the URI equals the last bad response. A
            	// server that can't be read (-1) or gives no stats line (-3) makes the URI the last
            	// bad response, and the dialog shows with empty stats.
            	if ( selectedItem.type.isLiveStream() )
            	{
            		if ( isDifferentFromLastBad( selectedItem.uri ) )
            		{
	            		// Get HTTP metadata to see whether the stream is offline or live
            			pendingTrackItem = selectedItem;
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(new TrackInfoPlaybackListener(this, selectedItem));
						trackInfoTask = task;
						task.execute( new String[] { selectedItem.uri } );
            		}
            		else
                  {
                     showTrackInfo( selectedItem, ListenerStats.empty() );
                  }
            	}
            	else
            	{
					// Show track info for local file
            		pendingTrackItem = selectedItem;
					TrackInfoMetadataListener callback = new TrackInfoMetadataListener(this, selectedItem);
						
						
					// Assets are opened through the asset manager, and any other local item is
					// read by FileInfoTask from its URI.
					if ( selectedItem.isAsset() )
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							// The playlist folder prefixes the asset path when set. Example:
							// folder "audio" with URI "a.mp3" opens "audio/a.mp3".
							String pathname = selectedItem.uri;
							String audioFolder = playlist.folder;
							if ( audioFolder != null && !"".equals(audioFolder) )
								pathname = audioFolder + "/" + pathname;
							task.execute( new AssetFileDescriptor[] { getAssets().openFd( pathname ) } );
						}
						catch (IOException ex)
						{
							// On a failed open the lookup state is cleared and an error runnable
							// is posted, so the progress dialog still closes.
							ex.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackItem = null;
							   
							// Post event on the UI thread
							if ( uiHandler != null )
								uiHandler.post(new TrackInfoErrorRunnable(this, selectedItem));
						}
					}
					else
					{
						// Non-asset local items are read straight from their URI.
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute( new String[] { selectedItem.uri } );
					}
	            	}
            }
            else
            {
				// With no pending item, the progress dialog is dismissed, a toast says the info
				// can't be had and an analytics event records the failure.
				if ( uiHandler != null )
					uiHandler.post(new TrackInfoUnavailableRunnable(this));
				
				// Logged for the lookup attempt that found no pending item.
				Analytics.logAction( "Audio", "Show Track Info", "Error (AudioItem null)" );
            }
            
				break;
			}
		}
    }
	

	
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	
		// Only expandable playlists are refreshed on restart. The manager's status picks the
		// action: after an expansion it expands again, after a save it loads the file if it is
		// under 24 hours old, and any other status does nothing.
		if ( playlistExpandable )
		{
			AdLoader.reset();
			
			// Status is read from the manager rather than kept here, so it reflects work done
			// while the activity was stopped.
			PlaylistStatus status = Audio501008_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else
			if ( status == PlaylistStatus.SAVED )
				loadPlaylist( _24_hours_millisecs );
		}
    }

	
    
	/**
	 * Asks the manager to load the saved JSON file within the given maximum age; the answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist( long getLastSaveMillisecs )
	{
		Intent intent = new Intent( "com.galdevio.radio.Audio501008.PlaylistManager.action.LOAD", null,
		                            this, Audio501008_PlaylistManager.class );
		intent.putExtra( "com.galdevio.radio.PlaylistManager.extra.FILENAME", "Audio501008_playlist.json" );
		intent.putExtra( "com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", getLastSaveMillisecs );
		startService( intent );
	}
   
	
	
	/**
	 * Builds a fresh playlist from the resource arrays through the manager, which saves it
	 * afterwards and replies with PLAYLIST_EXPANDED; the spinner shows until that reply or an
	 * expansion error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.galdevio.radio.Audio501008.PlaylistManager.action.EXPAND", null,
									getApplicationContext(), Audio501008_PlaylistManager.class);
		// Built from name, source, modes and id only; the track arrays travel to the manager as
		// resource ids in the intent.
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.name = "Audio501008/playlist_5";
		exp.source = Playlist.PlaylistSource.AUTOMATIC;

		exp.shuffleMode = resolveShuffleMode();
		exp.repeatMode = resolveRepeatMode();
		exp.id = getClass().getName();

		
		// Set the current playlist in the manager
		Audio501008_PlaylistManager.setCurrentPlaylist( exp.build() );
		
		intent.putExtra( "com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID", com.galdevio.radio.R.array.Audio501008_track_files );
		intent.putExtra( "com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID", com.galdevio.radio.R.array.Audio501008_track_titles );
		intent.putExtra( "com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.galdevio.radio.R.array.Audio501008_track_descriptions );
		intent.putExtra( "com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.galdevio.radio.R.array.Audio501008_track_types );
		intent.putExtra( "com.galdevio.radio.PlaylistManager.extra.FILENAME", "Audio501008_playlist.json" );
		// Asks the manager to save after expanding, which is why the expanded handler does not
		// call savePlaylist.
		intent.putExtra( "com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		
		startService( intent );
		
		showRefreshProgress();
	}
	
	
	
	/**
	 * The playlist is not sent in the intent; it is passed to the manager through
	 * setCurrentPlaylist before the save request starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.galdevio.radio.Audio501008.PlaylistManager.action.SAVE", null,
		                            this, Audio501008_PlaylistManager.class );
		intent.putExtra( "com.galdevio.radio.PlaylistManager.extra.FILENAME", "Audio501008_playlist.json" );
		
		Audio501008_PlaylistManager.setCurrentPlaylist(playlist);

		startService( intent );
	}


	/**
	 * Looks the view up lazily and does nothing if the layout has none.
	 */
	private void setCurrentTimeText(String s)
	{
		if ( currentTimeView == null )
         currentTimeView = (TextView)findViewById( com.galdevio.radio.R.id.time_current );
      
      if ( currentTimeView != null )
         currentTimeView.setText(s);
	}
	
	
	
	private void setTotalTimeText(String s)
	{
		if ( totalTimeView == null )
         totalTimeView = (TextView)findViewById( com.galdevio.radio.R.id.time_total );
      
      if ( totalTimeView != null )
         totalTimeView.setText(s);
	}
	
	
	
	/**
	 * Besides stopping the timer, makes the time visible again, since the blinker may have stopped
	 * while it was hidden.
	 */
	private void stopBlinking()
	{
	   if ( blinker != null && currentTimeView != null )
	   {   blinker.stop();
	   	currentTimeView.setVisibility( View.VISIBLE );
	   }
	}
	
	
	
	private void setTrackTitleText(String s)
	{
      // Stored first so the text survives even when the view is not available.
      statusText = s;
	   
		if ( trackTitleView == null )
         trackTitleView = (TextView)findViewById( com.galdevio.radio.R.id.track_title );
      
      if ( trackTitleView != null )
         trackTitleView.setText(s);
	}
	
	

	
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * hold a reference after onStop unbinds.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	
	/**
	 * serviceBound is true only between onServiceConnected and an unbind or disconnect;
	 * bindRequested covers the wait between bindService and the callback.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the context menu and
	 * their handlers; all start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Asks for the first track to play once both the playlist and the service exist; onCreate
	 * clears it.
	 */
	private boolean autoPlayPending;
	
   
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed to loadPlaylist.
	 */
	private final static int _24_hours_millisecs = 86400000;

	
	/**
	 * -1 means no track was requested; set from the AutoPlayTrack extra.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation=-1;
	
	
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
			// On connect the UI is refreshed and, if the service is paused on this list, the time
			// starts blinking. The playlists are then reconciled: a non-empty matching service
			// list replaces ours so both share one object, and an empty or missing one receives
			// ours. A pending auto-play runs last.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			
			// If the service is playing the list and is paused, blink the current position
			if ( audioService != null && isPlayingCurrentPlaylist() &&
			     audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				if ( blinker != null )
					blinker.start();
			}
			
			// Reconciliation needs both objects; the indicators below still update without them.
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that does not match ours is left untouched.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// The service's instance is adopted so its current index and state show
					// straight away in the adapter.
					if ( playlist.matches(servicePlaylist) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				
				// An explicit track wins over the generic auto-play; both flags are cleared once
				// played.
				if ( autoPlayTrack >= 0 )
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// Indicators now reflect the saved modes or the service's modes.
			updateIndicators();
		}
		
		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	
	
	/**
	 * Each tick flips the current-time view between visible and invisible. It starts with
	 * blinkVisible false, so the first tick hides the time and the second shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	
	
	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null && seekBar != null )
			{
				// -1 means no position is known; the SeekBar clamps -1 to its minimum and the text
				// shows 0:00.
				int position = audioService.getPosition();
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.formatTime( position ) );
				}
				else
				{
					seekBar.setProgress( position );
					setCurrentTimeText( "0:00" );
				}
				
				// Rescheduling stops once the service is no longer playing; refreshPlaybackUi
				// starts it again.
				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000L );
			}
		}
	};
   
   
   
   /////////////////////////
   //
   // Toolbar auto-colorize
   //
   /////////////////////////
   
   
   
   @Override
  	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
  	{
      // The primaryColor parameter hides the field of the same name, and -1 means no swatch
      // colour, in which case the controls background stays as it is.
      if ( primaryColor != -1 )
   	{  toolbarColor = primaryColor;
   	
	      LinearLayout musicControls = (LinearLayout)findViewById( com.galdevio.radio.R.id.music_controls );
	      if ( musicControls != null )
	         musicControls.setBackgroundColor(toolbarColor);
   	}
   	
  		// The swatch's accent, which may be -1, picks the control tints.
  		this.applyToolbarColors(accentColor);
  	}

  	
  	
  	@Override
  	protected void onUserLeaveHint()
  	{
   }
   
   
   
   /**
    * primaryColor comes from the accent when given, otherwise from the toolbar theme; with
    * neither, the previous value stays. secondaryColor is derived from it through the theme, or
    * equals it without one. Buttons and texts are then tinted with primary, and the shuffle and
    * repeat indicators with secondary.
    */
   private void applyToolbarColors(int accentColor)
   {
      // Select the color for small text and icons
   	if ( accentColor != -1 )
   		primaryColor = accentColor;
   	else
   	{
   		int toolbarTheme = ThemeUtils.resolveResourceId( this, com.galdevio.radio.R.attr.toolbar_theme );
   		if ( toolbarTheme != 0 )
   		{
   			primaryColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
   		}
   	}

   	// Starts equal to primaryColor, so without a toolbar theme both tints match.
   	secondaryColor = primaryColor;
	int toolbarTheme = ThemeUtils.resolveResourceId( this, com.galdevio.radio.R.attr.toolbar_theme );
	if ( toolbarTheme != 0 )
	{
		secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ), primaryColor );
	}


      // play button
   	ImageView imgView = (ImageView)findViewById( com.galdevio.radio.R.id.play );
   	if ( imgView != null )
   		imgView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

   	imgView = (ImageView)findViewById( com.galdevio.radio.R.id.pause );
   	if ( imgView != null )
   		imgView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

   	// track_title
   	TextView textView = (TextView)findViewById( com.galdevio.radio.R.id.track_title );
   	if ( textView != null )
   		textView.setTextColor( primaryColor );

   	// time_current
   	textView = (TextView)findViewById( com.galdevio.radio.R.id.time_current );
   	if ( textView != null )
   		textView.setTextColor( primaryColor );
   		
   	// previous
   	imgView = (ImageView)findViewById( com.galdevio.radio.R.id.prev );
   	if ( imgView != null )
   		imgView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

      // next
   	imgView = (ImageView)findViewById( com.galdevio.radio.R.id.next );
   	if ( imgView != null )
   		imgView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
   		
   	// indicator_shuffle
   	imgView = (ImageView)findViewById( com.galdevio.radio.R.id.indicator_shuffle );
   	// The indicators get the inactive colour here; updateShuffleIndicator and
   	// updateRepeatIndicator re-tint them for the active modes.
   	if ( imgView != null )
   		imgView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
   		
   	// indicator_repeat
   	imgView = (ImageView)findViewById( com.galdevio.radio.R.id.indicator_repeat );
   	if ( imgView != null )
   		imgView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
   		
   	// time_total
   	textView = (TextView)findViewById( com.galdevio.radio.R.id.time_total );
   	if ( textView != null )
   		textView.setTextColor( primaryColor );
   }
  	
  	
  	@Override
  	public void onDelayedAdLoad()
  	{
  		// Fills the same ad container that onCreate fills.
  		super.onDelayedAdLoad();

  		LinearLayout contentAdLayout = (LinearLayout)findViewById( com.galdevio.radio.R.id.contentAdLayout );
  		AdLoader.loadAd( this, contentAdLayout );
  	}
  	
   
   
   //////////////////////
   //
   // Audio Cache Service
   //
   //////////////////////
   
   
   
   private AudioCacheService audioCacheService;
   /**
    * Set while the cache service is connected; onServiceDisconnected also clears trackInfoLoader.
    */
   private boolean cacheBound;
   private AudioCacheApi trackInfoLoader;
   
   
   
   /**
    * On connect, calls mergeAndDelete with the "audio_cache.dat" file name, then makes this
    * activity's own cache file current.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
		   ServiceBinder b = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)b.serviceRef.get();
			
			cacheBound = true;
			
			audioCacheService.mergeAndDelete( "audio_cache.dat" );
			audioCacheService.setCurrent( "Audio501008_cache.dat" );
		}
	
		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheBound = false;
			
			trackInfoLoader = null;
		}
	};
	
	
	

	CacheSyncTask cacheSyncTask;
   

   /**
    * Reuses a single Toast instance and replaces its text; empty or null text shows nothing.
    */
   private void showToast( String text )
   {
      if ( text != null && text.length() > 0 )
      {
         if ( toast == null )
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
      
         if ( toast != null )
         {
            toast.setText( text );
            toast.show();
         }
      }
   }
   
   
   private Toast toast = null;
   
   
   
   /**
    * Background pass that reconciles the cache database with the files on disk and with the
    * player's state for every playlist item. It returns whether anything changed, and
    * onPostExecute then repaints the list. It stops between items once cancelled.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Read at the start of doInBackground, so it has to be set before execute.
       */
      Audio501008 owner;

      @Override
      protected Object doInBackground(Object[] params)
      {
         boolean hasChanges = false;
         
         // Both the playlist and the cache service are needed; otherwise nothing is checked and
         // the result is false.
         if ( owner.playlist != null && owner.audioCacheService != null )
         {
            boolean storageAllowed = StorageUtils.isStorageAvailable();
            boolean autoDownload = StorageUtils.isExternalStorageAvailable();
            
            if ( owner.audioService != null )
            {
               // Decides whether the live player state may be written back for the current track.
               boolean isPlayingPlaylist = owner.playlist.matches( owner.audioService.getPlaylist() );

               // When another list is playing, AudioItem.empty() stands in for the current item.
               AudioItem audioItem = ( isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty() );

               int listSize = owner.playlist.size();
               for ( int i = 0; i < listSize && !isCancelled(); i ++ )
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if ( item != null )
                  {
                     String itemKey = item.uri;
                     boolean isCurrentTrack = item.matches( audioItem );

                     if ( owner.audioCacheService.contains(itemKey) )
                     {
                     // Get current cache state of this item and fix it if necessary
                     CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
                     
                     // An auto-delete entry whose file has gone (or whose storage is unavailable)
                     // loses the flag; a DOWNLOADED entry with its file is marked auto-delete, and
                     // one without it goes back to NONE.
                     if ( cacheItem.autoDelete )
                     {
                        boolean fileExists = ( storageAllowed && owner.audioCacheService != null && 
                                               ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) &&
                                                 new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists() );
                        if ( !fileExists )
                        {
                           owner.audioCacheService.setAutoDelete(itemKey, false);
                           hasChanges = true;
                        }
                     }
                     else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                     {
                        // Counted as a change in both outcomes.
                        boolean fileExists = ( storageAllowed && owner.audioCacheService != null && 
                                               ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) &&
                                                 new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists() );
                        if ( fileExists )
                           owner.audioCacheService.setAutoDelete(itemKey, true);
                        else
                           owner.audioCacheService.setState(itemKey, CacheItem.CacheState.NONE);
                        hasChanges = true;
                     }
                     
                     CacheItem.CacheState cacheState = cacheItem.state;

                     // Queued remote downloads are started here when external storage is
                     // available; live streams are never downloaded.
                     if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
                     {
                        if ( item.isRemote() && !item.type.isLiveStream() )
                           owner.audioCacheService.download( item.uri, false );
                     }
                     else if ( cacheState == CacheItem.CacheState.PLAYING || 
                               cacheState == CacheItem.CacheState.STREAMING )
                     {
                        // Make them stopped if either owner isn't playing playlist or this isn't current track
                        if ( !isPlayingPlaylist || !isCurrentTrack )
                        {
                           // Any PLAYING or STREAMING entry other than the live current track is
                           // set to STOPPED.
                           owner.audioCacheService.setState( itemKey, CacheItem.CacheState.STOPPED );
                           hasChanges = true;
                        }
                     }
                     }
                     
                     // If service is playing current playlist, fix the state if cache database is wrong
                     if ( isPlayingPlaylist )
                     {
                        // The current track's entry is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if ( isCurrentTrack ) 
                     {
                        if ( owner.audioService.isPlaying() )
                        {
                           if ( owner.audioService.isStreaming() )
                           {
                              owner.audioCacheService.setState( itemKey, CacheItem.CacheState.STREAMING );
                              hasChanges = true;
                           }
                           else
                           {
                              owner.audioCacheService.setState( itemKey, CacheItem.CacheState.PLAYING );
                              hasChanges = true;
                           }
                        }
                        else if ( owner.audioService.isPaused() )
                        {
                              owner.audioCacheService.setState( itemKey, CacheItem.CacheState.PAUSED );
                              hasChanges = true;
                     }
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the audio service, only the file checks above run.
               int listSize = owner.playlist.size();
               for ( int i = 0; i < listSize && !isCancelled(); i ++ )
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if ( item != null )
                  {
                     String itemKey = item.uri;
                     if ( owner.audioCacheService.contains(itemKey) )
                     {
                     // Get current cache state of this item and fix it if necessary
                     CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
                     
                     if ( cacheItem.autoDelete )
                     {
                        boolean fileExists = ( storageAllowed && owner.audioCacheService != null && 
                                               ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) &&
                                                 new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists() );
                        if ( !fileExists )
                        {
                           owner.audioCacheService.setAutoDelete(itemKey, false);
                           hasChanges = true;
                        }
                     }
                     else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                     {
                        boolean fileExists = ( storageAllowed && owner.audioCacheService != null && 
                                               ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) &&
                                                 new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists() );
                        if ( fileExists )
                           owner.audioCacheService.setAutoDelete(itemKey, true);
                        else
                           owner.audioCacheService.setState(itemKey, CacheItem.CacheState.NONE);
                        hasChanges = true;
                        }
                     }
                     }
                  }
               }
            }
         else
            if ( owner.playlist != null )
         {
            AudioCacheService service = owner.audioCacheService;
         }

         // Boxed as Boolean for onPostExecute.
         return ( hasChanges ? true : false );
      }

      @Override
      protected void onPostExecute(Object result)
      {
         // Rows are repainted only after a completed pass that changed something.
         if ( !isCancelled() && ((Boolean)result) == true && owner.recyclerView != null )
         {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if ( adapter != null )
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onCancelled()
      {
      }
   }
   
   
   
   /**
    * Builds the share text "title (album, artist, year)", leaving out missing parts; remote items
    * get their URI appended after a space, and an untitled item uses its URI alone. Example: title
    * "Song", album "LP", artist "Band" gives "Song (LP, Band)". The result is wrapped in the
    * "listening to" string.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      // A null item leaves the name empty, so the result is the "listening to" text with an empty
      // name.
      String metadataName = "";
      
      if ( item != null )
      {
          if ( item.title != null && item.title.length() > 0 )
         {
            // Get metadata
             String album = item.album;
             String artist = item.artist;
             String year = item.date;
             
             boolean hasAlbum = ( album != null && album.length() > 0 );
             boolean hasArtist = ( artist != null && artist.length() > 0 );
             boolean hasYear = ( year != null && year.length() > 0 );
             
             metadataName = item.title;
             // The parentheses are added only when at least one of album, artist or year is
             // non-empty.
             if ( hasAlbum || hasArtist || hasYear )
             {
                String metadataInParenthesis = item.title + " (";
                if ( hasAlbum )
                {
                   metadataInParenthesis += album;
                   if ( hasArtist )
                      metadataInParenthesis += ", " + artist;
                   if ( hasYear )
                      metadataInParenthesis += ", " + year;
                }
                else if ( hasArtist )
                {
                   metadataInParenthesis += artist;
                   if ( hasYear )
                      metadataInParenthesis += ", " + year;
                }
                else if ( hasYear )
                   metadataInParenthesis += year;
                metadataInParenthesis += ")";
                
                metadataName = metadataInParenthesis;
             }

             // Applies only to titled items; untitled ones already use the URI.
             if ( item.isRemote() )
             {
                if ( metadataName.length() > 0 )
                   metadataName += " ";
                
                metadataName += item.uri;
             }
         }
          // Store "now playing" text
          else if ( item.uri != null && item.uri.length() > 0 )
             metadataName = item.uri;
       }
      
      return getString( com.galdevio.radio.R.string.listening_to, metadataName );
   }
   
   
   
   /**
    * Dispatches a context-menu pick: the item id is the playlist row and the group id is the
    * action, as assigned in onCreateItemContextMenu. Groups 1 to 3 set sounds after permission
    * checks, 4 shares, 6 shows track info, and 11 to 19 cover downloading, playing, pausing,
    * stopping, rewinding and deleting.
    */
   @Override
	public boolean onContextItemSelected(MenuItem item)
	{
	   AudioItem selectedItem = null;
	   
		// An item id of -1 cannot be a row, so the superclass handles it.
		int selectedPosition = item.getItemId();
		if ( selectedPosition == -1 )
			return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		// Track info shows the progress dialog; onPrepareDialog(3) then starts the lookup for
		// pendingTrackItem.
		if ( groupId == 6 )
		{
			// Show track info
			if ( playlist != null )
			{
	            selectedItem = playlist.getItem(selectedPosition);
	            if ( selectedItem != null )
	            {
	            	// Get metadata for the selected item
	            	pendingTrackItem = selectedItem;
	            	showDialog(3);
	            }
			}
			return true;
		}


		switch( groupId )
		{
		// Write-settings is checked first: granted goes straight to the storage-permission step,
		// otherwise the settings request keeps the action pending.
		case 1:
			if ( ringtoneAllowed )
			{
				if ( canWriteSettings() )
					runWithStoragePermission( 1, selectedPosition );
				else
					requestWriteSettingsPermission( 1, selectedPosition );
			}
			break;
			
		case 2:
			if ( notificationAllowed )
			{
				if ( canWriteSettings() )
					runWithStoragePermission( 2, selectedPosition );
				else
					requestWriteSettingsPermission( 2, selectedPosition );
			}
			break;
			
		case 3:
			if ( alarmAllowed )
			{
				if ( canWriteSettings() )
					runWithStoragePermission( 3, selectedPosition );
				else
					requestWriteSettingsPermission( 3, selectedPosition );
			}
			break;
			
		case 4:
			if ( shareAllowed )
            {
               Intent shareIntent = null;

               int toastResId;
               // Exactly one of a toast or a share intent comes out of this block.
               if ( playlist != null )
               {
                  selectedItem = playlist.getItem(selectedPosition);

                  if ( selectedItem != null )
                  {
                     String text = buildNowPlayingText(selectedItem);
                     
                     if ( text.length() == 0 )
                        text = getString(com.galdevio.radio.R.string.listening_to, AppUtils.getAppName(this, accentColor));
                        
                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", text);

                     toastResId = 0;
                  }
                  else
                     toastResId = com.galdevio.radio.R.string.error_could_not_get_selected_item;
               }
               else
                  toastResId = com.galdevio.radio.R.string.error_no_playlist;
                  
               if ( toastResId != 0 )
                  Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();

               // Launch the share activity if one was created
               if ( shareIntent != null )
                  startActivity(shareIntent);
             }
			break;
			
		case 11:
			if ( playlist != null )
			{
				selectedItem = playlist.getItem(selectedPosition);
				if ( selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream() )
				{
					// Download-and-play for remote non-live items. A PLAY intent for this row is
					// wrapped in a PendingIntent that the cache service fires when the download is
					// ready. Separate request codes keep each PendingIntent's extras from being
					// replaced by an earlier one with a matching intent.
					int playRequest = RequestCodes.next();
					final Playlist playlistSource = playlist;
					String selectedTitle = selectedItem.title;
					
					Intent playIntent = new Intent( "com.galdevio.radio.audio.action.PLAY", null, Audio501008.this, AudioService.class );
					playIntent.putExtra( "com.galdevio.radio.extra.TRACK_INDEX", selectedPosition );
					playIntent.putExtra( "com.galdevio.radio.extra.PLAYER_TYPE", 0 );
					if ( playlistSource != null )
					   playIntent.putExtra( "com.galdevio.radio.extra.PLAYLIST_ID", playlistSource.id );
					playIntent.putExtra( "com.galdevio.radio.extra.PLAYLIST_MANAGER_PREFIX",
					                     Audio501008_PlaylistManager.getActionPrefix() );
					if ( selectedTitle != null && !selectedTitle.isEmpty() )
         				playIntent.putExtra( "com.galdevio.radio.extra.TITLE", selectedTitle );
					
					// Also carries an intent to reload this playlist's saved file.
					Intent loadIntent = Audio501008_PlaylistManager.createLoadIntent( this, "Audio501008_playlist.json" );
					playIntent.putExtra( "com.galdevio.radio.extra.PLAYLIST_LOAD_INTENT",
					                     PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
					
					// With flags 0, an existing matching PendingIntent would be returned with its
					// old extras, which the fresh request code avoids.
					PendingIntent playPending = PendingIntent.getService( this, playRequest, playIntent, 0 );
					if ( playPending != null )
					{
						// A connected cache service gets the request directly; otherwise a
						// DOWNLOAD intent with the same PendingIntent starts the service.
						if ( audioCacheService != null )
							audioCacheService.startDownload( selectedItem.uri, false, true, playPending );
						else
						{
							Intent intent = new Intent( "com.galdevio.radio.AudioCache.action.DOWNLOAD", null,
							                            getApplicationContext(),
							                            AudioCacheService.class );
							intent.putExtra( "com.galdevio.radio.extra.FROM_URI", selectedItem.uri );
							intent.putExtra( "com.galdevio.radio.extra.AUTOPLAY", true );
							intent.putExtra( "com.galdevio.radio.extra.AUTOPLAY_INTENT", playPending );
							startService(intent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent( "Audio", "Play", "Audio501008" );
					}
					else
		                Toast.makeText( this, com.galdevio.radio.R.string.error_unable_to_start_audio_service,
		           				Toast.LENGTH_LONG ).show();
				}
			}
			break;
				
		case 12:
			if ( playlist != null )
			{
				selectedItem = playlist.getItem(selectedPosition);
				if ( selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream() )
				{
                  // Plain download without auto-play, either directly or through a start intent.
                  if ( audioCacheService == null )
                  {
                     Intent intent = new Intent( "com.galdevio.radio.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class );
                     intent.putExtra( "com.galdevio.radio.extra.FROM_URI", selectedItem.uri );
                     intent.putExtra( "com.galdevio.radio.extra.AUTOPLAY", false );
                     startService(intent);
                  }
                  else
                     audioCacheService.download( selectedItem.uri, false );
				}
			}
			break;
				
		case 13:
			// Cancelling needs a connected cache service; otherwise nothing happens.
			if ( playlist != null && audioCacheService != null )
			{
				selectedItem = playlist.getItem(selectedPosition);
				if ( selectedItem != null )
					audioCacheService.cancelDownload(selectedItem.uri);
			}
			break;
				
		// Both ids play the row the same way as a tap on the row.
		case 14:
		case 15:
			playTrackAt( selectedPosition );
			
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent( "Audio", "Play", "Audio501008" );
			break;
				
		// Pause and stop (below) act only on the row the service is currently playing from this
		// playlist.
		case 16:
			if ( audioService != null && playlist != null &&
			     ( playlist.matches(audioService.getPlaylist()) && 
			       playlist.isCurrentIndex(selectedPosition) ) )
			{
			   audioService.playerType = 0;
			   audioService.setAutoPlay(false);
			   startService( new Intent( audioService.getPauseAction(), null, Audio501008.this, audioService.getClass() ));
			}
			break;
				
		case 17:
			if ( audioService != null && playlist != null &&
			     ( playlist.matches(audioService.getPlaylist()) && 
			       playlist.isCurrentIndex(selectedPosition) ) )
			{
			   audioService.playerType = 0;
			   audioService.setAutoPlay(false);
			   startService( new Intent( audioService.getStopAction(), null, Audio501008.this, audioService.getClass() ));
			}
			break;
				
		case 18:
			if ( audioService != null && playlist != null )
			{
				boolean progressReset = false;
				// For the playing row the player seeks to 0 and the stored progress is reset; for
				// any other row only the stored progress is reset, which needs the cache service.
				if ( playlist.matches(audioService.getPlaylist()) && 
				     playlist.isCurrentIndex(selectedPosition) )
				{
				   audioService.playerType = 0;
				   audioService.setAutoPlay(false);
			       // Move it to the beginning
				   audioService.seekTo(0);
			       if ( audioCacheService != null )
			       	audioCacheService.setProgress( playlist.getUri(selectedPosition), 0 );
			       progressReset = true;
				}
				else if ( audioCacheService != null )
				{
					audioCacheService.setProgress( playlist.getUri(selectedPosition), 0 );
					progressReset = true;
				}
				
				// Rows are repainted only when a reset happened.
				if ( progressReset )
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
				
		// Delete goes straight to a connected cache service, or through a DELETE start intent when
		// it is not connected.
		case 19:
			if ( playlist != null )
			{
				selectedItem = playlist.getItem(selectedPosition);
				if ( selectedItem != null )
				{
                  if ( audioCacheService == null )
                  {
                     Intent intent = new Intent( "com.galdevio.radio.AudioCache.action.DELETE", null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class );
                     intent.putExtra( "com.galdevio.radio.extra.FROM_URI", selectedItem.uri );
                     startService(intent);
                  }
                  else
                  {
                     audioCacheService.deleteDownload( selectedItem.uri );
                  }
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every group matched above counts as handled, even when its conditions stopped it from
		// doing anything.
		return true;
	}
   
   
   
	/**
	 * Builds the row's context menu. Each entry uses the row position as its item id and the
	 * action number as its group id, which is how onContextItemSelected decodes them.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid row gets an empty menu.
		if ( playlist == null || !playlist.isValidIndex(position) )
			return;
		
		AudioItem selectedItem = playlist.getItem(position);
			
		if ( selectedItem != null )
		{
			// The track-info entry is added only when the row has an item; otherwise a generic
			// header is used.
			menu.setHeaderTitle( selectedItem.title );
			
			// Track Info
			menu.add( 6, position, Menu.NONE, com.galdevio.radio.R.string.audio_context_menu_track_info );
		}
		else
			menu.setHeaderTitle( com.galdevio.radio.R.string.audio_context_menu_title );
		
		// Set Ringtone
		if ( ringtoneAllowed && hasPhone() )
			menu.add( 1, position, Menu.NONE, com.galdevio.radio.R.string.audio_context_menu_ringtone );
		
		// Set Notification Sound
        if ( notificationAllowed )
        	menu.add( 2, position, Menu.NONE, com.galdevio.radio.R.string.audio_context_menu_notification_sound );
        
		// Set Alarm Sound
        if ( alarmAllowed )
        	menu.add( 3, position, Menu.NONE, com.galdevio.radio.R.string.audio_context_menu_alarm_sound );
        
		// Share
        if ( shareAllowed )
        	menu.add( 4, position, Menu.NONE, com.galdevio.radio.R.string.audio_context_menu_share );
	}
}
