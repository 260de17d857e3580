/*
 * Lists every state a playlist manager can report, covering loading, expanding and saving along
 * with their error and cancel outcomes.
 */
package com.ixrofen.myapp;

/**
 * The state of a playlist manager. The names are stored in shared preferences, so they must not
 * change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
