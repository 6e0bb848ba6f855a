/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist from a file,
 * EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the current
 * one back out. The working playlist lives in a static field, so the result of LOAD or EXPAND is
 * what a later EXPAND or SAVE uses. Each step goes through setStatus, which keeps the status in a
 * field and in private SharedPreferences so that other components can poll it through the static
 * helpers. Results go out as broadcasts carrying the filename, playlist id or status. CANCEL is
 * caught in onStartCommand on the main thread, which marks the running loader or expander
 * cancelled while the worker thread is still busy.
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

public class Audio282856_PlaylistManager extends IntentService {
	/**
	 * Read by broadcastError and by the PLAYLIST_NOT_LOADED broadcast as the STATUS extra, so it
	 * must be set before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread, can
	 * mark the running load or save cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared in this class, so every later LOAD or EXPAND on the
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared by LOAD, EXPAND, SAVE and the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	
	public Audio282856_PlaylistManager() { super("Audio282856_PlaylistManager"); }
	
	/**
	 * The current status is always attached; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent=new Intent();
		intent.setAction("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.ERROR")
		      .addCategory(Intent.CATEGORY_DEFAULT)
		      .putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS",status.name());
		if (fileName!=null) intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",fileName);
		if (playlistId!=null) intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		Audio282856_PlaylistManager.this.sendBroadcast(intent);
	}
	
	/**
	 * Returns a playlist only in the FRESH case; in every other case it returns null and leaves
	 * the reason in status.
	 */
	private Playlist loadPlaylist(String file,long maxAge) {
		playlistFile=new Playlist.PlaylistLoader();
		Playlist playlist=null;
		
		if (playlistFile!=null) {
			try {
				// Taken before load so the time spent opening does not count toward the file's
				// age.
				long now=System.currentTimeMillis();
				
				// The loader is in a field before load starts, so a CANCEL arriving during load
				// can mark it cancelled.
				playlistFile.load(Audio282856_PlaylistManager.this,file);
				// A cancelled load sets no status here, so it stays LOADING until the caller
				// checks for cancellation.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with a maxAge of one day (86,400,000 ms) and a file modified two
					// days ago, age is 172,800,000, which is over the limit, so the result is
					// STALE and null. A maxAge of 0 or less accepts a file of any age.
					long age=now-playlistFile.lastModified;
					// A saved playlist older than maxAge (or dated in the future) is not used
					if (maxAge>0 && (age<0 || age>maxAge)) { setStatus(PlaylistStatus.STALE); }
					else { playlist=playlistFile.getPlaylist(Audio282856_PlaylistManager.this); setStatus(PlaylistStatus.FRESH); }
				}
				else if (!playlistFile.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			}
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return playlist;
	}
	
	/**
	 * Reports ERROR_SAVING plus an error broadcast for a null playlist, a null or empty filename,
	 * or an IOException during save.
	 */
	private void savePlaylist(Playlist playlist,String file) {
		boolean error=true;
		
		if (playlist!=null && file!=null && !"".equals(file)) {
			error=false;
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile=new Playlist.PlaylistLoader(playlist);
			if (playlistFile==null) return;
			
			try {
				playlistFile.save(Audio282856_PlaylistManager.this,file);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent=new Intent();
				intent.setAction("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_SAVED")
				      .addCategory(Intent.CATEGORY_DEFAULT)
				      .putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",file);
				Audio282856_PlaylistManager.this.sendBroadcast(intent);
			}
			catch (IOException e) { e.printStackTrace(); error=true; }
		}
		
		if (error) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(file,null); }
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		SharedPreferences prefs=getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS",newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) { status=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name())); }
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) { return getStatus(context)==PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	@Override public void onCreate() { super.onCreate(); }
	
	@Override public void onDestroy() {
		// The loader is left alone while SAVING so an ongoing write is not cut short.
		if (status!=PlaylistStatus.SAVING && playlistFile!=null && (playlistFile.isPending() || playlistFile.isRunning())) { playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		if (expander!=null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
		super.onDestroy();
	}
	
	/**
	 * Intents reach this method one at a time, in arrival order, on the worker thread.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action=intent.getAction();
			
			if ("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String file=intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAge=intent.getLongExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",1000*60*60*24);
				if (file==null || "".equals(file)) { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(file,null); }
				else {
					Playlist playlist=loadPlaylist(file,maxAge);
					
					// Cancellation can come from the CANCEL flag or from a cancelled loader or
					// expander, and it takes priority over any playlist that was loaded.
					if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file,null);
					}
					else {
						if (playlist!=null) {
							if (playlist!=null) {
								Intent newIntent=new Intent();
								newIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_LOADED")
								         .addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist=playlist;
								newIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",file);
								sendBroadcast(newIntent);
							}
						}
						else {
							// The STATUS extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart. If the loader fails without an exception, it is
							// ERROR_LOADING too.
							Intent newIntent=new Intent();
							newIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
							         .addCategory(Intent.CATEGORY_DEFAULT)
							         .putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS",status.name())
							         .putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",file);
							sendBroadcast(newIntent);
						}
					}
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist=null;
				setStatus(PlaylistStatus.EXPANDING);
				// Works only on a playlist left by LOAD, EXPAND or setCurrentPlaylist; with none,
				// it reports ERROR_EXPANDING and sends no id.
				Playlist toExpand=currentPlaylist;
				
				if (toExpand!=null) {
					String playlistId=toExpand.id;
					// A missing id extra stays 0, and getStringArray rejects 0 with
					// Resources.NotFoundException, which is not caught here.
					int filesResId=intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesResId=intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",0);
					int descrsResId=intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResId=intent.getIntExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					String saveFile=intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean save=!"".equals(saveFile) && intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,toExpand.id);
						return;
					}
					else if (toExpand!=null) {
						Resources resources=getResources();
						if (resources!=null) {
							// The metadata is copied across so the expanded playlist keeps the
							// source's dates, author and description.
							expander=new Playlist.PlaylistExpander(toExpand.id,toExpand.name);
							if (expander!=null) {
								String[] files=resources.getStringArray(filesResId);
								String[] titles=resources.getStringArray(titlesResId);
								String[] descrs=resources.getStringArray(descrsResId);
								String[] trackTypes=resources.getStringArray(trackTypesResId);
								expander.created=toExpand.created;
								expander.modified=toExpand.modified;
								expander.author=toExpand.author;
								expander.description=toExpand.description;
								// Runs on the worker thread, so a CANCEL can call expander.cancel
								// while this is running.
								playlist=expander.expand(files,titles,descrs,trackTypes).build();
							}
						}
					}
					
					// Checked before success, so a cancelled expansion is reported as cancelled
					// even when build still returned a playlist.
					if ((expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else {
						if (playlist!=null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist!=null) {
								Intent newIntent=new Intent();
								newIntent.setAction("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
								         .addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the current playlist means a following SAVE writes the
								// expanded version.
								currentPlaylist=playlist;
								newIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
								sendBroadcast(newIntent);
							}
							
							// Saving happens after the EXPANDED broadcast, so receivers hear about
							// the expansion before the SAVED or ERROR_SAVING result.
							if (save) { savePlaylist(playlist,saveFile); }
						}
						else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null,playlistId); }
					}
				}
				else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null,null); }
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String saveFile=intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist,saveFile);
			}
			// Cancelling is handled in onStartCommand
			else if ("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.action.CANCEL".equals(action)) {}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while an earlier intent is still being handled. It is still passed to super and reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override public int onStartCommand(Intent intent,int flags,int startId) {
		if (intent!=null) {
			String action=intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled=true;
				if (playlistFile!=null) { playlistFile.state=Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (expander!=null) { expander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist=playlist; }
}
