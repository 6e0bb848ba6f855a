/*
 * Applies a tag lookup result for one item to an Audio282775 owner. Dialog 3 goes away and
 * refreshing stops, the trackInfo fields are filled from the item and the result, the view is
 * updated, and dialog 2 opens with showingTrackInfo already set.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282775_TrackInfoCallback implements TrackInfoCallback
{
    final Audio282775 outer;
    final AudioItem item;
    
    Audio282775_TrackInfoCallback(final Audio282775 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Removes dialog 3 before showing dialog 2.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.stopRefreshing();
        // The title always comes from the item, even when the lookup returned data of its own.
        this.outer.trackInfoTitle = this.item.title;
        
        // A null trackInfo blanks artist, album and year instead of keeping values from an earlier
        // track.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;            
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";            
        }

        // Always cleared here, so it never carries over from another item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The view update follows all the field writes, so it reflects this item only.
        this.outer.updateTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
