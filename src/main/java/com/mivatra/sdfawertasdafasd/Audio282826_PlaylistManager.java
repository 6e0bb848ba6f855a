/*
 * An IntentService that loads a playlist from a file, expands the shared playlist from
 * string-array resources, and saves it back, reporting each outcome by broadcast. Each step
 * records its status in a volatile field and in private shared preferences, so other components
 * can query the state through the static helpers without binding to the service. A CANCEL intent
 * is handled in onStartCommand on the main thread, because onHandleIntent runs queued intents one
 * at a time. It sets the cancelled flag and marks the current loader and expander, and the handler
 * checks those marks before picking the success or error broadcast.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282826_PlaylistManager extends IntentService
{
	/**
	 * Reads the status last stored by setStatus from preferences, not from an instance, so it
	 * works when no service instance exists; returns UNKNOWN if the key was never written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if( prefs != null && prefs.contains(ATTRIBUTE_STATUS) )
			status = PlaylistStatus.valueOf(prefs.getString(ATTRIBUTE_STATUS, PlaylistStatus.UNKNOWN.name()));
			
		return status;
	}
	
	/**
	 * Holds the loader of the latest load or save; volatile so onStartCommand and onDestroy on the
	 * main thread see the object the worker thread assigned.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent and never reset, so every later load or expansion handled by this
	 * service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it to report the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the loaded or expanded playlist outlives the service instance and is shared with
	 * other components through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{ return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false; }
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static void setCurrentPlaylist( Playlist playlist )
	{ currentPlaylist = playlist; }
	
	public Audio282826_PlaylistManager()
	{
		// The name is given to the worker thread on which IntentService runs onHandleIntent.
		super("Audio282826_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Stop any loading or expanding that is still in progress
		if( status != PlaylistStatus.SAVING && loader != null )
		{
			// This runs only when the status is not SAVING, so a save in progress through loader
			// is not marked cancelled when the service is destroyed.
			if( loader.isPending() || loader.isRunning() )
			{ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		}
		
		if( expander != null )
		{
			if( expander.isPending() || expander.isRunning() )
			{ expander.cancel(); }
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it waits in the queue, so a running
	 * load or expansion can see the cancel marks; the CANCEL intent is still passed on and queued,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( intent != null )
		{
			String action = intent.getAction();
			
			if( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
				if( loader != null )
				{ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				
				if( expander != null )
				{ expander.cancel(); }
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent != null )
		{
			String action = intent.getAction();
			if( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; a value of zero or less turns off the staleness check in
				// loadPlaylist.
				final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_IN_MS, MAX_AGE_IN_MS_DEFAULT);
				
				Playlist playlist = null;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if( filename != null && ! "".equals(filename) )
				{
					playlist = loadPlaylist(filename, maxAgeInMS);
					
					// Any of the three cancel marks turns the outcome into CANCELLED_LOADING, even
					// when a playlist was read.
					if( cancelled
						|| (loader != null && loader.isCancelled() )
						|| (expander != null && expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if( playlist != null )
						{
							// Save the playlist for use by other components
							// of the app:
							if( playlist != null )
							{
								Intent msg = new Intent();
								msg.setAction(ACTION_PLAYLIST_LOADED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist get the new playlist; the status stays FRESH
								// as set by loadPlaylist.
								currentPlaylist = playlist;
								
								// Inform the clients (if any) that the playlist
								// has been loaded, passing the filename.
								msg.putExtra(EXTRA_FILENAME, filename);
								
								sendBroadcast(msg);
							}
						}
						else
						{
							// The playlist was not found, was stale or could
							// not be read; the status tells which.
							Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
							msg.addCategory(DEFAULT_CATEGORY);
							
							// The status here is NOT_FOUND, STALE or ERROR_LOADING.
							msg.putExtra(EXTRA_STATUS, status.name());
							msg.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(msg);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// We expand the current playlist in situ and return the
				// expanded playlist over a broadcast.
				Playlist playlist = null;
				// This local shadows the static field; the expanded result is later written to the
				// static field by its qualified name.
				Playlist currentPlaylist = Audio282826_PlaylistManager.getCurrentPlaylist();
				if( currentPlaylist != null )
				{
					final String playlistID = currentPlaylist.id;
					
					// A missing extra leaves an ID at 0, which is not a valid resource ID, so the
					// matching getStringArray call throws Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty-string check; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Do not commence an expansion if the cancel flag has
					// been set
					if( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if( currentPlaylist != null )
					{
						Resources res = getResources();
						if( res != null )
						{ 
							// Expand into memory:
							expander = new Playlist.PlaylistExpander(
												currentPlaylist.id
											,	currentPlaylist.name );
							if( expander != null )
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descrs = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								
								// Copies the metadata of the current playlist, so the expanded
								// playlist keeps its created time, author, description and
								// modified time.
								expander.created = currentPlaylist.created;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.modified = currentPlaylist.modified;
								
								// The four arrays are passed in this order; the expander returns a
								// builder whose build() gives the new in-memory playlist.
								playlist = expander.expand(files, titles, descrs, trackTypes).build();
							}
						}
					}
					
					// Catches a CANCEL that arrived while expand was running.
					if( expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if( playlist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						if( playlist != null )
						{
							Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_EXPANDED);
							msg.addCategory(DEFAULT_CATEGORY);
							
							// Replaces the shared playlist before the broadcast, so receivers
							// reading getCurrentPlaylist see the expanded one.
							Audio282826_PlaylistManager.currentPlaylist = playlist;
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(msg);
						}
						
						if( saveAfterExpanding )
						{
							// Runs after the EXPANDED broadcast, so the status moves on to SAVED
							// or ERROR_SAVING and savePlaylist replaces the loader field.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( ACTION_SAVE.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio282826_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if( ACTION_CANCEL.equals(action) )
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before the widening to long.
	 */
	private static final long MAX_AGE_IN_MS_DEFAULT = 24 * 60 * 60 * 1000; // 1 day
	
	/**
	 * Stores the new loader in the field before load() so a cancel from the main thread can reach
	 * it; returns a playlist only when the status ends as FRESH. On cancellation no status is set
	 * here and the handler then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeInMS )
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			// FileNotFoundException is caught before IOException because it is a subclass; the
			// reverse order would not compile.
			try
			{
				// Taken before load() so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();
			
				loader.load(this, filename);
			
				// A playlist older than maxAgeInMS is reported as stale
				if( ! loader.isCancelled() && ! loader.hasFailed() )
				{
					long loadedAge = now - loader.lastModified;
					// Example: with the default 86,400,000 ms and a file last modified two days
					// earlier, the age is 172,800,000 ms, above the limit, so the status is STALE
					// and null is returned. A negative age, from a timestamp later than now, is
					// also treated as stale.
					if( maxAgeInMS > 0 && (loadedAge < 0 || loadedAge > maxAgeInMS) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if( ! loader.isCancelled() )
				{ setStatus(PlaylistStatus.ERROR_LOADING); }
			}
			catch( FileNotFoundException ex )
			{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch( IOException ex )
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Success returns early after the SAVED broadcast; every other path, whether a null playlist,
	 * a null or empty filename, or an IOException, falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist( Playlist playlist, final String filename )
	{
		if( playlist != null && filename != null && ! "".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader != null )
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent msg = new Intent();
					msg.setAction(ACTION_PLAYLIST_SAVED);
					msg.addCategory(DEFAULT_CATEGORY);
					msg.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(msg);
					
					return;
				}
				catch( IOException ex )
				{
					ex.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private static final String PREFERENCES_NAME = "com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager";
	private static final String ATTRIBUTE_STATUS = "STATUS";
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value. This is called on the worker thread, not the main thread.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		
		// Set the status in the preferences:
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if( prefs != null )
		{
			SharedPreferences.Editor edit = prefs.edit();
			if( edit != null )
			{
				edit.putString(ATTRIBUTE_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * All action names share the PREFERENCES_NAME prefix, while the extra keys use their own
	 * prefix.
	 */
	private static final String ACTION_PLAYLIST_SAVED
		= PREFERENCES_NAME + ".broadcast.PLAYLIST_SAVED";
		
	/**
	 * Reports the status field, so callers must call setStatus first; the filename and playlist ID
	 * extras are added only when not null.
	 */
	private void broadcastError( final String filename, final String playlistID )
	{
		Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(DEFAULT_CATEGORY);
		msg.putExtra(EXTRA_STATUS, status.name());
		if( filename != null )
		{ msg.putExtra(EXTRA_FILENAME, filename); }
		if( playlistID != null )
		{
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(msg);
	}
	
	private static final String ACTION_ERROR
		= PREFERENCES_NAME + ".broadcast.ERROR";
	
	private static final String ACTION_PLAYLIST_LOADED
		= PREFERENCES_NAME + ".broadcast.PLAYLIST_LOADED";
		
	private static final String ACTION_PLAYLIST_NOT_LOADED
		= PREFERENCES_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED
		= PREFERENCES_NAME + ".broadcast.PLAYLIST_EXPANDED";
	
	private static final String DEFAULT_CATEGORY = Intent.CATEGORY_DEFAULT;

	/// Load a playlist from the specified file.
	private static final String ACTION_LOAD
		= PREFERENCES_NAME + ".action.LOAD";
	
	/// Expand the current playlist in memory, optionally saving
	/// it to file afterwards.
	private static final String ACTION_EXPAND
		= PREFERENCES_NAME + ".action.EXPAND";
		
	/// Save a playlist to the specified file;
	private static final String ACTION_SAVE
		= PREFERENCES_NAME + ".action.SAVE";
		
	/// Cancel all activities in the playlist manager.
	private static final String ACTION_CANCEL
		= PREFERENCES_NAME + ".action.CANCEL";
		
	private static final String EXTRA_PLAYLIST_ID
		= "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID
		= "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
	private static final String EXTRA_FILENAME
		= "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_IN_MS
		= "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS
		= "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
}
