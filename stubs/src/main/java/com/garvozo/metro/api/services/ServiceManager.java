// Stand-in for the gateway host: the services a gateway offers, and handles on the services of other gateways.
package com.garvozo.metro.api.services;

import com.garvozo.metro.api.ServerId;

public interface ServiceManager {
    /** A handle on the service the gateway of that id registered under the class (this gateway included). */
    <T> Service<T> getService(ServerId server, Class<T> serviceClass);

    /** Offers the service to the other gateways, under the class. */
    <T> void registerService(Class<T> serviceClass, T service);

    /** Withdraws the service registered under the class. */
    <T> void unregisterService(Class<T> serviceClass);
}
