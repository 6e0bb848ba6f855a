/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current playlist to a file. The static currentPlaylist links these steps: LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it out, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. Every status change is persisted to SharedPreferences so the static
 * readStatus helpers can query it from any context, and each outcome is reported by broadcast.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the service, cancels the
 * active loader or expander and stops the service.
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
 * A background intent service to manage the loading, expanding and saving of playlists.
 */
public class Audio282876_PlaylistManager extends IntentService {
    
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * The class used to read playlists from files and to save them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * The class used to expand playlists.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Written on the main thread by onStartCommand and read by the worker in onHandleIntent, so it
     * is volatile. Once set, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio282876_PlaylistManager() {
        super("Audio282876_PlaylistManager");
    }
    
    /**
     * Returns a reference to the current playlist.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives any one service instance and is shared by every intent and every
        // caller in the package; null until a load succeeds or a caller sets it.
        return currentPlaylist;
    }
    
    /**
     * Loads a playlist file; returns null if it is stale, missing, unreadable or the load was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAge) {
        // Stays null for stale, missing, unreadable, cancelled or failed loads. On a cancel no
        // status is set here, so it remains LOADING.
        Playlist playlist = null;
        // A fresh loader is made for each load and kept in the field so onStartCommand and
        // onDestroy can cancel the load in progress.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load so age is measured from when the load started. Example:
                // now 100,000,000, lastModified 10,000,000 gives an age of 90,000,000, which
                // exceeds the one-day default of 86,400,000, so the file is STALE.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.lastModified;
                    // A maxPlaylistAge of zero or less turns the age check off. A negative age,
                    // meaning the file is dated after now, also counts as stale.
                    if (maxPlaylistAge > 0
                            && (age < 0
                            || age > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * @return The current status of the playlist loading and expanding process.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Reads the status persisted by setStatus from the same preferences file, so callers
        // without a service reference can query it; it returns UNKNOWN if nothing was ever
        // written.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistPref = contextWrapper.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPref != null
            && playlistPref.contains("STATUS")) {
            // The stored string is an enum name written by setStatus, which valueOf maps back to
            // the constant.
            playlistStatus = PlaylistStatus.valueOf(playlistPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Sets the current playlist.
     * 
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // EXPAND uses this to replace the current playlist with its expanded result.
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws
     * IOException, control reaches the ERROR_SAVING path at the end, and the error broadcast
     * carries the filename, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null
            && filename != null
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while status is SAVING; onDestroy leaves a loader alone in that
            // state, so destroying the service does not mark a save as cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // SAVED is persisted before the broadcast, so a receiver calling readStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistSavedIntent);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status and saves it in the shared preferences.
     * 
     * @param playlistStatus The current status.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        // The field is set first so broadcasts built afterwards use the new value. commit writes
        // synchronously, so readStatus reflects the change before any broadcast that follows.
        status = playlistStatus;
        final SharedPreferences playlistPref = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPref != null) {
            final SharedPreferences.Editor editor = playlistPref.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra lets receivers tell CANCELLED_* from ERROR_* outcomes. Load and save errors
     * pass a filename; expand errors pass a playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(playlistErrorIntent);
    }

    /**
     * @return True if the playlist is currently expanding.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These helpers read the persisted status rather than the field, so they report the last
        // value written, even by an instance that has since stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return True if the playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return True if the playlist is currently saving or expanding (expansion is sometimes followed by saving).
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A pending or running loader is marked cancelled unless a save is under way; a pending or
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null) {
                if (playlistLoader.isPending()
                    || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, handling queued intents one at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // Default max age of a playlist file: one day.
                final long maxPlaylistFileAge = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips the load and reports ERROR_LOADING.
                if (filename != null
                    && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxPlaylistFileAge);
                    // Any of three cancel sources counts: the service flag, the loader from this
                    // load, or an expander left from an earlier EXPAND in this instance. Any of
                    // them leads to CANCELLED_LOADING.
                    if (!cancelled
                        && (playlistLoader == null
                        || !playlistLoader.isCancelled())
                        && (playlistExpander == null
                        || !playlistExpander.isCancelled())) {
                        // A broadcast is sent even if the playlist is null.
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is persisted first so isExpanding and the combined helpers report it
                // during the work.
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, so one snapshot is used throughout even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Captured before expansion for use in the error broadcasts below.
                    final String currentPlaylistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids must name string-array resources for the getStringArray calls
                    // below to succeed.
                    final int filesArrayId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String expandedFileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                    boolean shouldSavePlaylist = false;
                    // Saving is requested only when SAVE_AFTER_EXPANDING is true and the filename
                    // is not empty. A missing filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(expandedFileName)
                        && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        shouldSavePlaylist = true;
                    }
                    // A CANCEL that arrived before this point ends the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // A fresh expander per intent, held in the field so CANCEL or
                            // onDestroy can stop it during expansion.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = r.getStringArray(filesArrayId);
                                final String[] titles = r.getStringArray(titlesArrayId);
                                final String[] descriptions = r.getStringArray(descriptionsArrayId);
                                final String[] trackTypes = r.getStringArray(trackTypesArrayId);
                                final Playlist.PlaylistExpander pl = playlistExpander;
                                // Copies the current playlist's creation, author, description and
                                // modified values, so the expanded playlist keeps that metadata.
                                pl.created = currentPlaylist.created;
                                pl.author = currentPlaylist.author;
                                pl.description = currentPlaylist.description;
                                pl.modified = currentPlaylist.modified;
                                expandedPlaylist = pl.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes)
                                .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // see the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            playlistExpandedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Runs on the same worker thread after the broadcast, moving status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSavePlaylist) {
                            savePlaylist(expandedPlaylist, expandedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so no id can be sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; savePlaylist sets SAVING again once its
                // arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Handles relevant intents when the service is running and a new intent is received.
     * Stops the service and sets the cancelled flag when the CANCEL action is received and aborts loading or expanding.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread for each start request, so CANCEL takes effect at once even
        // while the worker is busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which also checks the loader and expander.
                stopSelf();
            }
        }
        // The parent queues the intent for onHandleIntent, CANCEL included, where it does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }

}
