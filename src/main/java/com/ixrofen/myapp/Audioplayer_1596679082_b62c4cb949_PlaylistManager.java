/*
 * Runs playlist load, save and expand requests on a background worker thread and reports each
 * outcome through in-process local broadcasts. Every request first records a progress status with
 * setStatus, which keeps it in a field and also persists it to shared preferences, so the static
 * isExpanding-style helpers can read it from any context. A successful load or expand hands the
 * result to AudioService first, then replaces the static currentPlaylist. A save request writes
 * whatever currentPlaylist holds at that moment. A cancel request sets volatile flags from the
 * main thread, and the worker checks them between steps.
 */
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

public class Audioplayer_1596679082_b62c4cb949_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * It is never reset, so once a cancel arrives, later load and expand requests in this instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, so onDestroy and onStartCommand can mark the task in
	 * progress as cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
    // null until a playlist was loaded or set; not persisted across application restarts.
    private static Playlist currentPlaylist; 
        
    /**
     * Common prefix of every action and broadcast name below; the extra keys use their own fixed
     * strings.
     */
    public static String getPrefix() {
    	return "com.example.myapp.Audioplayer_1596679082_b62c4cb949.PlaylistManager.";
    }
    private static final String PREFS_NAME = "com.example.myapp.Audioplayer_1596679082_b62c4cb949.PlaylistManager";

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.example.myapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.myapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.myapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.myapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.myapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds a load request for startService. A load intent that lacks the max age extra gets a
	 * one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596679082_b62c4cb949_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist only when the file loaded without failure or cancellation and is
	 * fresh enough; otherwise it returns null and leaves the reason in status. FRESH and STALE are
	 * set directly. Errors go into the local status, which shadows the field and is applied once
	 * after the try. A cancelled load sets no status here, leaving LOADING for onHandleIntent to
	 * replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	PlaylistStatus status = null;
    	
    	this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
    	    try {
    	    	// Taken before loading, so the time spent reading the file does not count toward
    	    	// the age.
    	    	long now = System.currentTimeMillis();
    	    	this.loader.load(this, filename);
    	        // check if cancelled
    	        if (!loader.isCancelled()) {
    	        	if (!loader.hasFailed()) {
    	        		// maxAge set and expired? -> stale
    	        		long age = now - loader.lastModified;
    	        		// Example: with maxAgeMillis 86400000 and lastModified 1000 ms before now,
    	        		// age is 1000 and the file is accepted. A lastModified later than now
    	        		// gives a negative age, which is rejected as stale unless the check is
    	        		// off.
    	        		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
    	        			playlist = loader.build(this);
    	        			setStatus(PlaylistStatus.FRESH);
		        			// AudioService receives the playlist here, before onHandleIntent
		        			// stores it in currentPlaylist and broadcasts it.
		        			AudioService.onPlaylistLoaded(playlist);
    	        		} else {
    	        			setStatus(PlaylistStatus.STALE);
    	        		}
    	        	} else {
    	        		status = PlaylistStatus.ERROR_LOADING;
    	        	}
    	        }
    	    } catch (FileNotFoundException e) {
    	    	status = PlaylistStatus.NOT_FOUND;
    	    	
    	    } catch (IOException e) {
    	    	e.printStackTrace();
    	    	status = PlaylistStatus.ERROR_LOADING;
    	    }

    	    if (status != null) 
	    	    setStatus(status);
    	}
    	return playlist;
    }

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED on success. A null playlist, a null or
	 * empty filename, or an IOException instead sets ERROR_SAVING and broadcasts an error that
	 * carries the filename but no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced, so onDestroy sees this saving loader but leaves it untouched
			// while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
		        this.loader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);

		        // notify listeners
		        broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} 
		} else {
			success = false;
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	//---------- getters & setters ----------
	private void setStatus(PlaylistStatus value) {
		// The field feeds the EXTRA_STATUS of the broadcasts. The shared preferences copy is
		// written with commit, which runs synchronously on the calling worker thread.
		this.status = value;
		writeStatus("STATUS", value);
	}
    
    /**
     * Lets callers outside the service query the persisted status, returning UNKNOWN when nothing
     * was stored. A stored name that matches no PlaylistStatus constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null  &&  settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//---------- super methods ----------
	public Audioplayer_1596679082_b62c4cb949_PlaylistManager() {
		super("Audioplayer_1596679082_b62c4cb949_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running or pending load is marked cancelled unless status is SAVING, so a loader in the
	 * middle of a save keeps its state. An active expander is cancelled through its own method.
	 */
	@Override
	public void onDestroy() {
		// cancel the task if active
		if (this.status != PlaylistStatus.SAVING && this.loader != null 
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null 
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so a cancel takes effect
	 * while the worker is still busy with an earlier request. The cancel intent is still passed on
	 * and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    //---------- helper methods ----------
	private void broadcastError(String filename, String playlistId) {
		// Error broadcast
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
	}
    
    private void broadcastPlaylistSaved(String filename) {
		// Saved broadcast
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);		
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * IntentService delivers intents here one at a time on its single worker thread, in arrival
	 * order, so load, save and expand requests never overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day (24*60*60*1000 = 86400000 ms) when the intent lacks the
				// extra; createLoadIntent always supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns. A cancel that arrives mid-load therefore
					// yields CANCELLED_LOADING even when the load completed and AudioService
					// already received the playlist.
					if (cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        this.broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
					        // Success broadcast
					        Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						        	
						    // Replaced only on a successful load, so a failed load keeps the
						    // previous playlist for later save and expand requests.
						    currentPlaylist = playlist;
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        	
					        this.broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// With no playlist loaded or set, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {
					// Kept so the error broadcasts below can name the playlist being expanded.
					final String origPlaylistId = origPlaylist.id; 
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Saving happens only when requested and the filename is not empty. An absent
					// filename arrives as null, passes this test, and savePlaylist then reports
					// ERROR_SAVING after a successful expansion.
					if (!"".equals(filename) && saveAfterExpanding) {
						saveAfterExpanding = true;
					} else {
						saveAfterExpanding = false;
					}
					
					playlist = null;
					// A cancel that arrived before expansion starts ends the request here, leaving
					// currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									origPlaylist.id, origPlaylist.name);
							if (this.expander != null) {
								// Each array comes from a resource id passed in the intent; an
								// absent id extra reads as 0.
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Assigned, not copied, so the expander starts from the original's
								// own track objects.
								expander.tracks = origPlaylist.tracks;
								
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation takes precedence over a built playlist, so a cancelled expander
					// reports CANCELLED_EXPANDING even when a result was produced.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
						
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
					
						if (playlist != null) {
					        // Success broadcast
					        Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						        	
						    currentPlaylist = playlist;
				        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                	
						    this.broadcastManager.sendBroadcast(broadcast);
						}
									
						// Runs after currentPlaylist and the broadcast are updated, so status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

}
