// Stand-in for the gateway host: a handle on a service of a remote gateway.
package com.garvozo.metro.api.services;

public interface Service<T> {
    /** The service, or null while it is not Available. */
    T get();

    ServiceState getState();

    /** The listener is told the current state at once, then every change. */
    void addStateChangeListener(ServiceStateListener listener);

    void removeStateChangeListener(ServiceStateListener listener);
}
