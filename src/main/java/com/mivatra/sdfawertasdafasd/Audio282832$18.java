package com.mivatra.sdfawertasdafasd;

final class Audio282832$18 implements Runnable {
    final Audio282832 owner;
    final AudioItem item;

    Audio282832$18(Audio282832 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio282832.access$5100(this.owner);
        Audio282832.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio282832.access$4900(this.owner);
        // Set before showDialog(2) so that dialog sees the track info state.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
