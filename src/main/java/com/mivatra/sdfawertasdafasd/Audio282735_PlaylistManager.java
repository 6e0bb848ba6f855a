/*
 * Runs playlist work in the background: LOAD reads a playlist file and checks its age, EXPAND
 * rebuilds the current playlist from string-array resources, and SAVE writes the current playlist
 * to a file. IntentService runs these intents one at a time on a worker thread, and results are
 * announced by broadcasts. Each status change is also stored in SharedPreferences, so the static
 * queries can read it through any ContextWrapper. CANCEL is handled in onStartCommand on the main
 * thread, where it sets the shared cancelled flag and cancels the active loader or expander.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282735_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance. LOAD and EXPAND set it on success, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the latest status in memory, so broadcasts can read it without going back to the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio282735_PlaylistManager() {
		super("Audio282735_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist e) {
		currentPlaylist = e;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is young
	 * enough. With the default limit of 86,400,000 ms, a file modified 25 hours ago has an age of
	 * 90,000,000, so the status is set to STALE and null is returned. A limit of zero or less
	 * turns the age check off, and a modification time in the future counts as stale.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The time is taken before the load, so time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filePath);
				// If the loader reports finished or failed, null is returned; a failure sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) setStatus(PlaylistStatus.STALE);
					else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Needs a playlist and a non-empty path. If either is missing, or the save throws, control
	 * falls through to ERROR_SAVING and an error broadcast. Success returns early, after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filePath) {
		if (null != p && null != filePath && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the shared field makes it the one that onDestroy and
			// CANCEL act on.
			loader = new Playlist.PlaylistLoader(p);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filePath);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * commit writes the value synchronously, so getStatus in other components sees the new value
	 * once this call returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sps = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager", MODE_PRIVATE);
		if (null != sps) {
			SharedPreferences.Editor e = sps.edit();
			if (null != e) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sps = ctxt.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager", MODE_PRIVATE);
		if (null != sps && sps.contains("STATUS")) {
			ps = PlaylistStatus.valueOf(sps.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
	
	/**
	 * The current status goes into the broadcast so receivers can tell why the operation failed.
	 * Filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if (null != filePath) intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filePath);
		if (null != playlistId) intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctxt) {
		return PlaylistStatus.EXPANDING == getStatus(ctxt);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus ps = getStatus(ctxt);
		return PlaylistStatus.LOADING == ps || PlaylistStatus.EXPANDING == ps;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus ps = getStatus(ctxt);
		return PlaylistStatus.SAVING == ps || PlaylistStatus.EXPANDING == ps;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so a save in progress is
		// left alone.
		if (status != PlaylistStatus.SAVING) if (null != loader && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (null != expander && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours, which is 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if (null != filePath && !"".equals(filePath)) {
					Playlist p = loadPlaylist(filePath, maxAgeMillis);
					// Any cancellation, whether from the CANCEL flag, the loader or the expander,
					// reports CANCELLED_LOADING instead of a result.
					if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
						if (null != p) {
							if (null != p) {
								intent = new Intent();
								intent.setAction("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(p);
								intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filePath);
								sendBroadcast(intent);
							}
						}
						else {
							// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers know why no playlist came back.
							intent = new Intent();
							intent.setAction("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
							intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filePath);
							sendBroadcast(intent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.action.EXPAND".equals(action)) {
				// Only the current playlist can be expanded. Without one, ERROR_EXPANDING is
				// broadcast with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist ep = getCurrentPlaylist();
				if (null != ep) {
					String playlistId = ep.id;
					final int filesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filePath = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// A null path passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filePath)
										 && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist p = null;
					// Checking the flag here skips the resource reads and the expansion once
					// CANCEL has arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ep.id);
						return;
					}
					else if (null != ep) {
						Resources res = getResources();
						if (null != res) {
							expander = new Playlist.PlaylistExpander(ep.id, ep.name);
							if (null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The metadata of the current playlist is copied so the rebuilt
								// playlist keeps it.
								expander.modified = ep.modified;
								expander.description = ep.description;
								expander.created = ep.created;
								expander.author = ep.author;
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's cancellation is checked before the result, so a cancelled
					// expansion reports CANCELLED_EXPANDING even when a playlist was built.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != p) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != p) {
							intent = new Intent();
							intent.setAction("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the expanded one.
							setCurrentPlaylist(p);
							intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(intent);
						}
						// Saving starts after EXPANDED is broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (save) savePlaylist(p, filePath);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filePath);
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != expander) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
