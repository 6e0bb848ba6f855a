/*
 * Both checks read the storage state on every call and keep nothing. Auto-download is tied to that
 * state, so unmounting storage also makes isAutoDownloadEnabled return false.
 */
package com.mivatra.sdfawertasdafasd;

import android.os.Environment;

/**
 * When the audio cache may keep and fetch files. Downloads go to external storage, so both depend
 * on it being mounted.
 */
public class CacheSettings {
	
	/**
	 * True while external storage is mounted for reading and writing.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Whether queued downloads may start: whenever there is storage to download them to.
	 */
	public static boolean isAutoDownloadEnabled() {
		return isStorageAvailable();
	}
}
