/*
 * Holds one playlist track: the URL of its file, the playlist's text for it and the tags the user
 * edits.
 */
package com.ixrofen.myapp;

/**
 * One track of a playlist: the URL of its file, what the playlist says of it and the tags the user
 * kept for it.
 */
public class AudioItem {
	public String url;
	public String title;
	public String description;
	public String trackType;
	/**
	 * Tags start empty rather than null, so cells and edit fields can show them before any are
	 * set.
	 */
	public String artist = "";
	public String album = "";
	public String genre = "";
	public String comment = "";

	public AudioItem(String url, String title, String description, String trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
