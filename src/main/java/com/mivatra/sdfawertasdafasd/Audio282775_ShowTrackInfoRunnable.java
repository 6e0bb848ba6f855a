/*
 * Fills an Audio282775 owner's trackInfo fields from a single item, with no lookup result
 * involved, and then replaces dialog 3 with dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is cleared, so
 * nothing from a previous track shows.
 */
final class Audio282775_ShowTrackInfoRunnable implements Runnable
{
    final Audio282775 outer;
    final AudioItem item;
    
    Audio282775_ShowTrackInfoRunnable(final Audio282775 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.stopRefreshing();
        // Here prepareTrackInfoDialog is called before any field is assigned, while
        // Audio282775_TrackInfoCallback calls it after; updateTrackInfoView below is what pushes
        // the new values.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoView();
        // showingTrackInfo is already true when showDialog(2) runs.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);                    
    }
}
