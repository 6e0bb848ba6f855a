/*
 * Passes the metadata fetch outcome for one item to its Audio282775 owner: a result goes to
 * showTrackInfoDialogLater with the item captured at construction, and errors are filtered by
 * their code.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Lookup callback for one item; results are passed on to the outer class.
 */
final class Audio282775_StreamInfoCallback implements MetadataFetchTask.LoadCallback
{
    /**
     * Both fields are final and set once, so each instance serves exactly one lookup for one item.
     */
    final Audio282775 outer;
    final AudioItem item;
    
    Audio282775_StreamInfoCallback(final Audio282775 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo trackResult)
    {
        this.outer.showTrackInfoDialogLater(this.item, trackResult);
    }
    
    @Override
    public final void onError(final String s, final int n)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
        switch (n)
        {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
        }
    }
}
