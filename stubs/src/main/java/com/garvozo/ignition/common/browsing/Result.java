// Stand-in for the gateway host: one browse result node.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;

public interface Result {
    QualifiedPath getPath();

    boolean hasChildren();
}
