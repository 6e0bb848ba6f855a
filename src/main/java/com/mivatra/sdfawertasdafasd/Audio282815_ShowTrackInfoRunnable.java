/*
 * Runnable that opens the owner's track-info dialog when no metadata is available, filling the
 * owner's fields from the item alone. It holds the owner and item given at construction and
 * touches the owner only when run is called.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282815_ShowTrackInfoRunnable
    implements Runnable
{

    final Audio282815 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same steps as the track-info callback but without any fetched data. Artist, album, year
        // and shoutcast are all cleared, and title and description come from the item.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.stopTrackInfoFetch();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio282815_ShowTrackInfoRunnable(Audio282815 audio282815, AudioItem audioitem)
    {
        owner = audio282815;
        item = audioitem;
    }
}
