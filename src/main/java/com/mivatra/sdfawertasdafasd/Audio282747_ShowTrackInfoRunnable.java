/*
 * Moves from dialog 3 to dialog 2 for an item with no looked-up details, writing the owner's
 * fields directly.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282747_ShowTrackInfoRunnable
  implements Runnable
{
  Audio282747_ShowTrackInfoRunnable(Audio282747 paramMp3ify, AudioItem item) {
  owner = paramMp3ify; this.item = item;
 }

  @Override
  public final void run() {
   // stopRefreshAnimation and prepareTrackInfoDialog run before any field is assigned; refreshList
   // runs after all of them.
   owner.removeDialog(3); owner.stopRefreshAnimation(); owner.prepareTrackInfoDialog();
   // No track info is available here, so everything except title and description is blanked before
   // dialog 2 opens.
   owner.trackInfoTitle = item.title; owner.trackInfoArtist = ""; owner.trackInfoAlbum = "";
   owner.trackInfoYear = ""; owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description;
   owner.refreshList(); owner.showingTrackInfo = true; owner.showDialog(2);
 }

  final Audio282747 owner;
  final AudioItem item;
}
