/*
 * Runs playlist jobs as an IntentService: LOAD reads a playlist file, EXPAND rebuilds the current
 * playlist from string-array resources and can then save it, and SAVE writes the current playlist
 * to a file. These jobs run on the single worker thread, one intent at a time. Each step records a
 * PlaylistStatus both in the status field and in a private preferences file, so other components
 * can poll it through readStatus and the is... helpers, and outcomes go out as broadcasts with
 * filename, status or playlist ID extras. A successful load or expansion replaces the static
 * current playlist before its broadcast is sent. CANCEL is caught in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282770_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * LOAD and EXPAND replace it only on success, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirror of the last status passed to writeStatus; broadcasts copy it into their STATUS extra
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so a cancel from the main thread reaches a save
     * as well as a load.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so once set, every later LOAD
     * on this instance ends as CANCELLED_LOADING and every EXPAND stops early.
     */
    private volatile boolean cancelled = false;
    
    public Audio282770_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio282770_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * loader writes no status here, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        // Replaces any earlier loader in the field so that a CANCEL or onDestroy arriving during
        // this load marks this one.
        this.loader = new Playlist.PlaylistLoader();
        
        if (this.loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);                

                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    final long ageMilliSecs = now - this.loader.lastModified;

                    // With the default max age of 86400000 ms, a file last modified 90000000 ms
                    // before now is stale, and a lastModified later than now gives a negative age,
                    // which is also stale; a max age of zero or less turns the check off.
                    if ((maxAgeMilliseconds > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliseconds)))
                    {
                        // Playlist is stale
                        this.writeStatus(PlaylistStatus.STALE);
                    }
                    else // Playlist is not stale
                    {
                        // Only a finished, fresh load yields a playlist, and FRESH is written even
                        // if getPlaylist returns null.
                        playlist = this.loader.getPlaylist(this);
                        this.writeStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                // Caught before IOException because FileNotFoundException is its subclass, which
                // lets a missing file be told apart from other read errors.
                this.writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                this.writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file and key that writeStatus uses; mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager", 0);
        
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
        {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name; when the key is absent the result stays UNKNOWN.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename fails at once without creating a loader, and
        // the error broadcast carries the filename only when it is not null.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            this.writeStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        
        this.writeStatus(PlaylistStatus.SAVING);
        // Replaces this.loader, so a CANCEL during the save flags the saving loader, while
        // onDestroy leaves it alone as long as status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader != null)
        {
            try
            {
                this.loader.save(this, filename);
                // SAVED is written before the broadcast, so receivers that call readStatus already
                // see it.
                this.writeStatus(PlaylistStatus.SAVED);

                // Notify that the playlist has been saved.

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcastIntent);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                this.writeStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    private void writeStatus(final PlaylistStatus status)
    {
        // The field is set first, so a following broadcastError reports this status even if no
        // preferences are available.
        this.status = status;
        final SharedPreferences appPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager", 0);
        
        if (appPrefs != null)
        {
            final SharedPreferences.Editor editor = appPrefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is in the file before the next step
                // runs; its boolean result is ignored.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistID)
    {
        // Assemble error broadcast

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller writes a status just before calling, so this extra names the failure that
        // caused the broadcast.
        broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null)
        {
            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        this.sendBroadcast(broadcastIntent);
    }
    
    /**
     * These helpers read the persisted status rather than asking a service instance, so any
     * Activity or other ContextWrapper can query it; after a job finishes, its end status stays
     * stored and they return false.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread, possibly while the worker is still inside a job, so it flags a
     * pending or running loader and expander as cancelled; the loader is skipped while the status
     * is SAVING.
     */
    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while the playlist is being saved
        if (this.status != PlaylistStatus.SAVING)
        {
            // Service is stopped, so cancel loading activity, if any

            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expanding activity, if any

        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time, and each action writes its
     * starting status before reading any extras.
     */
    @Override        
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            // Load action
            
            if ("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.action.LOAD".equals(action))
            {
                // Load a playlist from a file on a separate thread
                
                this.writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is 86400000 ms, one day; passing zero or less
                // accepts a file of any age.
                final long maxAgeMilliseconds = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                
                if ((filename == null) || ("".equals(filename)))
                {
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist writes FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
                    // nothing at all if its loader was cancelled.
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);

                    // If the service, the loading or the expanding was cancelled, do not load

                    if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                    {
                        // Cancellation is checked before the result, so even a playlist that did
                        // load is dropped and the current one kept; the expander check also sees
                        // an expander left from an earlier EXPAND on this instance.
                        this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Load playlist
                        
                        if (playlist != null)
                        {
                            // Notify that the playlist is loaded
                            
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Notify that the playlist could not be loaded
                        
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expand the playlist
                
                this.writeStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist current = currentPlaylist;

                if (current != null)
                {
                    Playlist playlist = null;
                    final String playlistID = current.id;
                    // Each missing resource ID extra becomes 0, which is not a valid resource ID,
                    // so getStringArray below throws Resources.NotFoundException, which nothing
                    // here catches.
                    final int filesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                    // An empty filename forces false, but a null filename does not, so with the
                    // flag set a null filename reaches savePlaylist and ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename) ? false : intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    /**
                     * Ensure that the thread is not cancelled.
                     */

                    if (this.cancelled)
                    {
                        // An earlier CANCEL ends the job before any expander is built; the error
                        // broadcast carries the playlist ID but no filename.
                        this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                        return;
                    }
                    else if (current != null)
                    {
                        final Resources resources = this.getResources();
                    
                        if (resources != null)
                        {
                            // Stored in the field, so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                        
                            if (this.expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                final Playlist.PlaylistExpander playlistExpander = this.expander;
                                // Author, dates and description are copied from the current
                                // playlist, while the four resource arrays go to expand.
                                playlistExpander.author = current.author;
                                playlistExpander.created = current.created;
                                playlistExpander.modified = current.modified;
                                playlistExpander.description = current.description;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }   
                    }

                    // Checked before the result, so a cancel that arrives during expand discards
                    // whatever build returned.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        // If the thread has been cancelled, do not expand

                        this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                    else if (playlist != null)
                    {
                        this.writeStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null)
                        {
                            // Show that the playlist has been expanded
                            
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving comes after the EXPANDED broadcast, and savePlaylist then moves
                        // the stored status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            // Save the newly expanded playlist
                            
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // has neither filename nor ID.
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.action.SAVE".equals(action))
            {
                // Save the playlist
                
                this.writeStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist, which may be null, in which case savePlaylist
                // reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as soon as an intent arrives and before it is queued, so CANCEL can
     * act while the worker is still busy with an earlier job; the volatile fields let the worker
     * see these flags.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null) && "com.mivatra.sdfawertasdafasd.Audio282770.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Cancel playlist loading or expanding

            this.cancelled = true;

            if (this.loader != null)
            {
                // The loader is cancelled by setting its state directly, even if it is the one
                // doing a save.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null)
            {
                this.expander.cancel();
            }

            this.stopSelf();
        }
        
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
