// Stand-in for the gateway host: the id of a gateway on the gateway network (its server name).
package com.garvozo.metro.api;

import java.util.Objects;

public final class ServerId {
    private final String serverName;

    public ServerId(String serverName) {
        this.serverName = Objects.requireNonNull(serverName, "serverName");
    }

    public static ServerId fromString(String serverName) {
        return new ServerId(serverName.trim());
    }

    public String getServerName() {
        return serverName;
    }

    public String toDescriptiveString() {
        return "Gateway '" + serverName + "'";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerId && ((ServerId) o).serverName.equals(serverName);
    }

    @Override
    public int hashCode() {
        return serverName.hashCode();
    }

    @Override
    public String toString() {
        return serverName;
    }
}
