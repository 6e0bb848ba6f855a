/*
 * Runs queued playlist jobs on a background worker. LOAD reads a playlist file and keeps it only
 * if it is recent enough, EXPAND rebuilds the shared current playlist from four string-array
 * resources and may then save it, and SAVE writes the current playlist to a file. Each outcome
 * goes into the status field and into shared preferences, where the static isLoading, isExpanding
 * and isSaving checks read it without needing a service instance. Results are announced by
 * broadcasts. A loaded or expanded playlist becomes the static current playlist for every
 * instance. A CANCEL intent is caught in onStartCommand on the main thread, which sets the
 * volatile cancel state while a job may still be running.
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

/**
 * IntentService handles one intent at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread, so the fields below are volatile and each thread sees the
 * other's writes.
 */
public class Audio282861_PlaylistManager extends IntentService {

	// The current PlaylistLoader.
	private volatile Playlist.PlaylistLoader playlistFile;
	// The current PlaylistExpander.
	private volatile Playlist.PlaylistExpander expander;
	// PlaylistManager's status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Whether loading/expanding of the playlist was cancelled.
	private volatile boolean cancelled;

	// The current Playlist object, shared between this service's instances.
	private static Playlist currentPlaylist;
	// Returns the current Playlist object.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Default maximum age of a local playlist file (24 hours).
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public Audio282861_PlaylistManager() {
		super("Audio282861_PlaylistManager");
	}

	// Tries to load a local playlist file.
	// Returns a Playlist if the file exists and the modification date is not too old;
	//null otherwise (the PlaylistManager status will have been set accordingly).
	private Playlist loadPlaylist(
			String textfileName,
			long maxAgeMillisecs) {

		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			// STALE is written in the finally block, so it is the last status set by this call and
			// stays the result.
			boolean stale = false;
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, textfileName);
				// When load reports finished or failed, nothing is loaded; a failure sets
				// ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Nothing to load.
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// The age is measured from the time taken before load. A file timestamp in
					// the future gives a negative age and counts as stale.
					long fileAgeMillisecs = now - playlistFile.lastModified;
					// A maxAgeMillisecs of 0 or less turns the age check off. Example: now 100,000
					// and lastModified 40,000 give an age of 60,000, which passes the default
					// 86,400,000 and yields FRESH; with a max age of 50,000 the same file is STALE
					// and null is returned.
					if (maxAgeMillisecs <= 0
							|| (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						stale = true;
					}
				}
			}
			catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one; that gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Don't use the file!
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			finally {
				if (stale) {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} // if (playlistFile != null)

		return playlist;
	}

	// Returns the current internal status of the playlist manager.
	// If the status is not stored in shared preferences, will return PlaylistStatus.UNKNOWN.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager",
				Context.MODE_PRIVATE);
		// Because contains was checked, the default given to getString is only a fallback. A
		// stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Sets the current Playlist object.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Writes a playlist to a local file.
	// Broadcasts PLAYLIST_SAVED on success (with the file name as the FILENAME extra);
	//ERROR (with status ERROR_SAVING) on failure.
	private void savePlaylist(Playlist playlist, String textfileName) {
		// The status is set before broadcastError because broadcastError reads the status field
		// for its STATUS extra.
		if (playlist == null || textfileName == null || "".equals(textfileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(textfileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, textfileName);
			// SAVED is set and PLAYLIST_SAVED sent only when save returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			// Notify interested apps.
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", textfileName);
			sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(textfileName, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this instance's own checks, such as onDestroy. The preferences copy
		// serves the static readers, and commit writes synchronously, so a read right after sees
		// the new value.
		status = newStatus;
		// Modify the status in the shared preferences.
		SharedPreferences prefs =
				getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null file name or playlist ID leaves that extra off. STATUS is always added from the
	 * status field, so callers set the error status before calling.
	 */
	private void broadcastError(String textfileName, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if (textfileName != null) {
			broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", textfileName);
		}
		if (playlistID != null) {
			broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Both LOADING and EXPANDING count as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Both SAVING and EXPANDING count as saving, and an EXPAND job may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save that is under
		// way is left to finish. A pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING ) {
			if (playlistFile != null && (playlistFile.isPending()
					|| playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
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
			if ("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String textfileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// If the caller gives no MAX_AGE extra, the 24-hour default applies. A caller can
				// pass 0 or less to accept a file of any age.
				long maxAgeMillisecs =
					intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
											DEFAULT_MAX_AGE_MILLISECS);
				if (textfileName == null || "".equals(textfileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(textfileName, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(textfileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a CANCEL is reported as CANCELLED_LOADING and is not
					// published.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(textfileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sendBroadcast, so a receiver that
							// calls getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", textfileName);
							sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", textfileName);
						sendBroadcast(broadcast);
					}
				}
			} // LOAD action.
			else if ("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The current playlist supplies the id, name and metadata for the new one; without
				// it there is nothing to expand, and the job ends with ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				int filesResID = 0, titlesResID = 0, artistsResID = 0, durationsResID = 0;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					filesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);

					titlesResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);

					artistsResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					durationsResID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. So with SAVE_AFTER_EXPANDING
					// true it still reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(filename)
						&& intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A CANCEL that arrived before this point ends the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								// A missing resource-ID extra leaves the ID at 0, and
								// getStringArray throws Resources.NotFoundException for an ID that
								// names no resource.
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] artists = res.getStringArray(artistsResID);
								String[] durations = res.getStringArray(durationsResID);
								// Copy the expansion settings from the current playlist.
								expander.created = oldPlaylist.created;
								expander.modified = oldPlaylist.modified;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								// expand receives the four arrays in the order they were read, and
								// build turns the expander into the Playlist published below.
								playlist = expander.expand(files, titles, artists, durations).build();
							}
						}
					}
					// A cancel that lands while expand runs takes precedence over a playlist that
					// was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Save the modified playlist to the filename specified.
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an ERROR broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
				}
			} // EXPAND action.
			else if ("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String textfileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, textfileName);
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing; CANCEL has already been handled by onStartCommand
			}
		} // if (intent != null)
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as the intent arrives, before it is queued, so CANCEL
			// can reach a job already running on the worker.
			if ("com.mivatra.sdfawertasdafasd.Audio282861.PlaylistManager.action.CANCEL".equals(action)) {
				// Set the stop flag.
				cancelled = true;
				if (playlistFile != null) {
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through its cancel method.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass and queued, and onHandleIntent then
		// takes no action on it.
		return super.onStartCommand(intent, flags, startId);
	}

} // Audio282861_PlaylistManager class
