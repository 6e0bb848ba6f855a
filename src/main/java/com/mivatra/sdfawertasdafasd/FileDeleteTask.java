/*
 * Only filePaths[0] is used. File.delete's result becomes the task's result, so a file that did
 * not exist reports false, and onPostExecute passes it on to the callback.
 */
package com.mivatra.sdfawertasdafasd;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the callback, on the main thread, whether it was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	
	public interface DeleteCallback {
		void onResult(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... filePaths) {
		return new File(filePaths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
