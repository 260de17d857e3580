/*
 * Saves the registered map of one cache file on a worker thread, then broadcasts SAVED or ERROR
 * with the filename. Each start promotes the service to the foreground with the shared cache
 * notification, and stopping removes it. createNotification is also used by AudioCacheUpdater, so
 * both workers show the same notification.
 */
package com.ixrofen.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME in AudioCacheService to that app file. Started with
 * startForegroundService, so it runs in the foreground until its queue is done.
 */
public class AudioCacheSaver extends IntentService {
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache's foreground workers, on the channel AudioCacheService
	 * creates. They post it under AudioCacheService's id: Android keeps a notification that
	 * another foreground service of the app still shows, so one stopping removes only its own.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setShowWhen(false)
			.build()
			;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground is called before the intent joins the queue, on every start, as Android
		// requires of a service started with startForegroundService.
		startForeground(R.id.audio_download_notification, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// Runs once the queue is empty and the service stops. The argument true removes this
		// service's notification.
		stopForeground(true);
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
		// Only a map currently registered under this name is saved. With none registered, the
		// result stays ERROR and no file is touched.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent();
		// The action ends in SAVED or ERROR, and the filename goes with it so a receiver can match
		// the answer to its save.
		broadcastIntent.setAction("com.ixrofen.myapp.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
