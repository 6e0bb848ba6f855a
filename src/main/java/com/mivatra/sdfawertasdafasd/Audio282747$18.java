package com.mivatra.sdfawertasdafasd;

final class Audio282747$18
  implements Runnable
{
  Audio282747$18(Audio282747 paramMp3ify, AudioItem paramAudioItem) {
  owner = paramMp3ify; item = paramAudioItem;
 }

  @Override
  public final void run() {
   owner.removeDialog(3); Audio282747.access$5100(owner); Audio282747.access$5300(owner);
   // No track info is available here, so everything except title and description is blanked before
   // dialog 2 opens.
   owner.trackInfoTitle = item.title; owner.trackInfoArtist = ""; owner.trackInfoAlbum = "";
   owner.trackInfoYear = ""; owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description;
   Audio282747.access$4900(owner); owner.showingTrackInfo = true; owner.showDialog(2);
 }

  final Audio282747 owner;
  final AudioItem item;
}
