/*
 * Runs playlist loading, saving and expanding on the IntentService worker thread, reports each
 * outcome by broadcast, and records a PlaylistStatus in shared preferences that the static query
 * helpers read back. onHandleIntent dispatches on the action. Load reads a file through
 * PlaylistLoader and keeps it only if it is young enough. Expand rebuilds the static current
 * playlist from four string-array resources through PlaylistExpander and can then save it. Save
 * writes the current playlist. Cancellation arrives through onStartCommand on the main thread,
 * which sets a volatile flag and marks the active loader or expander cancelled while the worker is
 * busy.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background {@link IntentService} that manages the loading, saving and
 * expanding of {@link Playlist} data. The {@link #EXPAND_PLAYLIST} action builds
 * an expanded <code>Playlist</code> from string-array resources asynchronously.
 */
public class Audio282729_PlaylistManager extends IntentService
{
   public Audio282729_PlaylistManager()
   {
      // The name passed to IntentService names its worker thread.
      super("Audio282729_PlaylistManager");
   }
   
   /**
    * Preferences file that holds only the last status, under PREFS_STATUS_KEY, opened with mode 0
    * (private).
    */
   private static final String PREFS_NAME =
      "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager";
   private static final String PREFS_STATUS_KEY = "STATUS";
   
   /**
    * Action strings matched in onHandleIntent; CANCEL_PLAYLIST_OP takes effect in onStartCommand,
    * before the queue reaches it.
    */
   public static final String LOAD_PLAYLIST = "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.action.LOAD";
   public static final String SAVE_PLAYLIST = "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.action.SAVE";
   public static final String EXPAND_PLAYLIST = "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.action.EXPAND";
   public static final String CANCEL_PLAYLIST_OP = "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.action.CANCEL";
   
   public static final String PLAYLIST_FILENAME_EXTRA = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
   /**
    * Resource id extras are read with a default of 0 when absent.
    */
   public static final String FILES_RESOURCE_ID_EXTRA = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
   public static final String TITLES_RESOURCE_ID_EXTRA = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
   public static final String DESCRIPTS_RESOURCE_ID_EXTRA = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String TRACK_TYPES_RESOURCE_ID_EXTRA = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   public static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String PLAYLIST_UUID_EXTRA = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Carries status.name() on both the not-loaded broadcast and the error broadcast, so receivers
    * can map it back with PlaylistStatus.valueOf.
    */
   public static final String PLAYLIST_LOAD_ERROR_STATUS_EXTRA = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
   /**
    * Every broadcast sent here adds CATEGORY_DEFAULT.
    */
   public static final String PLAYLIST_LOADED_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String PLAYLIST_SAVED_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String PLAYLIST_OPERATION_ERROR_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.ERROR";
   
   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when a load intent gives no max age.
    */
   public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
   
