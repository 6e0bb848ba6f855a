package com.mivatra.sdfawertasdafasd;

/**
 * Fills the track info fields for val$item, then shows dialog 2 after removing dialog 3.
 */
final class Audio282872$17
implements TrackInfoCallback {
    final Audio282872 this$0;
    final AudioItem val$item;

    Audio282872$17(Audio282872 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshButton();
        this.this$0.trackInfoTitle = this.val$item.title;
        // When trackInfo is null, artist, album and year become empty strings, so values from an
        // earlier item never carry over. Title and description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio282872.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio282872.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
