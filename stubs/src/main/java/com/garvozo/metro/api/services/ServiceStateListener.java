// Stand-in for the gateway host: told of the state of a remote service.
package com.garvozo.metro.api.services;

@FunctionalInterface
public interface ServiceStateListener {
    void onStateChange(ServiceState state);
}
