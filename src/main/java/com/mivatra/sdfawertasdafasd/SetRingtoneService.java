/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent calls copy and
 * then register. It sets the default and switches the broadcast from ERROR to RINGTONE_SET only
 * when register returns a row URI. The type decides both the public folder and the IS_ flags, so
 * file and media store row agree.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The screens start it with the item,
 * their playlist's folder and a RingtoneManager type; it copies the track to shared storage,
 * registers the copy with the media store, makes it the default sound of that type and broadcasts
 * RINGTONE_SET, or ERROR when any step fails. A live stream has no end to copy, so it gives ERROR.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER");
		// A missing type defaults to TYPE_RINGTONE, which routes the copy to the Ringtones folder
		// and sets IS_RINGTONE.
		int type = intent.getIntExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// ERROR is the default, so every path that does not reach the success line, including a
		// null item, reports failure.
		String action = "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR";
		if (item != null && !item.type.isLiveStream()) {
			try {
				Uri uri = register(item, copy(item, folder, type), type);
				// insert gives null when the provider refuses the row; that case broadcasts ERROR
				// without touching the default.
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					action = "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET";
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				// Without WRITE_SETTINGS the default sound cannot be changed.
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent in every case, success or not, so a waiting screen always hears back.
		sendBroadcast(result);
	}

	/**
	 * Copies the track into the shared folder of its sound type: an asset from the playlist folder
	 * (asset names are relative to it when it is set), anything else from its URL.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// TYPE_ALARM maps to Alarms, TYPE_NOTIFICATION to Notifications, and every other value,
		// including TYPE_RINGTONE, to Ringtones.
		String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// If the folder still does not exist, opening the output below throws IOException, which
		// onHandleIntent turns into ERROR.
		dir.mkdirs();
		// Named by the item's filename, so copying the same track again overwrites the earlier
		// copy, and register then replaces its row.
		File file = new File(dir, item.filename);
		InputStream in;
		// For folder Audio1 and uri a.mp3 the asset read is Audio1/a.mp3; a null or empty folder
		// reads a.mp3 from the assets root.
		if (item.isAsset())
			in = getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
		else
			in = new URL(item.uri).openStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Adds the copy to the media store as a sound of the given type, replacing the row an earlier
	 * copy to the same path left. Returns the new row's content URI.
	 */
	private Uri register(AudioItem item, File file, int type) {
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type comes from the filename's extension, e.g. tone.mp3 gives audio/mpeg; an
		// unknown extension gives null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.filename)));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return getContentResolver().insert(table, values);
	}
}
