package com.mivatra.sdfawertasdafasd;

final class Audio282815$18
    implements Runnable
{

    final Audio282815 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same steps as the track-info callback but without any fetched data. Artist, album, year
        // and shoutcast are all cleared, and title and description come from the item.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.stopTrackInfoFetch();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio282815$18(Audio282815 audio282815, AudioItem audioitem)
    {
        this$0 = audio282815;
        val$item = audioitem;
    }
}
