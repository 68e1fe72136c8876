/*
 * Runs File.delete in the background for the first path it is given and passes the result to the
 * callback in onPostExecute.
 */
package com.galdevio.radio;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells the callback on the main thread whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDelete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Any further paths are ignored; false also means the file did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDelete(success);
	}
}
