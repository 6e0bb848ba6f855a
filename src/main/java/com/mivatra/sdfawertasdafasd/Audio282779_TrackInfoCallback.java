/*
 * Applies a tag lookup result for one item to an Audio282779 owner, calling its static helpers
 * refreshTrackInfo and bindTrackInfoViews around the field updates.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282779_TrackInfoCallback implements TrackInfoCallback {
   final Audio282779 owner;
   final AudioItem item;


   Audio282779_TrackInfoCallback(Audio282779 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Swaps dialog 3 for dialog 2 with this item's details. A null info blanks artist, album and
    * year so values from an earlier track don't stay.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.hideRefreshAction();
      // The title comes from the item whether or not info is null.
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // Here refreshTrackInfo runs after the fields are set and bindTrackInfoViews comes last, the
      // reverse of the order used in Audio282779_ShowTrackInfoRunnable.
      Audio282779.refreshTrackInfo(this.owner);
      this.owner.showingTrackInfo = true;
      Audio282779.bindTrackInfoViews(this.owner);
      this.owner.showDialog(2);
   }
}
