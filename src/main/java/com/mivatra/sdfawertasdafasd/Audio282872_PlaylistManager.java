/*
 * Runs playlist work as a background IntentService: it loads a playlist from a file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist to a file.
 * Each action updates a status that is kept both in a field and in SharedPreferences, so the
 * static helpers such as readStatus and isLoading can report progress to other components. Results
 * are sent as broadcasts, and a loaded or expanded playlist is stored in the static
 * currentPlaylist, which the expand and save actions then use. A cancel request is handled at once
 * in onStartCommand. It sets flags that the worker checks after each step.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282872_PlaylistManager extends IntentService
{
	/**
	 * Holds the loader for the current load or save. It is volatile because onStartCommand and
	 * onDestroy run on the main thread and may mark it cancelled while onHandleIntent uses it on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent. No shown code clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value that setStatus wrote to preferences, and broadcastError puts it into
	 * its error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared across the whole process. A successful LOAD or EXPAND replaces it, and SAVE or EXPAND
	 * reads it.
	 */
	private static Playlist currentPlaylist;
	
	
	public Audio282872_PlaylistManager()
	{
		super("Audio282872_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Cancel
	 * leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long expiryMillisecs)
	{
		// The time is taken before the load, and the file's lastModified is compared against it.
		// With the LOAD default expiry of 86400000 ms, a file changed 172800000 ms ago gives a
		// diff larger than the expiry, so it is STALE and null is returned. A negative diff,
		// meaning the file is dated in the future, is also STALE. An expiry of 0 or less turns off
		// the age check.
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long diffMillisecs = now - playlistFile.lastModified;
					
					if (expiryMillisecs > 0
						&& (diffMillisecs < 0 || diffMillisecs > expiryMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Static, so any component can read progress without a service instance. It reads the same
	 * preferences file and key that setStatus writes, and gives UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager", 0);
		
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING with an error broadcast.
	 * Success gives SAVED followed by a PLAYLIST_SAVED broadcast that carries the filename. The
	 * new loader replaces playlistFile, so onDestroy sees the save loader, not an earlier load.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			boolean badFilename = filename == null || "".equals(filename);
			boolean savedOk = false;
			
			if (!badFilename)
			{
				setStatus(PlaylistStatus.SAVING);
				
				playlistFile = new Playlist.PlaylistLoader(playlist);
				
				if (playlistFile == null)
					return;
				else
				{
					try
					{
						playlistFile.save(this, filename);
						savedOk = true;
						
						setStatus(PlaylistStatus.SAVED);
						
						// Broadcast to anyone who cares that the playlist has been saved.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					catch(IOException e)
					{
						e.printStackTrace();
						savedOk = false;
					}
				}
			}
			
			if (badFilename || !savedOk)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so by the time this returns, readStatus in another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs
			= getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager", 0);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status first
	 * and then call this. Null arguments leave out their extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here as well as in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * While a save is running the loader is not cancelled, so the file write is left to finish. An
	 * active expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any current load/expand.
		if(status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, in the order the intents
	 * arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			// Load the playlist of tracks.
			if("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename
					= intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge
					= intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Send intent saying that the playlist could not be loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						// Send intent saying that the playlist was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			
			// Expand the list of tracks.
			else if("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expansion builds on currentPlaylist, so a LOAD, or a setCurrentPlaylist call,
				// has to happen first. Without it the else branch reports ERROR_EXPANDING with no
				// ids.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				Playlist defaultPlaylist = null;
				if (currentPlaylist != null)
					defaultPlaylist = currentPlaylist;
				
				if (defaultPlaylist != null)
				{
					String playlistId = defaultPlaylist.id;
					
					// Each of the four ids has to name a string-array resource, because
					// getStringArray is called with whatever value arrives, including the default
					// 0.
					int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// An empty filename forces saveAfterExpanding to false. A null filename still
					// reads the flag, and savePlaylist then reports it as a bad filename.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, defaultPlaylist.id);
						return;
					}
					else
					{
						if (defaultPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander
									= new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.name);
								
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// The expander copies the base playlist's metadata, so the
									// expanded playlist keeps its description, dates and author.
									playlistExpander.description = defaultPlaylist.description;
									playlistExpander.created = defaultPlaylist.created;
									playlistExpander.modified = defaultPlaylist.modified;
									playlistExpander.author = defaultPlaylist.author;
									
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Checked first, so an expander cancelled in the middle of expand reports
					// CANCELLED_EXPANDING even when a playlist was built.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Send intent saying that the playlist was expanded.
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base one before the broadcast is
							// sent, so receivers that call getCurrentPlaylist see the expanded
							// version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Save the expanded playlist if asked to.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// Save the list of tracks to a file.
			else if("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.action.SAVE".equals(action))
			{
				// Marking SAVING here keeps onDestroy from cancelling the loader that savePlaylist
				// creates.
				setStatus(PlaylistStatus.SAVING);
				
				String filename
					= intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
			}
			
			else if("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing here. Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued for the worker.
	 * This lets CANCEL take effect while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			// Cancel any load/expand in progress.
			if("com.mivatra.sdfawertasdafasd.Audio282872.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Terminate this service.
				stopSelf();
			}
		}
		
		// The superclass still queues every intent, CANCEL included, which is why onHandleIntent
		// has an empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
