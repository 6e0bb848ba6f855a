/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * by broadcast. A load reads a file through Playlist.PlaylistLoader, rejects it when too old, and
 * on success stores it in the static currentPlaylist. An expand uses that current playlist as a
 * template and builds a new one from four string-array resources with Playlist.PlaylistExpander,
 * optionally saving it afterwards. A save writes the current playlist to a file. Progress is kept
 * in a status that is mirrored to shared preferences for the static query helpers. Cancel requests
 * arrive through onStartCommand, which sets flags that the worker checks after each step.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282828_PlaylistManager extends IntentService
{
    /**
     * Shared preferences file that setStatus writes and getStatus reads; the status is stored
     * under STATUS_KEY as the enum constant's name.
     */
    private static final String PREFS_FILE = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * call with intent extras EXTRA_FILENAME, EXTRA_FILES_RES_ID,
     * EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID
     * (and optionally) EXTRA_SAVE_AFTER_EXPANDING.
     */
    public static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.action.EXPAND";
    /** call with intent extras EXTRA_FILENAME (and optionally EXTRA_IF_STALE_MILLISECS). */
    public static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.action.LOAD";
    /** call with intent extras EXTRA_FILENAME. */
    public static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.action.SAVE";
    /** call without additional intent extras. */
    public static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.action.CANCEL";
    
    /**
     * expects a string
     */
    public static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
    /**
     * expects a string
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * expects the resource id of a string array
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
    /**
     * expects the resource id of a string array
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * expects the resource id of a string array
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * expects a long. If playlist is older than this value, won't be
     * loaded. Default is 24 hours * 60 minutes * 60 seconds * 1000 millisecs.
     */
    public static final String EXTRA_IF_STALE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * expects the resource id of a string array
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * expects a boolean
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * If there was a problem saving, loading or expanding, contains the current
     * playlist manager status at time of error.
     */
    public static final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
    
    /**
     * Every broadcast carries CATEGORY_DEFAULT. ERROR always carries EXTRA_STATUS and, depending
     * on the caller, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Static, so it outlives the service instance, which is destroyed once its queue is empty; a
     * later expand or save started on a new instance in the same process still finds the playlist
     * here.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Current status, also persisted to shared preferences so that other
     * components can check whether the manager is working.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the most recent operation. They are volatile because onStartCommand
     * and onDestroy run on the main thread and cancel them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request. Once it is true, every later load handled by this instance,
     * and every later expand that has a template, reports cancellation.
     */
    private volatile boolean cancelled;
    
    public Audio282828_PlaylistManager()
    {
        super("Audio282828_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Falls back to UNKNOWN when no status has been stored yet. The stored string is always
     * written by setStatus from an enum name, so valueOf can parse it.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here and, in isSaving, as saving, because an expand may end
     * by saving.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * shutdown any queries currently in progress
     */
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so a write in progress can finish. Only loads
        // that are pending or running are marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the single worker thread, one queued intent at a time in arrival order, so these
        // branches never overlap each other.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an
                // int, so the product does not overflow before it is widened to long.
                long maxAge = intent.getLongExtra(EXTRA_IF_STALE_MILLISECS, (24 * 60 * 60 * 1000));
                // A null filename goes into the error broadcast without EXTRA_FILENAME. An empty
                // one is added as an empty string.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel marks both the loader and any expander, so a cancellation is
                    // detected here whichever of them it reached.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success; a stale, missing
                            // or failed load leaves the previous one in place. The status is still
                            // FRESH, as set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist template = getCurrentPlaylist();
                if (template != null) {
                    // The id is captured before expanding, so error broadcasts can name the
                    // template even if currentPlaylist changes.
                    String templateId = template.id;
                    
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    boolean saveAfterExpanding = false;
                    
                    Playlist playlist = null;
                    // A missing id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, so the
                    // save flag is still read. savePlaylist then rejects the null name with
                    // ERROR_SAVING. Only an explicitly empty name skips the save.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // This catches only a cancel that arrived before expansion started; a cancel
                    // during expand() is checked after it returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }
                    else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes its id and name from the template, and the next
                            // lines copy the remaining metadata. expand() returns a builder whose
                            // build() produces the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(template.id, template.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.created = template.created;
                                expander.description = template.description;
                                expander.modified = template.modified;
                                expander.author = template.author;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (playlist != null) {
                        // The expanded playlist becomes currentPlaylist, so a later ACTION_SAVE
                        // writes it. The optional save afterwards moves the status from EXPANDED
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    // With no template there is nothing to expand, so a load or setCurrentPlaylist
                    // must come first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and performs its own null and empty checks on
                // both the playlist and the filename.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the CANCEL intent is queued, so flags set here
                // reach an operation already running on the worker. The intent itself is still
                // passed to super and does nothing when it is handled.
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // A cancelled load keeps the LOADING status here; onHandleIntent then sets
                // CANCELLED_LOADING. Only a failure sets ERROR_LOADING.
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    // nothing to return when cancelled or failed
                    playlist = null;
                    if (playlistStorage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // The time is taken before the load starts. With maxAge 86,400,000 and a file
                    // modified 25 hours earlier, age is 90,000,000, so the status becomes STALE
                    // and no playlist is returned. A future timestamp gives a negative age and is
                    // also stale. A maxAge of 0 or less disables the check.
                    long age = now - playlistStorage.lastModified;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // The error broadcast reports ERROR_SAVING, with the filename attached only when it is
        // non-null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist and replaces playlistStorage. With the status set to
        // SAVING, onDestroy does not mark it cancelled.
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage != null) {
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The field is set first and the preferences are committed synchronously, so getStatus in
     * other components sees the new value as soon as this returns. Blocking here is acceptable
     * because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The broadcast reports the status current at call time, so every caller sets the error status
     * before calling this.
     */
    private void broadcastError(String filename, String templateId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (templateId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, templateId);
        }
        sendBroadcast(broadcast);
    }
}
