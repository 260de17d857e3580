/*
 * Keeps cache entries in insertion order and caps their number at capacity. Putting a new key past
 * the cap drops the entry added first and deletes its file in the background. Setters create
 * missing entries on demand, and setStatus notifies statusListener. write and read turn a map into
 * a JSON array in an app file and back, keeping the age order. getDirectory and createFilePath
 * give each downloaded track a file name derived from its URL.
 */
package com.ixrofen.myapp;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by key (the track URL), oldest first. Methods are synchronized because the
 * saver and updater read or change a map on their worker threads while the service uses it on the
 * main thread.
 */
public class AudioCacheMap {
	public interface FileDeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * Only compared against; a capacity of 0 keeps nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Reports the file deletions that eviction starts. A map made by read has none until someone
	 * assigns this field, so its evictions go unreported.
	 */
	public FileDeleteListener fileDeleteListener;
	/**
	 * Called from setStatus and setState with the map's lock held, on whatever thread changed the
	 * status.
	 */
	public AudioCacheControl.StatusListener statusListener;

	/**
	 * The most entries kept; it is read by removeEldestEntry after every insert.
	 */
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) {
		this.capacity = capacity;
		this.fileDeleteListener = fileDeleteListener;
		// Insertion order, so the eldest entry is the one added first.
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// This runs after every put, including those from item() and merge(). With
				// capacity 3, a fourth new key drops the entry added first and passes its path to
				// deleteFile. Replacing an existing key does not move it, so a setter never makes
				// an entry younger.
				if (size() > AudioCacheMap.this.capacity) {
					deleteFile(eldest.getKey(), eldest.getValue().path);
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Puts the entries of other into this map. On the same key the entry of other wins.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Locks other as well, so its entries can't change during the copy. Keys new to this map
		// are appended in other's order, and each one may evict this map's eldest entry.
		synchronized (other) {
			items.putAll(other.items);
		}
	}
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}
	/**
	 * A missing key yields CacheItem.empty() and is not added, unlike the setters.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		if (item != null) {
			return item;
		}
		return CacheItem.empty();
	}
	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}
	/**
	 * item() creates the entry when it is missing, and that can evict the eldest entry.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status) {
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}
	public synchronized void setDownloaded(String key, boolean value) {
		item(key).downloaded = value;
	}
	public synchronized void setProgress(String key, int value) {
		item(key).progress = value;
	}
	/**
	 * Progress is stored before setStatus runs, so the listener sees both new values.
	 */
	public synchronized void setState(String key, int progress, CacheItem.Status status) {
		item(key).progress = progress;
		setStatus(key, status);
	}
	public synchronized void setPath(String key, String path) {
		item(key).path = path;
	}
	/**
	 * Only the flag and the path are checked. Whether the file is still on disk is left to the
	 * caller.
	 */
	public synchronized boolean hasCachedFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded && item.path.length() > 0;
	}
	public synchronized String getFilePath(String key) {
		return getItem(key).path;
	}
	public synchronized String getFileName(String key) {
		return new File(getItem(key).path).getName();
	}
	/**
	 * A file in getDirectory named by the key's hash and the last segment of its path, e.g.
	 * "http://host/a.mp3" gives ".../1f2e3d4c_a.mp3".
	 */
	public String createFilePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null) {
			name = "";
		}
		// Every character outside letters, digits, dot, underscore and hyphen becomes an
		// underscore, so the decoded segment "a b(1).mp3" gives "a_b_1_.mp3". The hash prefix
		// keeps equal names taken from different URLs apart.
		name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), name).getAbsolutePath();
	}
	public String getDirectory() {
		// One fixed folder under external storage, shared by every map.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixrofen.myapp/files/audio_cache").getAbsolutePath();
	}

	/**
	 * Writes the entries, oldest first, as a JSON array to the app file filename.
	 */
	public void write(Context context, String filename) throws IOException {
		String text;
		// The JSON is built under the lock, but the file is written after the lock is released, so
		// other threads don't wait on disk I/O.
		synchronized (this) {
			JSONArray array = new JSONArray();
			try {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					JSONObject object = new JSONObject();
					object.put("key", entry.getKey());
					object.put("path", item.path);
					object.put("downloaded", item.downloaded);
					object.put("progress", item.progress);
					object.put("status", item.status.name());
					array.put(object);
				}
			} catch (JSONException e) {
				// Wrapped so that callers handle a single failure type.
				throw new IOException(e);
			}
			text = array.toString();
		}
		// MODE_PRIVATE replaces whatever the file held before.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
	/**
	 * Reads an app file written by write. A missing file throws FileNotFoundException.
	 */
	public static AudioCacheMap read(Context context, String filename) throws IOException {
		StringBuilder text = new StringBuilder();
		try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
			char[] buffer = new char[8192];
			int count;
			while ((count = reader.read(buffer)) > 0) {
				text.append(buffer, 0, count);
			}
		}
		// The capacity comes from the service, so a file with more entries than it allows evicts
		// the oldest as they are put. Their files are deleted with no listener to report it.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		try {
			JSONArray array = new JSONArray(text.toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.path = object.getString("path");
				item.downloaded = object.getBoolean("downloaded");
				item.progress = object.getInt("progress");
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				// Entries are put in file order, which write made oldest first, so the age order
				// survives a write and read.
				map.items.put(object.getString("key"), item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Inserts an empty entry for an unknown key, so any setter can grow the map and trigger
	 * eviction.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	/**
	 * Deletes the file of an entry that left the map, if there is one, and reports the result
	 * through fileDeleteListener.
	 */
	private void deleteFile(final String key, final String path) {
		// An empty path, or a file that is already gone, means nothing is deleted and nothing is
		// reported.
		if (path.length() > 0 && new File(path).exists()) {
			DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Listener() {
				@Override
				public void onResult(boolean result) {
					if (fileDeleteListener != null) {
						fileDeleteListener.onFileDeleted(key, path, result);
					}
				}
			});
			task.execute(path);
		}
	}
}
