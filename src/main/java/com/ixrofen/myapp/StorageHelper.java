/*
 * Reports whether external storage is writable right now by comparing the platform's current
 * storage state with the mounted state.
 */
package com.ixrofen.myapp;

import android.os.Environment;

public class StorageHelper {
	/**
	 * The audio cache lives on external storage, which can be written only while it is mounted.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
