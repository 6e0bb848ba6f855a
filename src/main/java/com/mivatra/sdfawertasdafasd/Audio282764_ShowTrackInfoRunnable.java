/*
 * Replaces dialog 3 with dialog 2 for an item that has no looked-up details, so only its title and
 * description are kept and the other fields are blanked.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282764_ShowTrackInfoRunnable implements Runnable {
   final Audio282764 audio;
   final AudioItem item;

   Audio282764_ShowTrackInfoRunnable(Audio282764 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.stopRefreshAnimation();
      // prepareTrackInfoDialog runs before the fields are assigned; updateTrackInfoView runs after
      // all six.
      this.audio.prepareTrackInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfoView();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
