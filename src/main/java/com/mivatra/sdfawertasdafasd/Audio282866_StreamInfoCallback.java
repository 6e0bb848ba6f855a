/*
 * Connects a metadata fetch to the outer activity: success passes the bound item and result to
 * displayTrackInfo, and failure may store the first argument in lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Metadata callback bound to one audio item; it hands results to the outer activity.
 */
final class Audio282866_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
final Audio282866	outer;
final AudioItem		item;

Audio282866_StreamInfoCallback(Audio282866 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info)
  {
	  // The result is passed on unchanged, including null.
	  this.outer.displayTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    default: 
      break;
    // Only codes -3 and -1 record the failing URL. Other error codes are ignored.
    case -3: 
    case -1: 
    	this.outer.lastBadHtml = url;
    }
  }
}
