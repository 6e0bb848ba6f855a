package com.mivatra.sdfawertasdafasd;

/**
 * Metadata callback bound to one audio item; it hands results to the outer activity.
 */
final class Audio282866$16 implements MetadataFetchTask.LoadCallback {
final Audio282866	outer;
final AudioItem		val$item;

Audio282866$16(Audio282866 this$0, AudioItem paramAudioItem)
  {
    this.outer = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(ShoutcastInfo item)
  {
	  this.outer.displayTrackInfo(this.val$item, item);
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
