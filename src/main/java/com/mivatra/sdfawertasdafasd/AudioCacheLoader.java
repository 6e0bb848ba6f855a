/*
 * Runs on the IntentService worker thread. It takes a file name from the FILENAME extra, reads
 * that file from the app's files directory with AudioCacheMap.readFrom, and broadcasts the result.
 * Every answer carries the same file name, so a receiver can match it to its request.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache map from a file of the app's own storage and answers LOADED with it, or
 * ERROR. A file that does not exist yet loads as an empty map, so that the index can be saved.
 */
public class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME");
		Intent broadcastIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cache = new AudioCacheMap();
			// Checked first because openFileInput throws for a missing file, and that would be
			// reported as ERROR.
			if (new File(getFilesDir(), fileName).exists()) {
				DataInputStream in = new DataInputStream(openFileInput(fileName));
				try {
					cache = AudioCacheMap.readFrom(in);
				}
				finally {
					in.close();
				}
			}
			
			// On a failure readFrom throws before this line, so an ERROR broadcast never carries
			// AUDIO_CACHE.
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUDIO_CACHE", cache);
		}
		catch (IOException | IllegalArgumentException e) {
			// A file that cannot be read, or that names an unknown state.
			broadcastIntent.setAction("com.mivatra.sdfawertasdafasd.AudioCacheLoader.broadcast.ERROR");
		}
		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
