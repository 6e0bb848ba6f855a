package com.mivatra.sdfawertasdafasd;

/**
 * Metadata callback for one item. A result shows its track info. Error codes -1 and -3 keep the
 * returned text in lastBadHtml.
 */
final class Audio282872$16
implements MetadataFetchTask.LoadCallback {
    final Audio282872 this$0;
    final AudioItem val$item;

    Audio282872$16(Audio282872 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String string, int n) {
        // All other error codes are ignored.
        switch (n) {
            case -1: 
            case -3: {
                this.this$0.lastBadHtml = string;
                return;
            }
        }
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }
}
