package com.mivatra.sdfawertasdafasd;

final class Audio282770$18 implements Runnable {

    final Audio282770 this$0;
    final AudioItem val$item;

    Audio282770$18(Audio282770 audio282770, AudioItem audioitem)
    {
        super();
        this$0 = audio282770;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the no-result path: it dismisses dialog 3 and shows dialog 2 with only the
        // item's title and description.
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
