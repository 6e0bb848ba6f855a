package com.mivatra.sdfawertasdafasd;

final class Audio282764$17 implements TrackInfoCallback {
   final Audio282764 audio;
   final AudioItem item;

   Audio282764$17(Audio282764 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio282764.access$5100(this.audio);
      this.audio.infoItemTitle = this.item.title;
      // A null trackInfo still opens the dialog, with blank artist, title and album, so no values
      // remain from an earlier item.
      if(trackInfo != null) {
         this.audio.infoArtist = trackInfo.artist;
         this.audio.infoTitle = trackInfo.title;
         this.audio.infoAlbum = trackInfo.album;
      } else {
         this.audio.infoArtist = "";
         this.audio.infoTitle = "";
         this.audio.infoAlbum = "";
      }

      // The comment is always cleared; only the item's title and description carry over.
      this.audio.infoComment = "";
      this.audio.infoItemDescription = this.item.description;
      Audio282764.access$4900(this.audio);
      this.audio.showingTrackInfo = true;
      Audio282764.access$5300(this.audio);
      this.audio.showDialog(2);
   }
}
