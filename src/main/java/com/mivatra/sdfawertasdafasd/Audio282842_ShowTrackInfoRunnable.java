/*
 * Opens the track info dialog (id 2) on Audio282842 for an item that has no lookup result. Dialog
 * id 3 is removed and the refresh action hidden before the owner's trackInfo fields are written
 * and the views refreshed.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282842_ShowTrackInfoRunnable implements Runnable {
    final Audio282842 audio;
    final AudioItem item;
    
    Audio282842_ShowTrackInfoRunnable(Audio282842 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Every lookup field is blanked, so no values from an earlier item show through.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
