package com.torvalin.djngelaburlangit;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service it belongs to.
 */
class ServiceBinder<S> extends Binder {

    /** Reference to the bound service */
    final WeakReference<S> serviceRef;

    ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
