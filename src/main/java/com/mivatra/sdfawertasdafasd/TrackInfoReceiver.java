/*
 * Puts the result of a track-info lookup for one item onto the activity: it removes dialog 3,
 * collapses the refresh action, fills the fields, refreshes the views and shows dialog 2. The
 * title and description always come from the item and the shoutcast field is cleared.
 */
package com.mivatra.sdfawertasdafasd;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Audio282767 activity;

    final AudioItem item;

    TrackInfoReceiver(Audio282767 audio282767, AudioItem audioitem)
    {
        activity = audio282767;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.collapseRefreshAction();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with only the item's title and description filled
        // and artist, album and year empty.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio282767.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio282767.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
