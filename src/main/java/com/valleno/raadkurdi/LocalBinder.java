package com.valleno.raadkurdi;

import android.os.Binder;

/**
 * Hands a bound client the service itself, within this process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
