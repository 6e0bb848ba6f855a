/*
 * Forwards the metadata fetch result for one captured item to its Audio282779 owner's
 * showTrackInfo; errors are filtered by their code.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282779_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
   final Audio282779 owner;
   final AudioItem item;


   Audio282779_StreamInfoCallback(Audio282779 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Codes -3 and -1 store the message on the owner. Any other code is ignored.
      switch(code) {
      case -3:
      case -1:
         this.owner.lastBad7Html = message;
      // The fall-through into the empty default has no effect, so a stored message stays as
      // written.
      default:
      }
   }
}
