// Stand-in for the gateway host: how a history deadband is applied.
package com.garvozo.ignition.common.sqltags.model.types;

public enum DeadbandMode {
    Absolute,
    Percent,
    Off
}
