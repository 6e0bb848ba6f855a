/*
 * Loads, expands and saves one shared playlist on a worker thread, handling one queued intent at a
 * time and reporting each outcome with a broadcast. The static currentPlaylist carries state
 * between requests: a LOAD sets it from an XML file, an EXPAND builds a new playlist from it plus
 * four string-array resources and replaces it, and a SAVE writes it to a file. Progress is kept as
 * a PlaylistStatus that is also persisted to private SharedPreferences, so the static helpers can
 * query it from any ContextWrapper. A CANCEL intent is acted on in onStartCommand on the main
 * thread, so it flags the running loader or expander without waiting behind the queued work.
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

public class Audio282747_PlaylistManager extends IntentService {

	// Most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced on each load and save and read from the main thread by onDestroy and onStartCommand
	 * while onHandleIntent runs on the worker thread, which is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status; setStatus keeps it in step with the persisted value, and the
	 * error broadcasts send it as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio282747_PlaylistManager() {
		super("Audio282747_PlaylistManager");
	}

	/**
	 * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist assigns a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancel
	 * leaves the caller's LOADING status unchanged.
	 */
	private Playlist loadPlaylist(final String xmlFileName, final long maxAgeMilliSecs) {
		Playlist theDownload = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long nowTime = System.currentTimeMillis();
				loader.load(this, xmlFileName);
				if( !loader.isCancelled() && !loader.hasFailed() ) {
					// Example with the default max age of 86400000: a file modified 90000000 ms
					// ago is stale, while one modified 3600000 ms ago is fresh.
					final long ageMillis = nowTime - loader.lastModified;
				
					// With a positive max age, a negative or larger age counts as stale
					boolean tooOld = ( maxAgeMilliSecs <= 0 ) ? false : ( ( ageMillis < 0 ) || ( ageMillis > maxAgeMilliSecs ) );
					// A stale file is never turned into a Playlist, so null is returned and the
					// STALE status tells the caller why.
					if( tooOld ) {
						setStatus(PlaylistStatus.STALE);	
					}
					else {						
						theDownload = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}			
				}
				else if( loader.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return theDownload;
	}
	
	/**
	 * Reads the value last written by setStatus, giving UNKNOWN when nothing has been stored; the
	 * stored string is always an enum name, which valueOf maps back.
	 */
	static PlaylistStatus getStatus( final ContextWrapper ctx ) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctx.getSharedPreferences( "com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager", Context.MODE_PRIVATE);
		if( null != settings ) {
			if( settings.contains("STATUS")) {
				theStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return theStatus;
	}
	
	static void setCurrentPlaylist( final Playlist thePlaylist ) {
		currentPlaylist = thePlaylist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the file
	 * name on success; a null playlist, a null or empty name, or an IOException all end in
	 * ERROR_SAVING and an error broadcast through the final check.
	 */
	private void savePlaylist( final Playlist thePlaylist, final String xmlFileName ) {
		if( thePlaylist != null && xmlFileName != null && !"".equals(xmlFileName) ) {
			boolean saved = false;
			// SAVING is set first so onDestroy sees a save in progress and leaves the loader
			// running.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(thePlaylist);
			if( loader == null ) {
				return;
			}
			
			try {
				loader.save(this, xmlFileName);
				saved = true;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}	
			
			if( saved ) {
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", xmlFileName);
				sendBroadcast(broadcastIntent);
			}
		}
		
		// In both callers the status on entry is SAVING or EXPANDED, so this check fails exactly
		// when the branch above did not reach SAVED, including when it was skipped.
		if( status != PlaylistStatus.SAVED ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(xmlFileName, null);	
		}
	}
	
	/**
	 * Uses commit, which writes synchronously, so a getStatus call elsewhere sees the new value
	 * once this returns.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences( "com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager", Context.MODE_PRIVATE);
		if( null != settings ) {
			final SharedPreferences.Editor settingsEditor = settings.edit();
			if( null != settingsEditor ) {
				settingsEditor.putString("STATUS", newStatus.name());
				settingsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as the reason; the file name and playlist id extras are added only
	 * when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError( final String xmlFileName, final String downloadID ) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if( xmlFileName != null ) {
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", xmlFileName);
		}
		if( downloadID != null ) {
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", downloadID);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding( final ContextWrapper ctx ) {
		return (getStatus( ctx ) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * These read the persisted status, so they report the last recorded state even when the
	 * service is not running.
	 */
	static boolean isLoadingOrExpanding( final ContextWrapper ctx ) {
		PlaylistStatus theStatus = getStatus(ctx);
		return ( (theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding( final ContextWrapper ctx ) {
		PlaylistStatus theStatus = getStatus(ctx);
		return ( (theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING) );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While the status is SAVING the loader is left alone; otherwise a pending or running loader
	 * is marked CANCELLED, and any active expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if( status != PlaylistStatus.SAVING ) {
			if( loader != null && ( loader.isPending() || loader.isRunning() ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String xmlFileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// Zero or a negative value turns off the age check in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if( xmlFileName != null && !"".equals(xmlFileName) ) {
					final Playlist loadedPlaylist = loadPlaylist( xmlFileName, maxAgeMilliSecs );
				
					// These checks follow the load because CANCEL arrives on the main thread and
					// may set cancelled or flag the loader meanwhile; an expander left cancelled
					// by an earlier EXPAND also counts, and any of them gives CANCELLED_LOADING
					// even if a playlist was read.
					if( !cancelled
						&& ( loader == null || !loader.isCancelled() )
						&& ( expander == null || !expander.isCancelled() ) ) {

						if( loadedPlaylist != null ) {
							if( loadedPlaylist != null ) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only by a successful,
								// uncancelled load, so a failed load leaves the previous one in
								// place.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", xmlFileName);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// No usable playlist: report the status that explains why
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", xmlFileName);
							sendBroadcast(broadcastIntent);
						}
					} 
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(xmlFileName, null);
					}
				}
				else {
					// A missing or empty file name fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(xmlFileName, null);
				}
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist theExpandedPlaylist = null;
				String downloadID = null;
				String downloadFileName = null;
				
				// EXPAND needs a playlist left by a prior LOAD, EXPAND or setCurrentPlaylist;
				// without one it fails with ERROR_EXPANDING and no extras.
				Playlist thePlaylist = currentPlaylist;
				if( thePlaylist != null ) {
					downloadID = thePlaylist.id;
					
					// Each id defaults to 0 when absent, and all four go to getStringArray, so the
					// caller must supply valid string-array ids.
					final int filesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					downloadFileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a name other than the empty
					// string; a null name passes this test and then ends as ERROR_SAVING inside
					// savePlaylist.
					final boolean doSave = ( ( !"".equals(downloadFileName) ) 
												  && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false)
										   );
	
					// A CANCEL received before this point ends the request without building
					// anything.
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
						return;
					}
					else if( thePlaylist != null ) {
						final Resources res = getResources();
						if( res != null ) {
							expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
							if( expander != null ) {
								final String[] filesList = res.getStringArray(filesResID);
								final String[] titlesList = res.getStringArray(titlesResID);
								final String[] descriptionsList = res.getStringArray(descriptionsResID);
								final String[] trackTypesList = res.getStringArray(trackTypesResID);
								
							   // Author, dates and description are copied from the source playlist
							   // onto the expander before expand and build; the track data comes
							   // from the four arrays.
							   expander.author = thePlaylist.author;
							   expander.modified = thePlaylist.modified;
							   expander.description = thePlaylist.description;
							   expander.created = thePlaylist.created;
							   theExpandedPlaylist = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
							}
						}
					}
					
					// A cancel can arrive while expand runs, so the expander is checked again
					// here; a cancelled expansion never replaces the current playlist.
					if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
					}
					else {
					   if( theExpandedPlaylist != null ) {
						   setStatus(PlaylistStatus.EXPANDED);
						   
							if( theExpandedPlaylist != null ) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so a
								// receiver calling getCurrentPlaylist gets the expanded playlist.
								currentPlaylist = theExpandedPlaylist;
								broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", theExpandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
						   
						   // The save runs after the EXPANDED broadcast is sent, so PLAYLIST_SAVED
						   // or an error follows PLAYLIST_EXPANDED.
						   if( doSave ) {
							   savePlaylist( theExpandedPlaylist, downloadFileName );
						   }
					   }
					   else {
						   setStatus(PlaylistStatus.ERROR_EXPANDING);
						   broadcastError(null, downloadID);
					   }
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING here overwrites any SAVED left by an earlier save, so a SAVE with
				// no current playlist still reaches savePlaylist's final check and reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist( currentPlaylist, intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( (intent != null)
			&& "com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			
			cancelled = true;
			if( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
