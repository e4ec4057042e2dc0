// Stand-in for the gateway host: status of a sink's local data store (no members are used).
package com.garvozo.ignition.gateway.history;

public interface DataStoreStatus {
}
