/*
 * Turns a finished lookup into dialog 2: the owner's fields are filled from the item and, when
 * present, from trackInfo, then the view is updated and the dialog is prepared and shown.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282764_TrackInfoCallback implements TrackInfoCallback {
   final Audio282764 audio;
   final AudioItem item;

   Audio282764_TrackInfoCallback(Audio282764 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed and stopRefreshAnimation runs before any field changes.
      this.audio.removeDialog(3);
      this.audio.stopRefreshAnimation();
      this.audio.trackInfoTitle = this.item.title;
      // A null trackInfo still opens the dialog, with blank artist, album and year, so no values
      // remain from an earlier item.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoYear = trackInfo.year;
         this.audio.trackInfoAlbum = trackInfo.album;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoYear = "";
         this.audio.trackInfoAlbum = "";
      }

      // The stream section is always cleared; only the item's title and description carry over.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoView();
      // showingTrackInfo is set and prepareTrackInfoDialog is called only after the view update,
      // right before showDialog(2).
      this.audio.showingTrackInfo = true;
      this.audio.prepareTrackInfoDialog();
      this.audio.showDialog(2);
   }
}
