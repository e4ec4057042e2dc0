// Stand-in for the gateway host: holder of data a sink could not store (no members are used).
package com.garvozo.ignition.gateway.history;

public interface QuarantineManager {
}
