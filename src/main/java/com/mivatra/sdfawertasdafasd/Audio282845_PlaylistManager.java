/*
 * Runs playlist loading, expansion and saving on the IntentService's single worker thread, one
 * queued intent at a time. Each stage reports its outcome as a broadcast and stores a
 * PlaylistStatus in SharedPreferences, so other components can poll progress through the static
 * getters without binding. The static currentPlaylist links the stages: successful load and expand
 * broadcasts publish into it, and SAVE and EXPAND read from it, so one of those or
 * setCurrentPlaylist must run first. Cancel intents are handled on the main thread in
 * onStartCommand, which sets the volatile flags that the worker checks between steps.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282845_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent, except ACTION_CANCEL, which takes effect in
	 * onStartCommand before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts, all sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry
	 * EXTRA_STATUS so receivers can tell the cause apart.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives this service instance and is shared by every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the persisted status; the broadcast helpers read this field rather than
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Reused for both loading and saving, because savePlaylist replaces it; onDestroy checks
	 * status so that a save in progress is not cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel intent and never reset here, so any later LOAD or EXPAND handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio282845_PlaylistManager() {
		// The IntentService uses this string to name its worker thread.
		super("Audio282845_PlaylistManager");
	}

	/**
	 * EXPANDING also counts here because an EXPAND request may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the value last written by setStatus and returns UNKNOWN until a status has been
	 * stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistManagerPreferences = contextWrapper.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager", MODE_PRIVATE);
		if(playlistManagerPreferences != null) {
			if(playlistManagerPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * commit() writes synchronously, so a getStatus call made by another component right after
	 * this returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences playlistManagerPreferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager", MODE_PRIVATE);
		if(playlistManagerPreferences != null) {
			SharedPreferences.Editor editor = playlistManagerPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, which is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if(filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// All three cancellation sources are checked; loader here is the instance that
					// loadPlaylist just created.
					if(!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						if(loadedPlaylist != null) {
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						// Cancellation overrides whatever status loadPlaylist set, such as FRESH.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been published yet, savePlaylist receives null and reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copies the static into a local so that a concurrent setCurrentPlaylist cannot
				// change the source partway through the expansion.
				final Playlist preExpandedPlaylist = currentPlaylist;
				if(preExpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String preExpandedPlaylistId = preExpandedPlaylist.id;
				// A missing extra defaults to 0, which is never a valid resource id, so callers
				// must supply all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save, but a null filename passes this check;
				// savePlaylist then rejects it and broadcasts ERROR_SAVING after EXPANDED.
				final boolean saveAfterExpanding = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// A cancel that arrived before this request started stops it before any resources
				// are read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preExpandedPlaylist.id);
					return;
				} else if(preExpandedPlaylist != null){
					final Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(preExpandedPlaylist.id, preExpandedPlaylist.name);
						if(expander != null) {
							final String [] files = resources.getStringArray(filesResId);
							final String [] titles = resources.getStringArray(titlesResId);
							final String [] descriptions = resources.getStringArray(descriptionsResId);
							final String [] trackTypeCodes = resources.getStringArray(trackTypesResId);

							// The expander is built from the id and name only, so the remaining
							// metadata is copied over to keep it in the expanded playlist.
							expander.author = preExpandedPlaylist.author;
							expander.created = preExpandedPlaylist.created;
							expander.description = preExpandedPlaylist.description;
							expander.modified = preExpandedPlaylist.modified;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeCodes).build();
						}
					}		
				}

				// A cancel during expand takes priority over any result it produced.
				if((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preExpandedPlaylistId);
				} else if (expandedPlaylist != null){
					// broadcastPlaylistExpanded also replaces currentPlaylist; an optional save
					// then moves the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					broadcastPlaylistExpanded(expandedPlaylist);
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, targetFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, preExpandedPlaylistId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * fresh. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. After a plain cancel it leaves the
	 * status at LOADING, and the caller then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			long currentTime;
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				if(loader.isCancelled() || loader.hasFailed()) { 
					loadedPlaylist = null;
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: a file saved one hour ago gives an age of 3,600,000, which is at
					// most 86,400,000, so the result is FRESH. A lastModified later than now gives
					// a negative age, which counts as STALE whenever the maximum age is positive.
					long age = (currentTime - loader.lastModified);
					// A non-positive maximum age means the saved playlist never goes stale
					if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * The intent carries only the filename; the playlist itself is published through
	 * currentPlaylist, where receivers read it with getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		if(loadedPlaylist != null && filename != null) {
			final Intent intentToBroadcast = new Intent();
			intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = loadedPlaylist;
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);	

			sendBroadcast(intentToBroadcast);
		}
	}

	/**
	 * EXTRA_STATUS lets receivers distinguish STALE, NOT_FOUND and ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		if(filename != null) {
			final Intent intentToBroadcast = new Intent();
			intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intentToBroadcast);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * As with loading, the expanded playlist is published through currentPlaylist, and only its id
	 * travels in the intent.
	 */
	private void broadcastPlaylistExpanded(Playlist loadedPlaylist) {
		if(loadedPlaylist != null) {
			final Intent intentToBroadcast = new Intent();
			intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = loadedPlaylist;
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

			sendBroadcast(intentToBroadcast);
		}
	}

	/**
	 * The status comes from the field, so setStatus must be called before this. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_ERROR);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intentToBroadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_FILENAME, filename);

		sendBroadcast(intentToBroadcast);
	}

	/**
	 * Wraps the playlist in a new loader that replaces the field. Success sets SAVED, broadcasts,
	 * and returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone while the status is SAVING; only a pending or
		// running load is marked cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled only if it has not finished yet.
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

}
