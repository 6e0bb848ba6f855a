package com.mivatra.sdfawertasdafasd;

/**
 * Shows dialog 2 with only the item's title and description, with every other field blank. Unlike
 * $17, prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio282872$18
implements Runnable {
    final Audio282872 this$0;
    final AudioItem val$item;

    Audio282872$18(Audio282872 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshButton();
        Audio282872.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio282872.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
