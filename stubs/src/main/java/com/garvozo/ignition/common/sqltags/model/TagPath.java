// Stand-in for the gateway host: a legacy tag path, "[source]item/path", with an optional system.
package com.garvozo.ignition.common.sqltags.model;

public interface TagPath {
    String getSystem();

    String getSource();

    // "[source]item/path", or the item path alone when there is no source.
    String toStringFull();

    // The item path without the source.
    String toStringPartial();
}
