/*
 * Sends the result of one item's metadata fetch to the owner's showTrackInfo; an error only
 * records text and never closes a dialog or notifies the user.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282747_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
  final Audio282747 owner;
  final AudioItem item;

  Audio282747_StreamInfoCallback(Audio282747 paramMp3ify, AudioItem item) {
    owner = paramMp3ify;
    this.item = item;
   }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
   // The item passed on is always the one given at construction.
   owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String text, int code) {
   // Only codes -3 and -1 store the message in lastBadHtml. All other error codes are ignored.
   switch(code) {
   case -3:
   case -1:
    owner.lastBadHtml = text;
    break;
   default:
    break;
   }
  }

}
