/*
 * Reads one cache file on a worker thread and registers the resulting map in AudioCacheService
 * under the file's name. It then sends a local broadcast whose action tells whether the file
 * loaded, was missing or failed. IntentService handles the queued intents one at a time.
 */
package com.ixrofen.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map and registers it in AudioCacheService under that
 * name. MERGE_AND_DELETE is only echoed for AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.ixrofen.myapp.extra.MERGE_AND_DELETE", false);
		String result;
		try {
			// The map is registered only after it has been read in full, so when reading fails
			// nothing is registered and the broadcast says why.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// A missing file is reported apart from other read errors. This catch must stay above
			// the IOException one, because FileNotFoundException is a subclass of it.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent();
		// The action ends in LOADED, FILE_NOT_FOUND or ERROR, and the filename goes with it so a
		// receiver can match the answer to its load.
		broadcastIntent.setAction("com.ixrofen.myapp.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.MERGE_AND_DELETE", mergeAndDelete);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
