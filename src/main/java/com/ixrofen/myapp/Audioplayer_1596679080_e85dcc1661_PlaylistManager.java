/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches the LOAD, EXPAND
 * and SAVE actions; EXPAND and SAVE work on the static lastPlaylist, which the loaded and expanded
 * broadcasts set, so it carries a playlist from one action to the next. Every phase change goes
 * through setStatus, which keeps the volatile field and the "STATUS" preference in step, so the
 * static helpers can read progress from any ContextWrapper. CANCEL is caught in onStartCommand on
 * the main thread and marks the loader and expander that the worker is using.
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

public class Audioplayer_1596679080_e85dcc1661_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by CANCEL and read on the worker thread; volatile makes the write
     * visible there.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; the error and not-loaded broadcasts copy its name into
     * their STATUS extra, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so it may hold a save in progress; onDestroy tells
     * the two apart through status.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public Audioplayer_1596679080_e85dcc1661_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1596679080_e85dcc1661_PlaylistManager");
    }

    // Common prefix of this service's actions and broadcasts
    public static String getActionPrefix() {
        return "com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.";
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when the preferences or the "STATUS" key are missing; values are only stored
     * through name(), so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager", MODE_PRIVATE);
        if (!(prefs == null || !prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent without
     * this extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.action.LOAD", null, context, Audioplayer_1596679080_e85dcc1661_PlaylistManager.class);
        intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless the status is SAVING, so destroying the
        // service does not cut off a save in progress.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isRunning() || this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || !(this.expander.isRunning() || this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            long maxAgeMillis;
            String filename;
            String playlistId;
            if ("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.sampledev.myapp.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day, used when the extra is absent.
                maxAgeMillis = intent.getLongExtra("com.sampledev.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails before any loader is made, and the ERROR broadcast
                // carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                boolean loadCancelled;
                // Cancellation is checked after the load returns and overrides any status
                // loadPlaylist set, including FRESH.
                if (this.cancelled) {
                    loadCancelled = true;
                } else {
                    loadCancelled = (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled());
                }
                if (loadCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    // Status is already FRESH here, set by loadPlaylist.
                    broadcastPlaylistLoaded(loadedPlaylist, filename);
                    return;
                } else {
                    // loadedPlaylist is null here. The STATUS extra carries the reason loadPlaylist
                    // set, such as STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(loadedPlaylist, filename);
                    return;
                }
            } else if ("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // lastPlaylist is read once, so the whole branch works on one instance.
                Playlist current = lastPlaylist;
                Playlist playlist = null;
                if (current != null) {
                    playlistId = current.id;
                    boolean saveAfterExpanding = false;
                    // A missing id defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // send all four ids.
                    int filesResId = intent.getIntExtra("com.sampledev.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.sampledev.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.sampledev.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.sampledev.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.sampledev.myapp.PlaylistManager.extra.FILENAME");
                    // Saving is enabled only when the flag is true and the name is not "". A null
                    // name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    if (!("".equals(saveFileName) || !intent.getBooleanExtra("com.sampledev.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that CANCEL and onDestroy
                            // can reach it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander activeExpander = this.expander;
                                // The expander starts from the current playlist's tracks before
                                // the resource arrays are applied.
                                activeExpander.tracks = current.tracks;
                                playlist = activeExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any playlist that expand returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and receivers get the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when lastPlaylist was null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no lastPlaylist or no file name, savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.sampledev.myapp.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for a cancel, a failure, a stale file or a missing file, and setStatus records
     * which one. The time is taken before load, so how long the load takes does not add to the
     * file's age. Example: with a max age of 86400000 and lastModified 90000000 ms before that
     * time, age is 90000000, which is more than the max, so the status is STALE and null is
     * returned. A negative age, meaning a modification time in the future, is also stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancelled but not failed load leaves the status at LOADING, and onHandleIntent
                // then sets CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTimeMillis - this.loader.lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException unused) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the loader field for the save; this is why onDestroy checks for SAVING before
     * cancelling it. A null playlist, a null or empty name, or an IOException each ends in
     * ERROR_SAVING and an ERROR broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first because the broadcast helpers read this.status rather than the
     * preference.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    /**
     * Receivers tell which phase failed from the STATUS extra. The file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(Playlist playlist, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.STATUS", this.status.name());
        // The file name is always added, even when it is null.
        intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * lastPlaylist is set before sending; the intent carries only the id, so receivers fetch the
     * playlist itself through getLastPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Like the loaded broadcast, this sends only the id after updating lastPlaylist, which is
     * where a later SAVE action reads from.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after save() returns without an exception, when the status is already SAVED.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.myapp.Audioplayer_1596679080_e85dcc1661.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.myapp.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
}
