/*
 * Receives the tags read for one item that is not a live stream and turns them into the owner's
 * track-info dialog. It closes dialog 3, ends the fetch through Audio282834.clearTrackInfoFetch,
 * writes every track-info field on the owner, resets the scroll and marks the dialog as showing.
 * updateTrackInfoViews and showDialog(2) come last, so both see the finished fields.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Fills the activity's track-info fields for the captured item, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio282834_TrackInfoCallback implements TrackInfoCallback {
    final Audio282834 owner;
    final AudioItem item;
    
    Audio282834_TrackInfoCallback(Audio282834 audioActivity, AudioItem audioItem) {
        this.owner = audioActivity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio282834.clearTrackInfoFetch(this.owner);
        // The title always comes from the captured item, never from the tags.
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // instead of left over from a previous item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, so the dialog shows no Shoutcast data from a previous item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio282834.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio282834.updateTrackInfoViews(this.owner);
        this.owner.showDialog(2);
    }
}
