/*
 * Receives the outcome of a metadata fetch made for one item: a result is handed to
 * owner.showTrackInfo with that item, and an error may replace owner.lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282876_StreamInfoCallback implements MetadataFetchTask.LoadCallback
{
    final Audio282876 owner;
    final AudioItem item;
    
    Audio282876_StreamInfoCallback(final Audio282876 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            // Only codes -3 and -1 record the HTML. Every other code is ignored.
            case -3:
            case -1: {
                this.owner.lastBadHtml = lastBadHtml;
            }
            // Case -1 falls through into this empty branch, which does nothing, so the stored text
            // stays.
            default: {
            }
        }
    }
    
    @Override
    public final void onResult(final ShoutcastInfo trackResult) {
        // The result is shown for the item captured when this listener was created.
        this.owner.showTrackInfo(this.item, trackResult);
    }
}
