// Stand-in for the gateway host: what a tag browse shows about a node (here its attributes).
package com.garvozo.ignition.common.tags.browsing;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class NodeDescription {
    private final Set<NodeAttribute> attributes;

    private NodeDescription(Set<NodeAttribute> attributes) {
        this.attributes = Collections.unmodifiableSet(attributes);
    }

    public static NodeDescriptionBuilder newBuilder() {
        return new NodeDescriptionBuilder();
    }

    public Set<NodeAttribute> getAttributes() {
        return attributes;
    }

    public static class NodeDescriptionBuilder {
        private final Set<NodeAttribute> attributes = new LinkedHashSet<>();

        // Adds to the attributes already given.
        public NodeDescriptionBuilder attributes(NodeAttribute... attrs) {
            Collections.addAll(attributes, attrs);
            return this;
        }

        public NodeDescription build() {
            return new NodeDescription(new LinkedHashSet<>(attributes));
        }
    }
}
