/*
 * CancelSignal implements this, and callers hold it as this type.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * Work that another thread may ask to stop; the worker checks isCancelled as it goes.
 */
public interface CancellableTask {
    void cancel();

    boolean isCancelled();
}
