// Stand-in for the gateway host: conversions between tag path kinds.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.sqltags.model.BasicTagPath;

public class TagPathUtils {
    /** The legacy path with the same source and item path (no system); null gives null. */
    public static com.garvozo.ignition.common.sqltags.model.TagPath downgrade(com.garvozo.ignition.common.tags.model.TagPath path) {
        return path == null ? null : new BasicTagPath(null, path.getSource(), path.toStringPartial());
    }
}
