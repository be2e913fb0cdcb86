/*
 * Wraps a service in a Binder, so a client bound in the same process gets that exact instance back
 * from getService without IPC.
 */
package com.bravato.jaiponggagakmp3;

import android.os.Binder;

/**
 * What a service's onBind returns: a bound client in this process takes the service from it.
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
