package com.mivatra.sdfawertasdafasd;

final class Audio282863$18 implements Runnable {
  final /* synthetic */ Audio282863 this$0;
  final /* synthetic */ AudioItem val$item;
  
  Audio282863$18(final Audio282863 this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }
  
  /**
   * Shows dialog 2 with only the item title and description; the other track fields are cleared.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshIndicator();
    this.this$0.updateTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
