/*
 * Deletes the file at the first path given on a background thread. It then hands File.delete's
 * true or false to the listener on the main thread.
 */
package com.ixrofen.myapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and answers on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onResult(boolean result);
	}

	private final Listener listener;

	public DeleteFileTask(Listener listener) {
		this.listener = listener;
	}
	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}
	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}
