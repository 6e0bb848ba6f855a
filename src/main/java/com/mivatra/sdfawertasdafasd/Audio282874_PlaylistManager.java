/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, one
 * queued request at a time, and reports each outcome by broadcast. LOAD reads a file through a
 * Playlist.PlaylistLoader, rejects it if it is older than an age limit, and publishes it as the
 * static current playlist. EXPAND builds a new playlist from the current one's details and four
 * string-array resources, replaces the current playlist with it, and can save it. SAVE writes the
 * current playlist, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist call. Every
 * status change is stored in SharedPreferences so the static helpers can report progress to other
 * components, while CANCEL is handled on the main thread in onStartCommand.
 */
package com.mivatra.sdfawertasdafasd;

import static com.mivatra.sdfawertasdafasd.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282874_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; a new loader replaces it on every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request in onStartCommand and read by the worker thread in
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Static, so it outlives a service instance that stops once its queue is empty; EXPAND and
     * SAVE read it, and LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN when
     * nothing has been stored yet; valueOf throws IllegalArgumentException if the stored string
     * names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success the status becomes SAVED and
     * a PLAYLIST_SAVED broadcast goes out. A bad argument or an IOException falls through to
     * ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Keeping the loader in the field lets onDestroy see it; onDestroy leaves it alone
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(SAVED);
                    // Put out a broadcast to let clients know the playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                }
                catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }

    /**
     * EXPANDING counts as saving here too, because an EXPAND request can end by calling
     * savePlaylist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == EXPANDING);
    }

    public Audio282874_PlaylistManager() {
        super("Audio282874_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while a save is under way, so a write that has started
        // can finish. A running or pending expander is cancelled in every case.
        if (status != SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so CANCEL reaches
        // a loader or expander that the worker thread is still running. The CANCEL intent still
        // goes to super and reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancelled loader gives CANCELLED_LOADING here. loadPlaylist
                    // likewise skips reading in that case.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Any one of the three cancel signals wins over the load result, even a
                        // playlist that was read in full, and the current playlist is then left
                        // unchanged.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Put out a broadcast to let clients know the playlist has been loaded.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist gets the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(
                                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Playlist is null: the playlist file is missing, too old or could not be read.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status comes from loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(
                                    "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // A missing or empty filename skips loading and reports ERROR_LOADING with no
                    // filename extra.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(EXPANDING);
                // A local snapshot of the static field, so a later setCurrentPlaylist call cannot
                // change the base in the middle of an expansion.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // The four resource ids default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and nothing here
                    // catches it, so callers must supply all four ids.
                    final int filesResourceId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // An empty filename forces saveAfterExpanding to false. A missing filename is
                    // null, so "".equals(null) is false and the flag is still read; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel received before the expansion starts stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError((String) null, basePlaylist.id);
                        return;
                    }
                    else {
                        if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
                                        basePlaylist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(
                                            descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(
                                            trackTypesResourceId);
                                    // The expander copies the base playlist's descriptive fields;
                                    // the tracks come from the arrays alone.
                                    playlistExpander.created =
                                            basePlaylist.created;
                                    playlistExpander.modified =
                                            basePlaylist.modified;
                                    playlistExpander.description =
                                            basePlaylist.description;
                                    playlistExpander.author =
                                            basePlaylist.author;
                                    // Runs synchronously on the worker thread; onStartCommand or
                                    // onDestroy can cancel the expander meanwhile, and the check
                                    // below detects that.
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander's cancel flag is checked first, so a playlist built before the
                    // cancel took effect is dropped and does not replace the current one.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError((String) null, basePlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        if (expandedPlaylist != null) {
                            // Notify clients currentPlaylist contains the expanded playlist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers find the expanded playlist
                            // through getCurrentPlaylist.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(
                                    "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError((String) null, basePlaylistId);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(
                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist goes straight to ERROR_SAVING and an
                // ERROR broadcast.
                savePlaylist(currentPlaylist, filename);

            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.action.CANCEL".equals(action)) {
                // Don't do anything in this handler as cancellation is dealt with earlier by
                // onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled, did not fail and is young
     * enough; in every other case it returns null and leaves the reason in the status field. A
     * cancel without a failure sets no status here, so the status stays LOADING until
     * onHandleIntent sees the cancel and sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the file's age is measured from the start
                // of the request.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a file last modified 90000000 ms
                    // before the load started, the age 90000000 exceeds the limit and the status
                    // becomes STALE. A file timestamp later than the start gives a negative age,
                    // which is STALE unless the limit is zero or less.
                    final long fileAgeMillis = currentTimeMillis - playlistLoader.lastModified;
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(FRESH);
                    }
                    else {
                        setStatus(STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fileNotFoundException) {
                setStatus(NOT_FOUND);
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read it
        // straight after this call.
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call from another component sees
                // the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Takes its STATUS extra from the status field, so callers set the status first, as each call
     * in this class does. The filename and playlist id extras are added only when they are not
     * null.
     */
    private void broadcastError(final String file, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282874.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
        if (file != null) {
            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", file);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
