// Stand-in for the gateway host: the service through which a gateway tells others its details.
package com.garvozo.ignition.gateway.gan;

public interface GanNodeDetailsService {
    String getPlatformVersion();
}
