package com.mivatra.sdfawertasdafasd;

final class Audio282876$17 implements TrackInfoCallback
{
    final Audio282876 this$0;
    final AudioItem val$item;
    
    Audio282876$17(final Audio282876 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        // The title and description always come from the item, whatever the lookup returned.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The player state is saved before the dialog is shown.
        this.this$0.savePlayerState();
        this.this$0.showingTrackInfo = true;
        this.this$0.saveCommunicatingState();
        this.this$0.showDialog(2);
    }
}
