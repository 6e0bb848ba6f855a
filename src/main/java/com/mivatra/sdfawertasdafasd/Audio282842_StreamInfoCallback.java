/*
 * Listener given to a MetadataFetchTask for one AudioItem of Audio282842. onResult hands the bound
 * item and the result to audio.showTrackInfo, and onError never opens a dialog.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Delivers metadata results for one item to the outer activity.
 */
final class Audio282842_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282842 audio;
    final AudioItem item;
    
    Audio282842_StreamInfoCallback(Audio282842 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int id) {
        // Only status ids -3 and -1 keep the HTML in lastBadHtml. Other ids are ignored.
        switch (id) {
            case -3:
            case -1:
                // Each qualifying error replaces any text stored before.
                audio.lastBadHtml = html;
                break;
        }
    }
}
