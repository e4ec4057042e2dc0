// Stand-in for the gateway host: why a tag actor is destroyed.
package com.garvozo.ignition.gateway.tags.evaluation;

public enum ShutdownReason {
    Normal,
    Deleted
}
