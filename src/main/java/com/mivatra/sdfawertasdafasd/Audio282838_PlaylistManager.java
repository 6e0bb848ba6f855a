/*
 * Loads, expands and saves a playlist in the background, one request at a time on the service's
 * worker thread, and reports each outcome by broadcast. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, so other components read progress through the static
 * status helpers rather than from the service instance. A loaded or expanded playlist is kept in a
 * static field shared with callers, and an expand request works on whatever that field holds, so a
 * successful load must come first. Cancel intents are acted on in onStartCommand, on the main
 * thread, so they reach the loader and expander while a long request is still running.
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

public class Audio282838_PlaylistManager extends IntentService {
    /**
     * The same file is read by getStatus and written by setStatus, so a status outlives the
     * service instance that wrote it.
     */
    public static final String PREFS_FILE = "com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PACKAGE = "com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PACKAGE + ".broadcast.ERROR";

    private static final String ACTION_PACKAGE = "com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PACKAGE + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PACKAGE + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PACKAGE + ".action.CANCEL";

    public static final String EXTRA_PACKAGE = "com.mivatra.sdfawertasdafasd.PlaylistManager";
    public static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    
    /**
     * Equals 86,400,000 ms and is the freshness limit for a load whose intent has no max-age
     * extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24-hours

    /**
     * Mirrors the last value written to preferences; it is volatile because onDestroy and
     * onStartCommand run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist survives between service instances and package code can reach it
     * through the getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on every load and every save, and read from the main thread by the cancel and
     * destroy paths.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel intent sets this it stays true for the life of this instance, so later load
     * and expand requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelRequested;

    public Audio282838_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio282838_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf parses the stored text, which
     * setStatus always writes as an enum name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs;
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        
        prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return currentStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save also keeps its loader in this field, so the check on SAVING leaves a save running
        // while a load is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Interrupt the loader (unless already saving the playlist).
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Interrupt the expander (if running).
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before the filename is checked, so an empty name goes from
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns; an expander left
                    // from an earlier expand in this instance also counts if it was cancelled.
                    if (cancelRequested || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancelled while loading.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // loadPlaylist has already set FRESH here; the broadcast carries only the
                        // filename, and receivers fetch the playlist through getCurrentPlaylist.
                        if (newPlaylist != null) {
                            // File loaded and Playlist built.
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Playlist playlist = newPlaylist;
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // File not found or not loaded, Playlist could not be built.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, normally STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell an old file from a
                            // missing or broken one.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot of the shared playlist, so a concurrent
                // setCurrentPlaylist does not change the one being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Resources resources;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    // Each resource id defaults to 0 when absent, so the caller must supply all
                    // four array ids for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string counts as "not provided"; a null filename still enables
                    // saving, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean filenameProvided = !"".equals(filename);
                    final boolean writeOutAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
                                    filenameProvided;

                    Playlist newPlaylist = null;

                    // An earlier cancel in this instance ends the request before any expander is
                    // created.
                    if (cancelRequested) {
                        // Cancelled before expanding began.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null &&
                            (resources = getResources()) != null) {
                        // The expander is stored in the field before expanding starts so that a
                        // cancel on the main thread can reach it mid-expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the source playlist's metadata so the expanded playlist keeps
                            // its created, author, description and modified values.
                            expander.created = playlist.created;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.modified = playlist.modified;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built after a late
                    // cancel is discarded and reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled while expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Playlist expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Playlist playlist1 = newPlaylist;
                            currentPlaylist = playlist1;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist1.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so savePlaylist then replaces
                        // EXPANDED with SAVED or ERROR_SAVING.
                        if (writeOutAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Error expanding.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Error expanding (unable to retrieve playlist).
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist validates the playlist and filename itself and reports ERROR_SAVING
                // if either is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the request it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent, including cancel, for onHandleIntent, which ignores
        // the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file loaded and is fresh. A maxAgeMillisecs of zero or less turns
     * off the age check. Example: with 86,400,000 and a save 25 hours ago, the age is 90,000,000
     * and the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The new loader is published before load starts so that onStartCommand and onDestroy can
        // set it to CANCELLED while the file is read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // added to its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillisecs = now - loader.lastModified;
                    // A negative age (a save time ahead of the clock) is also treated as stale.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // File not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The error flag starts true, so every path that does not reach the SAVED broadcast, whether
     * from a null playlist, a null or empty filename, or an IOException, ends in ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field with a saving loader is why onDestroy checks for SAVING
            // before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    error = false;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then writes the name to preferences with commit, which writes
     * synchronously, so a status read right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;

        this.status = status;

        prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status from the field, so callers set the status before broadcasting; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
