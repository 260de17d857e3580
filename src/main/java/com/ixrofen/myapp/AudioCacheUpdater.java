/*
 * Handles SET_DOWNLOADED intents one at a time in the foreground. Each intent marks a key as
 * downloaded at a path, then writes the whole map back to its file. It then broadcasts SAVED,
 * passing on the path and the autoplay extras, or ERROR carrying only the key.
 */
package com.ixrofen.myapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current: the map registered under
 * AUDIO_CACHE_FILENAME, or else the one read from that file, is changed and written back.
 */
public class AudioCacheUpdater extends IntentService {
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and so is a null intent.
		if (intent == null || !"com.ixrofen.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.ixrofen.myapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixrofen.myapp.extra.KEY");
		String path = intent.getStringExtra("com.ixrofen.myapp.extra.PATH");
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.KEY", key);
		try {
			// A registered map is changed in place, so the service sees the update at once.
			// Otherwise the file is read, and a missing file throws and leads to ERROR.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = AudioCacheMap.read(this, filename);
			}
			map.setDownloaded(key, true);
			map.setPath(key, path);
			// The status is set last, so a registered map's status listener fires after the flag
			// and path are in place. A map that was just read has no listener.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, filename);
			broadcastIntent.setAction("com.ixrofen.myapp.AudioCacheUpdater.broadcast.SAVED");
			broadcastIntent.putExtra("com.ixrofen.myapp.extra.PATH", path);
			broadcastIntent.putExtra("com.ixrofen.myapp.extra.AUTOPLAY", intent.getBooleanExtra("com.ixrofen.myapp.extra.AUTOPLAY", false));
			// The autoplay extras are passed on only after a successful write, so the receiver can
			// start playback of the saved file.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixrofen.myapp.extra.AUTOPLAY_INTENT");
			if (autoplayIntent != null) {
				broadcastIntent.putExtra("com.ixrofen.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the broadcast carries only the key.
			broadcastIntent.setAction("com.ixrofen.myapp.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
