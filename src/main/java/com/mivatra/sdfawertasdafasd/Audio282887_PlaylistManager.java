package com.mivatra.sdfawertasdafasd;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass that loads, expands and saves a {@link Playlist}
 * on a separate handler thread and reports the results by broadcast intents.</p>
 */
public class Audio282887_PlaylistManager extends IntentService {
	/**
	 * Name of the <code>SharedPreferences</code> store that is used to save and restore status
	 * information between invocations of the manager.
	 */
	private static final String SHARED_PREFERENCES = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager";

	/**
	 * Key for the value in the SharedPreferences store that is used to indicate the manager's
	 * current status (e.g. "EXPANDING")
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * The default maximum age in milliseconds of a playlist file that may still be loaded
	 * from the file system.
	 */
	private static final long PLAYLIST_TOO_OLD = 1000 * 60 * 60 * 24; // 24 hours in msec

	/**
	 * This intent action is received in order to load a playlist from the file system.
	 */
	private static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.action.LOAD";

	/**
	 * This intent action is received in order to save the current playlist to a file.
	 */
	private static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.action.SAVE";

	/**
	 * This intent action is received in order to cancel the running loader and expander.
	 */
	private static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.action.CANCEL";

	/**
	 * This string is used to add the playlist's file name as an extra to an intent
	 */
	private static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";

	/**
	 * This string is used to add the manager's current status as a character string extra to an intent
	 */
	private static final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";

	/**
	 * This intent action is received in order to generate a playlist from a set of resources
	 * and optionally save it to the file system.
	 */
	private static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.action.EXPAND";

	/**
	 * This broadcast action is sent when a playlist has been saved to the file system by the
	 * playlist manager.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * This broadcast action is sent when a playlist has been loaded into memory by the playlist
	 * manager.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * This broadcast action is sent when a playlist cannot be loaded into memory by the playlist
	 * manager.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * This broadcast action is sent when a playlist has been expanded; the recipient can get
	 * the playlist's id from the intent's extras.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * This broadcast action is sent when an error or a cancellation prevents a {@link Playlist}
	 * from being loaded, expanded or saved by the playlist manager.
	 */
	private static final String ACTION_PLAYLIST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.ERROR";

	/**
	 * This string is used to add the playlist's id as an extra to an intent.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * This string is used to add the maximum age of the playlist file to be loaded from the
	 * file system. A playlist file that is older than this maximum age is marked as stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The string array resource ID of the titles of the playlist to be expanded.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The string array resource ID of the descriptions of the playlist to be expanded.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The string array resource ID of the file names of the playlist to be expanded.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The string array resource ID of the track types of the playlist to be expanded.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * This boolean extra flag indicates whether a playlist should be saved to the file system
	 * after it is expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The playlist that is currently held in memory
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The loader that loads or saves a playlist file
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * The expander that builds a new playlist from a set of resources
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * <code>true</code> once a CANCEL action has been received
	 */
	private volatile boolean cancelled = false;

	/**
	 * The current status of the playlist manager. The manager updates this enum as its
	 * work progresses so that the invokers can react to the current status of a request.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates a new {@link Audio282887_PlaylistManager} instance.
	 */
	public Audio282887_PlaylistManager() {
		// The name given here is used for the worker thread that processes queued intents one at a
		// time.
		super("Audio282887_PlaylistManager");
	}

