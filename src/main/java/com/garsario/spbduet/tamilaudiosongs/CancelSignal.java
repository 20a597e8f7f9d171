/*
 * The volatile flag lets a worker thread see a cancel made on another thread, and nothing ever
 * resets it.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * A CancellableTask that is only a flag: once set, it stays set.
 */
public class CancelSignal implements CancellableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
