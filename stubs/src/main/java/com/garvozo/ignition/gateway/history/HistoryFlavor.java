// Stand-in for the gateway host: the kind of history data a sink accepts.
package com.garvozo.ignition.gateway.history;

public class HistoryFlavor {
    public static final HistoryFlavor SQLTAG = new HistoryFlavor("sqltag");

    private final String name;

    public HistoryFlavor(String name) {
        this.name = name;
    }

    public boolean isCompatible(HistoryFlavor other) {
        return other != null && name.equals(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
