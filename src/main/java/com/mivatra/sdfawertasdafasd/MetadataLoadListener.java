/*
 * Passes the outcome of a metadata fetch for one audio item to the owning Audio282750: a
 * ShoutcastInfo result goes to showTrackInfo, an error with code -3 or -1 has its text stored in
 * lastBadHtml, and other codes are ignored.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Receives the results of a metadata fetch for an audio item
 */
final class MetadataLoadListener implements MetadataFetchTask.LoadCallback
{
    final Audio282750 owner;
    final AudioItem item;
    
    MetadataLoadListener(Audio282750 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String error, int code)
    {
        switch (code)
        {
        case -3:
        case -1:
            owner.lastBadHtml = error;
            break;

        default:
            break;
        }
    }
}
