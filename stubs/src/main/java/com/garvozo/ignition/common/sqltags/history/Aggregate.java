// Stand-in for the gateway host: an aggregation function identity.
package com.garvozo.ignition.common.sqltags.history;

public interface Aggregate {
    int getId();
}
