/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action: LOAD
 * reads a saved file through Playlist.PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from four string-array resources with Playlist.PlaylistExpander, and SAVE writes the
 * current playlist. The loaded or expanded playlist is kept in a static field shared by every
 * instance and read through getCurrentPlaylist. Every status change is also committed to shared
 * preferences, so the static is* helpers can report progress from any context. CANCEL is
 * intercepted in onStartCommand on the main thread, which flags the running loader and expander.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio282785_PlaylistManager extends IntentService {
    /**
     * Loader and expander of the most recent request; volatile because onStartCommand and
     * onDestroy read and cancel them from the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by all instances and outlives any one service; replaced only after a successful load
     * or expansion, and always before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set on this instance; broadcastError copies it into the error broadcast, so
     * setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so any LOAD or EXPAND this
     * instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD =
            "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file holding the persisted status under PREFS_STATUS as the enum constant's
     * name.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 = 86,400 seconds, so the default maximum age below is 86,400,000 milliseconds,
     * one day.
     */
    private static final long DEFAULT_MAX_AGE_SECS = 24 * 60 * 60;
    private static final long DEFAULT_MAX_AGE_MILLISECS = DEFAULT_MAX_AGE_SECS * 1000;

    /**
     * Gets the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio282785_PlaylistManager() {
        super("Audio282785_PlaylistManager");
    }

    /**
     * Returns null unless the saved playlist loads and is fresh. Stale, missing and unreadable
     * files set their own status. A cancelled load leaves the caller's status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // request began, not from when reading finished.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default maximum of 86,400,000 ms and a file modified 25
                    // hours (90,000,000 ms) earlier, the age exceeds the maximum and the result is
                    // STALE; a maximum of 0 or less turns the age check off.
                    final long age = now - loader.lastModified;

                    // A saved playlist older than the maximum age, or dated in the future, is stale.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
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
     * Gets the playlist status.
     *
     * @param context The Android context.
     * @return The playlist status.
     */
    static PlaylistStatus getStatus(final android.content.ContextWrapper context) {
        // Reads the status persisted by setStatus, so it reflects the latest request of any
        // instance; with no stored value it is UNKNOWN. valueOf throws IllegalArgumentException
        // for a stored string that names no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(Audio282785_PlaylistManager.PREFS_PLAYLIST_MANAGER, android.content.Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename; any other input, or an IOException
     * from the loader, ends in ERROR_SAVING and an error broadcast that includes the filename when
     * it is not null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field; onDestroy leaves this loader's state alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(Audio282785_PlaylistManager.ACTION_PLAYLIST_SAVED);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio282785_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returns early so the success path does not fall through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits the name synchronously to preferences, so getStatus in other
     * components sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs =
                getSharedPreferences(Audio282785_PlaylistManager.PREFS_PLAYLIST_MANAGER, android.content.Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio282785_PlaylistManager.ACTION_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, which tells receivers which operation failed or was
        // cancelled.
        intent.putExtra(Audio282785_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Audio282785_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(Audio282785_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Determines whether or not the playlist manager is expanding information
     * about the current playlist.
     *
     * @param context The Android context.
     * @return {@code true} if the playlist is busy expanding information about
     * the current playlist; {@code false} if not.
     */
    static boolean isExpanding(final android.content.ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether or not the playlist manager is loading or expanding
     * information about the current playlist.
     *
     * @param context The Android context.
     * @return {@code true} if the playlist is busy loading or expanding
     * information about the current playlist; {@code false} if not.
     */
    static boolean isLoadingOrExpanding(final android.content.ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether or not the playlist manager is saving or expanding
     * information about the current playlist.
     *
     * @param context The Android context.
     * @return {@code true} if the playlist is busy saving or expanding
     * information about the current playlist; {@code false} if not.
     */
    static boolean isSavingOrExpanding(final android.content.ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged as cancelled; only a loader still pending or
        // running is touched.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, if it is still pending or running.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio282785_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports busy while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio282785_PlaylistManager.EXTRA_FILENAME);
                // A missing extra falls back to one day; a value of 0 or less disables the age
                // check in loadPlaylist.
                final long maxAgeMillisecs =
                        intent.getLongExtra(Audio282785_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio282785_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked before the playlist result because a cancelled load returns null and
                    // would otherwise be reported as not loaded; any one of the three flags is
                    // enough.
                    if (cancelled ||
                            (loader != null) && loader.isCancelled() ||
                            (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio282785_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers can read it with getCurrentPlaylist; the status is already
                            // FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio282785_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio282785_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(Audio282785_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio282785_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as an error, not as a NOT_LOADED
                    // result.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio282785_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Set first so isExpanding and the other busy checks report the expansion while it
                // runs.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the static playlist, so a LOAD must have succeeded or
                // setCurrentPlaylist been called first; otherwise the request fails with
                // ERROR_EXPANDING and no playlist id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // All four resource ids are needed: a missing extra reads as 0, which is never
                    // a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(Audio282785_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio282785_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio282785_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio282785_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio282785_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string; a
                    // null filename passes this test and is then refused by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(Audio282785_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                // The new expander takes the id and name, and the assignments
                                // below copy source, author and the two dates before expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesStr =
                                            resources.getStringArray(trackTypesResId);

                                    expander.source = playlist.source;
                                    expander.author = playlist.author;
                                    expander.created = playlist.created;
                                    expander.modified = playlist.modified;
                                    expandedPlaylist =
                                            expander.expand(files, titles, descriptions, trackTypesStr).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // The expander may be cancelled from onStartCommand while expand runs, so this
                    // is checked before the result is used.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio282785_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as in LOAD, so receivers see the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Audio282785_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the broadcast and moves the status on from EXPANDED to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio282785_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVE stores whatever getCurrentPlaylist holds; with no playlist loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(Audio282785_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            } else if (Audio282785_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts at
        // once instead of waiting behind the request the worker thread is handling.
        if ((intent != null) && Audio282785_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() with no start id stops the service regardless of other start requests,
            // and onDestroy then flags any loader or expander still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, which queues it like any other
        // intent; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
