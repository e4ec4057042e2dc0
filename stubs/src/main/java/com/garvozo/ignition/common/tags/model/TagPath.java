// Stand-in for the gateway host: a tag path, "[source]folder/.../item".
package com.garvozo.ignition.common.tags.model;

public interface TagPath {
    String getSource();

    // The last path component; "" for the provider root.
    String getItemName();

    // Null for the provider root.
    TagPath getParentPath();

    TagPath getChildPath(String name);

    // "[source]folder/item", or the item path alone when there is no source.
    String toStringFull();

    // The item path without the source.
    String toStringPartial();
}
