/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, chosen by the intent's action, and reports each outcome through default-category
 * broadcasts. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static isLoading, isSaving and isExpanding helpers can check
 * progress from other components. A successful load or expansion stores its playlist in a static
 * field shared across service instances, and EXPAND and SAVE work on whatever that field holds, so
 * one of those must come first. CANCEL is caught in onStartCommand on the main thread, where it
 * flags cancellation and cancels any loader or expander already created.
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
 * IntentService handles queued intents one after another on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread, so fields touched by both sides are
 * volatile.
 */
public class Audio282820_PlaylistManager extends IntentService {

	public static final String ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.action.CANCEL";

	/**
	 * ERROR broadcasts carry EXTRA_STATUS and, when known, the filename or the base playlist id.
	 * NOT_LOADED carries the status left by the failed load.
	 */
	public static final String BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * The four resource-id extras are read with a default of 0 when absent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Name of the private SharedPreferences file that holds the persisted status.
	 */
	private static final String theCachedPlaylistId = "com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager";
	private static final String theStatusPrefKey = "STATUS";

	/**
	 * Static, so it outlives a single service instance while the process lives. Load and expand
	 * replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	static void setCurrentPlaylist(final Playlist thePlaylist) {currentPlaylist = thePlaylist;}
	/**
	 * Set only by onStartCommand on CANCEL and never cleared in this class, so later intents
	 * handled by the same instance also see it.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Mirrors the last value passed to updateStatus, and broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as loading, because an expansion replaces the current playlist.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
	 * a name that is not a PlaylistStatus constant, so the stored strings must keep matching the
	 * enum; updateStatus writes them with name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				context.getSharedPreferences(theCachedPlaylistId, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(theStatusPrefKey))
			theStatus = PlaylistStatus.valueOf(prefs.getString(theStatusPrefKey, PlaylistStatus.UNKNOWN.name()));
		return theStatus;
	}
	/**
	 * EXPANDING also counts as saving, because an expansion may end with a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio282820_PlaylistManager() {
		// The string names the worker thread.
		super("Audio282820_PlaylistManager");
	}
	/**
	 * Reads the status field, so callers set the final status with updateStatus before calling
	 * this.
	 */
	private void broadcastError(final String theFilename, final String thePlaylistId) {
		final Intent m_broadcastIntent = new Intent();
		m_broadcastIntent.setAction(Audio282820_PlaylistManager.BROADCAST_ERROR);
		m_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		m_broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (theFilename != null)
			m_broadcastIntent.putExtra(Audio282820_PlaylistManager.EXTRA_FILENAME, theFilename);
		if (thePlaylistId != null)
			m_broadcastIntent.putExtra(Audio282820_PlaylistManager.EXTRA_PLAYLIST_ID, thePlaylistId);
		sendBroadcast(m_broadcastIntent);
	}
	/**
	 * Returns null unless the read succeeds, is not cancelled and the cache is fresh. A maxAge of
	 * 0 or less disables the age check. Example: with maxAge 86400000 and a file saved 25 hours
	 * ago, the age is 90000000, so the status becomes STALE. A negative age, meaning lastModified is
	 * later than now, is also treated as stale.
	 */
	private Playlist loadPlaylist(final String theFilename, final long theMaxCacheAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// began.
				final long m_now = System.currentTimeMillis();
				loader.load(this, theFilename);
				// On a cancelled read the status is left as LOADING, a failed read sets
				// ERROR_LOADING, and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long m_savedAt = loader.lastModified;
					final long m_age = m_now - m_savedAt;
					if (theMaxCacheAge > 0L && (m_age < 0L || m_age > theMaxCacheAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass of IOException and would otherwise be reported as ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast without touching any file.
	 */
	private void savePlaylist(final Playlist thePlaylist, final String theFilename) {
		if (thePlaylist != null && theFilename != null && !"".equals(theFilename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand reach the save loader. onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(thePlaylist);
			if (loader != null) {
				try {
					loader.save(this, theFilename);
					updateStatus(PlaylistStatus.SAVED);
					// Broadcast successful save
					final Intent m_broadcastIntent = new Intent();
					m_broadcastIntent.setAction(Audio282820_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					m_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					m_broadcastIntent.putExtra(Audio282820_PlaylistManager.EXTRA_FILENAME, theFilename);
					sendBroadcast(m_broadcastIntent);
					// The return keeps a successful save from reaching the ERROR_SAVING path
					// below.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(theFilename, null);
	}
	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void updateStatus(final PlaylistStatus theStatus) {
		status = theStatus;
		final SharedPreferences savedPlaylistData = 
				getSharedPreferences(theCachedPlaylistId, Context.MODE_PRIVATE);
		if (savedPlaylistData != null) {
			final SharedPreferences.Editor editor = savedPlaylistData.edit();
			if (editor != null) {
				editor.putString(theStatusPrefKey, theStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless a save is under way. A
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String theAction = intent.getAction();
			if (ACTION_LOAD.equals(theAction)) {
				updateStatus(PlaylistStatus.LOADING);
				// Get the filename
				final String theFilename = intent.getStringExtra(Audio282820_PlaylistManager.EXTRA_FILENAME);
				// The default maximum cache age, 86400000 ms, is 24 hours. loadPlaylist reads a
				// value of 0 or less as no age limit.
				long theMaxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (theFilename != null && !"".equals(theFilename)) {
					final Playlist loadedPlaylist = loadPlaylist(theFilename, theMaxCacheAge);
					// Check for cancellation
					boolean isCancelled = cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled());
					if (isCancelled) {
						// CANCELLED_LOADING replaces whatever status loadPlaylist set, even if the
						// read finished.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(theFilename, null);
					} else {
						// On a null result, the receiver gets the status that loadPlaylist left:
						// STALE, NOT_FOUND or ERROR_LOADING.
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Broadcast successful load
								final Intent m_broadcastIntent = new Intent();
								m_broadcastIntent.setAction(Audio282820_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								m_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before sending, so receivers
								// calling getCurrentPlaylist see the new one. The status stays
								// FRESH from loadPlaylist.
								setCurrentPlaylist(loadedPlaylist);
								m_broadcastIntent.putExtra(Audio282820_PlaylistManager.EXTRA_FILENAME, theFilename);
								sendBroadcast(m_broadcastIntent);
							}
						} else {
							// Broadcast unsuccessful load
							final Intent m_broadcastIntent = new Intent();
							m_broadcastIntent.setAction(Audio282820_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							m_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							m_broadcastIntent.putExtra(Audio282820_PlaylistManager.EXTRA_STATUS, status.name());
							m_broadcastIntent.putExtra(Audio282820_PlaylistManager.EXTRA_FILENAME, theFilename);
							sendBroadcast(m_broadcastIntent);
						}
					}
				} else {
					// A missing or empty filename fails without any read.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(theFilename, null);
				}
			} else if (ACTION_EXPAND.equals(theAction)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Get the base playlist
				final Playlist theBasePlaylist = Audio282820_PlaylistManager.currentPlaylist;
				if (theBasePlaylist != null) {
					// Captured here so the error broadcasts below can name the base playlist.
					final String theBasePlaylistId = theBasePlaylist.id;
					// Get the resource IDs from the intent
					final int theFilesReference = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int theTitlesReference = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int theDescriptionsReference = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int theTrackTypesReference = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get the filename
					final String theFilename = intent.getStringExtra(Audio282820_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty check, so a requested save then fails
					// inside savePlaylist with ERROR_SAVING.
					final boolean shouldSave = !("".equals(theFilename))
							&& intent.getBooleanExtra(Audio282820_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A CANCEL received before this point stops the expansion before any resource
					// is read. The return skips the broadcasts below.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theBasePlaylist.id);
						return;
					} else if (theBasePlaylist != null) {
						final Resources theResources = getResources();
						if (theResources != null) {
							// Construct the playlist expander
							expander = new Playlist.PlaylistExpander(theBasePlaylist.id, theBasePlaylist.name);
							if (expander != null) {
								// Get the data
								final String[] theFiles = theResources.getStringArray(theFilesReference);
								final String[] theTitles = theResources.getStringArray(theTitlesReference);
								final String[] theDescriptions = theResources.getStringArray(theDescriptionsReference);
								final String[] theTrackTypes = theResources.getStringArray(theTrackTypesReference);
								// Set the data source, expand and get the result
								expander.created = theBasePlaylist.created;
								expander.modified = theBasePlaylist.modified;
								expander.author = theBasePlaylist.author;
								expander.description = theBasePlaylist.description;
								expandedPlaylist = expander.expand(theFiles, theTitles, 
										theDescriptions, theTrackTypes).build();
							}
						}
					}
					// Check for cancellation
					boolean isCancelled = (expander != null) && expander.isCancelled();
					if (isCancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theBasePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// Broadcast successful expansion
								final Intent m_broadcastIntent = new Intent();
								m_broadcastIntent.setAction(Audio282820_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								m_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As with loading, the shared playlist is replaced before
								// receivers are told.
								setCurrentPlaylist(expandedPlaylist);
								m_broadcastIntent.putExtra(Audio282820_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(m_broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (shouldSave) {
								// Save the playlist if requested to do so after expanding
								savePlaylist(expandedPlaylist, theFilename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, theBasePlaylistId);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(theAction)) {
				// savePlaylist sets SAVING again, but only on valid input. Setting it here makes
				// isSaving true even while input is being checked.
				updateStatus(PlaylistStatus.SAVING);
				// Get the filename
				final String theFilename = intent.getStringExtra(Audio282820_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever the static field holds. With no playlist loaded or expanded, the
				// result is ERROR_SAVING and an error broadcast.
				savePlaylist(Audio282820_PlaylistManager.currentPlaylist, theFilename);
			} else if (ACTION_CANCEL.equals(theAction)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread as soon as the intent arrives, not after earlier queued
		// intents, so it can reach a job that onHandleIntent is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// super still queues the CANCEL intent, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
