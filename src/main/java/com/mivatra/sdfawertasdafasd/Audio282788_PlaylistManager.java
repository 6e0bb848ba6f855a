/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. Each request is an intent with an action string. onHandleIntent handles
 * requests one at a time, while onStartCommand sees a cancel at once and flags or cancels the
 * loader and expander the worker is using. The playlist from the last load or expand is kept in a
 * static field, so a later expand or save works on it. Every status change goes both to a volatile
 * field and to shared preferences, which lets other components query it through the static
 * getters.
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

public class Audio282788_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. broadcastError and onDestroy read it, so it must
     * be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static final String BROADCAST_ERROR             =
		"com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED   =
		"com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   =
		"com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED    =
		"com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
	/**
	 * Name of the preferences file. PREF_STATUS is the key under which the status enum's name is
	 * stored.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it. savePlaylist replaces it too, so after a save it wraps the saved playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel. After that, load and expand requests handled by this
	 * instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is read by expand and save requests as
	 * their input.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, or the loader reports
	 * cancelled or failed. When cancelled, the status is left as the caller set it; when failed,
	 * it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Loaded, but ignore if the playlist is too old
					long playlistAge = currentMillis - loader.lastModified;
					// With the default maxAgeMillis of 86,400,000 and a lastModified 90,000,000 ms
					// before now, the age exceeds the limit, the status becomes STALE and null is
					// returned. A negative age, meaning a modification time in the future, is also
					// stale. A maxAgeMillis of zero or less turns the check off.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// Mark the playlist as stale
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	/**
	 * The string names the worker thread that IntentService creates.
	 */
	public Audio282788_PlaylistManager() {
		super("Audio282788_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename or a null playlist ends in ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes from SAVING to SAVED before the saved broadcast is sent.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Setting SAVING first matters because onDestroy checks it and leaves this loader
		// uncancelled while it saves.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSaved = new Intent();
				playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistSaved);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the stored value is visible to getStatus before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers call setStatus first. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
		// during an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
    public void onDestroy() {
    	// Tell loader to stop if it's busy and not saving
    	if (status != PlaylistStatus.SAVING &&
    		loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so a missing filename moves
            	// the status from LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            		24 * 60 * 60 * 1000); // default = 24 hours
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		Playlist loaded = loadPlaylist(filename, maxAgeMillis);
	            	// Three checks must all pass: the service-wide cancel flag, the loader's
	            	// state, and an expander left over from an earlier expand. If any shows a
	            	// cancel, the result is dropped and CANCELLED_LOADING is broadcast as an
	            	// error.
	            	if (!cancelled && (loader == null || !loader.isCancelled()) &&
	            		(expander == null || !expander.isCancelled())) {
	            		if (loaded != null) {
	            			if (loaded != null) {
	            				Intent playlistLoaded = new Intent();
	            				playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	            				playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	            				// The loaded playlist is published to the static field before the
	            				// broadcast, so receivers can read it through getCurrentPlaylist.
	            				currentPlaylist = loaded;
	            				playlistLoaded.putExtra(EXTRA_FILENAME, filename);
	            				sendBroadcast(playlistLoaded);
	            			}
	            		} else {
	            			Intent playlistNotLoaded = new Intent();
	            			playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            			playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The status extra carries what loadPlaylist set, such as STALE,
	            			// NOT_FOUND or ERROR_LOADING, or FRESH if the loader returned no
	            			// playlist.
	            			playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
	            			playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
	            			sendBroadcast(playlistNotLoaded);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on whatever the last load, expand or setCurrentPlaylist left in the static
            	// field. When that is null, the outcome is ERROR_EXPANDING with no id.
            	Playlist playlistToExpand = currentPlaylist;
            	Playlist expanded = null;
            	if (playlistToExpand != null) {
            		// The original id is captured before expansion, so the cancel and failure
            		// broadcasts name the playlist that was being expanded.
            		String failsafePlaylistToDelete = playlistToExpand.id;
            		
            		// Intent and resources
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    boolean saveExpanded = false;
                	
            		// Expand
            		if (!"".equals(filename) && saveAfterExpanding) {
            			saveExpanded = true;
            		}
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistToExpand.id);
            			return;
            		} else if (playlistToExpand != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
	            			// The expander starts from the original id and name, copies its
	            			// description, creation time, author and modification time, and then
	            			// builds a new playlist from the four resource arrays.
	            			expander = new Playlist.PlaylistExpander(playlistToExpand.id,
	            				playlistToExpand.name);
	                		if (expander != null) {
	                			String[] files = resources.getStringArray(filesResId);
	                			String[] titles = resources.getStringArray(titlesResId);
	                			String[] descriptions = resources.getStringArray(descriptionsResId);
	                			String[] trackTypes = resources.getStringArray(trackTypesResId);
	                			expander.description = playlistToExpand.description;
	                			expander.created = playlistToExpand.created;
	                			expander.author = playlistToExpand.author;
	                			expander.modified = playlistToExpand.modified;
	                			expanded = expander.expand(files, titles, descriptions,
	                				trackTypes).build();
	            			}
	            		}
            		}
            		
            		// Cancellation is checked before success, so a cancelled expansion is not
            		// published even if build returned a playlist.
            		if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, failsafePlaylistToDelete);
            		} else {
	            		if (expanded != null) {
	            			setStatus(PlaylistStatus.EXPANDED);
	            			if (expanded != null) {
	            				Intent playlistExpanded= new Intent();
	            				playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            				playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
	            				currentPlaylist = expanded;
	            				playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	            				sendBroadcast(playlistExpanded);
	            			}
	            			
	            			// Save if requested
	            			if (saveExpanded) {
	            				savePlaylist(expanded, filename);
	            			}
	            		} else {
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            			broadcastError(null, failsafePlaylistToDelete);
	            		}
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING when the static playlist or the
            	// filename is missing.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	Playlist playlistToSave = currentPlaylist;
            	savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// already handled in onStartCommand
            }
        }
	}

    private static final String ACTION_CANCEL =
    	"com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
    	"com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
    	"com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
    	"com.mivatra.sdfawertasdafasd.Audio282788.PlaylistManager.action.SAVE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A cancel is seen here before the queued intents are handled,
    	// so it can interrupt a running load or expand
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// This runs on the main thread while the worker may be busy, which is why
            	// cancelled, loader and expander are volatile.
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which repeats the loader and expander
            	// cancellation under its own conditions.
            	stopSelf();
            }
		}
    	// The cancel intent is still passed to super and queued, and onHandleIntent does nothing
    	// with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
