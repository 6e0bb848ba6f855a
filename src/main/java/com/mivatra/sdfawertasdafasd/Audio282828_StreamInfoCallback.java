/*
 * Forwards a metadata fetch outcome to the owner: a result is shown through showTrackInfo for the
 * stored item, and an error can only change the owner's lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Callback from MetadataFetchTask for the single AudioItem held in item.
 */
final class Audio282828_StreamInfoCallback
	implements com.mivatra.sdfawertasdafasd.MetadataFetchTask.LoadCallback
{
	Audio282828_StreamInfoCallback( Audio282828 instance
		, AudioItem item )
	{
		this.owner = instance;
		this.item = item;
	}

	@Override
	public final void onResult( ShoutcastInfo info )
	{
		// The info object is passed on unchecked, so a null result reaches showTrackInfo as it is.
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError( String trackTitle, int retCode )
	{
		// Codes -3 and -1 record the track title in lastBadHtml. Every other code is ignored.
		switch( retCode ) {
		  case -3:
		  case -1:
		    this.owner.lastBadHtml = trackTitle;
		    break;
		  default:
		    break;
		}
	}

	final Audio282828 owner;
	final AudioItem item;
}
