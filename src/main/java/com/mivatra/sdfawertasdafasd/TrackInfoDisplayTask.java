/*
 * Shows track info for one audio item from its title and description alone: it removes dialog 3
 * and the refresh action, blanks the artist, album, year and Shoutcast fields, refreshes the list
 * and shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * The TrackInfo to be run on the UI thread
 */
final class TrackInfoDisplayTask implements Runnable
{
    // The parent activity
    final Audio282750 owner;
    
    final AudioItem item;
    
    TrackInfoDisplayTask(Audio282750 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

	@Override
	public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.prepareTrackInfoDialog();
        
        // The fields are set before refreshList and showDialog so both read this item's values.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
