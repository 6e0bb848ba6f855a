/*
 * Fills the Audio282788 track-info fields when track details arrive, using the item's title and
 * description plus artist, album and year from the TrackInfo, then closes dialog 3 and shows
 * dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio282788 audio;


    /**
     * Creates a new ShowTrackInfoCallback object.
     *
     * @param item      The AudioItem object.
     * @param audio     The Audio282788 object.
     */
    ShowTrackInfoCallback(final Audio282788 audio, final AudioItem item) {
        this.item = item;
        this.audio = audio;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.trackInfoTitle = item.title;

        // With a null TrackInfo the three fields are set to empty strings, so values left from an
        // earlier track are not shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.applyTrackInfo();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
