/*
 * Runs playlist loading, expansion and saving on the background thread of an IntentService, driven
 * by intents whose actions share the KEY prefix. onHandleIntent handles one LOAD, EXPAND or SAVE
 * request at a time and ends each by sending a broadcast. Every status change goes through
 * setStatus, which both holds it in a field and writes it to private shared preferences, so the
 * static getStatus and the isLoading/isSaving/isExpanding checks can read it from other
 * components. The loaded or expanded playlist is kept in a static field, so EXPAND and SAVE act on
 * whatever an earlier LOAD or EXPAND left there. CANCEL is acted on in onStartCommand rather than
 * queued, and it reaches in-progress work through the loader and expander fields.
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
 * This class asynchronously loads, expands and saves playlist data. The
 * current status is kept in the shared preferences and reported through
 * broadcasts.
 */
public class Audio282881_PlaylistManager extends IntentService {
    /*
     * Playlists that are older than this are treated as stale
     */
    // This value is in milliseconds
    private final static long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

    /**
     * Serves both as the prefix of every action and broadcast name and as the name of the shared
     * preferences file that holds the status.
     */
    private final static String KEY = "com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager";
    private final static String ACTION_LOAD = KEY + ".action.LOAD";
    private final static String ACTION_EXPAND = KEY + ".action.EXPAND";
    private final static String ACTION_CANCEL = KEY + ".action.CANCEL";
    private final static String ACTION_SAVE = KEY + ".action.SAVE";

    private final static String BROADCAST_PLAYLIST_LOADED = KEY + ".broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = KEY + ".broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = KEY + ".broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = KEY + ".broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = KEY + ".broadcast.ERROR";

    /**
     * Extras use their own prefix, distinct from KEY, so senders must use these exact strings.
     */
    private final static String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; this is how a cancel reaches the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a CANCEL intent and checked by LOAD after loading and by EXPAND before expanding.
     */
    private volatile boolean cancelled = false;

    public Audio282881_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super(Audio282881_PlaylistManager.class.getSimpleName());
    }

    /**
     * Is null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; the status tells which.
     * After a cancelled open, the status stays at whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // if the maxAge is greater than 0, then don't allow playlists that are
        // older than the maxAge to be loaded.
        Playlist ret = null;
        // Kept in the field, not a local, so a cancel arriving during load() can mark it
        // CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // At this point we're on the task thread.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // the loading was cancelled or failed. Only a failure is reported here
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // The time is read before load(), so a slow load does not add to the age. For
                    // example, with maxAge 86400000 and a file modified 90000000 ms earlier, age
                    // exceeds maxAge and the result is STALE. A negative age, from a modification
                    // time in the future, is also STALE. A maxAge of 0 or less turns the check
                    // off.
                    long age = now - loader.lastModified;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status is set to FRESH only on this path, which is the only one that
                        // returns a non-null playlist.
                        ret = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException error) {
                // The catch for FileNotFoundException must come before the one for IOException,
                // its superclass. That way a missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                error.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // read the last saved status from the shared preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the file that setStatus writes. A missing key gives UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // The stored string is always written from status.name(), so valueOf turns it back
                // into the same constant.
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing, or the save
     * throws, the method ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader only to write it. Storing it in the field is why
            // onDestroy checks for SAVING before marking the loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(saved);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(KEY, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so a getStatus call made
                // after it returns already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of error from this status name, for example ERROR_SAVING or
        // CANCELLED_LOADING. The filename and id extras are added only when known.
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so an expansion reports true
        // for both checks.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled, so a save in progress runs to the end.
        // The expander is cancelled whatever the status.
        if ((this.status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // replaces the earlier status.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, the default limit applies. Passing 0 or less accepts a
                // playlist of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation overrides whatever loadPlaylist returned. The expander field
                    // can still hold one from an earlier EXPAND in this instance, and a cancelled
                    // one there also makes this load report as cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries the reason set in loadPlaylist.
                            notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoaded);
                        } else {
                            if (playlist != null) {
                                // If the data was loaded, keep it and
                                // broadcast an intent
                                Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loaded);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expansion = null;
                // Expansion works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist. Without one, it goes to ERROR_EXPANDING below.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // This Intent requests expansion of a playlist.
                    int mediaFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving after expansion. A null one still passes
                    // this check, and savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion began stops the work here, before any
                    // resources are read.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] mediaFiles = r.getStringArray(mediaFilesId);
                                    String[] titles = r.getStringArray(titlesId);
                                    String[] descriptions = r.getStringArray(descriptionsId);
                                    String[] trackTypes = r.getStringArray(trackTypesId);
                                    // The source metadata is copied, so the expanded playlist
                                    // keeps the original's source, dates and author.
                                    expander.source = playlist.source;
                                    expander.created = playlist.created;
                                    expander.modified = playlist.modified;
                                    expander.author = playlist.author;
                                    expansion = expander.expand(mediaFiles, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expansion == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expansion != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expansion replaces the static playlist before the broadcast, so
                            // a later SAVE writes the expanded version.
                            currentPlaylist = expansion;
                            result.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                            sendBroadcast(result);
                        }
                        // If requested, save the expanded playlist
                        if (saveAfter) {
                            // Runs in the same request, so the status goes from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            savePlaylist(expansion, filename);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment; savePlaylist reports an error
                // if there is none.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // at once instead of waiting behind the request being handled.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to IntentService, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
