/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time on the worker thread
 * in onHandleIntent. LOAD and EXPAND keep their result in a static field that the rest of the
 * package shares. Each step records a status both in a field and in private shared preferences, so
 * the static query helpers can tell other components whether work is under way. CANCEL is picked
 * up earlier, in onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282863_PlaylistManager extends IntentService {
    /**
     * Shared across service instances. LOAD and EXPAND replace it on success, SAVE and EXPAND read
     * it, and package code can read or set it through the static accessors.
     */
    private static Playlist currentPlaylist=null;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. It holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader=null;
    private volatile Playlist.PlaylistExpander expander=null;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared. LOAD checks it after
     * loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled=false;

    /**
     * Last status set through setStatus. broadcastError and PLAYLIST_NOT_LOADED report its name,
     * so it must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * young enough. Otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result=null;

        loader=new Playlist.PlaylistLoader();

        if (loader!=null) {
            try {
                // Holds the time before loading; after loading it becomes the file's age measured
                // against the loader's lastModified.
                long age=System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    age=age-loader.lastModified;

                    // A zero or negative maxAgeMillis turns the age check off. With the one-day
                    // default of 86400000, a file modified two hours earlier has age 7200000 and
                    // loads as FRESH. A file with a future timestamp gets a negative age and
                    // counts as STALE.
                    if (maxAgeMillis<=0 || (age>=0 && age<=maxAgeMillis)) {
                        result=loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);            }
        }

        return result;
    }


    /**
     * Reads the status last committed by setStatus from any context, and returns UNKNOWN when
     * nothing has been stored. A stored string that is not an enum constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus result=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs!=null && prefs.contains("STATUS")) {
            String statusStr=prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                    result=PlaylistStatus.valueOf(statusStr);
        }

        return  result;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    /**
     * Saves through a loader wrapping the playlist. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends the error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist!=null && filename!=null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader=new Playlist.PlaylistLoader(playlist);

            if (loader!=null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent il=new Intent();

                    il.setAction("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    il.addCategory(Intent.CATEGORY_DEFAULT);
                    il.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",filename);

                    sendBroadcast(il);
                    // Returning here keeps the success path from reaching the error status and
                    // broadcast below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }


    /**
     * commit writes synchronously, so the stored status is visible to the static query helpers as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status=newStatus;

        SharedPreferences prefs=getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();

            if (editor!=null) {
                editor.putString("STATUS",newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the ERROR broadcast carrying the current status name, which tells receivers which step
     * failed or was cancelled. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent il=new Intent();

        il.setAction("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.broadcast.ERROR");
        il.addCategory(Intent.CATEGORY_DEFAULT);
        il.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());

        if (filename!=null)
            il.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",filename);

        if (playlistId!=null)
            il.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID",playlistId);

        sendBroadcast(il);
    }


    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context)==PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status rather than the field, so they also work from contexts
     * outside the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus=getStoredStatus(context);


        return (storedStatus==PlaylistStatus.LOADING
                || storedStatus==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus=getStoredStatus(context);

        return (storedStatus==PlaylistStatus.SAVING
                || storedStatus==PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService uses the given name for its worker thread.
     */
    public Audio282863_PlaylistManager () {
        super("Audio282863_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled when the service is destroyed, except
        // during SAVING, so a save under way is not flagged. A running or pending expander is
        // cancelled either way.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
            loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander!=null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD,
     * EXPAND or SAVE waits for any earlier one to finish.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent!=null) {
            final String action=intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename=intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");

                // Without this extra, a playlist older than one day is treated as STALE.
                long maxAgeMillis=intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename !=null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel raised while loading, through the flag or on the loader, or a
                    // cancelled expander left from an earlier expand, turns any result into
                    // CANCELLED_LOADING.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {

                        if (playlist!=null) {
                            if (playlist!=null) {
                                Intent il=new Intent();

                                il.setAction("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                il.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist =playlist;

                                il.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",filename);

                                sendBroadcast(il);
                            }
                        } else {
                            // The status extra gives the reason set by loadPlaylist, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent il=new Intent();

                            il.setAction("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            il.addCategory(Intent.CATEGORY_DEFAULT);
                            il.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS",status.name());
                            il.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",filename);

                            sendBroadcast(il);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                   }

                } else {
                    // A missing or empty filename fails the load without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or an earlier EXPAND left in the static field.
                Playlist playlist = currentPlaylist;

                if (playlist!=null) {
                    // The id is kept aside for the error broadcasts sent after expansion.
                    String playlistId=playlist.id;

                    // Each extra names a string-array resource, and the four arrays are handed to
                    // the expander together.
                    int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);;
                    int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);;
                    int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    Resources resources = null;

                    String filename=intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");

                    boolean saveAfterExpanding=false;

                    // Only a non-empty filename lets the save flag be read; an empty one leaves
                    // saveAfterExpanding false.
                    if (!"".equals(filename))
                        saveAfterExpanding=intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    } else if (playlist!=null && (resources = getResources())!=null) {
                        expander=new Playlist.PlaylistExpander(playlist.id,playlist.name);

                        if (expander!=null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander is built from the source playlist's id and name, and
                            // these copies carry its remaining metadata into the expanded
                            // playlist.
                            expander.author = playlist.author;
                            expander.created = playlist.created;
                            expander.modified = playlist.modified;
                            expander.description = playlist.description;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation is checked first, so a playlist built before the cancel landed
                    // is discarded rather than published.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist!=null) {
                            Intent il=new Intent();

                            il.setAction("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            il.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the static current one before the
                            // broadcast is sent.
                            currentPlaylist =expandedPlaylist;

                            il.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);

                            sendBroadcast(il);
                        }

                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist,filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename=intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");

                // SAVE writes the static current playlist. If none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave=currentPlaylist;

                savePlaylist(playlistToSave,filename);

            } else if ("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so CANCEL can reach
     * a loader or expander the worker thread is still running. The intent is still passed to super
     * and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent!=null) {
            final String action=intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282863.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled=true;

                if (loader!=null)
                    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander!=null)
                    expander.cancel();

                // stopSelf ends the service, and onDestroy then cancels anything still running or
                // pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
