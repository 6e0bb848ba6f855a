/*
 * Passes the result of a shoutcast info load for one audio item back to the owning activity:
 * success goes to showTrackInfo.
 */
package com.mivatra.sdfawertasdafasd;

final class TrackInfoLoadCallback implements ShoutcastInfoLoader.LoadCallback {
    final AudioItem item;
    final Audio282818 owner;

    TrackInfoLoadCallback(Audio282818 ownerActivity, AudioItem audioItem) {
        owner = ownerActivity;
        item = audioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String data, int code) {
        // Keep the raw data for the error codes -3 and -1.
        switch (code) {
        // Only codes -3 and -1 store the data in lastBadHtml; any other code is ignored and leaves
        // the earlier value.
        case -3:
        case -1:
            owner.lastBadHtml = data;
            break;
        default:
            break;
        }
    }

}
