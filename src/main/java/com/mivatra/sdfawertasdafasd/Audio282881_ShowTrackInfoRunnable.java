/*
 * Builds a task that fills audio's track-info fields from one item, without looked-up track info,
 * and shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282881_ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio282881 audio;

  Audio282881_ShowTrackInfoRunnable(Audio282881 activity, AudioItem item) {
    audio = activity;
    this.item = item;
  }

  /**
   * Shows the info dialog with only title and description. Other fields are cleared so that
   * earlier track values do not remain.
   */
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.stopRefreshAnimation();
    audio.updateInfoIcon();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Runs after all six fields are set, so anything it reads from them already holds this item's
    // values.
    audio.showAndHideCoverArt();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
