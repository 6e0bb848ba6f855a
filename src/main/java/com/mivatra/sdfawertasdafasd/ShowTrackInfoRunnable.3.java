/*
 * Closes dialog 3 and shows dialog 2 with track info for an item, filling only its title and
 * description and blanking the artist, album, year and shoutcast fields.
 */
package com.mivatra.sdfawertasdafasd;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio282788 audio;

    /**
     * Creates a new ShowTrackInfoRunnable object.
     *
     * @param item      The AudioItem object.
     * @param audio     The Audio282788 object.
     */
    ShowTrackInfoRunnable(final Audio282788 audio, final AudioItem item) {
        this.item = item;
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here the dialog is prepared before the fields are set, the reverse of the order in
        // ShowTrackInfoCallback.
        audio.prepareTrackInfoDialog();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.applyTrackInfo();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
