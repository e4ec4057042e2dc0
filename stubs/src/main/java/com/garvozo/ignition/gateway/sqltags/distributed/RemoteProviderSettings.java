// Stand-in for the gateway host: settings naming a provider on a remote gateway.
package com.garvozo.ignition.gateway.sqltags.distributed;

public interface RemoteProviderSettings {
    String getServer();

    String getProvider();
}
