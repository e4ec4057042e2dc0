// Stand-in for the gateway host: when a tag's history is sampled.
package com.garvozo.ignition.common.tags.config;

public enum SampleMode {
    OnChange,
    Periodic,
    TagGroup
}
