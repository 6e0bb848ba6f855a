/*
 * Forwards a metadata fetch result for the item fixed at construction to the owner's
 * showTrackInfo, and on error can only record the message.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282764_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
   final Audio282764 audio;
   final AudioItem item;

   Audio282764_StreamInfoCallback(Audio282764 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.audio.showTrackInfo(this.item, info);
   }

   /**
    * No dialog is removed and nothing is shown on error.
    */
   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message in lastBadHtml; any other code is dropped without
      // effect.
      switch(code) {
      case -3:
      case -1:
         this.audio.lastBadHtml = message;
         break;
      default:
         break;
      }
   }
}
