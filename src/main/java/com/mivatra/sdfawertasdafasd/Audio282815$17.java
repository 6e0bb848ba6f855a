package com.mivatra.sdfawertasdafasd;

final class Audio282815$17 implements TrackInfoCallback
    {

        final Audio282815 this$0;
        final AudioItem val$item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            this$0.removeDialog(3);
            this$0.resetTrackInfoState();
            this$0.trackTitle = val$item.title;
            // A null result clears artist, album and year to empty strings, so values from an
            // earlier track are not shown.
            if(trackinfo != null)
            {
                this$0.trackArtist = trackinfo.artist;
                this$0.trackAlbum = trackinfo.album;
                this$0.trackYear = trackinfo.year;
            } else
            {
                this$0.trackArtist = "";
                this$0.trackAlbum = "";
                this$0.trackYear = "";
            }
            this$0.trackShoutcast = "";
            this$0.trackDescription = val$item.description;
            this$0.refreshTrackInfoViews();
            // Set before showDialog so the flag is already true when dialog 2 is created.
            this$0.showingTrackInfo = true;
            this$0.stopTrackInfoFetch();
            this$0.showDialog(2);
        }

        Audio282815$17(Audio282815 audio282815, AudioItem audioitem)
        {
            this$0 = audio282815;
            val$item = audioitem;
        }
    }
