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
 * An (optional) helper Service to load, expand and save a Playlist.<br /><br />
 * 
 * Handles the following incoming Intent actions (specified via setAction(String))<br />
 * ...PlaylistManager.action.CANCEL<br />
 * ...PlaylistManager.action.EXPAND<br />
 * ...PlaylistManager.action.LOAD<br />
 * ...PlaylistManager.action.SAVE<br /><br />
 * 
 * Broadcast Intents<br />
 * ...PlaylistManager.broadcast.ERROR<br />
 * ...extra ...PlaylistManager.extra.STATUS with the name of the PlaylistStatus at the time of the error<br />
 * ...extra ...PlaylistManager.extra.FILENAME with the filename associated with the Playlist, if any<br />
 * ...extra ...PlaylistManager.extra.PLAYLIST_ID with the ID of the Playlist, if any<br /><br />
 * ...PlaylistManager.broadcast.PLAYLIST_EXPANDED includes<br />
 * ...extra ...PlaylistManager.extra.PLAYLIST_ID with the ID of the expanded playlist<br /><br />
 * ...PlaylistManager.broadcast.PLAYLIST_LOADED includes<br />
 * ...extra ...PlaylistManager.extra.FILENAME with the filename of the Playlist that was loaded<br /><br />
 * ...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED includes<br />
 * ...extra ...PlaylistManager.extra.STATUS with the name of the PlaylistStatus<br />
 * ...extra ...PlaylistManager.extra.FILENAME with the filename of the Playlist that could not be loaded<br /><br />
 * ...PlaylistManager.broadcast.PLAYLIST_SAVED includes<br />
 * ...extra ...PlaylistManager.extra.FILENAME with the filename the Playlist was saved to<br /><br />
 * 
 * Incoming Intent extras<br />
 * ...extra ...PlaylistManager.extra.FILENAME with the filename to load from or save to<br />
 * ...extra ...PlaylistManager.extra.MAX_AGE_MILLISECS with a long giving the maximum age of a
 * loaded playlist; an older playlist is reported as PlaylistStatus.STALE.<br />
 * ...extra ...PlaylistManager.extra.FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
 * TRACK_TYPES_RES_ID with the resource IDs of the String[] resources used to expand the
 * current playlist<br />
 * ...extra ...PlaylistManager.extra.SAVE_AFTER_EXPANDING with a boolean indicating whether to
 * save the expanded playlist to the specified filename. (Defaults to false.)<br />
 * The current PlaylistStatus is also kept in SharedPreferences.
 */
public class Audio282832_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand sets its state on the main thread while onHandleIntent uses
	 * it on the worker thread. It holds the loader for the latest load or save, so a CANCEL
	 * targets whichever one is running.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrored into SharedPreferences by setStatus. broadcastError reads it, so the status must be
	 * set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	/**
	 * Static so other components can read it through getCurrentPlaylist. It is replaced only after
	 * a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set only in onStartCommand and never cleared here, so once a CANCEL arrives every later LOAD
	 * or EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns null when the load is cancelled or failed, when the playlist is stale, or when the
	 * file is missing or unreadable. In the cancelled case the status is not changed, so it stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				store.load(this, filename);
				if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (store.isCancelled() || store.hasFailed()) return null;
				
				// Checking whether the playlist is stale (a max age of 0 or less means no limit)
				long timeStale = currentTime - store.lastModified;
				// With the default 86400000 ms (24 hours), a playlist updated 25 hours ago is
				// STALE. A lastModified in the future also counts as stale.
				if (maxAgeMillis > 0 && (timeStale < 0 || timeStale > maxAgeMillis)) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status written by setStatus, so code outside the service can query it. Returns
	 * UNKNOWN if nothing has been written. valueOf throws IllegalArgumentException if the stored
	 * name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences storage = c.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager", Context.MODE_PRIVATE);
		if (storage != null && storage.contains("STATUS")) {            
			status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getSavedStatus(c) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus playlistStatus = getSavedStatus(c);
		// EXPANDING counts as loading here and as saving in isSaving, because an expansion may
		// save when it finishes.
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus playlistStatus = getSavedStatus(c);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	public Audio282832_PlaylistManager() {
		super("Audio282832_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a write in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING  && store != null) {
			if (store.isRunning() || store.isPending()) 
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		super.onDestroy();
	}



	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
		} else {
			return;
		}
		// Action and broadcast names use the "Audio282832.PlaylistManager" prefix, but extras use
		// "PlaylistManager". Senders and receivers must match each string exactly.
		if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
			long   maxAge = intent.getLongExtra(
					"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			// A null or empty filename is rejected before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the null result, so a cancelled load broadcasts
				// ERROR with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled ||
						(store != null && store.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Couldn't find the file or it was > maxAge milliseconds old,
					// so broadcast a message saying so
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);		
				} else if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
				}
			}
		} else if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.action.EXPAND".equals(action)) {			
			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
			// playlist partway through the expansion.
			Playlist current = currentPlaylist;
			String uniqueID = null;
			if (current != null) {
				uniqueID = current.id;
				// A missing resource-ID extra defaults to 0, which is not a valid resource ID, so
				// getStringArray throws Resources.NotFoundException. Callers must supply all four
				// IDs.
				int filesID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesID = intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String saveFilename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(saveFilename) && 
						intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist playlist = null;

				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, current.id);
					return;
				} else if (current != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(current.id, current.name);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesID);
							String[] titles = res.getStringArray(titlesID);
							String[] descriptions = res.getStringArray(descriptionsID);
							String[] trackTypes = res.getStringArray(trackTypesID);
							// Copies the current playlist's metadata so the expanded playlist
							// keeps its description, location, category and options.
							Playlist.PlaylistExpander onlinePlaylistExpander = expander;
							onlinePlaylistExpander.description = current.description;
							onlinePlaylistExpander.created = current.created;
							onlinePlaylistExpander.modified = current.modified;
							onlinePlaylistExpander.author = current.author;
							playlist = onlinePlaylistExpander.expand(
									filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Expansion was cancelled
				if (expander != null && expander.isCancelled()) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, uniqueID);
				} else if (playlist != null) {
					Intent broadcastIntent = new Intent();
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {
						broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
					}
					
					// Saving happens after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, uniqueID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
			}
		} else if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
			
			// If there is no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Called by the system every time a client requests the service to start.
	 * A cancel request stops any running load or expansion and stops the service.
	 * 
	 * @param intent The Intent supplied to Context.startService(Intent), as given
	 * @param flags Additional data about this start request.
	 * @param startId Unique integer representing this specific request to start.
	 * @return The value returned by the superclass.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes one Intent at a
			// time, so a queued CANCEL would only run after the current work finished. The Intent
			// is still passed to super and queued, where it reaches the empty CANCEL branch.
			if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// that is still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String destinationFilename) {
		if (playlist == null || destinationFilename == null || "".equals(destinationFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destinationFilename, null);
			return;
		} 
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later CANCEL or onDestroy acts on this save rather than
		// on an earlier load.
		store = new Playlist.PlaylistLoader(playlist); 
		if (store == null) return;
		try {
			store.save(this, destinationFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", destinationFilename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destinationFilename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Update SharedPreferences
		SharedPreferences storage = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager", Context.MODE_PRIVATE);
		if (storage != null) {
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getSavedStatus sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String uniqueID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the status before calling this.
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", filename);
		if (uniqueID != null) broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID", uniqueID);
		sendBroadcast(broadcastIntent);					
	}
}
