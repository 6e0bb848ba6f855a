/*
 * Fills an Audio282779 owner's track info from one item alone, with artist, album, year and
 * shoutcast text blanked, and replaces dialog 3 with dialog 2. It goes through the owner's static
 * helpers bindTrackInfoViews and refreshTrackInfo rather than instance methods.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282779_ShowTrackInfoRunnable implements Runnable {
   final Audio282779 owner;
   final AudioItem item;


   Audio282779_ShowTrackInfoRunnable(Audio282779 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Same dialog swap as a successful lookup, but only the title and description are known. Here
    * views are bound before the fields are set.
    */
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.hideRefreshAction();
      Audio282779.bindTrackInfoViews(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio282779.refreshTrackInfo(this.owner);
      // showingTrackInfo is true by the time showDialog(2) runs.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
