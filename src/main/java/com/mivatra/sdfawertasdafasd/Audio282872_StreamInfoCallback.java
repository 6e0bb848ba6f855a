/*
 * Bridges a metadata fetch and an Audio282872 activity for one fixed item, passing results to
 * showTrackInfo together with that item.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Metadata callback for one item. A result shows its track info. Error codes -1 and -3 keep the
 * returned text in lastBadHtml.
 */
final class Audio282872_StreamInfoCallback
implements MetadataFetchTask.LoadCallback {
    final Audio282872 owner;
    final AudioItem item;

    Audio282872_StreamInfoCallback(Audio282872 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String string, int n) {
        // All other error codes are ignored.
        switch (n) {
            case -1: 
            case -3: {
                // Each such error overwrites the previously stored text.
                this.owner.lastBadHtml = string;
                return;
            }
        }
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // The result is forwarded as it arrives, without a null check.
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }
}
