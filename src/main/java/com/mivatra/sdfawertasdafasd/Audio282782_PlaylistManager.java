/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. The most recent loaded or expanded playlist is kept in a
 * static field that callers and later requests share. A status value is written to a private
 * SharedPreferences file so other components can read it through the static helpers without
 * holding the service. LOAD fills the shared playlist, EXPAND builds a new one from it plus four
 * string-array resources, and SAVE writes it out, so EXPAND and SAVE expect an earlier LOAD or
 * setCurrentPlaylist call. CANCEL is handled on the main thread, and it marks the running loader
 * and expander so the worker can see the cancel between steps.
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

public class Audio282782_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance: a successful LOAD or EXPAND replaces it,
     * setCurrentPlaylist sets it directly, and EXPAND and SAVE read it as their input.
     */
    private static Playlist                 currentPlaylist;

    /**
     * Volatile because the worker thread writes these four fields while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus                     status;
    /**
     * Set only by the CANCEL action and checked by LOAD and EXPAND; nothing shown sets it back to
     * false on this instance.
     */
    private volatile boolean                            cancelled;
    private volatile Playlist.PlaylistLoader            store;
    private volatile Playlist.PlaylistExpander          builder;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not the instance field, so it answers from any component even
     * when no service instance exists.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A missing key gives UNKNOWN. A stored value that matches no enum name makes valueOf throw
     * IllegalArgumentException. For example, a stored "FRESH" returns FRESH.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Sets the in-memory field first, because broadcastError and the not-loaded broadcast read it,
     * and then persists it. commit writes synchronously, so getStatus already sees the new value
     * when this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(
                        "STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Every error broadcast carries the current status so receivers can tell the cause apart. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    /**
     * Returns null unless the file is fresh enough and was read. In that case the status shows
     * why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel in load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader is created for every load and stored in the field, so a CANCEL or
        // onDestroy acts on the loader that is running now.
        this.store = new Playlist.PlaylistLoader();

        if (this.store != null) {
            try {
                // Captured before load, so time spent preparing does not count toward the age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);

                // If the loader was cancelled without failing, neither branch runs, so the status
                // is left unchanged and null is returned.
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    // With the default limit of 86400000 ms, a file last modified 90000000 ms
                    // before now is STALE. A file with a future timestamp gives a negative age and
                    // is also STALE. A limit of zero or less skips the check.
                    long age = now - this.store.lastModified;

                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        // Playlist too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // This handler must come before the IOException one because FileNotFoundException
                // is a subclass of IOException, and the order keeps NOT_FOUND distinct from
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported as ERROR_SAVING before any loader is created, so the store
        // field keeps whatever it held before.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The store is replaced with a loader that wraps the playlist. While the status is SAVING,
        // onDestroy leaves this loader alone so the write is not cut off.
        this.store = new Playlist.PlaylistLoader(playlist);

        if (this.store == null) {
            return;
        }

        try {
            this.store.save(this, filename);
            // SAVED is set before the broadcast, so a receiver that queries getStatus sees the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            
            Intent intent = new Intent();
            intent.setAction(
                    "com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * IntentService needs a no-argument constructor so Android can create the service, and the
     * name is used for its worker thread. Only the in-memory status starts as UNKNOWN; the
     * persisted value is not touched.
     */
    public Audio282782_PlaylistManager() {
        super("Audio282782_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, and only when the status is not
        // SAVING and the loader is pending or running. The expander is cancelled whatever the
        // status is.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.store != null && (this.store.isPending()
                    || this.store.isRunning())) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.builder != null && (this.builder.isRunning()
                || this.builder.isPending())) {
            this.builder.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
        // and expander while the worker is still busy with an earlier request. It still goes to
        // super, so CANCEL is also queued and does nothing in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Requests run one after another on the single worker thread, so the store and builder
            // fields belong to the request in progress or to the last one.
            final String action = intent.getAction();

            //
            // Handle each action type.
            //
            
            if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so an invalid request briefly
                // shows LOADING before it shows ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                long ageMillis = intent.getLongExtra(
                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, ageMillis);

                // Cancellation is detected three ways: the service flag, the loader state, or an
                // expander left over from an earlier EXPAND on this instance. Any of these reports
                // CANCELLED_LOADING, even if a playlist was read, and leaves currentPlaylist
                // unchanged.
                if (!this.cancelled
                        && (this.store == null || !this.store.isCancelled())
                        && (this.builder == null || !this.builder.isCancelled())) {
                    if (playlist != null) {
                        // Good playlist loaded, broadcast it.
                        if (playlist != null) {
                            Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(
                                    "com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentPlaylistLoaded.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            intentPlaylistLoaded.putExtra(
                                    "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                                    filename);
                            this.sendBroadcast(intentPlaylistLoaded);
                        }
                    }
                    else {
                        // No usable playlist, broadcast the status.
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(
                                "com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentPlaylistNotLoaded.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The status extra here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intentPlaylistNotLoaded.putExtra(
                                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS",
                                this.status.name());
                        intentPlaylistNotLoaded.putExtra(
                                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                                filename);
                        this.sendBroadcast(intentPlaylistNotLoaded);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // The shared playlist is copied once into source, so the expansion works from one
                // snapshot even if setCurrentPlaylist is called meanwhile. With no shared playlist
                // the request ends as ERROR_EXPANDING with no id.
                Playlist source = currentPlaylist;
                
                if (source != null) {
                    playlistId = source.id;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an id such as the
                    // default 0.
                    int filesId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) ? intent.getBooleanExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false) : false;
                    
                    Playlist playlist = null;
                    
                    // A cancel that arrived before the expansion started stops the request here
                    // without building anything.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        //
                        // Expand current playlist.
                        //
                        
                        Resources rx = getResources();

                        if (rx != null) {
                            // The expander is given the source id and name and, below, its folder,
                            // dates and description, so the expanded playlist keeps the source
                            // metadata while its tracks come from the resources.
                            this.builder = new Playlist.PlaylistExpander(
                                    source.id, source.name);
                            
                            if (this.builder != null) {
                                this.builder.folder = source.folder;
                                this.builder.created = source.created;
                                this.builder.description = source.description;
                                this.builder.modified = source.modified;
                                playlist = this.builder.expand(
                                        rx.getStringArray(filesId),
                                        rx.getStringArray(titlesId),
                                        rx.getStringArray(descriptionsId),
                                        rx.getStringArray(trackTypesId))
                                        .build();
                            }
                        }
                    }
                    
                    //
                    // Broadcast results.
                    //
                    
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set before the broadcast and before any save. With
                        // saveAfter, the status then moves on to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(
                                    "com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, the same as
                            // after a load.
                            currentPlaylist = playlist;
                            intentExpanded.putExtra(
                                    "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.sendBroadcast(intentExpanded);
                        }
                        
                        if (saveAfter) {
                            //
                            // Save expanded playlist.
                            //
                            
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when getResources returned null or the build produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist may at once replace SAVING with ERROR_SAVING if there is no shared
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(
                                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

}
