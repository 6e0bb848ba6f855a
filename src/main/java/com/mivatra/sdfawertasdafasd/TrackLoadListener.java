package com.mivatra.sdfawertasdafasd;

/**
 * Forwards the metadata result for one AudioItem to Audio282837.
 */
final class TrackLoadListener implements MetadataFetchTask.LoadCallback
{
    final Audio282837 audio;
    final AudioItem item;

    TrackLoadListener(Audio282837 _audio, AudioItem _item)
    {
        super();

        audio = _audio;
        item = _item;
    }   //  end constructor

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        audio.reportShoutcastArtistAndTitle(item, result);
    }   //  end onResult(ShoutcastInfo) method

    @Override
    public final void onError(String errorMsg, int errorSource)
    {
        // Only error sources -3 and -1 keep the message in lastBadHtml. Every other source is
        // dropped.
        switch (errorSource)
        {
            case (-3):
            case (-1):
                audio.lastBadHtml = errorMsg;
                break;
            default:	break;
        }   //  end switch:  other error sources are ignored
    }   //  end onError(String, int) method
}   //  end final class:  TrackLoadListener
