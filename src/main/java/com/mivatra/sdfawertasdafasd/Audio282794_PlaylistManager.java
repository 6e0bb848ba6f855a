/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if recent enough, EXPAND adds tracks from string-array resources to the current playlist
 * and may then save it, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences, which the static getStatus helpers
 * read back, and outcomes are reported by CATEGORY_DEFAULT broadcasts. The playlist lives in a
 * static field, so EXPAND and SAVE act on whatever the last LOAD or EXPAND produced. CANCEL is
 * caught in onStartCommand, before queuing.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282794_PlaylistManager extends IntentService
{
	//	-----------------------------------------------------------------------
	//	Members
	//	-----------------------------------------------------------------------

	private volatile boolean cancelled;

	/**
	 * Replaced on each load or save; onStartCommand and onDestroy mark it CANCELLED from outside
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Only EXPAND creates it and it stays set afterwards, so a later LOAD also checks its
	 * cancelled state before broadcasting.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives the service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it just before
	 * broadcasting.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Last value written by setStatus; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus has to run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//	-----------------------------------------------------------------------
	//	Public constants
	//	-----------------------------------------------------------------------

	//	Extras
	public final static String EXTRA_NAME =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra";
	public final static String EXTRA_FILENAME =
		EXTRA_NAME + ".FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_NAME + ".MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_NAME + ".SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILES_RES_ID =
		EXTRA_NAME + ".FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
		EXTRA_NAME + ".TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_NAME + ".DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_NAME + ".TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS =
		EXTRA_NAME + ".STATUS";
	public final static String EXTRA_PLAYLIST_ID =
		EXTRA_NAME + ".PLAYLIST_ID";

	//	Actions
	public final static String ACTION_NAME =
		"com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.action";
	public final static String ACTION_LOAD =
		ACTION_NAME + ".LOAD";
	public final static String ACTION_SAVE =
		ACTION_NAME + ".SAVE";
	public final static String ACTION_EXPAND =
		ACTION_NAME + ".EXPAND";
	public final static String ACTION_CANCEL =
		ACTION_NAME + ".CANCEL";

	//	Broadcasts
	public final static String BROADCAST_NAME =
		"com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast";
	public final static String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_NAME + ".PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_NAME + ".PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_NAME + ".PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_NAME + ".PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR =
		BROADCAST_NAME + ".ERROR";

	//	Miscellaneous
	public final static String SHARED_PREFS_NAME =
		"com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager";

	//	-----------------------------------------------------------------------
	//	Static methods
	//	-----------------------------------------------------------------------

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so code outside the service can see it; returns
	 * UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			context.getSharedPreferences(SHARED_PREFS_NAME,
										 0);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
															PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here and in isSaving, so an expand in progress reads as both loading and
	 * saving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//	-----------------------------------------------------------------------
	//	Static methods
	//	-----------------------------------------------------------------------

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	//	-----------------------------------------------------------------------
	//	Ctors
	//	-----------------------------------------------------------------------

	public Audio282794_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio282794_PlaylistManager");
	}

	//	-----------------------------------------------------------------------
	//	Private methods
	//	-----------------------------------------------------------------------

	private Playlist loadPlaylist(String filename,
								  long   maxAgeMillisecs)
	{
		// Returns null unless the file loaded and is fresh; every other outcome leaves its reason
		// in status (ERROR_LOADING, STALE, NOT_FOUND) except a cancel, which the caller reports.
		Playlist playlist = null;

		//	Create the loader and attempt to load
		//	the playlist from the specified file
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading so the load time does not count toward the age.
				long now = System.currentTimeMillis();

				//	Load the playlist
				loader.load(this, filename);

				//	Exit if cancelled or an error occurred
				if (loader.isCancelled() || loader.hasFailed())
				{
					//	A cancel is reported by the caller
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					//	Compare the age of the playlist
					//	against the specified max age

					long age = now - loader.lastModified;

					// With the default maxAge of 86,400,000 ms: a file modified 2 h ago gives age
					// 7,200,000, so it is FRESH; 25 h ago gives 90,000,000, so STALE. A negative
					// age, from a modification time after now, is STALE. A maxAge of zero or less
					// skips the check.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						//	The playlist is fresh.  Parse
						//	the file and get the playlist.

						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// A stale playlist is not parsed and null is returned, so onHandleIntent
						// sends PLAYLIST_NOT_LOADED carrying status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED with the filename and returns early; a null playlist, a
	 * null or empty filename or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist,
							  String   filename)
	{
		//	Attempt to save the playlist only if
		//	it isn't null and the specified filename
		//	is acceptable
		if (playlist != null &&
			filename != null &&
			!"".equals(filename))
		{
			// Set here as well as by the SAVE action because EXPAND calls this method directly,
			// with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FILENAME,
									   filename);

					sendBroadcast(broadcast);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows and getStatus callers see it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFS_NAME,
								 0);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS",
								 status.name());

				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the specific error or cancel status
	 * first; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename,
								String playlistID)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS,
						   status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME,
							   filename);

		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
							   playlistID);

		sendBroadcast(broadcast);
	}

	//	-----------------------------------------------------------------------
	//	IntentService override methods
	//	-----------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader still pending or running is marked CANCELLED unless status is SAVING, when it
		// is left alone; an unfinished expander is cancelled either way.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() ||
			 loader.isRunning()))
		{
			loader.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
			(expander.isPending() ||
			 expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				// Absent extra means 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										24 * 60 * 60 * 1000);

				//	Load the playlist from a file
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename,
													 maxAgeMillisecs);

					// Cancellation can come from three places: the service flag, the loader state,
					// or an expander left from an earlier EXPAND.
					if (!cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
					{
						//	Broadcast an intent indicating status
						//	was successful, or not successful, if
						//	the playlist was loaded
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before sending so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_FILENAME,
												   filename);

								sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast.putExtra(EXTRA_STATUS,
											   status.name());

							broadcast.putExtra(EXTRA_FILENAME,
											   filename);

							sendBroadcast(broadcast);
						}
					}
					else
					{
						//	Cancelled

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Overwrites whatever status loadPlaylist set, so the broadcast reports
						// CANCELLED_LOADING.
						broadcastError(filename, null);
					}
				}
				else
				{
					//	Error

					setStatus(PlaylistStatus.ERROR_LOADING);

					// A null or empty filename never reaches loadPlaylist.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				//	Expand the current playlist using
				//	the specified resource IDs
				Playlist source = currentPlaylist,
						 expanded = null;

				if (source != null)
				{
					// Kept so the error broadcasts below still name the source playlist.
					String playlistID = source.id;

					//	Resource IDs of the file, title, description
					//	and track type arrays
					int filesResID =
						intent.getIntExtra(EXTRA_FILES_RES_ID,       0),
						titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID,      0),
						descrsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0),
						trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					//	Get the name of the file in which
					//	the expanded playlist is to be saved
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);

					//	Were we instructed to save after expanding
					boolean saveAfterExpanding =
						(!"".equals(filename) &&
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
												false));

					//	Are we cancelling
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null,
									   source.id);
						// Returns before any expander is created, so currentPlaylist stays the
						// source.
						return;
					}
					else
					{
						//	Merge the resource-derived data
						//	with the current playlist

						Resources resources = getResources();

						if (resources != null)
						{
							//	Create the playlist expander and
							//	add the resource-derived elements
							//	to the playlist

							expander = new Playlist.PlaylistExpander(source.id,
																	 source.name);

							// Missing resource-ID extras are 0, which is not a valid resource, so
							// getStringArray throws Resources.NotFoundException out of
							// onHandleIntent.
							if (expander != null)
							{
								//	Create and populate string arrays with
								//	data extracted from the specified files,
								//	titles, descriptions and track type arrays

								String[] files = resources.getStringArray(filesResID),
										 titles = resources.getStringArray(titlesResID),
										 descrs = resources.getStringArray(descrsResID),
										 trackTypes = resources.getStringArray(trackTypesResID);

								//	Maintain the source playlist's configuration in the
								//	destination playlist
								expander.created = source.created;
								// Only id and name go through the constructor; these fields are
								// copied so the expanded playlist keeps the source's dates, author
								// and description.
								expander.modified = source.modified;
								expander.author = source.author;
								expander.description = source.description;

								expanded = expander.expand(files,
														   titles,
														   descrs,
														   trackTypes).build();
							}
						}
					}

					//	Check whether the expander was cancelled

					if (expander != null && expander.isCancelled())
					{
						// A cancel arriving during expand lands here; any expanded result is
						// dropped and currentPlaylist keeps the source.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null,
									   playlistID);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							//	Broadcast completion intent
							if (expanded != null)
							{
								Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast so receivers calling
								// getCurrentPlaylist see the expanded playlist.
								currentPlaylist = expanded;

								broadcast.putExtra(EXTRA_PLAYLIST_ID,
												   expanded.id);

								sendBroadcast(broadcast);
							}

							//	Save the expanded playlist
							if (saveAfterExpanding)
							{
								// Only an empty filename is excluded from saveAfterExpanding, so a
								// null filename with the flag set reaches savePlaylist, which then
								// reports ERROR_SAVING.
								savePlaylist(expanded,
											 filename);
							}
						}
						else
						{
							//	Error

							setStatus(PlaylistStatus.ERROR_EXPANDING);

							// Reached when getResources returned null or no playlist was built.
							broadcastError(null,
										   playlistID);
						}
					}
				}
				else
				{
					//	No current playlist

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// With no source there is no playlist ID to report.
					broadcastError(null,
								   null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// If currentPlaylist is null or the filename extra is missing or empty,
				// savePlaylist goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
							 intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	Do nothing.  Cancelled flag is
				//	set in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,
							  int    flags,
							  int    startId)
	{
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// cancel reaches work already running instead of waiting behind it. The intent still goes
		// to super and is queued, where onHandleIntent ignores CANCEL.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// stopSelf leads to onDestroy, which repeats the cancel for any loader or expander
			// still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
