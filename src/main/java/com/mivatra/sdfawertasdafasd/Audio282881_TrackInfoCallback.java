/*
 * Handles the answer of a track-info lookup for one item: it closes dialog 3, fills audio's six
 * track-info fields and shows dialog 2. Title and description always come from the captured item,
 * and Shoutcast is always blank.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282881_TrackInfoCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio282881 audio;

  Audio282881_TrackInfoCallback(Audio282881 activity, AudioItem item) {
    audio = activity;
    this.item = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. Null info blanks artist, album and year, so
   * values from an earlier track do not show.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    audio.stopRefreshAnimation();
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.showAndHideCoverArt();
    audio.showingTrackInfo = true;
    // Called after showingTrackInfo is set true; the item-only path in
    // Audio282881_ShowTrackInfoRunnable calls it before any field is written.
    audio.updateInfoIcon();
    audio.showDialog(2);
  }
}
