/*
 * Drives AudioCacheService under Robolectric both through started intents and through the
 * AudioCacheControl its binder returns, with tracks served by a local TrackServer. Host.record
 * collects the service's local broadcasts, and Host.until or Host.settle run the started services
 * and loopers until the awaited broadcast or item status appears. Every test starts with an empty
 * static cache registry and mounted external storage. Assertions check broadcast extras against
 * the cache items and the files on disk. The tests cover downloading, cancelling, deleting,
 * switching and merging cache files, load errors, capacity eviction and the bound client.
 */
package com.ixrofen.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every extra name the service and its downloader read or send.
	 */
	private static final String X = "com.ixrofen.myapp.extra.";
	private static final String CACHE = "com.ixrofen.myapp.AudioCache.";
	private static final String A = "http://tracks.test/a.mp3";
	private static final String B = "http://tracks.test/b.mp3";
	private static final String C = "http://tracks.test/c.mp3";
	/**
	 * setUp fills it with a repeating byte pattern, so a truncated or reordered download fails
	 * assertArrayEquals; its length is also the expected TOTAL_BYTES.
	 */
	private static final byte[] BODY = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new Host per test instance; its constructor drops the broadcast manager instance, so
	 * receivers registered by earlier tests do not collect this test's broadcasts.
	 */
	private final Host host = new Host();
	private TrackServer server;

	@Before
	public void setUp() throws Exception {
		// Process-wide state a previous test left: the cache registry
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// Tests that unmount storage restore this state themselves before downloading.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) i;
		}
		// serve returns the server, so routes can be chained here and added later by individual
		// tests.
		server = new TrackServer().serve("/a.mp3", BODY, "audio/mpeg").serve("/b.mp3", BODY, "audio/mpeg");
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void downloadFetchesTrackAutoplaysAndSecondRequestIsAlreadyInCache() throws Exception {
		List<Intent> got = Host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
				CACHE + "broadcast.ALREADY_IN_CACHE", "com.ixrofen.myapp.FileDownloader.broadcast.PROGRESS");
		final AudioCacheService service = host.service(AudioCacheService.class);
		// An array lets the anonymous receiver write the value; -1 means autoplay has not fired
		// yet, which is why the wait below checks for a value of at least 0.
		final long[] autoplayedWith = {-1};
		app.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the cached file's length at the moment autoplay fires; asserting it
				// equals BODY.length proves autoplay only came after the whole file was written.
				autoplayedWith[0] = new File(service.getFilePath(A)).length();
			}
		}, new android.content.IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
		// The package is set because the receiver above is registered as not exported.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

		app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", A).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
		// Waits for both the DOWNLOADED broadcast for A and the autoplay broadcast, since either
		// may arrive first.
		host.until(() -> first(got, CACHE + "broadcast.DOWNLOADED", A) != null && autoplayedWith[0] >= 0);

		String path = service.getFilePath(A);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		// The file must be both inside the service's cache directory and on external storage.
		assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(A).status);
		// The DOWNLOADING broadcast already announced the final path before any byte arrived.
		assertEquals(path, first(got, CACHE + "broadcast.DOWNLOADING", A).getStringExtra(X + "TO_PATH"));
		// The downloader's progress broadcast carries the key A in one of its extras, which is how
		// first finds it.
		Intent progress = first(got, "com.ixrofen.myapp.FileDownloader.broadcast.PROGRESS", A);
		assertEquals(BODY.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
		assertTrue(progress.getLongExtra(X + "PROGRESS_BYTES", 0) > 0);
		assertEquals(BODY.length, autoplayedWith[0]);

		// A second request for a key that is already downloaded answers ALREADY_IN_CACHE with the
		// same path instead of fetching it again.
		app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", A));
		host.until(() -> first(got, CACHE + "broadcast.ALREADY_IN_CACHE", A) != null);
		assertEquals(path, first(got, CACHE + "broadcast.ALREADY_IN_CACHE", A).getStringExtra(X + "TO_PATH"));
		// nothing is downloading, so the download notification is gone
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadFailsWithoutStorageAndEndsInErrorOnUnacceptableTypeOrFailedResponse() {
		// An HTML body under an .mp3 name, used to exercise the unacceptable content type.
		server.serve("/page.mp3", "<html></html>".getBytes(), "text/html; charset=utf-8");
		List<Intent> got = Host.record(CACHE + "broadcast.ERROR");
		AudioCacheControl control = bind();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, downloadItem returns false and does not add the key at all.
		assertFalse(control.downloadItem(A));
		// Runs any work that was started anyway, so a late insertion would still show up in the
		// next assertion.
		host.settle();
		assertFalse(control.containsItem(A));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// The first key serves the wrong content type and the second is not served at all; both
		// must end in ERROR.
		String[] keys = {"http://tracks.test/page.mp3", "http://tracks.test/missing.mp3"};
		for (String key : keys) {
			assertTrue(control.downloadItem(key));
		}
		// One ERROR broadcast per key.
		host.until(() -> got.size() == 2);

		for (int i = 0; i < keys.length; i++) {
			// Only checks that each ERROR broadcast names a file; the status and the absence of a
			// partial file are then checked per key.
			assertTrue(got.get(i).getStringExtra(X + "FILE").length() > 0);
			assertEquals(CacheItem.Status.ERROR, control.getCacheItem(keys[i]).status);
			assertFalse(new File(control.getFilePath(keys[i])).exists());
		}
	}

	@Test
	public void cancelledQueuedAndRunningDownloadsEndCancelled() {
		// 8 << 20 is 8,388,608 bytes, large enough that the download is still running when it is
		// cancelled.
		server.serve("/big.mp3", new byte[8 << 20], "audio/mpeg");
		String big = "http://tracks.test/big.mp3";
		// Records the downloader's own DOWNLOADING broadcast, which shows whether B's transfer
		// ever began.
		List<Intent> got = Host.record("com.ixrofen.myapp.FileDownloader.broadcast.DOWNLOADING");
		AudioCacheControl control = bind();
		// b.mp3 waits behind big.mp3 on the downloader's one worker
		control.downloadItem(big);
		control.downloadItem(B);
		// B is cancelled while it is still queued, and big.mp3 while it is running; both cases
		// must end CANCELLED.
		control.cancelDownload(B);
		control.cancelDownload(big);
		host.until(() -> control.getCacheItem(big).status == CacheItem.Status.CANCELLED
				&& control.getCacheItem(B).status == CacheItem.Status.CANCELLED);

		// Neither the running nor the queued download leaves a file behind.
		assertFalse(new File(control.getFilePath(big)).exists());
		assertFalse(new File(control.getFilePath(B)).exists());
		// the queued one never started
		assertEquals(null, first(got, "com.ixrofen.myapp.FileDownloader.broadcast.DOWNLOADING", B));
	}

	@Test
	public void deleteRemovesCachedFileAndItemIsReadyAgain() {
		List<Intent> got = Host.record(CACHE + "broadcast.DELETED");
		AudioCacheControl control = bind();
		// Waits until A is DOWNLOADED, so a real file exists for DELETE to remove.
		download(control, A);
		String path = control.getFilePath(A);

		// Deleting goes through a started intent, not the bound control.
		app.startService(action("DELETE").putExtra(X + "FROM_URI", A));
		host.until(() -> first(got, CACHE + "broadcast.DELETED", A) != null);

		assertFalse(new File(path).exists());
		assertFalse(control.hasCachedFile(A));
		// The item stays in the cache map and goes back to READY instead of being dropped.
		assertEquals(CacheItem.Status.READY, control.getCacheItem(A).status);
	}

	@Test
	public void switchingSavesOldCacheFileAndLoadsSavedOneBack() {
		List<Intent> got = Host.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
		AudioCacheControl control = bind();
		// the first switch keeps what was gathered before it
		control.setItemState(C, 5, CacheItem.Status.CANCELLED);
		// Switching from the initial, unnamed cache to "one" carries C's progress of 5 over, as
		// the next assertion checks.
		control.switchCache("one");
		host.settle();
		assertEquals(5, control.getCacheItem(C).progress);
		control.setItemState(A, 40, CacheItem.Status.CANCELLED);
		// SAVE_CACHE without a filename saves the current file, so SAVED carries "one".
		app.startService(action("SAVE_CACHE"));
		host.until(() -> first(got, CACHE + "broadcast.SAVED", "one") != null);

		control.switchCache("two");
		host.settle();
		// "two" is a fresh cache, so A is not in it.
		assertFalse(control.containsItem(A));

		// A new process: nothing of "one" is left in memory
		got.clear();
		AudioCacheService.putCacheMap("one", null);
		// Switching first saves the current "two" (the SAVED broadcast for "two") and then reads
		// "one" back from its file, since the registry no longer holds it.
		control.switchCache("one");
		host.until(() -> first(got, CACHE + "broadcast.LOADED", "one") != null);
		assertNotNull(first(got, CACHE + "broadcast.SAVED", "two"));
		CacheItem item = control.getCacheItem(A);
		assertEquals(CacheItem.Status.CANCELLED, item.status);
		assertEquals(40, item.progress);

		got.clear();
		// LOAD_CACHE without a filename reloads the current file, "one", and keeps A at 40.
		app.startService(action("LOAD_CACHE"));
		host.until(() -> first(got, CACHE + "broadcast.LOADED", "one") != null);
		assertEquals(40, control.getCacheItem(A).progress);

		// a file that is not the current one is loaded again on each request
		for (int i = 0; i < 2; i++) {
			// The map is cleared on each round, so a non-null map after the request proves the
			// file was read again both times.
			AudioCacheService.putCacheMap("two", null);
			app.startService(action("LOAD_CACHE").putExtra(X + "FILENAME", "two"));
			host.settle();
			assertNotNull(AudioCacheService.getCacheMap("two"));
		}
	}

	@Test
	public void mergeBringsInOtherFileAndDeletesIt_fileNotFoundIsNotTriedAgain() throws Exception {
		AudioCacheControl control = bind();
		// Items set while "other" is current land in "other"; switching to "main" writes it to its
		// file, as the following exists check shows.
		control.switchCache("other");
		host.settle();
		control.setItemState(A, 10, CacheItem.Status.CANCELLED);
		control.switchCache("main");
		host.settle();
		assertTrue(app.getFileStreamPath("other").exists());
		control.setItemState(B, 20, CacheItem.Status.CANCELLED);

		// Merging brings A (progress 10) into "main" next to B (progress 20) and deletes the file
		// "other".
		control.mergeAndDelete("other");
		host.until(() -> !app.getFileStreamPath("other").exists());
		assertEquals(10, control.getCacheItem(A).progress);
		assertEquals(20, control.getCacheItem(B).progress);

		// No file "later" exists yet, so this merge finds nothing.
		control.mergeAndDelete("later");
		host.settle();
		// Writes a real "later" file holding C, built the way the service's maps are, with the
		// service's capacity.
		AudioCacheMap later = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		later.setStatus(C, CacheItem.Status.CANCELLED);
		later.write(app, "later");
		// Even though the file now exists, this second merge of the same name neither brings C in
		// nor deletes the file.
		control.mergeAndDelete("later");
		host.settle();
		assertFalse(control.containsItem(C));
		assertTrue(app.getFileStreamPath("later").exists());
	}

	@Test
	public void loadOfMissingOrUnreadableFileIsAnError() throws Exception {
		List<Intent> got = Host.record(CACHE + "broadcast.ERROR", CACHE + "broadcast.LOADED");
		// A file named "bad" whose content is not a cache.
		try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
			out.write("not a cache".getBytes());
		}
		AudioCacheControl control = bind();
		control.switchCache("bad");
		host.settle();
		// "none" has no file at all.
		control.switchCache("none");
		host.settle();

		// Both the unreadable file and the missing one produce ERROR, and no LOADED is sent for
		// either.
		assertEquals(2, got.size());
		for (Intent intent : got) {
			assertEquals(CACHE + "broadcast.ERROR", intent.getAction());
		}
	}

	@Test
	public void downloadFinishedForFormerCacheIsRecordedThereByUpdater() throws Exception {
		List<Intent> got = Host.record(CACHE + "broadcast.DOWNLOADED", "com.ixrofen.myapp.FileDownloader.broadcast.ERROR");
		AudioCacheControl control = bind();
		// Makes "old" the current cache before the downloads start.
		control.switchCache("old");
		host.settle();
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		control.download(A, false, true, autoplay);
		// one that fails after the switch releases its count too
		String missing = "http://tracks.test/missing.mp3";
		control.downloadItem(missing);
		// The switch happens while A and the missing track are both still in flight.
		control.switchCache("new");
		host.until(() -> first(got, CACHE + "broadcast.DOWNLOADED", A) != null
				&& first(got, "com.ixrofen.myapp.FileDownloader.broadcast.ERROR", missing) != null);
		// Lets the remaining service work finish after both broadcasts, so the foreground state
		// below is final.
		host.settle();
		// Both downloads released their count even though they ended after the switch, so the
		// foreground notification is gone.
		assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());

		// The finished download is recorded in "old", where it was started, not in the new current
		// cache.
		assertFalse(control.containsItem(A));
		String path = first(got, CACHE + "broadcast.DOWNLOADED", A).getStringExtra(X + "TO_PATH");
		assertEquals(BODY.length, new File(path).length());
		// Reads "old" from its file to show that the result was written there.
		AudioCacheMap old = AudioCacheMap.read(app, "old");
		assertTrue(old.hasCachedFile(A));
		assertEquals(path, old.getFilePath(A));
		// The autoplay PendingIntent was the first broadcast the application sent.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void pastCapacityOldestItemsGoAndTheirFilesAreDeleted() {
		List<Intent> got = Host.record(CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR");
		AudioCacheControl control = bind();
		download(control, A);
		download(control, B);
		String pathA = control.getFilePath(A);
		String pathB = control.getFilePath(B);
		// A non-empty directory in place of b.mp3 cannot be deleted
		new File(pathB).delete();
		// mkdirs creates pathB as a directory holding x, so deleting pathB will fail.
		assertTrue(new File(pathB, "x").mkdirs());

		// Adding as many new keys as the capacity pushes out the oldest items, A and B.
		for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
			control.setItemStatus("http://tracks.test/" + i, CacheItem.Status.READY);
		}
		// One broadcast per evicted item: DELETED for A, ERROR for B.
		host.until(() -> got.size() == 2);

		assertFalse(control.containsItem(A));
		assertFalse(control.containsItem(B));
		assertFalse(new File(pathA).exists());
		assertNotNull(first(got, CACHE + "broadcast.DELETED", A));
		// The error text is the app's unable_to_delete_file string formatted with the path that
		// could not be removed.
		assertEquals(app.getString(R.string.unable_to_delete_file, pathB), first(got, CACHE + "broadcast.ERROR", B).getStringExtra(X + "ERROR_MESSAGE"));
	}

	@Test
	public void boundClientAnswersFromCurrentCacheAndStatusChangesAreBroadcast() {
		List<Intent> got = Host.record(CACHE + "broadcast.STATUS_CHANGE");
		AudioCacheControl control = bind();
		download(control, A);
		String path = control.getFilePath(A);
		assertTrue(control.containsItem(A));
		assertTrue(control.hasCachedFile(A));
		// A file's path is the cache directory joined with the item's file name.
		assertEquals(new File(control.getCacheDirectory(), control.getItemFileName(A)).getPath(), path);
		assertTrue(path.endsWith("a.mp3"));

		got.clear();
		// Clearing the flag makes hasCachedFile false; neither this nor the progress change sends
		// a broadcast.
		control.setItemFlag(A, false);
		control.setItemProgress(A, 55);
		assertFalse(control.hasCachedFile(A));
		assertEquals(55, control.getCacheItem(A).progress);
		control.setItemStatus(A, CacheItem.Status.ERROR);
		control.setItemState(A, 30, CacheItem.Status.QUEUED);
		host.settle();
		assertEquals(30, control.getCacheItem(A).progress);
		assertEquals(CacheItem.Status.QUEUED, control.getCacheItem(A).status);
		// Only the two status changes broadcast, giving two intents whose STATUS extra holds the
		// status name.
		assertEquals(2, got.size());
		assertEquals("ERROR", got.get(0).getStringExtra(X + "STATUS"));
		assertEquals("QUEUED", got.get(1).getStringExtra(X + "STATUS"));
		assertEquals(A, got.get(1).getStringExtra(X + "FILE"));
		assertFalse(control.containsItem(B));
	}

	/**
	 * Action names are the cache prefix, then "action.", then the name, for example
	 * "com.ixrofen.myapp.AudioCache.action.DELETE".
	 */
	private Intent action(String name) {
		return new Intent(app, AudioCacheService.class).setAction(CACHE + "action." + name);
	}

	/**
	 * Registers the service's binder with Host, binds, and runs the loopers until
	 * onServiceConnected has stored the control; the binder is cast to CaLocalBinder to reach the
	 * service.
	 */
	@SuppressWarnings("unchecked")
	private AudioCacheControl bind() {
		host.bindable(AudioCacheService.class);
		AudioCacheControl[] bound = new AudioCacheControl[1];
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((CaLocalBinder<AudioCacheService>) binder).getService();
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		host.until(() -> bound[0] != null);
		return bound[0];
	}

	private void download(AudioCacheControl control, String key) {
		// Requires that the download was accepted, then waits for DOWNLOADED.
		assertTrue(control.downloadItem(key));
		host.until(() -> control.getCacheItem(key).status == CacheItem.Status.DOWNLOADED);
	}

	/** The first intent with the action that carries value in any extra. */
	private static Intent first(List<Intent> got, String action, String value) {
		for (Intent intent : got) {
			Bundle extras = intent.getExtras();
			if (action.equals(intent.getAction()) && extras != null) {
				for (String key : extras.keySet()) {
					// Compares with equals on the extra's value, so only an extra equal to the
					// given string matches; if nothing matches, first returns null.
					if (value.equals(extras.get(key))) {
						return intent;
					}
				}
			}
		}
		return null;
	}
}
