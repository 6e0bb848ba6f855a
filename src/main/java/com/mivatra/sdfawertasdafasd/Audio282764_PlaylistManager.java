/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. A CANCEL intent is caught earlier, in onStartCommand on the main
 * thread, which flags the volatile loader, expander and cancelled fields that the worker thread
 * checks. Each step records a PlaylistStatus through setStatus, which also writes it to shared
 * preferences read by the static getStatus, isLoading, isSaving and isExpanding. Results go out as
 * broadcasts carrying a filename, playlist id or status name, while the playlist object itself
 * sits in the static currentPlaylist field. EXPAND and SAVE work on whatever that field holds, so
 * a LOAD or a setCurrentPlaylist call must come first.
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

public class Audio282764_PlaylistManager extends IntentService {

    /**
     * Playlist last loaded or expanded, shared through the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Current status, also kept in the shared preferences and sent with the broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the load or save in progress; volatile because onStartCommand and onDestroy on the
     * main thread set its state to CANCELLED while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the EXPAND in progress, volatile for the same reason as loader: the main thread
     * cancels it while the worker runs it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never reset in this class, so every LOAD or EXPAND this
     * instance handles afterwards sees it set.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio282764_PlaylistManager() {
        super("Audio282764_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives this service instance and stays available to EXPAND and
     * SAVE in later intents.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file, hits an IOException or finds
     * a stale playlist. Only the exception paths, a failed load, STALE and FRESH set a status;
     * otherwise LOADING stays.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before the load, so the age is measured from when the load
                // started, not from when it finished.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed: no playlist is returned.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageMillisecs = (nowMillisecs - loader.lastModified);
                    // Example with the default limit of 86400000 ms: a file modified 90000000 ms
                    // before the load is STALE, one modified 1000 ms before is FRESH, and a
                    // lastModified in the future gives a negative age, which is also STALE. A
                    // limit of zero or less skips the check.
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0l || ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // NOT_FOUND is kept apart from ERROR_LOADING; this catch must come before
                // IOException, because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value setStatus stored in the same preferences file, so any component can follow
     * the worker's progress; a missing key gives UNKNOWN. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at once with ERROR_SAVING. Otherwise the
     * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
     * with an error broadcast if save throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null == playlist || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so a CANCEL intent can reach it; onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, so broadcasts sent afterwards carry the new status; commit then
     * writes the preference synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name always goes with the error broadcast, and receivers tell the kinds of
     * failure apart by it; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.ERROR");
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

    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus playlistStatus = getStatus(cw);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well as SAVING.
     */
    static boolean isSaving(final ContextWrapper cw) {
        final PlaylistStatus playlistStatus = getStatus(cw);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any ongoing loading or expansion.
        // But if we're currently saving, we don't want to cancel that!
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread in arrival order, so LOAD, EXPAND and
     * SAVE never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.action.LOAD".equals(action)) {

                // Set before the filename check, so a request with no filename goes briefly to
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms; a caller passing zero or less turns off
                // the staleness check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlistResult = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist, so a cancel that arrived during the load overrides
                // whatever status the load set, and any loaded playlist is dropped.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancelled load has already returned above, so a null result here means STALE,
                // NOT_FOUND or ERROR_LOADING; the broadcast carries that status so receivers can
                // tell which.
                if (null == playlistResult) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                if (null == playlistResult) {
                    return;
                }

                // The playlist itself is handed over through the static field;
                // the broadcast only carries the filename.

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so a receiver that calls getCurrentPlaylist on
                // PLAYLIST_LOADED gets the new playlist; the status stays FRESH.
                currentPlaylist = playlistResult;
                broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

            } else if ("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.action.EXPAND".equals(action)) {
                // While EXPANDING, isLoading and isSaving also report true.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String currentPlaylistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (null != playlist) {

                    currentPlaylistId = playlist.id;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray below throws Resources.NotFoundException for an id that names
                    // none, including the default 0.
                    final int filesResId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionResId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename that is not the empty string. A
                    // null filename still passes this test, and savePlaylist then turns it away
                    // with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expander gets the id and name at construction and the other
                            // metadata field by field; expand then takes the four arrays, and
                            // build returns the new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (null != expander) {
                                final String[] files;
                                final String[] titles;
                                final String[] descriptions;
                                final String[] trackTypeNames;

                                final Playlist.PlaylistExpander playlistExpander = expander;

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionResId);
                                trackTypeNames = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;

                                playlistExpander.created = (playlist.created);
                                playlistExpander.modified = (playlist.modified);
                                playlistExpander.author = (playlist.author);
                                expandedPlaylist = playlistExpander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypeNames).build();
                            }
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A CANCEL that onStartCommand handled during expand marks the expander; this test
                // comes before the null-result test, so cancellation wins over ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (null == expandedPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);

                if (null != expandedPlaylist) {

                    // The playlist itself is handed over through the static field;
                    // the broadcast only carries its id.

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the current playlist before the broadcast, so receivers and any
                    // later SAVE see the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(broadcastIntent);
                }

                // Runs within the same intent, so after EXPANDED the status moves on to SAVING and
                // then SAVED or ERROR_SAVING, with its broadcast following PLAYLIST_EXPANDED.
                if (saveAfterExpanding) {
                    // Now take the expanded playlist and save it back to the filename.
                    savePlaylist(expandedPlaylist, filename);
                }

            } else if ("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever getCurrentPlaylist holds: the last loaded or expanded
                // playlist, or one set through setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each startService call before the intent is queued, so a CANCEL
     * takes effect while a LOAD or EXPAND is still running on the worker thread. The intent is
     * then passed to super, which queues it like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Unlike onDestroy, this also cancels a save in progress.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels anything still pending or running,
            // unless the status is SAVING.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
