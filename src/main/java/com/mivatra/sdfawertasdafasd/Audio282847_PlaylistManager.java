/*
 * An IntentService that loads, expands and saves one shared playlist on a worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the intent action: load reads a
 * file through a Playlist.PlaylistLoader and checks its age, expand rebuilds the current playlist
 * from four string-array resources through a Playlist.PlaylistExpander, and save writes the
 * current playlist back out. Results are kept in the static currentPlaylist, which other code can
 * read or replace through the static accessors. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can read progress from any
 * context. Cancel requests are caught in onStartCommand on the main thread and raise flags that
 * the worker checks.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282847_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives the service instance; it is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request in onStartCommand; the worker checks it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; it is the default maximum age for
	 * a load.
	 */
	private static final int ONE_DAY = 1000 * 60 * 60 * 24;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise returns null with the
	 * status saying why. Example: maxAge 86,400,000 and a file modified two days ago gives diff
	 * 172,800,000, so STALE and null. timeNow is taken before loading so the load's own time does
	 * not count.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load that has not failed leaves the status at LOADING and returns
				// null; the caller detects the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = timeNow - loader.lastModified;
					
					// A maxAge of zero or less turns the age check off; a negative diff, meaning a
					// modification time in the future, counts as stale.
					if (maxAgeInMilliseconds > 0 && (diff < 0 || diff > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, returning UNKNOWN if none was ever written; valueOf
	 * throws if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager", MODE_PRIVATE);
        
        if (preferences != null && preferences.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The new loader replaces the field so onDestroy sees it, and onDestroy leaves it running
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename ends with ERROR_SAVING and an error
		// broadcast instead of a write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent saveIntent = new Intent();
			saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(saveIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the value is stored before the next readStatus from another
	 * context.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
	    
	    SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager", MODE_PRIVATE);
	    
	    if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
	    }
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; callers set
	 * the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * These checks use the persisted status rather than the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio282847_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio282847_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is not cut off.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {			
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This code is called from a separate thread
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is validated.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; an explicit 0 disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				Playlist playlist = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so CANCELLED_LOADING wins even
					// when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
					else if (playlist == null) {
						Intent loadIntent = new Intent();
	    				loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	            		loadIntent.putExtra(EXTRA_STATUS, status.name());
	            		loadIntent.putExtra(EXTRA_FILENAME, filename);
	            		sendBroadcast(loadIntent);
					}
					else {
						Intent loadIntent = new Intent();
	    				loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Assigned before the broadcast so receivers calling getCurrentPlaylist
	    				// see the new playlist.
	    				currentPlaylist = playlist;
	            		loadIntent.putExtra(EXTRA_FILENAME, filename);
	            		sendBroadcast(loadIntent);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so a concurrent setCurrentPlaylist cannot change the playlist
				// being expanded.
				final Playlist thePlaylist = currentPlaylist;
				
				if (thePlaylist != null) {
					String playlistId = thePlaylist.id;
					Playlist playlist = null;
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes here,
					// but savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  
					
					if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, thePlaylist.id);
		        		playlist = null;
		        		// Returns at once, skipping the result checks below.
		        		return;
		        	}
		        	else {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
							
							if (expander != null) {
					    		String[] files = resources.getStringArray(resIdFiles);
					    		String[] titles = resources.getStringArray(resIdTitles);
					    		String[] descriptions = resources.getStringArray(resIdDescriptions);
					    		String[] types = resources.getStringArray(resIdTypes);
					    		// Metadata is copied to the expander before expanding so the
					    		// rebuilt playlist keeps it.
					    		expander.author = thePlaylist.author;
					    		expander.source = thePlaylist.source;
					    		expander.created = thePlaylist.created;
					    		expander.modified = thePlaylist.modified;
								Playlist.PlaylistExpander expander2 = expander.expand(files, titles, descriptions, types);
								playlist = expander2.build();
							}
						}
		        	}
					
					// Cancellation takes priority over a playlist that was still built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				    else if (playlist != null) {
				    	// The expanded playlist replaces the current one
				    	setStatus(PlaylistStatus.EXPANDED);
				    	
			    		Intent expandIntent = new Intent();
			    		expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    		expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// The playlist is replaced and EXPANDED is broadcast before any save, so
			    		// receivers get that broadcast before SAVED or an error.
			    		currentPlaylist = playlist;
			    		expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		sendBroadcast(expandIntent);
		    		
						if (save) {
				    		savePlaylist(playlist, filename);
				    	}
				    }
				    else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
				    }
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the input is rejected.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
        	String action = intent.getAction();
        				        
        	// Runs on the main thread as soon as the intent arrives, so the flags reach a job the
        	// worker is still running. stopSelf then leads to onDestroy, which cancels any loader
        	// or expander still pending or running.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		
        		if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
        		
        		if (expander != null) {
					expander.cancel();
				}
        		
        		stopSelf();
        	}
		}
		
		// The superclass still queues the intent, including CANCEL, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
