package com.ixrofen.myapp;

import android.content.Intent;

/**
 * Player page 3: the playlist grid, playback and track info (title, artist, album, comment,
 * track type).
 */
public class Audioplayer_1596679081_b5aa144a10 extends AudioplayerActivity {
	// Written by the listeners $16..$18 for dialog 2
	String downloadError;
	String editUrl;
	String editTitle;
	String editArtist;
	String editAlbum;
	String editComment;
	String editTrackType;
	boolean editingTrack;

	public Audioplayer_1596679081_b5aa144a10() {
		super(Audioplayer_1596679081_b5aa144a10_PlaylistManager.class,
			Audioplayer_1596679081_b5aa144a10_PlaylistManager.getActionPrefix(),
			"com.example.myapp.PlaylistManager.extra.",
			"b5aa144a10_playlist.json", "b5aa144a10_audiocache",
			R.array.b5aa144a10_files, R.array.b5aa144a10_titles, R.array.b5aa144a10_descriptions,
			R.array.b5aa144a10_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1596679081_b5aa144a10_PlaylistManager.newLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1596679081_b5aa144a10_PlaylistManager.getPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1596679081_b5aa144a10_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	Downloader.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1596679081_b5aa144a10$16(this, item);
	}

	@Override
	String[] getEditFields() {
		return new String[] { editUrl, editTitle, editArtist, editAlbum, null, editComment, editTrackType, null };
	}

	@Override
	boolean endEdit() {
		boolean editing = editingTrack;
		editingTrack = false;
		return editing;
	}

	static void access$3300(Audioplayer_1596679081_b5aa144a10 page, AudioItem item, DownloadResult result) {
		page.onTrackLoaded(result, page.downloadError, new Audioplayer_1596679081_b5aa144a10$17(page, item),
			new Audioplayer_1596679081_b5aa144a10$18(page, item), new Audioplayer_1596679081_b5aa144a10$19(page));
	}

	// the tags may lack a field
	static void access$5100(Audioplayer_1596679081_b5aa144a10 page) {
		page.editUrl = text(page.editUrl);
		page.editTitle = text(page.editTitle);
		page.editArtist = text(page.editArtist);
		page.editAlbum = text(page.editAlbum);
		page.editComment = text(page.editComment);
		page.editTrackType = text(page.editTrackType);
	}

	// dialog 2 is built anew from the new fields
	static void access$5300(Audioplayer_1596679081_b5aa144a10 page) {
		page.removeDialog(EDIT_DIALOG);
	}

	static void access$5500(Audioplayer_1596679081_b5aa144a10 page) {
		page.deleteLoadedFile();
	}
}
