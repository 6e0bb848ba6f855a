package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand(), because a queued intent would only run after the current job. Every status
 * change is stored in SharedPreferences so other components can query it through readStatus().
 */
public class Audio282731_PlaylistManager extends IntentService {
	
	// Constants
    static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.action.CANCEL";
    
    static final String PLAYLIST_LOADED_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_ERROR_BROADCAST = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.ERROR";
    
    static final String PREFERENCES_FILE = "com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    
    static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";   
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
       
    /**
     * Shared by all instances and handed between actions: LOAD sets it, EXPAND reads and replaces
     * it, SAVE writes it. It is not cleared on failure, so an earlier playlist stays current.
     */
    private static Playlist currentPlaylist = null;
    
    // Object fields
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Volatile because onStartCommand() sets it on the main thread while onHandleIntent() reads it
     * on the worker thread. It is never reset, so one CANCEL affects all remaining work of this
     * instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio282731_PlaylistManager() {
        super("Audio282731_PlaylistManager");
    }  
    
    /**
     * Returns the current playlist.
     * 
     * @return The current {@code Playlist}, or {@code null}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Sets the current playlist.
     * 
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns the current status.
     * 
     * @return {@code PlaylistStatus}
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf() throws IllegalArgumentException for a stored name that is no longer a
                // constant, so renaming PlaylistStatus constants breaks reading an existing stored
                // status.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }  
    
    /**
     * Returns {@code true} if the current status is {@link PlaylistStatus#EXPANDING} and
     * {@code false} otherwise.
     * 
     * @param contextWrapper The context used to obtain SharedPreferences.
     * @return true or false depending on the current status.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    } 
    
    /**
     * Returns {@code true} if the current status is {@link PlaylistStatus#LOADING} or 
     * {@link PlaylistStatus#EXPANDING} and {@code false} otherwise.
     * 
     * @param contextWrapper The context used to obtain SharedPreferences.
     * @return true or false depending on the current status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    } 
    
    /**
     * Returns {@code true} if the current status is {@link PlaylistStatus#SAVING} or 
     * {@link PlaylistStatus#EXPANDING} and {@code false} otherwise.
     * 
     * @param contextWrapper The context used to obtain SharedPreferences.
     * @return true or false depending on the current status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while the playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 86400000 ms, which is 24 hours. A value of 0 or less
				// disables the age check in loadPlaylist().
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading returns, so a cancel during the load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent outgoingIntent = new Intent();
								outgoingIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// Set before sending so receivers of PLAYLIST_LOADED find the new
					        	// playlist through getCurrentPlaylist().
					        	currentPlaylist = playlist;
								outgoingIntent.putExtra(EXTRA_FILENAME, filename);
					            sendBroadcast(outgoingIntent);
							}
						} else {
					        Intent outgoingIntent = new Intent();
					        outgoingIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Status tells receivers why nothing was loaded: STALE, NOT_FOUND
					        // or ERROR_LOADING.
					        outgoingIntent.putExtra(EXTRA_STATUS, status.name());	
					        outgoingIntent.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(outgoingIntent);
						}	
					}
				} else {
					// A null or empty filename is rejected without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				Playlist playlist = null;			
				// Works on the playlist left by a previous LOAD. Without one, the error broadcast
				// carries neither filename nor id.
				Playlist nonExpandedPlaylist = currentPlaylist;
				if (nonExpandedPlaylist != null) {
					playlistId = nonExpandedPlaylist.id;
					// All four resource ids are required. A missing extra leaves 0, which is never
					// a valid resource id, so getStringArray() throws.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. Saving then fails in savePlaylist() with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, nonExpandedPlaylist.id);
						return;
					} else if (nonExpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = nonExpandedPlaylist.author;
								expander.description = nonExpandedPlaylist.description;
								expander.created = nonExpandedPlaylist.created;
								expander.modified = nonExpandedPlaylist.modified;							
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Set when onStartCommand() or onDestroy() calls expander.cancel() during
					// expand().
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
					            Intent outgoingIntent = new Intent();
					            outgoingIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The expanded playlist replaces the current one before the
					        	// broadcast and before any save.
					        	currentPlaylist = playlist;
					        	outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					            sendBroadcast(outgoingIntent);	
							}
							// Saving follows the EXPANDED broadcast, so status then moves on to
							// SAVING and SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
    /**
     * Runs on the main thread as soon as the intent arrives, so a running load or expand can be
     * stopped. The CANCEL intent itself is still queued and does nothing in onHandleIntent().
     */
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * Broadcasts an error based on the current playlist state.
     * 
     * @param filename The filename of the playlist.
     * @param playlistId The id of the playlist.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        outgoingIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }	        
        sendBroadcast(outgoingIntent);
    }  
     
    /**
     * Loads a playlist from {@code filename}. If the playlist was saved more than
     * {@code maxAgeMilliSecs} ago (or its time lies in the future), the list will
     * not be loaded and the status is set to {@link PlaylistStatus#STALE}.
     * 
     * @param filename The file to be read.
     * @param maxAgeMilliSecs The maximum age in milli seconds allowed to load the file.
     * @return The {@code Playlist} that was read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    	Playlist playlist = null;
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
	        try {
	        	// Sampled before load() so the age check does not include the time spent opening
	        	// the file.
	        	long currentTime = System.currentTimeMillis();
	            storage.load(this, filename);
	           // A failure sets ERROR_LOADING, a cancel leaves LOADING; null is returned.
	           if (storage.isCancelled() || storage.hasFailed()) {
	        	   // The playlist won't be read
	        	   if (storage.hasFailed()) {
	        	       setStatus(PlaylistStatus.ERROR_LOADING);
	        	   }
	           } else {
		            long playlistTime = storage.lastModified;
		            long delta = currentTime - playlistTime;
		            /*
		             * Handle the case where the playlist has been saved more than
		             * maxAgeMilliSecs ago.
		             */
			        if (maxAgeMilliSecs > 0 && (delta < 0 || delta > maxAgeMilliSecs)) {
			            setStatus(PlaylistStatus.STALE);
			        } else {
			            playlist = storage.getPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
			        }
	           }
	        } catch (FileNotFoundException e) {
	            // No saved playlist : update the status and return null
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            // Something goes wrong here : update the status and return null
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        } 
        }
        return playlist;
    }   
    
    /**
     * Saves a playlist to {@code filename}.
     * 
     * @param playlist The playlist to save.
     * @param filename The file to be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
        	// Replaces the load loader, so cancel and onDestroy() now act on this write.
        	this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage != null) {
	            try {
	                storage.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(outgoingIntent);
	            } catch (IOException e) {
	                e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
	            }
	       }
       }
    }     
            
    /**
     * Updates the status.
     * 
     * @param newStatus The new status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first because broadcastError() reads it. commit() writes synchronously,
        // so readStatus() sees the new value once this returns.
        this.status = newStatus;
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;
        prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }    
}
