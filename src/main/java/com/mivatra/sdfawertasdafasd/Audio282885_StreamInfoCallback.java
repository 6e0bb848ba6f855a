package com.mivatra.sdfawertasdafasd;

/**
 * Show the fetched stream info for an item, or keep the text of a failed fetch
 * 
 */
final class Audio282885_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282885 outer;
    final AudioItem   item;


    Audio282885_StreamInfoCallback(Audio282885 paramPlaylistSelector,
            AudioItem paramAudioItem) {
        this.outer = paramPlaylistSelector;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo paramShoutcastInfo) {
        // The item captured at construction is passed along, so the result is shown for that item.
        outer.onTrackInfoReady(this.item, paramShoutcastInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -1 and -3 keep the text in lastBadHtml. Other codes leave its previous value.
        switch (paramInt) {
        default:
            break;
        case -1:
        case -3:
            outer.lastBadHtml = paramString;
            break;
        }
    }
}
