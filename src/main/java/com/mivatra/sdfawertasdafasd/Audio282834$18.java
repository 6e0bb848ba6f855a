package com.mivatra.sdfawertasdafasd;

/**
 * Shows the track-info dialog for the captured item with only the title and description. All
 * lookup fields are set to empty strings.
 */
final class Audio282834$18 implements Runnable {
    final Audio282834 this$0;
    final AudioItem val$item;
    
    Audio282834$18(Audio282834 audioActivity, AudioItem audioItem) {
        this.this$0 = audioActivity;
        this.val$item = audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio282834.access$5100(this.this$0);
        Audio282834.access$5300(this.this$0);
        // Fields are overwritten with blanks so values from a previously shown item do not appear.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio282834.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
