package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService, so LOAD, EXPAND and SAVE run one at a time on one worker thread. CANCEL is acted
 * on in onStartCommand instead, because a queued CANCEL would only reach the worker after the job
 * it should stop. Status is mirrored in shared preferences so the static helpers can read it
 * without a service instance.
 */
public class Audio282824_PlaylistManager extends IntentService
{
	// ---------------- Constants
	public static final String INTENT_ACTION_SAVE = "com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager.action.SAVE";
	public static final String INTENT_ACTION_LOAD = "com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager.action.LOAD";
	public static final String INTENT_ACTION_EXPAND = "com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager.action.EXPAND";
	public static final String INTENT_ACTION_CANCEL = "com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager.action.CANCEL";

	public static final String INTENT_EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID";

	public static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String INTENT_BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager.broadcast.ERROR";

	// ---------------- Working vars
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and later EXPAND
	 * or SAVE intents read it. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it, so after one CANCEL this instance reports later loads and expands as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	// ---------------- Helpers

	/**
	 * Helper to determine if a Playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper to determine if a Playlist is currently being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper to determine if a Playlist is currently being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper to retrieve the <code>Playlist</code> status last stored in the
	 * shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match setStatus, or the helpers only
		// ever see UNKNOWN.
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager", MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	/**
	 * Helper to retrieve the current <code>Playlist</code>.
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Helper to replace the current <code>Playlist</code>.
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Loads and returns a Playlist from the given filename
	 * 
	 * @param loadedFilename The name of the file containing the <code>Playlist</code> definition
	 * @param maxAge The maximum age in milliseconds of the stored Playlist; if positive, an older Playlist is reported as stale and not returned
	 */
	private Playlist loadPlaylist(String loadedFilename, long maxAge)
	{
		Playlist loadedPlaylist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				// The age is now minus the saved timestamp. With maxAge 86,400,000 ms (24 h), a
				// playlist saved 25 hours ago has age 90,000,000, so it is STALE and null is
				// returned. A negative age, meaning a timestamp in the future, also counts as
				// stale. A maxAge of zero or less disables the check.
				long dateTime = System.currentTimeMillis();
				
				storage.load(this, loadedFilename);
				
				// A cancelled loader returns null and leaves the status as the caller set it.
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					dateTime -= storage.lastModified;
					if (maxAge > 0 && (dateTime < 0 || dateTime > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{						
						loadedPlaylist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fne)
			{
				// not an error - just no previously saved playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Any IO error other than a missing file ends as ERROR_LOADING and returns null.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Saves the given playlist and broadcasts its completion via an intent
	 * 
	 * @param playlist The <code>Playlist</code> to save
	 * @param saveFilename The name of the file in which to store the <code>Playlist</code> definition
	 */
	private void savePlaylist(Playlist playlist, String saveFilename)
	{
		boolean saved = false;
	
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && saveFilename != null && !"".equals(saveFilename))
		{
			try
			{
				setStatus(PlaylistStatus.SAVING);
				
				storage = new Playlist.PlaylistLoader(playlist);
				if (storage == null)
					return;

				// If this throws, saved stays false, so SAVED is neither stored nor broadcast.
				storage.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);

				Intent saveIntent = new Intent();
				saveIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

				saveIntent.putExtra(INTENT_EXTRA_FILENAME, saveFilename);

				sendBroadcast(saveIntent);
				
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			} 
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast an error intent
		Intent errorIntent = new Intent();
		errorIntent.setAction(INTENT_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// This sends the status field, so callers set the status before calling this.
		errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Sets the current status of the service and stores it in the shared
	 * preferences, where <code>getStatus</code> reads it back.
	 * 
	 * @param status The new status of the service
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282824.PlaylistManager", MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());

				// commit writes synchronously, so the status is stored before the worker thread
				// sends the next broadcast.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// saving is not interrupted
		if (status != PlaylistStatus.SAVING)
		{
			// cancel an active loader, if possible
			if (storage != null && (storage.isPending() || storage.isRunning()))
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled even during SAVING; only the loader is spared then.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String temp;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				temp = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms. Pass 0 to accept
				// any age.
				long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (temp != null && !"".equals(temp))
				{
					Playlist loadedPlaylist = loadPlaylist(temp, maxAge);
					// A cancel from any of the three sources turns the outcome into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							// broadcast the event
							if (loadedPlaylist != null)
							{
								Intent loadIntent = new Intent();
								loadIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// This is set before the broadcast, so receivers calling
								// getPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;	
								loadIntent.putExtra(INTENT_EXTRA_FILENAME, temp);
		
								sendBroadcast(loadIntent);
							}
						}
						else
						{
							// broadcast the event
							Intent errorIntent = new Intent();
							errorIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
							
							errorIntent.putExtra(INTENT_EXTRA_FILENAME, temp);
		
							sendBroadcast(errorIntent);
						}
					}
					else
					{
						// broadcast the cancellation as an error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(temp, null);
					}
				}
				else
				{
					// The FILENAME extra was missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(temp, null);
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null)
				{
					String id = loadedPlaylist.id;
					
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// below throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				
					temp = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(temp) ? false : intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// if the service was cancelled, report it instead of expanding
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					
					else if (loadedPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrsResId);
								String[] categories = res.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander activeExpander = expander;
								activeExpander.created = loadedPlaylist.created;
								activeExpander.modified = loadedPlaylist.modified;
								activeExpander.author = loadedPlaylist.author;
								activeExpander.description = loadedPlaylist.description;
								
								expandedPlaylist = activeExpander.expand(files, titles, descrs, categories).build();
							}
						}
					}

					// A cancel during expand takes priority over any result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// broadcast the event
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		
							sendBroadcast(expandedIntent);
						}
	
						// This runs after the EXPANDED broadcast. The status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, temp);
					}
					else
					{
						// broadcast an error intent
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// broadcast an error intent
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			}
			else if (INTENT_ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// This runs on the main thread before the intent is queued, so it reaches a job
			// already running. The queued CANCEL later does nothing in onHandleIntent.
			if (INTENT_ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Audio282824_PlaylistManager()
	{
		// The name is used for the worker thread.
		super("Audio282824_PlaylistManager");
	}
}
