/*
 * Reads a track's title, artist, album and genre from an MP3 file's tags through the mp3agic
 * library. It takes a newer ID3v2 tag over an ID3v1 one and holds the four values in immutable
 * fields.
 */
package com.ixrofen.myapp;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;

/**
 * The tags of an MP3 file.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String genre;

	/**
	 * Private, so read is the only way to get an instance.
	 */
	private TrackInfo(String title, String artist, String album, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Reads the file's ID3v2 tag, else its ID3v1 tag; null when it has neither. Throws when the
	 * file can't be read as MP3.
	 */
	static TrackInfo read(File file) throws IOException, BaseException {
		Mp3File mp3 = new Mp3File(file);
		// ID3v2 extends ID3v1, so both tags answer the same getters
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		if (tag == null) {
			return null;
		}
		// The genre is taken as its description text, not as the numeric ID3 genre code.
		return new TrackInfo(tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
	}
}
