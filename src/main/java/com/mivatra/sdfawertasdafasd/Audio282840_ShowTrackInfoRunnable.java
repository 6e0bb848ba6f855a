/*
 * Runnable that opens the track info dialog on Audio282840 when there is no lookup result for one
 * item. It removes dialog id 3 and stops the refresh animation, then writes owner's shared
 * trackInfo fields and refreshes the views. Only then does it set showingTrackInfo and show dialog
 * id 2.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Shows item's own title and description with every other field cleared, as when no track info is
 * returned.
 */
final class Audio282840_ShowTrackInfoRunnable implements Runnable {
    final com.mivatra.sdfawertasdafasd.Audio282840 owner;
    final AudioItem item;

    Audio282840_ShowTrackInfoRunnable(com.mivatra.sdfawertasdafasd.Audio282840 audio282840,
            AudioItem audioItem) {
        this.owner = audio282840;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is assigned, so it reads this item's values rather than an
        // earlier track's.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
