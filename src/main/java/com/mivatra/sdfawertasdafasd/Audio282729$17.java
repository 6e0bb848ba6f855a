package com.mivatra.sdfawertasdafasd;

/**
 * Fills the track info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio282729$17 implements TrackInfoCallback {
    final Audio282729 this$0;
    final AudioItem val$a;
    
    Audio282729$17(final Audio282729 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio282729.hideRefreshMenu(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null result clears artist, album and year, so values from a previous item are not
        // shown.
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
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // The adapter is set up before showingTrackInfo is set and the views are refreshed.
        Audio282729.setupAdapter(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio282729.updateTrackInfoViews(this.this$0);
        this.this$0.showDialog(2);
    }
}
