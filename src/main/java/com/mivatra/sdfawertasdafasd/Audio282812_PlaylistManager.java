/*
 * An IntentService that loads, expands and saves one shared playlist in response to LOAD, EXPAND,
 * SAVE and CANCEL action intents. onHandleIntent handles each intent on the service's worker
 * thread and reports each outcome as a broadcast. Every state change goes through setStatus, which
 * also writes the status to SharedPreferences, so the static readStatus and is... helpers can
 * query it from any context. The static currentPlaylist links the actions: LOAD and EXPAND replace
 * it on success, and EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main
 * thread, so it can mark an active loader or expander cancelled while the worker thread is still
 * busy.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282812_PlaylistManager extends IntentService
{
        /**
         * Static, so it outlives any one service instance and carries a playlist from a LOAD
         * intent to later EXPAND or SAVE intents. It is assigned only after a successful load or
         * expansion, or through setCurrentPlaylist.
         */
        private static Playlist currentPlaylist;
        
        /**
         * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
         * them on the main thread to cancel the active job. loader holds either the loading or the
         * saving loader, whichever ran last.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Set by a CANCEL intent in onStartCommand. LOAD checks it after loading, and EXPAND
         * checks it before expanding.
         */
        private volatile boolean cancelled;
        /**
         * In-memory copy of the persisted status. broadcastError and the PLAYLIST_NOT_LOADED
         * broadcast read it, so callers must call setStatus before they broadcast.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /**
         * Return the playlist that was last loaded or expanded
         */
        static Playlist getCurrentPlaylist()
        {
                return currentPlaylist;
        }

        /**
         * Returns null unless the content was loaded and passed the age check. A maxAgeMillisecs
         * of zero or less turns the age check off. If the loader reports cancelled, nothing is
         * built, null is returned and the status is left as the caller set it; a failed load sets
         * ERROR_LOADING.
         */
        private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
        {
                Playlist playlist = null;
                // Stored in the field, not a local, so a CANCEL arriving through onStartCommand
                // can set this loader's state to CANCELLED while load runs.
                loader = new Playlist.PlaylistLoader();

                if (loader != null)
                {
                        try
                        {
                                // Load the playlist
                                long now = System.currentTimeMillis();
                                loader.load(this, fileName);

                                if (!loader.isCancelled() && !loader.hasFailed())
                                {
                                        long loadedAgeMillisecs = now - loader.lastModified;

                                        // A negative age means lastModified lies after the load
                                        // started; that case is treated as stale, the same as an
                                        // age above the limit. In either case no playlist is
                                        // built, so the method returns null.
                                        if (maxAgeMillisecs > 0 && (loadedAgeMillisecs < 0 || loadedAgeMillisecs > maxAgeMillisecs))
                                        {
                                                // It was loaded, but its age is 
                                                // either invalid or over the 
                                                // max allowed age
                                                setStatus(PlaylistStatus.STALE);
                                        }
                                        else
                                        {
                                                // Build a playlist from the loaded content
                                                playlist = loader.getPlaylist(this);
                                                setStatus(PlaylistStatus.FRESH);
                                        }
                                }
                                else if (loader.hasFailed())
                                {
                                        // This branch is reached only when the loader has failed.
                                        // A loader that was cancelled reaches none of the
                                        // setStatus calls and leaves the status as the caller set
                                        // it.
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                }
                        }
                        catch (FileNotFoundException e)
                        {
                                // FileNotFoundException is a subclass of IOException, so this
                                // catch must come before the general one or NOT_FOUND would never
                                // be set.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException e)
                        {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                return playlist;
        }

        /**
         * Constructor
         */
        public Audio282812_PlaylistManager()
        {
                // IntentService uses this name for its worker thread.
                super("Audio282812_PlaylistManager");
        }
        
        /**
         * Reads the status that setStatus stores, from the same preferences file in mode 0, so it
         * works without a running service instance. It returns UNKNOWN when nothing has been
         * stored. A stored string that is not a PlaylistStatus constant name makes valueOf throw
         * IllegalArgumentException.
         */
        static PlaylistStatus readStatus(ContextWrapper context)
        {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                
                // Restore the current status from 
                // the SharedPreferences
                final SharedPreferences prefs = 
                        context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager", 0);
                if (prefs != null && prefs.contains("STATUS"))
                {
                        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }
                
                return status;
        }
        
        /**
         * Package-level entry point for setting the shared playlist; onHandleIntent also calls it
         * after a successful load or expansion.
         */
        static void setCurrentPlaylist(Playlist playlist)
        {
                currentPlaylist = playlist;
        }

        private void savePlaylist(Playlist playlist, String fileName)
        {
                // A null playlist or a null or empty name fails before any loader is made.
                // broadcastError then omits the FILENAME extra when fileName is null.
                if (playlist == null || fileName == null || "".equals(fileName))
                {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(fileName, null);
                        return;
                }
                // onDestroy checks for SAVING and skips cancelling the loader in this state, so
                // this must be set before the saving loader is assigned to the shared field.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null)
                {
                        try
                        {
                                loader.save(this, fileName);
                                // SAVED is set only after save returns without an IOException. The
                                // PLAYLIST_SAVED broadcast follows and carries the file name.
                                setStatus(PlaylistStatus.SAVED);

                                Intent playlistSavedIntent = new Intent();
                                playlistSavedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_SAVED");
                                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                playlistSavedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(playlistSavedIntent);
                        }
                        catch (IOException e)
                        {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_SAVING);
                                broadcastError(fileName, null);
                        }
                }
        }
        
        /**
         * Each call overwrites both the field and the persisted value. The field is set first, so
         * a broadcastError right after reports the new status.
         */
        private void setStatus(PlaylistStatus status)
        {
                this.status = status;
                
                // Save the status in the SharedPreferences
                final SharedPreferences prefs = this.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager", 0);
                if (prefs != null)
                {
                        final SharedPreferences.Editor edior = prefs.edit();
                        if (edior != null)
                        {
                                edior.putString("STATUS", status.name());
                                // commit writes synchronously, so a readStatus on another thread
                                // or component sees the new value as soon as this returns.
                                edior.commit();
                        }
                }
        }
        
        /**
         * Sends the ERROR broadcast. The STATUS extra comes from the status field, and FILENAME
         * and PLAYLIST_ID are added only when non-null, so receivers must expect either extra to
         * be missing.
         */
        private void broadcastError(String fileName, String playlistId)
        {
                Intent loadErrorIntent = new Intent();
                loadErrorIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.ERROR");
                loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                loadErrorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                
                if (fileName != null) loadErrorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
                if (playlistId != null) loadErrorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);

                sendBroadcast(loadErrorIntent);
        }

        /**
         * Return true if the PlaylistManager 
         * is in the EXPANDING state
         */
        static boolean isExpanding(ContextWrapper context)
        {
                // These three helpers read the persisted status, so they reflect the last
                // setStatus of any instance, not this object's field.
                return readStatus(context) == PlaylistStatus.EXPANDING;
        }

        /**
         * Return true if the PlaylistManager 
         * is in the LOADING or EXPANDING state
         */
        static boolean isLoadingOrExpanding(ContextWrapper context)
        {
                final PlaylistStatus status = readStatus(context);
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        /**
         * Return true if the PlaylistManager 
         * is in the SAVING or EXPANDING state
         */
        static boolean isSavingOrExpanding(ContextWrapper context)
        {
                final PlaylistStatus status = readStatus(context);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

        /**
         * @see android.app.IntentService#onCreate()
         */
        @Override public void onCreate()
        {
                super.onCreate();
        }

        /**
         * @see android.app.IntentService#onDestroy()
         */
        @Override public void onDestroy()
        {
                // signal the active loader to cancel
                if (status != PlaylistStatus.SAVING && loader != null 
                        && (loader.isPending() || loader.isRunning()))
                {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // signal the active expander to cancel
                if (expander != null && (expander.isRunning() || expander.isPending()))
                {
                        expander.cancel();
                }

                super.onDestroy();
        }

        /**
         * Called after startService()
         */
        @Override
        protected void onHandleIntent(Intent intent)
        {
                if (intent != null)
                {
                        final String action = intent.getAction();

                        // LOAD sets LOADING first, so isLoadingOrExpanding is true for the whole
                        // load, including when the file name turns out to be missing.
                        if ("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.action.LOAD".equals(action))
                        {
                                Playlist playlist = null;
                                setStatus(PlaylistStatus.LOADING);

                                final String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                                // When the extra is absent, the age limit is 86,400,000 ms, which
                                // is 24 hours. A value of zero or less turns the age check off in
                                // loadPlaylist.
                                final long maxAgeMillisecs = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                                if (fileName == null || "".equals(fileName))
                                {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(fileName, null);
                                }
                                // Try to load the playlist
                                else
                                {
                                        playlist = loadPlaylist(fileName, maxAgeMillisecs);
                                        
                                        // If the task was cancelled while 
                                        // loading the playlist, report it.
                                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                                        {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(fileName, null);
                                        }
                                        // If the playlist is not null notify the activity
                                        else if (playlist != null)
                                        {
                                                if (playlist != null)
                                                {
                                                        final Intent playlistLoadedIntent = new Intent();
                                                        playlistLoadedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                                        // The shared playlist is replaced before the
                                                        // broadcast is sent, so a receiver calling
                                                        // getCurrentPlaylist sees the new one.
                                                        Audio282812_PlaylistManager.setCurrentPlaylist(playlist);

                                                        playlistLoadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
                                                        sendBroadcast(playlistLoadedIntent);
                                                }
                                        }
                                        else
                                        {
                                                Intent playlistNotLoadedIntent = new Intent();
                                                playlistNotLoadedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                                // Holds the status loadPlaylist left behind: STALE,
                                                // NOT_FOUND or ERROR_LOADING.
                                                playlistNotLoadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
                                                playlistNotLoadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", fileName);
                                                sendBroadcast(playlistNotLoadedIntent);
                                        }
                                }
                        }
                        else if ("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.action.EXPAND".equals(action))
                        {
                                // EXPAND works on whatever currentPlaylist holds when this intent
                                // runs. It is read once into a local so a concurrent
                                // setCurrentPlaylist does not change it mid-expansion.
                                setStatus(PlaylistStatus.EXPANDING);
                                final Playlist loadedPlaylist = currentPlaylist;
                                Playlist expandedPlaylist = null;

                                if (loadedPlaylist != null)
                                {
                                        final String playlistId = loadedPlaylist.id;
                                        // Each id defaults to 0. Each must name a string array
                                        // resource, since getStringArray throws
                                        // Resources.NotFoundException for an unknown id.
                                        final int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
                                        final int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                        final int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
                                        final int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                                        final String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                                        // A null file name passes the empty-string test because
                                        // "".equals(null) is false. Saving is then still
                                        // attempted, and savePlaylist reports ERROR_SAVING.
                                        final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                                        if (cancelled)
                                        {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, loadedPlaylist.id);
                                                // Returns before any expander is made, so the status
                                                // stays CANCELLED_EXPANDING and no save happens.
                                                return;
                                        }
                                        else if (loadedPlaylist != null)
                                        {
                                                final Resources res = getResources();
                                                if (res != null)
                                                {
                                                        // Expand the playlist
                                                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                                        if (expander != null)
                                                        {
                                                                final String[] titles = res.getStringArray(titlesResId);
                                                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                                                final String[] files = res.getStringArray(filesResId);
                                                                final String[] types = res.getStringArray(trackTypesResId);

                                                                // Copies the loaded playlist's metadata so that the
                                                                // expanded playlist keeps its dates, author and
                                                                // description.
                                                                expander.created = loadedPlaylist.created;
                                                                expander.modified = loadedPlaylist.modified;
                                                                expander.author = loadedPlaylist.author;
                                                                expander.description = loadedPlaylist.description;

                                                                // The arrays are passed in expand's parameter
                                                                // order, which differs from the order they were read
                                                                // above.
                                                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                                                        }
                                                }
                                        }

                                        // If the task was cancelled while 
                                        // expanding the current playlist, 
                                        // report it.
                                        if (expander != null && expander.isCancelled())
                                        {
                                                // Checked after expansion, so a cancel during
                                                // expand takes precedence over a built playlist.
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                // Uses the id captured before expansion, which is
                                                // the loaded playlist's id.
                                                broadcastError(null, playlistId);
                                        }
                                        else if (expandedPlaylist != null)
                                        {
                                                // Set before any save, so after saving the persisted
                                                // status moves on to SAVING and then to SAVED or
                                                // ERROR_SAVING.
                                                setStatus(PlaylistStatus.EXPANDED);
                                                if (expandedPlaylist != null)
                                                {
                                                        final Intent playlistExpandedIntent = new Intent();
                                                        playlistExpandedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                                        // The expanded playlist replaces the loaded one, so
                                                        // a later SAVE intent writes the expanded version.
                                                        Audio282812_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                                                        playlistExpandedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                                        sendBroadcast(playlistExpandedIntent);
                                                }
                                                // Save if so requested
                                                if (saveAfterExpanding)
                                                {
                                                        savePlaylist(expandedPlaylist, fileName);
                                                }
                                        }
                                        else
                                        {
                                                // Reached when the Resources object is null or
                                                // expand produced no playlist without being
                                                // cancelled.
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, playlistId);
                                        }
                                }
                                else
                                {
                                        // With no current playlist there is no id, so the error
                                        // broadcast has neither the FILENAME nor the PLAYLIST_ID
                                        // extra.
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                }
                        }
                        else if ("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.action.SAVE".equals(action))
                        {
                                // savePlaylist sets SAVING again. Setting it here first marks the
                                // state before the file name is read.
                                setStatus(PlaylistStatus.SAVING);
                                final String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                                // Saves whatever playlist the last LOAD, EXPAND or
                                // setCurrentPlaylist left. A null playlist or missing name yields
                                // ERROR_SAVING.
                                savePlaylist(currentPlaylist, fileName);
                        }
                        else if ("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.action.CANCEL".equals(action))
                        {
                                // Cancelling is handled in onStartCommand()
                        }
                }
        }

        /*
         * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
                // onStartCommand runs on the main thread as soon as startService delivers the
                // intent, while the worker thread may still be busy with an earlier one. That is
                // why CANCEL is handled here rather than waiting in the queue.
                if (intent != null && "com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.action.CANCEL".equals(intent.getAction()))
                {
                        cancelled = true;
                        // signal the active loader to cancel
                        if (loader != null)
                        {
                                // The loader's state is written directly, and the expander is told
                                // through cancel. The worker thread sees these changes through the
                                // isCancelled checks in onHandleIntent.
                                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                        }
                        // signal the active expander to cancel
                        if (expander != null)
                        {
                                expander.cancel();
                        }
                        
                        // Stop self
                        stopSelf();
                }
                
                // The CANCEL intent is still passed on to IntentService, which queues it;
                // onHandleIntent then does nothing for it.
                return super.onStartCommand(intent, flags, startId);
        }
}
