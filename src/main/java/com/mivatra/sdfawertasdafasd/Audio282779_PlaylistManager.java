package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving the current playlist.
 */
public class Audio282779_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives each service instance, because an IntentService stops once
	 * its queue is empty; results of LOAD and EXPAND are read afterwards through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		// Volatile because it's read/written by other threads
	/**
	 * Set to true on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent. It is never reset, so once set, later LOAD and EXPAND intents on this
	 * instance report a cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * Gets the current playlist.
	 * @return The current Playlist object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * Loads a playlist file that was saved to internal storage.  If the
     * playlist hasn't been cached locally or it's over a certain age, it is not loaded.
     * @param filename					The name of the playlist file to load.
     * @param maxCacheAgeMilliSecs		The maximum age the playlist can be in milliseconds, or 0
     * 									if no age limit should be applied.
     * @return							A Playlist object that was loaded, otherwise <em>null</em>.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMilliSecs) {
    	Playlist playlist = null;
    	this.playlistLoader = new Playlist.PlaylistLoader();
    	if (this.playlistLoader != null) {
    		try {
    			// Taken before load() so the time spent reading the file does not count toward the
    			// cache age.
    			long now = System.currentTimeMillis();
    			this.playlistLoader.load(this, filename);
    	    	// A cancelled load that does not throw leaves the status unchanged and returns
    	    	// null; a failed one sets ERROR_LOADING.
    	    	if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
    	    		// Example: saved at 1,000 and now 5,000 gives an age of 4,000 ms, which is
    	    		// fresh under the default limit of 86,400,000. A saved time later than now
    	    		// gives a negative age, which counts as stale.
    	    		long cacheAge = now - this.playlistLoader.lastModified;
   	    			// A limit of 0 or less turns the age check off entirely.
   	    			if (maxCacheAgeMilliSecs <= 0 || (cacheAge > -1L && cacheAge <= maxCacheAgeMilliSecs)) {
	    				playlist = this.playlistLoader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
    	    	} else if (this.playlistLoader.hasFailed()) {
    	    		setStatus(PlaylistStatus.ERROR_LOADING);
    	    	}
        	} catch (FileNotFoundException fnfe) {
        		// No action needed, caller will take it from here
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	return playlist;
    }
    
    /**
     * Gets the current playlist's status.
     * @param context	The context from which the status should be fetched.
     * @return			The playlist's current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    	// The status is kept in private preferences (mode 0) so that callers can read it without a
    	// running service instance.
    	SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager", 0);
    	if (sharedPrefs != null) {
        	if (sharedPrefs.contains("STATUS")) {
        		String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        		// The stored text must match an enum constant name, or valueOf throws
        		// IllegalArgumentException.
        		currentStatus = PlaylistStatus.valueOf(statusName);
        	}
    	}
    	return currentStatus;
    }
    
    /**
     * Sets the current playlist.
     * @param playlist		The playlist to set as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * Saves a Playlist object to local storage.
	 * @param playlist	The Playlist object to save.
	 * @param filename	The filename to use when saving the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistSaved = false;
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy sees this loader; onDestroy leaves it alone
			// while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
	    	try {
	    		this.playlistLoader.save(this, filename);
	    		// SAVED is set before the broadcast, so receivers calling getStatus already see
	    		// it.
	    		setStatus(PlaylistStatus.SAVED);
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
	        	sendBroadcast(broadcastIntent);
	        	playlistSaved = true;
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
	    	}
		}
		// If playlist was not saved, set the error status and broadcast the failure
		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here; broadcastError then leaves out the FILENAME extra.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the playlist's status.
	 * @param newStatus		The new status to use.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is read by broadcastError. commit() writes synchronously, so getStatus returns
		// the new value once this method returns.
		status = newStatus;
    	SharedPreferences sharedPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager", 0);
    	if (sharedPrefs != null) {
    		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
    		if (sharedPrefsEditor != null) {
	    		sharedPrefsEditor.putString("STATUS", newStatus.name());
	    		sharedPrefsEditor.commit();
    		}
    	}
	}
	
	/**
	 * Broadcasts an error intent with the current status.
	 * @param filename		The involved filename, if any.
	 * @param playlistId	The ID of the playlist involved, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
    	// Broadcast a status report
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// This sends whatever status is current, so every caller sets the error status first.
    	broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Determines whether the playlist manager is expanding the playlist.
	 * @param context	The calling context.
	 * @return			TRUE if the playlist is being expanded, otherwise FALSE.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This uses the persisted status, so it works from any context without a service instance.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether the playlist manager is loading or expanding the playlist.
	 * @param context	The calling context.
	 * @return			TRUE if the playlist is being loading or expanded, otherwise FALSE.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the playlist manager is saving or expanding the playlist.
	 * @param context	The calling context.
	 * @return			TRUE if the playlist is being saved or expanded, otherwise FALSE.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The system creates the service through this no-argument constructor; the name is passed to
	 * IntentService for its worker thread.
	 */
	public Audio282779_PlaylistManager() {
		super("Audio282779_PlaylistManager");
	}
	
	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Called when the service is shutting down.  Clean up any loaders or expanders if present.
	 */
	@Override
    public void onDestroy() {
		// Clean up when we're done
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && 
			(this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			// Skipped while SAVING so that a save still writing is not marked cancelled.
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
        super.onDestroy();
    }
	
	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			// If a playlist is to be loaded...
			if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.action.LOAD".equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
		        String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
		        // The default is 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms). Pass 0 or less
		        // for no limit.
		        long maxAge = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					// Between calling loadPlaylist and the following test, this->cancelled can be set to true
					playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns because a CANCEL can arrive during it. A
					// cancel wins even if a playlist was built, and currentPlaylist is then left
					// unchanged.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
						(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast a status report
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// currentPlaylist is replaced only on success, and before the
					    	// broadcast, so receivers can read it.
					    	currentPlaylist = playlist;
					    	broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
					    	sendBroadcast(broadcastIntent);
						}
					} else {
				    	// Broadcast a status report
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// NOT_FOUND, STALE or ERROR_LOADING.
				    	broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", this.status.name());
				    	broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
				    	sendBroadcast(broadcastIntent);
					}
				} else {
					// This is reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			// If a playlist is to be expanded into a Playlist object...
			} else if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist during
				// expansion.
				Playlist currPlaylist = currentPlaylist;
				String originalPlaylistId = null;
				if (currPlaylist != null) {
					originalPlaylistId = currPlaylist.id;
					// Fetch the resource IDs and save filename from the calling intent
					int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
					// All four resource IDs must be supplied; with the default 0, getStringArray
					// throws Resources.NotFoundException.
					int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// A missing filename is null, not "", so saving is still attempted and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// this->cancelled can be set to true by onStartCommand at any time
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while tracks are being added.
							this.playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
							if (this.playlistExpander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist; only the tracks
								// come from the resource arrays.
								this.playlistExpander.author = currPlaylist.author;
								this.playlistExpander.created = currPlaylist.created;
								this.playlistExpander.description = currPlaylist.description;
								this.playlistExpander.modified = currPlaylist.modified;
								playlist = this.playlistExpander
										.expand(filesArray, titlesArray, descriptionsArray, trackTypes)
										.build();
							}
						}
					}
					// A cancel during the build discards the result and keeps the old
					// currentPlaylist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
						// Broadcast a status report
						if (playlist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Replaced before broadcasting so receivers of PLAYLIST_EXPANDED get
					    	// the new playlist.
					    	currentPlaylist = playlist;
					    	broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    	sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// This runs after the EXPANDED broadcast, so the status then moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, originalPlaylistId);
					}
				// There is no current Playlist object to expand
				} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
			// If a playlist is to be saved to local storage...
			} else if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.action.SAVE".equals(action)) {
				// Set even when savePlaylist rejects its arguments, so a null current playlist
				// passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
			// If the playlist manager is to be halted...
			} else if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand in case service wasn't yet running when cancel request received
			}
		}
	}
	
	/**
	 * Invoked by Android when the service is either started by the first caller or
	 * called by subsequent callers.
	 * @param intent	Information regarding the command to be invoked.
	 * @param flags		Flags set when the call is made to the service.
	 * @param startId	Unique integer ID of the call. 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			// If the playlist manager is to be halted...
			if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is also queued here and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