	/**
	 * Return a reference to the current playlist, if one has been loaded into memory
	 *
	 * @return a reference to the current in-memory playlist, or <code>null</code> if
	 * a playlist has not been loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the playlist file with the file name {@code filename}, unless it is older
	 * than {@code maxAgeMillisecs}, and updates the status accordingly.
	 *
	 * @param filename The name of the saved playlist file in the file system
	 * @param maxAgeMillisecs  The maximum age in milliseconds of the file before it is
	 *                             considered stale. If it is not positive, the age is not checked.
	 * @return The loaded {@link Playlist}, or <code>null</code> if the file was not found,
	 * is stale, could not be read, or the loader was cancelled or is still running
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// A new loader is created for every load and replaces the field, so a later cancel reaches
		// the loader that is currently in use.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before the load, so the time spent reading the file is
				// not counted as part of its age.
				long oignow = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, no status is set and the result stays null; if it
				// failed, the status is ERROR_LOADING. The caller then decides between
				// CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// Check to see if the file is too old to be loaded
					long oignage = oignow - loader.lastModified;
					// A limit of 0 or less turns the age check off. A negative age, meaning the
					// file is dated after the load began, counts as stale. With the default limit
					// of 86,400,000 ms, a file modified 25 hours earlier has an age of 90,000,000
					// ms and is therefore STALE.
					if (maxAgeMillisecs <= 0 || (oignage >= 0 && oignage <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// The file is stale and is not loaded
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException clause, because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The stored string must be the name of a PlaylistStatus constant. If a constant is renamed,
	 * valueOf throws IllegalArgumentException for a value saved under the old name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the file system and broadcasts the result
	 *
	 * @param playlist The playlist
	 * @param filename The name of the playlist file in the file system
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING. Only a
		// successful save returns before the error broadcast.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * Saves the current status of the manager in shared preferences and keeps a copy of
	 * it in memory
	 *
	 * @param s The status of the manager
	 */
	@SuppressLint("CommitPrefEdits")
	private void setStatus(PlaylistStatus s) {
		// This in-memory copy is what broadcastError and the NOT_LOADED broadcast put into the
		// status extra.
		status = s;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString(PREFS_STATUS, s.name());
				// The write uses a synchronous commit, so other contexts calling readStatus see
				// the new status as soon as setStatus returns.
				edits.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent exactly as it was last stored, so callers must call setStatus before
		// broadcastError.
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
	 * Retrieves the playlist expansion status from the {@code SharedPreferences} data that
	 * may have been written by the current instance or by another instance of the playlist manager
	 *
	 * @param wrapper The context that is requesting the status of the expander
	 * @return <code>true</code> if an expander is expanding the current playlist
	 */
	@SuppressWarnings("unused")
	static boolean isExpanding(ContextWrapper wrapper) {
		// The status is read from shared preferences, so it reflects the last status any instance
		// stored, not only this one.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves the playlist loading status from the {@code SharedPreferences} data that
	 * may have been written by the current instance or by another instance of the playlist manager
	 *
	 * @param wrapper The context that is requesting the status of the manager
	 * @return <code>true</code> if a loader or expander is loading a playlist
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as both loading and saving, because an expansion may be followed by a
		// save.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves the playlist saving status from the {@code SharedPreferences} data that
	 * may have been written by the current instance or by another instance of the playlist manager
	 *
	 * @param wrapper The context that is requesting the status of the manager
	 * @return <code>true</code> if a saver or expander is saving a playlist
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so it can finish its save. Any other busy or
		// started loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Handles the LOAD, EXPAND and SAVE actions on the worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist;
				String filename = intent.getStringExtra(Audio282887_PlaylistManager.EXTRA_FILENAME);
				long maxAgeInMillisecs =
						intent.getLongExtra(Audio282887_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PLAYLIST_TOO_OLD);
				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation can come from the flag, from the loader, or from an expander
					// left over from an earlier EXPAND request. Any one of them reports
					// CANCELLED_LOADING.
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(Audio282887_PlaylistManager.ACTION_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist already get the loaded one.
							currentPlaylist = playlist;
							intentLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentLoaded);
						}
					} else {
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(Audio282887_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING.
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentNotLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local variable shadows the static field of the same name. EXPAND needs an
				// existing in-memory playlist as its template.
				Playlist currentPlaylist = Audio282887_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// A missing extra yields 0, which is not a valid resource ID, so all four
					// array IDs must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING after the EXPANDED broadcast has already gone out.
					boolean saveformatdeprecated = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist;
					Resources resources;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
						newPlaylist = null;
						return;
					} else if ((resources = this.getResources()) != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] titles, descriptions, files, trackTypes;
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							files = resources.getStringArray(filesResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = currentPlaylist.author;
							expander.source = currentPlaylist.source;
							expander.created = currentPlaylist.created;
							expander.modified = currentPlaylist.modified;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					// Cancellation is checked after the expansion, because onStartCommand or
					// onDestroy may cancel the expander while expand is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(Audio282887_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the static one before the broadcast, so
							// receivers can fetch it by calling getCurrentPlaylist.
							Audio282887_PlaylistManager.currentPlaylist = newPlaylist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(intentExpanded);
						}
						if (saveformatdeprecated) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saving uses whatever playlist is currently held in memory. If there is none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio282887_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent may
		// still be busy with an earlier request on the worker thread. That is why CANCEL is acted
		// on here and not in the queue. The volatile fields make the flag and the loader and
		// expander references visible across the two threads.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is never reset on this instance. Any LOAD or EXPAND request this instance
			// handles afterwards is reported as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, so onHandleIntent receives it and deliberately
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
