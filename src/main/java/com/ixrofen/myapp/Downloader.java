/*
 * Downloads one track's URL into a new temporary .mp3 file in the cache directory, starting a new
 * thread for each load call. fetch streams the response into the file. On success the listener
 * gets onLoaded with the kept file. On any failure, fail deletes the file and posts onStatus, then
 * onLoaded with no file. Every listener call goes through the main-thread handler.
 */
package com.ixrofen.myapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a track's file into a temporary file in the app's cache directory, on a thread of its
 * own, and reports to its listener on the main thread.
 */
final class Downloader {
	/**
	 * A failed load tells onStatus first: code -1 when the server refused, -3 when reading or
	 * writing failed. onLoaded always comes last.
	 */
	interface LoadListener {
		void onLoaded(DownloadResult result);
		void onStatus(String message, int code);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	Downloader(Context context) {
		// Only the application context is kept, so the download thread does not hold the caller's
		// activity.
		this.context = context.getApplicationContext();
	}

	void load(AudioItem item, LoadListener listener) {
		String url = item.url;
		new Thread(() -> fetch(url, listener), "Downloader").start();
	}

	private void fetch(String url, LoadListener listener) {
		File file = null;
		try {
			file = File.createTempFile("track", ".mp3", context.getCacheDir());
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				int code = connection.getResponseCode();
				// Any 2xx passes: 206 / 100 is 2, while 404 gives 4.
				if (code / 100 != 2) {
					fail(listener, file, context.getString(R.string.server_refused, code, connection.getResponseMessage()), -1);
					return;
				}
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				}
			} finally {
				connection.disconnect();
			}
			DownloadResult result = new DownloadResult(true, file);
			// On success the file stays in the cache directory for the listener to use.
			handler.post(() -> listener.onLoaded(result));
		} catch (IOException e) {
			fail(listener, file, e.getMessage(), -3);
		}
	}

	private void fail(LoadListener listener, File file, String message, int code) {
		// file is null when the temporary file could not be made
		if (file != null) {
			file.delete();
		}
		handler.post(() -> {
			listener.onStatus(message, code);
			listener.onLoaded(new DownloadResult(false, null));
		});
	}
}
