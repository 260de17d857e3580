/*
 * Plays one track at a time in a started service. A PLAY intent carries a track index into the
 * playlist the managers last reported, and the name of the cache file. The track's URL is looked
 * up in that cache's registered map to get the file path, and the single MediaPlayer plays that
 * path.
 */
package com.ixrofen.myapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service. The playlist managers tell it which playlist is current; a PLAY
 * intent names a track of that playlist, and the service plays the track's file from the audio
 * cache it was downloaded to.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.ixrofen.myapp.AudioService.action.PLAY";
	static final String EXTRA_TRACK = "com.ixrofen.myapp.extra.TRACK";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixrofen.myapp.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Set by the managers and read once for each PLAY. It is volatile so a write from another
	 * thread is seen.
	 */
	private static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * An intent that plays the track at the given position of the current playlist, from the
	 * given audio cache file's cache.
	 */
	static Intent createPlayIntent(Context context, int track, String cacheFilename) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK, track);
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// Read once so that the range check and the lookup use the same playlist.
			Playlist current = playlist;
			// A missing extra gives -1, which fails the check below.
			int track = intent.getIntExtra(EXTRA_TRACK, -1);
			// The cache must be registered in AudioCacheService under that filename, or nothing
			// plays.
			AudioCacheMap cache = AudioCacheService.getCacheMap(intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
			if (current != null && track >= 0 && track < current.tracks.size() && cache != null) {
				play(cache.getFilePath(current.tracks.get(track).url));
			}
		}
		// The service is not restarted after being killed, so a lost PLAY is not replayed.
		return START_NOT_STICKY;
	}

	private void play(String path) {
		// One player is kept and reset before each track, which stops whatever was playing.
		if (player == null) {
			player = new MediaPlayer();
		}
		player.reset();
		try {
			player.setDataSource(path);
			// prepare blocks until the file is ready. Any error is printed and the track is
			// skipped.
			player.prepare();
			player.start();
		} catch (IOException | IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
}
