// Stand-in for the gateway host: how active a redundant node is.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ActivityLevel {
    Undecided, Cold, Warm, Active
}
