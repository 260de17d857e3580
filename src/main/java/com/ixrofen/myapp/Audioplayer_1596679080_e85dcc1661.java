package com.ixrofen.myapp;

import android.content.Intent;

/**
 * Player page 2: the playlist grid, playback and track info (title, artist, album, genre,
 * comment).
 */
public class Audioplayer_1596679080_e85dcc1661 extends AudioplayerActivity {
	// Written by the listeners $16..$18 for dialog 2
	String errorMessage;
	String title;
	String artist;
	String album;
	String genre;
	String comment;
	String uri;
	boolean needsRefresh;

	public Audioplayer_1596679080_e85dcc1661() {
		super(Audioplayer_1596679080_e85dcc1661_PlaylistManager.class,
			Audioplayer_1596679080_e85dcc1661_PlaylistManager.getPrefsName(),
			"com.sampledev.myapp.PlaylistManager.extra.",
			"e85dcc1661_playlist.json", "e85dcc1661_audiocache",
			R.array.e85dcc1661_files, R.array.e85dcc1661_titles, R.array.e85dcc1661_descriptions,
			R.array.e85dcc1661_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1596679080_e85dcc1661_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1596679080_e85dcc1661_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1596679080_e85dcc1661_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	Downloader.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1596679080_e85dcc1661$16(this, item);
	}

	@Override
	String[] getEditFields() {
		return new String[] { uri, title, artist, album, genre, comment, null, null };
	}

	@Override
	boolean endEdit() {
		boolean editing = needsRefresh;
		needsRefresh = false;
		return editing;
	}

	static void access$3300(Audioplayer_1596679080_e85dcc1661 page, AudioItem item, DownloadResult result) {
		page.onTrackLoaded(result, page.errorMessage, new Audioplayer_1596679080_e85dcc1661$17(page, item),
			new Audioplayer_1596679080_e85dcc1661$18(page, item), new Audioplayer_1596679080_e85dcc1661$19(page));
	}

	// the tags may lack a field
	static void access$5100(Audioplayer_1596679080_e85dcc1661 page) {
		page.title = text(page.title);
		page.artist = text(page.artist);
		page.album = text(page.album);
		page.genre = text(page.genre);
		page.comment = text(page.comment);
		page.uri = text(page.uri);
	}

	// dialog 2 is built anew from the new fields
	static void access$5300(Audioplayer_1596679080_e85dcc1661 page) {
		page.removeDialog(EDIT_DIALOG);
	}

	static void access$5500(Audioplayer_1596679080_e85dcc1661 page) {
		page.deleteLoadedFile();
	}
}
