/*
 * Values fall into three groups (loading, expanding and saving), each with an in-progress value
 * and its outcomes.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * The step that the playlist manager is at, or how its last step ended.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
