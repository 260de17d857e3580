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
 * A service which runs playlist operations in a background thread.
 * @see IntentService
 */
public class Audioplayer_1596679080_dfa8d8957a_PlaylistManager extends IntentService
{
    //--------------------------------------------
    // Static / Final Data Members
    //--------------------------------------------
    /**
     * Prefix shared by the action and broadcast names.
     */
    private static final String NAME_PREFIX = "com.ixrofen.myapp.Audioplayer_1596679080_dfa8d8957a.PlaylistManager.";

    /**
     * Intent action names.
     */
    private static final String ACTION_PREFIX = NAME_PREFIX + "action.";
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * Broadcast action names.
     */
    private static final String BROADCAST_ACTION_PREFIX = NAME_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
                                                            "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
                                                                "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
                                                              "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
                                                           "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX +
                                          "ERROR";
    
    /**
     * Intent extra names.
     */
    private static final String EXTRA_PREFIX = "com.ixrofen.myapp.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
                                                             "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Misc. constants.
     */
    private static final long STALE_TIMEOUT_DAY = 24 * 60 * 60 * 1000; // 86400000
    /**
     * The status is kept in this preferences file so the static checks below can read it from any
     * context, with or without a running service instance.
     */
    private static final String SHARED_PREFS_NAME = "com.ixrofen.myapp.Audioplayer_1596679080_dfa8d8957a.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    
    //--------------------------------------------
    // Private Data Members
    //--------------------------------------------
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The most recently loaded or expanded playlist, shared across service instances.
     */
    private static Playlist loadedPlaylist;
    
    //--------------------------------------------
    // Public Static Methods
    //--------------------------------------------
    /**
     * Get the prefix shared by the action and broadcast names of this service.
     * @return the name prefix
     */
    public static String getActionPrefix()
    {
        return NAME_PREFIX;
    }
    
    /**
     * Generate a LOAD intent for this service with no maximum playlist age.
     * @param context the current application context
     * @param filename the filename to load from
     * @return the new intent object
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra falls back to STALE_TIMEOUT_DAY instead.
        Intent intent = new Intent(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.ACTION_LOAD,
                                   null,
                                   context,
                                   Audioplayer_1596679080_dfa8d8957a_PlaylistManager.class);
        intent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_FILENAME,
                        filename);
        intent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        0L);
        return intent;
    }
    
    /**
     * Check if the loaded playlist service is currently expanding a playlist.
     * This obtains the current status from the shared preferences.
     * @return true if the status is 'expanding'
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // This reads the last persisted status, so it reflects whatever the most recent setStatus
        // call wrote, even from another service instance.
        return (Audioplayer_1596679080_dfa8d8957a_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Check if the loaded playlist service is currently loading a playlist or expanding a playlist.
     * This obtains the current status from the shared preferences.
     * @return true if the status is 'loading' or 'expanding'
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audioplayer_1596679080_dfa8d8957a_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Check if the loaded playlist service is currently saving or expanding.
     * This obtains the current status from the shared preferences.
     * @return true if the status is 'saving' or 'expanding'
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audioplayer_1596679080_dfa8d8957a_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Read the stored status for the service from the shared preferences.
     * @param context the application context
     * @return the status
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        // The result is UNKNOWN when the key has never been written. valueOf throws if the stored
        // text is not the name of a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context
                .getSharedPreferences(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.SHARED_PREFS_NAME,
                                      Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.SHARED_PREFS_KEY_STATUS))
            {
                status = PlaylistStatus
                        .valueOf(prefs.getString(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.SHARED_PREFS_KEY_STATUS,
                                                 PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    /**
     * @return the loaded playlist
     */
    static Playlist getLoadedPlaylist()
    {
        return Audioplayer_1596679080_dfa8d8957a_PlaylistManager.loadedPlaylist;
    }
    
    /**
     * @param playlist the playlist to set as the loaded playlist
     */
    static void setLoadedPlaylist(final Playlist playlist)
    {
        Audioplayer_1596679080_dfa8d8957a_PlaylistManager.loadedPlaylist = playlist;
    }
    
