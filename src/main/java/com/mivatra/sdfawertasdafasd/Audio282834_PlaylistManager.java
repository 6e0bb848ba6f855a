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
 * Intents are handled one at a time on a single worker thread, while CANCEL is seen in
 * onStartCommand on the main thread. The fields shared between the two threads are volatile for
 * that reason.
 */
public class Audio282834_PlaylistManager  extends IntentService
{
    /**
     * Static so the loaded or expanded playlist outlives this service instance, which stops once
     * its queue is empty. Receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED read it here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last value passed to setStatus. Other components read the copy stored in shared
     * preferences through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and flagged as cancelled from the main thread in onStartCommand
     * and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;


    public Audio282834_PlaylistManager()
    {
        super("Audio282834_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }   //  end getCurrentPlaylist() method
    
    /**
     * Returns UNKNOWN until setStatus has stored a value. A stored string that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

        // This preference file name must match the one in setStatus, or reads and writes go to
        // different files.
        SharedPreferences prefs = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager", Context.MODE_PRIVATE);

        if ( (prefs != null) && (prefs.contains("STATUS")) )
            resultStatus = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );

        return resultStatus;
    }   //  end getStatus(ContextWrapper) method

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }   //  end setCurrentPlaylist(Playlist) method

    /**
     * Builds a playlist only if the saved copy is young enough, and returns null otherwise with
     * STALE, NOT_FOUND or ERROR_LOADING recorded. A maxAgeInMillis of zero or less skips the age
     * check. A cancelled read leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis)
    {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the read, so a slow read does not count against the
                // playlist's age.
                long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if ( (! playlistLoader.isCancelled()) && (! playlistLoader.hasFailed()) )
                {
                    // With saved time 1,000 and current time 86,401,000, timeDiff is 86,400,000,
                    // exactly 24 h, which is still fresh under the default. A negative difference,
                    // where the saved time is ahead of the clock, counts as stale.
                    long timeDiff = currentTime - playlistLoader.lastModified;

                    if (maxAgeInMillis > 0)
                    {
                        if ( (timeDiff >= 0)  &&  (timeDiff <= maxAgeInMillis) )
                        {
                            result = playlistLoader.getPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                        }   //  end if:  PL is fresh
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }   //  end else:  PL is stale
                    }   //  end if:  max PL age is checked
                    else
                    {
                        result = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }   //  end else:  max PL age is not checked
                }   //  end if:  not cancelled
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }   //  end else:  read failed
            }   //  end try block
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }   //  end catch:  FileNotFoundException

            catch (IOException ioe)
            {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }   //  end catch:  IOException
        }   //  end if:  loader is valid

        return result;
    }   //  end loadPlaylist(String, long) method

    /**
     * commit() writes synchronously, so a getStatus call made right afterwards sees the new value.
     * Only the worker thread calls this method.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        //   The status is also kept in the shared preferences so that getStatus() can read it.
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                editor.commit();
            }   //  end if:  preferences editor is valid
        }   //  end if:  shared preferences are valid
    }   //  end setStatus(PlaylistStatus) method

    /**
     * On success this broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or
     * empty filename, or an IOException ends in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist thePlaylist, String filename)
    {
        // Starts as true so the invalid-argument path, which never enters the try block, still
        // reaches the error report.
        boolean error = true;

        if ( (thePlaylist != null) && (filename != null) && (! "".equals(filename)) )
        {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(thePlaylist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);

                    error = false;

                    setStatus(PlaylistStatus.SAVED);

                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    saveIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(saveIntent);
                }   //  end try block
                catch (IOException e)
                {
                    error = true;

                    e.printStackTrace();
                }   //  end catch:  IOException
            }   //  end if:  PL loader is valid
        }   // end if:  playlist to save is valid, filename is valid

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }   //  end if:  error occurred
    }   //  end savePlaylist(Playlist, String) method

    /**
     * The current status name tells receivers which operation failed. The filename and playlist id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent loadIntent = new Intent();

        loadIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.broadcast.ERROR");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(loadIntent);
    }   //  end broadcastError(String, String) method

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }   //  end isExpanding() method

    static boolean isLoading(ContextWrapper context)
    {
        //   Note that a PL is considered to be loading if it's still expanding, too.
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }   //  end isLoading() method

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }   //  end isSaving() method


    @Override
    public void onCreate()
    {
        super.onCreate();
    }   //  end onCreate() method

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled here. Only a loader that is still loading or
        // decompressing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if ( (playlistLoader != null) && ( (playlistLoader.isPending())  ||  (playlistLoader.isRunning()) ) )
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }   //  end if:  playlist loader is not null and either loading or decompressing
        }   //  end if:  we're not saving a PL

        if ( (playlistExpander != null) && ( (playlistExpander.isPending())  ||  (playlistExpander.isRunning()) ) )
            playlistExpander.cancel();

        super.onDestroy();
    }   //  end onDestroy() method

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The platform can deliver a null intent, and nothing is done in that case.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before
                // it is widened to long.
                final long MAX_AGE = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                            1000 * 60 * 60 * 24);   //  24 hrs by default

                if ( (filename != null) && (! "".equals(filename)) )
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, MAX_AGE);

                    // A CANCEL may have arrived during the read. If any of the three flags is set,
                    // the result is discarded and CANCELLED_LOADING is reported.
                    if ( (! cancelled) && ((playlistLoader == null) || (! playlistLoader.isCancelled())) &&
                                          ((playlistExpander == null) || (! playlistExpander.isCancelled())) )
                    {
                        if (loadedPlaylist != null)
                        {
                            //   If we've built a valid PL, broadcast its info.
                            if (loadedPlaylist != null)
                            {
                                Intent loadIntent = new Intent();

                                loadIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                //   Stash loaded PL before broadcasting.
                                currentPlaylist = loadedPlaylist;
                                
                                loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadIntent);
                            }   //  end if:  PL was loaded
                        }   //  end if:  loadedPlaylist is valid
                        else
                        {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist recorded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                            loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(loadIntent);
                        }   //  end else:  PL was not loaded
                    }   //  end if:  not cancelled
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }   //  end else:  we've been cancelled
                }   //  end if:  filename is valid
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }   //  end else:  filename is not valid
            }   //  end if:  ACTION_LOAD intent
            else if ("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier LOAD or EXPAND. If there is
                // none, the result is ERROR_EXPANDING with no ids.
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (loadedPlaylist != null)
                {
                    String trackId = loadedPlaylist.id;

                    // A missing resource extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int PR_RES_ID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int TI_RES_ID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int DS_RES_ID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int TY_RES_ID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String PL_FILENAME = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both a non-empty filename and
                    // SAVE_AFTER_EXPANDING set to true.
                    final boolean SAVE_PL = (! "".equals(PL_FILENAME))  &&
                                                intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This flag is checked once, before expansion starts. A cancel that arrives
                    // during expand shows up through playlistExpander.isCancelled() below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, (loadedPlaylist != null) ? loadedPlaylist.id : null);
                        return;
                    }   //  end if:  operation cancelled
                    else if (loadedPlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                            if (playlistExpander != null)
                            {
                                String[] filenames = res.getStringArray(PR_RES_ID);
                                String[] titles = res.getStringArray(TI_RES_ID);
                                String[] descs = res.getStringArray(DS_RES_ID);
                                String[] trackTypes = res.getStringArray(TY_RES_ID);

                                //  Set up defaults
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.created = loadedPlaylist.created;
                                playlistExpander.modified = loadedPlaylist.modified;

                                expandedPlaylist = playlistExpander.expand(filenames, titles, descs, trackTypes).build();
                            }   //  end if:  PL expander is valid
                        }   //  end if:  resources are valid
                    }   //  end if:  PL expansion wasn't cancelled and loaded PL and resources are valid

                    // Checked before the success branch, so a cancel during expansion wins even if
                    // a playlist was built.
                    if ( (playlistExpander != null) && (playlistExpander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, trackId);
                    }   //  end if:  operation cancelled
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            //   Stash expanded PL before broadcasting.
                            currentPlaylist = expandedPlaylist;

                            expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandIntent);
                        }   //  end if:  PL was expanded

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before the status moves to SAVING.
                        if (SAVE_PL)
                        {
                            savePlaylist(expandedPlaylist, PL_FILENAME);
                        }   //  end if:  must save the expanded PL
                    }   //  end else if:  no cancel occurred and PL expansion was successful
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, trackId);
                    }   //  end else:  expansion failed
                }   //  end if:  loaded PL is (still) valid
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }   //  end else:  expansion failed
            }   //  end else if:  ACTION_EXPAND intent
            else if ("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself. With no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                            intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
            }   //  end else if:  ACTION_SAVE intent
            else if ("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.action.CANCEL".equals(action))
            {
                //   Cancellation is handled in onStartCommand().
            }   //  end else if:  ACTION_CANCEL intent
        }   //  end if:  client Intent is valid
    }   //  end method:  onHandleIntent(Intent)

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL reaches the running
     * job at once instead of waiting behind it. The CANCEL intent is still queued and ignored in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        //   Cancellation is handled here rather than in onHandleIntent(), which runs on the worker thread.

        if ( (intent != null) && ("com.mivatra.sdfawertasdafasd.Audio282834.PlaylistManager.action.CANCEL".equals(intent.getAction())) )
        {
            cancelled = true;

            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }   //  end if:  loader is valid

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }   //  end if:  expander is valid

            // onDestroy follows and repeats the loader and expander cancellation.
            stopSelf();
        }   //  end if:  CANCEL intent

        return super.onStartCommand(intent, flags, startId);
    }
}   //  end class:  Audio282834_PlaylistManager
