// Stand-in for the gateway host: told about changes to a tag group's definition.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

public interface TagGroupListener {
    void onGroupModified(TagGroup group);

    void onGroupDeleted(TagGroup group);

    void onGroupLeaseStateChanged(TagGroup group, boolean leased);

    void requestEvaluation(TagGroup group);
}
