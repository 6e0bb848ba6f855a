package com.mivatra.sdfawertasdafasd;

/**
 * Receives the tags AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
public interface TrackInfoCallback
{
	/** info is null when nothing could be read. */
	void onTrackInfo(TrackInfo info);

	/** The tasks call this when nothing could be read; unless overridden, onTrackInfo gets null. */
	default void onError()
	{
		onTrackInfo(null);
	}
}
