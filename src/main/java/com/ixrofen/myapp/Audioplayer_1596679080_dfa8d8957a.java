/*
 * Sets up the shared player page with its own manager, playlist file, cache file and resource
 * arrays, and routes the playlist hooks to the manager's loaded playlist. It keeps the base track
 * info hooks, so a long press does nothing.
 */
package com.ixrofen.myapp;

import android.content.Intent;

/**
 * Player page 1: the playlist grid and playback, without track info.
 */
public class Audioplayer_1596679080_dfa8d8957a extends AudioplayerActivity {
	public Audioplayer_1596679080_dfa8d8957a() {
		// The action prefix comes from the manager itself, and the playlist and cache file names
		// keep this page's data apart from the other pages' data.
		super(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.class,
			Audioplayer_1596679080_dfa8d8957a_PlaylistManager.getActionPrefix(),
			"com.ixrofen.myapp.PlaylistManager.extra.",
			"dfa8d8957a_playlist.json", "dfa8d8957a_audiocache",
			R.array.dfa8d8957a_files, R.array.dfa8d8957a_titles, R.array.dfa8d8957a_descriptions,
			R.array.dfa8d8957a_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1596679080_dfa8d8957a_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1596679080_dfa8d8957a_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1596679080_dfa8d8957a_PlaylistManager.setLoadedPlaylist(playlist);
	}
}
