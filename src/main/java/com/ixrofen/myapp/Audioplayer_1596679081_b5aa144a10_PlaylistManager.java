package com.ixrofen.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A manager for handling playlist loading and expansion in a background asynchronous process.
 * It also saves playlists.
 * 
 */
public class Audioplayer_1596679081_b5aa144a10_PlaylistManager extends IntentService
{
	/**
	 * NAME_BASE prefixes every action and broadcast name, and EXTRA_BASE prefixes every extra key.
	 * Receivers must match these exact strings.
	 */
	private static final String NAME_BASE = "com.example.myapp.Audioplayer_1596679081_b5aa144a10.PlaylistManager";
	private static final String EXTRA_BASE = "com.example.myapp.PlaylistManager";
	private static final String ACTION_LOAD = NAME_BASE + ".action.LOAD";
	private static final String ACTION_EXPAND = NAME_BASE + ".action.EXPAND";
	private static final String ACTION_SAVE = NAME_BASE + ".action.SAVE";
	private static final String ACTION_CANCEL = NAME_BASE + ".action.CANCEL";
	private static final String BROADCAST_ERROR = NAME_BASE + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = NAME_BASE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = NAME_BASE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = NAME_BASE + ".broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	/**
	 * Name of the SharedPreferences file that holds the persisted status read by readStatus.
	 */
	private static final String PREFS_NAME = "com.example.myapp.Audioplayer_1596679081_b5aa144a10.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so getPlaylist and setPlaylist work without a service instance. It is replaced only
	 * after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Returns the action prefix for all action strings used in the <code>PlaylistManager</code> class.
	 * @return the action prefix
	 */
	public static String getActionPrefix()
	{
		// The prefix keeps its trailing dot, so every ACTION_ and BROADCAST_ name starts with it.
		return NAME_BASE + '.';
	}
	
