package com.mivatra.sdfawertasdafasd;

final class Audio282842$17 implements TrackInfoCallback {
    final Audio282842 audio;
    final AudioItem item;
    
    Audio282842$17(Audio282842 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info1) {
        audio.removeDialog(3);
        Audio282842.access$5100(audio);
        audio.trackInfoTitle = item.title;
        if (info1 != null) {
            audio.trackInfoArtist = info1.artist;
            audio.trackInfoAlbum = info1.album;
            audio.trackInfoYear = info1.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio282842.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio282842.access$5300(audio);
        audio.showDialog(2);
    }
}
