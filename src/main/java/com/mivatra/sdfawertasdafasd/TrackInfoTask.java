package com.mivatra.sdfawertasdafasd;

import android.os.AsyncTask;

/**
 * A screen's running track info lookup, whichever task it is: the screens keep it in one field, and
 * cancel or execute it there. Params are Objects, since a stream URL and an asset's file
 * descriptor both reach execute through that field.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object>
{
}