	/**
	 * Creates a new playlist manager.
	 */
	public Audioplayer_1596679081_b5aa144a10_PlaylistManager()
	{
		super("Audioplayer_1596679081_b5aa144a10_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// All broadcasts from this service stay local to the app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent a_intent)
	{
		if( a_intent != null )
		{
			String action = a_intent.getAction();
			if( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);
				// The default max age below is 86400000 ms, which is 24 × 60 × 60 × 1000.
				String filename = a_intent.getStringExtra(EXTRA_FILENAME);
				// Max age parameter is optional, defaulting to a day.
				long maxAge = a_intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails before any loader is created.
				if( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading returns, because ACTION_CANCEL can mark
				// the loader cancelled from the main thread while load runs.
				if( cancelled ||
					 ( loader != null && loader.isCancelled() ) ||
					 ( expander != null && expander.isCancelled() ) )
				{
					// If the manager was cancelled we broadcast an error.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if( p != null )
				{
					// The playlist was loaded. Let the playlist manager broadcast this fact.
					if( p != null )
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getPlaylist see the new one.
						currentPlaylist = p;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(i);
					}
					return;
				}
				// The playlist could not be loaded. Let the playlist manager broadcast this fact.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason, for example NOT_FOUND, STALE or ERROR_LOADING, as
				// set by loadPlaylist.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;				
			}
			if( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if( p != null )
				{
					String id = p.id;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = a_intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = a_intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = a_intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = a_intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = a_intent.getStringExtra(EXTRA_FILENAME);
					// Save parameter is optional, defaulting to false.
					boolean save = !"".equals(filename);
					// A null filename passes the empty check above. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					save = save && a_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources res;
					String files[];
					String titles[];
					String descriptions[];
					String trackTypes[];
					Playlist expanded;
					if( cancelled )
					{
						// If the manager was cancelled we broadcast an error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						expanded = null;
						return;
					}
					// Expand the playlist that is currently loaded.
					else if( p != null && (res = getResources()) != null )
					{
						// The expander is stored in the field so that ACTION_CANCEL and onDestroy
						// can cancel it.
						expander = new Playlist.PlaylistExpander( p.id, p.name );
						if( expander != null )
						{
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// Carry the playlist's settings over to the expander.
							expander.tracks = p.tracks;
							expanded = expander.expand(files,
							               titles,
							               descriptions,
							               trackTypes).build();
						}
						else
							expanded = null;
					}
					else
						expanded = null;
					// expand can return after being cancelled midway, so this check comes before
					// the result is used.
					if (  ( expander != null && expander.isCancelled() ) )
					{
						// If the expander was cancelled we broadcast an error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if( expanded != null )
					{
						// The playlist was expanded.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if( expanded != null )
						{
							// Broadcast the expanded playlist.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers calling getPlaylist get the
							// expanded playlist.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(i);
						}
						// Saving runs after the expanded broadcast. A separate SAVED or error
						// broadcast follows.
						if( save )
							savePlaylist(expanded, filename);
					}
					else
					{
						// The playlist could not be expanded.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// No playlist has been loaded, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			if( ACTION_SAVE.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = a_intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist, or a null or empty filename, ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}			
		}
	}
	
	@Override
	public int onStartCommand(Intent a_intent, int flags, int startId)
	{
		if( a_intent != null )
		{
			String action = a_intent.getAction();
			// Cancel is handled here on the main thread so it takes effect at once instead of
			// queuing behind running work. The intent is still passed to super below, but
			// onHandleIntent matches no branch for it.
			if( ACTION_CANCEL.equals(action) )
			{
				// Change cancelled state and cancel any loading or expanding that is going on.
				cancelled = true;
				if( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if( expander != null )
					expander.cancel();
				// Initiate stopping the PlaylistManager by calling its stopSelf() method.
				stopSelf();
			}
		}
		return super.onStartCommand(a_intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{		
		// Cancel any loading or expanding that is still running, unless a playlist is being saved.
		if( status != PlaylistStatus.SAVING )
			if( loader != null && ( loader.isRunning() || loader.isPending() ) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status is.
		if( expander != null && ( expander.isRunning() || expander.isPending() ) )
			expander.cancel();
		super.onDestroy();
	}
	
	// Creates a load intent for the given <code>a_context</code> and <code>a_filename</code>.
	static Intent newLoadIntent(Context a_context, String a_filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, a_context, Audioplayer_1596679081_b5aa144a10_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, a_filename);
		// A max age of 0 disables the age check of the loaded playlist.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	// Loads the playlist with the given <code>a_filename</code>.
	private Playlist loadPlaylist(String a_filename, long a_maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				// The time is taken before loading, and the age is measured against the loader's
				// timestamp.
				long timestamp = System.currentTimeMillis();
				// Load the playlist or throw an exception if something goes wrong.
				loader.load(this, a_filename);
				// If the loading process got cancelled or failed, don't do anything further.
				if( loader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
				if( loader.isCancelled() || loader.hasFailed() ) return null;
				// Check if the loaded playlist is too old.
				long age = timestamp - loader.lastModified;
				// For example, with maxAge 86400000 and a file saved 25 hours ago, age is
				// 90000000, which exceeds maxAge, so the result is STALE. A negative age, meaning
				// a timestamp in the future, is also stale. A maxAge of 0 or less skips the check.
				if( a_maxAge > 0 && ( age < 0 || age > a_maxAge ) )
				{
					// It is too old so return with an error.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Finish the loading process.
				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// Saves the given playlist to the filesystem under the given filename.
	private void savePlaylist(Playlist a_playlist, String a_filename)
	{
		if( a_playlist != null && a_filename != null && !"".equals(a_filename) )
		{
			setStatus(PlaylistStatus.SAVING);
		    // This replaces the loader field. onDestroy does not cancel the loader while the
		    // status is SAVING.
		    loader = new Playlist.PlaylistLoader(a_playlist);
			if( loader == null )
				return;
			try
			{
				loader.save(this, a_filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(a_filename);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(a_filename, null);
	}
	
	// Sets the current status of the playlist manager. 
	private void setStatus(PlaylistStatus a_status)
	{
		// Every status change is persisted so the static readers below can see it from other
		// components.
		status = a_status;
		saveStatus(PREFS_KEY_STATUS, a_status);
	}
		
	// Saves the current status of the playlist manager to the preferences.
	private void saveStatus(String a_key, PlaylistStatus a_status)
	{
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( pref != null )
		{
			SharedPreferences.Editor ed = pref.edit();
			if( ed != null )
			{
				ed.putString(a_key, a_status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				ed.commit();
			}
		}
	}
	
	/**
	 * Retrieves the current status for the given <code>a_context</code>.
	 * @param a_context the context
	 * @return the current PlaylistStatus value for the given context
	 */
	static PlaylistStatus readStatus(ContextWrapper a_context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = a_context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( pref != null && pref.contains(PREFS_KEY_STATUS) )
			status = PlaylistStatus.valueOf(pref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	// Broadcasts a playlist saved intent.
	private void broadcastSaved(String a_filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, a_filename);
		broadcaster.sendBroadcast(i);
	}
	
	// Broadcasts an error along with its reason and optional additional information
	// using intent extras.
	private void broadcastError(String a_filename, String a_playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason for the error. The filename and id are added only when
		// non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if( a_filename != null )
			i.putExtra(EXTRA_FILENAME, a_filename);
		if( a_playlistId != null )
			i.putExtra(EXTRA_PLAYLIST_ID, a_playlistId);
		broadcaster.sendBroadcast(i);
	}
	
	// Just a get method for the playlist field.
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	// Just sets the playlist field to the given <code>a_playlist</code> value.
	static void setPlaylist(Playlist a_playlist)
	{
		currentPlaylist = a_playlist;
	}
	
	/**
	 * Returns <code>true</code> if the given <code>a_context</code> is currently in an expanding process;
	 * <code>false</code> if not.
	 * @param a_context the context
	 * @return <code>true</code> if the given <code>a_context</code> is currently in an expanding process;
	 *         <code>false</code> if not
	 */
	static boolean isExpanding(ContextWrapper a_context)
	{
		// This reflects the last persisted status, which stays stored across service instances.
		return( readStatus(a_context) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Returns <code>true</code> if the given <code>a_context</code> is currently in a loading or expanding
	 * process; <code>false</code> if not.
	 * @param a_context the context
	 * @return <code>true</code> if the given <code>a_context</code> is currently in a loading or expanding
	 *         process; <code>false</code> if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper a_context)
	{
		PlaylistStatus status;
		if( ( status = readStatus(a_context) ) == PlaylistStatus.LOADING ||
		      status == PlaylistStatus.EXPANDING )
			return true;
		return false;
	}
	
	/**
	 * Returns <code>true</code> if the given <code>a_context</code> is currently in a saving or expanding
	 * process; <code>false</code> if not.
	 * @param a_context the context
	 * @return <code>true</code> if the given <code>a_context</code> is currently in a saving or expanding
	 *         process; <code>false</code> if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper a_context)
	{
		PlaylistStatus status;
		if( ( status = readStatus(a_context) ) == PlaylistStatus.SAVING ||
		      status == PlaylistStatus.EXPANDING )
			return true;
		return false;
	}
}