   /**
    * Static, so it outlives a single service instance and is shared with callers of
    * getCurrentPlaylist and setCurrentPlaylist in the same process; it is set only after a
    * successful load or expand.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
    * main thread read them to cancel work.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   /**
    * In-memory copy of the last setStatus value; onDestroy and the broadcasts read it instead of
    * the preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Never cleared once set, so every later load or expand handled by this same instance reports
    * cancellation.
    */
   private volatile boolean cancelRequested = false;

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or in error; the status
    * records why. When the loader itself reports cancellation, the status stays as the
    * caller set it.
    */
   private Playlist loadPlaylistFile(String filename, long maxAge)
   {
      Playlist p = null;
      // Stored in the field rather than a local so a cancel request on the main thread can reach
      // the running loader.
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before the load, so time spent loading does not count toward the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() &&
                  !loader.hasFailed())
            {
               // Example: a file modified 10 hours ago gives 36,000,000 ms, within the 86,400,000
               // ms default, so FRESH; a timestamp in the future gives a negative age, so STALE
               // unless maxAge is non-positive.
               long lastModifiedAge = now - loader.lastModified;
               // A non-positive maxAge accepts a playlist of any age.
               if (maxAge <= 0 || ((lastModifiedAge >= 0 &&
                     lastModifiedAge <= maxAge)))
               {
                  p = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException f)
         {
            // Caught ahead of IOException, its superclass, so a missing file gets NOT_FOUND rather
            // than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return p;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread for every start, before the intent is queued, so a cancel acts at
      // once instead of waiting behind queued work.
      if (intent != null)
      {
         String action = intent.getAction();
         if (CANCEL_PLAYLIST_OP.equals(action))
         {
            cancelRequested = true;
            // The loader is cancelled by setting its state field directly; the expander has a
            // cancel method.
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
         }
      }
      // The super call still queues the intent, including a cancel, whose branch in onHandleIntent
      // does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   private void savePlaylist(Playlist p, String filename)
   {
      // A null playlist, or a null or empty filename, falls through to the ERROR_SAVING path
      // below.
      if (p != null &&
            filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);

         // This loader wraps the playlist for writing and replaces any loader kept from a previous
         // load.
         loader = new Playlist.PlaylistLoader(p);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent playlistSaved = new Intent();
               playlistSaved.setAction(PLAYLIST_SAVED_BROADCAST);
               playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
               playlistSaved.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
               sendBroadcast(playlistSaved);
               // Returning here skips the shared error path, which is reached only on invalid
               // input or an IOException.
               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      // Only the filename is sent, and it may be null.
      broadcastError(filename, null);
   }
   
   private void setStatus(PlaylistStatus status)
   {
      // Updates the in-memory field and the persisted copy together, so getStatus in another
      // component sees the same value.
      this.status = status;

      SharedPreferences settings;
      settings = getSharedPreferences(PREFS_NAME, 0);
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(PREFS_STATUS_KEY, status.name());
            // commit writes synchronously, so the status is stored before the broadcast that
            // usually follows is sent.
            editor.commit();
         }
      }
   }
   
