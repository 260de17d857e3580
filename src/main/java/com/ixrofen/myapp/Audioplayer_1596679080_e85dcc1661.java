/*
 * Adds track info to the shared player page. A long press loads the track's file through
 * TrackLoadListener, which keeps some status messages and passes the result to onTrackFileLoaded;
 * the base class then calls TrackInfoCallback, NoTrackInfo or TrackInfoFailed. The first two fill
 * the page's fields, set needsRefresh, delete the loaded file and show dialog 2, whose OK writes
 * the fields back into the track. TrackInfoFailed only closes the progress dialog and reports the
 * failure.
 */
package com.ixrofen.myapp;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player page 2: the playlist grid, playback and track info (title, artist, album, genre,
 * comment).
 */
public class Audioplayer_1596679080_e85dcc1661 extends AudioplayerActivity {
	// Written by TrackLoadListener, TrackInfoCallback and NoTrackInfo for dialog 2
	String errorMessage;
	String title;
	String artist;
	String album;
	String genre;
	String comment;
	String uri;
	/**
	 * Set just before dialog 2 is shown and cleared by endEdit, so OK applies edits only to a
	 * dialog opened from a freshly loaded track.
	 */
	boolean needsRefresh;

	public Audioplayer_1596679080_e85dcc1661() {
		super(Audioplayer_1596679080_e85dcc1661_PlaylistManager.class,
			Audioplayer_1596679080_e85dcc1661_PlaylistManager.getActionPrefix(),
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
		return new TrackLoadListener(this, item);
	}

	@Override
	String[] getEditFields() {
		// Track type and heading are null: the track-type view is hidden, so edited keeps the
		// item's value, and the default heading is used.
		return new String[] { uri, title, artist, album, genre, comment, null, null };
	}

	@Override
	boolean endEdit() {
		// Reading and clearing happen together, so a second click or cancel on the same dialog
		// returns false.
		boolean editing = needsRefresh;
		needsRefresh = false;
		return editing;
	}

	static void onTrackFileLoaded(Audioplayer_1596679080_e85dcc1661 page, AudioItem item, DownloadResult result) {
		// errorMessage is whatever onStatus last kept. It may be null, or left over from an
		// earlier load.
		page.onTrackLoaded(result, page.errorMessage, new TrackInfoCallback(page, item),
			new NoTrackInfo(page, item), new TrackInfoFailed(page));
	}

	// the tags may lack a field
	static void fillMissingFields(Audioplayer_1596679080_e85dcc1661 page) {
		// A TrackInfo field may be null, and text turns a null into an empty string before the
		// dialog shows it.
		page.title = text(page.title);
		page.artist = text(page.artist);
		page.album = text(page.album);
		page.genre = text(page.genre);
		page.comment = text(page.comment);
		page.uri = text(page.uri);
	}

	// dialog 2 is built anew from the new fields
	static void removeEditDialog(Audioplayer_1596679080_e85dcc1661 page) {
		page.removeDialog(EDIT_DIALOG);
	}

	static void deleteLoadedFile(Audioplayer_1596679080_e85dcc1661 page) {
		page.deleteLoadedFile();
	}

	static final class TrackLoadListener implements com.ixrofen.myapp.Downloader.LoadListener {
		TrackLoadListener(Audioplayer_1596679080_e85dcc1661 activity, com.ixrofen.myapp.AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(com.ixrofen.myapp.DownloadResult result) {
			// Passes the result on with the page and item this listener was built for.
			Audioplayer_1596679080_e85dcc1661.onTrackFileLoaded(this.activity, this.item, result);
		}

		@Override
		public final void onStatus(String message, int code) {
			// Keep the message only for codes -3 and -1
			if ((code == -3) || (code == -1)) {
				// Other codes leave any earlier message in place.
				this.activity.errorMessage = message;
			}
		}

		/**
		 * The page whose fields the callbacks fill, and the track being looked up.
		 */
		final private com.ixrofen.myapp.Audioplayer_1596679080_e85dcc1661 activity;
		final private com.ixrofen.myapp.AudioItem item;
	}

	static final class TrackInfoCallback implements com.ixrofen.myapp.DialogCallback {
		TrackInfoCallback(Audioplayer_1596679080_e85dcc1661 activity, com.ixrofen.myapp.AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(com.ixrofen.myapp.TrackInfo info) {
			this.activity.removeDialog(PROGRESS_DIALOG);
			// Dialog 2 is removed so that showDialog builds it again from the fields set below
			// instead of reusing the old one.
			Audioplayer_1596679080_e85dcc1661.removeEditDialog(this.activity);
			this.activity.title = this.item.title;
			// A null info still clears artist, album and genre to empty strings rather than null.
			if (info == null) {
				this.activity.artist = "";
				this.activity.album = "";
				this.activity.genre = "";
			} else {
				this.activity.artist = info.artist;
				this.activity.album = info.album;
				this.activity.genre = info.genre;
			}
			// The comment is always cleared, because TrackInfo supplies none here.
			this.activity.comment = "";
			// The URL is shown in the dialog, but OK never copies it back.
			this.activity.uri = this.item.url;
			Audioplayer_1596679080_e85dcc1661.fillMissingFields(this.activity);
			this.activity.needsRefresh = true;
			// The file has been read, so it is deleted before the dialog opens.
			Audioplayer_1596679080_e85dcc1661.deleteLoadedFile(this.activity);
			// Dialog 3 is removed at the start, and dialog 2 is shown only after all fields and
			// needsRefresh are set.
			this.activity.showDialog(EDIT_DIALOG);
		}

		final private com.ixrofen.myapp.Audioplayer_1596679080_e85dcc1661 activity;
		final private com.ixrofen.myapp.AudioItem item;
	}

	static final class NoTrackInfo implements Runnable {
		NoTrackInfo(Audioplayer_1596679080_e85dcc1661 activity, com.ixrofen.myapp.AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(PROGRESS_DIALOG);
			Audioplayer_1596679080_e85dcc1661.removeEditDialog(this.activity);
			// Unlike the TrackInfo callback, this calls deleteLoadedFile before the fields are set.
			Audioplayer_1596679080_e85dcc1661.deleteLoadedFile(this.activity);
			this.activity.title = this.item.title;
			// All tags are left empty because no track info is available on this path.
			this.activity.artist = "";
			this.activity.album = "";
			this.activity.genre = "";
			this.activity.comment = "";
			this.activity.uri = this.item.url;
			Audioplayer_1596679080_e85dcc1661.fillMissingFields(this.activity);
			// Set before showDialog so the dialog's OK will apply the edits.
			this.activity.needsRefresh = true;
			this.activity.showDialog(EDIT_DIALOG);
		}

		final private com.ixrofen.myapp.Audioplayer_1596679080_e85dcc1661 activity;
		final private com.ixrofen.myapp.AudioItem item;
	}

	static final class TrackInfoFailed implements Runnable {
		TrackInfoFailed(Audioplayer_1596679080_e85dcc1661 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public final void run() {
			// needsRefresh and the fields are left as they were, and no dialog 2 is shown.
			this.activity.removeDialog(PROGRESS_DIALOG);
			// Dialog 3 is removed first.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final private com.ixrofen.myapp.Audioplayer_1596679080_e85dcc1661 activity;
	}
}
