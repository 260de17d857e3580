/*
 * Declares the operations that bound clients call on the current cache map, keyed by track URL,
 * and the listener that hears status changes. switchCache picks which cache file's map is current,
 * and every other call acts on that map.
 */
package com.ixrofen.myapp;

import android.app.PendingIntent;

/**
 * The cache operations a client bound to AudioCacheService calls, all on the current cache.
 */
public interface AudioCacheControl {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	boolean downloadItem(String key);
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String key);
	boolean containsItem(String key);
	boolean deleteItem(String key);
	CacheItem getCacheItem(String key);
	void setItemStatus(String key, CacheItem.Status value);
	boolean hasCachedFile(String key);
	String getFilePath(String key);
	String getItemFileName(String key);
	void setItemFlag(String key, boolean value);
	void setItemProgress(String key, int value);
	void setItemState(String key, int progress, CacheItem.Status status);
	void switchCache(String filename);
	void mergeAndDelete(String filename);
	String getCacheDirectory();
}
