/*
 * Copies a track info result for one audio item into the owning activity's track info fields, then
 * shows dialog 2. A null result blanks artist, album and year instead of reading them.
 */
package com.mivatra.sdfawertasdafasd;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio282818 owner;

    ShowTrackInfoCallback(Audio282818 ownerActivity, AudioItem audioItem) {
        owner = ownerActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fields are reset before anything new is written, so values
        // from an earlier track never linger.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Clear these fields.
            owner.trackInfoArtist = ("");
            owner.trackInfoAlbum = ("");
            owner.trackInfoYear = ("");
        }
        // The shoutcast field is cleared on both branches, whatever trackInfo holds.
        owner.trackInfoShoutcast = ("");
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set, while ShowTrackInfoRunnable
        // prepares it before.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
