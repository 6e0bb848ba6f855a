package com.mivatra.sdfawertasdafasd;

final class Audio282770$17 implements TrackInfoCallback {

    final Audio282770 this$0;
    final AudioItem val$item;

    Audio282770$17(Audio282770 audio282770, AudioItem audioitem)
    {
        super();
        this$0 = audio282770;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed first; a null trackinfo clears artist, album and year so only
        // title and description show.
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        // Dialog 2 is shown last, after every trackInfo field and showingTrackInfo have been set.
        this$0.showDialog(2);
    }
}
