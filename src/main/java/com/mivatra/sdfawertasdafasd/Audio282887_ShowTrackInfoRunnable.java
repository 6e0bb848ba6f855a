/*
 * When run, fills audio's track-info fields from the captured item alone, blanking artist, album,
 * year and Shoutcast, and then shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282887_ShowTrackInfoRunnable
    implements Runnable
{

    final Audio282887 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.stopTrackInfoTimeout();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after all six fields are written, so anything it reads from them holds this item's
        // values.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio282887_ShowTrackInfoRunnable(Audio282887 audio282887, AudioItem audioitem)
    {
        audio = audio282887;
        item = audioitem;
    }
}
