/*
 * A mutable record that the cache session keeps per track. Its fields are public and set directly,
 * and the field defaults are what make empty() neutral.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * One entry of the audio cache, keyed by the track's URI: whether its file has been downloaded,
 * its state, the saved progress and the path of its file.
 */
public class CacheItem {
	
	/**
	 * NONE to ERROR are set by the service as a track is downloaded or deleted, PLAYING to STOPPED
	 * by the screens to mirror the player.
	 */
	public static enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}
	
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;
	/**
	 * Starts as an empty string rather than null, so a new item has a non-null path.
	 */
	public String filePath = "";
	
	/**
	 * A new neutral item: not downloaded, state NONE, no progress and no file.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
