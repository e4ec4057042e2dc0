// Stand-in for the gateway host: the state of a service of a remote gateway.
package com.garvozo.metro.api.services;

public enum ServiceState {
    /** The gateway is reachable and has the service registered. */
    Available,
    /** The gateway is not on the network. */
    ServerUnavailable,
    /** The gateway is reachable but has no such service registered. */
    Unknown
}
