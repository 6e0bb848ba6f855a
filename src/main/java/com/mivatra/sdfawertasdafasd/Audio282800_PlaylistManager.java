/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by action
 * intents, and reports each outcome through broadcasts. Each job records its progress through
 * setStatus, which keeps the status both in a field and in shared preferences, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can answer from any context. A
 * successful load or expand stores its result in the static loadedPlaylist before broadcasting.
 * The expand and save actions take their input from that same field, so a load or a
 * setLoadedPlaylist call must come first. Cancel intents act without waiting in the queue, and the
 * load and expand paths check the cancel flags when their work returns.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivatra.sdfawertasdafasd.PlaylistStatus.*;

/**
 * IntentService delivers start intents to onHandleIntent one at a time, in order, on a single
 * worker thread, while onStartCommand and onDestroy run on the main thread; the volatile fields
 * below are what the two threads share.
 */
public class Audio282800_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus; the not-loaded and error broadcasts copy its name into
     * EXTRA_STATUS, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set only by a cancel request and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Replaced on each load and each save; cancel requests and onDestroy reach it from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Created for each expansion; the load path also checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Static, so it outlives the service instance and is shared with the rest of the package
     * through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static  Playlist loadedPlaylist = null;

    private static final String PREFS_NAME =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * CANCEL takes effect in onStartCommand; although it is also queued, it matches no branch in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.action.CANCEL";

    /**
     * All outcome broadcasts are sent with CATEGORY_DEFAULT and no explicit target, so any
     * receiver registered for the action gets them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio282800_PlaylistManager() {
        super("Audio282800_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Returns UNKNOWN when no status has ever been saved; otherwise it parses the stored enum
     * name.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status  = UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(
                    settings.getString(PREFS_KEY_STATUS, UNKNOWN.name()));
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expansion
        // may end in a save.
        return (status == LOADING ||
                status == EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING ||
                status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Handle a cancel request at once instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker reads this flag when its current job returns; stopSelf also leads to
                // onDestroy, which cancels a loader or expander that is still pending or running.
                cancelled = true;
                // Cancel the Loader.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // Cancel the Expander.
                if (expander != null)
                    expander.cancel();
                // Stop the service.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId); }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms; a value of zero or less
                // turns off the age check in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);// Default to a maximum of 24 hours.
                // A missing or empty filename fails at once with ERROR_LOADING; the error
                // broadcast gets a filename extra only if the name was empty rather than null.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load from disk.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Check whether loading has been cancelled.
                    if (cancelled ||
                            (loader != null &&
                                    loader.isCancelled()) ||
                            (expander != null &&
                                    expander.isCancelled())) {
                        // Cancellation takes precedence over a result: a playlist that did load is
                        // dropped, and loadedPlaylist is left unchanged.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Loaded OK; broadcast.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // Not loaded. Broadcast the status.
                        Intent statusIntent = new Intent();
                        // EXTRA_STATUS carries what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(statusIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // With no published playlist, the request fails as ERROR_EXPANDING and the error
                // broadcast has no filename or id.
                final Playlist inputPlaylist = loadedPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                String filename = null;
                boolean saveIfOK = false;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // Get the arguments for the expander.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off save-after-expanding.
                    if (!"".equals(filename)) {
                        // We will save this playlist if the expansion is OK.
                        saveIfOK = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Expand the playlist.
                    // Has it been cancelled?
                    if (cancelled) {
                        // Returns early without creating an expander, so the checks that follow
                        // the expansion never run.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else {
                        // Create a new playlist and put the expanded tracks in it.
                        if (inputPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Create a new Expander.
                                expander = new Playlist.PlaylistExpander(
                                        inputPlaylist.id, inputPlaylist.name);
                                if (expander != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    expander.description = inputPlaylist.description;
                                    expander.author = inputPlaylist.author;
                                    expander.modified = inputPlaylist.modified;
                                    expander.created = inputPlaylist.created;
                                    // The input playlist is only read; the result is a new
                                    // playlist built from the expander.
                                    playlist = expander.expand(
                                            files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Check whether expanding has been cancelled.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // The broadcast replaces loadedPlaylist with the expanded playlist before
                        // any save runs.
                        setStatus(EXPANDED);
                        broadcastPlaylistExpanded(playlist);
                        // Do we need to save the expanded playlist?
                        if (saveIfOK)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the static field currently holds; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone; otherwise a pending or running loader is marked
        // CANCELLED.
        if (status != SAVING) {
            // Tell the Loader that we've been cancelled.
            if (loader != null &&
                    (loader.isPending() ||
                            loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any Expansion in progress.
        if (expander != null &&
                (expander.isPending() ||
                        expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /* Private methods ========================================================================== */

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds this service's broadcasts, while the preferences feed readStatus in
        // other components.
        status = newStatus;
        // Save to Preferences so that readStatus() can report it.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
                // Commit now to be sure it has been saved by the time
                // we tell everyone about it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns a playlist only for a successful, fresh load; otherwise it returns null and leaves
     * the reason in status: STALE, NOT_FOUND or ERROR_LOADING. After a cancel that did not fail,
     * the status stays LOADING, and onHandleIntent reports that case as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // New Loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the length of the load is not counted in
                // the file's age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // Get the Playlist if it has been loaded Ok.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Loaded Ok.
                    // Check the age.
                    long ageMilliSecs = nowMillis - loader.lastModified;
                    // Example: with now = 100,000 and lastModified = 40,000, the age is 60,000; a
                    // limit of 50,000 makes the file STALE, while 86,400,000 keeps it FRESH. A
                    // lastModified later than now gives a negative age, which is also STALE.
                    if (maxAgeMilliSecs > 0 &&
                            (ageMilliSecs < 0  ||
                                    ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(STALE);
                    }
                    else {
                        // getPlaylist is called only for a fresh file, so a stale file is never
                        // turned into a playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfE) {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of IOException.
                setStatus(NOT_FOUND);
            }
            catch (IOException ioE) {
                ioE.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Always ends in either SAVED with a saved broadcast or ERROR_SAVING with an error broadcast;
     * a null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // New Loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                // saved becomes true only if save returns without throwing.
                saved = true;
                setStatus(SAVED);
                // Broadcast success.
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(statusIntent);
            }
            catch (IOException ioE) {
                ioE.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The playlist is published through the static field before the broadcast so receivers can
     * fetch it with getLoadedPlaylist; the intent itself carries only the filename.
     */
    private void broadcastPlaylistLoaded (Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);// Save in static variable.
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * As with a load, receivers fetch the expanded playlist from the static field; the intent
     * carries only its id.
     */
    private void broadcastPlaylistExpanded (Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);// Save in static variable.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, so callers set the status first; the filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }
}
