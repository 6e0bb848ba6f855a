/*
 * Copies a finished lookup for one item into the owner's track info fields and switches from
 * dialog 3 to dialog 2. The title and description always come from the item, while trackInfo
 * supplies only artist, album and year.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Fills in the track info dialog once the track info has been looked up
 */
final class Audio282750_TrackInfoCallback implements TrackInfoCallback
{
    // The parent activity
    final Audio282750 owner;
    
    /**
     * Fixed at construction; its title and description are used whatever the lookup returns.
     */
    final AudioItem item;
    
    Audio282750_TrackInfoCallback(Audio282750 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        
        owner.trackInfoTitle = item.title;

        // A null result clears artist, album and year so that values from an earlier item are not
        // shown.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Cleared on every call so that no previous value shows up.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // refreshList runs after all six fields are assigned, and showingTrackInfo and
        // prepareTrackInfoDialog follow, so all of it is done before showDialog(2).
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
