/*
 * Returns the service object itself, so only a client in the same process can use it, casting it
 * to the type it needs.
 */
package com.privinor.ostonepiece;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client of the app the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder {

    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
