/*
 * Ties player page 3 to its own playlist manager, playlist file, cache and resource arrays, and
 * carries a track from download to the edit dialog. TrackLoadListener stores a failed download's
 * message in downloadError. It then passes the result through onTrackFileLoaded to onTrackLoaded,
 * together with three callbacks. TrackInfoCallback and NoTrackInfo fill the edit fields, set
 * editingTrack and show the edit dialog. TrackInfoFailed only closes the progress dialog and shows
 * a toast. getEditFields and endEdit read those fields and the flag back.
 */
package com.ixrofen.myapp;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player page 3: the playlist grid, playback and track info (title, artist, album, comment,
 * track type).
 */
public class Audioplayer_1596679081_b5aa144a10 extends AudioplayerActivity {
	// Written by TrackLoadListener, TrackInfoCallback and NoTrackInfo for dialog 2
	String downloadError;
	String editUrl;
	String editTitle;
	String editArtist;
	String editAlbum;
	String editComment;
	String editTrackType;
	/**
	 * Set to true just before the edit dialog is shown. endEdit returns and clears it, so only the
	 * first call after a show returns true.
	 */
	boolean editingTrack;

	public Audioplayer_1596679081_b5aa144a10() {
		// The playlist file, cache directory and resource arrays carry this page's own prefix,
		// which keeps them apart from page 4's. The extras prefix string is the same on both
		// pages.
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
		return new TrackLoadListener(this, item);
	}

	@Override
	String[] getEditFields() {
		// Eight slots in a fixed order: URL, title, artist, album, null, comment, track type,
		// null. Page 4 keeps the same order but leaves the track-type slot null and puts its
		// heading in the last slot.
		return new String[] { editUrl, editTitle, editArtist, editAlbum, null, editComment, editTrackType, null };
	}

	@Override
	boolean endEdit() {
		// A second call without a new edit dialog in between returns false.
		boolean editing = editingTrack;
		editingTrack = false;
		return editing;
	}

	static void onTrackFileLoaded(Audioplayer_1596679081_b5aa144a10 page, AudioItem item, DownloadResult result) {
		// When the download failed, downloadError already holds its message, because Downloader
		// calls onStatus before onLoaded in the same main-thread task.
		page.onTrackLoaded(result, page.downloadError, new TrackInfoCallback(page, item),
			new NoTrackInfo(page, item), new TrackInfoFailed(page));
	}

	// the tags may lack a field
	static void fillMissingFields(Audioplayer_1596679081_b5aa144a10 page) {
		// Runs after every field is assigned, so each final value, whether it came from the tags
		// or not, passes through text.
		page.editUrl = text(page.editUrl);
		page.editTitle = text(page.editTitle);
		page.editArtist = text(page.editArtist);
		page.editAlbum = text(page.editAlbum);
		page.editComment = text(page.editComment);
		page.editTrackType = text(page.editTrackType);
	}

	// dialog 2 is built anew from the new fields
	static void removeEditDialog(Audioplayer_1596679081_b5aa144a10 page) {
		page.removeDialog(EDIT_DIALOG);
	}

	static void deleteLoadedFile(Audioplayer_1596679081_b5aa144a10 page) {
		page.deleteLoadedFile();
	}

	static final class TrackLoadListener implements Downloader.LoadListener {
		final AudioItem item;
		final Audioplayer_1596679081_b5aa144a10 owner;

		TrackLoadListener(Audioplayer_1596679081_b5aa144a10 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onLoaded(DownloadResult downloadResult) {
			// Passes the result to the owner together with the item this listener was made for.
			Audioplayer_1596679081_b5aa144a10.onTrackFileLoaded(this.owner, this.item, downloadResult);
		}

		@Override
		public final void onStatus(String message, int code) {
			// Only codes -3 and -1 keep the message as the owner's download error. Other status codes
			// are ignored.
			if (code == -3 || code == -1) {
				// Downloader uses -1 for a refused server response and -3 for a failed read or
				// write.
				this.owner.downloadError = message;
			}
		}
	}

	static final class TrackInfoCallback implements DialogCallback {
		final AudioItem item;
		final Audioplayer_1596679081_b5aa144a10 owner;

		TrackInfoCallback(Audioplayer_1596679081_b5aa144a10 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Closes dialog 3 and opens edit dialog 2 for the item. Without track info, title, artist and
		 * album start empty. The comment always starts empty.
		 */
		@Override
		public final void onResult(TrackInfo trackInfo) {
			this.owner.removeDialog(PROGRESS_DIALOG);
			Audioplayer_1596679081_b5aa144a10.removeEditDialog(this.owner);
			// The URL and track type always come from the playlist item, even when the file has
			// tags.
			this.owner.editUrl = this.item.url;
			if (trackInfo != null) {
				this.owner.editTitle = trackInfo.title;
				this.owner.editArtist = trackInfo.artist;
				this.owner.editAlbum = trackInfo.album;
			} else {
				this.owner.editTitle = "";
				this.owner.editArtist = "";
				this.owner.editAlbum = "";
			}
			this.owner.editComment = "";
			this.owner.editTrackType = this.item.trackType;
			Audioplayer_1596679081_b5aa144a10.fillMissingFields(this.owner);
			this.owner.editingTrack = true;
			// The loaded file is deleted only after its track info has been copied.
			Audioplayer_1596679081_b5aa144a10.deleteLoadedFile(this.owner);
			// Keep this last, so every edit field and editingTrack are set before the dialog is shown.
			this.owner.showDialog(EDIT_DIALOG);
		}
	}

	static final class NoTrackInfo implements Runnable {
		final AudioItem item;
		final Audioplayer_1596679081_b5aa144a10 owner;

		NoTrackInfo(Audioplayer_1596679081_b5aa144a10 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Opens edit dialog 2 for the item without track info. Only the URL and track type are filled,
		 * and the text fields start empty.
		 */
		@Override
		public final void run() {
			this.owner.removeDialog(PROGRESS_DIALOG);
			Audioplayer_1596679081_b5aa144a10.removeEditDialog(this.owner);
			// Unlike in TrackInfoCallback, the file is deleted before the fields are set, because
			// nothing on this path reads it.
			Audioplayer_1596679081_b5aa144a10.deleteLoadedFile(this.owner);
			this.owner.editUrl = this.item.url;
			this.owner.editTitle = "";
			this.owner.editArtist = "";
			this.owner.editAlbum = "";
			this.owner.editComment = "";
			this.owner.editTrackType = this.item.trackType;
			Audioplayer_1596679081_b5aa144a10.fillMissingFields(this.owner);
			this.owner.editingTrack = true;
			this.owner.showDialog(EDIT_DIALOG);
		}
	}

	static final class TrackInfoFailed implements Runnable {
		final Audioplayer_1596679081_b5aa144a10 owner;

		TrackInfoFailed(Audioplayer_1596679081_b5aa144a10 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(PROGRESS_DIALOG);
			// Dialog 3 is closed first.
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
