package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that handles load, expand and save intents one at a time on a worker thread,
 * and persists its status to shared preferences.
 */
public class Audio282815_PlaylistManager extends IntentService {
    /**
     * volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL and never cleared in this class, so every later intent handled by
     * the same instance sees it as true.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and is shared by load, expand and
     * save.
     */
    private static Playlist currentPlaylist;

    public Audio282815_PlaylistManager() {
        super("Audio282815_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Handle action LoadPlaylist in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String localPlaylistFileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Load playlist from local store.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long currentTimestamp = System.currentTimeMillis();
                playlistStore.load(this, localPlaylistFileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAge = currentTimestamp - playlistStore.lastModified;
                    // A maxAgeMillis of zero or less turns the age check off. A negative age,
                    // meaning a stored timestamp in the future, counts as stale. With the default
                    // of 86,400,000 ms, a file 90,000,000 ms old is stale, so no playlist is
                    // returned.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // If the playlist is stale according to the maximum allowed age, note its stale status.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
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
     * Get playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus playlistStatus;
        playlistStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. The preferences name and the "STATUS" key must match setStatus.
        prefs = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws for a stored name that is no longer a constant, so renaming
            // PlaylistStatus constants breaks reading previously saved status.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Handle action SavePlaylist in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String localPlaylistFileName) {
        // A null playlist or a null or empty name fails at once, with no playlist ID in the error
        // broadcast.
        if (playlist == null || 
                localPlaylistFileName == null || 
                "".equals(localPlaylistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING); 
            broadcastError(localPlaylistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        try {
            if (playlistStore != null) {
                playlistStore.save(this, localPlaylistFileName);
            } else {
                return;
            }
            // SAVED is set only after save returns without an exception.
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent;
            localIntent = new Intent();
            localIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", localPlaylistFileName);
            sendBroadcast(localIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(localPlaylistFileName, null);
        }
    }

    /**
     * Save playlist manager state.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so getStatus in other components sees the new value before any broadcast that follows.
        this.status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", playlistStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast a playlist manager error.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent;
        localIntent = new Intent();
        localIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set last, so callers set the status before calling.
        localIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            localIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(localIntent);
        return;
    }

    /**
     * Check whether the playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads persisted status rather than the instance field, so callers need no running
        // service.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING ? true : false;
    }

    /**
     * Check whether the playlist manager is loading or expanding playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false;
    }

    /**
     * Check whether the playlist manager is saving or expanding playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false;
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Called by the system to notify a Service that it is no longer being used.
     */
    @Override
    public void onDestroy() {
        // Stop load playlist if in process, unless the playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Stop expand playlist if in process.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handle intent messages.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, and every branch below
                // replaces it with an outcome.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over a successful read: a loaded playlist is discarded and
                    // CANCELLED_LOADING is reported instead.
                    if (cancelled || 
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Loading or expanding has been cancelled during the loading. Ignore the loaded playlist
                        // and notify of cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING); 
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // The playlist was loaded. Notify of completed load.
                        Intent localIntent;
                        localIntent = new Intent();
                        localIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast so receivers
                        // calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName); 
                        sendBroadcast(localIntent);
                    } else {
                        Intent localIntent;
                        localIntent = new Intent();
                        localIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING); // null or empty file name
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The default of 0 is never a valid resource ID, so getStringArray fails
                    // unless all four array extras are supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String localPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // This is true only when the flag is set and the name is not empty. A missing
                    // name gives null here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(localPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                // These fields are not taken by the expander constructor, so they
                                // are copied across by hand.
                                playlistExpander.created = playlist.created;
                                playlistExpander.modified = playlist.modified;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, 
                                        trackTypeNames).build();                                
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expansion has been cancelled. Notify of cancellation. 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Expansion is complete. 
                        setStatus(PlaylistStatus.EXPANDED); 
                        if (expandedPlaylist != null) {
                            // Notify.
                            Intent localIntent;
                            localIntent = new Intent();
                            localIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id); 
                            sendBroadcast(localIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, localPlaylistFileName);
                        }
                    } else {
                        // Notify of error in expanding.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Notify that there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String localPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, localPlaylistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Handle the cancel action as soon as it arrives, then pass the intent on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so a cancel
                // reaches a load or expansion already running on the worker thread instead of
                // waiting behind it.
                cancelled = true;
                // Cancel the playlist loader.
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel the playlist expansion.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also runs the cancellation in onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action to load a playlist.
     */
    public static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.action.LOAD";
    /**
     * Extra containing the name of a file to load or save the playlist. 
     */
    public static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
    /**
     * Extra containing the maximum allowed age for the playlist. 
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Action to expand a playlist.
     */
    public static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.action.EXPAND";
    /**
     * Extra containing the ID of a resource containing the file names that make up the playlist. 
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra containing the ID of a resource containing the track titles of the playlist. 
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra containing the ID of a resource containing the track descriptions of the playlist. 
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra containing the ID of a resource containing the track type names of the playlist. 
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra containing the flag to set to let the playlist be saved after it is expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Action to save a playlist.
     */
    public static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.action.SAVE";

    /**
     * Action to cancel current activity
     */
    public static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.action.CANCEL";

}
