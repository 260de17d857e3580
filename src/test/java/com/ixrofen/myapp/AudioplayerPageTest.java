/*
 * Starts the audio player pages under Robolectric, with the cache service bound through Host and
 * tracks served by a local TrackServer, and checks what the grid and dialogs show. It covers
 * expanding the playlist on first start and loading it from its file afterwards, playing a tapped
 * track once it is cached, editing track info through the dialog and keeping it across restarts,
 * and the toasts and error messages when track info fails. The helpers idle the main looper before
 * reading cells, so posted layout work has run.
 */
package com.ixrofen.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPageTest {
	/**
	 * Broadcast action prefixes of the two pages' playlist managers.
	 */
	private static final String PAGE1 = Audioplayer_1596679080_dfa8d8957a_PlaylistManager.getActionPrefix() + "broadcast.";
	private static final String PAGE2 = Audioplayer_1596679080_e85dcc1661_PlaylistManager.getActionPrefix() + "broadcast.";
	/**
	 * Cache keys of the pages' tracks are this prefix followed by the track's file name.
	 */
	private static final String HOST = "http://tracks.ixrofen.test/";

	private final Host host = new Host();

	@Test
	public void expandsThePlaylistOnceThenLoadsItFromItsFile() {
		host.bindable(AudioCacheService.class);
		List<Intent> saved = Host.record(PAGE1 + "PLAYLIST_SAVED");
		Activity page = start(Audioplayer_1596679080_dfa8d8957a.class);
		// On first start the page expands the playlist and then saves it, which ends in
		// PLAYLIST_SAVED.
		host.until(() -> !saved.isEmpty());
		assertEquals(List.of("Morning chime/", "Plain tone/"), cells(page));

		// Dropping the in-memory playlist makes the second page read it from the saved file.
		Audioplayer_1596679080_dfa8d8957a_PlaylistManager.setLoadedPlaylist(null);
		List<Intent> loaded = Host.record(PAGE1 + "PLAYLIST_LOADED");
		page = start(Audioplayer_1596679080_dfa8d8957a.class);
		host.until(() -> !loaded.isEmpty());
		assertEquals(List.of("Morning chime/", "Plain tone/"), cells(page));
	}

	@Test
	@Config(qualifiers = "land")
	public void widensTheGridOnAWideScreen() {
		Activity page = started(Audioplayer_1596679080_dfa8d8957a.class, PAGE1);
		RecyclerView grid = page.findViewById(R.id.tracks);
		// 470 px wide, chosen for 320: 4 columns of 117 come nearest to 3 of 106
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void playsATappedTrackOnceTheCacheHasIt() throws IOException {
		// Downloads into the cache need mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (TrackServer server = new TrackServer().serveTracks("tone-tagged.mp3")) {
			AudioCacheService cache = host.bindable(AudioCacheService.class);
			Activity page = started(Audioplayer_1596679080_dfa8d8957a.class, PAGE1);
			AudioService audio = host.service(AudioService.class);

			// The first tap on an uncached track starts its download into the cache.
			cell(page, 0).performClick();
			String path = cache.getFilePath(HOST + "tone-tagged.mp3");
			// Registers the cached path with the shadow media player, so it can be prepared and
			// played once the download ends.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
			host.until(() -> audio.player != null && audio.player.isPlaying());
			assertTrue(new File(path).exists());

			// Host consumed the earlier starts, so the next started service is the one this second
			// tap started: a direct ACTION_PLAY now that the file is cached.
			cell(page, 0).performClick();
			Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(AudioService.ACTION_PLAY, play.getAction());
		}
	}

	@Test
	public void keepsEditedTrackInfoAcrossARestart() throws IOException {
		try (TrackServer server = new TrackServer().serveTracks("tone-tagged.mp3")) {
			Activity page = started(Audioplayer_1596679080_e85dcc1661.class, PAGE2);
			// A long click loads the track's info and then opens the edit dialog.
			cell(page, 0).performLongClick();
			host.until(() -> editDialog() != null);
			Dialog dialog = editDialog();
			// These values come from the served file's tags.
			assertEquals("Test Artist", text(dialog, R.id.edit_artist));
			assertEquals("Ambient", text(dialog, R.id.edit_genre));
			assertEquals(View.GONE, dialog.findViewById(R.id.edit_track_type).getVisibility());
			((TextView) dialog.findViewById(R.id.edit_artist)).setText("Edited Artist");

			List<Intent> saved = Host.record(PAGE2 + "PLAYLIST_SAVED");
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.until(() -> !saved.isEmpty());
			assertEquals(List.of("Evening chime/Edited Artist", "Low tone/"), cells(page));
			// The temporary copy of the track in the cache directory was deleted.
			assertEquals(0, page.getCacheDir().list().length);

			// Clearing the in-memory playlist makes the restarted page read the saved, edited one.
			Audioplayer_1596679080_e85dcc1661_PlaylistManager.setLastPlaylist(null);
			page = started(Audioplayer_1596679080_e85dcc1661.class, PAGE2);
			assertEquals(List.of("Evening chime/Edited Artist", "Low tone/"), cells(page));
		}
	}

	@Test
	public void showsWhyTheTrackInfoFailed() throws IOException {
		// No tracks are served, so the server refuses the request with 404 Not Found.
		try (TrackServer server = new TrackServer()) {
			Activity page = started(Audioplayer_1596679080_e85dcc1661.class, PAGE2);
			cell(page, 1).performLongClick();
			// Two toasts: first the server's refusal, then the generic failure, which is the
			// latest one.
			host.until(() -> ShadowToast.shownToastCount() == 2);
			assertTrue(ShadowToast.showedToast(page.getString(R.string.server_refused, 404, "Not Found")));
			assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void keepsOnlyTheMessagesOfErrorCodes() {
		Audioplayer_1596679080_e85dcc1661 page = Robolectric.buildActivity(Audioplayer_1596679080_e85dcc1661.class).get();
		Downloader.LoadListener listener = new Audioplayer_1596679080_e85dcc1661.TrackLoadListener(page, null);
		// Negative codes keep their message and code 0 keeps none, so "refused" survives
		// "connected"; -3 replaces it with "broken".
		listener.onStatus("refused", -1);
		listener.onStatus("connected", 0);
		assertEquals("refused", page.errorMessage);
		listener.onStatus("broken", -3);
		assertEquals("broken", page.errorMessage);
	}

	@Test
	public void fillsTheEditDialogWithAndWithoutTags() throws IOException {
		Audioplayer_1596679080_e85dcc1661 page = started(Audioplayer_1596679080_e85dcc1661.class, PAGE2);
		AudioItem titled = new AudioItem(HOST + "titled.mp3", "Titled", "", "music");
		// Feeds the page a copied tagged file directly, bypassing the download.
		Audioplayer_1596679080_e85dcc1661.onTrackFileLoaded(page, titled, new DownloadResult(true, copy("tone-titled.mp3")));
		Dialog dialog = editDialog();
		assertEquals("Test Artist", text(dialog, R.id.edit_artist));
		// the tags have no album: an empty field, shown
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.edit_album).getVisibility());
		dialog.cancel();

		AudioItem plain = new AudioItem(HOST + "plain.mp3", "Plain", "", "music");
		Audioplayer_1596679080_e85dcc1661.onTrackFileLoaded(page, plain, new DownloadResult(true, copy("tone-plain.mp3")));
		dialog = editDialog();
		assertEquals(HOST + "plain.mp3", text(dialog, R.id.edit_url));
		assertEquals("", text(dialog, R.id.edit_artist));
		// Both copies were deleted after their tags were read.
		assertEquals(0, page.getCacheDir().list().length);
	}

	/** A page started with its playlist on screen. */
	private <T extends Activity> T started(Class<T> type, String broadcasts) {
		// The page binds the cache service, so its binder must be registered first; the page is
		// ready after either LOADED or EXPANDED.
		host.bindable(AudioCacheService.class);
		List<Intent> shown = Host.record(broadcasts + "PLAYLIST_LOADED", broadcasts + "PLAYLIST_EXPANDED");
		T page = start(type);
		host.until(() -> !shown.isEmpty());
		return page;
	}

	private static <T extends Activity> T start(Class<T> type) {
		// setup drives the activity through create, start and resume.
		return Robolectric.buildActivity(type).setup().get();
	}

	private static View cell(Activity page, int position) {
		// Runs main-looper work posted up to one second ahead, so the grid is laid out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RecyclerView grid = page.findViewById(R.id.tracks);
		return grid.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Each cell's title/artist. */
	private static List<String> cells(Activity page) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RecyclerView grid = page.findViewById(R.id.tracks);
		List<String> cells = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			// Reads only the cells currently attached to the grid, each as title, "/", artist.
			cells.add(((TextView) cell.findViewById(R.id.track_title)).getText() + "/" + ((TextView) cell.findViewById(R.id.track_artist)).getText());
		}
		return cells;
	}

	private static Dialog editDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Progress dialogs and dismissed dialogs do not count as the edit dialog.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static File copy(String track) throws IOException {
		// Created in the app's cache directory, so the empty-directory checks show that the page
		// deleted it.
		File file = File.createTempFile("track", ".mp3", RuntimeEnvironment.getApplication().getCacheDir());
		Files.write(file.toPath(), TrackServer.track(track));
		return file;
	}
}
