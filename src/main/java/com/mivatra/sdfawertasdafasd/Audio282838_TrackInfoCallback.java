/*
 * Handles a tag read in the Audio282838 activity. It stops the refresh animation, copies the
 * item's title and description plus any tag fields into the activity, refreshes the views and
 * opens dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282838_TrackInfoCallback implements TrackInfoCallback
{
  final Audio282838 activity;
  final AudioItem    item;

  Audio282838_TrackInfoCallback(final Audio282838 activity, final AudioItem item)
  { this.activity = activity;
    this.item = item;
  }
  
  /**
   * Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year empty,
   * and the shoutcast field is always cleared.
   */
  @Override
  public void onTrackInfo(final TrackInfo info)
  { activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.trackInfoTitle = item.title;
    if (info != null) {
      activity.trackInfoArtist  = info.artist;
      activity.trackInfoAlbum   = info.album;
      activity.trackInfoYear    = info.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum  = "";
      activity.trackInfoYear   = "";
    }
    activity.trackInfoShoutcast    = "";
    activity.trackInfoDescription = item.description;
    // The views are updated only after all six fields hold their new values. This happens before
    // the showing flag is set and before the dialog is prepared.
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
