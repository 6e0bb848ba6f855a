/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one LOAD, EXPAND
 * or SAVE intent at a time, and reports each outcome as a broadcast. Every status change is stored
 * in a volatile field and also committed to a private SharedPreferences "STATUS" entry, so the
 * static helpers can read it from any ContextWrapper without a service instance. The static
 * lastPlaylist links the actions: a successful LOAD or EXPAND stores into it, and EXPAND and SAVE
 * read from it, so a load (or setPlaylist) has to come first. CANCEL is handled in onStartCommand
 * on the main thread, which flags and cancels the current loader or expander while onHandleIntent
 * may still be working.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282750_PlaylistManager extends IntentService {
	
	/**
	 * Cached result shared by all instances in the process. It stays null until a successful load,
	 * expansion or setPlaylist call, and receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED read it
	 * through getPlaylist.
	 */
	private static Playlist lastPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so every later LOAD
	 * or EXPAND handled by the same instance ends in a cancelled status.
	 */
	private volatile boolean cancelled;
	
    public Audio282750_PlaylistManager() {
        super("Audio282750_PlaylistManager");
    }
    
    static Playlist getPlaylist() { return lastPlaylist; }
    
    /**
     * Returns UNKNOWN when the preference file or key is missing. The stored string must be an
     * enum constant name for valueOf to succeed, and setStatus always writes pStatus.name().
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = wrapper.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(
    				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist p) {
    	lastPlaylist = p;
    }
    
    //------------------------------------------------------------------------------------------------------------------
    
    private void broadcastError(String filename, String playlistId) {
        // Receivers tell failures apart by the STATUS extra, which holds the status already set by
        // the caller, for example ERROR_SAVING or CANCELLED_EXPANDING; filename and playlist id
        // are added only when non-null.
        Intent intent = new Intent();
        intent.setAction("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	//status summary
    	intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
    		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop any loading or expanding that is still in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Skipped while status is SAVING, so a save still running when the service is
			// destroyed is not marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}			
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so once setStatus returns, getStatus from any component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		this.status = pStatus;		
    	SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {    
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", pStatus.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Returns null unless the file was read. The status ends as STALE, FRESH, NOT_FOUND or
	 * ERROR_LOADING. On the early return after a cancel it is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// Stays null unless the age check passes, so callers treat null as "not loaded" and read
		// the reason from status.
		Playlist playlist = null;
		
		// Load the playlist from the filename provided
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		
		try {
			// The time is taken before load, so time spent opening does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
	    	
	    	loader.load(this, filename);
	    	if (loader.hasFailed())
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	// A cancelled load returns without touching status, leaving the LOADING that
	    	// onHandleIntent set; the caller then switches it to CANCELLED_LOADING.
	    	if (loader.isCancelled() || loader.hasFailed()) 
	    		return playlist;	    
	    	
	    	// Example with the default one-day limit: a file last modified 25 hours ago gives age
	    	// 90000000 > 86400000, so it is STALE and no playlist is built. A negative age
	    	// (modification time in the future) is also STALE, and max_age_millisecs <= 0 turns
	    	// the check off.
	    	long age_millisecs = now - loader.lastModified;			    	
	    	if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
	    		setStatus(PlaylistStatus.STALE);
	    	} else {
	    		playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    	}
	    	
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);			
		}
    	
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader is replaced, so onDestroy will not cancel this
			// loader.
			setStatus(PlaylistStatus.SAVING);
			
		    // Create a PlaylistLoader
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
	    	try {
				loader.save(this, filename) ;
				
				setStatus(PlaylistStatus.SAVED);
            	
            	// Let the Activity know that the playlist was saved
            	Intent intent = new Intent();
            	intent.setAction("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
            	sendBroadcast(intent);
            	return;
				
	    	} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on bad arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
    	// For a save that follows an expansion, this replaces the EXPANDED status, so the stored
    	// status reports the save outcome.
    	broadcastError(filename, null);
	}	
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService hands intents to this method one after another on a single worker
            // thread, so a SAVE sent after a LOAD sees the result of that load.
            final String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.action.LOAD".equals(action)) {
            	// Load
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; a caller passing 0 or less accepts a file of any age.
                final long max_age_millisecs = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation can come from the flag, the loader or the expander (left over
                    // from an earlier EXPAND), and any one of them routes to CANCELLED_LOADING
                    // even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	                    if (playlist != null) {
		                    // Let the Activity know that the playlist is available 
		            	    if (playlist != null) {
		            		    // Cache it locally in case the ui needs it later
		            		    Intent loadedIntent = new Intent();		            		
		            		    loadedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            		    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		    // The cache is updated before sending, so a receiver calling
		            		    // getPlaylist on PLAYLIST_LOADED gets this playlist.
		            		    lastPlaylist = playlist;
		            		    loadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);		            		
		            		    sendBroadcast(loadedIntent);
		            	    }
	                    } else {
            			    Intent failIntent = new Intent();
            			    failIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            			    failIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			    // Here status is the reason left by loadPlaylist: STALE, NOT_FOUND or
            			    // ERROR_LOADING.
            			    failIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
           				    failIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
            			    sendBroadcast(failIntent);
	                    }
                    } else {
        			    // Replaces LOADING or whatever loadPlaylist set, so a cancelled load
        			    // always reports CANCELLED_LOADING.
        			    setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			    broadcastError(filename, null);                	
                    }
                } else {
                	// A missing or empty filename is reported as a load error without creating a
                	// loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.action.EXPAND".equals(action)) {
            	// Expand
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	//-- Expand the loaded playlist
            	// Load the index into memory from resource files
            	Playlist pl = lastPlaylist;                	
            	// Stays "" when there is no cached playlist; the error broadcast then carries no
            	// id.
            	String playlistId = "";
            	Playlist playlist = null;
                if (pl != null) {
                	playlistId = pl.id;
                	
                	// The four resource ids default to 0, which names no resource, so callers must
                	// supply all of them for getStringArray to succeed.
                	int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);                	
                	int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0); 
                	int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
                	int types = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
                	
                	String _filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"); 
                	// A null filename passes this check; savePlaylist then rejects it and sets
                	// ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(_filename) && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                	// Checked before any resources are read, so an earlier CANCEL skips the
                	// expansion entirely.
                	if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);                		
                    	broadcastError(null, pl.id);
                    	return;

                	} else if (pl != null) {
                    	Resources res = getResources();
                    	if (res != null) {
                    		expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                    		if (expander != null) {
                    			String[] files_value = res.getStringArray(filesResId);
                            	String[] titles_value = res.getStringArray(titlesResId);
                            	String[] descriptions_value = res.getStringArray(descriptionsResId);
                            	String[] types_value = res.getStringArray(types);
                    			
                            	// The expander takes id and name in its constructor; the remaining
                            	// metadata is copied so the expanded playlist keeps the original
                            	// folder, dates and description.
                            	expander.folder = pl.folder;
                            	expander.created = pl.created;
                            	expander.modified = pl.modified;
                            	expander.description = pl.description;
    	                    	playlist = expander.
    	                    			expand(files_value, titles_value, descriptions_value, types_value).build();
                        	}
                    	}
                    } 
                    
                    // Cancellation is tested first, so a cancel that lands after build still
                    // reports CANCELLED_EXPANDING and the cache keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                	
                    } else if (playlist == null) {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                	
                	} else {
    					setStatus(PlaylistStatus.EXPANDED);	                			
	                	// Let the Activity know that the playlist is available 
	                	if (playlist != null) {
	                		// Cache it locally in case the ui needs it later
	                		Intent loadedIntent = new Intent();		            		
		            		loadedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The expanded playlist replaces the loaded one, so a later SAVE
		            		// intent writes the expanded version.
		            		lastPlaylist = playlist;		            		
	                		loadedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);		            		
	                		sendBroadcast(loadedIntent);
	                	}                		
                				
		               // Save the expanded playlist if the caller asked for it
		            	if (saveAfterExpanding) {
		            		// savePlaylist moves status on to SAVING and then SAVED or
		            		// ERROR_SAVING, and sends its own broadcast after PLAYLIST_EXPANDED.
		            		savePlaylist(playlist, _filename);
		            	}
                	}
                } else {
                	// EXPAND with nothing cached is an error; both broadcast extras are omitted.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                }
                
            } else if ("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.action.SAVE".equals(action)) {
            	// Save
            	setStatus(PlaylistStatus.SAVING);
            	
                final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
                // A null cache or missing filename ends in ERROR_SAVING from savePlaylist.
                savePlaylist(lastPlaylist, filename);
                
            } else if ("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, which is how a cancel
			// reaches work that is still running on the worker thread.
			if ("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    			cancelled = true;
    			
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		// Stopping the service also runs onDestroy, which repeats the loader and expander
        		// cancellation.
        		stopSelf();
        	}
		} 
		
		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
