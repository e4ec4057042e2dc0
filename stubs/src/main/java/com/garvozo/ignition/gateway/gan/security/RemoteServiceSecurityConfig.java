// Stand-in for the gateway host: what a gateway lets remote gateways do through its services and intents.
package com.garvozo.ignition.gateway.gan.security;

@FunctionalInterface
public interface RemoteServiceSecurityConfig {
    boolean canStore(String historyProvider);
}
