/*
 * An immutable value for one song: the four strings are set once in the constructor and never
 * checked for null.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * One song: its title, its URL, and the description and type that the song arrays give.
 */
public class AudioItem {
    public final String title;
    public final String url;
    public final String description;
    public final String type;

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
