/*
 * Receives a metadata fetch outcome for the one item it was built with and hands it to the owner;
 * the owner's showTrackInfo decides what to display, and errors only update lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282832_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282832 owner;
    /**
     * Fixed at construction, so a result is always attributed to this item.
     */
    final AudioItem item;

    Audio282832_StreamInfoCallback(Audio282832 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo si) {
        // Hands the item and its ShoutcastInfo to showTrackInfo.
        this.owner.showTrackInfo(this.item, si);
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 both store the returned html on the owner; -3 falls through. Other codes
        // are ignored.
        switch(code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
                break;
        }

    }
}
