/*
 * Runs on the IntentService worker thread. It takes the FILENAME and AUDIO_CACHE extras and writes
 * the map with AudioCacheMap.writeTo, replacing the file's contents in private mode. It then
 * broadcasts the result action with the file name, in the layout AudioCacheLoader reads back.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is sent to a file of the app's own storage, and answers SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.mivatra.sdfawertasdafasd.extra.AUDIO_CACHE");
		String result = "com.mivatra.sdfawertasdafasd.AudioCacheSaver.broadcast.SAVED";
		try {
			DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE));
			try {
				cache.writeTo(out);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			// Only an IOException from opening, writing or closing the file gives ERROR.
			result = "com.mivatra.sdfawertasdafasd.AudioCacheSaver.broadcast.ERROR";
		}
		
		Intent broadcastIntent = new Intent(result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
