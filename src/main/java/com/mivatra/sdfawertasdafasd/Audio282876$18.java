package com.mivatra.sdfawertasdafasd;

final class Audio282876$18 implements Runnable
{
    final Audio282876 this$0;
    final AudioItem val$item;
    
    Audio282876$18(final Audio282876 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.saveCommunicatingState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.savePlayerState();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
