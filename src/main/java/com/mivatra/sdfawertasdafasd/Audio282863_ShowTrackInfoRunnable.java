/*
 * Runnable bound to one owner activity and one audio item that, when run, closes dialog 3 and
 * fills the owner's track-info fields from the item alone before opening dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282863_ShowTrackInfoRunnable implements Runnable {
  final Audio282863 owner;
  final AudioItem item;
  
  Audio282863_ShowTrackInfoRunnable(final Audio282863 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Shows dialog 2 with only the item title and description; the other track fields are cleared.
   */
  @Override
  public final void run() {
    // Dialog 3 is removed rather than dismissed, so a later showDialog(3) builds a fresh one.
    this.owner.removeDialog(3);
    this.owner.hideRefreshIndicator();
    this.owner.updateTrackInfoViews();
    this.owner.trackInfoTitle = this.item.title;
    // Blanking these keeps values from an earlier item from carrying over.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
