/*
 * Runs playlist requests one at a time on the IntentService worker thread and reports each outcome
 * as a broadcast. A load reads a saved playlist by file name and rejects it when it is older than
 * a maximum age. An expand builds a new playlist from four string-array resources and can save it
 * afterwards. A save writes whatever playlist is current. The static current playlist is set by a
 * successful load or expand and read by expand and save, so those need a prior load, expand or
 * setCurrentPlaylist call. Every step is also written to shared preferences, so other components
 * can poll the status through the static helpers, and a cancel intent is acted on in
 * onStartCommand rather than waiting in the queue.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service to load, expand and save a playlist.
public class Audio282822_PlaylistManager extends IntentService {

	// Playlist manager info
	static public final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.action.LOAD";
	static public final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.action.EXPAND";
	static public final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.action.SAVE";
	static public final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.action.CANCEL";

	static public final String BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.ERROR";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static public final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * always holds the last value passed to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
   * cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent and not reset anywhere in this class, so load and expand requests
   * handled afterwards by the same service instance report cancellation.
   */
  private volatile boolean cancelled;

  private static final String PREFS_NAME = "com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager";    // our preferences
  private static final String STATUS = "STATUS";

  // Current playlist
  private static Playlist currentPlaylist;
  static Playlist getCurrentPlaylist() {
  	return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist pl) {
  	currentPlaylist = pl;
  }

  public Audio282822_PlaylistManager() {
    super("Audio282822_PlaylistManager");
  }

  @Override
  public void onCreate() {
  	super.onCreate();
  }

  @Override
  // Called when service removed
  public void onDestroy() {
  	// The store field is reused for saving, so it is left alone while status is SAVING, letting a
  	// save that is under way finish when the service is destroyed.
  	if (status != PlaylistStatus.SAVING) {
	  	if (store != null && (store.isPending() || store.isRunning())) {
	  		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// cancel the running load
	  	}
  	}

  	if (expander != null && (expander.isPending() || expander.isRunning())) {
  		expander.cancel();
  	}

  	super.onDestroy();
  }

  private void setStatus(PlaylistStatus status_v) {
  	status = status_v;

    // Save status
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status_v.name());
        editor.commit();    // save the changes
      }
    }
  }

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status lets receivers tell a cancellation from a load, expand or save error;
		// the file name and id are attached only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

  @Override
  protected void onHandleIntent(Intent intent) {
  	if (intent != null) {
  		final String action = intent.getAction();
  		// -----------
  		// Load action
  		// -----------
  		if (ACTION_LOAD.equals(action)) {
  			setStatus(PlaylistStatus.LOADING);
  			final String filename = intent.getStringExtra(EXTRA_FILENAME);
  			// 24*60*60*1000 = 86,400,000 ms when the caller gives no maximum age.
  			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);	// consider old playlist stale after 1 day
  			if (filename != null && !"".equals(filename)) {
  				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {	// cancelled
  					setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
  				} else if (playlist != null) {
  					// Signal playlist loaded
  					if (playlist != null) {
  						Intent broadcastIntent = new Intent();
  						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
  						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  						// Status is already FRESH here, set inside loadPlaylist.
  						currentPlaylist = playlist;
  						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
  						sendBroadcast(broadcastIntent);
  					}
  				} else {
  					// Signal playlist not loaded
  					Intent broadcastIntent = new Intent();
  					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
  					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  					// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
  					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
  					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
  					sendBroadcast(broadcastIntent);
  				}
  			} else {
  				// A null or empty file name is treated as a load error without touching storage.
  				setStatus(PlaylistStatus.ERROR_LOADING);
  				broadcastError(filename, null);
  			}
  		}
  		// -------------
  		// Expand action
  		// -------------
  		else if (ACTION_EXPAND.equals(action)) {
  			setStatus(PlaylistStatus.EXPANDING);
  			Playlist playlist = currentPlaylist;
  			Playlist expandedPlaylist = null;
  			if (playlist != null) {
  				// Captured before expanding so both error broadcasts below can still name the
  				// playlist.
  				String expandedId = playlist.id;
  				// All four ids must name string arrays, because getStringArray throws
  				// Resources.NotFoundException for an id that does not exist, such as the default
  				// 0.
  				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
  				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
  				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
  				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
  				final String filename = intent.getStringExtra(EXTRA_FILENAME);
  				// Saving needs the flag set and a non-empty name; a null name passes this test,
  				// and savePlaylist then reports ERROR_SAVING.
  				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
  				if (cancelled) {	// cancelled
  					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
  				} else if (playlist != null) {
      			// Get it from application resources
      			Resources res = getResources();
      			if (res != null) {
      				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
      				if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Expand playlist from resource files, etc.
								expander.description = playlist.description;
	      				expander.author = playlist.author;
	      				expander.created = playlist.created;
								expander.modified = playlist.modified;
      					
      					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
      				}
      			}
  				}
  				if (expander != null && expander.isCancelled()) {	// cancelled
  					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  					broadcastError(null, expandedId);
  				} else if (expandedPlaylist != null) {
  					
  					// When saveAfterExpanding is set, savePlaylist then replaces EXPANDED with
  					// SAVED or ERROR_SAVING.
  					setStatus(PlaylistStatus.EXPANDED);
  					if (expandedPlaylist != null) {
  						Intent broadcastIntent = new Intent();
  						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
  						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  						currentPlaylist = expandedPlaylist;
  						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
  						sendBroadcast(broadcastIntent);
  					}
						// Save the expanded playlist
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
  				} else {
  					setStatus(PlaylistStatus.ERROR_EXPANDING);
  					broadcastError(null, expandedId);
  				}
  			} else {
  				// No current playlist, so there is nothing to expand; the error carries no id.
  				setStatus(PlaylistStatus.ERROR_EXPANDING);
  				broadcastError(null, null);
  			}
  		}
  		// -----------
  		// Save action
  		// -----------
  		else if (ACTION_SAVE.equals(action)) {
  			setStatus(PlaylistStatus.SAVING);
  			final String filename = intent.getStringExtra(EXTRA_FILENAME);
  			// Works on whatever playlist is current; with none, savePlaylist turns SAVING into
  			// ERROR_SAVING.
  			savePlaylist(currentPlaylist, filename);
  		}
  		// -------------
  		// Cancel action
  		// -------------
  		else if (ACTION_CANCEL.equals(action)) {
  			// Does nothing here, onStartCommand handles this
  		}
  	}
	}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
  	// If intent is cancel
  	if (intent != null) {
	  	String action = intent.getAction();
	  	// onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
	  	// at once instead of queuing behind the running job.
	  	if (ACTION_CANCEL.equals(action)) {
	  		cancelled = true;
	  		if (store != null) {
		  		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// cancel the running load
	  		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		// Stop service
    		stopSelf();
    	}
    }
  	// The cancel intent is still queued here, and onHandleIntent ignores it.
  	return super.onStartCommand(intent, flags, startId);
  }

  // -----------------	
  // Utility methods:
  // -----------------	

  // Read the status from the shared preferences
  static PlaylistStatus readStatus(ContextWrapper context) {
    // UNKNOWN is returned when no status has been written yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null && prefs.contains(STATUS)) {
    	// The stored string must be a PlaylistStatus name, since valueOf throws
    	// IllegalArgumentException otherwise; setStatus only writes name() values.
    	status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

  	return status;
  }

  /**
   * Reads the persisted status, so a service stopped mid-expand still leaves this true until a
   * later status is written.
   */
  static boolean isExpanding(ContextWrapper context) {
  	boolean expanding = false;
  	PlaylistStatus status = readStatus(context);
  	if (status == PlaylistStatus.EXPANDING) {
  		expanding = true;
  	}
  	return expanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
  	boolean loadingOrExpanding = false;
  	PlaylistStatus status = readStatus(context);
  	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
  		loadingOrExpanding = true;
  	}
  	return loadingOrExpanding;
  }

  /**
   * Lets callers avoid starting work while the stored status is SAVING or EXPANDING.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
  	boolean savingOrExpanding = false;
  	PlaylistStatus status = readStatus(context);
  	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
  		savingOrExpanding = true;
  	}
  	return savingOrExpanding;
  }

  // Load the playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Replaces the store field so a cancel intent arriving during this load reaches the new
		// loader.
		store = new Playlist.PlaylistLoader();
	  if (store != null) {
		  try {
		  	// Taken before loading, so the time spent reading does not add to the playlist's age.
		  	long current = System.currentTimeMillis();
		    // populate the playlist
		    store.load(this, filename);	// load playlist
		    // On cancellation the status stays LOADING; onHandleIntent detects the cancel and sets
		    // CANCELLED_LOADING.
		    if (store.isCancelled() || store.hasFailed()) {	// cancelled or failed
		    	if (store.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
		    } else {
			    long elapsed = current - store.lastModified;	// age of the loaded playlist
		    	// For example with the default 86,400,000 ms, a playlist last modified 25 hours
		    	// ago gives 90,000,000 ms and is STALE; a negative age, a timestamp in the future,
		    	// is also STALE; a maximum of 0 or less turns the check off.
		    	if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
		      	setStatus(PlaylistStatus.STALE);
		      } else {	// Successful load					
						// Fill playlist
						playlist = store.getPlaylist(this);
						
		    		setStatus(PlaylistStatus.FRESH);
		      }
		    }
		  } catch (FileNotFoundException e) {
				// No saved playlist found
		  	setStatus(PlaylistStatus.NOT_FOUND);
		  } catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND rather than ERROR_LOADING.
				e.printStackTrace();
		  	setStatus(PlaylistStatus.ERROR_LOADING);
			}
	  }

		return playlist;
	}

  private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist or null or empty name fails at once with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
	  }

		setStatus(PlaylistStatus.SAVING);
    // Save the playlist
    store = new Playlist.PlaylistLoader(playlist);
	  if (store == null) {
	  	return;
	  }
	  try {
	  	store.save(this, filename);	// save playlist
	  	// SAVED is set only after save returns without throwing.
	  	setStatus(PlaylistStatus.SAVED);
			// Signal playlist saved
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
	  	return;
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
	  // Reached only when save threw an IOException.
	  setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
  }
}
