/*
 * Runs player page 4 through its own manager, playlist file, cache and resource arrays. Its edit
 * dialog is headed by the track's title instead of carrying a track type. TrackLoadListener keeps
 * a failed download's message in errorMessage and hands the result to onTrackLoaded through
 * onTrackFileLoaded with three callbacks. TrackInfoCallback and NoTrackInfo fill the track fields,
 * set trackInfoShown and show the edit dialog. TrackInfoFailed only closes the progress dialog and
 * shows a toast. getEditFields and endEdit read the fields and the flag back.
 */
package com.ixrofen.myapp;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player page 4: the playlist grid, playback and track info (title, artist, album, comment),
 * headed by the track's title.
 */
public class Audioplayer_1596679082_b62c4cb949 extends AudioplayerActivity {
	// Written by TrackLoadListener, TrackInfoCallback and NoTrackInfo for dialog 2
	String errorMessage;
	String trackUrl;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackComment;
	String trackName;
	/**
	 * Set just before the edit dialog is shown. endEdit returns it and clears it, so it answers
	 * true once per dialog.
	 */
	boolean trackInfoShown;

	public Audioplayer_1596679082_b62c4cb949() {
		// Unlike page 3, this page takes its action prefix from getPrefix. The file and array
		// names carry this page's own prefix.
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
		// Reads and writes both go to the manager's current playlist, which this activity does not
		// hold itself.
		Audioplayer_1596679082_b62c4cb949_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.LoadListener createLoadListener(AudioItem item) {
		return new TrackLoadListener(this, item);
	}

	@Override
	String[] getEditFields() {
		// Slot 6, which holds the track type on page 3, stays null here. Slot 7 carries trackName,
		// the playlist item's title.
		return new String[] { trackUrl, trackTitle, trackArtist, trackAlbum, null, trackComment, null, trackName };
	}

	@Override
	boolean endEdit() {
		boolean editing = trackInfoShown;
		trackInfoShown = false;
		return editing;
	}

	static void onTrackFileLoaded(Audioplayer_1596679082_b62c4cb949 page, AudioItem item, DownloadResult result) {
		// After a failed load, errorMessage already holds what onStatus stored, because Downloader
		// reports onStatus before onLoaded.
		page.onTrackLoaded(result, page.errorMessage, new TrackInfoCallback(page, item),
			new NoTrackInfo(page, item), new TrackInfoFailed(page));
	}

	// the tags may lack a field
	static void fillMissingFields(Audioplayer_1596679082_b62c4cb949 page) {
		// Runs last in both fill paths, so trackName taken from the item also passes through text.
		page.trackUrl = text(page.trackUrl);
		page.trackTitle = text(page.trackTitle);
		page.trackArtist = text(page.trackArtist);
		page.trackAlbum = text(page.trackAlbum);
		page.trackComment = text(page.trackComment);
		page.trackName = text(page.trackName);
	}

	// dialog 2 is built anew from the new fields
	static void removeEditDialog(Audioplayer_1596679082_b62c4cb949 page) {
		page.removeDialog(EDIT_DIALOG);
	}

	static void deleteLoadedFile(Audioplayer_1596679082_b62c4cb949 page) {
		page.deleteLoadedFile();
	}

	static final class TrackLoadListener
		implements Downloader.LoadListener
	{
		final Audioplayer_1596679082_b62c4cb949 player;
		final AudioItem item;

		TrackLoadListener(Audioplayer_1596679082_b62c4cb949 player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}


		@Override
		public final void onLoaded(DownloadResult downloadResult)
		{
			Audioplayer_1596679082_b62c4cb949.onTrackFileLoaded(player, item, downloadResult);
		}

		@Override
		public final void onStatus(String message, int code)
		{
			// Only status codes -3 and -1 store the message as the player's error message; all others are
			// ignored.
			if(code != -3 && code != -1)
			{
				return;
			} else
			{
				// In Downloader, -1 comes from a refused server response and -3 from a failed read
				// or write.
				player.errorMessage = message;
				return;
			}
		}
	}

	static final class TrackInfoCallback
		implements DialogCallback
	{
		final Audioplayer_1596679082_b62c4cb949 player;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1596679082_b62c4cb949 player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}


		@Override
		public final void onResult(TrackInfo trackInfo)
		{
			// Dialog 3 is removed first. A null trackInfo blanks the title, artist and album so values
			// from the previous track are not shown.
			player.removeDialog(PROGRESS_DIALOG);
			Audioplayer_1596679082_b62c4cb949.removeEditDialog(player);
			player.trackUrl = item.url;
			if(trackInfo != null)
			{
				player.trackTitle = trackInfo.title;
				player.trackArtist = trackInfo.artist;
				player.trackAlbum = trackInfo.album;
			} else
			{
				player.trackTitle = "";
				player.trackArtist = "";
				player.trackAlbum = "";
			}
			player.trackComment = "";
			// trackName always comes from the playlist item, while trackTitle comes from the tags,
			// so the heading can differ from the tagged title.
			player.trackName = item.title;
			Audioplayer_1596679082_b62c4cb949.fillMissingFields(player);
			// This flag is set before dialog 2 is shown.
			player.trackInfoShown = true;
			// The file is deleted only after its info has been copied into the fields.
			Audioplayer_1596679082_b62c4cb949.deleteLoadedFile(player);
			player.showDialog(EDIT_DIALOG);
		}
	}

	static final class NoTrackInfo
		implements Runnable
	{
		final Audioplayer_1596679082_b62c4cb949 player;
		final AudioItem item;

		NoTrackInfo(Audioplayer_1596679082_b62c4cb949 player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}


		@Override
		public final void run()
		{
			// This is the same as the DialogCallback path but with no track info, so all fields are
			// blanked. Here deleteLoadedFile runs before the fields are set.
			player.removeDialog(PROGRESS_DIALOG);
			Audioplayer_1596679082_b62c4cb949.removeEditDialog(player);
			Audioplayer_1596679082_b62c4cb949.deleteLoadedFile(player);
			player.trackUrl = item.url;
			player.trackTitle = "";
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackComment = "";
			player.trackName = item.title;
			Audioplayer_1596679082_b62c4cb949.fillMissingFields(player);
			player.trackInfoShown = true;
			player.showDialog(EDIT_DIALOG);
		}
	}

	static final class TrackInfoFailed
		implements Runnable
	{
		final Audioplayer_1596679082_b62c4cb949 player;

		TrackInfoFailed(Audioplayer_1596679082_b62c4cb949 player)
		{
			this.player = player;
		}


		@Override
		public final void run()
		{
			player.removeDialog(PROGRESS_DIALOG);
			// Dialog 3 is removed first.
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
