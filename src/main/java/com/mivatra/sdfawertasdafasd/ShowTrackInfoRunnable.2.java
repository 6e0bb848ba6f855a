/*
 * Runnable that shows the track-info dialog using only what the item holds. It removes dialog 3,
 * clears and prepares the track info, and sets the title and description from the item with
 * artist, album, year and shoutcast empty. It then refreshes the views and shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio282767 activity;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio282767 audio282767, AudioItem audioitem)
    {
        activity = audio282767;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio282767.clearTrackInfo(activity);
        Audio282767.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio282767.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
