/*
 * Holds a playlist's id, name and track list, together with two helpers that fill it.
 * PlaylistLoader turns a JSON file into a Playlist through load and build, or writes one out with
 * save, and tracks its progress in state. PlaylistExpander appends AudioItems built from parallel
 * string arrays and wraps the list in a Playlist with build. Neither helper copies the track list.
 */
package com.ixrofen.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its name and its tracks. PlaylistLoader reads and writes it as a JSON app
 * file, PlaylistExpander adds tracks from string-array resources.
 */
public class Playlist {
	public final String id;
	public final String name;
	public final List<AudioItem> tracks;

	public Playlist(String id, String name) {
		this(id, name, new ArrayList<AudioItem>());
	}

	Playlist(String id, String name, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.tracks = tracks;
	}

	/**
	 * Reads a playlist from an app file (load, then build) or writes one (save). A missing file
	 * throws FileNotFoundException; a file that is not a playlist fails without throwing.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile so another thread can set it to CANCELLED; load checks it between
		 * buffers.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The time the file was last written, read by load. */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			File file = context.getFileStreamPath(filename);
			// Read before the contents, and 0 when the file does not exist, as File.lastModified
			// returns.
			lastModified = file.lastModified();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (FileInputStream in = new FileInputStream(file)) {
				byte[] buffer = new byte[8192];
				// Stops early once state turns CANCELLED. The bytes read so far are then dropped,
				// and playlist keeps its old value.
				for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// A missing "tracks", "id" or track "url" throws JSONException and ends in FAILED.
				// The other keys fall back to an empty string through optString.
				JSONArray items = json.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem track = new AudioItem(item.getString("url"), item.optString("title"), item.optString("description"), item.optString("trackType"));
					track.artist = item.optString("artist");
					track.album = item.optString("album");
					track.genre = item.optString("genre");
					track.comment = item.optString("comment");
					tracks.add(track);
				}
				// playlist is replaced only after every track has parsed, so a bad file leaves the
				// earlier playlist in place.
				playlist = new Playlist(json.getString("id"), json.optString("name"), tracks);
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					items.put(new JSONObject()
						.put("url", track.url)
						.put("title", track.title)
						.put("description", track.description)
						.put("trackType", track.trackType)
						.put("artist", track.artist)
						.put("album", track.album)
						.put("genre", track.genre)
						.put("comment", track.comment));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("tracks", items);
				// MODE_PRIVATE replaces any existing file of that name instead of appending to it.
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// The JSON error comes out as an IOException, so callers handle a single exception
				// type.
				throw new IOException(e);
			}
		}

		public Playlist build(Context context) {
			// Returns null until a load succeeds, unless the constructor was given a playlist.
			return playlist;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Adds the tracks of four parallel string arrays (files, titles, descriptions, track types) to
	 * the tracks it was given, which stay the same list, and builds the playlist that holds them.
	 */
	public static class PlaylistExpander {
		private final String id;
		private final String name;
		public List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile boolean running;
		private volatile boolean started;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			// titles, descriptions and trackTypes must be at least as long as files. A cancel
			// stops before the next item and keeps the items already added.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			running = false;
			return this;
		}

		public Playlist build() {
			// The new Playlist shares tracks with this expander, so a later expand also grows the
			// built playlist.
			return new Playlist(id, name, tracks);
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			// True until the first expand starts, even if that expand is later cancelled.
			return !started;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}
}
