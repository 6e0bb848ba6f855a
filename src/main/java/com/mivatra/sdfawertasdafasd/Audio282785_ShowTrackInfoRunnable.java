/*
 * Shows the Audio282785 owner's track info dialog for one item, using only that item's title and
 * description; dialog 3 is removed and the refresh animation stopped first.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282785_ShowTrackInfoRunnable implements Runnable {
    final Audio282785 owner;
    /**
     * The item is fixed at construction, and run uses it no matter when it executes.
     */
    final AudioItem item;

    Audio282785_ShowTrackInfoRunnable(Audio282785 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // Unlike the lookup callback, this calls prepareTrackInfoDialog before the fields are
        // filled. refreshTrackInfoViews below then pushes the values.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Only the item's own title and description are known here; the other fields are blanked.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // The flag goes true only after the views are refreshed, just before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
