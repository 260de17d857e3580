/*
 * Describes one cache entry's file path, completion flag, progress and status. A new item starts
 * as READY, with zero progress and not downloaded.
 */
package com.ixrofen.myapp;

/**
 * One cache entry. path is "" until a file path is set; downloaded tells that the file at path is
 * complete.
 */
public class CacheItem {
	public enum Status {
		QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
	}

	public String path = "";
	public boolean downloaded;
	public int progress;
	public Status status = Status.READY;

	/**
	 * A new item each time, so a caller changing it changes no shared state.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
