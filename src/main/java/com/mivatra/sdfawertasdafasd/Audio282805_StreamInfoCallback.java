/*
 * Relays a metadata fetch for one item to the activity. A result goes to showTrackInfo with that
 * item. An error keeps the response in lastBadHtml, and only for codes -3 and -1.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282805_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282805 activity;
    final AudioItem item;

    Audio282805_StreamInfoCallback(Audio282805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // The item comes from this callback, so each fetch reports against the item it was started
        // for.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Keep the response for these error codes.
        switch(code) {
            case -3:
            case -1:
                // Both codes fall through to this assignment, and each later error overwrites the
                // stored response.
                this.activity.lastBadHtml = html;
            default:
        }
    }
}
