/*
 * An immutable holder of three tag strings; year is a String, so no number parsing happens here.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * The tags read from a song's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
