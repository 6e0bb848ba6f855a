package com.mivatra.sdfawertasdafasd;

/**
 * Shows track info with only the item's own title and description. Artist, album, year and stream
 * info are left blank.
 */
final class Audio282729$18 implements Runnable {
    final Audio282729 this$0;
    final AudioItem val$a;
    
    Audio282729$18(final Audio282729 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio282729.hideRefreshMenu(this.this$0);
        Audio282729.updateTrackInfoViews(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio282729.setupAdapter(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
