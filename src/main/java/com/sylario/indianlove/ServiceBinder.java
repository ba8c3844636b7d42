package com.sylario.indianlove;

import android.os.Binder;

/**
 * The binder that a bound service returns. It hands the service itself to a client of the same
 * process.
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
