/*
 * When run, fills owner's track-info fields from the captured item alone and shows dialog 2;
 * artist, album, year and Shoutcast are written as empty strings.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282876_ShowTrackInfoRunnable implements Runnable
{
    final Audio282876 owner;
    final AudioItem item;
    
    Audio282876_ShowTrackInfoRunnable(final Audio282876 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.saveCommunicatingState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Called after all six fields are written, so anything it reads from them already holds
        // this item's values.
        this.owner.savePlayerState();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
