/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome by broadcast. Every step's outcome is written both to the instance field
 * status and to a private SharedPreferences entry, so the static helpers getStatus, isLoading,
 * isSaving and isExpanding can read progress from any ContextWrapper without holding the service.
 * A loaded or expanded playlist is kept in the static currentPlaylist. EXPAND reads that playlist
 * as its input and SAVE writes it out, so both depend on an earlier LOAD or setCurrentPlaylist.
 * Cancel requests are handled in onStartCommand on the main thread, which marks the loader, the
 * expander and the cancelled flag; the worker checks these after its long steps.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282740_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file whose single key, CURRENT_STATUS, holds the last PlaylistStatus
     * name written by setStatus.
     */
    private static final String PREF_FILE = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager";
    /**
     * Outgoing broadcast actions; every broadcast built below also adds CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.ERROR";
    /**
     * Incoming actions; CANCEL takes effect in onStartCommand rather than waiting in the worker
     * queue.
     */
    private static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Default LOAD max age: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    static final long ONE_DAY_IN_MILLISECS = 86400000L;
    private static final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
    private static final String CURRENT_STATUS = "STATUS";
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; it is also reachable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and not cleared in this class, so any later LOAD or EXPAND handled by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent loader and expander so that main-thread cancel and destroy paths can
     * mark work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns UNKNOWN when the key is absent; otherwise it parses the stored enum name, for
     * example "SAVED" becomes PlaylistStatus.SAVED.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (preferences != null && preferences.contains(CURRENT_STATUS)) {
            savedStatus = PlaylistStatus.valueOf(preferences.getString(CURRENT_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * Uses commit rather than apply, so the value is written before returning and a getStatus call
     * made right afterwards sees it.
     */
    private static void setStatus(ContextWrapper context, PlaylistStatus status) {
        final SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(CURRENT_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand may be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The string names the worker thread that runs onHandleIntent.
     */
    public Audio282740_PlaylistManager() {
        super("Audio282740_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so a save in progress is not marked cancelled when
        // the service is destroyed; otherwise a pending or running loader is flagged CANCELLED
        // directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread, whereas
            // onHandleIntent would reach this intent only after the queued jobs. The intent is
            // still passed to super below and queued, but onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The assignment expression updates the field and passes the same value to
                // setStatus, which keeps both copies in step.
                setStatus(this, status = PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of zero or below turns off the staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from the CANCEL flag, the loader, or an expander left
                    // over from an earlier EXPAND on this instance. Any of the three discards the
                    // result and reports CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(this, status = PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one. Status stays FRESH, as set by
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status extra explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(this, status = PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(this, status = PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The local copy shadows the static field and pins the input for this run, even if
                // setCurrentPlaylist changes the field meanwhile.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The id is captured here so that every error broadcast below can name the
                    // playlist.
                    String currentPlaylistId = currentPlaylist.id;
                    // Each of the four ids must name a string-array resource, because all four
                    // arrays are read below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name suppresses the save. A null name passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING; for example, a missing
                    // filename extra with the flag true gives EXPANDED followed by an ERROR_SAVING
                    // broadcast.
                    boolean saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(this, status = PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The metadata is copied so the built playlist keeps the source's
                                // description, timestamps and author.
                                expander.description = currentPlaylist.description;
                                expander.created = currentPlaylist.created;
                                expander.modified = currentPlaylist.modified;
                                expander.author = currentPlaylist.author;

                                playlist = expander
                                        .expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes
                                        )
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives while expand runs is detected only after it returns,
                    // so the built result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(this, status = PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        // If a save follows, status moves on to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED may be visible only briefly.
                        setStatus(this, status = PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Qualified with the class name because the local variable shadows the
                            // static field.
                            Audio282740_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        setStatus(this, status = PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(this, status = PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(this, status = PlaylistStatus.SAVING);
                // Saves the static playlist. savePlaylist validates its arguments and sets SAVING
                // again.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Wraps the playlist in a loader stored in the shared field, where onDestroy can see it,
     * though it skips cancelling while SAVING. On success it broadcasts SAVED with the filename;
     * an IOException gives ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(this, status = PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(this, status = PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(this, status = PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(this, status = PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the result is FRESH; otherwise it returns null and leaves the
     * reason in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAge > 0) {
                        final long lastModified = loader.lastModified;
                        final long delta = now - lastModified;
                        // Age is the time since the loader's lastModified. With maxAge 86,400,000,
                        // a file modified 2 h ago gives delta 7,200,000, which is FRESH; 25 h
                        // gives 90,000,000, which is STALE. A negative delta, meaning a timestamp
                        // in the future, is also STALE.
                        if (delta < 0 || delta > maxAge) {
                            setStatus(this, status = PlaylistStatus.STALE);
                        } else {
                            playlist = loader.getPlaylist(this);
                            setStatus(this, status = PlaylistStatus.FRESH);
                        }
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(this, status = PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(this, status = PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(this, status = PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(this, status = PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The current status goes in as the explanation, so it must be set before this call. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }

}
