/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and reports
 * progress through a status value and broadcasts. The status is kept in a field and also stored in
 * private shared preferences, so the static query helpers can read it from any context, even after
 * the service has stopped. A load reads a file through Playlist.PlaylistLoader and checks the
 * file's age, and a good result goes into the static currentPlaylist. An expand builds a new
 * playlist from currentPlaylist and four string-array resources, and can go on to save it. A
 * cancel intent is handled in onStartCommand on the main thread, and it sets flags that the queued
 * handlers check once their work returns.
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

public class Audio282866_PlaylistManager extends IntentService {
	
	// Constants
	
	private static final String PREFERENCES_NAME = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name and getStatus reads it back.
	 */
	private static final String STATUS_KEY = "STATUS";

	// Service action codes

	public static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager.action.CANCEL";
	
	// Broadcast action codes

	public static final String ACTION_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR = "com.mivatra.sdfawertasdafasd.Audio282866.PlaylistManager.broadcast.ERROR";
	
	// Intent extras

	public static final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";

	// Class variables

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent changes them on the worker thread. Each load and each save replaces
	 * playlistLoader with a new instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by ACTION_CANCEL in onStartCommand. The load and expand branches read it after
	 * their work to pick a cancelled status.
	 */
	private volatile boolean cancelled; 
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared by load, expand,
	 * save and package callers through the accessors below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Status

	static PlaylistStatus getStatus(ContextWrapper service) {
		// A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = service.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains(STATUS_KEY)) {
			String s = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(s);
		}
		
		return status;
	}

	/**
	 * Updates the field used in broadcast extras, and commits synchronously so that a getStatus
	 * call right afterwards already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is what lets receivers tell the failure kinds apart, because every
	 * failure shares ACTION_ERROR. The filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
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

	// Helper methods for activities to query service status

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Service lifecycle

	public Audio282866_PlaylistManager() {
		super("Audio282866_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Skipped while saving, so the loader that savePlaylist is using is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		String action = intent.getAction();
		
		// This runs before the intent is queued, so cancellation reaches a loader or expander that
		// onHandleIntent is still running for an earlier intent. The cancel intent is still queued
		// afterwards, and onHandleIntent does nothing with it.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is (240 * 6) minutes, which is 1440 minutes or 86,400,000 ms, that is 24
			// hours.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (240 * 6) * 60 * 1000);
			
			// A null or empty filename fails at once with ERROR_LOADING and no file access.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked only after loadPlaylist returns, so a cancel that arrives during loading
				// is reported as CANCELLED_LOADING rather than as a result.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist == null) {
						// The status extra tells why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, all set inside loadPlaylist.
						Intent localIntent = new Intent();
						
						localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(localIntent);
					} else {
						if (playlist != null) {
							Intent localIntent = new Intent();
							
							// Reached only when loadPlaylist returned a playlist, and then it has
							// already set the status to FRESH.
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set the current playlist for the service
							
							currentPlaylist = playlist;
							
							localIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(localIntent);
						}
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// The id is captured before playlist is reassigned, so the error broadcasts below
				// can still name the playlist.
				String resultPlaylistId = playlist.id;
				// Each resource id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for an invalid id, so callers must supply all four
				// ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty filename turns off the chained save. A null filename still reaches
				// savePlaylist, which rejects it and reports ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else if (playlist == null) {
					playlist = null;
				} else {
					Resources resources = getResources();
					
					if (resources == null) {
						playlist = null;
					} else {
						// The expander copies the current playlist's id, name and metadata. expand
						// then takes the four parallel resource arrays, and build returns a new
						// Playlist, which replaces currentPlaylist only on success.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (playlistExpander != null) {
							String[] files        = resources.getStringArray(filesResId);
							String[] titles       = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes   = resources.getStringArray(trackTypesResId);

							playlistExpander.modified = playlist.modified;
							playlistExpander.description = playlist.description;
							playlistExpander.created = playlist.created;
							playlistExpander.author = playlist.author;
							
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					}
				}
				
				// Cancellation takes precedence over a built result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, resultPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						Intent localIntent = new Intent();
						
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the current playlist for the service
						
						currentPlaylist = playlist;
						
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(localIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so receivers first see the
					// expansion and then either PLAYLIST_SAVED or an ERROR_SAVING broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, resultPlaylistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Stored in the field so that onStartCommand and onDestroy can cancel this load from the
		// main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured from when loading started. For example, a start of
					// 10,000,000 and a lastModified of 9,000,000 give an age of 1,000,000 ms,
					// which is within the 86,400,000 ms default, so the status is FRESH.
					long age = startTime - playlistLoader.lastModified;
					
					// A maxAgeMillisecs of zero or less turns the age check off. A negative age,
					// meaning a lastModified later than the start time, counts as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException freeEx) {
				freeEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		// The playlist must be non-null and the filename non-empty. Otherwise nothing is written
		// and the block after it reports the error.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field, where onDestroy reads the SAVING status to leave this loader
			// alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				saved = true;
				
				Intent localIntent = new Intent();
				
				localIntent.setAction(ACTION_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(localIntent);
			} catch (IOException freeEx) {
				freeEx.printStackTrace();
			}
		}
		
		// Covers both a failed precondition and an IOException from save. Either way the status
		// becomes ERROR_SAVING and an error broadcast carries the filename.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
