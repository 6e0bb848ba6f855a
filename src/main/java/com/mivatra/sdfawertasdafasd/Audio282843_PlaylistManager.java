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
 * Playlist manager background service.
 */
public class Audio282843_PlaylistManager extends IntentService {
	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * True if the cancel action was requested.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Playlist loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Last playlist status (as a {@link PlaylistStatus status code}).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Constructor.
	 */
	public Audio282843_PlaylistManager() {
		// IntentService runs each queued intent one at a time on a worker thread with this name,
		// so LOAD, EXPAND and SAVE never overlap.
		super("Audio282843_PlaylistManager");
	}

	//
	
	/**
	 * Get the currently loaded playlist.
	 * @return The currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Helper for loading a playlist.
	 * @param path Playlist path.
	 * @param maxAgeMillis Maximum age (in millisecs.). If the playlist was last modified before (current time - maxAgeMillis) it will be considered STALE.
	 * @return The playlist (or null if the playlist couldn't be loaded).
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// file's age.
				long t = System.currentTimeMillis();
				
				loader.load(this, path);
				
				// A cancelled load leaves the status unchanged (LOADING when called from LOAD) and
				// returns null.
				boolean ok = (!loader.isCancelled()) && (!loader.hasFailed());
				if (ok) {
					long m = t - loader.lastModified;
					// A maxAgeMillis of 0 or less turns the age check off. A modification time in
					// the future (m < 0) also counts as stale. With the one-day default of
					// 86400000, a file modified 25 hours ago gives m = 90000000, so it is STALE
					// and p stays null.
					if (maxAgeMillis > 0 && (m < 0 || m > maxAgeMillis)) {
						// not fresh...
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null when stale, not found, unreadable, cancelled or failed. The status field tells
		// these cases apart.
		return p;	
	}
	
	/**
	 * Read the status of the playlist manager from the shared preferences.
	 * @param c Application context.
	 * @return The status code.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and "STATUS" key must match setStatus, or the stored status will
		// not be found.
		SharedPreferences prefs = c.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager", Context.MODE_PRIVATE); 
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// setStatus stores s.name(), which valueOf maps back to the constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Set the currently loaded playlist.
	 * @param p The new playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Helper for saving a playlist.
	 * @param p The playlist to save.
	 * @param path Output file path.
	 */
	private void savePlaylist(Playlist p, String path) {
		// A null playlist or a null or empty path skips saving and reaches ERROR_SAVING below.
		boolean ok = (p != null && path != null) && !"".equals(path);
		if (ok) {
			setStatus(PlaylistStatus.SAVING);
			//
			loader = new Playlist.PlaylistLoader(p);
			//
			ok = loader != null;
			if (ok) {
				try {
					loader.save(this, path);
					// SAVED is stored before the broadcast, so receivers that call readStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);
					//
	    			Intent intent = new Intent();
	    			//
	           		intent.setAction("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        		intent.addCategory(Intent.CATEGORY_DEFAULT);
	        		//
	        		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", path);
	        		//
	        		sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					ok = false;
				}
			}
		}
		
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The path may be null here, in which case no FILENAME extra is sent.
			sendErrorBroadcast(path, null);
		}
	}
	
