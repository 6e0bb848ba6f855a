package com.mivatra.sdfawertasdafasd;

/**
 * Callback from MetadataFetchTask for the single AudioItem held in val$a.
 */
final class Audio282828$16
	implements com.mivatra.sdfawertasdafasd.MetadataFetchTask.LoadCallback
{
	Audio282828$16( Audio282828 instance
		, AudioItem a )
	{
		this.this$0 = instance;
		this.val$a = a;
	}

	@Override
	public final void onResult( ShoutcastInfo info )
	{
		this.this$0.showTrackInfo(this.val$a, info);
	}

	@Override
	public final void onError( String trackTitle, int retCode )
	{
		// Codes -3 and -1 record the track title in lastBadHtml. Every other code is ignored.
		switch( retCode ) {
		  case -3:
		  case -1:
		    this.this$0.lastBadHtml = trackTitle;
		    break;
		  default:
		    break;
		}
	}

	final Audio282828 this$0;
	final AudioItem val$a;
}
