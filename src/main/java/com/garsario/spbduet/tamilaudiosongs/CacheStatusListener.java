package com.garsario.spbduet.tamilaudiosongs;

/**
 * Marks a component that follows cache status changes. Nothing calls a member of it.
 */
public interface CacheStatusListener {
}