    //--------------------------------------------
    // Constructors
    //--------------------------------------------
    public Audioplayer_1596679080_dfa8d8957a_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.class.getSimpleName());
    }
    
    //--------------------------------------------
    // Service Overrides
    //--------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // This is set in onCreate, which runs before any intent reaches onHandleIntent.
        this.broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread as each intent arrives, before the intent is queued. A CANCEL
     * therefore takes effect while an earlier request is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId)
    {
        if (intent != null)
        {
            // Check if it's a cancel request
            final String action = intent.getAction();
            if (Audioplayer_1596679080_dfa8d8957a_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // The flag is never cleared, so every later request handled by this instance sees
                // it as cancelled.
                this.cancelled = true;

                if (this.playlistStore != null)
                {
                    // The loader is marked cancelled directly. onHandleIntent checks the cancelled
                    // flag after loadPlaylist returns.
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                
                this.stopSelf();
            }
        }
        
        // CANCEL intents are still queued here. onHandleIntent does nothing for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any load or expansion still in progress, but let a save finish
        if (this.status != PlaylistStatus.SAVING)
        {
            // Only a loader that is running or queued is marked. A loader that has finished keeps
            // its state.
            if (this.playlistStore != null &&
                (this.playlistStore.isRunning() ||
                 this.playlistStore.isPending()))
            {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status, including while saving.
        if (this.expander != null &&
            (this.expander.isRunning() ||
             this.expander.isPending()))
        {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }

    //--------------------------------------------
    // IntentService Overrides
    //--------------------------------------------
    /**
     * Handle playlist load, expand and save events, reporting the new status back to the UI.
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // There is nothing to do without an intent.
        if (intent == null)
        {
            return;
        }
        
        final String action = intent.getAction();
        if (Audioplayer_1596679080_dfa8d8957a_PlaylistManager.ACTION_LOAD.equals(action))
        {
            // Check if it's a load request
            this.setStatus(PlaylistStatus.LOADING);
            
            // Broadcast an error if the request is invalid
            // Otherwise load it
            String filename = intent.getStringExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_FILENAME);
            // A missing or empty filename ends as ERROR_LOADING. broadcastError leaves out the
            // filename extra when it is null.
            if (filename == null ||
                "".equals(filename))
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                
                // Broadcast an error
                this.broadcastError(filename, null);
                
                return;
            }
            else
            {
                // Without the extra, the limit is one day (86400000 ms). A file last modified 25
                // hours earlier (90000000 ms) is then STALE.
                long maxAgeInMillis =
                        intent.getLongExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                            Audioplayer_1596679080_dfa8d8957a_PlaylistManager.STALE_TIMEOUT_DAY);
                
                Playlist loadedPlaylist = this.loadPlaylist(filename,
                                                            maxAgeInMillis);
                
                // This check runs after loadPlaylist returns. A failed loader goes on to the
                // not-loaded broadcast with ERROR_LOADING.
                if (this.cancelled ||
                    (this.playlistStore != null &&
                     this.playlistStore.isCancelled()) ||
                    (this.expander != null &&
                     this.expander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Broadcast an error
                    this.broadcastError(filename, null);

                    return;
                }
                else if (loadedPlaylist != null)
                {
                    // Broadcast the loaded playlist
                    if (loadedPlaylist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast goes out, so receivers
                        // calling getLoadedPlaylist get the new playlist.
                        Audioplayer_1596679080_dfa8d8957a_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_FILENAME,
                                                 filename);
                        broadcastIntent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                 loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else // Problem loading the playlist
                {
                    // Broadcast the fact that a new playlist could not be loaded
                    final Intent broadcastIntent = new Intent();
                    // The status extra carries the reason set in loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.setAction(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_STATUS,
                                             this.status.name());
                    broadcastIntent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_FILENAME,
                                             filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    
                    return;
                }
            }
        }
        else if (Audioplayer_1596679080_dfa8d8957a_PlaylistManager.ACTION_EXPAND.equals(action))
        {
            // Check if it's an expand request
            this.setStatus(PlaylistStatus.EXPANDING);
            
            /* The intent extras hold the resource IDs of the string arrays with the
             * file names, titles, descriptions and types of the expanded tracks */
            Playlist expandedPlaylist = null;
            // This reads the static playlist left by the latest LOAD or EXPAND, which may come
            // from an earlier service instance.
            final Playlist loadedPlaylist = Audioplayer_1596679080_dfa8d8957a_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist == null)
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                
                // Broadcast an error
                this.broadcastError(null, null);
                
                return;
            }
            String playlistId = (loadedPlaylist != null ? loadedPlaylist.id : null);
            // Callers must supply all four string-array IDs. The default 0 is not a valid resource
            // ID, and getStringArray below is called with it unchanged.
            int trackFilesResId = intent.getIntExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_FILES_RES_ID,
                                                     0);
            int trackTitlesResId = intent.getIntExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_TITLES_RES_ID,
                                                      0);
            int trackDescriptionsResId = intent.getIntExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                                            0);
            int trackTypesResId = intent.getIntExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                                     0);
            String saveFilename = intent.getStringExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_FILENAME);
            // A null filename passes the "".equals test. savePlaylist then rejects it and
            // broadcasts ERROR_SAVING.
            boolean savePlaylist = (!"".equals(saveFilename) &&
                                    intent.getBooleanExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                                           false));
            
            // Don't start expanding if the process has already been cancelled
            if (this.cancelled)
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                
                // Broadcast an error
                this.broadcastError(null, loadedPlaylist.id);

                return;
            }
            else if (loadedPlaylist != null)
            {
                final Resources resources = this.getResources();
                if (resources != null)
                {
                    // Perform the expansion
                    this.expander =
                            new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                      loadedPlaylist.name);
                    // The expander is seeded with the loaded playlist's own tracks before the
                    // resource arrays are handed to expand.
                    if (this.expander != null)
                    {
                        String[] trackFiles = resources.getStringArray(trackFilesResId);
                        String[] trackTitles = resources.getStringArray(trackTitlesResId);
                        String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        // A local copy is taken so every step uses the same expander that was just
                        // created.
                        final Playlist.PlaylistExpander expander = this.expander;
                        expander.tracks = loadedPlaylist.tracks;
                        expandedPlaylist = expander.expand(trackFiles,
                                                           trackTitles,
                                                           trackDescriptions,
                                                           trackTypes)
                                                   .build();
                    }
                }
            }
            // A cancel during expansion wins over a built result. The result is dropped and the
            // static playlist keeps its previous value.
            if (this.expander != null &&
                this.expander.isCancelled())
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                
                // Broadcast an error
                this.broadcastError(null, playlistId);
                
                return;
            }
            else if (expandedPlaylist != null)
            {
                this.setStatus(PlaylistStatus.EXPANDED);
                
                // AudioService receives the expanded playlist. The static field is replaced with it
                // only below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                if (expandedPlaylist != null)
                {
                    // Broadcast the expanded playlist
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast goes out, so receivers
                    // see the expanded playlist.
                    Audioplayer_1596679080_dfa8d8957a_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_PLAYLIST_ID,
                                             expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                
                // Save the expanded playlist
                if (savePlaylist)
                {
                    // The save runs within this same request, moving the status from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    this.savePlaylist(expandedPlaylist,
                                      saveFilename);
                }
            }
            else // Problem expanding the playlist - broadcast a message so the UI knows
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                
                // Broadcast an error
                this.broadcastError(null, playlistId);
                
                return;
            }
        }
        else if (Audioplayer_1596679080_dfa8d8957a_PlaylistManager.ACTION_SAVE.equals(action))
        {
            // Check if it's a save request
            this.setStatus(PlaylistStatus.SAVING);

            // This saves whatever playlist is currently held statically. If there is none,
            // savePlaylist reports ERROR_SAVING.
            final Playlist playlist = Audioplayer_1596679080_dfa8d8957a_PlaylistManager.loadedPlaylist;
            String filename = intent.getStringExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(playlist,
                              filename);
        }
        else if (Audioplayer_1596679080_dfa8d8957a_PlaylistManager.ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand()
        }
    }
    
    //--------------------------------------------
    // Private Methods
    //--------------------------------------------
    /**
     * Set the current status and store it in the shared preferences.
     * This keeps the status available after the service thread shuts down.
     * @param status the status to set
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field is updated first because broadcastError copies this.status into its status
        // extra.
        this.status = status;
        this.persistStatus(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.SHARED_PREFS_KEY_STATUS,
                           status);
    }
    
    /**
     * Write a value to the shared preferences for this service.
     * @param key the key to store the value under
     * @param value the value to store in the shared preferences
     */
    private void persistStatus(final String key,
                               final PlaylistStatus value)
    {
        final SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.SHARED_PREFS_NAME,
                                                                  Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key,
                                 value.name());
                // commit writes synchronously, so readStatus on any thread sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * A new loader is used for each call. The method returns null when the file is stale, missing,
     * unreadable, failed or cancelled. It sets the status for the first four cases and leaves it
     * as LOADING for the last.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeInMillis)
    {
        Playlist loadedPlaylist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null)
        {
            try
            {
                // The time is taken before loading, so the load's own duration does not add to the
                // file's age.
                final long currentTimeInMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.hasFailed() &&
                    !this.playlistStore.isCancelled())
                {
                    // Don't use playlists older than the maximum age (no limit if it isn't positive)
                    boolean stale = false;
                    long fileAgeInMillis = currentTimeInMillis - this.playlistStore.lastModified;
                    // A negative age, meaning the file is newer than now, also counts as stale.
                    // Example: maxAge 86400000 with an age of -5000 gives stale.
                    if (maxAgeInMillis > 0 &&
                        (fileAgeInMillis < 0 ||
                         fileAgeInMillis > maxAgeInMillis))
                    {
                        stale = true;
                    }
                    
                    if (stale)
                    {
                        this.setStatus(PlaylistStatus.STALE);

                        return null;
                    }

                    // Build the playlist
                    loadedPlaylist = this.playlistStore.build(this);

                    // Set the final status to FRESH
                    this.setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is notified only when a fresh playlist is built.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else if (this.playlistStore.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioex)
            {
                ioex.printStackTrace();
                
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
    
    /**
     * The saving loader replaces playlistStore, and the status stays SAVING until the save ends,
     * so onDestroy does not cancel it.
     */
    private void savePlaylist(final Playlist expandedPlaylist,
                              final String saveFilename)
    {
        // Guard against a bad save intent
        if (expandedPlaylist == null  ||
            saveFilename == null ||
            "".equals(saveFilename))
        {
            // Broadcast an error
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveFilename, null);
        }
        else // Save the playlist
        {
            this.setStatus(PlaylistStatus.SAVING);
            // From here on, a CANCEL marks this saving loader, not the earlier loading one.
            this.playlistStore = new Playlist.PlaylistLoader(expandedPlaylist);
            
            if (this.playlistStore == null)
            {
                return;
            }
            
            try
            {
                this.playlistStore.save(this,
                                        saveFilename);

                this.setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist has been saved
                this.broadcastPlaylistSaved(saveFilename);
            }
            catch (final IOException ioex)
            {
                ioex.printStackTrace();
                
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                
                // Broadcast an error
                this.broadcastError(saveFilename, null);
            }
        }
    }
    
    /**
     * The status extra is always present. The filename and playlist ID extras are added only when
     * non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_STATUS,
                                 this.status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_FILENAME,
                                     filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_PLAYLIST_ID,
                                     playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1596679080_dfa8d8957a_PlaylistManager.EXTRA_FILENAME,
                                 filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
