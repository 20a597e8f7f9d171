/*
 * Holds the local path of a loaded song, which never changes.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * A loaded song: its local file.
 */
public class AudioResult {
    public final String path;

    public AudioResult(String path) {
        this.path = path;
    }
}
