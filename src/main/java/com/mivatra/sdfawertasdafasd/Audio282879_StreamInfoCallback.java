/*
 * Receives the outcome of a metadata fetch made for one item: a result goes to audio.showTrackInfo
 * with the item captured at construction, and an error can only change audio.lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282879_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282879 audio;

      final AudioItem item;

    Audio282879_StreamInfoCallback(Audio282879 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo tr) {
        audio.showTrackInfo(item, tr);
    }

    @Override
    public final void onError(String url, int flags) {
        // Only codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored.
        switch (flags) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;
        }

    }

}
