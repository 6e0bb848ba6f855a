/*
 * Routes the outcome of a metadata fetch for one item: a result goes to outer.onTrackInfoReady
 * with the captured item, and an error may overwrite outer.lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Show the fetched stream info for an item, or keep the text of a failed fetch
 * 
 */
final class Audio282885_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282885 outer;
    final AudioItem   item;


    Audio282885_StreamInfoCallback(Audio282885 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // The item captured at construction is passed along, so the result is shown for that item.
        outer.onTrackInfoReady(this.item, info);
    }

    @Override
    public final void onError(String text, int code) {
        // Only codes -1 and -3 keep the text in lastBadHtml. Other codes leave its previous value.
        switch (code) {
        // The default branch comes first in source, but Java matches case labels regardless of
        // their order, so -1 and -3 still reach the assignment.
        default:
            break;
        case -1:
        case -3:
            outer.lastBadHtml = text;
            break;
        }
    }
}
