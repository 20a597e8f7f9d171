/*
 * Holds one service instance; an in-process client casts the binder it receives and calls
 * getService() to reach that same object.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.os.Binder;

/**
 * Binder of a local service: a bound client gets the service itself from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