	/**
	 * Update the playlist manager status.
	 * This is saved to the shared preferences.
	 * @param s New status code.
	 */
	private void setStatus(PlaylistStatus s) {
		// The field is set first because sendErrorBroadcast reads it. commit() writes
		// synchronously, so readStatus elsewhere sees the new value at once.
		this.status = s;	
		//
		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message.
	 * @param filename Optional filename (for load action).
	 * @param playlistId Optional playlist id (for expand action).
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		//
   		intent.setAction("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		//
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		//
		sendBroadcast(intent);
	}
	
	/**
	 * Returns true if the playlist manager is expanding.
	 * @param c Context.
	 * @return True if the playlist manager is expanding.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (Audio282843_PlaylistManager.readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the playlist manager is loading or expanding.
	 * @param c Context.
	 * @return True if the playlist manager is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper c) {
		// EXPANDING counts as loading here and also as saving in isSaving.
		PlaylistStatus status = Audio282843_PlaylistManager.readStatus(c);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the playlist manager is saving or expanding.
	 * @param c Context.
	 * @return True if the playlist manager is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = Audio282843_PlaylistManager.readStatus(c);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	//
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() { 
		super.onCreate();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader running a save is not cancelled, so a write in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD
			if ("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				//
				final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				//
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
	    			//
	    			Playlist p = loadPlaylist(filename, maxAgeMillis);
	    			// Cancellation is checked after loading because onStartCommand can set these
	    			// flags from the main thread while the load runs.
	    			if (cancelRequested 
	    					|| (loader != null && loader.isCancelled()) 
	    					|| (expander != null && expander.isCancelled())) {
	        			//
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			sendErrorBroadcast(filename, null);
	        		} else {
		    			//
		    			Intent ipc = new Intent();
		    			//
		    			if (p != null) {
		               		ipc.setAction("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            		ipc.addCategory(Intent.CATEGORY_DEFAULT);
		            		//
		            		currentPlaylist = p;
		            		//
		            		ipc.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		            		//
		            		sendBroadcast(ipc);
		    			} else {
		           			ipc.setAction("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            		ipc.addCategory(Intent.CATEGORY_DEFAULT);
		            		//
		            		ipc.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		            		ipc.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		            		//
		            		sendBroadcast(ipc);
		    			}
	        		}
				}
			}
			// EXPAND
			else if ("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//
				Playlist p = null;
				 
				// The static field is read once, so a later change cannot swap the playlist
				// partway through.
				Playlist current = currentPlaylist;
				boolean ok = current != null;
				String playlistId = ok ? current.id : null; 
				//
				boolean cancel = false;
				if (ok) {
	    			//
	    			final int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
	    			final int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			final int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			final int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
	    			//
	    			final boolean saveAfterLoading = (!"".equals(filename) 
	    					&& intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	        		//
	        		cancel = cancelRequested;
	        		if (cancel) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			sendErrorBroadcast(null, playlistId);
	        			return;
	        		} else {
	        			//
	        			Resources r = (current != null) ? getResources() : null; 
	        			ok = (r != null);
	        			//
	        			if (ok) {
		        			//
		        			String[] filesList = null;
		        			String[] titlesList = null;
		        			String[] descriptionsList = null;
		        			String[] trackTypesList = null;
		        			//
		        			expander = new Playlist.PlaylistExpander(current.id, current.name);
		        			ok = expander != null;
		        			if (ok) {
		        				filesList = r.getStringArray(filesResId);
		        				titlesList = r.getStringArray(titlesResId);
		        				descriptionsList = r.getStringArray(descriptionsResId);
		        				trackTypesList = r.getStringArray(trackTypesResId);
		        				//
		        				expander.created = current.created;
		        				expander.modified = current.modified;
		        				expander.author = current.author;
		        				expander.description = current.description;
		        				//
		        				p = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
		        			}
	        			}
	        		}
	        		
	        		// broadcast
	        		if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			sendErrorBroadcast(null, playlistId);
	        		} else {
	        			ok = p != null;
		     			if (ok) {
		     				setStatus(PlaylistStatus.EXPANDED);
			    			//
			     			if (p != null) {
			        			Intent broadcast = new Intent();
			        			//
			               		broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            		//
			            		currentPlaylist = p;
			            		//
			            		broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", p.id);
			            		//
			            		sendBroadcast(broadcast);
			     			}
			        		//
			    			if (saveAfterLoading) {
			    				// Saving runs after the EXPANDED broadcast, so the status then
			    				// moves on to SAVING and then SAVED or ERROR_SAVING.
			    				savePlaylist(p, filename);
			    			}
		     			} else {
		     				setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			sendErrorBroadcast(null, playlistId);
		     			}
	        		}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist is loaded, so there is no playlist id to report.
					sendErrorBroadcast(null, null);
				}
			}
			// SAVE
			else if ("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				//
    			final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
    			//
				savePlaylist(currentPlaylist, filename);
			}
			// CANCEL
			else if ("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.action.CANCEL".equals(action)) {
	        	// onStartCommand runs on the main thread, so setting these volatile flags reaches
	        	// the job running on the worker thread.
	        	cancelRequested = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	           	// stopSelf() without a start id stops the service even with intents still queued.
	           	stopSelf();
	        }
		}
		// The super call queues the intent for onHandleIntent, and this includes CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
