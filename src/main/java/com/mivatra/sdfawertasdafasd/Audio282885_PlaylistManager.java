/*
 * Runs playlist requests sent as intents: it loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves it, reporting each outcome as a broadcast.
 * onHandleIntent takes LOAD, EXPAND and SAVE one at a time on the worker thread. onStartCommand
 * sees CANCEL on the main thread and flags the running loader or expander. The requests share the
 * static currentPlaylist, which a successful load or expand sets and which EXPAND and SAVE read,
 * so a LOAD or a setCurrentPlaylist call must come first. setStatus keeps the status in a field
 * and in shared preferences, where readStatus and the is… helpers read it from other components.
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
 * Playlist manager service class.
 *
 * Loads, expands and saves playlists. Being an IntentService,
 * every request is handled on the worker thread that
 * IntentService creates.
 *
 * The static field "currentPlaylist" holds the playlist last
 * loaded or expanded by the service. Clients read it once they
 * receive a "loaded" or "expanded" broadcast.
 * The current status is kept in the shared preferences so that
 * clients can query it at any time.
 */
public class Audio282885_PlaylistManager extends IntentService
{

    /**
     * Holds the loader of the current load or save; each call replaces it. It is volatile because
     * onStartCommand and onDestroy set its state from the main thread while the worker thread uses
     * it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Holds the expander created for the latest EXPAND request; onStartCommand and onDestroy may
     * call cancel() on it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it lives beyond one service instance and can be shared with clients through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus and is UNKNOWN until the first call; broadcast
     * extras and onDestroy read this field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after the file is read, and EXPAND
     * checks it before any resources are read.
     */
    private volatile boolean cancelled;

