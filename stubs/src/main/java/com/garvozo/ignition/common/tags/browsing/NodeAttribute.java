// Stand-in for the gateway host: a named trait shown on a browse node.
package com.garvozo.ignition.common.tags.browsing;

public final class NodeAttribute {
    private final String name;

    public NodeAttribute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
