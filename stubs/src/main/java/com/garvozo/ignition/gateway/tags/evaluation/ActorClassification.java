// Stand-in for the gateway host: the kind of work a tag actor does.
package com.garvozo.ignition.gateway.tags.evaluation;

public enum ActorClassification {
    HISTORY
}
