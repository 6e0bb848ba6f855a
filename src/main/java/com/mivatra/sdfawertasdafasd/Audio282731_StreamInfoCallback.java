/*
 * Each instance ties one AudioItem to a metadata fetch, so a result is always reported against the
 * item given at construction.
 */
package com.mivatra.sdfawertasdafasd;

/*
 * Receives the fetched shoutcast metadata and hands it to the activity
 * together with the AudioItem; for error codes -3 and -1 the error detail
 * is kept on the activity.
 */
final class Audio282731_StreamInfoCallback implements MetadataFetchTask.LoadCallback
{
   final Audio282731 audio;
   final AudioItem item;
   Audio282731_StreamInfoCallback(Audio282731 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info)
   {
      audio.showTrackInfo(item, info);
   }

   /**
    * On error nothing is closed or shown; the detail simply overwrites whatever lastBadHtml held,
    * so only the latest -3 or -1 failure remains.
    */
   @Override
   public final void onError(String detail, int code)
   {
      // Only codes -3 and -1 keep the detail; any other error code is ignored here.
      switch (code)
      {
         case -3:
         case -1:
            audio.lastBadHtml = detail;
      }
   }
}
