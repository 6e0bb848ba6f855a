/*
 * Receives the result of a track-info lookup for one item and copies it, with the item's own title
 * and description, into the owner's track-info fields, then opens dialog 2 in place of dialog 3.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282863_TrackInfoCallback implements TrackInfoCallback {
  final Audio282863 owner;
  final AudioItem item;
  
  Audio282863_TrackInfoCallback(final Audio282863 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Removes dialog 3 and later shows dialog 2 with the gathered fields.
    this.owner.removeDialog(3);
    this.owner.hideRefreshIndicator();
    this.owner.trackInfoTitle = this.item.title;
    // With null track info, artist, album and year fall back to empty strings.
    if (trackInfo != null) {
      // A non-null result's fields are copied as they are, so they may still be null.
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The shoutcast field is blanked on every call, whatever the lookup returned.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfo();
    this.owner.showingTrackInfo = true;
    // The views are updated after every field is assigned.
    this.owner.updateTrackInfoViews();
    this.owner.showDialog(2);
  }
}