   static PlaylistStatus getStatus(ContextWrapper cw)
   {
      PlaylistStatus s = PlaylistStatus.UNKNOWN;
      SharedPreferences settings;
      settings = cw.getSharedPreferences(PREFS_NAME, 0);
      if (settings != null && settings.contains(PREFS_STATUS_KEY))
      {
         // Stored values come only from setStatus via name(), so valueOf maps them back to
         // constants.
         s = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY,
               PlaylistStatus.UNKNOWN.name()));
      }
      return s;
   }

   /**
    * Reads the persisted status, so it reflects the last setStatus by any instance, not whether a
    * service is running at this moment.
    */
   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      boolean loading = false;
      PlaylistStatus status = getStatus(cw);
      if (status == PlaylistStatus.LOADING) loading = true;
      else if (status == PlaylistStatus.EXPANDING) loading = true;
      return loading;
   }
   
   static boolean isExpanding(ContextWrapper cw)
   {
      boolean expanding = false;
      PlaylistStatus status = getStatus(cw);
      if (status == PlaylistStatus.EXPANDING) expanding = true;
      return expanding;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      boolean saving = false;
      PlaylistStatus status = getStatus(cw);
      if (status == PlaylistStatus.SAVING) saving = true;
      else if (status == PlaylistStatus.EXPANDING) saving = true;
      return saving;
   }
   
   static void setCurrentPlaylist(Playlist p)
   {
      currentPlaylist = p;
   }
   
   @Override
   public void onDestroy()
   {
      // A save in progress is left alone; only a load or expand that is running or pending is
      // cancelled when the service is destroyed.
      if (status != PlaylistStatus.SAVING &&
          loader != null &&
            (loader.isRunning() || loader.isPending()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         String filename;
         if (LOAD_PLAYLIST.equals(action))
         {
            // LOADING is recorded before the filename is checked, so even a bad request passes
            // through LOADING first.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
            long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA,
                  DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename))
            {
               Playlist p = loadPlaylistFile(filename, maxAge);
               // Cancellation is checked before the result, so a playlist that did load is
               // discarded if a cancel arrived meanwhile; the expander may be left over from an
               // earlier expand in this instance.
               if (cancelRequested ||
                     (loader != null && loader.isCancelled()) ||
                     (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (p != null)
               {
                  if (p != null)
                  {
                     Intent playlistLoaded = new Intent();
                     playlistLoaded.setAction(PLAYLIST_LOADED_BROADCAST);
                     playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                     // The loaded playlist becomes the shared current playlist only on this
                     // success path.
                     currentPlaylist = p;
                     playlistLoaded.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                     sendBroadcast(playlistLoaded);
                  }
               }
               else
               {
                  if (p == null)
                  {
                     Intent playlistUnavailable = new Intent();
                     playlistUnavailable.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                     playlistUnavailable.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                     playlistUnavailable.putExtra(PLAYLIST_LOAD_ERROR_STATUS_EXTRA, status.name());
                     playlistUnavailable.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                     sendBroadcast(playlistUnavailable);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (EXPAND_PLAYLIST.equals(action))
         {
            // Expanding needs a current playlist; its id, name and metadata seed the expander.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean saveExpandedPlaylist = false;
            
            Playlist current = getCurrentPlaylist();
            String uuid = null;
            if (current != null)
            {
               uuid = current.id;
               filesResId = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA, 0);
               titlesResId = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA, 0);
               descriptionsResId = intent.getIntExtra(DESCRIPTS_RESOURCE_ID_EXTRA, 0);
               trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_EXTRA, 0);
               filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
               // An empty filename turns saving off; a null filename keeps the extra's flag, and
               // savePlaylist then rejects it with ERROR_SAVING.
               saveExpandedPlaylist = "".equals(filename) ? false :
                  intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
               // Checked once before any resources are read, so a cancel that came earlier stops
               // the expand before it starts.
               if (cancelRequested)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, current.id);
                  return;
               }
               else if (current != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(current.id, current.name);
                     if (expander != null)
                     {
                        // The four arrays come from the resource ids in the extras and are passed
                        // to expand in the order files, titles, descriptions, track types.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descparams = resources.getStringArray(descriptionsResId);
                        String[] trackTypeParams = resources.getStringArray(trackTypesResId);
                        // Copies creation, author, modification and description from the current
                        // playlist so the expanded one keeps them.
                        expander.created = current.created;
                        expander.author = current.author;
                        expander.modified = current.modified;
                        expander.description = current.description;
                        p = expander.expand(files, titles, descparams, trackTypeParams).build();
                     }
                  }
               }
               // Cancellation seen by the expander wins over any result it produced.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, uuid);
               }
               else if (p != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (p != null)
                  {
                     Intent playlistLoaded = new Intent();
                     playlistLoaded.setAction(PLAYLIST_EXPANDED_BROADCAST);
                     playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the shared current playlist, and the
                     // broadcast carries its id rather than a filename.
                     currentPlaylist = p;
                     playlistLoaded.putExtra(PLAYLIST_UUID_EXTRA, p.id);
                     sendBroadcast(playlistLoaded);
                  }
                  // Saving runs after the expanded broadcast, moving the status from EXPANDED to
                  // SAVED or ERROR_SAVING.
                  if (saveExpandedPlaylist) savePlaylist(p, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, uuid);
               }
            }
            else
            {
               // Without a current playlist there is nothing to expand, so the error names neither
               // a filename nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (SAVE_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
            // Saves the shared current playlist; if none is set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if (CANCEL_PLAYLIST_OP.equals(action))
         {
            // Cancellation is handled in onStartCommand.
         }
      }
   }
   
   /**
    * Broadcast PLAYLIST_OPERATION_ERROR_BROADCAST with the current state
    * of the PlaylistManager and the filename of the playlist causing the
    * error (if known).
    *
    * @param filename the filename of the playlist causing the error
    * @param uuid the id of the playlist causing the error
    */
   private void broadcastError(String filename, String uuid)
   {
      Intent playlistNotAvailable = new Intent();
      playlistNotAvailable.setAction(PLAYLIST_OPERATION_ERROR_BROADCAST);
      playlistNotAvailable.addCategory(Intent.CATEGORY_DEFAULT);
      // Callers set the failing status just before calling here, so this extra names the cause,
      // for example CANCELLED_LOADING or ERROR_EXPANDING.
      playlistNotAvailable.putExtra(PLAYLIST_LOAD_ERROR_STATUS_EXTRA, status.name());
      if (filename != null) playlistNotAvailable.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
      if (uuid != null) playlistNotAvailable.putExtra(PLAYLIST_UUID_EXTRA, uuid);
      sendBroadcast(playlistNotAvailable);
   }
   
}
