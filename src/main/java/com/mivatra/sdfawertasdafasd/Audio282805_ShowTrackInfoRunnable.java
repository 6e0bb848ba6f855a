/*
 * Posted to the activity's thread when only the item itself can be shown. It closes progress
 * dialog 3, stops the refresh animation and opens dialog 2 with the item's own title and
 * description.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282805_ShowTrackInfoRunnable implements Runnable {
    final Audio282805 activity;
    final AudioItem item;

    Audio282805_ShowTrackInfoRunnable(Audio282805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description. The other fields are blanked so no earlier
        // track's values remain.
        this.activity.removeDialog(3);
        this.activity.stopRefreshAnimation();
        this.activity.setControlsVisibility();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Panel content is built from the fields just set, so it has to come after them.
        this.activity.createTrackInfoPanelContent();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