    /**
     * Gives clients access to the playlist last loaded
     * or expanded by the service.
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the header first and reads the body only when the stored timestamp is fresh enough.
     * Returns null when the file is stale, missing, cancelled, failed or unreadable. After a
     * cancelled header read the status is left as the caller set it.
     */
    private Playlist loadPlaylist( String fileName,
            long maxAgeMilliSecs )
    {
        Playlist result = null;
        // A new loader for each call lets a CANCEL that arrives now reach the file being read, not
        // a loader from an earlier request.
        fileStore = new Playlist.PlaylistLoader();
        if ( fileStore != null ) {
            try {
                // Taken before reading, so the age is measured from the start of the request and
                // reading time does not count.
                final long now = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if ( !fileStore.isCancelled()
                    && !fileStore.hasFailed())
                {
                    long timeLoaded = fileStore.lastModified;
                    final long age = now
                            - timeLoaded;
                    // A maxAgeMilliSecs of zero or less turns the check off. A negative age,
                    // meaning the stored time lies in the future, also counts as stale. Example
                    // with the 24-hour default of 86400000: a timestamp 90000000 ms old gives
                    // STALE and null, while one 3600000 ms old reads the body and gives FRESH.
                    if ( ( maxAgeMilliSecs > 0 )
                            && ( ( age < 0 ) || ( age
                            > maxAgeMilliSecs ) ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else {
                        // Only this branch reads the playlist body, so a stale file costs a header
                        // read alone.
                        result = fileStore.getPlaylist(this);
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
                else if ( fileStore.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException ex ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException ex ) {
                ex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return result;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so any component with a
     * ContextWrapper can query it while the service is not running. It returns UNKNOWN when the
     * key is absent. Enum.valueOf throws IllegalArgumentException if the stored text names no
     * constant.
     */
    static PlaylistStatus readStatus(
            ContextWrapper cw )
    {
        // Retrieve current status of playlist (persistent)
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager",
                Context.MODE_PRIVATE );
        if ( ( sharedPreferences != null )
                && sharedPreferences.contains( "STATUS") )
        {
            result =
                    PlaylistStatus.valueOf(
                    sharedPreferences.getString( "STATUS",
                    PlaylistStatus.UNKNOWN.name() ) );
        }
        return result;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE request will use, without a
     * LOAD.
     */
    static void setCurrentPlaylist(
            Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the save and goes straight to
     * ERROR_SAVING and an error broadcast that carries whatever file name was given.
     */
    private void savePlaylist(
            Playlist thePlaylist, String fileName )
    {
        Playlist playlist = thePlaylist;
        String filename = fileName;
        boolean error = true;
        if ( playlist != null && filename != null &&
                !"".equals(filename))
        {
            // SAVING is stored before writing; onDestroy reads this status and leaves the loader
            // alone while a save is running.
            setStatus( PlaylistStatus.SAVING );
            fileStore = new Playlist.PlaylistLoader(playlist);
            if ( fileStore == null )
            {
                return;
            }
            try
            {
                fileStore.save(this, filename);
                setStatus( PlaylistStatus.SAVED );
                // error is cleared only after save returned normally; an IOException leaves it
                // true, which leads to ERROR_SAVING below.
                error = false;
                // The SAVED broadcast carries the file name so receivers can tell which save
                // finished.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivatra.sdfawertasdafasd.Audio282885." +
                        "PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.mivatra.sdfawertasdafasd." +
                        "PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        if ( error )
        {
            setStatus(PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Sets the field first, then stores the name in preferences. commit() writes synchronously,
     * which is acceptable on the worker thread, and readStatus sees the new value as soon as it
     * returns.
     */
    private void setStatus(
            PlaylistStatus newStatus )
    {
        this.status = newStatus;

        // Store status (persistent)
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager",
                Context.MODE_PRIVATE);
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if ( editor != null ) {
                editor.putString(
                        "STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the status field as it is at call time, so every caller sets the
     * status first. Example: a cancelled expand sends ERROR with STATUS CANCELLED_EXPANDING and a
     * PLAYLIST_ID extra but no FILENAME.
     */
    private void broadcastError( String filename,
            String playlistId )
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivatra.sdfawertasdafasd.Audio282885." +
                "PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivatra.sdfawertasdafasd." +
                "PlaylistManager.extra.STATUS", status.name());
        // File name and playlist id are added only when non-null, so receivers must allow for
        // either extra to be missing.
        if ( filename != null )
        {
            broadcastIntent.putExtra(
                    "com.mivatra.sdfawertasdafasd." +
                    "PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null )
        {
            broadcastIntent.putExtra(
                    "com.mivatra.sdfawertasdafasd." +
                    "PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored status, not the instance field, so they work from outside the
     * service.
     */
    static boolean isExpanding( ContextWrapper cw )
    {
        return ( readStatus( cw ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw );
        return ( status == PlaylistStatus.LOADING )
                || ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw );
        return ( status == PlaylistStatus.SAVING )
                || ( status == PlaylistStatus.EXPANDING );
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio282885_PlaylistManager()
    {
        super("Audio282885_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Flag a running loader as cancelled, unless it is saving
        if ( status != PlaylistStatus.SAVING
                && fileStore != null )
        {
            if ( fileStore.isRunning()
                    || fileStore.isPending() )
            {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, a running or pending expander is cancelled whatever the current
        // status is.
        if ( expander != null )
        {
            if ( expander.isRunning()
                    || expander.isPending() )
            {
                expander.cancel();
            }
        }
        // And always call superclass
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(
            Intent intent )
    {
        // A null intent, or an action that matches none of the branches, does nothing.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ( "com.mivatra.sdfawertasdafasd.Audio282885." +
                    "PlaylistManager.action.LOAD" ).equals( action ) )
            {
                // LOADING is stored before the file is touched, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra(
                        "com.mivatra.sdfawertasdafasd." +
                        "PlaylistManager.extra.FILENAME");
                // Without the extra, files older than 24 hours are stale; passing 0 or a negative
                // value turns the age check off in loadPlaylist.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(
                        "com.mivatra.sdfawertasdafasd." +
                        "PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L); // 24 hours
                Playlist playlist;
                if ( ( filename != null )
                        && !"".equals(filename) ) {
                    playlist = loadPlaylist(filename,
                            maxAgeMilliSecs);
                    // Cancellation is checked only after loadPlaylist returns. If CANCEL arrived
                    // at any point, even a playlist that loaded is discarded and the status
                    // becomes CANCELLED_LOADING.
                    if ( !cancelled
                            && ( ( fileStore == null )
                            || !fileStore.isCancelled() )
                            && ( ( expander == null )
                            || !expander.isCancelled() ) )
                    {
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                final Intent broadcastIntent =
                                        new Intent();
                                broadcastIntent.setAction(
                                        "com.mivatra.sdfawertasdafasd.Audio282885." +
                                        "PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.mivatra.sdfawertasdafasd." +
                                        "PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Here the load returned null. The STATUS extra tells receivers why:
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent.setAction(
                                    "com.mivatra.sdfawertasdafasd.Audio282885." +
                                    "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.mivatra.sdfawertasdafasd." +
                                    "PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.mivatra.sdfawertasdafasd." +
                                    "PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                }
                else {
                    // A missing or empty file name fails at once with ERROR_LOADING, without
                    // creating a loader.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ( ( "com.mivatra.sdfawertasdafasd.Audio282885." +
                    "PlaylistManager.action.EXPAND" ).equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = null;

                // A local copy of the static field keeps the source fixed for this request even if
                // setCurrentPlaylist is called meanwhile.
                Playlist anonPlaylist = currentPlaylist;
                if ( anonPlaylist != null ) {
                    String playlistId = anonPlaylist.id;
                    // Each resource id defaults to 0 when the extra is missing;
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    final int filesResId = intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd." +
                            "PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd." +
                            "PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd." +
                            "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd." +
                            "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename =
                            intent.getStringExtra(
                            "com.mivatra.sdfawertasdafasd." +
                            "PlaylistManager.extra.FILENAME");
                    // A null file name is not excluded here. With the flag set it reaches
                    // savePlaylist, which answers ERROR_SAVING.
                    boolean autoSave =
                            ( !"".equals(filename)) &&
                            intent.getBooleanExtra(
                            "com.mivatra.sdfawertasdafasd." +
                            "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // A CANCEL that came before this point ends the request before any resources
                    // are read.
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, anonPlaylist.id );
                        return;
                    }
                    else
                    if ( anonPlaylist != null ) {
                        final Resources resources = getResources();
                        if ( resources != null ) {

                            // The expander gets the id and name of the current playlist and copies
                            // its other metadata through fields. expand then takes the four
                            // parallel resource arrays, and build() produces the resulting
                            // playlist.
                            expander = new Playlist.PlaylistExpander(
                                    anonPlaylist.id,
                                    anonPlaylist.name);
                            if ( expander != null ) {

                                final String[]
                                        files =
                                        resources.getStringArray(
                                        filesResId);
                                final String[]
                                        titles =
                                        resources.getStringArray(
                                        titlesResId);
                                final String[]
                                        descriptions =
                                        resources.getStringArray(
                                        descriptionsResId);
                                final String[]
                                        trackTypes =
                                        resources.getStringArray(
                                        trackTypesResId);
                                expander.description =
                                        anonPlaylist.description;
                                expander.source =
                                        anonPlaylist.source;
                                expander.author =
                                        anonPlaylist.author;
                                expander.created =
                                        anonPlaylist.created;
                                playlist = expander.expand(
                                        files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check for and handle error, considering expander
                    // could be null, too...
                    if ( ( expander != null ) && expander.isCancelled() )
                    {
                        // A cancelled expander wins even when a playlist was built; that playlist
                        // is dropped and currentPlaylist stays unchanged.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else
                    if ( playlist != null ) {
                        // EXPANDED is stored and broadcast before the optional save, which then
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        if ( playlist != null )
                        {
                            final Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent.setAction(
                                    "com.mivatra.sdfawertasdafasd.Audio282885." +
                                    "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.mivatra.sdfawertasdafasd." +
                                    "PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if ( autoSave )
                        {
                            savePlaylist(playlist,
                                    filename);
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries only the status, with
                    // no file name or id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ( "com.mivatra.sdfawertasdafasd.Audio282885." +
                    "PlaylistManager.action.SAVE" ).equals( action ) )
            {
                // Saves whatever currentPlaylist holds when this request runs; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(
                        "com.mivatra.sdfawertasdafasd." +
                        "PlaylistManager.extra.FILENAME") );
            }
            else if ( ( "com.mivatra.sdfawertasdafasd.Audio282885." +
                    "PlaylistManager.action.CANCEL" ).equals( action ) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(
            Intent startIntent, int flags,
            int startId )
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while another request is still being handled on the worker thread.
        if ( ( startIntent != null )
                && ( "com.mivatra.sdfawertasdafasd." +
                "Audio282885.PlaylistManager.action.CANCEL" ).equals(
                startIntent.getAction()) )
        {
            cancelled = true;
            // flag the loader and expander as cancelled, too
            if ( fileStore != null )
            {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expander != null )
            {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation pass.
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent and returns the start mode.
        return super.onStartCommand( startIntent, flags, startId );
    }
}
