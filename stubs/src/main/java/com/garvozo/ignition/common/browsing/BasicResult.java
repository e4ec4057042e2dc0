// Stand-in for the gateway host: a browse result with a path and a has-children flag.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;

public class BasicResult implements Result {
    private QualifiedPath path;
    private boolean hasChildren;

    public BasicResult(QualifiedPath path, boolean hasChildren) {
        this.path = path;
        this.hasChildren = hasChildren;
    }

    /** A copy; later changes to either do not affect the other. */
    public BasicResult(Result toCopy) {
        this(toCopy.getPath(), toCopy.hasChildren());
    }

    @Override
    public QualifiedPath getPath() {
        return path;
    }

    public void setPath(QualifiedPath path) {
        this.path = path;
    }

    @Override
    public boolean hasChildren() {
        return hasChildren;
    }
}
