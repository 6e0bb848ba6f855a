/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeps the result in a
 * static current playlist, and reports each outcome with a broadcast. Each intent passes through
 * onStartCommand first, which acts on CANCEL at once by setting a flag and cancelling the active
 * loader or expander; other actions are queued for onHandleIntent. LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources and may then save it, and SAVE writes the current playlist. Each step records its
 * status both in a volatile field and in private SharedPreferences, which the static status
 * helpers read.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio282805_PlaylistManager extends IntentService {

    // currently loaded playlist.
    private static Playlist currentPlaylist = null;

    /**
     * Static, so it outlives a single service instance and is shared with callers in the same
     * process; a successful LOAD or EXPAND replaces it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // set true iff cancel is requested
    private volatile boolean cancelRequested = false;

    // return the current status of the playlist manager task.
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value persisted by setStatus, falling back to UNKNOWN when the key has never
        // been written; valueOf throws IllegalArgumentException if the stored text is not an enum
        // constant name.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    /**
     * In-memory copy of the persisted status for this instance; onDestroy checks it, and the error
     * and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING counts here as loading, and in isSaving as saving.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio282805_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio282805_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, because savePlaylist reuses the
        // loader field for writing; otherwise a pending or running loader is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            // Actions other than the four known ones fall through and do nothing.
            final String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, one day; zero or a negative value turns
                // the age check in loadPlaylist off.
                final long max_age_ms = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename ends at ERROR_LOADING; the error broadcast then
                // carries no FILENAME extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age_ms);
                    // Cancellation takes precedence: even a playlist that loaded is dropped if a
                    // CANCEL set the flag while the load ran.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH from loadPlaylist, and the current playlist
                            // is replaced before the broadcast goes out, so receivers can read it
                            // at once.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or EXPAND; with none, it
                // ends at ERROR_EXPANDING with an error broadcast that has no filename or id.
                final Playlist playlist_to_expand = getCurrentPlaylist();
                if(playlist_to_expand != null) {
                    final String playlist_id_to_expand = playlist_to_expand.id;
                    final int files_res_id = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_res_id = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res_id = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag and a filename that is not empty; a null
                    // filename passes this test, but savePlaylist then ends with ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // Catches a CANCEL that arrived before the expander was created, so no
                    // resources are read.
                    if(cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_to_expand.id);
                        return;
                    } else if(playlist_to_expand != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist_to_expand.id,
                                        playlist_to_expand.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(files_res_id);
                                    final String[] titles = resources.getStringArray(titles_res_id);
                                    final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    final String[] track_types = resources.getStringArray(track_types_res_id);
                                    // Metadata is copied from the source playlist, while expand
                                    // adds tracks from the four arrays read above.
                                    expander.modified = playlist_to_expand.modified;
                                    expander.author = playlist_to_expand.author;
                                    expander.created = playlist_to_expand.created;
                                    expander.description = playlist_to_expand.description;
                                    playlist = expander.expand(files, titles, descriptions, track_types).build();
                                }
                            }
                        }
                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // expand ran on this thread.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id_to_expand);
                    } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                // The expanded broadcast identifies the playlist by id, not by
                                // filename.
                                expandedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(expandedIntent);
                            }
                            // The save runs on this same worker thread after the broadcast, moving
                            // the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (save_after_expanding) {
                                savePlaylist(playlist, filename);
                            }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id_to_expand);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing or empty
                // filename ends with ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel first.
        if(intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time, so a queued cancel would only be seen after the work it is meant to
            // stop.
            if ("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super below and queued, but onHandleIntent does
                // nothing for CANCEL.
                stopSelf();
            }
        }
        // IntentService queues the intent here for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    // load a playlist
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // age. Example: now 100000000 and lastModified 10000000 give an age of 90000000,
                // above 86400000, so the result is STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader returns null and leaves the status unchanged, a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;
                    final boolean ignore_max_age = max_age_ms <= 0;
                    // A negative age, meaning a modification time ahead of now, is also treated as
                    // STALE unless the check is off.
                    if (!ignore_max_age && (age < 0 || age > max_age_ms)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only built when the file is fresh enough, so a stale
                        // file returns null with STALE left for the not-loaded broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // before the general case to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Volatile for the same cross-thread reason as the loader.
     */
    private volatile Playlist.PlaylistExpander expander =null;

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true, so every path that does not finish the write, such as a null playlist, a
        // missing or empty filename, or an IOException, ends in ERROR_SAVING with an error
        // broadcast.
        boolean error=true;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL during the save marks this save loader as
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if( loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    error=false;
                    // SAVED is set and the success broadcast sent only after save returns without
                    // an exception.
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then persisted with commit, which writes synchronously, so a
     * getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", st.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS always carries the current status name; FILENAME and PLAYLIST_ID are added only when
     * not null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            errorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlist_id != null) {
            errorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(errorIntent);
    }

}
