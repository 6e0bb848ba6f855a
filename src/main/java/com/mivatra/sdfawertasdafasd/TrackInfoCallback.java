package com.mivatra.sdfawertasdafasd;

/**
 * Receives the tags AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
public interface TrackInfoCallback
{
	/** info is null when nothing could be read. */
	void onTrackInfo(TrackInfo info);
}
