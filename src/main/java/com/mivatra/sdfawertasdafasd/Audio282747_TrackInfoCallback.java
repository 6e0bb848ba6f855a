/*
 * Applies a finished lookup for one item to the owner's track info fields and opens dialog 2,
 * treating a null result as empty artist, album and year.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282747_TrackInfoCallback implements TrackInfoCallback {
  final Audio282747 owner;
  final AudioItem item;

  Audio282747_TrackInfoCallback(Audio282747 paramMp3ify, AudioItem item) {
    owner = paramMp3ify;
    this.item = item;
   }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
   owner.removeDialog(3);
   owner.stopRefreshAnimation();
   owner.trackInfoTitle = item.title;
   // With no track info, artist, album and year are set to empty, so values from the previously
   // shown item are not displayed.
   if (trackInfo != null) {
    owner.trackInfoArtist = trackInfo.artist;
    owner.trackInfoAlbum = trackInfo.album;
    owner.trackInfoYear = trackInfo.year;
   } else {
    owner.trackInfoArtist = ""; owner.trackInfoAlbum = ""; owner.trackInfoYear = "";
   }
   // On both branches shoutcast is blanked and the description is taken from the item; refreshList
   // then runs with every field assigned.
   owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description; owner.refreshList();
   // showingTrackInfo is set before dialog 2 is shown, after dialog 3 was removed.
   owner.showingTrackInfo = true; owner.prepareTrackInfoDialog(); owner.showDialog(2);
  }
}
