package com.mivatra.sdfawertasdafasd;

final class Audio282770$16 implements MetadataFetchTask.LoadCallback {

    final Audio282770 this$0;
    final AudioItem val$item;

    Audio282770$16(Audio282770 audio282770, AudioItem audioitem)
    {
        super();
        this$0 = audio282770;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        // The item captured at construction is passed, not whatever is current when the callback
        // fires.
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 keep the returned text in lastBadHtml; -2 and any other code are
        // ignored.
        switch (i)
        {
        case -2:
        default:
            return;

        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
        }
    }
}
