/*
 * Loads, expands and saves a shared Playlist on the IntentService worker thread, and reports
 * progress both by broadcasts and by a status enum kept in private SharedPreferences.
 * onHandleIntent handles LOAD, EXPAND and SAVE. LOAD puts its result in the static
 * currentPlaylist. EXPAND builds a complete playlist from string-array resources on top of that
 * playlist and can go straight on to a save. SAVE writes currentPlaylist to a file. CANCEL is
 * caught in onStartCommand on the calling thread, where it flags the active loader and expander
 * and stops the service, while static helpers let other code read the stored status.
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

public class Audio282842_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the KEY_STATUS entry; readStatus and
	 * setStatus must both use this name.
	 */
	public final static String PREFS_NAME = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager";

	public final static String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.action.CANCEL";
	public final static String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.action.EXPAND";
	public final static String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.action.SAVE";

	public final static String BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
	public final static String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String KEY_STATUS = "STATUS";

	/**
	 * Written in onStartCommand and read on the worker thread, hence volatile. Nothing resets it,
	 * so after a CANCEL every later LOAD or EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The latest expander and loader are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from another thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status set. broadcastError and the NOT_LOADED broadcast read it,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Static, so it is shared by every instance of the service and by callers of the getter and
	 * setter. LOAD and EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio282842_PlaylistManager() {

		super("Audio282842_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only a
	 * cancel leaves the caller's LOADING status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {

			try {

				// The time is taken before the load, so the age is measured from when loading
				// began.
				long entryTimeInMillisecs = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if ( !playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					long timeDifference = entryTimeInMillisecs - playlistStore.lastModified;

					// A max age of zero or less turns the age check off. Example: with 86400000
					// and a file modified 90000000 ms before entry, the difference is 90000000 >
					// 86400000, so the status is STALE and null is returned. A negative
					// difference, where the file time is later than entry, is also STALE.
					if (maxAgeMillisecs > 0 && (timeDifference < 0 || timeDifference > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {

						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex) {

				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {

				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, records ERROR_SAVING and broadcasts an error
	 * without writing. Otherwise a success sends PLAYLIST_SAVED with the filename, and an
	 * IOException records ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {

			// SAVING is recorded before the write, so onDestroy leaves the loader running during a
			// save.
			setStatus(PlaylistStatus.SAVING);

			// The new loader replaces playlistStore, so a later cancel in onStartCommand targets
			// this save.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) return;

			try {

				playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException ex) {

				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the field first and then persists the enum name with the synchronous commit, so the
	 * stored value is on disk before the caller's next step, such as a broadcast.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {

		status = playlistStatus;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences == null) return;

		SharedPreferences.Editor preferencesEditor = preferences.edit();

		if (preferencesEditor != null) {

			preferencesEditor.putString(KEY_STATUS, status.name());
			preferencesEditor.commit();
		}
	}

	/**
	 * Sends the current status field as EXTRA_STATUS; the filename and id extras are left out when
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * Indicates that the service is being destroyed. Cancels the loader and/or expander.
	 */
	@Override
	public void onDestroy() {

		// While the status is SAVING the loader is not cancelled, but the expander is cancelled in
		// every state.
		if (status != PlaylistStatus.SAVING) {

			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent returns without touching the stored status.
		if (intent == null) return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// LOADING is set before the filename is checked, so a missing filename moves the
			// status from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			String originalFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age defaults to 86400000 ms, which is 24 hours.
			long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

			if (originalFilename == null || "".equals(originalFilename)) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(originalFilename, null);
			}
			else {

				// Load the file into a Playlist object.
				Playlist playlist = loadPlaylist(originalFilename, maxPlaylistAgeMillisecs);

				// Cancellation is checked before the result. A cancel that arrives after a
				// playlist was loaded still reports CANCELLED_LOADING, and that playlist is
				// dropped without replacing currentPlaylist.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(originalFilename, null);
				}
				else if (playlist != null) {

					if (playlist != null) {

						// The load is all good, so we can broadcast the loaded Playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is set before the broadcast so receivers can fetch it
						// through getCurrentPlaylist. The status stays FRESH, as set in
						// loadPlaylist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, originalFilename);

						sendBroadcast(broadcastIntent);
					}
				}
				else {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, originalFilename);
					sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works on the playlist that is already loaded.
			Playlist incompletePlaylist = currentPlaylist;

			if (incompletePlaylist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is captured now so that the error broadcasts below can name the playlist.
			String playlistId = incompletePlaylist.id;

			// A missing extra gives 0, and Resources.getStringArray throws NotFoundException for
			// an id with no array.
			int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			boolean saveAfterExpanding = false;

			// The flag is read only when the filename is not empty. A null filename still passes,
			// because "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
			if ( !"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist completePlaylist = null;

			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, incompletePlaylist.id);
				return;
			}
			else {

				// Use the string array resources to build the complete playlist.
				if (incompletePlaylist != null) {

					Resources resources = getResources();

					if (resources != null) {

						playlistExpander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);

						if (playlistExpander != null) {

							// Load the list of files to add to the playlist.
							String[] files = resources.getStringArray(playlistFilesResId);
							String[] titles = resources.getStringArray(playlistTitlesResId);
							String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
							String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);

							// Copies the metadata so the expanded playlist keeps the author,
							// description and dates of the loaded one.
							playlistExpander.author = incompletePlaylist.author;
							playlistExpander.description = incompletePlaylist.description;
							playlistExpander.created = incompletePlaylist.created;
							playlistExpander.modified = incompletePlaylist.modified;

							completePlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Cancellation is tested before the result, so a cancelled expand never replaces
			// currentPlaylist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (completePlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				if (completePlaylist != null) {

					// The expansion is all good, so we can broadcast the completed Playlist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = completePlaylist;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, completePlaylist.id);

					sendBroadcast(broadcastIntent);
				}

				// The save runs on the same worker thread after the EXPANDED broadcast, moving the
				// status on to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(completePlaylist, filename);
			}
			else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {

			// savePlaylist sets SAVING again itself. A null currentPlaylist ends in ERROR_SAVING
			// and an error broadcast.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;

			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {

			// Nothing to do.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {

			cancelled = true;

			// The loader is cancelled by setting its state directly. Its load or save then reports
			// cancellation through isCancelled.
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			// Stop the service right away.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
