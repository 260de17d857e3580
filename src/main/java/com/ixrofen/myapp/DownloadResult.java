/*
 * Holds the outcome of one Downloader load in two final fields.
 */
package com.ixrofen.myapp;

import java.io.File;

/**
 * What a Downloader load came to: whether it succeeded and the file it loaded (null when it failed).
 */
final class DownloadResult {
	final boolean success;
	final File file;

	DownloadResult(boolean success, File file) {
		this.success = success;
		this.file = file;
	}
}
