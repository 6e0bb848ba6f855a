/*
 * Listener for a MetadataFetchTask on one AudioItem of Audio282855. onResult forwards the bound
 * item with the fetched info to owner.showTrackInfo, and onError opens no dialog.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Stores the error text in lastBadHtml only for status codes -3 and -1; other codes are ignored.
 */
final class Audio282855_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    
    final AudioItem item;
    final Audio282855 owner;

    Audio282855_StreamInfoCallback(Audio282855 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int statusCode) {
        switch (statusCode) {
            case -3: case -1:
                // Each qualifying error overwrites any text stored before.
                owner.lastBadHtml = error;
                break;
        }
    }
    
}
