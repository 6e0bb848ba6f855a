/*
 * Loads, expands and saves one shared playlist on the service's worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step writes its progress to a status that is kept
 * both in a field and in SharedPreferences, so the static query methods can read it from any
 * context. Results go out as broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR. The ERROR broadcast carries the status name. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the loader and expander while another intent
 * is still being handled. EXPAND works on the playlist that an earlier LOAD or EXPAND stored in
 * the static currentPlaylist.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282759_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance. It is set only after a load or expand
	 * succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the value last written to SharedPreferences; broadcastError and the not-loaded
	 * broadcast read their status extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing here sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save, so it points at the most recent one for cancel and
	 * onDestroy to reach.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio282759_PlaylistManager() {
		super("Audio282759_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Returns null when the read is cancelled, fails, finds no file or is too old. On cancel the
	 * status is left as the caller set it, normally LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long ts = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge 86400000 and a file modified two days ago, age is
					// 172800000, which is over maxAge, so the result is STALE and null. A future
					// timestamp gives a negative age and is treated the same way, while maxAge of
					// zero or less skips the check.
					long age = ts - playlistLoader.lastModified; 
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// got an old version of the playlist.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					// A cancelled load ends up in neither branch, so the caller must look at
					// isCancelled itself.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it reflects the last call in any service
	 * instance. If no status has been stored yet it returns UNKNOWN, while a stored name that is
	 * not in the enum makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			state = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return state;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * On success this reports SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", playlistFilename);
					sendBroadcast(playlistSavedIntent);
					return;
				} catch (IOException e) {
					// No return here, so control falls through to the error status and broadcast
					// below.
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is visible to getStatus as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		}
		//for expand
		if (playlistId != null) {
			errorIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone, but a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //don't cancel a saving operation.
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String playlistFilename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAge);
					// Checks all three cancel sources, since onStartCommand may have flagged the
					// service or the loader while loadPlaylist was running.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(loadIntent);
							return;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				// Reached when the loader returned null. The status extra tells receivers why:
				// STALE, NOT_FOUND or ERROR_LOADING.
				Intent noLoadIntent = new Intent();
				noLoadIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				noLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				noLoadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
				noLoadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", playlistFilename);
				sendBroadcast(noLoadIntent);
			} else if ("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Kept before expanding so that error broadcasts still carry the original id.
					String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// For a null filename, !"".equals(null) is true, so autoSave can be true; the
					// later savePlaylist call then reports ERROR_SAVING.
					final boolean autoSave = intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(playlistFilename);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// An absent resource-id extra is passed as 0.
								String[] urls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the old playlist's metadata onto the expander, so the
								// built playlist keeps the description, created time, author and
								// modified time.
								playlistExpander.description = playlist.description;
								playlistExpander.created = playlist.created;
								playlistExpander.author = playlist.author;
								playlistExpander.modified = playlist.modified;
								newPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(expandIntent);
						}
						// Saving happens only after the EXPANDED broadcast, so the status then
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(newPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded yet, getCurrentPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time on its worker thread, so a CANCEL
		// sent to onHandleIntent would only run after the current job. Checking for it here acts
		// right away.
		if (intent != null && "com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any pending or running
			// expander and any loader that is not saving.
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
