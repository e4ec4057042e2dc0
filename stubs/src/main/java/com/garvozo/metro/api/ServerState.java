// Stand-in for the gateway host: the connection state of a gateway on the gateway network.
package com.garvozo.metro.api;

public enum ServerState {
    Connected,
    Unknown
}
