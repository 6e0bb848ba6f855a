package com.mivatra.sdfawertasdafasd;

final class Audio282863$17 implements TrackInfoCallback {
  final /* synthetic */ Audio282863 this$0;
  final /* synthetic */ AudioItem val$item;
  
  Audio282863$17(final Audio282863 this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Removes dialog 3 and later shows dialog 2 with the gathered fields.
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshIndicator();
    this.this$0.trackInfoTitle = this.val$item.title;
    // With null track info, artist, album and year fall back to empty strings.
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
    this.this$0.resetTrackInfo();
    this.this$0.showingTrackInfo = true;
    // The views are updated after every field is assigned.
    this.this$0.updateTrackInfoViews();
    this.this$0.showDialog(2);
  }
}
