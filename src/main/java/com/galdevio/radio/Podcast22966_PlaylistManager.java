/*
 * Runs playlist jobs (load from a local file, expand from string-array resources, save to a file)
 * one at a time on the IntentService worker thread. It keeps the last loaded or expanded playlist
 * in the static currentPlaylist, and reports each outcome as a local broadcast. Every step records
 * a PlaylistStatus twice: in the status field, which broadcastError and onDestroy read, and in
 * private SharedPreferences under "STATUS", which the static isLoading/isSaving/isExpanding
 * helpers read. CANCEL is acted on in onStartCommand on the main thread, so it can flag the loader
 * or expander while a job runs. EXPAND and SAVE work on currentPlaylist, so a LOAD or a
 * setCurrentPlaylist call must come first.
 */
package com.galdevio.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//------------------------------------------------------------------------------
public class Podcast22966_PlaylistManager extends IntentService
{
   /**
    * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status                             = PlaylistStatus.UNKNOWN;

   /**
    * Set only by CANCEL in onStartCommand and never cleared here, so it stays true for the rest of
    * this service instance. After that, LOAD reports CANCELLED_LOADING and EXPAND refuses to
    * start.
    */
   private volatile boolean cancelled;

   /**
    * Each job creates a new loader or expander and stores it here before the long call. That lets
    * onStartCommand and onDestroy, on the main thread, reach the object that is currently working.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private LocalBroadcastManager broadcastManager;

   /**
    * Static, so the playlist outlives the service instance between jobs and is shared with other
    * classes through getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   //---------------------------------------------------------------------------
   public static String getActionPrefix()
   {
      // The action strings below begin with this prefix followed by "action." or "broadcast.".
      return "com.galdevio.radio.Podcast22966.PlaylistManager.";
   }

   //---------------------------------------------------------------------------
   public Podcast22966_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Podcast22966_PlaylistManager");
   }

   //---------------------------------------------------------------------------
   @Override
   public void onCreate()
   {
      super.onCreate();

      // All results go out through this local manager, so only receivers in the same process get
      // them.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   //---------------------------------------------------------------------------
   @Override
   public void onDestroy()
   {
      // Cancel loading/expanding
      //
      if (status != PlaylistStatus.SAVING)
      {
         // The loader is flagged only when no save is under way, so onDestroy does not mark a
         // loader that is writing a file as CANCELLED. The expander is cancelled in every case.
         if (playlistLoader != null)
         {
            if (playlistLoader.isRunning() || playlistLoader.isPending())
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (playlistExpander != null)
      {
         if (playlistExpander.isRunning() || playlistExpander.isPending())
            playlistExpander.cancel();
      }

      super.onDestroy();
   }

   //---------------------------------------------------------------------------
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread, not the worker, so a CANCEL takes effect while
      // onHandleIntent is still busy with an earlier job.
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.galdevio.radio.Podcast22966.PlaylistManager.action.CANCEL".equals(action))
         {
            // Raised before the objects are cancelled. onHandleIntent checks this flag as well as
            // their own cancelled state.
            cancelled = true;

            // Cancel loading/expanding
            //
            if (playlistLoader != null)
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
               playlistExpander.cancel();
            // stopSelf leads to onDestroy, which repeats the cancel according to the current
            // status.
            stopSelf();
         }
      }

      // The super call still queues the intent, including CANCEL, for onHandleIntent, which
      // ignores CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

   //---------------------------------------------------------------------------
   // Loading only succeeds if the file exists locally and, when a positive max age
   // is given, is not older than that max age
   //
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.galdevio.radio.Podcast22966.PlaylistManager.action.LOAD".equals(action))
         {
            // LOADING is recorded before the filename is checked, so isLoading is true from the
            // start of the job.
            setStatus(PlaylistStatus.LOADING);
            final String filename         = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age is 86400000 ms, which is 24 hours. createLoadIntent
            // passes 0, and any value of 0 or less turns the age check off.
            final long maxAgeInMillisecs  = intent.getLongExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A null or empty name ends with ERROR_LOADING. The ERROR broadcast then carries the
            // filename only when it is non-null, so an empty name is still sent.
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // loadPlaylist sets the status itself and returns a playlist only when it is fresh.
            final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
            // Cancellation is checked before the result, so a playlist read just before a CANCEL
            // is dropped and currentPlaylist stays unchanged. The FRESH status is overwritten with
            // CANCELLED_LOADING.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if (playlist != null)
            {
               if (playlist != null)
               {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is set before the broadcast is sent, so receivers that call
                  // getCurrentPlaylist see the new playlist. The broadcast itself carries only the
                  // filename and id.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", filename);
                  broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               // The playlist is null here, and STATUS carries whatever loadPlaylist left. That is
               // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was cancelled
               // during open.
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.STATUS", status.name());
               broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
         else if ("com.galdevio.radio.Podcast22966.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the whole job works on one playlist even if another
            // thread replaces the static field.
            final Playlist sourcePlaylist   = currentPlaylist;
            // No loaded playlist means there is nothing to expand, so the ERROR broadcast goes out
            // with neither filename nor id.
            if (sourcePlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            final String playlistId         = sourcePlaylist.id;
            // Each of the four IDs must name a string-array resource. Any missing extra reads as
            // 0.
            final int filesResourceId       = intent.getIntExtra("com.galdevio.radio.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResourceId      = intent.getIntExtra("com.galdevio.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResourceId= intent.getIntExtra("com.galdevio.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResourceId  = intent.getIntExtra("com.galdevio.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename           = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename does not, because "" does not
            // equal null. For example, null with the flag true gives true, and savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfterExpanding= (!"".equals(filename)) && intent.getBooleanExtra("com.galdevio.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            // A CANCEL that arrived before this job began stops it before any resources are read.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            else
            {
               if (sourcePlaylist != null)
               {
                  final Resources resources  = getResources();
                  if (resources != null)
                  {
                     // A new expander is made for each job and stored in the field before expand
                     // runs, so a CANCEL during expand can reach it.
                     playlistExpander = new Playlist.PlaylistExpander(playlistId, sourcePlaylist.name);
                     if (playlistExpander != null)
                     {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        final String[] trackTypesAsStrings = resources.getStringArray(trackTypesResourceId);

                        // Copy attributes from the current playlist so that the expander uses the same settings
                        //
                        playlistExpander.folder      = sourcePlaylist.folder;
                        playlistExpander.source      = sourcePlaylist.source;
                        playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                        playlistExpander.repeatMode  = sourcePlaylist.repeatMode;

                        // Blocks on the worker thread. The four arrays are passed in this order
                        // and build turns the expander's result into a Playlist.
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypesAsStrings)
                                 .build();
                     }
                  }
               }
            }

            // A cancelled expander wins over a built result, which is then thrown away.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService gets the source playlist, and it is told before currentPlaylist is
               // replaced.
               AudioService.onPlaylistExpanded(sourcePlaylist);
               if (expandedPlaylist != null)
               {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  broadcastIntent.putExtra("com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }

               // The save runs after the EXPANDED broadcast. savePlaylist moves the status on to
               // SAVED or ERROR_SAVING, so the stored status no longer reads EXPANDED.
               if (saveAfterExpanding)
               {
                  savePlaylist(expandedPlaylist, filename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if ("com.galdevio.radio.Podcast22966.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME");
            // This saves whatever currentPlaylist holds. When it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }

         else if ("com.galdevio.radio.Podcast22966.PlaylistManager.action.CANCEL".equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   //---------------------------------------------------------------------------
   private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
   {
      // Stays null for every outcome except a fresh read.
      Playlist playlist = null;

      // Stored before open so a CANCEL during open can flag it. In that case neither branch below
      // runs and the status stays LOADING.
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // The time is taken before opening, so the age is measured from when the load started.
            final long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
               // Worked example: if the file's timestamp is 3600000 ms before now and the max age
               // is 86400000, the age 3600000 lies in range and the playlist is read. A timestamp
               // in the future gives a negative age and counts as STALE unless the max age is 0 or
               // less.
               final long age = now - playlistLoader.timestamp;
               if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs))
               {
                  playlist = playlistLoader.read(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is told here, before onHandleIntent checks for cancellation. A
                  // load cancelled late has therefore already been passed on.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (playlistLoader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch(FileNotFoundException e)
         {
            // This catch must come before IOException, because FileNotFoundException is a subclass
            // of it and would otherwise fall into the general error.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   //---------------------------------------------------------------------------
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      // Set here as well because the EXPAND path reaches this method without the SAVE action's
      // status. SAVING keeps onDestroy from cancelling the loader during the write.
      setStatus(PlaylistStatus.SAVING);

      // The loader wraps the given playlist for writing. It replaces any earlier loader in the
      // field.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
         return;

      try
      {
         playlistLoader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      }
      catch(IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   //---------------------------------------------------------------------------
   private void writeStatus(String id, PlaylistStatus playlistStatus)
   {
      // commit writes synchronously, so a readStatus call made right after setStatus sees the new
      // value.
      SharedPreferences preferences = getSharedPreferences("com.galdevio.radio.Podcast22966.PlaylistManager", MODE_PRIVATE);
      if (preferences != null)
      {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString(id, playlistStatus.name());
            editor.commit();
         }
      }
   }

   //--------------------------------------------------------------------------
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      // UNKNOWN is returned when nothing has been written yet. Stored values always come from
      // name(), so valueOf can parse them back.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences preferences = context.getSharedPreferences("com.galdevio.radio.Podcast22966.PlaylistManager", MODE_PRIVATE);
      if (preferences != null)
      {
         if (preferences.contains("STATUS"))
         {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }

   //--------------------------------------------------------------------------
   private void setStatus(PlaylistStatus status)
   {
      // The field serves this instance (broadcastError, onDestroy). The preference serves other
      // components through the static helpers.
      this.status = status;

      writeStatus("STATUS", status);
   }

   //---------------------------------------------------------------------------
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   //--------------------------------------------------------------------------
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   //--------------------------------------------------------------------------
   private void broadcastPlaylistSaved(String playlistFilename)
   {
      final Intent intent = new Intent();
      intent.setAction("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", playlistFilename);
      broadcastManager.sendBroadcast(intent);
   }

   //--------------------------------------------------------------------------
   private void broadcastError(String filename, String playlistID)
   {
      // STATUS comes from the status field, so each caller sets the status before calling this.
      // Null arguments are left out of the intent.
      final Intent intent = new Intent();
      intent.setAction("com.galdevio.radio.Podcast22966.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.galdevio.radio.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
      {
         intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistID != null)
      {
         intent.putExtra("com.galdevio.radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
      }
      broadcastManager.sendBroadcast(intent);
   }

   //--------------------------------------------------------------------------
   static boolean isLoading(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      // EXPANDING counts as loading, so this is true during an expand as well.
      final boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      return loading;
   }

   //--------------------------------------------------------------------------
   static boolean isSaving(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      // True for SAVING and also for EXPANDING.
      final boolean saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      return saving;
   }

   //--------------------------------------------------------------------------
   static boolean isExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      final boolean loading = status == PlaylistStatus.EXPANDING;
      return loading;
   }

   //---------------------------------------------------------------------------
   static Intent createLoadIntent(Context context, final String playlistFilename)
   {
      final Intent intent = new Intent("com.galdevio.radio.Podcast22966.PlaylistManager.action.LOAD", null, context, Podcast22966_PlaylistManager.class);

      intent.putExtra("com.galdevio.radio.PlaylistManager.extra.FILENAME", playlistFilename);
      // A max age of 0 accepts a file of any age, so a load started this way fails only when the
      // file is missing or unreadable.
      intent.putExtra("com.galdevio.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return intent;
   }
}
