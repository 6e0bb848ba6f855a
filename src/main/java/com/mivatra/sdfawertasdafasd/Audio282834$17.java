package com.mivatra.sdfawertasdafasd;

/**
 * Fills the activity's track-info fields for the captured item, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio282834$17 implements TrackInfoCallback {
    final Audio282834 this$0;
    final AudioItem val$item;
    
    Audio282834$17(Audio282834 audioActivity, AudioItem audioItem) {
        this.this$0 = audioActivity;
        this.val$item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio282834.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // instead of left over from a previous item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, so the dialog shows no Shoutcast data from a previous item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio282834.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio282834.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
