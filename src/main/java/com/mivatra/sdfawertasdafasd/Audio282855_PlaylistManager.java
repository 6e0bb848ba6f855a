/*
 * IntentService that loads, expands and saves playlists on its worker thread, one queued intent at
 * a time, choosing the work by the intent action in onHandleIntent. Results go out as broadcasts,
 * and the loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so
 * those only work after a LOAD or a setCurrentPlaylist call. Each step's status goes both to a
 * field and to SharedPreferences, so the static helpers can report progress to other components
 * without a service instance. CANCEL is caught in onStartCommand on the main thread and flags
 * whatever loader or expander is running.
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

public class Audio282855_PlaylistManager extends IntentService {
	
	// current playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent runs on the worker thread; loader also holds the saver built in savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this class, so later LOAD or EXPAND requests on the same
	 * instance that reach the cancellation checks report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last passed to setStatus; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio282855_PlaylistManager() {
		super("Audio282855_PlaylistManager");
	}
	
	/**
	 * returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * loads a playlist from a file
	 */
	private Playlist loadPlaylist(String filename, long cutOffMillis) {
		Playlist result;
		this.loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before reading, so the age below is measured from when loading began.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// nothing to return if reading was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					result = null;
					
				} else {
					// Age of the loaded data in milliseconds: with the default cut-off of
					// 86,400,000 (24 hours), a file modified 25 hours earlier gives 90,000,000 and
					// is rejected as STALE.
					long lastModified = now - loader.lastModified;
					// A cut-off of zero or less turns the age check off; a negative age, meaning a
					// modification time after loading began, is also treated as stale.
					if (cutOffMillis > 0 && (lastModified < 0 || lastModified > cutOffMillis)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// final results
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell NOT_FOUND apart from
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		} else {
			result = null;
		}
		
		return result;
	}
	
	// retrieves the latest stored playlist manager status
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// check if we have a status saved in preferences
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager", Context.MODE_PRIVATE);
		// With no saved status the result stays UNKNOWN.
		if (sp != null && sp.contains("STATUS")) {
			// The stored string is an enum name written by setStatus; valueOf throws
			// IllegalArgumentException if it matches no constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * sets the current playlist object
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// called when the service is created
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	// cancels running work when the service is destroyed
	@Override
	public void onDestroy() {
		// The loader field also holds the saver created by savePlaylist, so it is not marked while
		// the status is SAVING; otherwise a running or pending load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING
				&& loader != null 
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// called when an intent is received to start the service
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final Playlist result;
				
				String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// Maximum age defaults to 24 hours (86,400,000 ms) when the extra is absent.
				long cutOffMillis = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					result = loadPlaylist(filename, cutOffMillis);
				
					// return result
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						 // cancellation requested, report it as an error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result == null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is NOT_FOUND, STALE or ERROR_LOADING as set in loadPlaylist,
						// since a cancelled load was taken by the branch above.
						broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
						
					} else if (result != null) {
						// Status stays FRESH from loadPlaylist; the playlist itself travels
						// through the static field, not the intent, so receivers call
						// getCurrentPlaylist.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// set static playlist reference
						setCurrentPlaylist(result);
						broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist result;
				// EXPAND rebuilds whatever LOAD or a caller stored; with nothing stored it reports
				// ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Each id names a string array resource; the four arrays go to expand in this
					// same order.
					int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename; a null filename still passes
					// this test, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							&& !"".equals(filename);
					
					// Checked before any resources are read so an earlier CANCEL stops the work;
					// the return skips the result broadcasts below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						result = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Id and name go to the constructor and the other metadata is copied
							// below, so the rebuilt playlist keeps the original's identity, author
							// and timestamps.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
								String[] paths = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// setup new playlist to match existing one
								expander.created = playlist.created;
								expander.modified = playlist.modified;
								expander.description = playlist.description;
								expander.author = playlist.author;
								
								// final result
								result = expander.expand(paths, titles, descriptions, trackTypes).build();
								
							} else {
								result = null;
							}
						} else {
							result = null;
						}
					} else {
						result = null;
					}
					
					// return result
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (result != null) {
						// EXPANDED is stored before the optional save, which then moves the status
						// on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// set static playlist reference
						setCurrentPlaylist(result);
						broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", result.id);
						sendBroadcast(broadcast);
						
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
				
			} else if ("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Writes through a PlaylistLoader wrapping the playlist and kept in the loader field; success
	 * broadcasts PLAYLIST_SAVED and returns early, while a null playlist, empty filename or
	 * IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// save playlist
		 if (playlist != null && filename != null && !"".equals(filename)) {
			 setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// save playlist
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// send broadcast
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static getStatus helpers see the new value at once; this
	 * must run before broadcastError, which reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
			    editor.commit();
			}
		}
	}
	/**
	 * Sends one ERROR broadcast carrying the current status, adding filename and playlist id only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	// static utility methods
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	
	
	

	// handles cancel requests as soon as they arrive,
	// before queued intents reach onHandleIntent
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent is still
		// busy; the CANCEL intent is still passed to super and later reaches onHandleIntent, where
		// it does nothing.
		if (intent != null && "com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
