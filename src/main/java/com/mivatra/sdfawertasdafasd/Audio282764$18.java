package com.mivatra.sdfawertasdafasd;

final class Audio282764$18 implements Runnable {
   final Audio282764 audio;
   final AudioItem item;

   Audio282764$18(Audio282764 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio282764.access$5100(this.audio);
      Audio282764.access$5300(this.audio);
      this.audio.infoItemTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoTitle = "";
      this.audio.infoAlbum = "";
      this.audio.infoComment = "";
      this.audio.infoItemDescription = this.item.description;
      Audio282764.access$4900(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
