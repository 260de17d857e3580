/*
 * Runs one suite against the four playlist manager services, which have the same behaviour under
 * different method names and extra prefixes. A Manager holds method references to each one's load
 * intent builder, playlist getter and setter, and status reader, plus its action and extra
 * prefixes. Intents are started and then settled through Host, and each outcome is read from the
 * last recorded broadcast's action suffix and STATUS extra. Static playlists are cleared before
 * every test because they outlive single tests.
 */
package com.ixrofen.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/** What a page knows of its manager: its helpers and its action and extra names. */
	static final class Manager {
		/**
		 * The service class the intents are addressed to.
		 */
		final Class<? extends Service> type;
		final BiFunction<ContextWrapper, String, Intent> loadIntent;
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Prefix of the manager's actions and broadcasts, followed by "action." or "broadcast.".
		 */
		final String prefix;
		final String extra;

		Manager(Class<? extends Service> type, BiFunction<ContextWrapper, String, Intent> loadIntent, Supplier<Playlist> current,
				Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status, String prefix, String extra) {
			this.type = type;
			this.loadIntent = loadIntent;
			this.current = current;
			this.setCurrent = setCurrent;
			this.status = status;
			this.prefix = prefix;
			// The given base gains "PlaylistManager.extra.", for example
			// "com.ixrofen.myapp.PlaylistManager.extra.".
			this.extra = extra + "PlaylistManager.extra.";
		}
	}

	/**
	 * Tests that need only one manager use this one.
	 */
	static final Manager DFA8 = new Manager(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.class,
			Audioplayer_1596679080_dfa8d8957a_PlaylistManager::createLoadIntent,
			Audioplayer_1596679080_dfa8d8957a_PlaylistManager::getLoadedPlaylist,
			Audioplayer_1596679080_dfa8d8957a_PlaylistManager::setLoadedPlaylist,
			Audioplayer_1596679080_dfa8d8957a_PlaylistManager::readStatus,
			Audioplayer_1596679080_dfa8d8957a_PlaylistManager.getActionPrefix(), "com.ixrofen.myapp.");
	/**
	 * Each entry maps its manager's own method names onto the Manager fields.
	 */
	static final List<Manager> MANAGERS = Arrays.asList(DFA8,
			new Manager(Audioplayer_1596679080_e85dcc1661_PlaylistManager.class,
					Audioplayer_1596679080_e85dcc1661_PlaylistManager::createLoadIntent,
					Audioplayer_1596679080_e85dcc1661_PlaylistManager::getLastPlaylist,
					Audioplayer_1596679080_e85dcc1661_PlaylistManager::setLastPlaylist,
					Audioplayer_1596679080_e85dcc1661_PlaylistManager::readStatus,
					Audioplayer_1596679080_e85dcc1661_PlaylistManager.getActionPrefix(), "com.sampledev.myapp."),
			new Manager(Audioplayer_1596679081_b5aa144a10_PlaylistManager.class,
					Audioplayer_1596679081_b5aa144a10_PlaylistManager::newLoadIntent,
					Audioplayer_1596679081_b5aa144a10_PlaylistManager::getPlaylist,
					Audioplayer_1596679081_b5aa144a10_PlaylistManager::setPlaylist,
					Audioplayer_1596679081_b5aa144a10_PlaylistManager::readStatus,
					Audioplayer_1596679081_b5aa144a10_PlaylistManager.getActionPrefix(), "com.example.myapp."),
			new Manager(Audioplayer_1596679082_b62c4cb949_PlaylistManager.class,
					Audioplayer_1596679082_b62c4cb949_PlaylistManager::createLoadIntent,
					Audioplayer_1596679082_b62c4cb949_PlaylistManager::getCurrentPlaylist,
					Audioplayer_1596679082_b62c4cb949_PlaylistManager::setCurrentPlaylist,
					Audioplayer_1596679082_b62c4cb949_PlaylistManager::readStatus,
					Audioplayer_1596679082_b62c4cb949_PlaylistManager.getPrefix(), "com.example.myapp."));

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();

	@Before
	public void forgetPlaylists() {
		for (Manager manager : MANAGERS) {
			// The managers' static playlists and AudioService's would otherwise carry over from an
			// earlier test.
			manager.setCurrent.accept(null);
		}
		AudioService.onPlaylistLoaded(null);
	}

	private List<Intent> record(Manager manager) {
		// Every outcome broadcast a manager can send, so last sees the final one.
		return Host.record(manager.prefix + "broadcast.PLAYLIST_LOADED", manager.prefix + "broadcast.PLAYLIST_NOT_LOADED",
				manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED",
				manager.prefix + "broadcast.ERROR");
	}

	private Intent intent(Manager manager, String action, String filename) {
		// An explicit intent for the manager class, with no data URI.
		Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type);
		// With null, the FILENAME extra is left out entirely.
		if (filename != null) {
			intent.putExtra(manager.extra + "FILENAME", filename);
		}
		return intent;
	}

	private Intent expandIntent(Manager manager, String saveAs) {
		// Expands from the dfa8d8957a resource arrays; with a null saveAs there is no filename and
		// SAVE_AFTER_EXPANDING is false.
		return intent(manager, "EXPAND", saveAs)
			.putExtra(manager.extra + "FILES_RES_ID", R.array.dfa8d8957a_files)
			.putExtra(manager.extra + "TITLES_RES_ID", R.array.dfa8d8957a_titles)
			.putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.dfa8d8957a_descriptions)
			.putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.dfa8d8957a_track_types)
			.putExtra(manager.extra + "SAVE_AFTER_EXPANDING", saveAs != null);
	}

	private static String last(List<Intent> broadcasts) {
		return name(broadcasts.get(broadcasts.size() - 1));
	}

	private static String name(Intent broadcast) {
		// The text after the last dot, for example "PLAYLIST_SAVED" from
		// "...broadcast.PLAYLIST_SAVED".
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	private String lastStatus(Manager manager, List<Intent> broadcasts) {
		return broadcasts.get(broadcasts.size() - 1).getStringExtra(manager.extra + "STATUS");
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws IOException {
		String[] files = app.getResources().getStringArray(R.array.dfa8d8957a_files);
		for (Manager manager : MANAGERS) {
			List<Intent> broadcasts = record(manager);
			// No file exists yet, so the load ends NOT_LOADED with NOT_FOUND.
			app.startService(manager.loadIntent.apply(app, "list.json"));
			host.settle();
			assertEquals("PLAYLIST_NOT_LOADED", last(broadcasts));
			assertEquals("NOT_FOUND", lastStatus(manager, broadcasts));
			// a file that is not a playlist is a load error
			try (FileOutputStream out = app.openFileOutput("list.json", 0)) {
				out.write("not a playlist".getBytes("UTF-8"));
			}
			app.startService(manager.loadIntent.apply(app, "list.json"));
			host.settle();
			assertEquals("PLAYLIST_NOT_LOADED", last(broadcasts));
			assertEquals("ERROR_LOADING", lastStatus(manager, broadcasts));

			// One track already in the current playlist; expansion appends the resource files
			// after it, giving 1 + files.length tracks.
			Playlist playlist = new Playlist("id-" + manager.prefix, "Songs");
			playlist.tracks.add(new AudioItem("http://tracks.ixrofen.test/earlier.mp3", "Earlier", "", "song"));
			manager.setCurrent.accept(playlist);
			app.startService(expandIntent(manager, "list.json"));
			host.settle();
			assertEquals("PLAYLIST_SAVED", last(broadcasts));
			// The expansion is broadcast right before the save.
			assertEquals("PLAYLIST_EXPANDED", name(broadcasts.get(broadcasts.size() - 2)));
			assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
			// The expanded playlist is also the one AudioService holds.
			assertSame(manager.current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

			// Loading back into an empty slot must rebuild the playlist from the file.
			manager.setCurrent.accept(null);
			app.startService(manager.loadIntent.apply(app, "list.json"));
			host.settle();
			Intent loaded = broadcasts.get(broadcasts.size() - 1);
			assertEquals("PLAYLIST_LOADED", last(broadcasts));
			assertEquals("list.json", loaded.getStringExtra(manager.extra + "FILENAME"));
			assertEquals(playlist.id, loaded.getStringExtra(manager.extra + "PLAYLIST_ID"));
			// A file that was just written is FRESH.
			assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
			Playlist read = manager.current.get();
			assertEquals("Songs", read.name);
			assertEquals(1 + files.length, read.tracks.size());
			assertEquals("Earlier", read.tracks.get(0).title);
			// The last resource file is the url of the last track.
			assertEquals(files[files.length - 1], read.tracks.get(files.length).url);
			assertSame(read, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
			// Removing the file makes the next manager's first load find nothing again.
			app.deleteFile("list.json");
		}
	}

	@Test
	public void failuresAreBroadcastWithTheirStatus() {
		List<Intent> broadcasts = record(DFA8);
		// An empty filename sends ERROR with ERROR_LOADING rather than PLAYLIST_NOT_LOADED.
		app.startService(intent(DFA8, "LOAD", ""));
		host.settle();
		assertEquals("ERROR", last(broadcasts));
		assertEquals("ERROR_LOADING", lastStatus(DFA8, broadcasts));

		// Runs with no current playlist, as @Before left none, and with no filename to save to.
		app.startService(expandIntent(DFA8, null));
		host.settle();
		assertEquals("ERROR_EXPANDING", lastStatus(DFA8, broadcasts));

		// Saving with no current playlist writes no file.
		app.startService(intent(DFA8, "SAVE", "list.json"));
		host.settle();
		assertEquals("ERROR_SAVING", lastStatus(DFA8, broadcasts));
		assertFalse(app.getFileStreamPath("list.json").exists());
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws IOException {
		DFA8.setCurrent.accept(new Playlist("old", "Old"));
		app.startService(intent(DFA8, "SAVE", "old.json"));
		host.settle();
		File file = app.getFileStreamPath("old.json");
		// Backdates the file by 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		// Recording starts after the save, so only the load's broadcasts are collected.
		List<Intent> broadcasts = record(DFA8);

		// Without a max age the manager allows a day.
		app.startService(intent(DFA8, "LOAD", "old.json"));
		host.settle();
		assertEquals("PLAYLIST_NOT_LOADED", last(broadcasts));
		assertEquals("STALE", lastStatus(DFA8, broadcasts));
	}

	@Test
	public void cancelEndsARunningLoadAndTheQueuedExpansion() throws IOException {
		StringBuilder tracks = new StringBuilder();
		// 20000 tracks make the load long enough that it is still pending when the cancel arrives.
		for (int i = 0; i < 20000; i++) {
			tracks.append(i == 0 ? "" : ",").append("{\"url\":\"http://tracks.ixrofen.test/").append(i).append(".mp3\"}");
		}
		try (FileOutputStream out = app.openFileOutput("big.json", 0)) {
			out.write(("{\"id\":\"big\",\"name\":\"Big\",\"tracks\":[" + tracks + "]}").getBytes("UTF-8"));
		}
		DFA8.setCurrent.accept(new Playlist("current", "Current"));
		List<Intent> broadcasts = record(DFA8);

		app.startService(DFA8.loadIntent.apply(app, "big.json"));
		app.startService(expandIntent(DFA8, null));
		// All three are started before settle, so Host delivers the cancel while the load and the
		// expansion are still pending.
		app.startService(intent(DFA8, "CANCEL", null));
		host.settle();
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(DFA8.extra + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(DFA8.extra + "STATUS"));
		// Neither cancelled job replaced the current playlist.
		assertEquals("current", DFA8.current.get().id);
	}

	@Test
	public void statusHelpersFollowTheStoredStatus() {
		// With nothing stored yet the status is UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, DFA8.status.apply(app));
		SharedPreferences prefs = app.getSharedPreferences("com.ixrofen.myapp.Audioplayer_1596679080_dfa8d8957a.PlaylistManager", 0);
		// The helpers read the STATUS key from the manager's preferences; commit writes it at
		// once, so the next check sees it.
		prefs.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.isExpanding(app));
		assertTrue(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.isSavingOrExpanding(app));
		// LOADING counts only for isLoadingOrExpanding.
		prefs.edit().putString("STATUS", "LOADING").commit();
		assertFalse(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.isExpanding(app));
		assertTrue(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.isSavingOrExpanding(app));
	}
}
