/*
 * Opens the track info dialog for one item using only the item's title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282838_ShowTrackInfoRunnable implements Runnable
{
  final Audio282838 activity;
  final AudioItem    item;

  Audio282838_ShowTrackInfoRunnable(final Audio282838 activity, final AudioItem item)
  { this.activity = activity;
    this.item     = item;
  }

  /**
   * Fallback with only the item's title and description. Here the player stops before the info is
   * saved and dialog 2 is shown.
   */
  @Override
  public final void run()
  { activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle       = item.title;
    activity.trackInfoArtist      = "";
    activity.trackInfoAlbum       = "";
    activity.trackInfoYear        = "";
    activity.trackInfoShoutcast   = "";
    activity.trackInfoDescription = item.description;
    // Here prepareTrackInfoDialog runs before the fields are set, and the views are updated only
    // once all six fields hold their values.
    activity.updateTrackInfoViews();
    activity.showingTrackInfo    = true;
    activity.showDialog(2);
  }
}
