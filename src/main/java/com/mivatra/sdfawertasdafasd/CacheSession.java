/*
 * The cache is addressed only by the URI string. Every setter takes that URI first, so it can
 * create the entry it changes. State changes reach the listener given to setListener through
 * onStatusChanged, which receives a file name rather than the URI.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * The audio cache as its clients see it: one entry per track URI. The setters create a missing
 * entry, and every change of an entry's state is reported to the listener.
 */
public interface CacheSession {
	
	public interface CacheListener {
		void onStatusChanged(String fileName, CacheItem.CacheState status);
	}
	
	CacheItem getItem(String fromUri);
	
	String getCacheDirectory();
	
	void setListener(CacheSession.CacheListener listener);
	
	void setProgress(String fromUri, int progress);
	
	void setItemStatus(String fromUri, int progress, CacheItem.CacheState status);
	
	void setStatus(String fromUri, CacheItem.CacheState status);
	
	void setFilePath(String fromUri, String filePath);
	
	void setDownloaded(String fromUri, boolean downloaded);
	
	boolean hasItem(String fromUri);
	
	boolean isCached(String fromUri);
	
	CacheItem.CacheState getStatus(String fromUri);
	
	String getFilePath(String uri);
	
	String getFileName(String uri);
	
	String generateFilePath(String fromUri);
}
