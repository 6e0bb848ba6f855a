/*
 * Runs playlist load, expand and save jobs that arrive as intents on a background worker, and
 * reports each outcome by broadcast. A LOAD job reads a file through a loader and checks its age.
 * An EXPAND job builds a fuller playlist from four string-array resources and can save it
 * afterwards. A SAVE job writes out the current playlist. Every step writes its status to shared
 * preferences so other components can poll it. The loaded or expanded result goes into a static
 * field that other components read. A CANCEL intent is caught in onStartCommand so it can stop
 * work that is already running.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages {@link Playlist}s.
 */
public class Audio282756_PlaylistManager extends IntentService {

    /**
     * Static so that every component in the process sees the same playlist. Only a successful LOAD
     * or EXPAND replaces it, apart from direct calls to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Kept in a field rather than a local so that onStartCommand and onDestroy, which run on the
     * main thread, can cancel a load or save that is running on the worker thread. The field is
     * volatile so those threads see each other's writes.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Holds the status in memory alongside the copy in preferences. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent, and nothing here clears it again.
     */
    private volatile boolean cancelRequested = false;

    public Audio282756_PlaylistManager() {  
        // IntentService uses this name for its worker thread.
        super(Audio282756_PlaylistManager.class.getSimpleName());
    }

    /**
     * Get the current playlist that can be shared between components in this app. 
     *
     * @return The current playlist or <code>null</code>.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets the status of the Playlist Manager.
     *
     * @param context
     *            The current context.
     *
     * @return The status. If there is no status stored, {@link PlaylistStatus#UNKNOWN} is
     *         returned.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must be the same preferences file and key that setStatus writes, or readers see UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager", MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            // setStatus always stores status.name(), so the stored string maps back to an enum
            // constant.
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                                                         PlaylistStatus.UNKNOWN.name()
                                                        )
                                           );
        }

        return status;
    }

    /**
     * Set the current playlist that can be shared between components in this app. 
     *
     * @param playlist
     *            The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Load a playlist file.
    private Playlist loadPlaylist(String filePathName, long maxAge) {
        Playlist playlist = null;

        // The loader is published in the field before load starts, so a CANCEL that arrives during
        // the load can mark it cancelled.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before load, so time spent opening the file is not added to
                // the age.
                long currentTime = System.currentTimeMillis();

                playlistStore.load(this, filePathName);

                // If load was cancelled, no status is set here; if it failed, ERROR_LOADING is set.
                // Null is returned in both cases.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: currentTime 10,000 and lastModified 4,000 give an age of 6,000.
                    // With maxAge 5,000 the playlist is STALE and null is returned.
                    long age = currentTime - playlistStore.lastModified;

                    // A maxAge of zero or less turns the age check off. A negative age, meaning
                    // the file was modified after currentTime, is treated as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The FRESH branch is the only path that returns a non-null playlist.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistStore.isCancelled()) {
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

    // Save a playlist.
    private void savePlaylist(Playlist playlist, String filePathName) {
        // Rejects a null playlist or a missing or empty path before any loader is made. The caller
        // still gets an ERROR broadcast carrying whatever path it passed.
        if (playlist == null || filePathName == null || "".equals(filePathName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePathName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to be written and replaces any earlier load loader in the
        // field. onDestroy skips cancelling it while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.save(this, filePathName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                // The PLAYLIST_SAVED broadcast is sent only after save returns without an
                // IOException.
                intent.setAction("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filePathName);

                sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePathName, null);
            }
        }
    }

    // Sets the status of the Playlist Manager and stores it in the Shared Preferences so other
    // components can query the status.
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is updated first. Broadcasts sent right after this call then carry
        // the new status.
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager", MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();

            if (spEditor != null) {
                spEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a component polling getStoredStatus right after
                // a broadcast reads the new value.
                spEditor.commit();
            }
        }
    }

    // Broadcast the error status.
    private void broadcastError(String filePathName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before this method or the broadcast
        // reports the previous status.
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());

        if (filePathName != null) {
            intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filePathName);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Returns whether an entity is being expanded.
     *
     * @param context
     *            The current context.
     *
     * @return The current state of the expansion.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether an entity is being loaded.
     *
     * @param context
     *            The current context.
     *
     * @return The current state of loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);

        // EXPANDING counts as loading because an expansion may end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether an entity is being saved.
     *
     * @param context
     *            The current context.
     *
     * @return The current state of saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);

        // EXPANDING counts as saving as well, for the same reason. During an expansion, isLoading,
        // isSaving and isExpanding all return true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is left to finish. Pending or running loads are marked
        // cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A pending or running expansion is always cancelled on teardown, whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filePathName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours. Passing 0 turns the
                // staleness check off.
                final long maxPlaylistAge = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                86400000L
                                                               );

                if (filePathName != null && !"".equals(filePathName)) {
                    final Playlist playlist = loadPlaylist(filePathName, maxPlaylistAge);

                    // Cancellation is checked before the result. A playlist that loaded completely
                    // is still thrown away if CANCEL arrived in the meantime.
                    if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) ||
                                (playlistExpander != null && playlistExpander.isCancelled())
                       ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePathName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();

                            i.setAction("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;

                            i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filePathName);
                            sendBroadcast(i);
                        }
                    } else {
                        // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                        // ERROR_LOADING. That status travels in the STATUS extra.
                        final Intent i = new Intent();

                        i.setAction("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filePathName);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePathName, null);
                }
            }

            else if ("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever is already shared, so a LOAD or a setCurrentPlaylist
                // call has to come first.
                final Playlist playlist = currentPlaylist;
                final String playlistId;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each resource id defaults to 0 when the extra is missing.
                    final int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsRedId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filePathName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check because "".equals(null) is false.
                    // savePlaylist's guard then reports ERROR_SAVING.
                    final boolean savePlaylist = ! "".equals(filePathName) && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    final Playlist expandedPlaylist;

                    // A CANCEL received earlier stops the job before any resources are read.
                    if (cancelRequested) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander is published in the field before expanding, so
                            // onStartCommand or onDestroy can cancel it while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descsRedId);
                                    String[] types = resources.getStringArray(typesResId);

                                    // Copies the source playlist's metadata onto the expander so
                                    // the built playlist keeps it.
                                    playlistExpander.created = playlist.created;
                                    playlistExpander.modified = playlist.modified;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.description = playlist.description;

                                    // The four arrays are passed as parallel lists of files,
                                    // titles, descriptions and track types. build produces the new
                                    // playlist.
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancellation during expand takes precedence over any playlist that was
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();

                            i.setAction("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one before the
                            // PLAYLIST_EXPANDED broadcast goes out.
                            currentPlaylist = expandedPlaylist;

                            i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(i);
                        }

                        // The save runs after the expanded broadcast. The stored status then moves
                        // from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filePathName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist is available, so the error carries neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }

            else if ("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or path is
                // missing.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
            }

            else if ("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued. CANCEL therefore
            // takes effect at once, even while the worker is busy with an earlier job.
            if ("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any expander that is
                // still active.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, which does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
