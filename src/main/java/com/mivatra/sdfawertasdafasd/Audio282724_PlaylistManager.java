/*
 * IntentService that loads, expands and saves a Playlist on its worker thread for the LOAD, EXPAND
 * and SAVE actions, and reports each outcome by broadcast. The playlist being worked on sits in
 * the static currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. Each status change goes through setStatus, which also commits it
 * to shared preferences for readStatus and the is* helpers. CANCEL is also handled in
 * onStartCommand on the main thread, by flagging the service and its active loader and expander
 * and stopping the service.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282724_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance between intents for as long as the process
	 * lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio282724_PlaylistManager() {
		super("Audio282724_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the playlist is stale, the load fails, the file is missing or the load is
	 * cancelled. A cancelled load sets no status here, so the caller must detect the cancel and
	 * report it.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is kept in a field so onStartCommand and onDestroy can cancel the load while
		// it is running.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// now is taken before load(), so age is measured from when loading began.
				long now = System.currentTimeMillis();
				this.loader.load(this, playlistFileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageMillis = now - this.loader.lastModified;
					// Example: with the default one-day limit, a file modified 25 hours ago is
					// STALE. A lastModified in the future also counts as stale, and a limit of
					// zero or less turns off the age check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught ahead of IOException because it is a subclass of
				// IOException and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws if the stored string isn't a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one setStatus writes. Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException from save ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error reporting below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is already updated when the caller sends
	 * its next broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", newStatus.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status, so callers must call setStatus before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they work from any component, even when this
	 * service isn't running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A load in progress is marked cancelled when the service is destroyed, but a save is left
		// to finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = com.mivatra.sdfawertasdafasd.Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			// LOAD needs a non-empty FILENAME extra. The maximum age defaults to
			// AlarmManager.INTERVAL_DAY.
			if ("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				long maxAgeMills = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMills);
					// A cancel takes priority even if a playlist was loaded. The expander check
					// can also be set by an earlier EXPAND on the same service instance.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// The current playlist is set before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
							return;
						} else {
							return;
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, including a loader error
						// reported without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// The STATUS extra lets receivers tell STALE apart from NOT_FOUND and
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
						return;
					}
				}
				// Reached only when the FILENAME extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else if ("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on the current playlist. If there is none, it falls through to
				// ERROR_EXPANDING with neither a filename nor a playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					// Each of these ids names a string array resource, and the expander reads the
					// files, titles, descriptions and track types from those arrays.
					int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is set and the filename isn't empty. A
					// missing filename passes this test, but savePlaylist then ends with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in a field so CANCEL can reach it. The
							// unexpanded playlist's metadata is copied onto it before expand runs.
							this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = this.expander;
								currentExpander.created = unexpandedPlaylist.created;
								currentExpander.modified = unexpandedPlaylist.modified;
								currentExpander.author = unexpandedPlaylist.author;
								currentExpander.description = unexpandedPlaylist.description;
								playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion takes priority over any result that
					// was built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the current one before the broadcast,
							// so a later SAVE writes the expanded version.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (!"com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.action.SAVE".equals(action)) {
				"com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.action.CANCEL".equals(action);
			} else {
				// SAVE writes the current playlist. If there is none, savePlaylist ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * This runs on the main thread when the intent arrives, so CANCEL takes effect while an
	 * earlier intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = com.mivatra.sdfawertasdafasd.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf asks the service to stop, which leads to onDestroy and its own
				// cancellation checks.
				stopSelf();
			}
		}
		// CANCEL is still passed to super, which queues it for onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
