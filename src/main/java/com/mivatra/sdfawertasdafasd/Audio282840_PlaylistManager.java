/*
 * Loads, saves and expands a playlist on the IntentService worker thread, and keeps the current
 * playlist in a static field that callers read and replace through getPlaylist and setPlaylist.
 * Each step records a status through setStatus, which sets an instance field and also commits it
 * to shared preferences, so other components can poll it with the static getStatus helpers.
 * Outcomes are announced as broadcasts: loaded, not loaded, saved, expanded, or an error carrying
 * the status name. A CANCEL intent is acted on in onStartCommand on the main thread, where it sets
 * a flag and cancels the active loader or expander while onHandleIntent may still be running.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282840_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process: LOAD and EXPAND replace it on success, and SAVE and
     * EXPAND read it.
     */
    private static Playlist playlist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError sends whatever value it holds.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared in this instance; it is checked after a load
     * finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader and expander in use so that onStartCommand and onDestroy can cancel them
     * from the main thread; each load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio282840_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio282840_PlaylistManager");
    }


    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file's age is
     * within maxAgeMillisecs. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING; after a cancelled load the status stays LOADING. With the one-day
     * default of 86400000 ms, a file modified 25 hours ago has an age of 90000000 ms and is STALE.
     * A modification time in the future gives a negative age, which is also STALE unless the
     * maximum is non-positive.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so a slow load does not add to the computed
                // age of the file.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModCandidate = now - loader.lastModified;
                    // A non-positive maximum age accepts any saved playlist
                    if ((maxAgeMillisecs <= 0L) || ((lastModCandidate >= 0) && (lastModCandidate <= maxAgeMillisecs))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from other I/O errors, and
                // no stack trace is printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static void setPlaylist(Playlist candidate) {
        playlist = candidate;
    }

    static PlaylistStatus getStatus(ContextWrapper startingContext) {
        // Stays UNKNOWN when no operation has recorded a status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Mode 0 is MODE_PRIVATE; this preference name and the STATUS key must match the ones
        // setStatus writes.
        SharedPreferences prefs = startingContext.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager", 0);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper startingContext) {
        return getStatus(startingContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper startingContext) {
        PlaylistStatus status = getStatus(startingContext);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper startingContext) {
        PlaylistStatus status = getStatus(startingContext);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is on storage before the
                // broadcast that usually follows is sent.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist list, String fileName) {
        // A null list or a null or empty name gives ERROR_SAVING and an error broadcast; the file
        // name is added to that broadcast only when it is not null.
        if ((list == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader now wraps the list being saved, but onDestroy leaves it running while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(list);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, which is why every caller sets the status before
        // calling this.
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
        if (playlistID != null)
            intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(intent);

    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled by setting its state directly, except while the
        // status is SAVING; the expander is cancelled regardless of status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so a CANCEL
            // reaches a loader or expander that an earlier intent is still using; the intent is
            // still passed to super and later reaches onHandleIntent, where it does nothing.
            if ("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            boolean enhance = false;
            if ("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the extras are checked, so a missing name still moves
                // the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day, 86400000 ms, when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist candidate = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that loaded
                    // completely is still discarded after a CANCEL.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (candidate != null) {
                        if (candidate != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // of PLAYLIST_LOADED can call getPlaylist and get the new list.
                            Audio282840_PlaylistManager.setPlaylist(candidate);
                            newIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(newIntent);
                        }
                    }
                    else {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded, for example STALE
                        // or NOT_FOUND as set by loadPlaylist.
                        newIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(newIntent);
                    }
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever playlist is currently held; if none is held, savePlaylist
                // reports ERROR_SAVING.
                Playlist list = Audio282840_PlaylistManager.getPlaylist();
                savePlaylist(list, fileName);
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                String playlistID = null;

                Playlist list = Audio282840_PlaylistManager.getPlaylist();

                if (list != null) {
                    // The ID is kept separately so the broadcasts below can name the playlist that
                    // was expanded.
                    playlistID = list.id;
                    int filesID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");

                    // A null file name passes this check, so saving may be requested and
                    // savePlaylist then rejects the name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        enhance = intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    }
                    else {
                        if (list != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the ID, name and metadata of the current
                                // playlist, so the expanded list keeps them.
                                expander = new Playlist.PlaylistExpander(list.id, list.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesID);
                                    String[] titles = resources.getStringArray(titlesID);
                                    String[] descriptions = resources.getStringArray(descriptionsID);
                                    String[] types = resources.getStringArray(trackTypesID);

                                    expander.author = list.author;
                                    expander.description = list.description;
                                    expander.created = list.created;
                                    expander.modified = list.modified;
                                    // The four resource arrays give the tracks' files, titles,
                                    // descriptions and types, and build produces the new playlist.
                                    result = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Cancellation during expansion takes precedence over a result that was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static playlist is replaced before
                            // PLAYLIST_EXPANDED is sent.
                            Audio282840_PlaylistManager.setPlaylist(result);
                            newIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(newIntent);
                        }
                        if (enhance) {
                            // The status then moves from EXPANDED to SAVING and ends as SAVED or
                            // ERROR_SAVING, with a second broadcast.
                            savePlaylist(result, fileName);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
