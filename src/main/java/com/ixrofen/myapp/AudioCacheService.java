/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, and hands the real work to
 * other services through intents: downloads go to FileDownloader, saves to AudioCacheSaver, loads
 * to AudioCacheLoader, and records for a non-current cache to AudioCacheUpdater. Their results
 * come back as local broadcasts, handled by four inner receivers that onCreate registers. The
 * receivers update the current map `cache`, the set of pending download keys and the
 * active-download counter. While that counter is above zero the service stays in the foreground;
 * when it falls to zero, the map is saved if it changed and the foreground notification is
 * removed. Outcomes are passed on to the app as AudioCache broadcasts, and maps are kept per file
 * name in a static registry.
 */
package com.ixrofen.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its public methods carry out AudioCacheControl and reach callers through the binder from onBind
 * or through actions sent to onStartCommand; all of them act on whichever map is current at the
 * time of the call.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Handles the outcome of an AudioCacheUpdater run, which records a finished download into a
	 * cache file that was not current when the download completed. Every outcome drops the key
	 * from the pending set and, if the key was pending, releases its count. Only SAVED also
	 * broadcasts DOWNLOADED and fires the autoplay intent.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixrofen.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixrofen.myapp.extra.KEY");
				if (key != null && key.length() > 0) {
					String filepath = intent.getStringExtra("com.ixrofen.myapp.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ixrofen.myapp.extra.AUTOPLAY", false);
					// The autoplay intent is sent before any bookkeeping; a CanceledException
					// means its target was already cancelled and is swallowed, so the rest of the
					// handling still runs.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixrofen.myapp.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException cex) {
								// Ignore
							}
						}
					}
					// Only a key that is still pending gives back one unit of activeDownloads. A
					// key that is not pending still gets the DOWNLOADED broadcast so listeners
					// learn where the file is.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// An empty set is replaced by null, which isPending treats as "nothing
							// pending" and addPendingDownload replaces with a fresh set.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filepath);
						--activeDownloads;
						// Example: with one active download, the count drops from 1 to 0, the
						// changed map is saved and stopForeground(true) removes the notification.
						// A count below zero is reset to 0, so the next started download counts
						// from 1.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filepath);
					}
				}
			} else if ("com.ixrofen.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixrofen.myapp.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ixrofen.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixrofen.myapp.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Handles the outcome of an AudioCacheSaver run. Only a broadcast whose file name equals
	 * savingFilename is acted on, so results for any other name are ignored. After any outcome,
	 * the in-flight name is cleared and a load waiting in pendingName, if one is set, is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixrofen.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Recording the save time makes isCacheChanged false until a later change.
					// Example: a change at 1000 followed by a save completed at 1500 gives 1000 >
					// 1500, which is false.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixrofen.myapp.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Clearing the in-flight name lets startSaving accept the same file name
					// again.
					savingFilename = "";
					if (pendingName != null && pendingName.length() > 0) {
						loadCache(pendingName);
						pendingName = "";
					}
				}
			} else if ("com.ixrofen.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingName != null && pendingName.length() > 0) {
						loadCache(pendingName);
						pendingName = "";
					}
				}
			} else if ("com.ixrofen.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingName != null && pendingName.length() > 0) {
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
		}
	}
	/**
	 * Handles the outcome of an AudioCacheLoader run. A LOADED result carrying MERGE_AND_DELETE
	 * folds that file's registered map into the current one and removes the file. Without that
	 * flag, a loaded file becomes current only if it is still currentName; a load that is no
	 * longer current just clears loadingFilename. Cancel and error results are reported only for
	 * the load that loadingFilename tracks.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixrofen.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixrofen.myapp.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean grabbedMap = false;
						if (filename != null && filename.length() > 0) {
							// The loaded map is looked up in the static registry under its file
							// name; if nothing is registered there, or the name is already
							// current, nothing is merged and no LOADED broadcast is sent.
							if (!filename.equals(currentName)) {
								AudioCacheMap newMap = getCacheMap(filename);
								if (newMap != null) {
									if (newMap != null) {
										newMap.fileDeleteListener = fileDeleteListener;
										newMap.statusListener = statusListener;
										// merge is called on the loaded map with the old current
										// map as its argument. The loaded map then becomes current
										// and is registered under currentName, replacing the old
										// map there.
										if (newMap != cache && cache != null) {
											newMap.merge(cache);
										}
										cache = newMap;
										putCacheMap(currentName, cache); // Store back in the map cache
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory. The delete runs as a DeleteFileTask, and
									// its result is ignored.
									File file = getFileStreamPath(filename);
									String filepath = file.getAbsolutePath();
									if (file.exists()) {
										// Delete the source file
										DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Listener() {
											@Override public void onResult(boolean result) {}
										});
										task.execute(filepath);
									}
									// Flagging the name in preferences makes later mergeAndDelete
									// calls for it return at once, and removing its registry entry
									// stops it from being found again.
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0 && cacheMaps != null) {
										cacheMaps.remove(filename);
									}
									grabbedMap = true;
								}
							}
						}
						if (grabbedMap) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentName)) {
						// setCurrentCache runs before loadingFilename is cleared. If no map is
						// registered for this name, the loadCache call inside it sees
						// loadingFilename already equal to the name and starts no second load.
						setCurrentCache(filename, true);
						if (filename.equals(pendingName)) {
							pendingName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						// A file that is not, or no longer, current is only registered; it can be
						// loaded again.
						loadingFilename = "";
					}
				}
			} else if ("com.ixrofen.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.ixrofen.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
				// In merge mode, a missing file is only flagged, so later mergeAndDelete calls
				// skip it; markNotFound ignores a null or empty name. A normal load of the tracked
				// file reports a generic error instead.
				if (intent.getBooleanExtra("com.ixrofen.myapp.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.ixrofen.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
				// Errors during a merge-and-delete load are dropped; only the tracked normal load
				// reports one.
				if (!intent.getBooleanExtra("com.ixrofen.myapp.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	/**
	 * Handles FileDownloader broadcasts. Each broadcast carries the cache file name that was
	 * current when its download started. isAudioCacheFilename is true when that name is still
	 * current; otherwise a key is still handled if the current map contains it. The map's status,
	 * the pending set and the counter change here, and the progress notification is updated.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ixrofen.myapp.extra.AUDIO_CACHE_FILENAME");
			boolean isAudioCacheFilename = (filename != null && filename.equals(currentName));
			if ("com.ixrofen.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI");
				// The cache.contains test covers a key that is present in the current map even
				// though its download began under a different cache name.
				if (key != null && key.length() > 0 && (isAudioCacheFilename || cache.contains(key))) {
					String path = intent.getStringExtra("com.ixrofen.myapp.extra.TO_PATH");

					cache.setStatus(key, CacheItem.Status.DOWNLOADING);
					// The key was already added when download started it; adding it again has no
					// effect because the set holds each key once.
					addPendingDownload(key);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixrofen.myapp.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.ixrofen.myapp.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.ixrofen.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isAudioCacheFilename || cache.contains(key)) {
						String path = intent.getStringExtra("com.ixrofen.myapp.extra.TO_PATH");

						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.ixrofen.myapp.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixrofen.myapp.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cex) {
									// Ignore
								}
							}
						}

						// pending must be worked out before the key is removed, because removal
						// would make isPending false.
						boolean pending = isAudioCacheFilename || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (pending) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// This block is a separate if, not an else. Example: with a download started
					// under "a" while "b" is current and the key in b's map, b's map is updated
					// here and the updater is also asked to record the file in "a".
					if (!isAudioCacheFilename) {
						// Downloaded for another cache file, let the updater record it there
						String path = intent.getStringExtra("com.ixrofen.myapp.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent serviceIntent = new Intent("com.ixrofen.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All of the downloader's extras are copied first, including any
								// autoplay intent; the three puts that follow then set the
								// updater's own keys.
								serviceIntent.putExtras(intent.getExtras());
							}
							serviceIntent.putExtra("com.ixrofen.myapp.extra.AUDIO_CACHE_FILENAME", filename);
							serviceIntent.putExtra("com.ixrofen.myapp.extra.KEY", key);
							serviceIntent.putExtra("com.ixrofen.myapp.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			} else if ("com.ixrofen.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isAudioCacheFilename || cache.contains(key))) {
					long progress = intent.getLongExtra("com.ixrofen.myapp.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.ixrofen.myapp.extra.TOTAL_BYTES", 0L);
					String to = intent.getStringExtra("com.ixrofen.myapp.extra.TO_PATH");
					String filepart = "";
					if (to != null) {
						// Takes the part after the last separator. Example: "/x/y/song.mp3" gives
						// "song.mp3"; "C:\\a\\b.mp3" has no '/', so the backslash is used and it
						// gives "b.mp3"; "song.mp3" is kept whole.
						int index = to.lastIndexOf('/');
						if (index < 0) {
							index = to.lastIndexOf('\\');
						}
						if (index >= 0) {
							filepart = to.substring(index + 1);
						} else {
							filepart = to;
						}
					}
					// The builder is shared, so the text and progress set here stay on it until
					// download resets the text for the next started download.
					NotificationCompat.Builder builder = getNotificationBuilder();
					builder
						.setContentText(filepart)
						.setProgress((int)total, (int)progress, false)
						;
					Notification notification = builder.build();
					// Posting under the id passed to startForeground replaces the foreground
					// notification rather than adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.ixrofen.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// The CANCELLED status is set only on keys that belong to the current map.
					if (isAudioCacheFilename || cache.contains(key)) {
						cache.setStatus(key, CacheItem.Status.CANCELLED);
					}
					// A download still pending here releases its count, even when the user has
					// switched caches since it began.
					if (isAudioCacheFilename || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ixrofen.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isAudioCacheFilename || cache.contains(key)) {
						cache.setStatus(key, CacheItem.Status.ERROR);
						// A non-empty ERROR_MESSAGE is forwarded under the FILE extra; without
						// one, broadcastError sends an empty FILE.
						String errorMessage = intent.getStringExtra("com.ixrofen.myapp.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.ixrofen.myapp.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
					}
					if (isAudioCacheFilename || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * A registry of maps by cache file name, created on first put. It is a ConcurrentHashMap,
	 * which accepts no null keys or values, so the helpers below check names and maps before using
	 * it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null map removes the entry for the name instead of storing null; a null or empty name is
	 * ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before any put, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(filename);
			}
		}
		return map;
	}
	/**
	 * Writes "notfound_" plus the file name as true into the private "AudioCacheService"
	 * preferences; apply writes to disk asynchronously. mergeAndDelete reads the same key.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Raised once for each download that actually starts and lowered when it finishes, is
	 * cancelled or fails; the service stays in the foreground while it is above zero.
	 */
	private int activeDownloads;
	/**
	 * The name of the load or save in flight, or "" when there is none. Both stay null until
	 * onCreate registers the matching receiver and sets them to "".
	 */
	private String loadingFilename;
	private String savingFilename;
	/**
	 * A name to load once the current save finishes; the saver receiver starts it and then clears
	 * it.
	 */
	private String pendingName = "";
	private String currentName = "";
	/**
	 * Compared with lastChangeTime by isCacheChanged; both values come from
	 * System.currentTimeMillis.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Keys whose download has started and not yet finished. It is null instead of empty, so every
	 * reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheControl.StatusListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set in onCreate; every broadcast sent or received by this service goes through this
	 * in-process manager.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Attached to every map this service makes current. It reports deletions as DELETED
	 * broadcasts, and failures as ERROR broadcasts with a formatted message.
	 */
	private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				String message = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, message);
			}
		}
	};
	/**
	 * This initializer runs at construction, before onCreate. fileDeleteListener is declared above
	 * it, so it is already set when passed in; statusListener is declared below, so it is null at
	 * this point and onCreate attaches it instead.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), fileDeleteListener);
	/**
	 * Each status change moves lastChangeTime forward, which marks the map as needing a save, and
	 * is broadcast before the optional external listener is called.
	 */
	private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.ixrofen.myapp.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.ixrofen.myapp.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * The capacity given to every AudioCacheMap created here.
	 */
	static int getCacheCapacity() {
		return 1024;
	}
	/**
	 * Each call adds one to the counter and posts the notification again under the same id, so
	 * several downloads share one notification.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Saving a name that is already in flight is ignored until the saver receiver clears
	 * savingFilename. The map is registered under the name before the saver starts, and the intent
	 * carries only the name.
	 */
	private void startSaving(String filename, AudioCacheMap newCache) {
		if (filename != null) {
			if (filename.length() > 0) {
				if (newCache != null) {
					if (!filename.equals(savingFilename)) {
						Intent intent = new Intent(this, AudioCacheSaver.class);
						putCacheMap(filename, newCache);
						intent.putExtra("com.ixrofen.myapp.extra.FILENAME", filename);
						savingFilename = filename;
						ContextCompat.startForegroundService(this, intent);
					}
				}
			}
		}
	}
	/**
	 * Loading a name that is already in flight is ignored; a queued pendingName equal to this name
	 * is cleared because this load covers it.
	 */
	final void loadCache(String filename) {
		if (filename != null) {
			if (filename.length() > 0) {
				if (!filename.equals(loadingFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.ixrofen.myapp.extra.FILENAME", filename);
					loadingFilename = filename;
					startService(intent);
					if (filename.equals(pendingName)) {
						pendingName = "";
					}
				}
			}
		}
	}
	/**
	 * When no map is registered, a fresh map, holding the current entries when merging, is
	 * registered and made current at once, and a load is started. currentName is updated last in
	 * both branches.
	 */
	private void setCurrentCache(String filename, boolean merge) {
		// When a map is registered, both listeners are attached to it so its changes reach this
		// service. The old current map is merged into it only when merge is true and it is a
		// different object.
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			AudioCacheMap oldCache = cache;
			cache = new AudioCacheMap(getCacheCapacity(), fileDeleteListener);
			if (merge && oldCache != null) {
				cache.merge(oldCache);
			}
			cache.statusListener = statusListener;
			putCacheMap(filename, cache);
			loadCache(filename);
		} else {
			newCache.fileDeleteListener = fileDeleteListener;
			newCache.statusListener = statusListener;
			if (merge) {
				if (cache != null) {
					if (newCache != cache) {
						newCache.merge(cache);
					}
				}
			}
			cache = newCache;
		}
		currentName = filename;
	}
	/**
	 * Saves the current map under the given name regardless of change times; an empty name is
	 * ignored by startSaving.
	 */
	private void saveCache(String filename) {
		startSaving(filename, cache);
	}
	/**
	 * Saves only when something changed after the last completed save; with currentName "" no save
	 * starts.
	 */
	private void saveCurrentCache() {
		if (isCacheChanged()) {
			startSaving(currentName, cache);
		}
	}
	private void broadcastAlreadyInCache(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Uses strict comparison, so equal times count as unchanged.
	 */
	private boolean isCacheChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and then reused. Its "audio_cache" channel is created in onCreate on Android O
	 * and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;
		}
		return notificationBuilder;
	}
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	final boolean isPending(String key) {
		boolean result = false;
		if (pendingDownloads != null) {
			if (key != null) {
				result = pendingDownloads.contains(key);
			}
		}
		return result;
	}

	public final boolean downloadItem(String key) {
		return download(key, false, false, null);
	}
	/**
	 * Returns true when the key is already pending, when its file is already cached, or when a
	 * download was started. Returns false for a null or empty key, a missing map, or unavailable
	 * storage. Example: a cached key whose file exists, with overwrite false, is set READY and
	 * gets an ALREADY_IN_CACHE broadcast, and nothing is downloaded.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key)) {
			return true;
		}

		if (cache != null) {
			if (key != null) {
				if (key.length() > 0) {
					// A download starts when overwrite is asked for, when the map records no
					// cached file, or when the recorded file is missing from disk.
					if (overwrite || !cache.hasCachedFile(key) || !new File(cache.getFilePath(key)).exists()) {
						if (StorageHelper.isStorageAvailable()) {
							// Only a download that starts counts: its DOWNLOADED, CANCELLED or ERROR
							// broadcast takes the count away again.
							// The builder is shared and reused, so the content text left by progress updates is reset
							// here.
							Notification notification = getNotificationBuilder()
								.setContentText("")
								.build()
								;
							startForegroundNotification(notification);
							cache.setStatus(key, CacheItem.Status.QUEUED);

							File localDir = new File(cache.getDirectory());
							localDir.mkdirs();
							// The new path is stored in the map first, so the TO_PATH read back
							// below is that path.
							String localPath = cache.createFilePath(key);
							cache.setPath(key, localPath);

							String acceptHeader = "audio/*";
							Intent intent = new Intent(this, FileDownloader.class);
							intent.putExtra("com.ixrofen.myapp.extra.FROM_URI", key);
							intent.putExtra("com.ixrofen.myapp.extra.TO_PATH", cache.getFilePath(key));
							intent.putExtra("com.ixrofen.myapp.extra.ACCEPT_HEADER", acceptHeader);
							intent.putExtra("com.ixrofen.myapp.extra.AUTOPLAY", autoplay);
							// The current cache name travels with the download so the receiver can
							// tell, after a switch, which cache the result belongs to.
							intent.putExtra("com.ixrofen.myapp.extra.AUDIO_CACHE_FILENAME", currentName);
							intent.putExtra("com.ixrofen.myapp.extra.TIMESTAMP", System.currentTimeMillis());
							if (autoplayIntent != null) {
								intent.putExtra("com.ixrofen.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
							}
							intent.putExtra("com.ixrofen.myapp.extra.OVERWRITE", false);
							// text/html responses are listed as unacceptable to the downloader.
							ArrayList<String> mimes = new ArrayList<String>();
							mimes.add("text/html");
							intent.putStringArrayListExtra("com.ixrofen.myapp.extra.UNACCEPTABLE_MIME_TYPES", mimes);
							startService(intent);
							// The key is marked pending only after the downloader has been
							// started; a repeat call for the same key then returns true at the top
							// without starting again.
							addPendingDownload(key);
						} else {
							return false;
						}
					} else {
						cache.setStatus(key, CacheItem.Status.READY);
						String filepath = cache.getFilePath(key);
						broadcastAlreadyInCache(key, filepath);
					}
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Only QUEUED and DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * updates the status and releases the count.
	 */
	public final void cancelDownload(String key) {
		if (cache != null) {
			if (key != null) {
				if (key.length() > 0) {
					CacheItem.Status status = cache.getStatus(key);
					if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
						// Pending or downloading
						Intent cancelIntent = new Intent("com.ixrofen.myapp.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
						cancelIntent.putExtra("com.ixrofen.myapp.extra.FROM_URI", key);
						cancelIntent.putExtra("com.ixrofen.myapp.extra.TIMESTAMP", System.currentTimeMillis());
						cancelIntent.putExtra("com.ixrofen.myapp.extra.AUDIO_CACHE_FILENAME", currentName);
						this.startService(cancelIntent);
					}
				}
			}
		}
	}
	public final boolean containsItem(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}
	/**
	 * Returns true as soon as the map reports a cached file, even though the delete itself runs
	 * asynchronously; its result arrives later as a DELETED or ERROR broadcast. When the file is
	 * already gone from disk, the item is reset at once and no broadcast is sent.
	 */
	public final boolean deleteItem(final String key) {
		if (cache != null) {
			if (key != null) {
				if (key.length() > 0) {
					if (StorageHelper.isStorageAvailable()) {
						if (cache.hasCachedFile(key)) { // Contains cached item with this key?
							final String filepath = cache.getFilePath(key);
							if (filepath != null && filepath.length() > 0) {
								final File file = new File(filepath);
								if (file.exists()) {
									DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Listener() {
										@Override
										public final void onResult(boolean result) {
											if (result) {
												cache.setDownloaded(key, false);
												cache.setStatus(key, CacheItem.Status.READY); // Set the item as ready to download
												broadcastDeleted(key, filepath);
											} else {
												String message = getString(R.string.unable_to_delete_file, filepath);
												broadcastErrorMessage(key, message);
											}
										}
									});
									task.execute(filepath);
								} else {
									cache.setDownloaded(key, false);
									cache.setStatus(key, CacheItem.Status.READY); // Set the item as ready to download
								}
							}
							return true;
						} else { // Does not contain cached file
							return false;
						}
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}
	/**
	 * This getter and the delegates below fall back to an empty item, "" or false, or do nothing,
	 * when no map is current.
	 */
	public final CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	public final void setItemStatus(String key, CacheItem.Status value) {
		if (cache != null) {
			cache.setStatus(key, value);
		}
	}
	public final boolean hasCachedFile(String key) {
		if (cache != null) {
			return cache.hasCachedFile(key);
		}
		return false;
	}
	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}
	public final String getItemFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}
	public final void setItemFlag(String key, boolean value) {
		if (cache != null) {
			cache.setDownloaded(key, value);
		}
	}
	public final void setItemProgress(String key, int value) {
		if (cache != null) {
			cache.setProgress(key, value);
		}
	}
	public final void setItemState(String key, int progress, CacheItem.Status status) {
		if (cache != null) {
			cache.setState(key, progress, status);
		}
	}
	/**
	 * Example: with current "a", switching to "b" registers and saves a's map, then makes "b"
	 * current without merging. With no current name, the unnamed map's entries are merged into
	 * "b". Switching to the current name, or passing an empty name, does nothing. A null map goes
	 * straight to setCurrentCache without merging.
	 */
	public final void switchCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(currentName)) {
					if (currentName != null && currentName.length() > 0) {
						putCacheMap(currentName, cache);
						saveCache(currentName);
					} else {
						setCurrentCache(filename, true);
						return;
					}
				} else {
					return;
				}
			}
			setCurrentCache(filename, false);
		}
	}
	/**
	 * Only the loader is started here; the merge, the file removal and the not-found flag all
	 * happen in the loader receiver. Names flagged not found, and the current name, are skipped.
	 */
	public final void mergeAndDelete(String filename) { // Load and merge cache map, then delete the file
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound) {
				if (!filename.equals(currentName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.ixrofen.myapp.extra.FILENAME", filename);
					intent.putExtra("com.ixrofen.myapp.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service instance.
		return new CaLocalBinder<AudioCacheService>(this);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on. This low-importance channel has no
		// badge, lights or vibration and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel c = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			c.setShowBadge(false);
			c.enableLights(false);
			c.enableVibration(false);
			notificationManager.createNotificationChannel(c);
		}

		// Replaces the map when it is missing or is the shared EMPTY instance, then attaches
		// statusListener, which the field initializer could not pass in.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getCacheCapacity(), fileDeleteListener);
		}
		cache.statusListener = statusListener;

		// Register receivers
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.ixrofen.myapp.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.ixrofen.myapp.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.ixrofen.myapp.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.ixrofen.myapp.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.ixrofen.myapp.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ixrofen.myapp.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixrofen.myapp.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixrofen.myapp.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ixrofen.myapp.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixrofen.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ixrofen.myapp.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixrofen.myapp.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ixrofen.myapp.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ixrofen.myapp.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ixrofen.myapp.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.ixrofen.myapp.AudioCache.action.START")) {

		} else if (action.equals("com.ixrofen.myapp.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixrofen.myapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixrofen.myapp.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixrofen.myapp.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("com.ixrofen.myapp.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.ixrofen.myapp.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.ixrofen.myapp.extra.FROM_URI");
			deleteItem(key);

		} else if (action.equals("com.ixrofen.myapp.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
			// With no file name given, the current name is used; if both are empty, loadCache
			// ignores the request.
			if ((filename == null || filename.length() == 0)) {
				if (currentName != null && currentName.length() > 0) {
					filename = currentName;
				}
			}
			loadCache(filename);
		} else if (action.equals("com.ixrofen.myapp.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ixrofen.myapp.extra.FILENAME");
			if ((filename == null || filename.length() == 0)) {
				if (currentName != null && currentName.length() > 0) {
					filename = currentName;
				}
			}
			// ONLY_IF_CHANGED turns this into saveCurrentCache-like behavior, but for the
			// requested name.
			boolean changedCheck = intent.getBooleanExtra("com.ixrofen.myapp.extra.ONLY_IF_CHANGED", false);
			boolean saveCache = true;
			if (changedCheck) {
				saveCache = isCacheChanged();
			}
			if (saveCache) {
				saveCache(filename);
			}
		}
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so the result broadcast for that
		// save reaches no receiver in this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if (cache != null) {
			// The listeners are detached because the map object may outlive the service through
			// the static registry.
			cache.statusListener = null;
			cache.fileDeleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * The second argument is a file path and is sent under TO_PATH.
	 */
	final void broadcastDownloaded(String key, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastDeleted(String key, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Sends an ERROR with an empty FILE and no message, for failures that have no key or text.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Unlike broadcastError, this carries both the key and a readable message.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixrofen.myapp.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.ixrofen.myapp.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
