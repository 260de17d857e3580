/*
 * Downloads a URI to a given path for callers that start it with intents. It reports each stage as
 * a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. onStartCommand records
 * cancel requests in cancels on the main thread. onHandleIntent checks them before the download
 * and after every read, so a cancel never waits for the worker thread. Each broadcast is built by
 * createBroadcast and carries back the request's URI, path and cache file name, so a receiver can
 * match it to its request.
 */
package com.ixrofen.myapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads run one at a time on the IntentService worker thread. A cancel is taken in
 * onStartCommand on the main thread, so it reaches a queued or running download at once.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.ixrofen.myapp.FileDownloader.action.CANCEL";

	/**
	 * URI to the time of its latest cancel. A download requested at or before that time is
	 * cancelled; a later request for the same URI is not.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI");
			if (uri != null) {
				// A cancel without a timestamp uses the current time, so it covers every download
				// already requested at or before that moment.
				cancels.put(uri, intent.getLongExtra("com.ixrofen.myapp.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// Cancel intents still go to super, so they are queued and reach onHandleIntent, which
		// drops them.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			// cancellation is handled in onStartCommand
			return;
		}
		String uri = intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI");
		String path = intent.getStringExtra("com.ixrofen.myapp.extra.TO_PATH");
		String accept = intent.getStringExtra("com.ixrofen.myapp.extra.ACCEPT_HEADER");
		// A request without a timestamp counts as 0, so any recorded cancel for its URI stops it,
		// because 0 is at or below every cancel time.
		long timestamp = intent.getLongExtra("com.ixrofen.myapp.extra.TIMESTAMP", 0L);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixrofen.myapp.extra.UNACCEPTABLE_MIME_TYPES");

		if (isCancelled(uri, timestamp)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
				return;
			}
			String type = connection.getContentType();
			if (type != null && unacceptable != null) {
				// "text/html; charset=utf-8" counts as "text/html"
				String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(mime)) {
					broadcastError(intent, "Unacceptable content type " + mime + ": " + uri);
					return;
				}
			}
			// getContentLength gives -1 when the length is unknown, and that -1 is sent as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long bytes = 0;
			long lastProgressTime = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The cancel check comes after a read and before the write, so the chunk just
					// read is dropped and the partial file is deleted below.
					if (isCancelled(uri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					// At most two progress broadcasts a second, as each one updates a notification
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always sends a progress
					// broadcast.
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						Intent progress = createBroadcast(intent, "PROGRESS");
						progress.putExtra("com.ixrofen.myapp.extra.PROGRESS_BYTES", bytes);
						progress.putExtra("com.ixrofen.myapp.extra.TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progress);
					}
				}
			}
			if (cancelled) {
				new File(path).delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			Intent downloaded = createBroadcast(intent, "DOWNLOADED");
			// AUTOPLAY and the optional PendingIntent are copied from the request into the
			// DOWNLOADED broadcast only.
			downloaded.putExtra("com.ixrofen.myapp.extra.AUTOPLAY", intent.getBooleanExtra("com.ixrofen.myapp.extra.AUTOPLAY", false));
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixrofen.myapp.extra.AUTOPLAY_INTENT");
			if (autoplayIntent != null) {
				downloaded.putExtra("com.ixrofen.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			broadcastManager.sendBroadcast(downloaded);
		} catch (IOException e) {
			// A partly written file is not kept
			new File(path).delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				// The finally block also runs for the early returns on HTTP errors, rejected types
				// and cancels.
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancels.get(uri);
		// Example: a cancel recorded at 1000 stops requests timestamped 1000 or earlier, while one
		// timestamped 1001 runs.
		return cancelTime != null && timestamp <= cancelTime;
	}
	/**
	 * A broadcast for the download of intent, with its URI, path and cache file name.
	 */
	private Intent createBroadcast(Intent intent, String name) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixrofen.myapp.FileDownloader.broadcast." + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FROM_URI", intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI"));
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.TO_PATH", intent.getStringExtra("com.ixrofen.myapp.extra.TO_PATH"));
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.ixrofen.myapp.extra.AUDIO_CACHE_FILENAME"));
		return broadcastIntent;
	}
	private void broadcast(Intent intent, String name) {
		broadcastManager.sendBroadcast(createBroadcast(intent, name));
	}
	private void broadcastError(Intent intent, String message) {
		Intent broadcastIntent = createBroadcast(intent, "ERROR");
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
