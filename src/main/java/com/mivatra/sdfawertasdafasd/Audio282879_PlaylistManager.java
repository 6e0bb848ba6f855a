/*
 * An IntentService that loads, expands and saves a playlist, running each LOAD, EXPAND or SAVE
 * request in turn on its worker thread and reporting results through broadcasts. The static
 * currentPlaylist carries the playlist between requests: LOAD and EXPAND replace it, and EXPAND
 * and SAVE read it, so EXPAND or SAVE needs a prior successful LOAD or a setCurrentPlaylist call.
 * Each step writes a PlaylistStatus to shared preferences, where other components read it through
 * the static status queries. A CANCEL request is handled on arrival in onStartCommand, where it
 * flags the active loader or expander so that the queued request ends as cancelled.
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

public class Audio282879_PlaylistManager extends IntentService {
  /**
   * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
   * broadcastError sends this value as the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy touch it from the main thread while the worker
   * thread replaces it. Both loading and saving assign it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives this service instance and the static accessors can reach it
   * without one.
   */
  private static Playlist currentPlaylist;

  public Audio282879_PlaylistManager() {
    super("Audio282879_PlaylistManager");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The CANCEL intent is still passed to super below and queued, where onHandleIntent
        // ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86,400,000 ms, which is 24 hours.
        long maxAgeMillisecs = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation takes precedence over any result, so a playlist that finished loading just
        // as CANCEL arrived is dropped and CANCELLED_LOADING replaces the status loadPlaylist set.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          // The status extra tells receivers why nothing was loaded. After loadPlaylist this is
          // NOT_FOUND, STALE or ERROR_LOADING, or LOADING if a cancelled loader set none.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcastIntent);
        }
      } else if ("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        Playlist newPlaylist = null;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Kept so error broadcasts name the playlist that was being expanded.
        String originalId = playlist.id;
        // Each of these four ids is passed to getStringArray below, so the caller must supply all
        // of them.
        int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
        // Only an empty name turns saving off. A missing name still enables it, and savePlaylist
        // then reports ERROR_SAVING after the EXPANDED broadcast has gone out.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            // The expander takes id and name here and the remaining metadata below, so the
            // expanded playlist keeps the original's identity and dates.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander currentExpander = expander;
              currentExpander.created = playlist.created;
              currentExpander.modified = playlist.modified;
              currentExpander.author = playlist.author;
              currentExpander.description = playlist.description;
              newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // An expander cancelled mid-run reports CANCELLED_EXPANDING even if expand returned a
        // playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalId);
        } else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalId);
        }
      } else if ("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.action.CANCEL".equals(action)) {
        // NO OP. Sending the intent is enough. See onStartCommand().
      }
    }
  }

  /**
   * These queries read the persisted status rather than the field, so any component with a
   * ContextWrapper can call them without a running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio282879_PlaylistManager.currentPlaylist = playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      // valueOf throws IllegalArgumentException for a stored string that is not a PlaylistStatus
      // name. setStatus only ever writes names.
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * The field is set before the preferences, and commit writes synchronously, so a getStatus call
   * made after this returns already sees the new value. broadcastError depends on this being
   * called first.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled loader sets no new status and returns null. A failed loader sets
        // ERROR_LOADING and returns null.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // For example, a file modified two hours earlier has an age of 7,200,000 ms, which is
          // within the default 86,400,000 and yields FRESH. A modification time ahead of now gives
          // a negative age and is treated as STALE unless the maximum age is non-positive.
          long age = now - loader.lastModified;
          // A non-positive maximum age accepts a saved playlist of any age.
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status so receivers can tell it apart from a read failure.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // A new loader wrapping the playlist replaces the loader field. onDestroy leaves it running
    // while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Reports the current status field, so callers must call setStatus first. The filename and
   * playlist id extras are added only when given.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled, while a pending or running load is. An expansion in
    // progress is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

}
