/*
 * Receives the result of reading a track's tags.
 */
package com.ixrofen.myapp;

/**
 * Takes the track info read from a track's file; info is null when the file has no tags.
 */
interface DialogCallback {
	void onResult(TrackInfo info);
}
