/*
 * Runs playlist work on the IntentService worker thread: load requests read a file through
 * Playlist.PlaylistLoader and check its age, expand requests rebuild the shared in-memory playlist
 * from four string-array resources, and save requests write that playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through the static helpers. Each outcome is announced by a broadcast
 * carrying the filename, playlist id or status name. A loaded or expanded playlist is published
 * through a static field that expand and save later read, so those two actions need a prior load
 * or setLoadedPlaylist call.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results by broadcast.
 * The current status is also kept in the shared preferences.
 */
public class Audio282837_PlaylistManager extends IntentService
{
  /* ---------------------------------------------------------------------------------------------------------------------
   * CONSTANTS
   */
  private static final String PACKAGE_BASE = "com.mivatra.sdfawertasdafasd.";

  /**
   * Request actions; ACTION_CANCEL is acted on in onStartCommand, the other three in
   * onHandleIntent.
   */
  static final String
      ACTION_LOAD   = PACKAGE_BASE + "Audio282837.PlaylistManager.action.LOAD",
      ACTION_EXPAND = PACKAGE_BASE + "Audio282837.PlaylistManager.action.EXPAND",
      ACTION_SAVE   = PACKAGE_BASE + "Audio282837.PlaylistManager.action.SAVE",
      ACTION_CANCEL = PACKAGE_BASE + "Audio282837.PlaylistManager.action.CANCEL";

  /**
   * Result broadcasts; ACTION_LOAD_OR_EXPAND_ERROR is also sent when a save fails, and always
   * carries EXTRA_STATUS.
   */
  public static final String
      ACTION_PLAYLIST_LOADED       = PACKAGE_BASE + "Audio282837.PlaylistManager.broadcast.PLAYLIST_LOADED",
      ACTION_PLAYLIST_NOT_LOADED   = PACKAGE_BASE + "Audio282837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
      ACTION_PLAYLIST_EXPANDED     = PACKAGE_BASE + "Audio282837.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
      ACTION_LOAD_OR_EXPAND_ERROR  = PACKAGE_BASE + "Audio282837.PlaylistManager.broadcast.ERROR",
      ACTION_PLAYLIST_SAVED        = PACKAGE_BASE + "Audio282837.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Keys shared by requests and broadcasts; the four resource id extras default to 0 when absent.
   */
  public static final String
      EXTRA_FILENAME               = PACKAGE_BASE + "PlaylistManager.extra.FILENAME",
      EXTRA_STATUS                 = PACKAGE_BASE + "PlaylistManager.extra.STATUS",
      EXTRA_PLAYLIST_ID            = PACKAGE_BASE + "PlaylistManager.extra.PLAYLIST_ID",
      EXTRA_MAX_AGE_MILLISECS      = PACKAGE_BASE + "PlaylistManager.extra.MAX_AGE_MILLISECS",
      EXTRA_FILES_RES_ID           = PACKAGE_BASE + "PlaylistManager.extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID          = PACKAGE_BASE + "PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID    = PACKAGE_BASE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID     = PACKAGE_BASE + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING   = PACKAGE_BASE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Private preferences file whose "STATUS" key holds PlaylistStatus.name(), so the status can be
   * read without a reference to this service.
   */
  private static final String PREFS = PACKAGE_BASE + "Audio282837.PlaylistManager";


  /* ---------------------------------------------------------------------------------------------------------------------
   * VARIABLES
   */
  private volatile Playlist.PlaylistLoader   loader;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both touch these fields.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent and never cleared, so every later load or expand in the same
   * service instance also reports a cancelled status.
   */
  private volatile boolean                   cancelled;
  /**
   * In-memory copy of the last status; broadcasts read this copy, while other components read the
   * preferences copy.
   */
  private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so the playlist outlives this service instance and is shared with callers in the
   * package.
   */
  private static Playlist loadedPlaylist;


  /* ---------------------------------------------------------------------------------------------------------------------
   * CONSTRUCTOR
   */
  public Audio282837_PlaylistManager() { super("Audio282837_PlaylistManager"); }


  /* ---------------------------------------------------------------------------------------------------------------------
   * STATIC METHODS
   */
  static Playlist getLoadedPlaylist()
  { return loadedPlaylist; }

  static void setLoadedPlaylist(Playlist playlist)
  { loadedPlaylist = playlist; }

