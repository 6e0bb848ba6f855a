/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is caught earlier in onStartCommand on the main thread. A loaded or expanded
 * playlist goes into a static field read through getCurrentPlaylist, and EXPAND and SAVE both
 * start from that field, so they need an earlier LOAD or a setCurrentPlaylist call. Every status
 * change goes to private SharedPreferences under "STATUS", which lets the static query helpers
 * read progress from other components. Outcomes go out as broadcasts in the default category, with
 * the file name, playlist id or status as extras.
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

public class Audio282775_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and outlives a single service instance for as long
	 * as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; each new instance starts at UNKNOWN even when the
	 * preferences still hold an older value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio282775_PlaylistManager() {
		super("Audio282775_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null if the file is missing, unreadable or stale, or if the loader was cancelled or
	 * failed. A cancelled loader leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long period) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load;
				// with the default one-day period, a file modified three hours ago gives
				// 10,800,000 ms, which is within 86,400,000, so it is FRESH.
				long now = System.currentTimeMillis();
				loader.load(Audio282775_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A modification time in the future makes elapsed negative, which counts as
					// STALE unless period is non-positive.
					long elapsed = now - loader.lastModified;
					// a non-positive max age accepts the file whatever its age
					if ((period <= 0) || ((elapsed >= 0) && (elapsed <= period))) {
						playlist = loader.getPlaylist(Audio282775_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; an absent key gives UNKNOWN, and valueOf throws IllegalArgumentException if the
	 * stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Any failure ends in ERROR_SAVING plus an error broadcast, whether the playlist is null, the
	 * file name is null or empty, or the save throws IOException; success returns early to skip
	 * that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(Audio282775_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
				Audio282775_PlaylistManager.this.sendBroadcast(intent);				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);			
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the current field, so callers set the status before calling
	 * this; the file name and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		Audio282775_PlaylistManager.this.sendBroadcast(intent);				
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) ||
						(playlistStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reports true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) ||
						(playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is left alone;
		// otherwise a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// With no extra, the maximum age defaults to 86,400,000 ms, which is 24 hours.
				final long period = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, period);
					// The cancelled flag is not cleared anywhere shown, so once CANCEL arrives,
					// each later request on this instance takes this branch; an expander left from
					// an earlier EXPAND counts too.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can fetch
							// it through getCurrentPlaylist.
							Audio282775_PlaylistManager.setCurrentPlaylist(playlist);
							playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
							Audio282775_PlaylistManager.this.sendBroadcast(playlistIntent);
						}
					} else {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist,
						// or LOADING if the loader stopped without failing.
						playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
						playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
						Audio282775_PlaylistManager.this.sendBroadcast(playlistIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist basePlaylist = Audio282775_PlaylistManager.getCurrentPlaylist();
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// A missing id extra defaults to 0, which is never a valid resource, so
					// getStringArray throws Resources.NotFoundException; callers must supply all
					// four ids.
					final int filesId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// Only an empty name disables saving; a null name with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("").equals(filename)) 
									? false : intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the base id and name, then copies the base
							// timestamps, folder and author, so the expanded playlist keeps the
							// base metadata with tracks built from the four resource arrays.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.created = basePlaylist.created;
								expander.modified = basePlaylist.modified;
								expander.folder = basePlaylist.folder;
								expander.author = basePlaylist.author;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, so a SAVE request
							// sent after this broadcast saves the expanded playlist.
							Audio282775_PlaylistManager.setCurrentPlaylist(playlist);
							expandedIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							Audio282775_PlaylistManager.this.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}		
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// Saves whatever the shared field holds at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			// CANCEL is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can flag work
			// already running on the worker thread; the CANCEL intent is still passed to super and
			// queued, but onHandleIntent has no branch for it.
			if ("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf leads to onDestroy, which cancels the expander again and, unless
				// saving, the loader.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
