/*
 * Keeps an in-memory audio cache map inside an Android service and forwards every CacheSession
 * call to it, falling back to neutral values when no map is present. Work runs in separate
 * services: FileDownloader fetches files, AudioCacheLoader reads a cache file and AudioCacheSaver
 * writes one. Three receivers turn their result broadcasts into item states and AudioCache
 * broadcasts. Status changes from the map are sent as a STATUS_CHANGE broadcast and then passed to
 * an optional listener. Switching to another cache file saves the current one first, and
 * pendingFileName holds the next name until the saver reports back.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivatra.sdfawertasdafasd.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {
	
	/**
	 * Delegate for all CacheSession calls. It is swapped for the map parcelled back by the loader
	 * on LOADED and set to null in onDestroy, so every delegating method checks for null.
	 */
	private CacheSession cache = new AudioCacheMap();
	
	/**
	 * Set when a loader service is started and cleared when the loader receiver handles a result
	 * for loadingFileName, or when receivers are registered or unregistered.
	 */
	private boolean loading;
	/**
	 * Name of the cache file whose contents are in the map. It is assigned only when a LOADED
	 * broadcast matches loadingFileName. Empty means nothing is loaded yet, and queueLoad then
	 * loads directly without saving.
	 */
	private String cacheFileName = "";
	/**
	 * Name of the file being loaded. Loader broadcasts for any other name are ignored, and
	 * loadCache refuses a second request for this name.
	 */
	private String loadingFileName;
	private boolean saving;
	/**
	 * Name of the file being saved. Saver broadcasts for other names are ignored, and saveCache
	 * refuses a second request for this name while it is set.
	 */
	private String savingFileName;
	/**
	 * File waiting to be loaded once the save of cacheFileName ends. Empty when nothing is
	 * waiting.
	 */
	private String pendingFileName = "";
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Outside listener. It gets each map status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private CacheListener listener;
	
	/**
	 * From TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED so broadcasts from
	 * other apps do not reach it. Older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, intentFilter);
		}
	}
	
	/**
	 * Hands the whole map to AudioCacheSaver as a parcel, together with the target name. Null or
	 * empty names and the name already being saved are skipped, so a repeated request during a
	 * save starts no second saver.
	 */
	private void saveCache(String fileName) {
		if (fileName != null) {
			if (fileName.length() > 0) {
				if (cache != null && !fileName.equals(savingFileName)) {
					Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
					// The field is typed CacheSession, so this cast depends on the map being an
					// AudioCacheMap, which is the only type the shown code assigns.
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUDIO_CACHE", (AudioCacheMap)cache);
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME", fileName);
					saving = true;
					savingFileName = fileName;
					startService(intent);
				}
			}
		}
	}
    
    @Override
    public final CacheItem getItem(String fromUri) {
    	if (cache != null) {
    		return cache.getItem(fromUri);
    	}
    	
    	return CacheItem.empty();
    }
    
    @Override
    public final String getCacheDirectory() {
    	if (cache != null) {
    		return cache.getCacheDirectory();
    	}
    	
    	return "";
    }
    
    @Override
    public final void setListener(CacheSession.CacheListener listener) {
    	this.listener = listener;
    }
    
    @Override
    public final void setProgress(String fromUri, int progress) {
    	if (cache != null) {
    		cache.setProgress(fromUri, progress);
    	}
    }

	@Override
	public final void setItemStatus(String fromUri, int progress, CacheState status) {
		if (cache != null) {
			cache.setItemStatus(fromUri, progress, status);
		}
	}
    
	@Override
	public final void setStatus(String fromUri, CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}
	
	@Override
	public final void setFilePath(String fromUri, String filePath) {
		if (cache != null) {
			cache.setFilePath(fromUri, filePath);
		}
	}
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}
	
	/**
	 * Returns true when it either reported an existing copy or started a downloader. It returns
	 * false for a null or empty uri, a null map, or when CacheSettings.isStorageAvailable() is
	 * false.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Reuse is tried only when overwrite is false and the map says the uri is cached.
			// Example: a cached item whose file still exists gets status READY and an
			// ALREADY_IN_CACHE broadcast, and nothing is downloaded. If the file is gone,
			// execution falls through and the item is downloaded again.
			if (!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getFilePath(fromUri);
				if (new File(toPath).exists()) {
					cache.setStatus(fromUri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH", toPath);
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intent);
					return true;
				}
			}
			
			if (CacheSettings.isStorageAvailable()) {
				// QUEUED is set before the downloader starts, so a DOWNLOADING broadcast moves the
				// item on from this state.
				cache.setStatus(fromUri, CacheState.QUEUED);
				// Creates the cache directory before the file path is generated, so the downloader
				// has a folder to write into.
				new File(cache.getCacheDirectory()).mkdirs();
				String toPath = cache.generateFilePath(fromUri);
				// The generated path is stored on the item and then read back for TO_PATH, so the
				// downloader writes exactly where the map will later look.
				cache.setFilePath(fromUri, toPath);
				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", autoPlay);
				// The downloader always gets OVERWRITE false. The caller's overwrite flag only
				// decides whether an existing cached copy is reused above.
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
				unacceptableMIMETypes.add("text/html");
				intent.putStringArrayListExtra("com.mivatra.sdfawertasdafasd.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
				startService(intent);
				return true;
			}
		}
        
        return false;
	}

	/**
	 * Generic error with an empty FILE extra and no ERROR_MESSAGE. Listeners cannot tell which
	 * item or file it refers to.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * The status travels as the enum constant's name, so receivers must map the string back to a
	 * CacheState.
	 */
	final void broadcastStatus(String fileName, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivatra.sdfawertasdafasd.extra.STATUS", status.name());
		intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILE", fileName);
		sendBroadcast(intent);
	}
    
    @Override
    public final boolean hasItem(String fromUri) {
        if (cache != null) {
        	return cache.hasItem(fromUri);
        }
        
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
    	if (cache != null) {
    		return cache.isCached(fromUri);
    	}
    	
    	return false;
    }
    
    @Override
    public final CacheState getStatus(String fromUri) {
        if (cache != null) {
        	return cache.getStatus(fromUri);
        }
        
        return CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
        	return cache.getFilePath(uri);
        }
        
        return "";
    }
    
    @Override
    public final String getFileName(String uri) {
    	if (cache != null) {
    		return cache.getFileName(uri);
    	}
    	
    	return "";
    }
    
    @Override
    public final String generateFilePath(String fromUri) {
    	if (cache != null) {
    		return cache.generateFilePath(fromUri);
    	}
    	
    	return "";
    }
	
	/**
	 * Starts AudioCacheLoader for a name, skipping null, empty, or the name already loading. If
	 * the name was pending, it is cleared so that a later saver result does not load it a second
	 * time.
	 */
	final void loadCache(String fileName) {
		if (fileName != null) {
			if (fileName.length() > 0) {
				if (cache != null && !fileName.equals(loadingFileName)) {
					Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME", fileName);
					loading = true;
					loadingFileName = fileName;
					startService(intent);
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
				}
			}
		}
	}
    
    // When another cache file is already in use, it is saved first and the new one is loaded afterwards.
    public final void queueLoad(String fileName) {
    	// fileName must not be null, since its length is read without a check. Example: with
    	// cacheFileName "a.dat", queueLoad("b.dat") sets pending to "b.dat" and saves "a.dat".
    	// When the saver reports on "a.dat", "b.dat" is loaded. A later queueLoad("a.dat") clears
    	// the pending name.
    	if (fileName.length() > 0) {
    		if (cacheFileName == null || cacheFileName.length() == 0) {
    			loadCache(fileName);
    		}
    		else if (!fileName.equals(cacheFileName)) {
        		pendingFileName = fileName;
    			saveCache(cacheFileName);
        	}
    		else {
    			pendingFileName = "";
    		}
    	}
    }
	
	/**
	 * A CANCEL request reaches FileDownloader only when the item is DOWNLOADING. In every other
	 * state, including QUEUED, nothing is sent. The item becomes CANCELLED only when the
	 * downloader broadcasts CANCELLED back.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null) {
			if (fromUri != null) {
				if (fromUri.length() > 0) {
					CacheState cacheState = cache.getStatus(fromUri);
					if (cacheState != CacheState.QUEUED) {
						if (cacheState == CacheState.DOWNLOADING) {
							Intent intent = new Intent("com.mivatra.sdfawertasdafasd.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", fromUri);
							startService(intent);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as the uri is cached, even when the path is empty or the file is
	 * already missing, and before any deletion finishes. The actual outcome arrives later as a
	 * DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(String fromUri) {
		if (cache != null) {
			if (fromUri != null) {
				if (fromUri.length() > 0) {
					if (CacheSettings.isStorageAvailable()) {
						if (cache.isCached(fromUri)) {
							final String filePath = cache.getFilePath(fromUri);
							if (filePath != null) {
								if (filePath.length() > 0) {
									if (new File(filePath).exists()) {
										// Runs after FileDeleteTask has finished with the file.
										// The map is checked again because onDestroy may have set
										// it to null in the meantime.
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											@Override
											public final void onResult(boolean success) {
												if (success) {
													if (cache != null) {
														cache.setDownloaded(fromUri, false);
														// The item stays in the map, marked as not
														// downloaded and READY, so the same uri can be
														// downloaded again.
														cache.setStatus(fromUri, CacheState.READY);
													}
													Intent intent = new Intent();
													intent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.DELETED");
													intent.addCategory(Intent.CATEGORY_DEFAULT);
													intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", fromUri);
													intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH", filePath);
													sendBroadcast(intent);
												}
												else {
													// The error text is built from a string resource
													// with the file path, and the uri is sent in FILE.
													String errorMessage = getString(R.string.unable_to_delete_file, filePath);
													Intent intent = new Intent();
													intent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.ERROR");
													intent.addCategory(Intent.CATEGORY_DEFAULT);
													intent.putExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE", errorMessage);
													intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILE", fromUri);
													sendBroadcast(intent);
												}
											}
										});
										task.execute(filePath);
									}
									else {
										// The file has already vanished, so the item is reset at
										// once without starting a task or sending a broadcast.
										cache.setDownloaded(fromUri, false);
										cache.setStatus(fromUri, CacheState.READY);
									}
								}
							}
							
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Used for both loader and saver cancellations. The file name is carried in FILENAME, not
	 * FILE.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder that wraps this instance, so they can call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// Makes sure a usable map exists, replacing a null map or the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// Map status changes are broadcast first and then forwarded to the outside listener. The
		// loader receiver repeats this wiring because a parcelled map arrives without a listener.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(String fileName, CacheState status) {
				broadcastStatus(fileName, status);
				if (listener != null) {
					listener.onStatusChanged(fileName, status);
				}
			}
		});
		
		if (downloaderReceiver == null) {
			// Listens for all four downloader results. The DEFAULT category must be in the filter
			// because the downloader intents carry it, and a filter must contain every category of
			// an incoming intent.
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Save tracking starts clear, so the first saveCache call is never blocked by a
				// stale name.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are removed first, so results of the final save below never reach this
		// instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// savingFileName was just reset, so this save of the loaded file is not skipped. An empty
		// cacheFileName, meaning nothing was ever loaded, makes this call do nothing.
		saveCache(cacheFileName);
		
		if (cache != null) {
			// Detaches the map from this service before the reference is dropped.
			cache.setListener((CacheListener)null);
		}
		
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START does nothing but leave the service running. SAVE_CACHE and LOAD_CACHE fall back to
		// a default file name when no FILENAME extra is given.
		if (!action.equals("com.mivatra.sdfawertasdafasd.AudioCache.action.START")) {
			if (action.equals("com.mivatra.sdfawertasdafasd.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
				if (fileName == null || fileName.length() == 0) {
					fileName = "com.mivatra.sdfawertasdafasd_cache.dat";
				}
				
				saveCache(fileName);
			}
			else if (action.equals("com.mivatra.sdfawertasdafasd.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
				if (fileName == null || fileName.length() == 0) {
					fileName = "com.mivatra.sdfawertasdafasd_cache.dat";
				}
				
				loadCache(fileName);
			}
			else if (action.equals("com.mivatra.sdfawertasdafasd.AudioCache.action.SET_ITEM")) {
				// Setting an item through an intent is not handled.
			}
			else if (action.equals("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD")) {
				// Missing OVERWRITE or AUTOPLAY extras count as false.
				download(intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI"), intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false));
			}
			else if (action.equals("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE")) {
				deleteCachedFile(intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI"));
			}
		}
		
		// START_NOT_STICKY means the system does not recreate the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
	
	/**
	 * Turns FileDownloader results into item states and AudioCache broadcasts. Results for uris
	 * the map does not hold are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (cache.hasItem(fromUri)) {
							String toPath = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH");
							cache.setDownloaded(fromUri, true);
							cache.setStatus(fromUri, CacheState.DOWNLOADED);
							// AUTOPLAY comes back from the downloader unchanged, so the flag given
							// to download() reaches the final DOWNLOADED broadcast.
							boolean autoPlay = intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.DOWNLOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", fromUri);
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH", toPath);
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", autoPlay);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (cache.hasItem(fromUri)) {
							String toPath = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH");
							// Each progress broadcast sets DOWNLOADING again and passes the target
							// path on to listeners.
							cache.setStatus(fromUri, CacheState.DOWNLOADING);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.DOWNLOADING");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", fromUri);
							broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH", toPath);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (cache.hasItem(fromUri)) {
							// No separate AudioCache broadcast is sent for a cancelled download,
							// only the status change.
							cache.setStatus(fromUri, CacheState.CANCELLED);
						}
					}
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (cache.hasItem(fromUri)) {
							cache.setStatus(fromUri, CacheState.ERROR);
							String error = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
							if (error != null) {
								// A non-empty downloader message is rebroadcast in the ERROR_MESSAGE
								// extra with the uri in FILE, as for a failed delete. Otherwise the
								// generic error, with an empty FILE, is sent.
								if (error.length() > 0) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.ERROR");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE", error);
									broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILE", fromUri);
									sendBroadcast(broadcastIntent);
									return;
								}
							}
							
							broadcastError();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader results only when FILENAME matches loadingFileName. Results from earlier or
	 * unrelated loads are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(loadingFileName)) {
						cacheFileName = fileName;
						// The whole map is replaced by the loaded one, so items from the previous
						// map are no longer reachable through this service.
						cache = (AudioCacheMap)intent.getParcelableExtra("com.mivatra.sdfawertasdafasd.extra.AUDIO_CACHE");
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						
						cache.setListener(new CacheListener() {
							@Override
							public final void onStatusChanged(String fileName, CacheState status) {
								broadcastStatus(fileName, status);
								if (listener != null) {
									listener.onStatusChanged(fileName, status);
								}
							}
						});
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
						loading = false;
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(loadingFileName)) {
						broadcastCancelled(fileName);
						loading = false;
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(loadingFileName)) {
						broadcastError();
						loading = false;
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Any outcome of the current save, whether SAVED, CANCELLED or ERROR, goes on to load the
	 * pending file, so a switch started by queueLoad continues even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(savingFileName)) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
						saving = false;
						savingFileName = "";
						
						if (pendingFileName != null) {
							if (pendingFileName.length() > 0) {
								// Pending is cleared here as well, because loadCache skips a name
								// already loading and then leaves it unchanged.
								loadCache(pendingFileName);
								pendingFileName = "";
							}
						}
					}
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(savingFileName)) {
						broadcastCancelled(fileName);
						saving = false;
						savingFileName = "";
						
						if (pendingFileName != null) {
							if (pendingFileName.length() > 0) {
								loadCache(pendingFileName);
								pendingFileName = "";
							}
						}
					}
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(savingFileName)) {
						broadcastError();
						saving = false;
						savingFileName = "";
						
						if (pendingFileName != null) {
							if (pendingFileName.length() > 0) {
								loadCache(pendingFileName);
								pendingFileName = "";
							}
						}
					}
				}
			}
		}
	}
}
