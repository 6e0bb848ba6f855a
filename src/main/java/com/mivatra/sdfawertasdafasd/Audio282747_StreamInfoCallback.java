package com.mivatra.sdfawertasdafasd;

final class Audio282747_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
  final Audio282747 owner;
  final AudioItem item;

  Audio282747_StreamInfoCallback(Audio282747 paramMp3ify, AudioItem paramAudioItem) {
    owner = paramMp3ify;
    item = paramAudioItem;
   }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
   owner.showTrackInfo(item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
   // Only codes -3 and -1 store the message in lastBadHtml. All other error codes are ignored.
   switch(paramInt) {
   case -3:
   case -1:
    owner.lastBadHtml = paramString;
    break;
   default:
    break;
   }
  }

}
