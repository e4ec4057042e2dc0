// Stand-in for the gateway host: a named receiver of messages from other gateways.
package com.garvozo.metro.api;

public interface Intent<T, R> {
    String getName();

    R receive(ServerId source, T payload) throws Exception;
}
