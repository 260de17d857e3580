/*
 * Runs a player page. On create it registers for the manager's playlist broadcasts, binds
 * AudioCacheService and asks the manager to load the page's playlist file. A failed load starts an
 * expansion from the page's resource arrays, and a load or expansion fills the grid from the
 * manager's playlist. A tap plays the track through the cache, downloading it first when needed;
 * on pages with a load listener, a long press loads the track's file, reads its tags and opens the
 * edit dialog. Subclasses supply the manager, the file names, the arrays and, optionally, the
 * track info hooks.
 */
package com.ixrofen.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.BaseException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * What the four player pages share: the grid of the playlist their manager loads (or expands
 * from the page's arrays the first time), playback through the audio cache, and the track info
 * dialogs (3: getting the info, 2: editing it) of the pages whose listeners fill them.
 */
abstract class AudioplayerActivity extends Activity {
	static final int EDIT_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;
	// The views of getEditFields()' values, then dialog 2's heading
	private static final int HEADING = 7;
	/**
	 * HEADING equals this array's length, so getEditFields() must return eight values: one for
	 * each of the seven views, then the heading.
	 */
	private static final int[] EDIT_VIEWS = { R.id.edit_url, R.id.edit_title, R.id.edit_artist, R.id.edit_album,
		R.id.edit_genre, R.id.edit_comment, R.id.edit_track_type };

	/**
	 * The playlist manager service. The two prefixes build its action and extra names, for example
	 * actionPrefix + "action.SAVE".
	 */
	private final Class<? extends Service> manager;
	private final String actionPrefix;
	private final String extraPrefix;
	/**
	 * playlistFile names the manager's playlist file, and cacheFile names the audio cache that
	 * switchCache makes current and play uses.
	 */
	private final String playlistFile;
	private final String cacheFile;
	// files, titles, descriptions, track types
	private final int[] arrays;

	private final TrackAdapter adapter = new TrackAdapter();
	private final PlaylistReceiver receiver = new PlaylistReceiver();
	private final CacheConnection connection = new CacheConnection();
	/**
	 * Null until the binding connects, and null again after a disconnect.
	 */
	private AudioCacheService cache;
	// The track whose info dialog 2 edits, and its file loaded for the info
	private AudioItem trackItem;
	private File loadedFile;

	AudioplayerActivity(Class<? extends Service> manager, String actionPrefix, String extraPrefix, String playlistFile,
			String cacheFile, int files, int titles, int descriptions, int trackTypes) {
		this.manager = manager;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.playlistFile = playlistFile;
		this.cacheFile = cacheFile;
		this.arrays = new int[] { files, titles, descriptions, trackTypes };
	}

	/**
	 * An intent asking the manager to load the named playlist file.
	 */
	abstract Intent createLoadIntent(String filename);

	/** The manager's current playlist. */
	abstract Playlist getPlaylist();

	/**
	 * Stores a playlist as the manager's current one.
	 */
	abstract void setPlaylist(Playlist playlist);

	/** The listener a long press loads the track's file with; null on a page without track info. */
	Downloader.LoadListener createLoadListener(AudioItem item) {
		return null;
	}

	/**
	 * What the listeners set for dialog 2: url, title, artist, album, genre, comment, track type,
	 * heading; a null value hides its view (or keeps the default heading).
	 */
	String[] getEditFields() {
		return null;
	}

	/** Clears the flag the listeners set with the fields; true if it was set. */
	boolean endEdit() {
		return false;
	}

	static String text(String value) {
		// Turns null into an empty string, for the text of a view.
		return value == null ? "" : value;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		RecyclerView tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, 3));
		tracks.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts below, so the manager's answer can't arrive before the
		// receiver is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// switchCache runs once this binding connects, in CacheConnection.
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		startService(createLoadIntent(playlistFile));
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	/** An intent for the manager with the page's playlist file. */
	private Intent managerIntent(String action) {
		Intent intent = new Intent(actionPrefix + "action." + action, null, this, manager);
		intent.putExtra(extraPrefix + "FILENAME", playlistFile);
		return intent;
	}

	/** Plays the track from the cache, once the cache has its file. */
	private void play(int position) {
		// The adapter position is also the track index that AudioService looks up in the manager's
		// playlist.
		String url = adapter.tracks.get(position).url;
		Intent play = AudioService.createPlayIntent(this, position, cacheFile);
		// The entry's flags and the file on disk must both be present. Otherwise the track is
		// downloaded with autoplay, and the PendingIntent starts playback later.
		if (cache.hasCachedFile(url) && new File(cache.getFilePath(url)).exists()) {
			startService(play);
		} else {
			// Using the position as request code keeps one PendingIntent per track, and
			// FLAG_UPDATE_CURRENT refreshes its extras when one already exists.
			cache.download(url, false, true,
				PendingIntent.getService(this, position, play, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
	}

	private boolean showTrackInfo(AudioItem item) {
		Downloader.LoadListener listener = createLoadListener(item);
		// Returning false leaves the long press unconsumed on pages without track info.
		if (listener == null) {
			return false;
		}
		// Remembered for EditListener, which writes the edited tags into this item.
		trackItem = item;
		// Dialog 3 stays up until one of the page's callbacks removes it.
		showDialog(PROGRESS_DIALOG);
		new Downloader(this).load(item, listener);
		return true;
	}

	/**
	 * The work of the pages' onTrackFileLoaded: a failed load shows the listener's error and runs
	 * failed; else the file's tags go to found (null without tags), or noInfo runs when the file is
	 * no MP3.
	 */
	final void onTrackLoaded(DownloadResult result, String error, DialogCallback found, Runnable noInfo, Runnable failed) {
		if (!result.success) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			failed.run();
			return;
		}
		// Kept so deleteLoadedFile can remove the file afterwards. It is set before the tags are
		// read, so it is set even when noInfo runs.
		loadedFile = result.file;
		TrackInfo info;
		try {
			info = TrackInfo.read(result.file);
		} catch (IOException | BaseException e) {
			noInfo.run();
			return;
		}
		found.onResult(info);
	}

	/** The work of the pages' deleteLoadedFile(page): the loaded file has been read. */
	final void deleteLoadedFile() {
		// Requires an earlier successful onTrackLoaded, which set loadedFile.
		loadedFile.delete();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and then reused, so pages call removeDialog to
		// get a dialog rebuilt with new fields.
		if (id == PROGRESS_DIALOG) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		if (id == EDIT_DIALOG) {
			// getEditFields must return its eight values here; the default null is only for pages
			// that never show dialog 2.
			String[] fields = getEditFields();
			View view = getLayoutInflater().inflate(R.layout.track_edit, null);
			for (int i = 0; i < EDIT_VIEWS.length; i++) {
				TextView field = view.findViewById(EDIT_VIEWS[i]);
				field.setText(fields[i]);
				// A null value leaves its view empty and also hides it.
				field.setVisibility(fields[i] == null ? View.GONE : View.VISIBLE);
			}
			// One listener serves both buttons and the cancel, so every way out of the dialog
			// clears the edit flag.
			EditListener listener = new EditListener(view);
			return new AlertDialog.Builder(this)
				.setTitle(fields[HEADING] == null ? getString(R.string.track_info) : fields[HEADING])
				.setView(view)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(listener)
				.create();
		}
		return super.onCreateDialog(id);
	}

	/** Dialog 2's buttons: OK keeps the shown fields on the track and saves the playlist. */
	private final class EditListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		private final View view;

		EditListener(View view) {
			this.view = view;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// endEdit runs first, so the flag clears whichever button was pressed. Only OK with
			// the flag set applies the fields.
			if (endEdit() && which == DialogInterface.BUTTON_POSITIVE) {
				trackItem.title = edited(R.id.edit_title, trackItem.title);
				trackItem.artist = edited(R.id.edit_artist, trackItem.artist);
				trackItem.album = edited(R.id.edit_album, trackItem.album);
				trackItem.genre = edited(R.id.edit_genre, trackItem.genre);
				trackItem.comment = edited(R.id.edit_comment, trackItem.comment);
				trackItem.trackType = edited(R.id.edit_track_type, trackItem.trackType);
				// The adapter shares the manager's track list rather than a copy, so the changed
				// item shows after this refresh.
				adapter.notifyDataSetChanged();
				// Asks the manager to save the page's playlist file with the changed track.
				startService(managerIntent("SAVE"));
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			endEdit();
		}

		// a hidden field keeps the track's value
		private String edited(int id, String value) {
			TextView field = view.findViewById(id);
			return field.getVisibility() == View.VISIBLE ? field.getText().toString() : value;
		}
	}

	/** The manager's answers to the load and the expansion. */
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// No playlist file yet: expand a new playlist from the page's arrays and save it
				setPlaylist(new Playlist(playlistFile, getTitle().toString()));
				// The array resource ids tell the manager where the tracks come from, and
				// SAVE_AFTER_EXPANDING asks it to save the result to the page's playlist file.
				Intent expand = managerIntent("EXPAND");
				expand.putExtra(extraPrefix + "FILES_RES_ID", arrays[0]);
				expand.putExtra(extraPrefix + "TITLES_RES_ID", arrays[1]);
				expand.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", arrays[2]);
				expand.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", arrays[3]);
				expand.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				// For LOADED and EXPANDED, the grid takes the manager's list itself, not a copy.
				adapter.tracks = getPlaylist().tracks;
				adapter.notifyDataSetChanged();
			}
		}
	}

	private final class CacheConnection implements ServiceConnection {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Every connect makes this page's cache current, so pages sharing the service each
			// switch to their own cache.
			cache = ((CaLocalBinder<AudioCacheService>) binder).getService();
			cache.switchCache(cacheFile);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		/**
		 * Empty until the first playlist broadcast, so the grid starts with no cells.
		 */
		List<AudioItem> tracks = Collections.emptyList();

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.artist.setText(item.artist);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	/** A cell: a tap plays the track, a long press shows its info. */
	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		final TextView title;
		final TextView artist;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_title);
			artist = view.findViewById(R.id.track_artist);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			play(getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View view) {
			// The long press is consumed only when a track info load actually started.
			return showTrackInfo(adapter.tracks.get(getAdapterPosition()));
		}
	}
}