  /**
   * Reads the persisted status, so it works from any component; for example EXPANDING makes both
   * this and isSavingOrExpanding true.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  { final PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  { final PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper ctx)
  { return getStatus(ctx) == PlaylistStatus.EXPANDING; }

  /**
   * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
   * stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx)
  { PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS"))
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  /* ---------------------------------------------------------------------------------------------------------------------
   * PRIVATE METHODS
   */
  @Override
  public void onCreate()
  { super.onCreate(); }

  /**
   * A loader that is saving is left alone so a write in progress is not marked cancelled, while an
   * active expander is always cancelled.
   */
  @Override
  public void onDestroy()
  { if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while
   * onHandleIntent is still busy with an earlier request.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  { if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  { if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename      = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 86,400,000 ms, one day; a value of 0 or less turns the age check off.
        final long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any cancel flag overrides the result; the expander check covers an expander left in
          // the field by an earlier expand.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast is sent, so receivers can fetch it through
              // getLoadedPlaylist.
              setLoadedPlaylist(playlist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          }
          else {
            // The status extra gives the reason set by loadPlaylist, for example STALE, NOT_FOUND
            // or ERROR_LOADING.
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so a later setLoadedPlaylist call cannot swap the source during
        // the expand.
        final Playlist srcPlaylist = loadedPlaylist;
        if (srcPlaylist != null) {
          final String  srcPlaylistId     = srcPlaylist.id;
          final int     filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int     titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int     trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String  filename          = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          final boolean save              = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist      playlist          = null;
          // A cancel received before the work starts ends the request here, with no expander
          // created.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, srcPlaylist.id);
            return;
          }
          else if (srcPlaylist != null) {
            final Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
              if (expander != null) {
                // Resources.getStringArray throws for an id that names no string-array resource,
                // so each of the four extras must be set.
                final String[] files        = res.getStringArray(filesResId);
                final String[] titles       = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes   = res.getStringArray(trackTypesResId);
                // Copies the source metadata so the expanded playlist keeps its name, dates and
                // description.
                expander.name        = srcPlaylist.name;
                expander.created       = srcPlaylist.created;
                expander.description = srcPlaylist.description;
                expander.modified        = srcPlaylist.modified;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation wins even if build() returned a playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, srcPlaylistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the shared playlist with the expanded one before broadcasting its id.
              setLoadedPlaylist(playlist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcast);
            }
            // Saving runs after the EXPANDED broadcast, so it sends a second broadcast and moves
            // the status on from EXPANDED.
            if (save) savePlaylist(playlist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, srcPlaylistId);
          }
        }
        else {
          // No loaded playlist to expand, so the error broadcast carries neither a filename nor a
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Set here as well as in savePlaylist, which first switches to ERROR_SAVING if its inputs
        // are rejected.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) ;
    }
  }

  /**
   * Returns the playlist only when the file opens and is fresh. Otherwise it returns null and the
   * status holds the reason. If load ends cancelled, the status stays LOADING; if it fails, it is ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  { Playlist playlist = null;
    // A new loader for each load replaces any left by an earlier save, and is kept in the field so
    // a cancel or onDestroy can reach it.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) try {
      // Taken before load, so the time spent opening is not counted in the age.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        final long age = now - loader.lastModified;
        // Example: with the one-day default of 86,400,000 ms and a file modified 90,000,000 ms
        // before now, age exceeds the limit and the status is STALE; a negative age, a timestamp
        // after now, is also STALE.
        if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) setStatus(PlaylistStatus.STALE);
        else {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }        
      }
    }
    catch (final FileNotFoundException ignored) {
      // A missing file gets its own status instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Wraps the playlist in a new loader, which writes it; the result is reported by a
   * PLAYLIST_SAVED or error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  { if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING); 
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field; because the status is SAVING, onDestroy leaves this loader uncancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      else try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
      }
      catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); 
      }
    }
  }

  /**
   * commit() writes synchronously, so a receiver of the next broadcast that calls getStatus sees
   * this value.
   */
  private void setStatus(final PlaylistStatus status)
  { this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString("STATUS", status.name());
        e.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, so each caller sets the status before calling this.
   */
  private void broadcastError(final String filename, final String playlistId)
  { final Intent broadcast = new Intent();
    broadcast.setAction(ACTION_LOAD_OR_EXPAND_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(broadcast);
  }
}
