/*
 * An Android IntentService that loads, expands and saves a playlist on its worker thread and
 * announces each outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD reads
 * a file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from the held
 * one plus four string-array resources, and SAVE writes the held playlist to a file. The playlist
 * sits in a static field shared with the package. The current phase is kept both in a volatile
 * field and in private SharedPreferences, so other components can query it through the static
 * helpers. A CANCEL intent is acted on in onStartCommand before it is queued, so it can flag work
 * that is already running.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282725_PlaylistManager extends IntentService
{
	/**
	 * Shared across service instances and callers. A successful load or expand replaces it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onDestroy and onStartCommand read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the job in progress so the cancel paths can reach it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;		
	/**
	 * Set only by a CANCEL intent. LOAD checks it after loading, and EXPAND checks it before
	 * building the playlist.
	 */
	private volatile boolean cancelled = false;	
	
	public Audio282725_PlaylistManager() 
	{
		// The name passed to the superclass names the worker thread.
		super("Audio282725_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Reads the persisted phase, so it works without a running service instance. It returns
	 * UNKNOWN until the first setStatus has stored a STATUS key.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN; 
			
		SharedPreferences settings = 
			context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager"
							 ,MODE_PRIVATE);
		if(settings != null)
			{
				if(settings.contains("STATUS"))
				{
					currentStatus =
						PlaylistStatus.valueOf(settings.getString(
												"STATUS"
										   	   ,PlaylistStatus.UNKNOWN.name()));
				}
			}

		return currentStatus;
	}
	
	/**
	 * LOADING or EXPANDING gives true, and for example SAVED gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Updates the field and then persists its name. commit() writes synchronously, so a reader
	 * calling getStatus afterwards sees the new phase.
	 */
	private void setStatus(PlaylistStatus currentStatus)
	{
		status = currentStatus;
		SharedPreferences settings =
			getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager",MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("STATUS", currentStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which failure occurred. The filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playListId)
	{
		Intent i = new Intent();
		i.setAction("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		}
		if(playListId != null)
		{
			i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playListId);
		}
		sendBroadcast(i);
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is
	 * recent enough. Otherwise it returns null, and the status says why. For example, with maxAge
	 * 86400000 and a file last modified two days ago, age exceeds maxAge and the result is STALE
	 * and null. A maxAge of zero or less disables the age check.
	 */
	private Playlist loadPlaylist(String filename
								  ,long maxAge)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Captured before the load, so time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this,filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.lastModified;
					// A negative age means a modification time in the future, and that also counts
					// as stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fn)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	/**
	 * The loader is not cancelled while saving, so a save in progress runs to completion. A
	 * pending or running expansion is cancelled.
	 */
	@Override
	public void onDestroy() 
	{
		if((status != PlaylistStatus.SAVING)
		   && (loader != null)
		   && (loader.isPending() || 
			   loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null)
		   && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Both an invalid argument and an
	 * IOException end in ERROR_SAVING plus an error broadcast. A new loader wrapping the playlist
	 * replaces the field, so onStartCommand's cancel path reaches the save job.
	 */
	private void savePlaylist(Playlist p,String filename)
	{
		boolean playlistSaved = false;
		if((p != null)
		   && (filename != null)
		   && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					playlistSaved = true;
					setStatus(PlaylistStatus.SAVED);
					// broadcast here...
					Intent i = new Intent();
					i.setAction("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",filename);
					sendBroadcast(i);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if(!playlistSaved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}				
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was loaded.
					if((!cancelled)
						&& ((loader == null) || !loader.isCancelled())
						&& ((expander == null) || !expander.isCancelled()))
					{
						if (p != null)
						{
							if (p != null)
							{
								Intent i = new Intent();
								i.setAction("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",filename);
								sendBroadcast(i);
							}
						}
						else
						{
							Intent i = new Intent();
							i.setAction("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS",status.name());
							i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",filename);
							sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				}
				else
				{
					// An absent or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = null;
				String id = null;
				
				// A local copy, so the expansion works on one playlist even if the static field is
				// reassigned meanwhile.
				Playlist unexpandedPlaylist = currentPlaylist;
				if(unexpandedPlaylist != null)
				{
					id = unexpandedPlaylist.id;					
					// Each resource id defaults to 0 when the extra is absent.
					int unExpandedEntriesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID"
						   , 0);
					int unExpandedEntriesNamesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID"
						   , 0);
					int unExpandedEntriesDescriptionsResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
						   , 0);
					int unExpandedEntriesTrackTypesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID"
							   , 0);
					String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
													&& !"".equals(filename);						
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,unexpandedPlaylist.id);
						return;
					}
					else if(unexpandedPlaylist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id
														,unexpandedPlaylist.name);
							if(expander != null)
							{
								String []unExpandedEntries = res.getStringArray(unExpandedEntriesResID);
								String []unExpandedEntriesNames = res.getStringArray(unExpandedEntriesNamesResID);
								String []unExpandedEntriesDescriptions = res.getStringArray(unExpandedEntriesDescriptionsResID);
								String []unExpandedEntriesTrackTypes = res.getStringArray(unExpandedEntriesTrackTypesResID);							
								// Copies the source metadata onto the expander so that the built
								// playlist keeps it.
								Playlist.PlaylistExpander e = expander;
								e.modified = unexpandedPlaylist.modified;
								e.author = unexpandedPlaylist.author;
								e.description = unexpandedPlaylist.description;
								e.created = unexpandedPlaylist.created;
								p = e.expand(unExpandedEntries
												 ,unExpandedEntriesNames
												 ,unExpandedEntriesDescriptions
												 ,unExpandedEntriesTrackTypes).build();
							}
						}
					}
					// A cancel detected after expansion takes precedence over any result that was
					// built.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,id);
					}
					else if(p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null)
						{
							Intent i = new Intent();
							i.setAction("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the optional
							// save, which writes p.
							currentPlaylist = p;
							i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID",p.id);
							sendBroadcast(i);
						}
						if(saveAfterExpanding)
						{
							savePlaylist(p,filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,id);
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever playlist is currently shared, and savePlaylist reports
				// ERROR_SAVING if none is held.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist,filename);
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Called on the main thread for each start, before the intent is queued, so CANCEL can flag a
	 * job running on the worker thread. The CANCEL intent is still handed to the superclass, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && "com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
