/*
 * Runnable that presents one item's track info on Audio282855 without any lookup data. Besides
 * removing dialog id 3 and stopping the refresh animation, it calls clearButtons and
 * fetchTrackArtwork on the owner. It sets showingTrackInfo before dialog id 2 opens.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282855_ShowTrackInfoRunnable implements Runnable {
    
    final AudioItem item;
    final Audio282855 owner;

    Audio282855_ShowTrackInfoRunnable(Audio282855 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        
        // Shows the track's title and description with the other info fields blank. Fields are set
        // before showDialog(2), which is called last.
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.clearButtons();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fetchTrackArtwork();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
