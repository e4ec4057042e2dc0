// Stand-in for the gateway host: a historical value that carries the id of its tag.
package com.garvozo.ignition.gateway.sqltags.history.query;

public interface IdentifiedHistoricalValue<T> extends HistoricalValue {
    T getTagID();
}
