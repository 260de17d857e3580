package com.ixrofen.myapp;

import android.content.Intent;

/**
 * Player page 4: the playlist grid, playback and track info (title, artist, album, comment),
 * headed by the track's title.
 */
public class Audioplayer_1596679082_b62c4cb949 extends AudioplayerActivity {
	// Written by the listeners $16..$18 for dialog 2
	String errorMessage;
	String trackUrl;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackComment;
	String trackName;
	boolean trackInfoShown;

	public Audioplayer_1596679082_b62c4cb949() {
		super(Audioplayer_1596679082_b62c4cb949_PlaylistManager.class,
			Audioplayer_1596679082_b62c4cb949_PlaylistManager.getPrefix(),
			"com.example.myapp.PlaylistManager.extra.",
			"b62c4cb949_playlist.json", "b62c4cb949_audiocache",
			R.array.b62c4cb949_files, R.array.b62c4cb949_titles, R.array.b62c4cb949_descriptions,
			R.array.b62c4cb949_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1596679082_b62c4cb949_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1596679082_b62c4cb949_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1596679082_b62c4cb949_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1596679082_b62c4cb949$16(this, item);
	}

	@Override
	String[] getEditFields() {
		return new String[] { trackUrl, trackTitle, trackArtist, trackAlbum, null, trackComment, null, trackName };
	}

	@Override
	boolean endEdit() {
		boolean editing = trackInfoShown;
		trackInfoShown = false;
		return editing;
	}

	static void access$3300(Audioplayer_1596679082_b62c4cb949 page, AudioItem item, DownloadResult result) {
		page.onTrackLoaded(result, page.errorMessage, new Audioplayer_1596679082_b62c4cb949$17(page, item),
			new Audioplayer_1596679082_b62c4cb949$18(page, item), new Audioplayer_1596679082_b62c4cb949$19(page));
	}

	// the tags may lack a field
	static void access$5100(Audioplayer_1596679082_b62c4cb949 page) {
		page.trackUrl = text(page.trackUrl);
		page.trackTitle = text(page.trackTitle);
		page.trackArtist = text(page.trackArtist);
		page.trackAlbum = text(page.trackAlbum);
		page.trackComment = text(page.trackComment);
		page.trackName = text(page.trackName);
	}

	// dialog 2 is built anew from the new fields
	static void access$5300(Audioplayer_1596679082_b62c4cb949 page) {
		page.removeDialog(EDIT_DIALOG);
	}

	static void access$5500(Audioplayer_1596679082_b62c4cb949 page) {
		page.deleteLoadedFile();
	}
}
