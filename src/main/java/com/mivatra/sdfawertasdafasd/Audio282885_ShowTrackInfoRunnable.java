/*
 * When run, copies the captured item's title and description into outer's track-info fields,
 * blanks the other four, updates the adapter and shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Prepare a dialog to display a simple set of TrackInfo properties (without
 * loaded track info)
 * 
 */
final class Audio282885_ShowTrackInfoRunnable implements Runnable {
    final Audio282885 outer;
    final AudioItem   item;


    Audio282885_ShowTrackInfoRunnable(Audio282885 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same fields as the loaded case, but all are cleared except title and description.
     */
    final public void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        // Runs before the fields are set, unlike the loaded-info path.
        outer.refreshTrackInfo();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // Runs after all six fields are written, so anything it reads from them already holds this
        // item's values.
        outer.updateAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
