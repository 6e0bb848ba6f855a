/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService,
 * chosen by the action string of each incoming intent, and reports each outcome by broadcast.
 * onHandleIntent dispatches on the action: loading goes through loadPlaylist, expanding builds a
 * PlaylistExpander from the current playlist plus four string-array resources, and saving goes
 * through savePlaylist, which the expand path can also call. Status changes are written both to a
 * field and to private SharedPreferences, so other components can read them through the static
 * helpers. The loaded or expanded playlist is held in a static field shared with callers. A cancel
 * request is handled on the main thread in onStartCommand, which sets flags that the worker checks
 * after each step.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivatra.sdfawertasdafasd.Playlist.PlaylistExpander;
import com.mivatra.sdfawertasdafasd.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling Audio282767 playlists in a background thread.
 *
 * @see IntentService
 */
public class Audio282767_PlaylistManager extends IntentService {

    /**
     * Intent actions accepted by onHandleIntent. CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.action.EXPAND";

    /**
     * Extra keys. MAX_AGE_MILLISECS is a long, the four RES_ID keys are ints naming string-array
     * resources, SAVE_AFTER_EXPANDING is a boolean, and STATUS carries a PlaylistStatus name on
     * outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";

    /**
     * Result broadcasts. Each is sent with CATEGORY_DEFAULT, and receivers tell them apart by
     * action.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.ERROR";

    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, which is why they are volatile.
     */
    private volatile PlaylistLoader storage;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and can be read by other classes through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio282767_PlaylistManager() {
        super("Audio282767_PlaylistManager");
    }

    /**
     * Returns any playlist managed by the service. Note that this method does not trigger playlist load/expansion itself.
     * Instead playlist should be loaded with ACTION_LOAD or ACTION_EXPAND intents.
     *
     * @return a playlist, or <code>null</code> if no playlist has been loaded/expanded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist managed by the service.
     *
     * @param playlist a playlist, can be <code>null</code>
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Stores the status in memory and also persists it by enum name. commit() writes
     * synchronously, so the worker thread does not continue until the value is saved.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager",
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the current status of the playlist manager.
     * @param context the application context
     * @return the current status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not
            // the name of a constant.
            status = (prefs != null && prefs.contains("STATUS")) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
        }
        return status;
    }

    /**
     * Reports failure together with the current status name. The filename and id extras are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error message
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 × 3600 × 1000 = 86,400,000 ms, or one day. A value of
                // zero or less switches the staleness check off in loadPlaylist.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Any of the three cancellation signals wins over the result. A cancelled load
                    // also leaves loadPlaylist returning null with the status still LOADING, and
                    // this branch then sets CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast success message
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast failure message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                // The id is taken from the source playlist before expansion, so the error
                // broadcasts below can include it.
                String playlistId = (playlist != null) ? playlist.id : null;
                if (playlist != null) {
                    // Missing extras default to 0. All four ids are passed directly to
                    // getStringArray, so callers must supply valid string-array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final Playlist expandedPlaylist;
                    boolean saveAfterward = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false. In that
                    // case the later savePlaylist call rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterward = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is created for each request and stored in the field,
                            // so onStartCommand and onDestroy can cancel this run.
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata that expand() does not take as arguments is copied from
                                // the source playlist.
                                expander.description = playlist.description;
                                expander.created = playlist.created;
                                expander.author = playlist.author;
                                expander.source = playlist.source;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked before the result, so a cancelled run is reported as
                    // an error even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Broadcast success message
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The EXPANDED broadcast is sent before saving, so listeners may receive
                        // PLAYLIST_EXPANDED followed by either PLAYLIST_SAVED or an ERROR
                        // broadcast.
                        if (saveAfterward) {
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
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently held. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the parsed playlist only when the load succeeded and the file is fresh. Every other
     * outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        storage = new PlaylistLoader();
        if (storage != null) {
            try {
                // The time is read before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // If the load was cancelled without failing, neither branch runs and the status
                // stays LOADING; onHandleIntent then detects the cancellation.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example with the default maximum: if lastModified is 172,800,000 ms before
                    // now, fileAge is larger than 86,400,000, so the status becomes STALE and null
                    // is returned. A negative age, meaning a timestamp later than now, is also
                    // treated as stale.
                    long fileAge = now - storage.lastModified;
                    if (maxAgeInMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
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
     * Rejects a null playlist or a missing filename before any I/O. On success it broadcasts
     * PLAYLIST_SAVED; an IOException falls through to the shared ERROR_SAVING path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces storage with a loader wrapping this playlist, so a cancel request arriving
        // during the save targets this object.
        storage = new PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast success message
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from reaching the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Counts EXPANDING as loading as well. All three checks read the persisted status, so they
     * work from any component with a ContextWrapper.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Returns true for EXPANDING as well as SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marks the loader and the expander cancelled; the worker notices through
                // isCancelled() or the cancelled flag after its current step.
                cancelled = true;
                if (storage != null) {
                    storage.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // Stop service immediately
            }
        }
        // The cancel intent is still passed on and queued, and it does nothing when it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless the status is SAVING, so a save in
        // progress is left alone.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
