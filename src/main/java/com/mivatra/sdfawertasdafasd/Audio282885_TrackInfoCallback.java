/*
 * Handles the answer of a track-info lookup for one item: it closes dialog 3, fills outer's six
 * track-info fields, updates the adapter and shows dialog 2. Title and description always come
 * from the captured item, and artist, album and year from the lookup when present.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Prepare a dialog to display a set of TrackInfo properties and request refresh
 * 
 */
final class Audio282885_TrackInfoCallback implements TrackInfoCallback {
    final Audio282885 outer;
    final AudioItem   item;


    Audio282885_TrackInfoCallback(Audio282885 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = this.item.title;
        // Null track info clears the fields, so values from an earlier item are not shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blank on this path whether or not a lookup result arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // Runs after all six fields are written, so anything it reads from them holds this item's
        // values.
        outer.updateAdapter();
        // Set before refreshTrackInfo and showDialog, so both see the dialog as showing and the
        // fields already filled.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
