package com.mivatra.sdfawertasdafasd;

final class Audio282842$18 implements Runnable {
    final Audio282842 audio;
    final AudioItem item;
    
    Audio282842$18(Audio282842 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio282842.access$5100(audio);
        Audio282842.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio282842.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
