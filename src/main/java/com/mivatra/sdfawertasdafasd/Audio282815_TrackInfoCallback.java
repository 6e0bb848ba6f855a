/*
 * Callback for a file tag lookup that turns the result into the owner's track-info fields and then
 * shows dialog 2. Title and description always come from the item given at construction, and
 * artist, album and year from the result. The shoutcast field is always emptied because this path
 * carries no stream data.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282815_TrackInfoCallback implements TrackInfoCallback
    {

        final Audio282815 owner;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            owner.resetTrackInfoState();
            owner.trackTitle = item.title;
            // A null result clears artist, album and year to empty strings, so values from an
            // earlier track are not shown.
            if(trackinfo != null)
            {
                owner.trackArtist = trackinfo.artist;
                owner.trackAlbum = trackinfo.album;
                owner.trackYear = trackinfo.year;
            } else
            {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.refreshTrackInfoViews();
            // Set before showDialog so the flag is already true when dialog 2 is created.
            owner.showingTrackInfo = true;
            // The fetch is stopped only after every field is written, just before the dialog is
            // shown.
            owner.stopTrackInfoFetch();
            owner.showDialog(2);
        }

        Audio282815_TrackInfoCallback(Audio282815 audio282815, AudioItem audioitem)
        {
            owner = audio282815;
            item = audioitem;
        }
    }
