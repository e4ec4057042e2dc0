// Stand-in for the gateway host: the shared browse-node attributes.
package com.garvozo.ignition.common.tags.attribute;

import com.garvozo.ignition.common.tags.browsing.NodeAttribute;

public class CommonTagAttributes {
    public static final NodeAttribute History = new NodeAttribute("history");

    private CommonTagAttributes() {
    }
}
