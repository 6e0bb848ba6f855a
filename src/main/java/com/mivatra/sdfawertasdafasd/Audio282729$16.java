package com.mivatra.sdfawertasdafasd;

/**
 * Receives the result of a metadata fetch for one audio item.
 */
final class Audio282729$16 implements MetadataFetchTask.LoadCallback {
    final Audio282729 this$0;
    final AudioItem val$a;
    
    Audio282729$16(final Audio282729 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -1 and -3 keep the returned text in lastBadHtml. Other codes are ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = s;
                break;
            }
        }
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        Audio282729.showTrackInfo(this.this$0, this.val$a, shoutcastInfo);
    }
}
